/**
 * Stand-in for Play services' AppInviteInvitation: the invitation is an ACTION_SEND intent of the message and
 * the deep link (EXTRA_TEXT), with the title as EXTRA_SUBJECT and the call-to-action text in "callToActionText".
 */
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

    public static final class IntentBuilder {
        private final String title;
        private String message;
        private Uri deepLink;
        private String callToActionText;
        private String otherPlatformClientId;

        public IntentBuilder(String title) {
            this.title = title;
        }

        public IntentBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        /**
         * The platform is ignored here; only the client id is kept.
         */
        public IntentBuilder setOtherPlatformsTargetApplication(int platform, String clientId) {
            this.otherPlatformClientId = clientId;
            return this;
        }

        public IntentBuilder setCallToActionText(String callToActionText) {
            this.callToActionText = callToActionText;
            return this;
        }

        /**
         * A plain ACTION_SEND for the share sheet, not the invite screen of Play services.
         */
        public Intent build() {
            String text = (message == null ? "" : message) + (deepLink == null ? "" : " " + deepLink);
            return new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, text.trim())
                    .putExtra("callToActionText", callToActionText)
                    .putExtra("otherPlatformClientId", otherPlatformClientId);
        }
    }
}
