/*
 * Plain message dialog whose confirm and cancel labels can be replaced by setting positiveTextRes
 * or negativeTextRes; -1 keeps the default. Confirm passes a null result to callback and cancel
 * calls onCancel.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.liuyun.record.R;

import app.util.ViewUtils;

public class CustomButtonDialog extends BaseDialog {

    public CharSequence message;

    public int positiveTextRes = -1;
    public int negativeTextRes = -1;

    public CustomButtonDialog(Activity context, CharSequence message) {
        super(context);
        this.message = message;
    }

    public CustomButtonDialog(Activity context, int messageRes) {
        super(context);
        // Resolves the resource once at construction; getMessage then returns the stored text.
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
        return positiveTextRes == -1 ? R.string.dialog_confirm : positiveTextRes;
    }

    @Override
    public int getNegativeText() {
        return negativeTextRes == -1 ? R.string.dialog_cancel : negativeTextRes;
    }
}
