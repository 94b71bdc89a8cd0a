/*
 * Opens the URL it is given in an embedded WebView with JavaScript and DOM storage turned on.
 * Links keep navigating inside the view. A progress bar follows each page load, and the toolbar
 * shows the caller's title or, failing that, the title the page reports. Back first walks the
 * WebView history and closes the screen only when that history is empty.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velvifen.coinaphoto.R;

/**
 * Shows a web page inside the app, with the given title in the toolbar (the page's own title when
 * none is given). Links open in the same view; Back goes back through the visited pages first.
 */
public class WebViewActivity extends BaseActivity {

    private static final String URL = "url";
    private static final String TITLE = "title";

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Kept so onReceivedTitle can tell whether the caller supplied a title; a null or empty title
     * lets the page title take over.
     */
    private String title;

    public static void start(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra(TITLE, title);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        showBackButton();

        title = getIntent().getStringExtra(TITLE);
        // With no title given, the label stays blank until the page reports its own title.
        setLabel(title != null ? title : "");

        progressBar = (ProgressBar) findViewById(R.id.webViewProgress);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Because a WebViewClient is set, link taps load inside this view instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100; the bar shows below 100 and hides once the load
                // completes.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (TextUtils.isEmpty(title) && pageTitle != null) {
                    setLabel(pageTitle);
                }
            }
        });
        // Loaded after both clients are set, so the first page's progress and title callbacks
        // reach them.
        webView.loadUrl(getIntent().getStringExtra(URL));
    }

    @Override
    public void onBackPressed() {
        // canGoBack is true while earlier pages remain in the view's history; each Back press
        // steps back one page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
