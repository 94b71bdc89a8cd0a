/*
 * Binds AlbumPhoto entries to thumbnail cells, each with a warning icon that shows when the photo
 * is rejected or awaiting approval. The list is held by reference: addData and clearAllData change
 * it in place and replaceData swaps it. None of them calls notifyDataSetChanged, so the owner
 * triggers redraws. A tap passes the photo's id and its FeedItem form to the listener, and binding
 * the final cell signals the end of the list so more photos can be loaded.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.MainFragment;
import com.velvifen.coinaphoto.models.AlbumPhoto;
import com.velvifen.coinaphoto.models.FeedItem;

import java.util.ArrayList;

public class AlbumPhotoAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Context mContext;
    private OnAlbumPhotoAdapterListener adapterListener;
    private ArrayList<AlbumPhoto> mAlbumPhotos = new ArrayList<>();
    private MainFragment mainFragment;

    public AlbumPhotoAdapter(Context context, ArrayList<AlbumPhoto> albumPhotos,
                             OnAlbumPhotoAdapterListener adapterListener) {
        mContext = context;
        this.adapterListener = adapterListener;
        mAlbumPhotos = albumPhotos;
        this.mainFragment = mainFragment;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list by reference. After a null is passed, getCount returns zero, but addData
     * and clearAllData would throw.
     */
    public void replaceData(ArrayList<AlbumPhoto> albumPhotos) {
        mAlbumPhotos = albumPhotos;
    }

    public void addData(ArrayList<AlbumPhoto> albumPhotos) {
        mAlbumPhotos.addAll(albumPhotos);
    }

    public void clearAllData() {
        mAlbumPhotos.clear();
    }

    @Override
    public int getCount() {
        return mAlbumPhotos == null ? 0 : mAlbumPhotos.size();
    }

    @Override
    public AlbumPhoto getItem(int position) {
        return mAlbumPhotos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AlbumPhoto albumPhoto = mAlbumPhotos.get(position);

        final ViewHolder viewHolder;

        // A new cell is inflated only when no recycled view is offered; otherwise the cached
        // ViewHolder is read back from the view's tag.
        if (convertView==null) {
            convertView = mInflater.inflate(R.layout.item_photo, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.photo);
            viewHolder.warning = (ImageView) convertView.findViewById(R.id.warning);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both flags are compared as strings against "1", so any other value, e.g. "0", hides the
        // warning. A null flag throws a NullPointerException here.
        boolean showWarning = albumPhoto.getRejected().equals("1") ||
                albumPhoto.getPendingApproval().equals("1");
        // Visibility is set in both branches because a recycled cell may still show the warning of
        // a photo bound earlier.
        viewHolder.warning.setVisibility(showWarning ? View.VISIBLE : View.GONE);

        // Set the photo
        Glide.with(mContext).load(albumPhoto.getPhotoThumbUrl()).centerCrop().into(viewHolder.photo);

        // The listener is replaced on each bind, so the tap reports the photo captured for the
        // current position.
        viewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String photoId = albumPhoto.getPhotoId();

                if(adapterListener != null) {
                    adapterListener.onPhotoPressed(photoId, albumPhoto.getAsFeedItem());
                }
            }
        });

        // The end signal carries no count. It fires whenever the last cell is bound, e.g. position
        // 11 of 12.
        if(adapterListener != null && position == getCount() -1) {
            adapterListener.onEndOfList();
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView photo;
        ImageView warning;
    }

    public interface OnAlbumPhotoAdapterListener {
        void onPhotoPressed(String photoId, FeedItem feedItem);
        void onEndOfList();
    }
}
