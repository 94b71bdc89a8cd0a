/*
 * Shows suggested accounts in a RecyclerView as cells with a name, profile photo and follow
 * button, and reports taps on the button and on the name to an optional listener. The constructor
 * derives one cell width from the RecyclerView's current width and also sets the RecyclerView's
 * height to that value. Each holder then applies that width to its inflated view. Binding fills
 * the label, photo and button text from a Slot and captures that slot for the click handlers.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.Slot;

import java.util.ArrayList;
import java.util.List;

public class SuggestToFollowAdapter extends RecyclerView.Adapter<SuggestToFollowAdapter.MyViewHolder> {

    private LayoutInflater layoutInflater;
    private Context context;
    private List<Slot> slotsList;
    public RecyclerView recyclerView;
    private int itemWidth;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public ImageView profilePhoto;
        public Button bFollow;
        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            profilePhoto = (ImageView) view.findViewById(R.id.profilePhoto);
            bFollow = (Button) view.findViewById(R.id.bFollow);
            // MyViewHolder is an inner class, so it reads the adapter's itemWidth; the params come
            // from inflating with the parent and are changed in place before the view is attached.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = itemWidth;
        }
    }

    public SuggestToFollowAdapter(Context context, ArrayList<Slot> slotsList, RecyclerView recyclerView) {
        this.context = context;
        this.slotsList = slotsList;
        this.recyclerView = recyclerView;
        layoutInflater = LayoutInflater.from(context);
        // Two cells share the width minus 16 pixels: a width of 1000 gives (1000 - 16) / 2 = 492.
        // getWidth() is 0 until the RecyclerView is laid out, so the adapter must be built after
        // layout.
        itemWidth = (recyclerView.getWidth() - 16)/2;
        recyclerView.getLayoutParams().height = itemWidth;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_feed_suggest_to_follow, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Slot slot = slotsList.get(position);
        holder.tvName.setText(slot.getFullName());
        Glide.with(context).load(slot.getPhotoUrl()).into(holder.profilePhoto);
        String followText;
        // Only the exact string "0" counts as not following; any other value shows UNFOLLOW.
        if(slot.getFollowing().equals("0"))
            followText = "FOLLOW";
        else
            followText = "UNFOLLOW";
        holder.bFollow.setText(followText);
        holder.bFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked at tap time, so it can be set after rows are bound; the
                // button itself is passed along with the slot.
                if(onSuggestionListener != null)
                    onSuggestionListener.onFollowClicked(slot,holder.bFollow);
            }
        });
        holder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onSuggestionListener != null){
                    onSuggestionListener.onUsernameClicked(slot);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return slotsList == null ? 0 : slotsList.size();
    }

    public interface OnSuggestionListener{
        void onFollowClicked(Slot slot,Button bFollow);
        void onUsernameClicked(Slot slot);
    }
    private OnSuggestionListener onSuggestionListener;

    public void setOnSuggestionListener(OnSuggestionListener onSuggestionListener){
        this.onSuggestionListener = onSuggestionListener;
    }
}
