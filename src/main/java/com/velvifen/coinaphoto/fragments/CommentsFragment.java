/*
 * Shows the comments of one feed item or duel, and lets the user post a new comment to it. The
 * caller passes the item through one of the two set methods, which copy its identifying fields.
 * Both the comment load and the post send those fields to the backend, so set must run before the
 * fragment resumes. Comments reload on every resume. A successful post goes to the top of the list
 * at once, raises the item's comment count and announces the change through a local broadcast.
 */
package com.velvifen.coinaphoto.fragments;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.adapters.CommentsAdapter;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Comment;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps either a feed item or a duel, depending on which set method was called. After a post, the
 * feed item is updated if present, otherwise the duel.
 */
public class CommentsFragment extends Fragment {
    private ImageButton bBack;

    private FeedItem feedItem;
    private Duel duel;
    /**
     * Backend keys copied from the item by set. They are sent unchanged to both Backend.comments
     * and Backend.postComment.
     */
    private String relationId, modelId, modelName, activity, subjectId, id;
    /**
     * Backing list shared by every adapter this fragment creates. A reload clears it and refills
     * it in place.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    private CommentsAdapter adapter;
    private ListView list;
    private TextView tvComment, tvTitle;
    private Button bSend;
    private ProgressBar loadingSpinner, progressBar;

    public void set(FeedItem item) {
        this.feedItem = item;
        // Feed item ids are numeric and stored as a string here, so both kinds of item fill the
        // same id field.
        this.id = String.valueOf(item.getFeedItemId());
        this.modelId = item.getModelId();
        this.modelName = item.getModelName();
        this.relationId = item.getRelationId();
        this.activity = item.getActivity();
        this.subjectId = item.getSubjectId();
    }

    public void set(Duel duel) {
        this.duel = duel;
        this.id = duel.getId();
        this.modelId = duel.getModelId();
        this.modelName = duel.getModelName();
        this.relationId = duel.getRelationId();
        this.activity = duel.getActivity();
        this.subjectId = duel.getSubjectId();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (ListView) view.findViewById(R.id.comments_list);
        tvComment = (TextView) view.findViewById(R.id.comments_message);
        bSend = (Button) view.findViewById(R.id.comments_send_btn);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText("Comments");
        // An empty list until the comments load, so a comment posted before that still shows.
        adapter = new CommentsAdapter(getContext(), comments);
        list.setAdapter(adapter);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a zero-length text is rejected, so a comment of just spaces is still sent.
                final String commentText = tvComment.getText().toString();
                if (commentText.isEmpty()) {
                    Toast.makeText(getActivity(), "Please type a comment first", Toast.LENGTH_SHORT).show();
                } else {
                    // The send button stays disabled until either callback answers, so one comment
                    // cannot be posted twice by tapping again.
                    progressBar.setVisibility(View.VISIBLE);
                    bSend.setEnabled(false);

                    Backend.postComment(commentText, id, activity, modelId, modelName, relationId, subjectId, new Backend.OnResultCallback() {
                        @Override
                        public void onSuccess(boolean isSuccessful) {
                            // The answer can arrive after the fragment has left its activity. In
                            // that case it is ignored, because the views and context are no longer
                            // usable.
                            if (getActivity() != null) {
                                progressBar.setVisibility(View.GONE);
                                bSend.setEnabled(true);
                                if (isSuccessful) {
                                    // Built locally from the typed text, the current user and the
                                    // current time, rather than fetched again from the server.
                                    Comment comment = new Comment();
                                    comment.setText(commentText);
                                    comment.setUser(User.getCurrentUser(getActivity()));
                                    comment.setTime(Utils.getCurrentTimeFormatted());
                                    tvComment.setText("");
                                    adapter.insertStart(comment);
                                    // The new comment is inserted at position 0, so the list
                                    // scrolls to the top to show it.
                                    list.smoothScrollToPosition(0);
                                    AnalyticsHelper.with(getActivity(), "Posted comment").pushToAppsFlyer();
                                    AnalyticsHelper.with(getActivity(), "Comments Made").increment("# comments made").pushToMixPanel();
                                    // Raises the count kept on the item and broadcasts the item,
                                    // so other screens holding it can show the new count without
                                    // reloading.
                                    if (feedItem != null) {
                                        feedItem.setNumOfComments(feedItem.getNumOfComments() + 1);
                                        broadcastFeedItemUpdated(feedItem);
                                    } else if (duel != null) {
                                        duel.setNumOfComments(duel.getNumOfComments() + 1);
                                        broadcastDuelUpdated(duel);
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "We failed to send your comment, please try again later", Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onError(String message) {
                            if (getActivity() != null) {
                                progressBar.setVisibility(View.GONE);
                                bSend.setEnabled(true);
                                Toast.makeText(getActivity(), "We failed to send your comment, please try again later", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });

        addBorder(tvComment);

        bBack = (ImageButton) view.findViewById(R.id.bLeft);
        bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.back));
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so returning to this screen refetches the
        // comments.
        loadComments();
    }

    /**
     * Fills the view with light grey and draws a 1-pixel black border around it.
     */
    public void addBorder(View v) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
        gradientDrawable.setStroke(1, ContextCompat.getColor(getActivity(), R.color.black));
        // View.setBackground exists only from API 16 (Jelly Bean). Older devices use the
        // deprecated setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(gradientDrawable);
        } else {
            v.setBackground(gradientDrawable);
        }
    }

    public void loadComments() {
        loadingSpinner.setVisibility(View.VISIBLE);
        Backend.comments(modelId, modelName, relationId, activity, subjectId, new Backend.CommentsCallback() {
            @Override
            public void onSuccess(JSONArray data) {
                if (getActivity() != null) {
                    loadingSpinner.setVisibility(View.GONE);
                    // A null array leaves the previous comments in the list, and the adapter is
                    // still rebuilt below.
                    if (data != null) {
                        // Replace comments from an earlier load instead of appending duplicates
                        comments.clear();
                        for (int i = 0; i < data.length(); i++) {
                            // Each entry is parsed on its own. A failing entry shows a toast and
                            // is skipped, while the rest still load. With three entries where the
                            // second fails, two comments show and one toast appears.
                            try {
                                JSONObject jsonObject = data.getJSONObject(i);
                                Comment comment = new Comment(jsonObject);
                                comments.add(comment);
                            } catch (Throwable e) {
                                Toast.makeText(getContext(), "Error loading comments, please try again later", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    // A fresh adapter over the same comments list replaces the one from
                    // onViewCreated, along with any comment inserted through it.
                    adapter = new CommentsAdapter(getContext(), comments);
                    list.setAdapter(adapter);
                }
            }

            @Override
            public void onError(String message) {
                if (getActivity() != null) {
                    loadingSpinner.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "Error loading comments, please try again later", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void broadcastFeedItemUpdated(FeedItem item) {
        // Receivers must listen for this action string and read the item from the "feedItem"
        // extra.
        Intent intent = new Intent("feedItemUpdated");
        intent.putExtra("feedItem", item);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void broadcastDuelUpdated(Duel duel) {
        // Receivers must listen for this action string and read the duel from the "duelItem"
        // extra.
        Intent intent = new Intent("duelUpdated");
        intent.putExtra("duelItem", duel);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
