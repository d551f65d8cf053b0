/*
 * Template for the app's AlertDialogs. Subclasses supply title, message, content view, button
 * labels and result, and buildDialog assembles them into one AlertDialog on first use and reuses
 * it afterwards. The positive button calls onConfirm, which passes getResult() to callback, and
 * the negative button calls callback.onCancel. Dismissal calls the subclass onDismiss and then
 * each registered dismiss listener. A label id of -1 leaves that button out.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.liuyun.record.R;

import java.util.ArrayList;

public abstract class BaseDialog<T> {

    public Activity activity;
    /**
     * May stay null; entries are called in list order and null entries are skipped.
     */
    public ArrayList<DialogInterface.OnDismissListener> dismissListeners;
    public Callback<T> callback;
    public AlertDialog dialog;

    public BaseDialog(Activity context) {
        this.activity = context;
    }

    public abstract CharSequence getMessage();

    public abstract CharSequence getTitle();

    public abstract View createContentView();

    public abstract void onDismiss(DialogInterface dialog);

    /**
     * Called from onConfirm after the content view exists, so subclasses may read their input
     * views here.
     */
    public abstract T getResult();

    public boolean isCancelable() {
        return true;
    }

    public int getPositiveText() {
        return R.string.dialog_confirm;
    }

    public int getNegativeText() {
        return R.string.dialog_cancel;
    }

    /**
     * -1 means no neutral button; subclasses return a string resource id to add one.
     */
    public int getNeutralText() {
        return -1;
    }

    public DialogInterface.OnClickListener getNeutralListener() {
        return null;
    }

    /**
     * Subclasses that override this call super to keep the callback notification.
     */
    public void onConfirm() {
        if (callback != null) {
            callback.onResult(getResult());
        }
    }

    /**
     * With a null parent the layout root's own layout params are dropped.
     */
    public View inflateLayout(int layout) {
        return LayoutInflater.from(activity).inflate(layout, null, false);
    }

    /**
     * Uses root only to build layout params; the view is not attached, so the caller must add it.
     */
    public View inflateLayoutInto(int layout, ViewGroup root) {
        return LayoutInflater.from(activity).inflate(layout, root, false);
    }

    public AlertDialog buildDialog() {
        // Built at most once, so title, message, content and labels are read only on the first
        // call; later calls return the cached dialog.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            CharSequence title = getTitle();
            if (title != null) {
                builder.setTitle(title);
            }
            CharSequence message = getMessage();
            if (message != null) {
                builder.setMessage(message);
            }
            View view = createContentView();
            if (view != null) {
                builder.setView(view);
            }
            builder.setCancelable(isCancelable());
            // For the negative button, both -1 and 0 mean none.
            if (getNegativeText() != -1 && getNegativeText() != 0) {
                builder.setNegativeButton(getNegativeText(), (dialog, which) -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                });
            }
            if (getPositiveText() != -1) {
                // AlertDialog closes itself after a button listener runs, so onConfirm is followed
                // by the dismiss handler below.
                builder.setPositiveButton(getPositiveText(), (dialogInterface, i) -> onConfirm());
            }
            if (getNeutralText() != -1) {
                builder.setNeutralButton(getNeutralText(), getNeutralListener());
            }
            builder.setOnDismissListener(dialogInterface -> {
                // dialog here is the field, the AlertDialog created below.
                BaseDialog.this.onDismiss(dialog);
                if (dismissListeners != null) {
                    for (int i = 0; i < dismissListeners.size(); i++) {
                        DialogInterface.OnDismissListener listener = dismissListeners.get(i);
                        if (listener != null) {
                            listener.onDismiss(dialogInterface);
                        }
                    }
                }
            });
            dialog = builder.create();
        }
        return dialog;
    }

    public void show() {
        buildDialog();
        // The isShowing check makes a second call while the dialog is visible do nothing.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
