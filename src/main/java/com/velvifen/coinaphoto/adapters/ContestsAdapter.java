/*
 * Lists contests, each with a cover image, an upper-cased title, and buttons to open the contest
 * or its entries. Only the first row shows the grand prize, submissions and winners text; later
 * rows hide them. Each contest's slug is stored as the tag of the image and both buttons, and the
 * click handlers read it back from the tapped view, so listener calls carry the slug of the row as
 * last bound. replaceData and clearAllData change the list without notifyDataSetChanged, which
 * leaves redraws to the caller.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.Contest;

import java.util.ArrayList;

public class ContestsAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<Contest> contests = new ArrayList<>();
    private LayoutInflater inflater;
    private OnContestsAdapterListener adapterListener;

    public ContestsAdapter(Context context, ArrayList<Contest> contests,
                           OnContestsAdapterListener adapterListener) {
        this. context = context;
        this.adapterListener = adapterListener;
        this.contests = contests;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the given list by reference, so a later clearAllData also empties the caller's list.
     */
    public void replaceData(ArrayList<Contest> contests) {
        this.contests = contests;
    }

    public void clearAllData() {
        contests.clear();
    }

    @Override
    public int getCount() {
        return contests == null ? 0 : contests.size();
    }

    @Override
    public Object getItem(int position) {
        return contests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Contest contest = contests.get(position);

        final ViewHolder viewHolder;

        // A row is inflated only when no recycled view is offered; otherwise the cached ViewHolder
        // is read from the tag.
        if (convertView==null) {
            convertView = inflater.inflate(R.layout.item_contest, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.image = (ImageView) convertView.findViewById(R.id.contest_photo);
            viewHolder.title = (TextView) convertView.findViewById(R.id.contest_title);
            viewHolder.price = (TextView) convertView.findViewById(R.id.contest_price);
            viewHolder.submissions = (TextView) convertView.findViewById(R.id.contest_submissions);
            viewHolder.winners = (TextView) convertView.findViewById(R.id.contest_winners);
            viewHolder.challenge = (Button) convertView.findViewById(R.id.contest_challenge_btn);
            viewHolder.entries = (Button) convertView.findViewById(R.id.contest_entries_btn);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The placeholder drawable shows while the cover loads, covering any image left in a
        // recycled row.
        Glide.with(context)
                .load(contest.getUrl())
                .centerCrop()
                .placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder))
                .into(viewHolder.image);

        // The title must be non-null, and upper-casing uses the default locale.
        viewHolder.title.setText(contest.getTitle().toUpperCase());
        viewHolder.price.setText(contest.getGrandPrize());
        viewHolder.submissions.setText(contest.getSubmissionsText());
        viewHolder.winners.setText(contest.getWinnersText());

        // Tagging the three views with the slug lets the click handlers below read it from the
        // tapped view instead of capturing the contest.
        viewHolder.challenge.setTag(contest.getSlug());
        viewHolder.entries.setTag(contest.getSlug());
        viewHolder.image.setTag(contest.getSlug());

        // Only position 0 shows the prize, submissions and winners lines; e.g. in a list of three
        // contests, only the top row has them. Both branches set visibility because recycled rows
        // move between positions.
        if (position > 0) {
            viewHolder.price.setVisibility(View.GONE);
            viewHolder.submissions.setVisibility(View.GONE);
            viewHolder.winners.setVisibility(View.GONE);
        } else {
            viewHolder.price.setVisibility(View.VISIBLE);
            viewHolder.submissions.setVisibility(View.VISIBLE);
            viewHolder.winners.setVisibility(View.VISIBLE);
        }

        viewHolder.challenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String slug = (String) v.getTag();
                // The listener is called without a null check, so a listener must be supplied at
                // construction.
                adapterListener.viewContest(slug);
            }
        });

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String slug = (String) v.getTag();
                adapterListener.viewContest(slug);
            }
        });

        viewHolder.entries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String slug = (String) v.getTag();
                adapterListener.viewEntries(slug);
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView title;
        TextView price;
        TextView submissions;
        TextView winners;
        Button challenge;
        Button entries;
    }

    public interface OnContestsAdapterListener {
        void viewContest(String slug);
        void viewEntries(String slug);
    }
}
