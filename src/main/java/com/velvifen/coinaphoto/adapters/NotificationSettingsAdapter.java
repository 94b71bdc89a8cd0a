/*
 * Binds PrivacySetting objects to item_setting rows and lets the user toggle each one in place.
 * Changes are written straight into the objects in the list, and the caller reads them back
 * through getPrivacySettings. Apart from that list, the adapter keeps no state.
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
import com.velvifen.coinaphoto.models.PrivacySetting;

import java.util.ArrayList;

/**
 * One row per notification setting with a check box for getAccepted. Tapping a row flips the
 * setting, unless the list is disabled (while a save is running).
 */
public class NotificationSettingsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<PrivacySetting> privacySettings;

    public NotificationSettingsAdapter(Context context, ArrayList<PrivacySetting> privacySettings) {
        this.privacySettings = privacySettings;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The same list the adapter was given, with the user's changes.
     */
    public ArrayList<PrivacySetting> getPrivacySettings() {
        return privacySettings;
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return privacySettings == null ? 0 : privacySettings.size();
    }

    @Override
    public PrivacySetting getItem(int position) {
        return privacySettings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final PrivacySetting setting = privacySettings.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_setting, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvName.setText(setting.getName());
        // getAccepted may be null. Boolean.TRUE.equals treats null as unchecked without unboxing
        // it.
        holder.checkBox.setChecked(Boolean.TRUE.equals(setting.getAccepted()));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent ListView's enabled flag acts as the lock. When the caller disables
                // the list, a tap leaves the setting and its check box unchanged.
                if (!parent.isEnabled()) {
                    return;
                }
                // Null counts as false here too, so the first tap on an unset setting stores true.
                // For example, null becomes true and true becomes false.
                setting.setAccepted(!Boolean.TRUE.equals(setting.getAccepted()));
                // The check box is updated directly, so the change shows without a
                // notifyDataSetChanged.
                holder.checkBox.setChecked(setting.getAccepted());
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        TextView tvName;
        CheckBox checkBox;
    }
}
