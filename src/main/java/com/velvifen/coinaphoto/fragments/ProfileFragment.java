/*
 * Shows one user's profile as a banner header above that user's feed, with banner controls that
 * depend on whether the profile belongs to the signed-in user. Once onViewCreated has bound the
 * views, set() stores the user and runs setup(), which builds the banner, fetches fresh user data
 * and loads the feed through a FeedHelper. On your own profile, the two banner buttons open a
 * single-image picker. Its result returns through onActivityResult and is uploaded. On other
 * profiles, the buttons drive messaging, friend requests and follow state through Backend calls.
 * Each Backend callback that touches views first returns if the fragment has no activity, and a
 * successful fetch replaces the shared user field.
 */
package com.velvifen.coinaphoto.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.CreateMessageActivity;
import com.velvifen.coinaphoto.activities.FeedItemFragment;
import com.velvifen.coinaphoto.activities.ReportUserActivity;
import com.velvifen.coinaphoto.adapters.FeedAdapter;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.helpers.FeedHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.User;
import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.define.Define;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends FeedItemFragment {
	/**
	 * Chooses both the banner view that shows a picked image and the type passed to
	 * Backend.postImage.
	 */
	public static final int IMAGE_TYPE_PROFILE = 0;
	public static final int IMAGE_TYPE_COVER = 1;

    public static final String STATUS_FRIENDS = "Friends";
    public static final String STATUS_PENDING = "Pending";
    public static final String STATUS_REQUESTED = "Requested";

    private SwipeRefreshLayout swipeRefreshLayout;
	private ImageButton bBack;
	private TextView tvTitle;
    private ProgressBar loadingSpinner;
    private ProgressBar toolbarProgressBar;
	
	private ListView feedList;
	private FeedAdapter feedAdapter;
    private ArrayList<FeedItem> feedItems;
    private FeedHelper feedHelper;

    private View separator;
    private Button bFirst;
    private Button bSecond;
    private Button bReport;

    private PercentRelativeLayout profileBanner;
	private ImageView profileBackground;
	private ImageView profilePhoto;
	private TextView tvUsername;
	private TextView tvUserType;
    private LinearLayout messageLayout;
    private Button bMessage;

    private User user;
    private boolean isLazyLoadingFeed = false;
    private boolean endOfUserFeed = false;

	/**
	 * The type of the pending image pick, saved by selectImage so that onActivityResult, which
	 * doesn't receive it, can hand it to onImageSelected.
	 */
	private int imageType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
		// The feed list must exist before set() is called, because setupProfileBanner adds the
		// banner to it as a header.
		feedList = (ListView) view.findViewById(R.id.feed_list);

		// The spinner comes from Utils rather than from this layout and is passed on to the
		// FeedHelper in setupFeed.
		loadingSpinner = Utils.getLoadingSpinner(getContext());

        toolbarProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTitle.setText("Profile");
		
		bBack = (ImageButton) view.findViewById(R.id.bLeft);
		bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.back));
		bBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

        // Ties the toolbar's visibility to the list's scrolling, so the header hides as the feed
        // scrolls.
        Utils.hideHeaderOnScroll(feedList,view.findViewById(R.id.toolbar));
	}

	/**
	 * Must run after onViewCreated, because setup reads feedList, the progress bars and the swipe
	 * layout that it binds.
	 */
	public void set(User user) {
		this.user = user;
		setup();
	}
	
	/**
	 * Order matters: the banner views must exist before setupUser fills and wires them, and the
	 * feed is loaded last.
	 */
	public void setup() {
        // Create the banner
		setupProfileBanner();

        // Who are we?
        setupUser();

        // Load the users feed
		setupFeed();
	}

	public void setupProfileBanner() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with feedList as parent for layout params but not attached, so that
		// addHeaderView below can add it.
		profileBanner = (PercentRelativeLayout) inflater.inflate(R.layout.profile_banner, feedList, false);

        bFirst = (Button) profileBanner.findViewById(R.id.bFirst);
        bSecond = (Button) profileBanner.findViewById(R.id.bSecond);
        separator = profileBanner.findViewById(R.id.separator);
		profileBackground = (ImageView) profileBanner.findViewById(R.id.profileBackground);
		profilePhoto = (ImageView) profileBanner.findViewById(R.id.profilePhoto);
		tvUsername = (TextView) profileBanner.findViewById(R.id.tvUsername);
		tvUserType = (TextView) profileBanner.findViewById(R.id.tvUserType);
		
		// The banner is added as a non-selectable header with no data, so it scrolls with the feed
		// but doesn't count as a feed item.
		feedList.addHeaderView(profileBanner,null,false);

        bReport = (Button) profileBanner.findViewById(R.id.bReport);
        bReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportUserActivity.start(getActivity(), User.getCurrentUser(getActivity()), user);
            }
        });

        messageLayout = (LinearLayout) profileBanner.findViewById(R.id.messageLayout);
        bMessage = (Button) profileBanner.findViewById(R.id.bMessage);
        bMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A one-element list holds the profile's user as the only recipient.
                ArrayList<User> recipients = new ArrayList<>();
                recipients.add(user);
                CreateMessageActivity.start(getActivity(),User.getCurrentUser(getActivity()), recipients);
            }
        });
	}

    public void setupUser() {
        // The refresh runs asynchronously, so the branch below uses the user object as it was
        // passed to set().
        setupUserData();

        // A getCurrentUser() value of "1" selects the owner's controls. Any other value selects
        // the controls for another user.
        if (user.getCurrentUser().equals("1")) {
            setupCurrentUser();
        } else {
            setupRegularUser();
        }
    }

	public void setupFeed() {
        // The adapter, item list and lazy-loading flag are passed by value at this point, so later
        // changes to these fields don't reach the helper.
        feedHelper = new FeedHelper(getActivity(), feedList, feedAdapter, swipeRefreshLayout, feedItems, user, 0L, 1, R.id.profile_fragment, loadingSpinner, isLazyLoadingFeed, toolbarProgressBar);
        feedHelper.lazyLoadFeed();
	}

    public void setupUserData() {
        // In case of new updates to the user
        Backend.getUser(String.valueOf(user.getId()), new Backend.GetUserCallback() {
            @Override
            public void onSuccess(JSONObject userData) {
                if (getActivity() == null)
                    return;

                try {
                    // If the response has no valid "user" object, the JSONException leaves the
                    // previous user in place, and the images below are still drawn from it.
                    user = new User(userData.getJSONObject("user"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setupImages(user);
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null)
                    return;

                // On a failed fetch, the banner is still filled from the user already held.
                setupImages(user);
            }
        });
    }

    /**
     * Takes the user as a parameter, so callers decide between the fetched user and the existing
     * one.
     */
    private void setupImages(User user) {
        tvUsername.setText(user.getFullName());
        tvUserType.setText(user.getUserType());

        // Photo
        if (!user.getPhotoUrl().isEmpty()) {
            Glide.with(getContext())
                    .load(user.getPhotoUrl())
                    .centerCrop()
                    .into(profilePhoto);
        }

        // Cover photo
        if (!user.getCoverUrl().isEmpty()) {
            Glide.with(getContext())
                    .load(user.getCoverUrl())
                    .centerCrop()
                    .into(profileBackground);
        }
    }

    public void setupCurrentUser() {
        bFirst.setText("Change photo");
        bFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage(IMAGE_TYPE_PROFILE);
            }
        });

        bSecond.setText("Change cover");
        bSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage(IMAGE_TYPE_COVER);
            }
        });

        // Hide the message box thing
        messageLayout.setVisibility(View.GONE);
        bMessage.setEnabled(false);

        // Show the separator as part of the layout
        separator.setVisibility(View.VISIBLE);
    }

	public void setupRegularUser() {
		// Labels are blanked and the separator hidden until the fetch below succeeds. If it fails,
		// the empty onError leaves them blank.
		bFirst.setText("");
		bSecond.setText("");
        separator.setVisibility(View.GONE);

        Backend.getUser(String.valueOf(user.getId()),new Backend.GetUserCallback() {
			@Override
			public void onSuccess(JSONObject userData) {
                if (getActivity() == null)
                    return;

                try {
                    // This replaces the field, and the follow click listener below reads user when
                    // it is tapped, so it always acts on the latest fetched object.
                    user = new User(userData.getJSONObject("user"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                updateFirstButtonForRegularUser();

                // The starting label maps isFollowing 1 to "Unfollow", 2 to "Cancel Request", and
                // anything else to "Follow".
                String followStatus = "Follow";
                if (user.isFollowing() == 1) {
                    followStatus = "Unfollow";
                } else if (user.isFollowing() == 2) {
                    followStatus = "Cancel Request";
                }

                bSecond.setText(followStatus);
                bSecond.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set the button states
                        toolbarProgressBar.setVisibility(View.VISIBLE);
                        // Disabling the button until the reply arrives stops a second follow
                        // request from being sent.
                        bSecond.setEnabled(false);

                        // Follow or unfollow the user
                        Backend.follow(user, new Backend.OnFollowCallback() {
                            @Override
                            public void onSuccess(boolean followStatus, int followNumber) {
                                if (getActivity() == null)
                                    return;

                                toolbarProgressBar.setVisibility(View.GONE);
                                bSecond.setEnabled(true);

                                String text;
                                // The new label comes from getNextStatus(). Example: isFollowing 0
                                // and next 1 gives "Unfollow", next 2 gives "Cancel Request".
                                // Whenever isFollowing is 1, the label becomes "Follow".
                                int nextStatus = user.getNextStatus();

                                if (user.isFollowing() != 1 && nextStatus != 0) {
                                    if (nextStatus == 1) {
                                        text = "Unfollow";
                                    } else {
                                        text = "Cancel Request";
                                    }
                                } else {
                                    text = "Follow";
                                }

                                bSecond.setText(text);
                                // The status the tap moved to becomes the current following state.
                                // Next-status is updated only afterwards, so the check below still
                                // sees the old next-status.
                                user.setFollowing(nextStatus);

                                // Analytics fire only when the tap moved into a non-zero status.
                                // For example, next-status 1 fires them, while next-status 0 does
                                // not.
                                if (user.getNextStatus() != 0) {
                                    AnalyticsHelper.with(getActivity(), "Followed User").pushToAppsFlyer();
                                    AnalyticsHelper.with(getActivity(), "follow")
                                            .track("Follower User ID", User.getCurrentUser(getActivity()).getId())
                                            .track("Followee User ID", user.getId())
                                            .increment("Total # of Follows")
                                            .pushToMixPanel();
                                }
                                // The server's next status is what the following tap will do.
                                user.setNextStatus(followNumber);

                                // Follow state can change allowSendMessage or connection state, so
                                // the first button is re-derived from the updated user.
                                updateFirstButtonForRegularUser();
                            }

                            @Override
                            public void onError(String error) {
                                if (getActivity() == null)
                                    return;

                                toolbarProgressBar.setVisibility(View.GONE);
                                // On error the label and statuses are left as they were; only the
                                // button and spinner are restored.
                                bSecond.setEnabled(true);

                                Toast.makeText(getActivity(), "An unknown error occurred, please try again later", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }

			@Override
			public void onError(String error) {
			}
		});
    }

	/**
	 * Callers change bFirst's label themselves without waiting for this result. This method only
	 * locks bFirst during the request and reports an error message.
	 */
	public void connect(boolean connect) {
        bFirst.setEnabled(false);
        toolbarProgressBar.setVisibility(View.VISIBLE);

		Backend.connect(user, connect, new Backend.OnResultCallback() {
			@Override
			public void onSuccess(boolean sent) {
                if (getActivity() == null)
                    return;

                bFirst.setEnabled(true);
                toolbarProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError(String error) {
                if (getActivity() == null)
                    return;

                bFirst.setEnabled(true);
                toolbarProgressBar.setVisibility(View.GONE);
                // The server's error text is shown as it is.
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	// Show a dialog
	public void confirmConnect() {
		new AlertDialog.Builder(getActivity())
			.setMessage("Would you like to send " + user.getFirstName() + " a friend request?")
			.setPositiveButton("Send Friend Request", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					connect(true);
                    // The Pending label is set at once, while connect's request is still running.
                    setPending();

                    AnalyticsHelper.with(getActivity(), "Sent friend request").pushToAppsFlyer();
                    AnalyticsHelper.with(getActivity(), "Friend")
                            .track("Friend User ID", User.getCurrentUser(getActivity()).getId())
                            .track("Friendie User ID", user.getId())
                            .pushToMixPanel();
				}
			})
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            })
			.show();
	}
	
	/**
	 * Accepting sends connect(true) and marks the status "Unfriend"; declining sends
	 * connect(false) and marks it "Connect". Either way, the first button is then rebuilt from
	 * that status.
	 */
	public void confirmFriend() {
		new AlertDialog.Builder(getActivity())
			.setMessage("Would you like to accept " + user.getFirstName() + "'s friend request?")
			.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					connect(true);
					// A status other than "Requested" stops updateFirstButtonForRegularUser from
					// calling setRequested, which would open this dialog again.
					user.setConnectionStatus("Unfriend");
					updateFirstButtonForRegularUser();

                    AnalyticsHelper.with(getActivity(), "Friend")
                            .track("Friend User ID", User.getCurrentUser(getActivity()).getId())
                            .track("Friendie User ID", user.getId())
                            .pushToMixPanel();
				}
			})
		    .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    connect(false);
                    user.setConnectionStatus("Connect");
                    updateFirstButtonForRegularUser();
                }
            })
			.show();
	}

	// Show a dialog
	public void confirmUnfriend() {
		new AlertDialog.Builder(getActivity())
        .setTitle("Are you sure?")
        .setMessage("You will no longer be friends with " + user.getFirstName())
        .setPositiveButton("Unfriend", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connect(false);
                user.setConnectionStatus("Connect");
                updateFirstButtonForRegularUser();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        })
        .show();
	}

	/**
	 * Only one image can be picked, the picker closes as soon as it is chosen, and the camera is
	 * offered as a source.
	 */
	public void selectImage(int imageType) {
		this.imageType = imageType;

        int actionBarColor = ContextCompat.getColor(getContext(), R.color.primary);
		FishBun.with(this)
                .setPickerCount(1)
                .setReachLimitAutomaticClose(true)
                .setActionBarColor(actionBarColor, actionBarColor)
				.setCamera(true)
				.startAlbum();
	}
	
	public void onImageSelected(String path, int imageType) {
		Uri uri = Uri.parse("file://" + path);
		
		// Photo 
		ImageView imageView = (imageType == IMAGE_TYPE_PROFILE) ? profilePhoto : profileBackground;
		// The picked image is shown at once, before the upload finishes, and it stays in place
		// even if the upload fails.
		Glide.with(getContext())
			.load(uri)
			.centerCrop()
			.into(imageView);
		
		// The upload sends no extra parameters.
		HashMap<String,String> params = new HashMap<String, String>();

		Backend.postImage(uri, imageType, params,getActivity(),new Backend.OnResultCallback() {
			@Override
			public void onSuccess(boolean sent) {
                if (getActivity() == null)
                    return;

                if (sent) {
					Toast.makeText(getContext(), "Your photo was updated successfully", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), "We failed to update your photo, please try again later", Toast.LENGTH_LONG).show();
                }
			}

			@Override
			public void onError(String error) {
                if (getActivity() == null)
                    return;

                Toast.makeText(getContext(), "We failed to update your photo, please try again later", Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageData) {
		super.onActivityResult(requestCode, resultCode, imageData);

		switch (requestCode) {
            // Only the picker's request code is handled. Any other code, and any result other
            // than RESULT_OK, is ignored.
            case Define.ALBUM_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> imagePaths = imageData.getStringArrayListExtra(Define.INTENT_PATH);
                    // Because setPickerCount(1) was used, the first path is the chosen image.
                    String imagePath = imagePaths.get(0);

                    onImageSelected(imagePath, imageType);
                }
				
				break;
		}
	}
	
	/**
	 * Each setter below sets bFirst's label and click action for one connection state. Only the
	 * Unfriend state also shows the message row.
	 */
	public void setPending() {
		bFirst.setText("Pending");
		bFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), "Your friend request has yet to be accepted", Toast.LENGTH_LONG).show();
			}
		});

		enableMessaging(false);
	}
	
	public void setUnFriend() {
		bFirst.setText("Unfriend");
		bFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmUnfriend();
			}
		});

		enableMessaging(true);
	}

	public void setConnect() {
		bFirst.setText("Connect");
		bFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmConnect();
            }
        });

        enableMessaging(false);

	}

	public void setRequested() {
		bFirst.setText("Requested");
		bFirst.setOnClickListener(new View.OnClickListener() {
			// Tapping "Requested" reopens the accept-or-decline dialog.
			public void onClick(View v) {
				confirmFriend();
			}
		});

        // Entering this state also opens the dialog at once. This happens whenever
        // updateFirstButtonForRegularUser finds the status "Requested".
        confirmFriend();

		enableMessaging(false);
	}

    /**
     * Only an allowSendMessage of "1" makes bFirst a Message button; otherwise a state setter
     * gives it the friend state.
     */
    public void updateFirstButtonForRegularUser() {
        // The messaging branch wins over any connection status. For example, with allowSendMessage
        // "1" and status "Pending", the button reads "Message".
        if (user.getAllowSendMessage().equals("1")) {
            bFirst.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            bFirst.setText("Message");
            bFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<User> recipients = new ArrayList<>();
                    recipients.add(user);
                    CreateMessageActivity.start(getActivity(),User.getCurrentUser(getActivity()), recipients);
                }
            });
        } else {
            // Without messaging, the first button shows the friend state.
            bFirst.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            String status = user.getConnectionStatus();
            // Each comparison calls equals on the constant, so a null status falls through to
            // setConnect, as does any unknown value.
            if ("Unfriend".equals(status)) {
                setUnFriend();
            } else if (STATUS_PENDING.equals(status)) {
                setPending();
            } else if (STATUS_REQUESTED.equals(status)) {
                setRequested();
            } else {
                setConnect();
            }
        }
    }

    /**
     * Shows or hides the banner's separate message row and enables or disables its button to
     * match.
     */
    public void enableMessaging(boolean enabled) {
        if (enabled) {
            messageLayout.setVisibility(View.VISIBLE);
            bMessage.setEnabled(true);
        } else {
            messageLayout.setVisibility(View.GONE);
            bMessage.setEnabled(false);
        }
    }

    private void showTerminalError() {
        // Memory is freed through Utils before the dialog is shown. The OK button only dismisses
        // the dialog.
        Utils.clearMemory(getActivity());

        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage("This photo appears to be corrupt, please try again or use another photo")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .show();
    }

    @Override
    public void onFeedItemExternallyUpdated(FeedItem feedItem) {
        // feedHelper is created only in setupFeed, so this relies on set() having run first.
        feedHelper.onFeedItemUpdated(feedItem);
    }
}
