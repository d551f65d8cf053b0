/*
 * Offers an upgrade to the given version, using the given message as the body and the
 * upgrade_title format filled with version as the title. The caller decides whether back presses
 * and outside taps may close it. The upgrade and not-now buttons report through callback as
 * onResult(null) and onCancel.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.liuyun.record.R;

import app.util.ViewUtils;

public class UpgradeDialog extends BaseDialog {

    public String version;
    public String message;
    /**
     * false leaves only the two buttons, or code, able to dismiss it.
     */
    public boolean cancelable;

    public UpgradeDialog(Activity context, String version, String message,
                         boolean cancelable) {
        super(context);
        this.version = version;
        this.message = message;
        this.cancelable = cancelable;
    }

    @Override
    public CharSequence getMessage() {
        return message;
    }

    @Override
    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public CharSequence getTitle() {
        return String.format(ViewUtils.getString(R.string.upgrade_title), version);
    }

    @Override
    public View createContentView() {
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public int getPositiveText() {
        return R.string.upgrade;
    }

    @Override
    public int getNegativeText() {
        return R.string.not_now;
    }
}
