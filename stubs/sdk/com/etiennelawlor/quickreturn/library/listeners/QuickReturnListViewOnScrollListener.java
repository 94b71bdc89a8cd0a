/**
 * Stand-in for QuickReturn's list scroll listener: as the list scrolls down the header slides up (to
 * minHeaderTranslation, negative) and the footer slides down (to minFooterTranslation, positive); scrolling up
 * brings them back. When snappable, a stopped scroll snaps each view fully in or fully out, whichever is nearer.
 */
package com.etiennelawlor.quickreturn.library.listeners;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;

public class QuickReturnListViewOnScrollListener implements AbsListView.OnScrollListener {

    private final QuickReturnViewType type;
    private final View header;
    private final View footer;
    private final int minHeaderTranslation;
    private final int minFooterTranslation;
    private final boolean snappable;
    private final SparseIntArray itemHeights = new SparseIntArray();
    private int lastScrollY;
    private boolean scrolled;

    private QuickReturnListViewOnScrollListener(Builder builder) {
        type = builder.type;
        header = builder.header;
        footer = builder.footer;
        minHeaderTranslation = builder.minHeaderTranslation;
        minFooterTranslation = builder.minFooterTranslation;
        snappable = builder.snappable;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE || !snappable) {
            return;
        }
        if (header != null) {
            float t = header.getTranslationY();
            header.animate().translationY(t > minHeaderTranslation / 2f ? 0 : minHeaderTranslation);
        }
        if (footer != null && type == QuickReturnViewType.BOTH) {
            float t = footer.getTranslationY();
            footer.animate().translationY(t < minFooterTranslation / 2f ? 0 : minFooterTranslation);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        if (first == null) {
            return;
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            itemHeights.put(firstVisibleItem + i, view.getChildAt(i).getHeight());
        }
        int scrollY = -first.getTop();
        for (int i = 0; i < firstVisibleItem; i++) {
            scrollY += itemHeights.get(i, first.getHeight());
        }
        int delta = scrolled ? scrollY - lastScrollY : 0;
        lastScrollY = scrollY;
        scrolled = true;
        if (delta == 0) {
            return;
        }
        if (header != null) {
            header.animate().cancel();
            header.setTranslationY(Math.max(minHeaderTranslation, Math.min(0, header.getTranslationY() - delta)));
        }
        if (footer != null && type == QuickReturnViewType.BOTH) {
            footer.animate().cancel();
            footer.setTranslationY(Math.min(minFooterTranslation, Math.max(0, footer.getTranslationY() + delta)));
        }
    }

    public static class Builder {
        private final QuickReturnViewType type;
        private View header;
        private View footer;
        private int minHeaderTranslation;
        private int minFooterTranslation;
        private boolean snappable;

        public Builder(QuickReturnViewType type) {
            this.type = type;
        }

        public Builder header(View header) {
            this.header = header;
            return this;
        }

        public Builder footer(View footer) {
            this.footer = footer;
            return this;
        }

        public Builder minHeaderTranslation(int minHeaderTranslation) {
            this.minHeaderTranslation = minHeaderTranslation;
            return this;
        }

        public Builder minFooterTranslation(int minFooterTranslation) {
            this.minFooterTranslation = minFooterTranslation;
            return this;
        }

        public Builder isSnappable(boolean snappable) {
            this.snappable = snappable;
            return this;
        }

        public QuickReturnListViewOnScrollListener build() {
            return new QuickReturnListViewOnScrollListener(this);
        }
    }
}
