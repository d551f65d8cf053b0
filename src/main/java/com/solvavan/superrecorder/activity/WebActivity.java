/*
 * Loads one page into a WebView and fills the progress bar from WebChromeClient callbacks. The
 * title comes from the intent or, when none is given, from the page. Back moves through the
 * WebView's history before it leaves the screen. shouldOpenExternal decides which addresses stay
 * in the WebView.
 */
package com.solvavan.superrecorder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.liuyun.record.R;

import app.listener.ActivityWebViewClient;
import app.util.ViewUtils;

/**
 * Shows one page (a web address or an app asset) with a load progress bar. Addresses with a scheme
 * the WebView cannot load go to another app through ActivityWebViewClient.
 */
public class WebActivity extends BaseActivity {
    public ProgressBar progressBar;
    public WebView webView;

    // extra is not passed on to the page.
    public static void start(Context context, String title, String url, String extra) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        // Android requires a new task when an activity is started from a non-Activity context such
        // as an application or a service.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Hides the bar, since no more progress will come, and shows a toast. It leaves the screen
     * open.
     */
    public static void showLoadError(WebActivity activity) {
        activity.progressBar.setVisibility(View.GONE);
        ViewUtils.showToast(R.string.web_load_error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        final String title = getIntent().getStringExtra("title");
        // With no title given, the bar stays empty until the page reports its own title.
        setTitle(title == null ? "" : title);
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new ActivityWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            // Links opened without a title show the page's own.
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (title == null) {
                    setTitle(pageTitle);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    // Web and asset pages load here; other schemes (market:, mailto:, intent:, ...) need an app.
    public boolean shouldOpenExternal(String url) {
        return !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://");
    }

    @Override
    public void onBackPressed() {
        // The screen is left only once the page history is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
