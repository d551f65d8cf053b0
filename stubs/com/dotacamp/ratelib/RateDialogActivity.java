// Stands in for the rating library's page: the user picks 1-5 stars; 4 or 5 open the app's store
// page (Google Play on overseas builds), fewer run the host's feedback action.
package com.dotacamp.ratelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.rating.manager.RateManager;

public class RateDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] stars = {"★", "★★", "★★★", "★★★★", "★★★★★"};
        new AlertDialog.Builder(this).setItems(stars, (dialog, which) -> rate(which + 1))
                .setOnDismissListener(dialog -> finish()).show();
    }

    public void rate(int stars) {
        RateManager manager = RateManager.getInstance();
        if (stars >= 4) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            intent.setPackage(manager.overseas ? "com.android.vending" : null);
            try {
                startActivity(intent);
                manager.pendingStars = stars;
                return;
            } catch (Exception ignored) {
            }
        } else if (manager.feedbackAction != null) {
            manager.feedbackAction.run();
        }
        if (manager.listener != null) {
            manager.listener.onRated(stars, false, stars);
        }
    }
}
