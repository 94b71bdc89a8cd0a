/*
 * Hosts the settings screen: start puts a User into the intent as the serializable "user" extra
 * and slides in from the right, onCreate reads that user back and finds the settings fragment
 * declared in the layout, and a back press plays the reverse slide.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.SettingsFragment;
import com.velvifen.coinaphoto.models.User;

public class SettingsActivity extends FragmentActivity {

  /**
   * Settings fragment.
   */
  SettingsFragment settingsFragment;
  User user;

  public static void start(Activity activity,User user) {
    Intent intent = new Intent(activity, SettingsActivity.class);
      intent.putExtra("user",user);
    activity.startActivity(intent);
    BaseActivity.animationRightToLeft(activity);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    this.settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
    // getExtras() is used without a null check, so this screen must be opened with an intent that
    // carries extras, as start does.
    this.user = (User)getIntent().getExtras().getSerializable("user");
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after super.onBackPressed so the left-to-right slide goes with this screen closing.
    BaseActivity.animationLeftToRight(this);
  }

}
