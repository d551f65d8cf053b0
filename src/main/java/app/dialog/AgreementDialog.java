/*
 * Shows the agreement and privacy prompt as a TextView whose policy titles are tappable links that
 * open WebActivity. The message text and the title/address pairs depend on
 * App.instance.isOverseas(). Confirm and cancel labels fall back to the shared defaults unless the
 * -1 sentinel fields are set. dismissAction runs on every dismissal, whatever caused it.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.activity.WebActivity;
import com.liuyun.record.R;

import app.util.ViewUtils;

public class AgreementDialog extends BaseDialog {

    /**
     * -1 means use the default label; any other value is used as a string resource id.
     */
    public int positiveTextRes = -1;
    public int negativeTextRes = -1;
    /**
     * Run from onDismiss, so it fires after confirm, cancel or any other dismissal.
     */
    public Runnable dismissAction;

    public AgreementDialog(Activity context) {
        super(context);
    }

    @Override
    public View createContentView() {
        int padding = ViewUtils.dpToPx(12.0F);
        TextView tv = new TextView(activity);
        tv.setPadding(padding, padding, padding, padding);

        String appName = ViewUtils.getString(R.string.app_name);
        String text;
        // keys[i] is the literal text to make clickable and uris[i] is the page it opens, so both
        // arrays must have the same length.
        String[] keys;
        final String[] uris;
        if (App.instance.isOverseas()) {
            text = ViewUtils.getString(com.liuyun.record.R.string.agreement_and_privacy_message_oversea);
            keys = new String[]{"Privacy Policy"};
            uris = new String[]{"https://static.example/app/privacy/gp_index.html?lang=en"};
        } else {
            text = ViewUtils.getString(com.liuyun.record.R.string.agreement_and_privacy_message_domestic);
            String title1 = "《用户协议》";
            String title2 = "《隐私政策》";
            // The domestic message is a format string with two placeholders, both filled with the
            // app name.
            text = String.format(text, appName, appName);
            keys = new String[]{title1, title2};
            uris = new String[]{"https://docs.example/app/privacy/detail.html?lang=zh&q=user-terms",
                    "https://docs.example/app/privacy/detail.html?lang=zh&q=policy"};
        }
        // LinkMovementMethod routes taps to the ClickableSpans; without it the spans render but
        // onClick never fires.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
        for (int i = 0; i < keys.length; i++) {
            final String title = keys[i];
            final String uri = uris[i];
            // Only the first occurrence of each title becomes a link, covering exactly the title's
            // characters.
            int start = text.indexOf(title);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    WebActivity.start(v.getContext(), title, uri, null);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The superclass applies the link colour; the next line then turns off the
                    // underline.
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, start, start + title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        tv.setText(spannableString);
        return tv;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissAction != null) {
            dismissAction.run();
        }
    }

    @Override
    public CharSequence getMessage() {
        // Returning null stops BaseDialog from setting a builder message, so the TextView is the
        // only body content.
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return ViewUtils.getString(com.liuyun.record.R.string.privacy_agreement_title);
    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public int getPositiveText() {
        return positiveTextRes == -1 ? com.liuyun.record.R.string.dialog_confirm : positiveTextRes;
    }

    @Override
    public int getNegativeText() {
        return negativeTextRes == -1 ? com.liuyun.record.R.string.dialog_cancel : negativeTextRes;
    }
}
