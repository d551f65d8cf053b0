// Stands in for the maker's guide library: a full-screen layout whose text the guide places
// above or below the target with gravity and padding.
package com.superlab.guidelib;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SimpleGuideLayout extends FrameLayout {
    public TextView textView;
    public int screenHeight;

    public SimpleGuideLayout(Context context) {
        super(context);
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
