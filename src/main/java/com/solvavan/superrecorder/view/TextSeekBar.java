/*
 * Stacks a centred TextView over a SeekBar and listens to the bar itself. Every progress change,
 * whether from the user or from setProgress, goes to the outside listener, and the string it
 * returns becomes the text. With no listener the text stays as it was.
 */
package com.solvavan.superrecorder.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A seek bar with a text above it; the listener turns each progress into that text.
 */
public class TextSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public interface OnTextSeekBarChangeListener {
        String onProgressChanged(TextSeekBar seekBar, int progress, boolean fromUser);
    }

    public TextView textView;
    public SeekBar seekBar;
    public OnTextSeekBarChangeListener listener;

    /**
     * Only a Context constructor exists, so the view is built in code rather than inflated from
     * XML.
     */
    public TextSeekBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        addView(seekBar);
    }

    public void setOnTextSeekBarChangeListener(OnTextSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Call this before setProgress. The bar clamps progress to its current max, 100 by default, so
     * setProgress(150) before setMax(200) leaves the bar at 100.
     */
    public void setMax(int max) {
        seekBar.setMax(max);
    }

    // The text is set here too, since the bar reports no change when progress stays the same.
    public void setProgress(int progress) {
        seekBar.setProgress(progress);
        // When the progress does change, the bar's own callback has already run, so the listener
        // can be called twice for one setProgress and should give the same text both times.
        onProgressChanged(seekBar, progress, false);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (listener != null) {
            textView.setText(listener.onProgressChanged(this, progress, fromUser));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
