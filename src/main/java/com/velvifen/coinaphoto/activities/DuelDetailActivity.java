/*
 * Shows one duel and lets the current user act on it. A Duel passed in the intent is drawn at
 * once, and the duel is then fetched again from Backend by id. show() chooses the visible buttons
 * and the status line from the user's role and the duel's state. Vote, accept, decline and cancel
 * each send one Backend request. On success the screen either reloads the duel or closes with a
 * result, and a local "duelUpdated" broadcast keeps the other screens in step. On failure the last
 * duel is redrawn and the error is shown as a toast. The duel field is the shared state: show()
 * sets it and every action reads it.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.User;
import com.velvifen.coinaphoto.views.DuelView;

/**
 * One photo duel. A voter taps a photo to vote; the opponent of a duel not yet accepted can accept
 * or decline it, and its challenger can cancel it. Comments open CommentsActivity.
 * Results (with the duel under "duel"): RESULT_CANCELLED_DUEL when the user cancelled a duel they
 * sent, RESULT_ACCEPTED_DUEL when they accepted one, RESULT_DECLINED_DUEL when they declined one.
 */
public class DuelDetailActivity extends DuelsActivity implements DuelView.OnDuelViewListener {

    /**
     * These result codes differ from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell
     * them from a plain Back press, which returns RESULT_CANCELED.
     */
    public static final int RESULT_CANCELLED_DUEL = 590;
    public static final int RESULT_ACCEPTED_DUEL = 591;
    public static final int RESULT_DECLINED_DUEL = 592;

    private static final String BACK_LABEL = "backLabel";
    /**
     * Also the key under which the result intent carries the duel back to the caller.
     */
    private static final String DUEL = "duel";
    private static final String DUEL_ID = "duelId";

    private DuelView duelView;
    private TextView tvStatus;
    private ProgressBar progressBar;
    private Button bAccept;
    private Button bDecline;
    private Button bCancelDuel;
    private Button bComments;

    /**
     * The last duel drawn. It is null until the first show(), which runs in onCreate when a Duel
     * was passed, or otherwise after the first successful load.
     */
    private Duel duel;

    public static void start(Activity activity, String backLabel, Duel duel) {
        activity.startActivity(intent(activity, backLabel).putExtra(DUEL, duel));
        BaseActivity.animationRightToLeft(activity);
    }

    /**
     * Only this form lets the caller receive the RESULT_ codes that accept, decline and cancel
     * set.
     */
    public static void start(Activity activity, String backLabel, Duel duel, int requestCode) {
        activity.startActivityForResult(intent(activity, backLabel).putExtra(DUEL, duel), requestCode);
        BaseActivity.animationRightToLeft(activity);
    }

    /**
     * With only an id there is nothing to draw until the load returns, and a load error closes the
     * screen.
     */
    public static void start(Activity activity, String backLabel, String duelId) {
        activity.startActivity(intent(activity, backLabel).putExtra(DUEL_ID, duelId));
        BaseActivity.animationRightToLeft(activity);
    }

    private static Intent intent(Activity activity, String backLabel) {
        Intent intent = new Intent(activity, DuelDetailActivity.class);
        intent.putExtra(BACK_LABEL, backLabel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duel_detail);

        String backLabel = getIntent().getStringExtra(BACK_LABEL);
        set(getString(R.string.photo_duel));
        // A missing or empty backLabel falls back to the generic back text.
        addLeftCancelButton(TextUtils.isEmpty(backLabel) ? getString(R.string.duel_back) : backLabel);

        duelView = (DuelView) findViewById(R.id.duelView);
        tvStatus = (TextView) findViewById(R.id.tvDuelStatus);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        bAccept = (Button) findViewById(R.id.bAcceptDuel);
        bDecline = (Button) findViewById(R.id.bDeclineDuel);
        bCancelDuel = (Button) findViewById(R.id.bCancelDuel);
        bComments = (Button) findViewById(R.id.bDuelComments);

        // Accept runs at once; decline and cancel first ask for confirmation through confirm().
        bAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        bDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(R.string.duel_decline_confirm, new Runnable() {
                    @Override
                    public void run() {
                        decline();
                    }
                });
            }
        });
        bCancelDuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(R.string.duel_cancel_confirm, new Runnable() {
                    @Override
                    public void run() {
                        cancel();
                    }
                });
            }
        });
        bComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With only an id passed, duel stays null until the first load succeeds, so an
                // early tap does nothing.
                if (duel != null) {
                    CommentsActivity.start(DuelDetailActivity.this, duel);
                }
            }
        });

        // This receiver also gets this screen's own broadcastDuelUpdated messages, which only copy
        // the comment count again. It is registered before any load and removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(duelUpdated, new IntentFilter("duelUpdated"));

        Duel given = (Duel) getIntent().getSerializableExtra(DUEL);
        // If neither extra is present, duelId is null and is passed to Backend as it is.
        String duelId = given != null ? given.getId() : getIntent().getStringExtra(DUEL_ID);
        if (given != null) {
            show(given);
        }
        load(duelId);
    }

    /** The comments screen announces each post as "duelUpdated"; the count shown follows it. */
    private final BroadcastReceiver duelUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Duel updated = (Duel) intent.getSerializableExtra("duelItem");
            // The ids must match, and only the comment count is copied; every other field of the
            // shown duel stays as loaded.
            if (duel != null && updated != null && TextUtils.equals(updated.getId(), duel.getId())) {
                duel.setNumOfComments(updated.getNumOfComments());
                bComments.setText(getString(R.string.duel_comments, duel.getNumOfComments()));
            }
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(duelUpdated);
        super.onDestroy();
    }

    /**
     * Fetches the duel's current state. Without a duel to show, an error closes the screen.
     */
    private void load(String duelId) {
        progressBar.setVisibility(View.VISIBLE);
        Backend.getDuel(duelId, new Backend.OnDuelCallback() {
            @Override
            public void onSuccess(Duel fresh) {
                // Callbacks can arrive after finish(), and the guard keeps them from touching the
                // views of a closing screen.
                if (isFinishing())
                    return;
                progressBar.setVisibility(View.GONE);
                show(fresh);
            }

            @Override
            public void onError(String error) {
                if (isFinishing())
                    return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(DuelDetailActivity.this, error, Toast.LENGTH_LONG).show();
                // When a duel is already on screen, an error only shows a toast and the stale duel
                // stays visible.
                if (duel == null) {
                    finish();
                }
            }
        });
    }

    /**
     * Recomputes every button and the status text from scratch, so calling it again with the same
     * duel (as failed() does) restores the controls to that duel's state.
     */
    private void show(Duel duel) {
        this.duel = duel;
        duelView.set(duel, this);

        User me = User.getCurrentUser(this);
        // Without a signed-in user, myId is the empty string, which matches no non-empty
        // challenger or opponent id, so the user has no role.
        String myId = me != null ? String.valueOf(me.getId()) : "";
        // status 0: sent and waiting for the opponent (1 active, 2 declined, 3 cancelled, 4 finished)
        boolean pending = duel.getStatus() == 0 && !Boolean.TRUE.equals(duel.isActive()) && TextUtils.isEmpty(duel.getAcceptedAt());
        boolean isChallenger = myId.equals(duel.getChallengerId());
        boolean isOpponent = myId.equals(duel.getOpponentId());
        // Boolean.TRUE.equals treats a null isEnabledForVote as false.
        boolean canVote = Boolean.TRUE.equals(duel.isEnabledForVote()) && !duel.hasUserVoted();

        bAccept.setVisibility(pending && isOpponent ? View.VISIBLE : View.GONE);
        bDecline.setVisibility(pending && isOpponent ? View.VISIBLE : View.GONE);
        bCancelDuel.setVisibility(pending && isChallenger ? View.VISIBLE : View.GONE);
        bComments.setText(getString(R.string.duel_comments, duel.getNumOfComments()));

        // The order decides the text. A voter on a duel that is still active sees "you voted",
        // because that branch comes before the active check.
        if (pending && isOpponent) {
            // The price both picks the plural form and fills in the text. For example, a price of
            // 1 takes the singular form.
            tvStatus.setText(getResources().getQuantityString(R.plurals.duel_challenged_you, duel.getPrice(), duel.getChallengerName(), duel.getPrice()));
        } else if (pending && isChallenger) {
            tvStatus.setText(getString(R.string.duel_waiting_for_opponent, duel.getOpponentName()));
        } else if (canVote) {
            tvStatus.setText(R.string.duel_tap_to_vote);
            App app = (App) getApplication();
            // The instructions appear only while App reports them unseen; the flag is set straight
            // away, so later duels skip them.
            if (!app.hasSeenDuelDetail()) {
                duelView.showVoteInstructions();
                app.setHasSeenDuelDetail();
            }
        } else if (duel.hasUserVoted()) {
            tvStatus.setText(getString(R.string.duel_you_voted,
                    duel.getUserVotedFor() == 1 ? duel.getChallengerName() : duel.getOpponentName()));
        } else if (Boolean.TRUE.equals(duel.isActive())) {
            tvStatus.setText(R.string.duel_in_progress);
        } else {
            tvStatus.setText(R.string.duel_ended);
        }
    }

    /**
     * Empty on purpose: this screen already shows the one duel, so a tap on the duel or on
     * fullscreen does nothing.
     */
    @Override
    public void onDuelClicked(Duel duel) {
    }

    @Override
    public void onChallengerPhotoClicked() {
        vote(1);
    }

    @Override
    public void onOpponentPhotoClicked() {
        vote(2);
    }

    @Override
    public void onFullscreenClicked() {
    }

    /**
     * votedFor: 1 for the challenger's photo, 2 for the opponent's (as Duel.getUserVotedFor).
     */
    private void vote(final int votedFor) {
        // The toast covers three cases: the duel is not loaded yet, the user has already voted, or
        // voting is not enabled.
        if (duel == null || duel.hasUserVoted() || !Boolean.TRUE.equals(duel.isEnabledForVote())) {
            Toast.makeText(this, R.string.duel_cannot_vote, Toast.LENGTH_LONG).show();
            return;
        }
        // The choice is marked before the request is sent. On failure, failed() redraws the screen
        // from the last duel shown.
        if (votedFor == 1) {
            duelView.setVotedForChallenger();
        } else {
            duelView.setVotedForOpponent();
        }
        progressBar.setVisibility(View.VISIBLE);
        Backend.voteDuel(duel.getId(), votedFor, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean success) {
                if (isFinishing())
                    return;
                if (success) {
                    // A code of 0 means a vote sets no result for the caller; the screen only
                    // reloads.
                    refreshAfterChange(0);
                } else {
                    failed(R.string.duel_vote_failed);
                }
            }

            @Override
            public void onError(String error) {
                if (isFinishing())
                    return;
                failed(error);
            }
        });
    }

    private void accept() {
        progressBar.setVisibility(View.VISIBLE);
        // Reads duel without a check, so a duel must already be shown.
        Backend.acceptDuel(duel.getId(), new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean success) {
                if (isFinishing())
                    return;
                if (success) {
                    refreshAfterChange(RESULT_ACCEPTED_DUEL);
                } else {
                    failed(R.string.duel_action_failed);
                }
            }

            @Override
            public void onError(String error) {
                if (isFinishing())
                    return;
                // Hidden here because the buy-tokens branch does not go through failed(), which
                // would otherwise hide the progress bar.
                progressBar.setVisibility(View.GONE);
                // Matches only when the backend error text equals the localized resource string
                // exactly; any other text becomes a plain failure toast.
                if (error != null && error.equals(getString(R.string.insufficient_tokens_to_start_duel_error))) {
                    showBuyTokensDialog(error);
                } else {
                    failed(error);
                }
            }
        });
    }

    private void decline() {
        progressBar.setVisibility(View.VISIBLE);
        // The user has already confirmed in the dialog; closingCallback supplies the result code
        // and the message shown on success.
        Backend.declineDuel(duel.getId(), closingCallback(RESULT_DECLINED_DUEL, R.string.duel_declined));
    }

    private void cancel() {
        progressBar.setVisibility(View.VISIBLE);
        Backend.cancelDuel(duel.getId(), closingCallback(RESULT_CANCELLED_DUEL, R.string.duel_cancelled));
    }

    /**
     * For a change that ends the duel: report it and close the screen.
     */
    private Backend.OnResultCallback closingCallback(final int resultCode, final int doneMessage) {
        // On success, the duel broadcast and returned is the one last shown, not a reloaded copy,
        // so its status still reads as it was before the change.
        return new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean success) {
                if (isFinishing())
                    return;
                if (success) {
                    progressBar.setVisibility(View.GONE);
                    broadcastDuelUpdated(duel);
                    setResult(resultCode, new Intent().putExtra(DUEL, duel));
                    Toast.makeText(DuelDetailActivity.this, doneMessage, Toast.LENGTH_LONG).show();
                    // finish() comes first and the exit slide after it; the result set just above
                    // is what the caller receives.
                    finish();
                    BaseActivity.animationLeftToRight(DuelDetailActivity.this);
                } else {
                    failed(R.string.duel_action_failed);
                }
            }

            @Override
            public void onError(String error) {
                if (isFinishing())
                    return;
                failed(error);
            }
        };
    }

    /**
     * Reloads the changed duel, shows it, tells the other screens and, for a resultCode other than
     * 0, sets the result the caller gets when this screen closes.
     */
    private void refreshAfterChange(final int resultCode) {
        // The progress bar shown by the action stays visible until this reload ends.
        Backend.getDuel(duel.getId(), new Backend.OnDuelCallback() {
            @Override
            public void onSuccess(Duel fresh) {
                if (isFinishing())
                    return;
                progressBar.setVisibility(View.GONE);
                show(fresh);
                broadcastDuelUpdated(fresh);
                if (resultCode != 0) {
                    setResult(resultCode, new Intent().putExtra(DUEL, fresh));
                }
            }

            @Override
            public void onError(String error) {
                if (isFinishing())
                    return;
                failed(error);
                // The action itself succeeded, so a non-zero result is still set, carrying the
                // older duel.
                if (resultCode != 0) {
                    setResult(resultCode, new Intent().putExtra(DUEL, duel));
                }
            }
        });
    }

    private void broadcastDuelUpdated(Duel duel) {
        Intent intent = new Intent("duelUpdated");
        intent.putExtra("duelItem", duel);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Turns a string resource into its text for the toast.
     */
    private void failed(int messageId) {
        failed(getString(messageId));
    }

    private void failed(String message) {
        progressBar.setVisibility(View.GONE);
        // duel is non-null here, because every path that reaches failed() has already read it.
        show(duel);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The action runs only on the positive button; the negative button just dismisses the dialog.
     */
    private void confirm(int messageId, final Runnable action) {
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void showBuyTokensDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.duel_buy_tokens, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The current user is passed as it is, null included when no one is signed
                        // in.
                        WalletActivity.start(DuelDetailActivity.this, User.getCurrentUser(DuelDetailActivity.this));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // A result set earlier is delivered when the screen closes; without one, the caller gets
        // RESULT_CANCELED.
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }
}
