/*
 * Lets the signed-in user edit first name, last name, location and gender, and saves them to the
 * server. After onViewCreated binds the form, set() fills it from a user and wires the
 * login-details button. Save checks that both names are non-empty, locks the Save button while
 * Backend.postEditProfile runs, and on a confirmed save copies the values into the given user
 * object and into the user JSON that App stores, then clears the cached current user.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.ChangeLoginDetailsActivity;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingsFragment extends Fragment {
    private ImageButton bBack;
	
	private Button bSave;
	private TextView tvTitle;
	
	private EditText etFirstName;
	private EditText etSecondName;
	private EditText etLocation;
	private RadioGroup rgGender;
	private Button bChangeLoginDetails;
	
	private ProgressBar progressBar;
	private TextView tvUsername;
	private TextView tvUserType;
	
	private User user;
	
	private boolean endOfUserFeed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_settings, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Progress bar
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		
		// Toolbar
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTitle.setText("Profile Settings");
		
		bBack = (ImageButton) view.findViewById(R.id.bLeft);
		bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.back));
		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
				return;
			}
		});
		
		bSave = (Button) view.findViewById(R.id.bRight);
		bSave.setText("Save");
		bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDetails();
			}
		});
		
		// Properties
		etFirstName = (EditText) view.findViewById(R.id.etFirstName);
		etSecondName = (EditText) view.findViewById(R.id.etSecondname);
		etLocation = (EditText) view.findViewById(R.id.etLocation);
		rgGender = (RadioGroup) view.findViewById(R.id.rgGender);
		bChangeLoginDetails = (Button) view.findViewById(R.id.bChangeLoginDetails);
	}
	
	/**
	 * Must be called after onViewCreated, because it writes into the views bound there.
	 */
	public void set(User user) {
		this.user = user;
		
		// Properties
		etFirstName.setText(user.getFirstName());
		etSecondName.setText(user.getLastName());
		etLocation.setText(user.getAddress());
		// Gender 0 checks the male button, and any other value checks female.
		int genderButtonId = (user.getGender() == 0) ? R.id.rbMale : R.id.rbFemale;
		rgGender.check(genderButtonId);
		bChangeLoginDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeLoginDetailsActivity.start(getActivity(), ProfileSettingsFragment.this.user);
			}
		});
	}
	
	public void saveDetails() {
		String firstName = etFirstName.getText().toString();
		String secondName = etSecondName.getText().toString();
		String location = etLocation.getText().toString();
		// Male gives 0. A female choice, or no choice at all, gives 1.
		int gender = (rgGender.getCheckedRadioButtonId() == R.id.rbMale) ? 0 : 1;
		
		// Location may be left empty; only the two names are required.
		if (firstName.isEmpty()) 
			Toast.makeText(getActivity(), "Please enter your first name", Toast.LENGTH_LONG).show();
		else if (secondName.isEmpty()) 
			Toast.makeText(getActivity(), "Please enter your second name", Toast.LENGTH_LONG).show();
		else {
			setSaving(true);
			
			Backend.postEditProfile(firstName, secondName, location, gender, new Backend.OnResultCallback() {
				@Override
				public void onSuccess(boolean saved) {
					if (getActivity() == null) 
						return;
					
					setSaving(false);
					
					if (saved) {
						// Local copies change only when the server reports the save as done, so a
						// false result or an error leaves them as they were.
						keepSaved(firstName, secondName, location, gender);
						Toast.makeText(getActivity(), "Updates successfully saved", Toast.LENGTH_LONG).show();
					} else 
						Toast.makeText(getActivity(), "Failed to save updates, please try again later", Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void onError(String error) {
					if (getActivity() == null) 
						return;
					
					setSaving(false);
					
					Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Puts the saved values into the user this screen was given and into the user the app stores,
	 * which the current user is rebuilt from.
	 */
	private void keepSaved(String firstName, String secondName, String location, int gender) {
		user.setFirstName(firstName);
		user.setLastName(secondName);
		// The full name is the two names joined by a single space; for example "A" and "B" give "A
		// B".
		user.setFullName(firstName + " " + secondName);
		user.setAddress(location);
		user.setGender(gender);
		App app = (App) getActivity().getApplicationContext();
		try {
			// The stored user JSON is read, the five edited keys are overwritten, and the result
			// is written back.
			app.setUser(new JSONObject(app.getUserJson()).put(User.FIRSTNAME_KEY, firstName)
					.put(User.LASTNAME_KEY, secondName).put(User.FULLNAME_KEY, user.getFullName())
					.put(User.ADDRESS_KEY, location).put(User.GENDER_KEY, gender).toString());
		} catch (JSONException e) {
			// A JSON failure is only logged, so the user object keeps the new values while the
			// stored JSON does not.
			Log.d("ProfileSettings", "keep saved: " + e.getMessage());
		}
		// Clearing the current user makes it rebuilt from the updated stored user, as keepSaved's
		// comment says.
		User.clearCurrentUser();
	}

	/**
	 * Save stays disabled and the progress bar shown while a request is running, which blocks a
	 * duplicate save.
	 */
	public void setSaving(boolean isSaving) {
		if (isSaving) {
			bSave.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			bSave.setEnabled(true);
			progressBar.setVisibility(View.GONE);
		}
	}
}
