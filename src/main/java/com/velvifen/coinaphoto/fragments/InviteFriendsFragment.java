/*
 * Offers ways to invite friends to the app: a Facebook app invite, a Google app invitation, an
 * email chooser, and a share straight into a messaging app when its package is installed.
 * onViewCreated finds each row and binds its click to one invite method. The messaging row and its
 * divider line are hidden entirely when that app is absent. Each method builds its own content and
 * hands it to the platform or SDK, and the Google flow is started for a result under
 * REQUEST_INVITE.
 */
package com.velvifen.coinaphoto.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;

public class InviteFriendsFragment extends Fragment {

    private LinearLayout facebook;
    private LinearLayout google;
    private LinearLayout mail;
    private LinearLayout whatsApp;
    private View whatsAppLine;

    /**
     * Request code passed with the Google invitation so the returned result can be matched to this
     * request.
     */
    private static final int REQUEST_INVITE = 222;

    public static Fragment create(String photoId) {
        Fragment fragment = new InviteFriendsFragment();

        Bundle args = new Bundle();
        // The photo id travels in the fragment arguments under the PHOTO_ID key.
        args.putString("PHOTO_ID", photoId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        facebook = (LinearLayout) view.findViewById(R.id.facebookInvite);
        google = (LinearLayout) view.findViewById(R.id.googleInvite);
        mail = (LinearLayout) view.findViewById(R.id.mailInvite);

        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteFriendsWithFacebook();
            }
        });

        mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteFriendsWithMail();
            }
        });

        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteFriendsWithGoogle();
            }
        });
        whatsApp = (LinearLayout) view.findViewById(R.id.whatsAppInvite);
        whatsAppLine = view.findViewById(R.id.whatsAppLine);
        setupWhatsApp();
    }

    private void inviteFriendsWithFacebook() {
        String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
        String previewImageUrl = "http://www.photoapp.example/bundles/edhome/images/fb-share.jpg";
        // When the dialog cannot be shown the click does nothing, with no message to the user.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(this, content);
        }
    }

    private void inviteFriendsWithMail() {

        // ACTION_SENDTO with a mailto URI and an empty address limits the chooser to email apps
        // and leaves the recipient for the user to fill in.
        Intent mailer = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        mailer.putExtra(Intent.EXTRA_SUBJECT, "CoinaPhoto App");
        mailer.putExtra(Intent.EXTRA_TEXT, "Hi,\n\nCheckout the CoinaPhoto App\n\niOS: https://itunes.apple.com/us/app/idYOUR_APP_STORE_ID?mt=8\n\nAndroid: Coming Soon!");
        getActivity().startActivity(Intent.createChooser(mailer, "Send email..."));

    }

    private void inviteFriendsWithGoogle() {

        Intent intent = new AppInviteInvitation.IntentBuilder("Invite Friends")
                .setMessage("Try CoinaPhoto app")
                .setDeepLink(Uri.parse("https://links.example/invite"))
                // 1 targets the iOS platform
                .setOtherPlatformsTargetApplication(
                        1,
                        "YOUR_CLIENT_ID.apps.googleusercontent.com")
                .setCallToActionText("Download")
                .build();
        // Any exception from launching, such as no activity to handle the invitation, shows a
        // toast instead of crashing.
        try {
            startActivityForResult(intent, REQUEST_INVITE);
        } catch (Exception exception) {
            Toast.makeText(getActivity(), "Please update google services", Toast.LENGTH_LONG).show();
        }
    }

    private void setupWhatsApp() {
        // The row gets a click listener only when the package is installed; otherwise it and its
        // divider are removed from layout with GONE.
        if (!Utils.isAppInstalled(getActivity(), "com.whatsapp")) {
            whatsApp.setVisibility(View.GONE);
            whatsAppLine.setVisibility(View.GONE);
        } else {
            whatsApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inviteFriendsWithWhatsApp();
                }
            });
        }
    }

    private void inviteFriendsWithWhatsApp() {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Checkout the CoinaPhoto App: https://links.example/invite");
        sendIntent.setType("text/plain");
        // setPackage sends the text share straight to that app instead of showing a chooser.
        sendIntent.setPackage("com.whatsapp");
        startActivity(sendIntent);

    }

}
