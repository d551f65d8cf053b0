// Stands in for the maker's feedback service: instead of its feedback page, a mail to
// R.string.email carrying the extra info; without a mail app the address goes to the clipboard.
package app.support.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.liuyun.record.R;

import java.util.Locale;

import app.util.ViewUtils;

public class FeedbackManager {
    public static FeedbackManager instance;

    public String extraInfo;
    public String subject;

    public static FeedbackManager getInstance() {
        if (instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    // The service's address, user id, locale and channel have no use in a mail.
    public void init(Activity activity, String url, String product, String userId, Locale locale,
                     String channel, int versionCode, String versionName) {
        subject = product + " " + versionName + " (" + versionCode + ")";
    }

    public void open(Activity activity) {
        String email = ViewUtils.getString(R.string.email);
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, extraInfo);
            activity.startActivity(intent);
        } catch (Exception e) {
            ViewUtils.copyToClipboard("email", email);
            ViewUtils.showToast("copy");
        }
    }
}
