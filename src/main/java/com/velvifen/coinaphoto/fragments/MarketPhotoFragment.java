/*
 * Shows one market photo and its actions: respect, token gift, comment, share, favourite, report,
 * licence choice and download. onViewCreated binds the views. set() stores the photo id and feed
 * item and builds a SignInHelper; both of its success callbacks start load(). load() shows a first
 * image, requests the photo's JSON and fills the views from it. It then calls setup(), which wires
 * the action buttons. marketPhoto, feedItem and the like id and class are shared by those
 * handlers. Changes are sent out through broadcastFeedItemUpdated and received in
 * onFeedItemExternallyUpdated.
 */
package com.velvifen.coinaphoto.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.CommentsActivity;
import com.velvifen.coinaphoto.activities.FeedItemFragment;
import com.velvifen.coinaphoto.activities.MarketdDownloadActivity;
import com.velvifen.coinaphoto.activities.ProfileActivity;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.helpers.ShareHelper;
import com.velvifen.coinaphoto.helpers.SignInHelper;
import com.velvifen.coinaphoto.helpers.ToastHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.MarketPhoto;
import com.velvifen.coinaphoto.models.User;
import com.velvifen.coinaphoto.views.ModelReleaseView;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketPhotoFragment extends FeedItemFragment {
    /**
     * Parsed from the image response in load() and null before that. Every setup() listener
     * dereferences it, so setup() is only called once it is assigned.
     */
    private MarketPhoto marketPhoto;

    /**
     * Photo id given to set(). The image, imageUrl and favourite requests all use it.
     */
    private String mPhotoId;
    /**
     * May be null when passed to set(). load() then builds it from the response JSON, and
     * onFeedItemExternallyUpdated replaces it with the updated copy.
     */
    private FeedItem feedItem;

    /**
     * Copied from feedItem at the end of a successful load, and written to the counters by
     * setup().
     */
    private int mCommentCount;
    /**
     * mLikeId and mLikeClass come from marketPhoto. The respect and token-gift requests both send
     * them.
     */
    private String mLikeId;
    private String mLikeClass;
    private int mTokenCount;
    private int parentLayoutId;

    private ImageView userProfile;
    private ImageView photo;
    private ImageView respectIcon;
    private TextView userName;
    private TextView userType;
    private TextView photoTitle;
    private TextView respectCount;
    private TextView commentCount;
    private TextView keywords;
    private TextView categories;
    private TextView location;
    private TextView story;
    private TextView favorite;
    private TextView tvToken;
    private TextView tvPhotoLicense;
    private TextView tvTitle;
    private Button download;

    private LinearLayout gift;
    private LinearLayout respect;
    private LinearLayout comment;
    private LinearLayout share;
    private LinearLayout categoryLayout;
    private LinearLayout keywordsLayout;
    private LinearLayout locationLayout;
    private LinearLayout storyLayout;

    private ProgressBar progressBar;
    private ImageButton bBack;
    private ImageButton bReport;

    private LinearLayout photoLicenseLayout;
    private ModelReleaseView modelReleaseView;

    /**
     * Created in set(). Its listener decides whether load() runs at all: a sign-in error shows a
     * toast and leaves the screen instead.
     */
    private SignInHelper signInHelper;
    /**
     * Set to true by presetPhoto(), which load() calls before its request. The image response
     * sizes and loads the photo itself only when this is false.
     */
    private boolean presetPhoto = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not resolved against a
        // container; the fragment system attaches the returned view.
        return inflater.inflate(R.layout.fragment_market_photo,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds every view once. Later methods assume these fields are set, including set(), which
        // captures progressBar.
        super.onViewCreated(view, savedInstanceState);

        userProfile = (ImageView) view.findViewById(R.id.market_photo_user_profile);
        photo = (ImageView) view.findViewById(R.id.market_photo);
        respectIcon = (ImageView) view.findViewById(R.id.market_photo_user_respect_icon);
        userName = (TextView) view.findViewById(R.id.market_photo_user_name);
        userType = (TextView) view.findViewById(R.id.market_photo_user_type);
        photoTitle = (TextView) view.findViewById(R.id.market_photo_title);
        respectCount = (TextView) view.findViewById(R.id.market_photo_user_respect_count);
        commentCount = (TextView) view.findViewById(R.id.market_photo_user_comments_count);
        favorite = (TextView) view.findViewById(R.id.market_photo_make_favorite);
        keywords = (TextView) view.findViewById(R.id.market_photo_keywords);
        categories = (TextView) view.findViewById(R.id.market_photo_categories);
        location = (TextView) view.findViewById(R.id.market_photo_location);
        story = (TextView) view.findViewById(R.id.market_photo_story);
        tvToken = (TextView) view.findViewById(R.id.market_photo_user_token_count);
        tvPhotoLicense = (TextView) view.findViewById(R.id.tvPhotoLicense);

        gift = (LinearLayout) view.findViewById(R.id.market_photo_user_token);
        respect = (LinearLayout) view.findViewById(R.id.market_photo_user_respect);
        comment = (LinearLayout) view.findViewById(R.id.market_photo_user_comments);
        share = (LinearLayout) view.findViewById(R.id.market_photo_user_share);
        photoLicenseLayout = (LinearLayout) view.findViewById(R.id.photoLicenseLayout);
        categoryLayout = (LinearLayout) view.findViewById(R.id.categoryLayout);
        keywordsLayout = (LinearLayout) view.findViewById(R.id.keywordsLayout);
        locationLayout = (LinearLayout) view.findViewById(R.id.locationLayout);
        storyLayout = (LinearLayout) view.findViewById(R.id.storyLayout);

        modelReleaseView = (ModelReleaseView) view.findViewById(R.id.modelReleaseView);

        download = (Button) view.findViewById(R.id.market_photo_download_btn);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        // The header is a shared layout, so its title and both corner buttons are configured here.
        tvTitle.setText("Market Photo");

        bBack = (ImageButton) view.findViewById(R.id.bLeft);
        // The left header button becomes a back arrow that hands the tap to the activity's back
        // handling.
        bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.back));
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Only the right button is bound here. setup() gives it its flag icon and report listener,
        // so reporting becomes possible only after the photo has loaded.
        bReport = (ImageButton) view.findViewById(R.id.bRight);
    }

    /**
     * Does not load anything itself; loading waits for the SignInHelper callbacks. Call it after
     * onViewCreated, because progressBar is read here.
     */
    public void set(String photoId, FeedItem feedItem) {
        mPhotoId = photoId;
        this.feedItem = feedItem;

        signInHelper = new SignInHelper(getActivity(), this, progressBar, new SignInHelper.SignInHelperListener() {
            @Override
            public void onSilentSignInError(String error) {
                Toast.makeText(getActivity(),error,Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }

            @Override
            public void onSilentSignIn() {
                load();
            }

            @Override
            public void onSignInError(String error) {
                Toast.makeText(getActivity(),error,Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }

            @Override
            public void onSignIn() {
                load();
            }
        });
    }

    /**
     * The favourite listener at the end is attached right away, not inside the response handler.
     * It therefore works even when the image request fails.
     */
    public void load() {
        presetPhoto(feedItem);

        progressBar.setVisibility(View.VISIBLE);
        Backend.image(mPhotoId, new Backend.ImageCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // Every callback here returns early once the fragment has no activity, so views of
                // a detached fragment are left alone.
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // A null response only hides the spinner; nothing is filled and setup() is not
                // reached.
                if (json == null) return;

                // getString throws JSONException when a key is missing. That skips everything
                // after that point, including setup(), so none of the action buttons are wired,
                // and the catch tells the user.
                try {
                    marketPhoto = new MarketPhoto(json);

                    if(!presetPhoto) {
                        String photoUrl =  marketPhoto.getBigPhotoUrl();
                        int originalPhotoWidth = Integer.valueOf(marketPhoto.getPhotoUrl2Width());
                        int originalPhotoHeight = Integer.valueOf(marketPhoto.getPhotoUrl2Height());
                        setPhoto(photoUrl, originalPhotoWidth, originalPhotoHeight);
                    }

                    User user = marketPhoto.getCreatedBy();
                    // The creator's avatar is loaded with Glide and cropped to fill the round
                    // view's bounds.
                    Glide.with(getContext()).load(user.getPhotoUrl()).centerCrop().into(userProfile);
                    userName.setText(user.getFullName());
                    userType.setText(user.getUserType());
                    userName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads feedItem when the name is tapped, not the response user. By
                            // then the lines below have filled in a missing user from the creator.
                            User user = feedItem.getUser();
                            ProfileActivity.start(getActivity(), user);
                        }
                    });

                    photoTitle.setText(marketPhoto.getPhotoTitle());
                    respectCount.setText(marketPhoto.getRespect());
                    commentCount.setText(marketPhoto.getNumOfComments());
                    keywords.setText(marketPhoto.getKeywords());
                    categories.setText(marketPhoto.getCategoriesString());

                    // Story and location rows are made visible only for non-empty values;
                    // otherwise they are left as they are.
                    if(!marketPhoto.getDescription().isEmpty()) {
                        storyLayout.setVisibility(View.VISIBLE);
                        story.setText(marketPhoto.getDescription());
                    }

                    if(!marketPhoto.getLocation().isEmpty()){
                        locationLayout.setVisibility(View.VISIBLE);
                        location.setText(marketPhoto.getLocation());
                    }

                    // These flags are compared as the string "1". Any other value leaves the
                    // default respect icon and favourite label.
                    if (json.getString("respected_by_me").equals("1")) {
                        Bitmap respectedRes = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.respected);
                        respectIcon.setImageBitmap(respectedRes);
                    }

                    if (json.getString("pinned_by_me").equals("1")) {
                        favorite.setText(getResources().getString(R.string.in_favorites));
                        favorite.setTextColor(ContextCompat.getColor(getContext(), R.color.amber_orange));
                    }

                    mLikeId = marketPhoto.getIdForLike();
                    mLikeClass = marketPhoto.getLikeClass();

                    // Set the FeedItem
                    if(feedItem == null) feedItem = new FeedItem(json);
                    if(feedItem.getUser() == null) feedItem.setUser(user);

                    // Taken from feedItem rather than marketPhoto. setup() writes them out,
                    // replacing the comment count set a few lines above.
                    mCommentCount = feedItem.getNumOfComments();
                    mTokenCount = feedItem.getSilver();

                    // Runs last because its listeners read marketPhoto and feedItem, and its
                    // counters read the two values just set.
                    setup();
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), "An unexpected error occurred, please try again later.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                ToastHelper.showErrorToast(getActivity(), error);
            }
        });

        // Each tap toggles the favourite state on the server. The reply string decides the label;
        // the label is not flipped locally.
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                Backend.favorite(mPhotoId, new Backend.FavoriteCallback() {
                    @Override
                    public void onSuccess(String favourite) {
                        if (getActivity() == null) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        // "1" means the photo is now a favourite: amber "in favourites" text and
                        // an AppsFlyer event. Any other reply shows the grey "make favourite" text
                        // with no event.
                        if(favourite.equals("1")) {
                            favorite.setText(getResources().getString(R.string.in_favorites));
                            favorite.setTextColor(ContextCompat.getColor(getContext(), R.color.amber_orange));
                            AnalyticsHelper.with(getActivity(), "Favorited Photo").pushToAppsFlyer();
                        } else {
                            favorite.setText(getResources().getString(R.string.make_favorite));
                            favorite.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey));
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (getActivity() == null) {
                            return;
                        }
                        // On error only the spinner is hidden, so the label keeps its previous
                        // state.
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Sizing waits for a global layout pass so that the parent's width is known. The height keeps
     * the original aspect ratio: a 2000x1000 photo in a 1080-pixel-wide parent gives ratio 2.0 and
     * height 540. Callers must pass a positive height, since it is the divisor.
     */
    private void setPhoto(final String photoUrl, final int originalPhotoWidth, final int originalPhotoHeight) {
        photo.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        float aspectRatio = (float) originalPhotoWidth / originalPhotoHeight;
                        int imageWidth = ((View) photo.getParent()).getWidth();
                        int newHeight = (int) ((float) imageWidth / aspectRatio);

                        ViewGroup.LayoutParams params = photo.getLayoutParams();
                        params.height = newHeight;
                        params.width = imageWidth;
                        photo.setLayoutParams(params);

                        // Picasso is started only after the layout params are set, so the image
                        // loads into a view that already has its final size.
                        Picasso.with(getContext()).load(photoUrl).into(photo);
                    }
                });
    }

    /**
     * When the feed item already carries a URL and positive dimensions, the photo is sized and
     * shown at once. Otherwise only the URL is requested, and the image is loaded without resizing
     * the view.
     */
    private void presetPhoto(FeedItem feedItem) {
        presetPhoto = true;
        if (canPresetPhoto(feedItem)) {
            setPhoto(feedItem.getBigPhotoUrl(), feedItem.getPhotoUrl2Width(), feedItem.getPhotoUrl2Height());
        } else {
            Backend.imageUrl(mPhotoId, new Backend.ImageCallback() {
                @Override
                public void onSuccess(JSONObject image) {
                    if (getActivity() == null) {
                        return;
                    }
                    // Any exception from the Picasso call is dropped, which leaves the image view
                    // as it was.
                    String url = Utils.getStringFromJson(image, "big_photo_url");
                    try {
                        Picasso.with(getActivity()).load(url).into(photo);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(String error) {
                    if (getActivity() == null) {
                        return;
                    }
                }
            });
        }
    }

    /**
     * All four checks must pass. The positive width and height keep setPhoto's ratio from dividing
     * by zero; for example, a width of 0 returns false and sends presetPhoto() to the URL request.
     */
    private boolean canPresetPhoto(FeedItem feedItem) {
        return feedItem != null &&
                feedItem.getBigPhotoUrl() != null && !feedItem.getBigPhotoUrl().isEmpty() &&
                feedItem.getPhotoUrl2Width() > 0 &&
                feedItem.getPhotoUrl2Height() > 0;
    }

    /**
     * Wires every action that needs the loaded photo, refreshes the two counters, and shows the
     * model release picker. Call it only after marketPhoto and feedItem are set.
     */
    public void setup() {
        respect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before anything else so a second tap cannot send a second
                // request. When getCurrentUser() is "1" the photo is the viewer's own, and the
                // button is re-enabled straight away.
                respect.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                if(marketPhoto.getCreatedBy().getCurrentUser().equals("1")) {
                    respect.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Sorry you can't do that for your own photos", Toast.LENGTH_LONG).show();
                } else {
                    Backend.like(mLikeId, mLikeClass, new Backend.LikeCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            if (getActivity() == null) {
                                return;
                            }
                            respect.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            try {
                                JSONObject content = json.getJSONObject("data");

                                // A desc of "respect" means the photo is now respected; any other
                                // value is treated as respect removed. Either way the icon and
                                // feedItem's flag change together.
                                if (json.getString("desc").equals("respect")) {
                                    Bitmap respectedRes = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.respected);
                                    respectIcon.setImageBitmap(respectedRes);
                                    feedItem.setRespectedByMe("1");
                                } else {
                                    Bitmap respectRes = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.respect);
                                    respectIcon.setImageBitmap(respectRes);
                                    feedItem.setRespectedByMe("0");
                                }
                                // The server's likeCount string drives both the label and
                                // feedItem; for example "12" is shown as is and stored as 12.
                                final String respect = content.getString("likeCount");
                                respectCount.setText(respect);

                                feedItem.setRespect(Integer.valueOf(respect));

                                // Other screens holding the same feed item learn of the new count
                                // and flag through this broadcast.
                                broadcastFeedItemUpdated(feedItem);
                            } catch (JSONException e) {
                                // Do nothing
                            }
                        }

                        @Override
                        public void onError(String error) {
                            if (getActivity() == null) {
                                return;
                            }
                            respect.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download screen gets the whole parsed marketPhoto, not just its id.
                MarketdDownloadActivity.start(getActivity(), marketPhoto);
            }
        });

        gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gifting to one's own photo is refused with a toast before the confirmation
                // dialog would open.
                if(marketPhoto.getCreatedBy().getCurrentUser().equals("1")) {
                    Toast.makeText(getContext(), "Sorry you can't do that for your own photos", Toast.LENGTH_LONG).show();
                } else {
                    confirmGiftToken();
                }
            }
        });

        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsActivity.start(getActivity(), feedItem);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.share(feedItem, getActivity());
            }
        });

        // Overwrite the counters with the feed item's values taken in load().
        commentCount.setText(String.valueOf(mCommentCount));
        tvToken.setText(String.valueOf(mTokenCount));

        bReport.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.flag));
        bReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmReport();
            }
        });

        // The licence label starts from the photo's current model release. The picker below
        // updates it whenever the choice changes.
        tvPhotoLicense.setText(marketPhoto.getModelReleaseString());

        photoLicenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Informational dialog only: its Ok button does nothing beyond dismissing it.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setCancelable(true);
                alertBuilder.setTitle("");
                alertBuilder.setMessage(getContext().getString(R.string.photo_license_description));
                alertBuilder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
        });

        // On a change the label is updated before the request is sent. If the request fails, a
        // toast shows the error and the label keeps the new text.
        modelReleaseView.set(marketPhoto, getActivity(), new ModelReleaseView.ModelReleaseViewListener() {
            @Override
            public void onReleaseChanged(int modelReleaseId, String modelReleaseString) {
                tvPhotoLicense.setText(modelReleaseString);
                progressBar.setVisibility(View.VISIBLE);
                Backend.updateModelRelease(marketPhoto.getPhotoId(), String.valueOf(modelReleaseId), new Backend.OnResultCallback() {
                    @Override
                    public void onSuccess(boolean sent) {
                        if (getActivity() == null) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(final String error) {
                        if (getActivity() == null) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(),error,Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // Shown only now, after set() has given it the photo and listener.
        modelReleaseView.setVisibility(View.VISIBLE);

        // Each successful load sends one Mixpanel event with the photo id and increments the
        // viewed-photos counter.
        AnalyticsHelper.with(getActivity(), "Photos viewed")
                .track("Photo ID", marketPhoto.getPhotoId())
                .increment("# of photos viewed")
                .pushToMixPanel();
    }

    /**
     * "Yes" starts giftToken(); "No" just dismisses the dialog.
     */
    private void confirmGiftToken() {
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage("Are you sure you want to gift a token?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        giftToken();
                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * The gift button stays disabled until the request answers, so repeated taps cannot send
     * several gifts at once.
     */
    private void giftToken() {
        gift.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        Backend.giftToken(mLikeId, mLikeClass, new Backend.GiftTokenCallback() {
            @Override
            public void onSuccess(String msg, String likeCount) {
                if (getActivity() == null) {
                    return;
                }
                gift.setEnabled(true);
                progressBar.setVisibility(View.GONE);

                // The server's message is shown in a dialog. The returned count then replaces the
                // token label and feedItem's silver value, for example "5" becoming 5.
                new AlertDialog.Builder(getContext())
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

                tvToken.setText(likeCount);
                feedItem.setSilver(Integer.valueOf(likeCount));

                // Broadcast so other screens showing this item pick up the new token count.
                broadcastFeedItemUpdated(feedItem);
            }

            @Override
            public void onError(String msg) {
                if (getActivity() == null) {
                    return;
                }
                gift.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Report is sent only after the user confirms; cancel just closes the dialog.
     */
    private void confirmReport() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Report Abuse");
        alertBuilder.setMessage("Are you sure you want to report this photo?");
        alertBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onClick(DialogInterface dialog, int which) {
                        report();
                    }
                });

        alertBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * The flag button stays disabled while the request is pending. Either outcome re-enables it
     * and shows the server's text as a toast.
     */
    private void report() {
        bReport.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // Reports the feed item, which load() has ensured exists before the report button is
        // wired.
        Backend.report(feedItem, new Backend.OnReportCallback() {
            @Override
            public void onSuccess(String response) {
                if (getActivity() == null) {
                    return;
                }
                bReport.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) {
                    return;
                }
                bReport.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called when another screen broadcasts a change. The stored item is replaced and the
     * counters, respect icon and respect count are redrawn from it.
     */
    @Override
    public void onFeedItemExternallyUpdated(FeedItem feedItem) {
        this.feedItem = feedItem;
        tvToken.setText(String.valueOf(feedItem.getSilver()));
        commentCount.setText(String.valueOf(feedItem.getNumOfComments()));

        // The icon needs a context to decode its bitmap, so it is skipped while detached; the text
        // fields are still updated.
        if(getContext() != null) {
            if (feedItem.getRespectedByMe().equals("1")) {
                Bitmap respectedRes = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.respected);
                respectIcon.setImageBitmap(respectedRes);
            } else {
                Bitmap respectRes = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.respect);
                respectIcon.setImageBitmap(respectRes);
            }
        }
        final String respect = String.valueOf(feedItem.getRespect());
        respectCount.setText(respect);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of sign-in screens started by the helper come back here and are forwarded so it
        // can finish signing in.
        signInHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guarded because set() may never have run, leaving the helper unset.
        if (signInHelper != null) {
            signInHelper.onPause();
        }
    }
}
