/*
 * Shows a user's token count and value in two text views, first from the User object at hand and
 * then from a fresh getUser request. The fresh figures are copied into that same User object and
 * drawn again by show, which prefers the server's formatted strings and formats the raw numbers
 * itself only when those are empty.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The wallet page: the user's token balance and its value. WalletActivity draws the header and
 * the Redeem and History buttons, so this fragment's own toolbar stays hidden.
 */
public class WalletFragment extends BaseFragment {

    private TextView tvTokens;
    private TextView tvValue;
    private ProgressBar progressBar;
    /**
     * The user being shown; the server's answer updates this object in place, so any other holder
     * of it sees the new balance as well.
     */
    private User user;

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_wallet, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideToolbar();
        tvTokens = (TextView) view.findViewById(R.id.wallet_tokens);
        tvValue = (TextView) view.findViewById(R.id.wallet_value);
        progressBar = (ProgressBar) view.findViewById(R.id.wallet_progress);
    }

    /**
     * Shows the balance the given user carries at once, then the server's current one. A null user
     * stands for the signed-in user.
     */
    public void set(User user) {
        this.user = user != null ? user : User.getCurrentUser(getActivity());
        // With no user passed and none signed in, the layout text stays and no request is made.
        if (this.user == null) {
            return;
        }
        show(this.user);

        progressBar.setVisibility(View.VISIBLE);
        Backend.getUser(String.valueOf(this.user.getId()), new Backend.GetUserCallback() {
            @Override
            public void onSuccess(JSONObject userData) {
                // The answer can arrive after the fragment has left its activity; then nothing is
                // touched.
                if (getActivity() == null)
                    return;
                progressBar.setVisibility(View.GONE);
                try {
                    // Only the four token fields are copied into the existing user; a malformed
                    // answer is logged and the earlier figures stay on screen.
                    User fresh = new User(userData.getJSONObject("user"));
                    WalletFragment.this.user.setTokens(fresh.getTokens());
                    WalletFragment.this.user.setTokensValue(fresh.getTokensValue());
                    WalletFragment.this.user.setTokensString(fresh.getTokensString());
                    WalletFragment.this.user.setTokensValueString(fresh.getTokensValueString());
                    show(WalletFragment.this.user);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null)
                    return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void show(User user) {
        String tokens = user.getTokensString();
        if (TextUtils.isEmpty(tokens)) {
            tokens = getString(R.string.wallet_tokens_format, user.getTokens());
        }
        String value = user.getTokensValueString();
        if (TextUtils.isEmpty(value)) {
            // Locale.US fixes the number format, such as the decimal point, whatever the device
            // language is.
            value = String.format(Locale.US, getString(R.string.wallet_value_format), user.getTokensValue());
        }
        tvTokens.setText(tokens);
        tvValue.setText(value);
    }
}
