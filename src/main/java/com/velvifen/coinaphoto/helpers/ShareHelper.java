/*
 * Offers a chooser of Facebook, Google+ and Twitter for the link of a feed item or duel and hands
 * it to the chosen platform's share flow. Feed items defer to the duel overload when they carry a
 * duel, and otherwise share their single feed page URL. Each hand-off that opens records the same
 * share event with the platform's name.
 */
package com.velvifen.coinaphoto.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.velvifen.coinaphoto.activities.WebViewActivity;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.FeedItem;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.URL;

public class ShareHelper {

    public static void share(FeedItem feedItem, Activity activity) {

        Duel duel = feedItem.getDuel();

        // A feed item that holds a duel shares the duel's share URL instead of the item's own
        // page.
        if (duel != null) {
            share(duel, activity);
        } else {
            share(feedItem.getSingleFeedPage(), activity);
        }
    }

    public static void share(Duel duel, Activity activity) {
        share(duel.getShareUrl(), activity);
    }

    private static void share(final String url, final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Share With");
        builder.setItems(new CharSequence[]{"Facebook", "Google+", "Twitter"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the index into the item array above (0 Facebook, 1 Google+, 2 Twitter),
                // so reordering the array means reordering these cases.
                switch (which) {
                    case 0:
                        shareUsingFacebook(url, activity);
                        break;

                    case 1:
                        shareUsingGoogle(url, activity);
                        break;

                    case 2:
                        shareUsingTwitter(url, activity);
                        break;
                }

            }
        });
        builder.create().show();
    }

    /**
     * Share given url using the Facebook share dialog
     *
     * @param url      The url to share
     * @param activity the calling activity
     */
    private static void shareUsingFacebook(String url, Activity activity) {

        ShareDialog shareDialog = new ShareDialog(activity);

        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentTitle("CoinAPhoto.com")
                .setContentDescription("Something new from CoinAPhoto.com")
                .setContentUrl(Uri.parse(url))
                .build();

        // The static show call opens the dialog with fixed title and description text, and the
        // share is tracked as soon as the dialog opens, not when the user completes it.
        ShareDialog.show(activity, shareLinkContent);

        trackPhotoShare(activity, "Facebook");
    }

    /**
     * Share given url using the tweet composer
     *
     * @param url      The url to share
     * @param activity the calling activity
     */
    private static void shareUsingTwitter(String url, Activity activity) {

        // java.net.URL throws on a malformed url, which the catch turns into a toast; tracking
        // runs only once the composer has been shown.
        try {
            TweetComposer.Builder builder = new TweetComposer.Builder(activity)
                    .url(new URL(url));
            builder.show();

            trackPhotoShare(activity, "Twitter");
        } catch (Exception e) {

            Toast.makeText(activity, "Sorry we couldn't send the tweet, please try again later", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Share given url by opening the Google+ share page in a web view
     *
     * @param url      The url to share
     * @param activity the calling activity
     */
    private static void shareUsingGoogle(String url, Activity activity) {

        // The link is passed as the url parameter of the Google+ share page, which opens in the
        // in-app web view.
        url = "https://plus.google.com/share?url=" + url;
        WebViewActivity.start(activity, url, "Share");

        trackPhotoShare(activity, "Google+");
    }

    /**
     * Sends the event twice: a plain "Shared Photo" event to AppsFlyer, and to Mixpanel one that
     * carries the platform as "Media" and increments the shared-photo count.
     */
    private static void trackPhotoShare(Context context, String media) {
        AnalyticsHelper.with(context, "Shared Photo").pushToAppsFlyer();
        AnalyticsHelper.with(context, "Shared Photo")
                .track("Media", media)
                .increment("# of photos shared")
                .pushToMixPanel();
    }

}
