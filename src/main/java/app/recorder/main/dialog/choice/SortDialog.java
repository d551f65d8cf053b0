/*
 * Builds the list from options each time show() runs, so reopening it shows the last choice
 * checked.
 */
package app.recorder.main.dialog.choice;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Single-choice list over a SortOptions. A tap stores the index in the options, closes the dialog
 * and hands the options to the callback.
 */
public class SortDialog {

    public interface Callback {
        void onSelected(SortOptions options);
    }

    public Activity activity;
    public SortOptions options;
    public Callback callback;

    public SortDialog(Activity activity, SortOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(options.title)
                .setSingleChoiceItems(options.names, options.index, (dialog, which) -> {
                    options.index = which;
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onSelected(options);
                    }
                })
                .show();
    }
}
