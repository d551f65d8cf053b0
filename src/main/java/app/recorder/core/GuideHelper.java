package app.recorder.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;

import com.superlab.guidelib.SimpleGuideLayout;

import d.f.e.c_2;
import d.f.e.d_2;
import d.g.a.e_2;
import d.g.a.g.b;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds one guide step per GuideItem whose viewId is found in the map passed to showGuides. Items
 * without a view are skipped and get no step.
 */
public class GuideHelper {
    public Activity activity;
    public ArrayList<GuideItem> items;
    public SharedPreferences prefs;

    public GuideHelper(Activity activity) {
        this.activity = activity;
        // Mode 0 is Context.MODE_PRIVATE. Each guide's flag is stored in "guide_sp" under its
        // prefKey.
        prefs = activity.getSharedPreferences("guide_sp", 0);
        items = new ArrayList<>();
    }

    public static class GuideItem {
        public int viewId;
        public String prefKey;
        public int textRes;
        public c_2 guide;
        public int shapeType;

        public static int getViewId(GuideItem guide) {
            return guide.viewId;
        }
    }

    public void showGuides(HashMap<Integer, View> map) {
        d_2.b builder = new d_2.b((activity));

        for (GuideItem guide : items) {
            View view = map.get(guide.viewId);
            if (view == null) {
                continue;
            }

            int[] loc = new int[2];
            View target = view;
            int w = target.getWidth();
            int h = target.getHeight();
            target.getLocationInWindow(loc);
            // Centre of the target in window coordinates. For example, a 200x80 view at (100, 400)
            // gives a centre of (200, 440).
            float x = loc[0] + w / 2f;
            float y = loc[1] + h / 2f;

            SimpleGuideLayout guideLayout = new SimpleGuideLayout(activity);
            guideLayout.a_4.setText(guide.textRes);

            int[] l = new int[2];
            target.getLocationInWindow(l);
            // 目标位于下半屏时提示文字放在其上方，否则放在其下方
            if (l[1] > guideLayout.b / 2) {
                guideLayout.a_4.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                guideLayout.setPadding(0, 0, 0, guideLayout.b - l[1]);
            } else {
                guideLayout.a_4.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                guideLayout.setPadding(0, l[1] + target.getHeight(), 0, 0);
            }

            c_2 gb = new c_2();
            guideLayout.setOnClickListener(gb);
            gb.c.a(guideLayout);
            gb.c.a(x, y);
            // The radius is 0.6 of the longer side, so a 200x80 view gets 120, and 240 is passed
            // alongside it.
            float radius = Math.max(h, w) * 0.6f;
            // shapeType 为 1 时使用圆角矩形，否则使用圆形
            d.g.a.g.c_2 shape = guide.shapeType == 1 ? new b(h * 1.2f, w, 8) : new d.g.a.g.a(radius, 0, null, 6);
            gb.c.a(new d.g.a.f.c_2(radius, radius * 2.0f, -15357185));
            gb.c.b = shape;
            gb.b = new e_2(gb.c.a, gb.c.b, gb.c.c, gb.c.d);
            guide.guide = gb;
            // When this step's callback runs, false is written under the item's prefKey.
            guide.guide.d = () -> {
                prefs.edit().putBoolean(guide.prefKey, false).apply();
            };
            builder.b.add(guide.guide);
        }
        d.g.a.b overlay = builder.a().a;
        overlay.b.b(overlay.d, overlay.e, new d.g.a.d_2(overlay));
    }

}
