/*
 * A card that shows the two photos of a Duel side by side, with names, titles, token counts, vote
 * markers, an end date and an optional fullscreen button. set() binds a duel and a listener. Dummy
 * duels get only the basic binding: names, photos, the price in both token labels, no date,
 * cleared markers and a hidden fullscreen button. Other duels also get per-photo counts, the
 * user's vote marker, shadows, an end date and, when voting is open, photo click handlers. Callers
 * switch on the extra pieces (minimal mode, vote instructions, fullscreen) through the public
 * methods after set.
 */
package com.velvifen.coinaphoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.Duel;

public class DuelView extends LinearLayout {

    public interface OnDuelViewListener {
        void onDuelClicked(Duel duel);
        void onChallengerPhotoClicked();
        void onOpponentPhotoClicked();
        void onFullscreenClicked();
    }

    private View rootView;
    private TextView tvDate;
    private TextView tvChallengerTokens;
    private TextView tvOpponentTokens;

    private TextView tvChallengerTitle;
    private TextView tvOpponentTitle;

    private TextView tvChallengerDetail;
    private TextView tvOpponentDetail;

    private TextView tvVoteInstructions;

    private ImageView challengerPhoto;
    private ImageView opponentPhoto;

    private ImageView challengerVotedIcon;
    private ImageView opponentVotedIcon;

    private ImageView challengerTokenIcon;
    private ImageView opponentTokenIcon;

    private LinearLayout bottomInfoLayout;
    private View challengerShadow;
    private View opponentShadow;

    private ImageButton bFullScreen;

    /**
     * Kept for Glide loads and animation loading after init.
     */
    private Context context;

    /**
     * The installed click handlers read this field when clicked, so replacing it redirects clicks
     * that are already wired.
     */
    private OnDuelViewListener duelViewListener;

    public DuelView(Context context) {
        super(context);
        init(context);
    }

    public DuelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DuelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        this.context = context;
        // inflate with this as root returns this view, so rootView.findViewById and the plain
        // findViewById calls below search the same tree.
        rootView = inflate(context, R.layout.duel_view, this);

        tvDate =                (TextView) rootView.findViewById(R.id.tvDate);
        tvChallengerTokens =    (TextView) rootView.findViewById(R.id.tvChallengerTokens);
        tvOpponentTokens =      (TextView) rootView.findViewById(R.id.tvOpponentTokens);
        tvChallengerTitle =     (TextView) rootView.findViewById(R.id.tvChallengerTitle);
        tvOpponentTitle =       (TextView) rootView.findViewById(R.id.tvOpponentTitle);
        tvChallengerDetail =    (TextView) rootView.findViewById(R.id.tvChallengerDetail);
        tvOpponentDetail =      (TextView) rootView.findViewById(R.id.tvOpponentDetail);
        tvVoteInstructions =    (TextView) findViewById(R.id.tvVoteInstructions);

        challengerPhoto =       (ImageView) rootView.findViewById(R.id.challengerPhoto);
        opponentPhoto =         (ImageView) rootView.findViewById(R.id.opponentPhoto);

        challengerTokenIcon =   (ImageView) rootView.findViewById(R.id.challengerTokenIcon);
        opponentTokenIcon =     (ImageView) rootView.findViewById(R.id.opponentTokenIcon);

        challengerVotedIcon =   (ImageView) rootView.findViewById(R.id.challengerVotedIcon);
        opponentVotedIcon =     (ImageView) rootView.findViewById(R.id.opponentVotedIcon);

        bottomInfoLayout =      (LinearLayout) rootView.findViewById(R.id.bottomInfoLayout);
        challengerShadow =      findViewById(R.id.challengerShadow);
        opponentShadow =        findViewById(R.id.opponentShadow);

        bFullScreen =           (ImageButton) rootView.findViewById(R.id.bFullscreen);
    }

    /**
     * Stores the listener and then binds the duel.
     */
    public void set(final Duel duel, OnDuelViewListener duelViewListener) {
        this.duelViewListener = duelViewListener;

        setupBasic(duel);

        if (duel.isDummy()) {
            setupBasic(duel);
        } else {
            setupAdvanced(duel);

            // Set after setupAdvanced because setupBasic clears tvDate to an empty string.
            tvDate.setText("Ending " + duel.getValidUntil());
        }
    }

    private void setupBasic(final Duel duel) {
        // A null duel leaves every view as it was.
        if (duel == null) return;

        String challengerName = duel.getChallengerName();

        // Only a missing challenger name becomes an empty string; the opponent name is passed
        // through as it is.
        if (duel.getChallengerName() == null) {
            challengerName = "";
        }

        tvChallengerDetail.setText(challengerName);
        tvChallengerTitle.setText(duel.getChallengerPhotoName());
        Glide.with(context).load(duel.getChallengerPhotoUrl()).centerCrop().into(challengerPhoto);

        tvOpponentDetail.setText(duel.getOpponentName());
        tvOpponentTitle.setText(duel.getOpponentPhotoName());
        Glide.with(context).load(duel.getOpponentPhotoUrl()).centerCrop().into(opponentPhoto);

        // The date is cleared and the price goes into both token labels; for non-dummy duels,
        // set() rewrites the date and setupAdvanced overwrites the labels with per-photo counts.
        tvDate.setText("");

        set(duel.getPrice());

        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (duelViewListener != null) {
                    duelViewListener.onDuelClicked(duel);
                }
            }
        });

        // Hidden on every bind, so showFullscreen must be called after set to show it.
        bFullScreen.setVisibility(GONE);

        setNotVoted();
    }

    /**
     * Runs setupBasic again, so the views start from the basic state before the voting details are
     * added.
     */
    private void setupAdvanced(Duel duel) {
        setupBasic(duel);

        // Token icons hide and shadows show; setShowMinimal hides the shadows again, so call it
        // after set when that look is wanted.
        opponentTokenIcon.setVisibility(GONE);
        challengerTokenIcon.setVisibility(GONE);
        challengerShadow.setVisibility(VISIBLE);
        opponentShadow.setVisibility(VISIBLE);

        setChallengerVote(duel.getChallengerPhotoCount());
        setOpponentVote(duel.getOpponentPhotoCount());

        boolean votedForChallenger = false;
        boolean votedForOpponent = false;

        // getUserVotedFor returns 1 for the challenger and 2 for the opponent, and any other value
        // shows no mark; for example, 2 leads to setVotedForOpponent.
        if (duel.getUserVotedFor() == 1) {
            votedForChallenger = true;
        }

        if (duel.getUserVotedFor() == 2) {
            votedForOpponent = true;
        }

        if (votedForChallenger) {
            setVotedForChallenger();
        } else if (votedForOpponent){
            setVotedForOpponent();
        } else {
            setNotVoted();
        }

        // Photo click handlers are attached only when the duel is open for voting.
        if (duel.isEnabledForVote()) {
            challengerPhoto.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (duelViewListener != null) {
                        duelViewListener.onChallengerPhotoClicked();
                    }
                }
            });

            opponentPhoto.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (duelViewListener != null) {
                        duelViewListener.onOpponentPhotoClicked();
                    }
                }
            });
        }
    }

    /**
     * Markers are switched with image alpha, 255 shown and 0 hidden, so they keep their place in
     * the layout.
     */
    public void setVotedForChallenger() {
        challengerVotedIcon.setImageAlpha(255);
        opponentVotedIcon.setImageAlpha(0);
    }

    public void setVotedForOpponent() {
        opponentVotedIcon.setImageAlpha(255);
        challengerVotedIcon.setImageAlpha(0);
    }

    public void setNotVoted() {
        opponentVotedIcon.setImageAlpha(0);
        challengerVotedIcon.setImageAlpha(0);
    }

    /**
     * Hides the bottom info, date and shadows; nothing here restores them, and setupAdvanced shows
     * only the shadows again.
     */
    public void setShowMinimal() {
        bottomInfoLayout.setVisibility(GONE);
        tvDate.setVisibility(GONE);
        challengerShadow.setVisibility(GONE);
        opponentShadow.setVisibility(GONE);
    }

    /**
     * The view is made visible first, so the enter animation runs on a shown view.
     */
    public void showVoteInstructions() {
        tvVoteInstructions.setVisibility(VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.duel_instructions_enter);
        tvVoteInstructions.startAnimation(animation);
    }

    public void hideVoteInstructions() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.duel_instructions_exit);
        tvVoteInstructions.startAnimation(animation);

        tvVoteInstructions.setVisibility(View.GONE);
    }

    /**
     * Each call installs a new click handler, replacing the previous one.
     */
    public void showFullscreen() {
        bFullScreen.setVisibility(View.VISIBLE);
        bFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (duelViewListener != null) {
                    duelViewListener.onFullscreenClicked();
                }
            }
        });
    }

    /**
     * Writes the same count to both sides; set(Duel) uses it for the duel price.
     */
    public void set(int tokens) {
        String value = String.valueOf(tokens);

        tvChallengerTokens.setText(value);
        tvOpponentTokens.setText(value);
    }

    private void setChallengerVote(int challengerVote) {
        tvChallengerTokens.setText(String.valueOf(challengerVote));
    }

    private void setOpponentVote(int opponentVote) {
        tvOpponentTokens.setText(String.valueOf(opponentVote));
    }
}
