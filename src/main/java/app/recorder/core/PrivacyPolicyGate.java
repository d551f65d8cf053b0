/*
 * Shows the privacy agreement dialog only when it is needed, and makes sure onAgreed runs either
 * way. The dialog is skipped if k_privacy_shown is already set. It is also skipped if the config
 * skips it by default and ask_privacy_policy is unset. Otherwise onAgreed becomes the dialog's
 * dismiss action.
 */
package app.recorder.core;

import android.app.Activity;

import com.liuyun.record.R;
import com.solvavan.superrecorder.App;

import app.dialog.AgreementDialog;
import app.dialog.Callback;
import app.recorder.support.SettingsStore;

public class PrivacyPolicyGate {
    public static void showPrivacyIfNeeded(Activity context, Runnable onAgreed) {
        boolean shown = SettingsStore.getInstance().prefs.getBoolean("k_privacy_shown", false);
        SettingsStore store = SettingsStore.getInstance();
        if (shown || (App.config.skipPrivacyByDefault() && !store.prefs.getBoolean("ask_privacy_policy", false))) {
            if (onAgreed != null) {
                onAgreed.run();
            }
            return;
        }
        new PrivacyPolicyGate().showPrivacyDialog(context, onAgreed);
    }

    public final void showPrivacyDialog(Activity context, Runnable onAgreed) {
        AgreementDialog dialog = new AgreementDialog(context);
        dialog.positiveTextRes = R.string.read_and_agree;
        dialog.dismissAction = onAgreed;
        dialog.callback = new Callback() {
            @Override
            public void onResult(Object obj) {
                // Only a positive result records the flag, so after a cancel the check in
                // showPrivacyIfNeeded still finds it unset.
                SettingsStore.getInstance().markPrivacyShown();
            }

            @Override
            public void onCancel() { }
        };
        dialog.negativeTextRes = 0;
        dialog.show();
    }
}
