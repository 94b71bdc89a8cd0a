/*
 * Pages a ViewPager through the duels tutorial, building each page from two parallel string arrays
 * read once from resources. Each page is inflated on demand, added to the container, and used as
 * its own key object. It is removed from the container when the pager discards it.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;

/**
 * The photo duels tutorial: one page per entry of R.array.duels_tutorial_titles (welcome, follow,
 * earn, upload, as DuelsTutorialFragment's PAGE_ constants), each with its title and text.
 */
public class DuelsViewPagerAdapter extends PagerAdapter {
    private final LayoutInflater inflater;
    private final String[] titles;
    private final String[] texts;

    public DuelsViewPagerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        titles = context.getResources().getStringArray(R.array.duels_tutorial_titles);
        // Must have at least as many entries as titles: the page count comes from titles, and
        // texts is indexed by the same position.
        texts = context.getResources().getStringArray(R.array.duels_tutorial_texts);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(R.layout.item_duels_tutorial_page, container, false);
        ((TextView) page.findViewById(R.id.tvTitle)).setText(titles[position]);
        ((TextView) page.findViewById(R.id.tvText)).setText(texts[position]);
        // The pager requires instantiateItem to add the view itself; the returned page is the key
        // later passed to destroyItem.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view is its own key, so identity comparison is enough.
        return view == object;
    }
}
