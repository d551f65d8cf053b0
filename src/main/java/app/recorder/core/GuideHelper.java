/*
 * Builds and starts a spotlight tour over views on screen. showGuides reads the caller's items
 * and, for each one whose viewId is in the given map, measures that view and places a text overlay
 * above or below it. It then makes a GuideStep with a circle or rounded-rectangle spotlight and a
 * ripple effect. Steps run in the order of items, and as each one ends it writes false under its
 * prefKey in the guide_sp preferences.
 */
package app.recorder.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;

import com.superlab.guidelib.GuideBuilder;
import com.superlab.guidelib.GuideStep;
import com.superlab.guidelib.SimpleGuideLayout;

import lib.spotlight.RippleEffect;
import lib.spotlight.Shape;
import lib.spotlight.Spotlight;
import lib.spotlight.Target;

import java.util.ArrayList;
import java.util.HashMap;

public class GuideHelper {
    public Activity activity;
    public ArrayList<GuideItem> items;
    public SharedPreferences prefs;

    public GuideHelper(Activity activity) {
        this.activity = activity;
        // Each guide's flag is stored in "guide_sp" under its prefKey.
        prefs = activity.getSharedPreferences("guide_sp", Context.MODE_PRIVATE);
        items = new ArrayList<>();
    }

    public static class GuideItem {
        public int viewId;
        public String prefKey;
        public int textRes;
        public GuideStep guide;
        public int shapeType;

        public static int getViewId(GuideItem guide) {
            return guide.viewId;
        }
    }

    /**
     * items must be filled before this call. An item with no view in map is skipped and its guide
     * field keeps its old value. Views should already be laid out, because an unmeasured view
     * reports width and height 0.
     */
    public void showGuides(HashMap<Integer, View> map) {
        GuideBuilder builder = new GuideBuilder(activity);

        for (GuideItem guide : items) {
            View target = map.get(guide.viewId);
            if (target == null) {
                continue;
            }

            int[] loc = new int[2];
            int w = target.getWidth();
            int h = target.getHeight();
            target.getLocationInWindow(loc);
            // x and y are the view's center in window coordinates; a 200x80 view at (100, 500)
            // gives the anchor (200, 540).
            float x = loc[0] + w / 2f;
            float y = loc[1] + h / 2f;

            SimpleGuideLayout guideLayout = new SimpleGuideLayout(activity);
            guideLayout.textView.setText(guide.textRes);

            int[] l = new int[2];
            target.getLocationInWindow(l);
            // 目标位于下半屏时提示文字放在其上方，否则放在其下方
            if (l[1] > guideLayout.screenHeight / 2) {
                guideLayout.textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // Padding the bottom by screenHeight minus the view's top ends the text just above
                // the view; screenHeight 2000 and top 1500 give 500.
                guideLayout.setPadding(0, 0, 0, guideLayout.screenHeight - l[1]);
            } else {
                guideLayout.textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                guideLayout.setPadding(0, l[1] + target.getHeight(), 0, 0);
            }

            GuideStep step = new GuideStep();
            guideLayout.setOnClickListener(step);
            step.builder.setOverlay(guideLayout);
            step.builder.setAnchor(x, y);
            // The radius is 0.6 of the larger side, so a 100x40 view gets 60, and the ripple grows
            // from 60 to 120.
            float radius = Math.max(h, w) * 0.6f;
            // shapeType 为 1 时使用圆角矩形，否则使用圆形
            Shape shape = guide.shapeType == 1 ? new Shape.RoundedRectangle(h * 1.2f, w, 8) : new Shape.Circle(radius);
            step.builder.setEffect(new RippleEffect(radius, radius * 2.0f, -15357185));
            step.builder.shape = shape;
            step.target = new Target(step.builder.anchor, step.builder.shape, step.builder.effect, step.builder.overlay);
            guide.guide = step;
            guide.guide.onEnd = () -> {
                prefs.edit().putBoolean(guide.prefKey, false).apply();
            };
            builder.steps.add(guide.guide);
        }
        Spotlight overlay = builder.build();
        overlay.view.startSpotlight(overlay.duration, overlay.interpolator, new Spotlight.StartListener(overlay));
    }

}
