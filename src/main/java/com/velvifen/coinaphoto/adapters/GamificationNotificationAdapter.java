/*
 * Shows gamification notifications as cards in a RecyclerView. The constructor sizes each card to
 * half the screen width minus 32 pixels and sets the RecyclerView's height to 0.6 of that width.
 * Each bind sets the name and a reward line with a singular or plural token word, and tints the
 * lock icon with a colour cycled by position. Card clicks go to the listener registered with
 * setGamificationNotificationListener; until then they are ignored.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.GamificationNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GamificationNotificationAdapter extends RecyclerView.Adapter<GamificationNotificationAdapter.MyViewHolder> {
    private Context context;
    private List<GamificationNotification> gamificationNotificationsList;
    public RecyclerView recyclerView;
    private OnGamificationNotificationListener onGamificationNotificationListener;
    private int itemWidth;
    /**
     * Six hex colour strings, indexed by position modulo six, which Color.parseColor accepts.
     */
    private ArrayList<String> lockColours = new ArrayList<>(Arrays.asList("#EC5D5D", "#26B1E5", "#71266E","#3CB9AE","#F1B818", "#DF2037"));
    private LayoutInflater layoutInflater;

    public GamificationNotificationAdapter(Context context, ArrayList<GamificationNotification> gamificationNotificationsList, RecyclerView recyclerView) {
        this.context = context;
        this.gamificationNotificationsList = gamificationNotificationsList;
        this.recyclerView = recyclerView;
        this.layoutInflater = LayoutInflater.from(context);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // These are raw pixels. A 1080 px wide screen gives (1080 - 32) / 2 = 524 px cards and a
        // height of (int)(524 * 0.6) = 314 px.
        itemWidth = (screenWidth - 32) / 2;
        // The RecyclerView must already have layout params, for example from being inflated from a
        // layout, or the next line fails on null. The height is set on that existing params
        // object.
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        int itemHeight = (int) (itemWidth * .6);
        params.height = itemHeight;

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName, tvReward;
        public ImageView lockIcon;
        private View layout;

        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvReward = (TextView) view.findViewById(R.id.tvReward);
            lockIcon = (ImageView) view.findViewById(R.id.lockIcon);
            layout = view.findViewById(R.id.layout);

            // Inflating with the parent and attachToRoot false gives the item view layout params,
            // so this lookup is non-null when the holder comes from onCreateViewHolder.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = itemWidth;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = layoutInflater.inflate(R.layout.item_feed_gamification_notification, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final GamificationNotification gamificationNotification = gamificationNotificationsList.get(position);
        holder.tvName.setText(gamificationNotification.getName());

        // Only the exact string "1" is singular; "1.0" or "01" would read "Tokens". The text must
        // be non-null.
        if (gamificationNotification.getTokenRewardAmountText().equals("1")) {
            holder.tvReward.setText(("Reward: " + gamificationNotification.getTokenRewardAmountText() + " Token"));

        } else {
            holder.tvReward.setText(("Reward: " + gamificationNotification.getTokenRewardAmountText() + " Tokens"));

        }

        // The listener is read at click time, so one set after binding still receives clicks.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onGamificationNotificationListener != null){
                    onGamificationNotificationListener.onClicked(gamificationNotification);
                }
            }
        });

        int lockColourPosition = position;

        // For positions 0 to 5 the index is used as is; position 7 becomes 7 % 6 = 1, which picks
        // "#26B1E5".
        if(lockColourPosition > lockColours.size() - 1){
            lockColourPosition = lockColourPosition % lockColours.size();
        }

        int color = Color.parseColor(lockColours.get(lockColourPosition));
        // SRC_IN draws the colour only where the icon is opaque, so the lock keeps its shape but
        // takes the new colour.
        holder.lockIcon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    public void setGamificationNotificationListener(OnGamificationNotificationListener onGamificationNotificationListener) {
        this.onGamificationNotificationListener = onGamificationNotificationListener;
    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor must be non-null.
        return gamificationNotificationsList.size();
    }

    public interface OnGamificationNotificationListener {
        public void onClicked(GamificationNotification gamificationNotification);
    }
}
