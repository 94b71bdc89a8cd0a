/*
 * Once layout has run, reads the measured header and footer heights and installs a scroll listener
 * on the list. The listener slides the header up and the footer down, each by its own height, and
 * snaps them to shown or hidden. The listener is never removed, so each layout pass builds a fresh
 * scroll listener that replaces the last.
 */
package com.velvifen.coinaphoto;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;

final class QuickReturnHeaderFooterListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final View header;
    final View footer;
    final AbsListView absListView;

    QuickReturnHeaderFooterListener(View header, View footer, AbsListView absListView) {
        this.header = header;
        this.footer = footer;
        this.absListView = absListView;
    }

    @Override
    public void onGlobalLayout() {
        // Heights are read here rather than in the constructor because views report 0 before
        // layout, which would give no room to hide either bar.
        int headerHeight = header.getHeight();
        int footerHeight = footer.getHeight();
        QuickReturnListViewOnScrollListener scrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.BOTH)
            .header(header)
            .footer(footer)
            .minHeaderTranslation(-headerHeight)
            .minFooterTranslation(footerHeight)
            .isSnappable(true)
            .build();
        absListView.setOnScrollListener(scrollListener);
    }
}
