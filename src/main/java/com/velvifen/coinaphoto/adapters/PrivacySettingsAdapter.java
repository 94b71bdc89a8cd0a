/*
 * Shows category strings as single-choice rows. The adapter only draws the check mark; the caller
 * owns the choice. A tap just reports the position, so the mark moves only after the caller calls
 * setSelected and notifyDataSetChanged.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;

import java.util.ArrayList;

/**
 * Single-choice list of privacy options. The row at the selected position shows checked, and a tap
 * on a row reports its position to OnPrivacySettingListener.
 */
public class PrivacySettingsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<String> categories;
    private OnPrivacySettingListener listener;
    /**
     * -1 matches no position, so no row starts checked. setSelected does not check its range, and
     * any out-of-range value also checks nothing.
     */
    private int selected = -1;

    public PrivacySettingsAdapter(Context context, ArrayList<String> categories, OnPrivacySettingListener listener) {
        this.categories = categories;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public String getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // There is no ViewHolder, so both child views are looked up again on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_setting, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvName)).setText(categories.get(position));
        ((CheckBox) convertView.findViewById(R.id.checkBox)).setChecked(position == selected);

        // The position is captured per bind, so a recycled row reports the position it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChecked(position);
                }
            }
        });

        return convertView;
    }

    public interface OnPrivacySettingListener {
        void onChecked(int position);
    }
}
