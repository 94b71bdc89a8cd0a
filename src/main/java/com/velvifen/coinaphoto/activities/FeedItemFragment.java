/*
 * Base fragment that keeps feed items in step across screens through an in-process broadcast. A
 * subclass calls broadcastFeedItemUpdated after changing an item. Every FeedItemFragment whose
 * receiver is registered, the sender included, then gets onFeedItemExternallyUpdated with that
 * item.
 */
package com.velvifen.coinaphoto.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.velvifen.coinaphoto.models.FeedItem;

public abstract class FeedItemFragment extends Fragment {
    public final static String FEED_ITEM_UPDATED = "feedItemUpdated";
    public final static String FEED_ITEM = "feedItem";

    FeedItemUpdatedReceiver feedItemUpdatedReceiver;

    /**
     * Called on the main thread with the item from the broadcast; each subclass decides whether it
     * matches something it shows.
     */
    abstract public void onFeedItemExternallyUpdated(FeedItem feedItem);

    @Override
    public void onResume() {
        super.onResume();
        // A single receiver instance is registered once, on the first resume, and stays registered
        // until onDestroy unregisters it, so changes made on other screens reach a paused fragment.
        if (feedItemUpdatedReceiver == null) {
            feedItemUpdatedReceiver = new FeedItemUpdatedReceiver();
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(feedItemUpdatedReceiver, new IntentFilter(FEED_ITEM_UPDATED));
        }
    }

    public void broadcastFeedItemUpdated(FeedItem feedItem) {
        Intent intent = new Intent(FEED_ITEM_UPDATED);
        // The key "feedItem" matches FEED_ITEM, which is the key the receiver reads.
        intent.putExtra("feedItem", feedItem);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters in onDestroy, matching a registration that outlives onPause.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(feedItemUpdatedReceiver);
    }

    public class FeedItemUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FeedItem feedItem = (FeedItem) intent.getSerializableExtra(FEED_ITEM);
            // Broadcasts that carry no feed item are ignored.
            if (feedItem != null) {
                onFeedItemExternallyUpdated(feedItem);
            }
        }
    }
}
