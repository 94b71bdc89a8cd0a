/**
 * Stand-in for the Facebook SDK's ShareDialog: shows a chooser for an ACTION_SEND of the link
 * (EXTRA_TEXT: "description url", EXTRA_SUBJECT: title).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public ShareDialog(Activity activity) {
    }

    /**
     * Opens the system share chooser instead of Facebook's share dialog.
     */
    public static void show(Activity activity, ShareLinkContent content) {
        String url = content.getContentUrl() == null ? "" : content.getContentUrl().toString();
        String text = content.getContentDescription() == null ? url : content.getContentDescription() + " " + url;
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle())
                .putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, content.getContentTitle()));
    }
}
