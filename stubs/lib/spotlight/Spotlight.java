// Stands in for the spotlight library's controller: an overlay over the whole window that shows
// its targets one at a time and removes itself after the last.
package lib.spotlight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

public class Spotlight {
    public SpotlightView view;
    public long duration = 300;
    public TimeInterpolator interpolator = new DecelerateInterpolator(2f);
    public ArrayList<Target> targets;
    public int current = -1;

    public Spotlight(Activity activity, ArrayList<Target> targets) {
        this.targets = targets;
        view = new SpotlightView(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Ends the shown target, then shows the next or, after the last, removes the overlay.
    public void next() {
        if (current >= targets.size()) {
            return;
        }
        if (current >= 0 && targets.get(current).endAction != null) {
            targets.get(current).endAction.run();
        }
        current++;
        if (current < targets.size()) {
            view.show(targets.get(current));
        } else {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    // Shows the first target once the overlay has faded in.
    public static class StartListener extends AnimatorListenerAdapter {
        public final Spotlight spotlight;

        public StartListener(Spotlight spotlight) {
            this.spotlight = spotlight;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            spotlight.next();
        }
    }
}
