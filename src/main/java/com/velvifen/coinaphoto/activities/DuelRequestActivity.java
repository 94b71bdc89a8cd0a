/*
 * Lets the user set a coin stake for a photo duel and send the duel request to the backend. It has
 * two modes, chosen by the launch extras. With both photos passed in through start, the pair is
 * shown as step three. With startQuickDuel, the backend picks both photos and the user can ask for
 * a new pair. setup wires the duel display first and the stake spinner second, and every stake
 * change goes through setDollarPrice, which keeps selectedTokens, the price text and the duel view
 * in step. A successful send returns DUEL_CREATED_RESULT to the caller and finishes.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.Photo;
import com.velvifen.coinaphoto.models.User;
import com.velvifen.coinaphoto.views.DuelView;

import java.util.ArrayList;

public class DuelRequestActivity extends DuelsActivity {
    /**
     * Result code set after a successful send; DuelStartActivity compares the result it gets back
     * against this value to close itself once a duel exists.
     */
    public static final int DUEL_CREATED_RESULT = 200;

    /**
     * Launches the step-three form with both photos fixed. The quickDuel extra is stored as false,
     * but onCreate never reads it: setupDuel picks the mode from whether both photo extras are
     * non-null.
     */
    static public void start(Activity activity, User user, Photo selectedPhoto, Photo opponentPhoto, int requestCode) {
        Intent intent = new Intent(activity, DuelRequestActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("selectedPhoto", selectedPhoto);
        intent.putExtra("opponentPhoto", opponentPhoto);
        intent.putExtra("quickDuel", false);
        activity.startActivityForResult(intent, requestCode);
        BaseActivity.animationRightToLeft(activity);
    }

    /**
     * Passes request code -1; Android delivers no result for a negative request code, so this
     * caller is not told whether a duel was created.
     */
    static public void startQuickDuel(Activity activity, User user) {
        startQuickDuel(activity, user, -1);
    }

    /**
     * Only the user is passed, so both photo extras read as null in onCreate and setupDuel takes
     * the quick-duel branch.
     */
    static public void startQuickDuel(Activity activity, User user, int requestCode) {
        Intent intent = new Intent(activity, DuelRequestActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("quickDuel", true);
        activity.startActivityForResult(intent, requestCode);
        BaseActivity.animationRightToLeft(activity);
    }

    private User user;
    private Photo selectedPhoto;
    private Photo opponentPhoto;
    private Spinner tokensSpinner;

    private ArrayList<Integer> tokens = new ArrayList<>();
    /**
     * Stake in coins, holding -1 until setDollarPrice first runs during setup; after setup it
     * holds a spinner value from 1 to 50.
     */
    private int selectedTokens = -1;

    private TextView tvTitle;
    private TextView tvPrice;
    private TextView tvDuelText;
    private Button bResetQuickDuel;
    private Button bSendRequest;
    private DuelView duelView;
    private ProgressBar loadingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duel_request);

        // Extras are read as Serializable; for quick duels the two photo extras were never put and
        // come back null.
        user = (User) getIntent().getExtras().getSerializable("user");
        selectedPhoto = (Photo) getIntent().getExtras().getSerializable("selectedPhoto");
        opponentPhoto = (Photo) getIntent().getExtras().getSerializable("opponentPhoto");

        duelView = (DuelView) findViewById(R.id.duelView);
        tokensSpinner = (Spinner) findViewById(R.id.priceSpinner);
        tvTitle = (TextView) findViewById(R.id.tvSize);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvDuelText = (TextView) findViewById(R.id.tvDuelText);
        bResetQuickDuel = (Button) findViewById(R.id.bResetQuickDuel);
        bSendRequest = (Button) findViewById(R.id.bSendRequest);
        loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);

        // All views must be bound before setup, since it sets text, listeners and visibility on
        // them.
        setup();
    }

    private void setup() {
        // Runs before setupPrice. On the step-three path setupDuel calls setDollarPrice with the
        // initial -1, and setupPrice then replaces that with the first spinner entry, 1.
        setupDuel();
        setupPrice();

        bResetQuickDuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetQuickDuel();
            }
        });

        bSendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });
    }

    private void setupDuel() {
        // Both photos present means the caller came through the step-by-step flow, so the left
        // button is labelled as step two and goes back to it through onBackPressed.
        if (selectedPhoto != null && opponentPhoto != null) {
            set(getString(R.string.step_3));
            addLeftCancelButton(getString(R.string.step_2));
            setupDuel(selectedPhoto, opponentPhoto);
        } else {
            set(getString(R.string.quick_duel));
            addLeftCancelButton();
            resetQuickDuel();
        }
    }

    /**
     * Disables both buttons while the backend picks a new pair, so that neither a second reset nor
     * a send with the old pair can start; the callbacks enable them again.
     */
    private void resetQuickDuel() {
        bResetQuickDuel.setEnabled(false);
        bSendRequest.setEnabled(false);
        loadingSpinner.setVisibility(View.VISIBLE);

        Backend.getQuickDuelPhotos(new Backend.OnQuickDuelPhotosCallback() {
            @Override
            public void onSuccess(Photo challengerPhoto, Photo opponentPhoto) {
                // Ignores the reply once the screen is finishing, since its views and any dialog
                // would belong to a closing activity.
                if (DuelRequestActivity.this == null || DuelRequestActivity.this.isFinishing()) {
                    return;
                }

                // Stores the new pair in the fields that sendRequest reads, so the request goes
                // out with exactly the photos on screen.
                selectedPhoto = challengerPhoto;
                DuelRequestActivity.this.opponentPhoto = opponentPhoto;

                setupDuel(selectedPhoto, opponentPhoto);

                bResetQuickDuel.setEnabled(true);
                bResetQuickDuel.setVisibility(View.VISIBLE);
                bSendRequest.setEnabled(true);
                bSendRequest.setVisibility(View.VISIBLE);
                loadingSpinner.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                if (DuelRequestActivity.this == null || DuelRequestActivity.this.isFinishing()) {
                    return;
                }

                // The send button stays disabled here, and both the Ok button and cancelling the
                // dialog finish the activity, so a quick duel cannot be sent without a loaded
                // pair.
                bResetQuickDuel.setEnabled(true);
                bResetQuickDuel.setVisibility(View.VISIBLE);
                loadingSpinner.setVisibility(View.GONE);

                AlertDialog dialog = new AlertDialog.Builder(DuelRequestActivity.this)
                        .setTitle("Error")
                        .setMessage(error)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Rebuilds the duel view from the two photos with a null second argument, then reapplies the
     * current stake so the new view shows the coins already chosen.
     */
    private void setupDuel(Photo challengerPhoto, Photo opponentPhoto) {
        Duel duel = new Duel(challengerPhoto, opponentPhoto);
        duelView.set(duel, null);

        setDollarPrice(selectedTokens);

        setupSendRequest();
    }

    private void setupSendRequest() {
        bSendRequest.setVisibility(View.VISIBLE);
    }

    /**
     * Locks the form while the request runs. Success finishes the activity; a false result or an
     * error unlocks the form so the user can change the stake and retry.
     */
    private void sendRequest() {
        bResetQuickDuel.setEnabled(false);
        bSendRequest.setEnabled(false);
        loadingSpinner.setVisibility(View.VISIBLE);

        Backend.sendDuelRequest(selectedPhoto, opponentPhoto, selectedTokens, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean result) {
                if (DuelRequestActivity.this == null || DuelRequestActivity.this.isFinishing()) {
                    return;
                }

                if (result) {
                    // setResult must come before finish so the caller's onActivityResult sees
                    // DUEL_CREATED_RESULT; the toast uses the application context because this
                    // activity is already finishing.
                    setResult(DUEL_CREATED_RESULT);
                    finish();

                    Toast.makeText(getApplicationContext(), R.string.photo_duel_request_sent, Toast.LENGTH_LONG).show();

                    AnalyticsHelper.with(DuelRequestActivity.this, "Send duel request").pushToAppsFlyer();

                } else {
                    showError("Photo Duel creation failed");
                    bResetQuickDuel.setEnabled(true);
                    bSendRequest.setEnabled(true);
                    loadingSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                if (DuelRequestActivity.this == null || DuelRequestActivity.this.isFinishing()) {
                    return;
                }

                bResetQuickDuel.setEnabled(true);
                bSendRequest.setEnabled(true);
                loadingSpinner.setVisibility(View.GONE);

                // The insufficient-tokens case is recognised only by comparing the backend message
                // with the app string, so the two texts must match exactly for the Buy Tokens
                // dialog to appear; any other message gets the plain error dialog.
                if (error.equals(getString(R.string.insufficient_tokens_to_start_duel_error))) {
                    showTokensError(error);
                } else {
                    showError(error);
                }
            }
        });
    }

    /**
     * Fills the spinner with the stake list and applies its first entry until the user picks one.
     * The spinner position indexes straight into tokens, so position 4 gives 5 coins.
     */
    private void setupPrice() {
        tokens = getTokens();
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tokens);
        tokensSpinner.setAdapter(adapter);

        tvTitle.setText(R.string.set_value);

        tokensSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setDollarPrice(tokens.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                setDollarPrice(tokens.get(0));
            }
        });

        setDollarPrice(tokens.get(0));
    }

    /**
     * Builds the stake choices 1 through 50 inclusive, 50 entries in ascending order.
     */
    private ArrayList<Integer> getTokens() {
        ArrayList<Integer> prices = new ArrayList<>();
        for (int i = 1; i < 51; i++) {
            prices.add(i);
        }
        return prices;
    }

    /**
     * Converts coins to dollars at five coins per dollar: 7 coins gives 1.4, and 5 gives "1.0" as
     * printed by String.valueOf. It then records the stake and updates the duel view and the
     * request sentence, using the singular wording only for exactly 1.
     */
    private void setDollarPrice(int tokensOffered) {
        double dollarValue = tokensOffered / 5.0;

        tvPrice.setText(String.valueOf(dollarValue));

        selectedTokens = tokensOffered;
        duelView.set(selectedTokens);

        String coins = tokensOffered == 1 ? "1 coin" : tokensOffered + " coins";
        tvDuelText.setText(getString(R.string.duel_request_text, coins));
    }

    @Override
    public void onBackPressed() {
        // The left-to-right transition reverses the right-to-left one used when this screen was
        // started.
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }

    private void showError(String error) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(error)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.show();
    }

    private void showTokensError(String error) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(error)
                .setPositiveButton("Buy Tokens", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the wallet for the user returned by User.getCurrentUser rather
                        // than the user extra; this screen stays open underneath, so the request
                        // can be retried on return.
                        WalletActivity.start(DuelRequestActivity.this, User.getCurrentUser(DuelRequestActivity.this));
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.show();
    }
}
