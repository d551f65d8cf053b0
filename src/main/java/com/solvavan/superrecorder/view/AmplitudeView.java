/*
 * Collects short level samples into a list while running and draws them as vertical bars centred
 * on the middle line. start, pause and reset only switch the running flag or clear the list, and
 * setLevel appends and redraws. Bars are scaled against maxLevel, and only the newest ones that
 * fit the width are drawn.
 */
package com.solvavan.superrecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.liuyun.record.R;

import app.util.ViewUtils;

import java.util.ArrayList;

/**
 * Draws the recent input levels as bars, newest on the right; levels arrive only while started.
 */
public class AmplitudeView extends View {
    public ArrayList<Short> levels = new ArrayList<>();
    /**
     * This is the level that fills the full half height; onDraw caps larger levels to it.
     */
    public short maxLevel = 1;
    public boolean running;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AmplitudeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.colorPrimary));
    }

    public void setMaxLevel(short level) {
        maxLevel = level;
    }

    public void setLevel(short level) {
        if (running) {
            levels.add(level);
            // only what a screen width can show is kept
            if (levels.size() > 1000) {
                levels.remove(0);
            }
            invalidate();
        }
    }

    public void reset() {
        running = false;
        levels.clear();
        invalidate();
    }

    public void start() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bar = ViewUtils.dpToPx(2);
        float mid = getHeight() / 2f;
        // Each bar takes 2 dp plus a 2 dp gap; e.g. at a density of 2, a 400 px wide view shows at
        // most 400 / 8 = 50 bars.
        int count = Math.min(levels.size(), (int) (getWidth() / (bar * 2)));
        // oldest of the visible bars first, so the newest ends at the right edge
        for (int i = 0; i < count; i++) {
            short level = levels.get(levels.size() - count + i);
            // Half height of a bar, at least 1 px so silence still shows a line; e.g. mid 50,
            // maxLevel 1000 and level 400 give 20, and level 1500 is capped to give 50.
            float half = Math.max(1f, mid * Math.min(level, maxLevel) / maxLevel);
            // With count 50, width 400 and bar 4 px, bar 0 starts at x 0 and bar 49 at 392, so bar
            // i spans x to x + bar.
            float x = getWidth() - (count - i) * bar * 2;
            canvas.drawRect(x, mid - half, x + bar, mid + half, paint);
        }
    }
}
