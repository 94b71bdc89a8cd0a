/*
 * Feeds photo thumbnails to a grid and sends taps to one of two detail activities, chosen by the
 * photo's type. addData appends a page of results and clearAllData drops them all. Neither calls
 * notifyDataSetChanged, so the caller must do that for the grid to change. When the last cell is
 * bound, the adapter hands the current count to the listener.
 */
package com.velvifen.coinaphoto.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.AlbumPhotoActivity;
import com.velvifen.coinaphoto.activities.MarketPhotoActivity;
import com.velvifen.coinaphoto.models.Photo;

import java.util.ArrayList;

/**
 * Grid of photo thumbnails (market, search, contest entries, favourites). A tap opens the photo:
 * private photos on the album photo page, all others on the market photo page. Binding the last
 * row asks the listener for more with the current count.
 */
public class PhotoAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<Photo> mPhotos;
    private OnPhotoAdapterListener adapterListener;

    public PhotoAdapter(Context context, ArrayList<Photo> data, OnPhotoAdapterListener listener) {
        mContext = context;
        mPhotos = data;
        adapterListener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addData(ArrayList<Photo> data) {
        // Appends to the same list object the adapter was built with, so the caller's list grows
        // as well.
        mPhotos.addAll(data);
    }

    public void clearAllData() {
        mPhotos.clear();
    }

    @Override
    public int getCount() {
        return mPhotos == null ? 0 : mPhotos.size();
    }

    @Override
    public Photo getItem(int position) {
        return mPhotos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Photo photo = mPhotos.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_photo, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.photo);
            // This adapter never shows the warning and check overlays. Hiding them once, when the
            // row is inflated, covers every later rebind of that row.
            convertView.findViewById(R.id.warning).setVisibility(View.GONE);
            convertView.findViewById(R.id.check).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String thumbUrl = photo.getThumbUrl();
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            Glide.with(mContext)
                    .load(thumbUrl)
                    .centerCrop()
                    .into(holder.image);
        }

        // The listener goes on the ImageView, not the row, and captures this bind's photo.
        // mContext is cast to Activity, so the adapter must be built with an Activity context.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact type string private opens AlbumPhotoActivity. A null type or any
                // other value opens MarketPhotoActivity.
                if ("private".equals(photo.getType())) {
                    AlbumPhotoActivity.start((Activity) mContext, photo.getPhotoId(), null);
                } else {
                    MarketPhotoActivity.start((Activity) mContext, photo.getPhotoId(), null);
                }
            }
        });

        // Fires on every bind of the last cell, not once per page. With 20 photos, binding
        // position 19 calls onEndOfList(20), and scrolling back to that cell calls it again until
        // new data raises the count.
        if (position == getCount() - 1 && adapterListener != null) {
            adapterListener.onEndOfList(getCount());
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
    }

    public interface OnPhotoAdapterListener {
        void onEndOfList(int photoCount);
    }
}
