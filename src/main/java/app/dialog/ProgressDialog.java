/*
 * Processing dialog that back presses and outside taps cannot close. It has no confirm button, so
 * only the negative button or code dismisses it. Its layout holds a TextView that setProgressText
 * updates while the dialog is open.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.liuyun.record.R;

import app.util.ViewUtils;

public class ProgressDialog extends BaseDialog {

    public TextView tv;
    /**
     * -1 means the default dialog_cancel label.
     */
    public int negativeTextRes = -1;

    public ProgressDialog(Activity context) {
        super(context);
    }

    @Override
    public CharSequence getMessage() {
        return ViewUtils.getString(R.string.processing);
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public View createContentView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
        // tv exists only after buildDialog or show has created the content view.
        tv = view.findViewById(R.id.tv_progress);
        return view;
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
        return -1;
    }

    @Override
    public int getNegativeText() {
        return negativeTextRes == -1 ? R.string.dialog_cancel : negativeTextRes;
    }

    public void setProgressText(String text) {
        // Calls made before the dialog is built are dropped, because tv is still null.
        if (tv != null) {
            tv.setText(text);
        }
    }
}
