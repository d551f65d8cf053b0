// Stands in for the maker's guide library: one step of a guide; a tap on its overlay ends it and
// moves the spotlight on.
package com.superlab.guidelib;

import android.view.View;

import lib.spotlight.Spotlight;
import lib.spotlight.Target;

public class GuideStep implements View.OnClickListener {
    public Target.Builder builder = new Target.Builder();
    public Target target;
    public Runnable onEnd;
    public Spotlight spotlight;

    @Override
    public void onClick(View v) {
        spotlight.next();
    }
}
