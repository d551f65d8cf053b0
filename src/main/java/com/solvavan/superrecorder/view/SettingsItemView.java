/*
 * Builds a horizontal row by inflating its child views into itself, then fills them from the
 * settingTitle, settingDesc and settingSwitch XML attributes. The texts and the switch are held in
 * public fields, and the setters only write through to those child views. The row keeps no state
 * of its own beyond what they show.
 */
package com.solvavan.superrecorder.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.liuyun.record.R;

import app.util.ViewUtils;

/**
 * One row of the settings page: a title and description from its XML attributes, a value on the
 * right and, with settingSwitch, a switch. The page toggles the switch itself on a row click.
 */
public class SettingsItemView extends LinearLayout {
    public TextView titleView;
    public TextView descView;
    public TextView valueView;
    public SwitchCompat switchView;

    public SettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = ViewUtils.dpToPx(16);
        // The 16 dp padding goes on the row itself, around everything the inflated layout adds.
        setPadding(padding, padding, padding, padding);
        // The layout is inflated with this row as its root and attached, so its views become
        // children of the row and the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.layout_settings_item, this);
        titleView = findViewById(R.id.tv_title);
        descView = findViewById(R.id.tv_desc);
        valueView = findViewById(R.id.tv_value);
        switchView = findViewById(R.id.switch_item);
        // Attributes not set in XML read as null for the texts and false for the switch. The
        // TypedArray is recycled once all three are read and must not be used after that.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsItemView);
        titleView.setText(a.getString(R.styleable.SettingsItemView_settingTitle));
        setDescText(a.getString(R.styleable.SettingsItemView_settingDesc));
        // The switch is hidden rather than removed, so isChecked and setChecked still work on a
        // row without a visible switch.
        switchView.setVisibility(a.getBoolean(R.styleable.SettingsItemView_settingSwitch, false) ? VISIBLE : GONE);
        a.recycle();
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    // An empty description hides its line.
    public void setDescText(String text) {
        descView.setText(text);
        descView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setValueText(String text) {
        valueView.setText(text);
    }

    // A disabled row also greys out its texts and switch.
    @Override
    public void setEnabled(boolean enabled) {
        // ViewGroup.setEnabled does not pass the state on to children, so the four views are set
        // one by one.
        super.setEnabled(enabled);
        for (View v : new View[]{titleView, descView, valueView, switchView}) {
            v.setEnabled(enabled);
        }
    }
}
