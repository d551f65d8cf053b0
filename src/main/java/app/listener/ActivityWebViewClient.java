package app.listener;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.liuyun.record.R;
import com.solvavan.superrecorder.activity.WebActivity;

public class ActivityWebViewClient extends WebViewClient {
    public final WebActivity activity;

    public ActivityWebViewClient(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // The two payment schemes go to an external app. A failure to launch is ignored, but true
        // is still returned so the WebView never loads them.
        if (url.startsWith("weixin://wap/pay?")
                || url.startsWith("alipays://platformapi/startApp?")) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception ignored) {
            }
            return true;
        } else {
            if (activity.shouldOpenExternal(url)) {
                try {
                    // Parsing as an intent URI, adding the browsable category and clearing the
                    // component and the selector means only browsable activities can receive it.
                    // On failure, loading falls through to the WebView.
                    Intent intent = Intent.parseUri(url,
                            Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    activity.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Every other URL is loaded here explicitly and reported as handled.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * This overload is for older platforms and the other for newer ones; both show the same error,
     * the newer one only when the page itself failed, not one of its images or scripts.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        WebActivity.showLoadError(activity);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            WebActivity.showLoadError(activity);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.notification_error_ssl_cert_invalid);
        builder.setPositiveButton(R.string.dialog_confirm, (dialog1, which) -> dialog1.dismiss());
        // Cancelling stops the page load; the dialog only informs and does not let the user
        // proceed.
        handler.cancel();
        final AlertDialog dialog = builder.create();
        activity.showDialog(dialog);

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
    }
}
