/*
 * Backs a photo picker for duels, optionally led by a quick duel tile. When quick duel is enabled,
 * the constructor inserts a null placeholder at index 0 of the caller's own list, and
 * getItemViewType sends that position to a separate layout. Photo rows load thumbnails with Glide
 * and show a check mark on the one selected position. A tap toggles that selection, reports it to
 * OnDuelsPhotoAdapterListener and redraws every row. Binding the last row calls onEndOfList, so
 * the caller can fetch more and pass it to addData. Neither replaceData nor addData calls
 * notifyDataSetChanged, so callers must do that after changing the data.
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
import com.velvifen.coinaphoto.models.Photo;

import java.util.ArrayList;

public class DuelsPhotoAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * The list passed in is held by reference, so the null placeholder added by the constructor
     * also appears in the caller's list.
     */
    private ArrayList<Photo> mPhotos = new ArrayList<>();
    /**
     * Adapter position of the checked photo, or -1 for none. Positions count the placeholder, so
     * with quick duel enabled the first photo is position 1.
     */
    private int selected = -1;
    private boolean enableQuickDuel;
    private OnDuelsPhotoAdapterListener adapterListener;

    /**
     * ListView requires view types in the range 0 to getViewTypeCount() - 1, which these two
     * values and the 2 returned below satisfy.
     */
    private int TYPE_QUICK_DUEL_VIEW = 0;
    private int TYPE_PHOTO_VIEW = 1;

    public DuelsPhotoAdapter(Context context, ArrayList<Photo> data, boolean enableQuickDuel, OnDuelsPhotoAdapterListener listener) {
        mContext = context;
        adapterListener = listener;
        mPhotos = data;
        this.enableQuickDuel = enableQuickDuel;
        if (enableQuickDuel) {
            // Placeholder entry for the quick duel item shown at position 0
            mPhotos.add(0, null);
        }
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The new list is used as given, and nothing in it is selected. With quick duel enabled, its
     * first entry is drawn as the quick duel item whatever it holds.
     */
    public void replaceData(ArrayList<Photo> data) {
        mPhotos = data;
        selected = -1;
    }

    public void addData(ArrayList<Photo> data) {
        // New photos go after existing entries, so existing positions and the current selection
        // stay valid.
        mPhotos.addAll(data);
    }

    @Override
    public int getCount() {
        // The count includes the placeholder; 3 photos with quick duel enabled give 4.
        return mPhotos == null ? 0 : mPhotos.size();
    }

    public ArrayList<Photo> getPhotos(){
        return mPhotos;
    }

    @Override
    public Photo getItem(int position) {
        // Returns null for position 0 when quick duel is enabled.
        return mPhotos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (enableQuickDuel && position == 0) {
            return TYPE_QUICK_DUEL_VIEW;
        } else {
            return TYPE_PHOTO_VIEW;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int type = getItemViewType(position);
        if (type == TYPE_QUICK_DUEL_VIEW) {
            // Because of the per-type view counts, ListView only passes back a recycled view of
            // the same type, so a non-null convertView here is already a quick duel layout.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_quick_duel, parent, false);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapterListener != null) {
                        adapterListener.onQuickDuelClicked();
                    }
                }
            });
        } else {
            // Non-null for every photo position; only the placeholder at position 0 holds null.
            final Photo photo = mPhotos.get(position);
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_photo, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView)convertView.findViewById(R.id.photo);
                holder.check = (ImageView)convertView.findViewById(R.id.check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final String coverUrl = photo.getThumbUrl();
            // getThumbUrl must not return null. For an empty URL the image view is cleared.
            if (!coverUrl.isEmpty()) {
                Glide.with(mContext)
                        .load(coverUrl)
                        .centerCrop()
                        .into(holder.image);

            } else {
                // Clearing cancels any pending load, so a recycled row does not keep showing the
                // previous photo's thumbnail.
                Glide.clear(holder.image);
            }
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected photo deselects it, and tapping another moves the
                    // selection, so at most one is checked. With selected 2, tapping 2 gives -1
                    // and onPhotoDeselected; tapping 3 gives 3 and onPhotoSelected, with no
                    // deselect callback for 2.
                    if (selected == position) {
                        selected = -1;
                        if (adapterListener != null) {
                            adapterListener.onPhotoDeselected(photo);
                        }
                    } else {
                        selected = position;
                        if (adapterListener != null) {
                            adapterListener.onPhotoSelected(photo);
                        }
                    }

                    // Redraws all rows so the previously checked row hides its check mark.
                    notifyDataSetChanged();
                }
            });

            // Both branches set visibility because a recycled row keeps the state it was last
            // bound with.
            if (selected == position) {
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setVisibility(View.GONE);
            }

            // This runs every time the last row is bound, including after notifyDataSetChanged.
            // The count passed includes the placeholder, so 20 photos plus quick duel report 21.
            if (position == getCount() - 1) {
                if (adapterListener != null) {
                    adapterListener.onEndOfList(getCount());
                }
            }
        }

        return convertView;
    }

    /**
     * Stored in the row's tag, so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        ImageView image;
        ImageView check;
        TextView tvTitle;
    }

    public interface OnDuelsPhotoAdapterListener {
        public void onQuickDuelClicked();
        void onPhotoSelected(Photo photo);
        void onPhotoDeselected(Photo photo);
        void onEndOfList(int duelCount);
    }
}
