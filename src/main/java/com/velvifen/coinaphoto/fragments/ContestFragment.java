/*
 * Shows one photo challenge, once sign-in succeeds. set() stores the slug and builds a
 * SignInHelper, and both of its success callbacks call load(). load() fetches the challenge
 * through Backend and fills the views, formatting the publish date and rendering HTML fields with
 * clickable links. The entries and submit buttons get their click handlers only inside a
 * successful load. onActivityResult and onPause pass through to the helper created in set().
 */
package com.velvifen.coinaphoto.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.ContestEntriesActivity;
import com.velvifen.coinaphoto.activities.TakePhotoActivity;
import com.velvifen.coinaphoto.helpers.SignInHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Contest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows one photo challenge. Its details load only after sign-in succeeds, whether silent or
 * interactive. Either kind of sign-in error shows a toast and leaves the screen, if it is still
 * attached.
 */
public class ContestFragment extends Fragment
{
    private TextView title,  excerpt, content, prizes, published, theme, dates, winners, tvTitle;
    private ImageView photo;
    private Button entries, bSubmitPhoto;
    /**
     * Slug given to set(). load() fetches it and the entries button opens it.
     */
    private String mSlug;
    private ImageButton bBack;
    private ProgressBar progressBar;
    /**
     * Null until set() runs. onPause checks for that, while onActivityResult assumes set() has
     * already run.
     */
    private SignInHelper signInHelper;

    public static final String CONTEST_SLUG = "CONTEST_SLUG";

    public ContestFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        return inflater.inflate(R.layout.fragment_contest, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        entries = (Button) view.findViewById(R.id.contest_entries_btn);
        photo = (ImageView) view.findViewById(R.id.contest_photo);
        title = (TextView) view.findViewById(R.id.contest_title);
        published = (TextView) view.findViewById(R.id.contest_published);
        theme = (TextView) view.findViewById(R.id.contest_theme);
        excerpt = (TextView) view.findViewById(R.id.contest_excerpt);
        content = (TextView) view.findViewById(R.id.contest_content);
        prizes = (TextView) view.findViewById(R.id.contest_prizes);
        dates = (TextView) view.findViewById(R.id.contest_dates);
        winners = (TextView) view.findViewById(R.id.contest_winners);
        bSubmitPhoto = (Button) view.findViewById(R.id.contest_submit_photo_btn);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.contest_challenge);

        bBack = (ImageButton) view.findViewById(R.id.bLeft);
        bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.back));
        bBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    public void set(String slug)
    {
        mSlug = slug;

        // Within this fragment, load() runs only from onSilentSignIn and onSignIn below.
        signInHelper = new SignInHelper(getActivity(), this, progressBar, new SignInHelper.SignInHelperListener()
        {
            @Override
            public void onSilentSignInError(String error)
            {
                if(getActivity() != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onSilentSignIn()
            {
                load();
            }

            @Override
            public void onSignInError(String error)
            {
                if(getActivity() != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onSignIn()
            {
                load();
            }
        });
    }

    public void load()
    {
        // Each callback of the request hides this spinner again.
        progressBar.setVisibility(View.VISIBLE);

        Backend.getChallenge(mSlug, new Backend.ChallengeCallback()
        {

            @Override
            public void onSuccess(final Contest contest)
            {
                // Views are filled only while the fragment is still attached. A late reply is
                // dropped.
                if(getActivity() != null) {
                    progressBar.setVisibility(View.GONE);

                    // The image is scaled with center-crop to fill the photo view.
                    Glide.with(getContext())
                            .load(contest.getUrl())
                            .centerCrop()
                            .into(photo);

                    title.setText(contest.getTitle());
                    // published_at is read in the "yyyy-MM-dd HH:mm:ss" pattern and shown with the
                    // month name first, on the same 24-hour clock. If it does not parse, the
                    // published field keeps its layout text.
                    SimpleDateFormat formatInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat formatOutput = new SimpleDateFormat("MMMM dd, yyyy HH:mm");

                    try {
                        // Both formatters use the device's default locale and time zone, so the
                        // shown time is not shifted and the month name follows the device
                        // language.
                        Date date = formatInput.parse(contest.getPublished_at());
                        published.setText(formatOutput.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The theme line is the localized label, a space, then the contest title.
                    theme.setText(getResources().getString(R.string.contest_theme) + " " + contest.getTitle());
                    excerpt.setText(contest.getExcerpt());
                    winners.setText(contest.getWinners_text());
                    dates.setText(contest.getSubmissions_text());

                    // Content and prizes arrive as HTML and are shown with working links. Other
                    // fields are set as plain text.
                    setTextViewHTML(content, contest.getContent());
                    setTextViewHTML(prizes, contest.getPrizes());


                    // This handler is attached only after a successful load. Before that the
                    // button has no handler from this fragment.
                    entries.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContestEntriesActivity.start(getActivity(), mSlug);
                        }
                    });

                    bSubmitPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The submit flow gets the current challenge as a one-item list of
                            // titles.
                            ArrayList<String> challengeNames = new ArrayList<String>();
                            challengeNames.add(contest.getTitle());
                            TakePhotoActivity.start(getActivity(), "Challenge Upload", "Upload a photo to enter the challenge", null, null, challengeNames);
                        }
                    });
                }
            }

            @Override
            public void onError(String error)
            {
                    // The spinner is hidden even when detached. The toast shows only while
                    // attached.
                    progressBar.setVisibility(View.GONE);
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    }
            }
        });
    }

    /**
     * Swaps one URLSpan for a ClickableSpan over the same range and flags. A tap sends an
     * ACTION_VIEW intent for the span's URL, started from this fragment.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // Start, end and flags are read before removeSpan, because a span's position can't be read
        // once it is removed from the builder.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                startActivity(browserIntent);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Parses html into styled text and makes every link in it open through makeLinkClickable. A
     * null html throws at replace().
     */
    protected void setTextViewHTML(TextView text, String html)
    {
        String htmlSpace = "&nbsp;";
        // Puts a non-breaking space right after each exact lowercase "<li>" before parsing. Tags
        // written with other case or attributes are left alone.
        CharSequence sequence = Html.fromHtml(html.replace("<li>", "<li>" + htmlSpace));
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects the link spans over the whole parsed text, so each link is converted.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for(URLSpan span : urls)
        {
            makeLinkClickable(strBuilder, span);
        }

        text.setText(strBuilder);
        // LinkMovementMethod is what lets the ClickableSpans receive taps in a TextView.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        signInHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(signInHelper != null)
        {
            signInHelper.onPause();
        }
    }

}
