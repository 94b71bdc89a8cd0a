/*
 * Shows a settings menu where each row has an icon resource and a title, and passes row taps to a
 * listener. getView inflates or reuses a row and hands its pair to ItemHolder.set, which fills the
 * views and attaches a click handler. The handler picks a callback by comparing the row's title
 * with the title constants, so a title that matches none of them triggers nothing.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {
    /**
     * A row's title must equal one of these strings exactly for a tap to reach a callback.
     */
    private static final String PROFILE = "Profile Settings";
    private static final String NOTIFICATION = "Notification Settings";
    private static final String PRIVACY = "Privacy Settings";
    private static final String TERMS = "Terms & Conditions";
    private static final String PRIVACY_POLICY = "Privacy Policy";
    private static final String HELP = "Help Center";
    /**
     * One callback for each title constant above.
     */
    public interface SettingsAdapterListener{
        void onProfileClicked();
        void onNotificationsClicked();
        void onPrivacyClicked();
        void onTermsClicked();
        void onPrivacyPolicyClicked();
        void onHelpClicked();
    }
    private SettingsAdapterListener settingsAdapterListener;
    private final Context context;
    private LayoutInflater inflater;
    /**
     * Each pair holds a drawable resource id first and the row title second.
     */
    private ArrayList<Pair<Integer,String>> items;

    public SettingsAdapter(Context context, ArrayList<Pair<Integer,String>> items, SettingsAdapterListener settingsAdapterListener) {
        this.context = context;
        this.items = items;
        this.settingsAdapterListener = settingsAdapterListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ItemHolder holder;
        // Views are looked up once per inflated row and kept on the tag, so recycled rows skip
        // findViewById.
        if(convertView == null){
            holder = new ItemHolder();
            convertView = inflater.inflate(R.layout.item_menu,parent,false);
            holder.icon = (ImageView) convertView.findViewById(R.id.menu_icon);
            holder.title = (TextView) convertView.findViewById(R.id.menu_title);
            holder.tvNotificationCount = (TextView) convertView.findViewById(R.id.tvNotificationCount);
            holder.background = (LinearLayout) convertView.findViewById(R.id.background);
            convertView.setTag(holder);
        }else{
            holder = (ItemHolder) convertView.getTag();
        }
        holder.set(items.get(position));
        return convertView;
    }

    private static class HeadingHolder{
        TextView title;
    }

    private class ItemHolder{
        ImageView icon;
        TextView title;
        TextView tvNotificationCount;
        LinearLayout background;

        public void set(Pair<Integer, String> item){
            int settingsIcon = item.first;
            String settingsTitle = item.second;
            icon.setImageResource(settingsIcon);
            // Every icon is tinted with the hyperlink_text colour, whatever its resource.
            icon.setColorFilter(ContextCompat.getColor(context,R.color.hyperlink_text));
            title.setText(settingsTitle);
            // The count badge is always hidden in these rows.
            tvNotificationCount.setVisibility(View.GONE);
            // With no listener, no click handler is attached and tapping a row does nothing.
            if(settingsAdapterListener != null){
                // Rebinding replaces any handler left from the row's earlier item, so a recycled
                // row dispatches for its new title.
                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A string switch compares with equals; an unmatched title falls through
                        // without any call.
                        switch(settingsTitle){
                            case PROFILE:
                                settingsAdapterListener.onProfileClicked();
                                break;
                            case NOTIFICATION:
                                settingsAdapterListener.onNotificationsClicked();
                                break;
                            case PRIVACY:
                                settingsAdapterListener.onPrivacyClicked();
                                break;
                            case TERMS:
                                settingsAdapterListener.onTermsClicked();
                                break;
                            case PRIVACY_POLICY:
                                settingsAdapterListener.onPrivacyPolicyClicked();
                                break;
                            case HELP:
                                settingsAdapterListener.onHelpClicked();
                                break;
                        }
                    }
                });
            }
        }
    }
}
