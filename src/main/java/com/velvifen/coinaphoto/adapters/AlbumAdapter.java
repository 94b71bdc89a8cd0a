/*
 * Binds a list of Album objects to rows that each show a cover thumbnail loaded with Glide and a
 * title. The adapter keeps a reference to the caller's list, not a copy, so replaceData, addData
 * and clearAllData change what getView reads. None of them calls notifyDataSetChanged, so the
 * owner must call it after changing the data. A listener receives taps on a cover and a signal
 * when the last row is bound, which the caller can use to load the next page.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.Album;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Context mContext;
    private OnAlbumAdapterListener adapterListener;
    private ArrayList<Album> mAlbums = new ArrayList<>();

    public AlbumAdapter(Context context, ArrayList<Album> albums, OnAlbumAdapterListener adapterListener) {
        mContext = context;
        this.adapterListener = adapterListener;
        mAlbums = albums;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swaps in the given list by reference, so a later addData or clearAllData changes that same
     * list.
     */
    public void replaceData(ArrayList<Album> albums) {
        mAlbums = albums;
    }

    public void addData(ArrayList<Album> albums) {
        mAlbums.addAll(albums);
    }

    public void clearAllData() {
        mAlbums.clear();
    }

    @Override
    public int getCount() {
        // A null list, which the constructor or replaceData can install, counts as zero rows
        // instead of throwing.
        return mAlbums == null ? 0 : mAlbums.size();
    }

    public ArrayList<Album> getAlbums() {
        return mAlbums;
    }

    @Override
    public Album getItem(int position) {
        return mAlbums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Album album = mAlbums.get(position);

        final ViewHolder viewHolder;
        String imageUrl;

        // Rows are recycled: a view is inflated only when none is offered, and its child lookups
        // are cached in a ViewHolder stored as the view's tag.
        if (convertView==null) {
            convertView = inflater.inflate(R.layout.item_album, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvAlbumTitle);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        imageUrl = album.getAlbumCoverPhotoThumbUrl();


        // Load album cover photo
        if (!imageUrl.isEmpty())
            Glide.with(mContext).load(imageUrl).centerCrop().into(viewHolder.image);
        else
            Glide.clear(viewHolder.image);

        // The click listener is attached again on every bind, so a recycled row reports the album
        // now at its position rather than the one it first showed.
        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterListener != null )
                    adapterListener.onAlbumClicked(album);
            }
        });

        // Binding the last row reports the current count, e.g. position 19 of 20 sends 20. This
        // can fire again whenever that row is rebound.
        if(position == getCount() -1) {
            if(adapterListener != null) {
                adapterListener.onEndOfList(getCount());
            }
        }

        viewHolder.tvTitle.setText(album.getAlbumTitle());
        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView tvTitle;
    }

    public interface OnAlbumAdapterListener {
        void onAlbumClicked(Album album);
        void onEndOfList(int numberOfItems);
    }
}
