package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.TutorialFragment;

public class TutorialActivity extends FragmentActivity {

  private TutorialFragment tutorialFragment;

  /**
   * Flag indicates whether the tutorial is shown as onboarding experience on the first run
   * or opened later to view only.
   */
  private boolean isOnboarding = true;

    /**
     * Starts TutorialActivity; as onboarding screen it clears the task and finishes the calling activity
     * @param isOnboarding - whether to call this screen as excercise for onboarding or to viewonly
     */
    public static void start(Activity activity , boolean isOnboarding) {
      Intent intent = new Intent(activity, TutorialActivity.class);
      intent.putExtra("isOnboarding",isOnboarding);
      // CLEAR_TASK only takes effect together with NEW_TASK. The tutorial becomes the root of a
      // fresh task, so Back from it leaves the app instead of returning to the caller.
      if(isOnboarding) {
          intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK);
          intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
      }
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      // closes the calling activity when the tutorial is opened as onboarding.
      if(isOnboarding) {
        activity.finish();
      }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_tutorial);

      // Relies on start() having set the extra; a launch with no extras makes getExtras() null and
      // throws.
      isOnboarding = getIntent().getExtras().getBoolean("isOnboarding");
      tutorialFragment = (TutorialFragment)getSupportFragmentManager().findFragmentById(R.id.tutorialFragment);
      // The fragment must be declared in the layout under this id, or the lookup returns null and
      // this call throws.
      tutorialFragment.set(isOnboarding);
    }

    @Override
    protected void onDestroy(){
      super.onDestroy();
    }
}
