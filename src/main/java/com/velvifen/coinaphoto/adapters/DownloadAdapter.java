/*
 * Lists download resolutions with their size, price and resolution text, and highlights entries
 * whose flag is true in a parallel selections list. The selections list must have at least as many
 * entries as resolutions. It is read on each bind, so the caller flips a flag and calls
 * notifyDataSetChanged to update a row.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.Resolution;

import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Resolution> resolutions = new ArrayList<>();
    /**
     * Indexed by the same position as resolutions; e.g. true at index 2 renders row 2 as selected.
     */
    private ArrayList<Boolean> selections;
    private LayoutInflater inflater;

    public DownloadAdapter(Context context, ArrayList<Resolution> resolutions, ArrayList<Boolean> selections) {
        this.context = context;
        this.resolutions = resolutions;
        this.selections = selections;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return resolutions == null ? 0 : resolutions.size();
    }

    @Override
    public Object getItem(int position) {
        return resolutions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Resolution resolution = resolutions.get(position);
        final ViewHolder viewHolder;

        // Rows are inflated only when no recycled view is offered, and the ViewHolder is cached in
        // the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_download, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.tvSize = (TextView) convertView.findViewById(R.id.tvSize);
            viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            viewHolder.tvResolution = (TextView) convertView.findViewById(R.id.tvResolution);
            viewHolder.token = (ImageView) convertView.findViewById(R.id.tokenRight);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.set(resolution);

        // Unboxing a null entry throws, so every position needs a non-null flag.
        boolean isSelected = selections.get(position);
        // Selected rows get the token_feed icon and black text, and others get the menu_wallet
        // icon and light_black text. tvResolution keeps its layout color either way.
        int imageId = isSelected ? R.drawable.token_feed : R.drawable.menu_wallet;
        int fontColor = isSelected ? Color.BLACK : ContextCompat.getColor(context, R.color.light_black);

        viewHolder.token.setImageResource(imageId);
        // The amber tint is applied to the icon whether or not the row is selected.
        viewHolder.token.setColorFilter(ContextCompat.getColor(context, R.color.amber_orange));
        viewHolder.tvSize.setTextColor(fontColor);
        viewHolder.tvPrice.setTextColor(fontColor);

        return convertView;
    }

    private class ViewHolder {
        ImageView token;
        TextView tvSize;
        TextView tvPrice;
        TextView tvResolution;

        /**
         * Fills all three text views on every bind, so recycled rows never show values from
         * another resolution.
         */
        public void set (Resolution resolution) {
            tvSize.setText(resolution.size);
            tvPrice.setText(resolution.price);
            tvResolution.setText(resolution.resolution);
        }
    }
}
