/*
 * Picks a multiplier between 0.5 and 3.0 with a TextSeekBar whose label shows "x" plus the value.
 * getResult returns the last value computed, boxed as a Float.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.solvavan.superrecorder.view.TextSeekBar;

import app.util.ViewUtils;

public class SeekBarDialog extends BaseDialog {

    /**
     * The progress listener keeps this in 0.25 steps.
     */
    public float value;

    public SeekBarDialog(Activity context, float value) {
        super(context);
        this.value = value;
    }

    @Override
    public View createContentView() {
        int padding = ViewUtils.dpToPx(12.0F);
        TextSeekBar seekBar = new TextSeekBar(activity);
        seekBar.setPadding(padding, padding, padding, padding);

        seekBar.setMax(10);
        // progress 0..10 maps to 0.5x..3.0x in steps of 0.25
        seekBar.setOnTextSeekBarChangeListener((seekBar1, progress, fromUser) -> {
            // For example, progress 2 gives 2 / 4 + 0.5 = 1.0, shown as "x1.0".
            value = progress / 4f + 0.5f;
            return "x" + value;
        });
        // Inverts the mapping: 1.0 gives (int) 4.0 - 2 = 2. Values between steps truncate down, so
        // 1.1 gives 4.4, then 4, then progress 2.
        seekBar.setProgress((int) (value / 0.25f) - 2);

        return seekBar;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public CharSequence getMessage() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public Object getResult() {
        return value;
    }
}
