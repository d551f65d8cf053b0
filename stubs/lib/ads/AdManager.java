// Stands in for the ad network SDK wrapper: this build has no ad network, so no ad ever loads or shows.
package lib.ads;

import android.app.Activity;

public class AdManager {
    public static AdManager instance;

    // Told the outcome of a shown ad: result code, whether it was shown, its reported value.
    public ResultListener resultListener;

    public interface ResultListener {
        void onResult(int code, boolean shown, double value);
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    // No network to load from: onReady never runs and no result is reported.
    public void load(Activity activity, String adUnitId, Runnable onReady, String appId) {
    }

    public void onResume(Activity activity) {
    }
}
