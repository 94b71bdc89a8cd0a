/**
 * Stand-in for the Facebook SDK's AppInviteDialog: always able to show; shows a chooser for an ACTION_SEND of the
 * app link (EXTRA_TEXT) with the preview image URL in the extra "previewImageUrl".
 */
package com.facebook.share.widget;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static boolean canShow() {
        return true;
    }

    public static void show(Fragment fragment, AppInviteContent content) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, content.getApplinkUrl())
                .putExtra("previewImageUrl", content.getPreviewImageUrl());
        // Opens the system share chooser, not Facebook's invite dialog.
        fragment.startActivity(Intent.createChooser(send, "Invite friends"));
    }
}
