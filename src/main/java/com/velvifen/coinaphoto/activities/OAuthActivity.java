/*
 * Loads an authorization page, passed in the "authUrl" extra, into a JavaScript-enabled WebView
 * and watches every navigation it makes. When the page redirects to the app's redirect address,
 * the full URL goes back to the caller as the activity result and the screen closes. The WebView
 * loads any other URL itself.
 */
package com.velvifen.coinaphoto.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.helpers.SocialLoginHelper;

public class OAuthActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth);

        this.webView = (WebView) findViewById(R.id.webView);
        AuthClient client = new AuthClient();
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Android WebView");

        // Precondition: the starting intent must carry extras. If it has no authUrl among them,
        // nothing is loaded and the page stays blank.
        String authUrl = getIntent().getExtras().getString("authUrl");
        if (authUrl != null) {
            webView.loadUrl(authUrl);
        }
    }

    public class AuthClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;

            if (shouldHandleUrl(url)) {
                handle(url);
                result = true;
            }

            return result;
        }

        private boolean shouldHandleUrl(String url) {
            String authScheme = "https://www.coinaphoto.com/api2/get-redirect-uri";
            // This is a plain prefix test, so any path or query string after this address still
            // matches.
            return url.startsWith(authScheme);
        }

        private void handle(String url) {
            Intent result = new Intent(Intent.ACTION_VIEW);
            result.setData(Uri.parse(url));

            // The caller receives SocialLoginHelper.RESULT_OK (200), not Activity.RESULT_OK, with
            // the full redirect URL as data.
            setResult(SocialLoginHelper.RESULT_OK, result);

            // Closes right after setting the result, so the WebView never shows the redirect page.
            finish();
        }

    }


}
