/*
 * Gives every page a base context in the locale ViewUtils returns, and keeps a list of dialogs
 * that onDestroy closes. showDialog tracks a dialog and then shows it. showSafely and
 * dismissSafely act only while the page is neither finishing nor destroyed, so a late result never
 * touches a dead window.
 */
package com.solvavan.superrecorder.activity;

import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.util.ViewUtils;

import java.util.ArrayList;

/**
 * Base of the app's pages: each page opens in the stored language, and dialogs are shown only
 * while the page is alive.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Holds each dialog once, because trackDialog skips null and duplicates.
     */
    public final ArrayList<Dialog> trackedDialogs = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is set on base before the superclass attaches it.
        ViewUtils.applyLocale(base, ViewUtils.getLocale());
        super.attachBaseContext(base);
    }

    // Only the home screen returns false.
    public boolean isSubPage() {
        return true;
    }

    public void showDialog(Dialog dialog) {
        trackDialog(dialog);
        showSafely(dialog);
    }

    public void showSafely(Dialog dialog) {
        // A dialog that is already showing is skipped, so a second call does nothing.
        if (dialog != null && !isFinishing() && !isDestroyed() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissSafely(Dialog dialog) {
        if (dialog != null && !isFinishing() && !isDestroyed() && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // Tracked dialogs are dismissed with the page, so none outlives its window.
    public void trackDialog(Dialog dialog) {
        if (dialog != null && !trackedDialogs.contains(dialog)) {
            trackedDialogs.add(dialog);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses directly rather than through dismissSafely, which would skip every dialog here
        // because the page already counts as finishing or destroyed.
        for (Dialog dialog : trackedDialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // Drops the references so the list does not keep dialogs of a dead page.
        trackedDialogs.clear();
        super.onDestroy();
    }
}
