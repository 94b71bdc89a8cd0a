/*
 * Shows a splash fragment, then after a fixed delay sends the user on. On first run that is the
 * onboarding tutorial; after that it is the account screen, which is told whether a saved auth
 * token and user both exist and is given any images shared into the app. The delayed start is
 * posted on a Handler owned by this activity, and onDestroy clears that Handler so a closed splash
 * starts nothing.
 */
package com.velvifen.coinaphoto.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;

import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.SplashScreenFragment;
import com.velvifen.coinaphoto.helpers.FragmentHelper;
import com.velvifen.coinaphoto.helpers.PreferencesHelper;

import java.util.ArrayList;

public class SplashScreenActivity extends BaseActivity {

  private int mLoadingQueue;

  private final Handler handler = new Handler();

  /**
   * The "firstrun" preference holds FIRST_RUN_YES until the tutorial has been opened once, then
   * FIRST_RUN_NO.
   */
  private final String FIRST_RUN = "firstrun";
  private final String FIRST_RUN_YES = "0";
  private final String FIRST_RUN_NO = "1";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container);
    hideToolbar();
    FragmentHelper.setFragment(getSupportFragmentManager(), SplashScreenFragment.newInstance(), R.id.container);

    // The next screen opens 2000 ms after creation, whatever the splash fragment is doing, unless
    // the screen is destroyed first.
    int delay = App.SPLASH_SCREEN_DURATION; // delay for 2 sec.

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        startLoginSignUp();
      }
    }, delay);

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  public void startLoginSignUp() {
    // A missing preference defaults to FIRST_RUN_YES, so a fresh install counts as a first run.
    if (getPreference(FIRST_RUN, FIRST_RUN_YES).equals(FIRST_RUN_YES)) {
      // As onboarding, TutorialActivity.start clears the task and finishes this activity. Any
      // images shared on a first run are not passed on.
      TutorialActivity.start(this, true);
      // The flag is written only after the tutorial has started, so later launches take the else
      // branch.
      setPreference(FIRST_RUN, FIRST_RUN_NO);
    } else {
      String authToken = PreferencesHelper.getStringValuePreferences(SplashScreenActivity.this, "authToken", "");
      String user = PreferencesHelper.getStringValuePreferences(SplashScreenActivity.this, "user", "");


      ArrayList<Uri> presetImageUris = this.getImageUris();

      // Both values must be non-empty. If either one is missing, the account screen opens with
      // false.
      if (!TextUtils.isEmpty(authToken) && !TextUtils.isEmpty(user)) {

        AccountActivity.start(SplashScreenActivity.this, true, presetImageUris);
      } else {

        AccountActivity.start(SplashScreenActivity.this, false, presetImageUris);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A screen closed during the delay opens no next screen.
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * Gets the images shared to the app through the launching intent
   *
   * @return array of preset images (as URI's)
   */
  public ArrayList<Uri> getImageUris() {
    ArrayList<Uri> presetImageUris = new ArrayList<Uri>();

    Intent intent = getIntent();
    String action = intent.getAction();
    String type = intent.getType();

    // Any non-image type, or a missing type, returns the empty list, so callers never get null.
    if (type != null && type.startsWith("image/")) {
      // The instanceof check means a single share is read only when its stream extra really is a
      // Uri.
      if (Intent.ACTION_SEND.equals(action) && intent.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri) {
        Uri imageUri = ShareCompat.IntentReader.from(this).getStream();
        presetImageUris.add(imageUri);
      } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
        // For a multiple share, the intent's own list replaces the empty one.
        presetImageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      }
    }

    return presetImageUris;
  }
}
