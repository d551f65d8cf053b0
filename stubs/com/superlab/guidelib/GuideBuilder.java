// Stands in for the maker's guide library: gathers the steps and puts them in one spotlight over
// the activity.
package com.superlab.guidelib;

import android.app.Activity;

import java.util.ArrayList;

import lib.spotlight.Spotlight;
import lib.spotlight.Target;

public class GuideBuilder {
    public Activity activity;
    public ArrayList<GuideStep> steps = new ArrayList<>();

    public GuideBuilder(Activity activity) {
        this.activity = activity;
    }

    public Spotlight build() {
        ArrayList<Target> targets = new ArrayList<>();
        for (GuideStep step : steps) {
            step.target.endAction = step.onEnd;
            targets.add(step.target);
        }
        Spotlight spotlight = new Spotlight(activity, targets);
        for (GuideStep step : steps) {
            step.spotlight = spotlight;
        }
        return spotlight;
    }
}
