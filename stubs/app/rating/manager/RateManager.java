// Stands in for the rating library's manager: it holds what the host sets for the rating page and
// reports only the stars the user picks there.
package app.rating.manager;

import android.app.Activity;

public class RateManager {
    public static RateManager instance;

    public RateListener listener;
    public boolean overseas;
    public int versionCode;
    public Runnable feedbackAction;
    // Stars given on the way to the store, reported once the host is back.
    public int pendingStars;

    public static RateManager getInstance() {
        if (instance == null) {
            instance = new RateManager();
        }
        return instance;
    }

    public void onHostResume(Activity activity) {
        if (pendingStars > 0 && listener != null) {
            listener.onRated(pendingStars, true, pendingStars);
            pendingStars = 0;
        }
    }
}
