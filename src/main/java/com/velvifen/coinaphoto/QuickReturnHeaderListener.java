/*
 * Once layout has run, reads the header's measured height and installs a snappable scroll listener
 * on the list that slides only the header up, by that height, as the list scrolls. Each later
 * layout pass replaces the listener with one built from the current height.
 */
package com.velvifen.coinaphoto;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;

final class QuickReturnHeaderListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final View header;
    final AbsListView absListView;

    QuickReturnHeaderListener(View header, AbsListView absListView) {
        this.header = header;
        this.absListView = absListView;
    }

    @Override
    public void onGlobalLayout() {
        // Read at layout time because getHeight is 0 before measuring; the negative value lets the
        // header move fully off the top.
        int headerHeight = header.getHeight();
        QuickReturnListViewOnScrollListener scrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.HEADER)
            .header(header)
            .minHeaderTranslation(-headerHeight)
            .isSnappable(true)
            .build();
        absListView.setOnScrollListener(scrollListener);
    }
}
