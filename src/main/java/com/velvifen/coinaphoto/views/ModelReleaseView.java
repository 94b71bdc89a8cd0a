/*
 * A model-release picker for a photo, built from three cascading yes/no checkboxes. Checking one
 * reveals the next, and unchecking steps back down. Each checkbox listener updates
 * modelReleaseType, then updateModelRelease() shows the matching text and reports the number of
 * checked boxes to the listener. set() has two modes. For a photo created by someone other than
 * the current user, it hides the questions and shows the stored release text. For the owner, it
 * restores the boxes from the stored release id. Because setChecked fires the listeners, that
 * restore also notifies the listener step by step.
 */
package com.velvifen.coinaphoto.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.MarketPhoto;
import com.velvifen.coinaphoto.models.User;

public class ModelReleaseView extends RelativeLayout {

    /**
     * In the normal cascade these four values equal the number of checked boxes: none, first,
     * first two, all three.
     */
    public static final int MODEL_RELEASE_STANDARD_NO_PERSON = 0;
    public static final int MODEL_RELEASE_STANDARD_NOT_REQUIRED = 1;
    public static final int MODEL_RELEASE_STANDARD_PERSON_PENDING = 2;
    public static final int MODEL_RELEASE_STANDARD_PERSON_CONFIRMED = 3;
    private Context context;
    private View rootView;

    private LinearLayout question1, question2, question3, modelReleaseLayout, modelReleaseInfoLayout;
    private TextView tvModelRelease;
    private CheckBox cbQuestion1, cbQuestion2, cbQuestion3;
    private ImageView modelReleaseInfoBubble;
    private ModelReleaseViewListener modelReleaseViewListener;
    /**
     * Tracks which release text is shown; the id reported to the listener comes from
     * getModelReleaseId(), not from this field.
     */
    private int modelReleaseType = MODEL_RELEASE_STANDARD_NO_PERSON;

    public interface ModelReleaseViewListener {
        void onReleaseChanged(int releaseId, String releaseText);
    }

    public ModelReleaseView(Context context) {
        super(context);
        init(context);
    }

    public ModelReleaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ModelReleaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        this.context = context;
        rootView = inflate(context, R.layout.model_release_view, this);

        question1 = (LinearLayout) rootView.findViewById(R.id.question1);
        question2 = (LinearLayout) rootView.findViewById(R.id.question2);
        question3 = (LinearLayout) rootView.findViewById(R.id.question3);
        modelReleaseLayout = (LinearLayout) rootView.findViewById(R.id.modelReleaseLayout);
        modelReleaseInfoLayout = (LinearLayout) rootView.findViewById(R.id.modelReleaseInfoLayout);
        cbQuestion1 = (CheckBox) rootView.findViewById(R.id.cbQuestion1);
        cbQuestion2 = (CheckBox) rootView.findViewById(R.id.cbQuestion2);
        cbQuestion3 = (CheckBox) rootView.findViewById(R.id.cbQuestion3);
        tvModelRelease = (TextView) rootView.findViewById(R.id.tvModelRelease);
        modelReleaseInfoBubble = (ImageView) rootView.findViewById(R.id.modelReleaseInfoBubble);

        setup();
    }

    /**
     * reset() runs before setListeners(), so the initial unchecking fires no callbacks, and no
     * listener is set yet to be notified.
     */
    private void setup() {
        reset();
        setListeners();

    }

    private void reset() {
        cbQuestion1.setChecked(false);
        cbQuestion2.setChecked(false);
        cbQuestion3.setChecked(false);
        question2.setVisibility(GONE);
        question3.setVisibility(GONE);
        // Set after the boxes are unchecked, so the type that cascading listeners set along the
        // way is overwritten with NO_PERSON.
        modelReleaseType = MODEL_RELEASE_STANDARD_NO_PERSON;
        updateModelRelease();
    }

    private void setListeners() {
        cbQuestion1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking question 1 reveals question 2. Unchecking it runs reset(), which
                // unchecks questions 2 and 3 and so can fire their listeners before the type ends
                // at NO_PERSON.
                if (isChecked) {
                    question2.setVisibility(VISIBLE);
                    modelReleaseType = MODEL_RELEASE_STANDARD_NOT_REQUIRED;
                } else {
                    reset();
                }

                updateModelRelease();
            }
        });

        cbQuestion2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    question3.setVisibility(VISIBLE);
                    modelReleaseType = MODEL_RELEASE_STANDARD_PERSON_PENDING;
                } else {
                    question3.setVisibility(GONE);
                    modelReleaseType = MODEL_RELEASE_STANDARD_NOT_REQUIRED;
                }
                // Clears question 3 whenever question 2 changes. CompoundButton only fires the
                // listener when the state actually flips, so an already unchecked box causes no
                // extra callback.
                cbQuestion3.setChecked(false);

                updateModelRelease();
            }
        });

        cbQuestion3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When question2's uncheck clears question3, the type question2 set stays.
                if (isChecked) {
                    modelReleaseType = MODEL_RELEASE_STANDARD_PERSON_CONFIRMED;
                } else if (cbQuestion2.isChecked()) {
                    modelReleaseType = MODEL_RELEASE_STANDARD_PERSON_PENDING;
                }

                updateModelRelease();
            }
        });

        // Tapping the release row shows the photo licence description in a dialog.
        modelReleaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(getContext().getString(R.string.photo_license_description));
            }
        });

        // Tapping the info row shows a fixed explanation of what a model release is.
        modelReleaseInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show("A model release is a legal document signed by the subject of a photograph granting permission to publish the photograph in one form or another. The legal rights of the signatories in reference to the material is thereafter subject to the allowances, possible compensation and restrictions stated in the release.");
            }
        });
    }


    /**
     * Runs after every state change, so the listener may get several calls during one cascade,
     * such as reset() from question 1.
     */
    private void updateModelRelease() {
        String modelReleaseText = getModelReleaseText(modelReleaseType);

        tvModelRelease.setText(modelReleaseText);
        if (modelReleaseViewListener != null) {
            modelReleaseViewListener.onReleaseChanged(getModelReleaseId(), modelReleaseText);
        }
    }

    private String getModelReleaseText(int modelReleaseType) {
        String modelReleaseText;
        switch (modelReleaseType) {
            case MODEL_RELEASE_STANDARD_NO_PERSON:
                modelReleaseText = getResources().getString(R.string.model_release_standard_no_person);
                break;
            case MODEL_RELEASE_STANDARD_NOT_REQUIRED:
                modelReleaseText = getResources().getString(R.string.model_release_standard_not_required);
                break;
            case MODEL_RELEASE_STANDARD_PERSON_PENDING:
                modelReleaseText = getResources().getString(R.string.model_release_standard_person_pending);
                break;
            case MODEL_RELEASE_STANDARD_PERSON_CONFIRMED:
                modelReleaseText = getResources().getString(R.string.model_release_standard_person_confirmed);
                break;
            // Any value outside 0–3 falls back to the no-person text.
            default:
                modelReleaseText = getResources().getString(R.string.model_release_standard_no_person);
                break;
        }

        return modelReleaseText;
    }

    /**
     * Counts checked boxes, for example questions 1 and 2 checked gives 2, regardless of
     * modelReleaseType.
     */
    public int getModelReleaseId() {
        int answered = 0;
        if (cbQuestion1.isChecked()) answered += 1;
        if (cbQuestion2.isChecked()) answered += 1;
        if (cbQuestion3.isChecked()) answered += 1;

        return answered;

    }

    /**
     * Builds a cancellable dialog with an empty title. The Ok handler does nothing, so the button
     * only dismisses the dialog.
     */
    public void show(String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.context);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("");
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @TargetApi(16)
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    public void set(MarketPhoto marketPhoto, Context context, final ModelReleaseViewListener modelReleaseViewListener) {
        // The listener is stored before the boxes are restored, so the owner branch below notifies
        // it for each box it checks.
        this.modelReleaseViewListener = modelReleaseViewListener;

        // The info bubble is hidden in both modes.
        modelReleaseInfoBubble.setVisibility(GONE);

        String modelRelease = marketPhoto.getPhotoModelRelease();

        // A null or empty stored release falls back to the literal "No Model".
        if (modelRelease == null || modelRelease.isEmpty()) {
            modelRelease = "No Model";
        }

        // Only the photo's creator gets the editable questions; anyone else sees the stored text
        // read-only.
        if (marketPhoto.getCreatedBy().getId() != User.getCurrentUser(context).getId()) {
            question1.setVisibility(GONE);
            question2.setVisibility(GONE);
            question3.setVisibility(GONE);
            tvModelRelease.setText(modelRelease);
        } else {
            int modelReleaseId = Integer.valueOf(marketPhoto.getModelReleaseId());

            // Owners lose the tappable release row and see only the questions.
            modelReleaseLayout.setVisibility(GONE);

            question1.setVisibility(VISIBLE);

            // The thresholds check one box per level. For example, an id of 2 checks question 1,
            // which sets type NOT_REQUIRED and reports 1. It then checks question 2, which sets
            // PENDING and reports 2, and leaves question 3 unchecked.
            if (modelReleaseId > 0) {
                cbQuestion1.setChecked(true);
                question2.setVisibility(VISIBLE);
            }

            if (modelReleaseId > 1) {
                cbQuestion2.setChecked(true);
                question3.setVisibility(VISIBLE);
            }

            if (modelReleaseId > 2) {
                cbQuestion3.setChecked(true);
            }

        }
    }

    /**
     * If question 1 was unchecked, checking it fires its listener, which sets type NOT_REQUIRED
     * and notifies the release listener.
     */
    public void setHasFace() {
        cbQuestion1.setChecked(true);
        question2.setVisibility(VISIBLE);
    }
}
