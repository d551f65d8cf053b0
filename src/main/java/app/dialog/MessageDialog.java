/*
 * Shows a fixed message with a single confirm button. getNegativeText returns -1, so BaseDialog
 * adds no cancel button, and confirming passes a null result to callback.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.liuyun.record.R;

import app.util.ViewUtils;

public class MessageDialog extends BaseDialog {

    public CharSequence message;

    public MessageDialog(Activity context, CharSequence message) {
        super(context);
        this.message = message;
    }

    public MessageDialog(Activity context, int messageRes) {
        super(context);
        // Resolves the resource once here; getMessage returns the stored text.
        this.message = ViewUtils.getString(messageRes);
    }

    @Override
    public View createContentView() {
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public CharSequence getMessage() {
        return message;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public int getPositiveText() {
        return R.string.dialog_confirm;
    }

    @Override
    public int getNegativeText() {
        return -1;
    }
}
