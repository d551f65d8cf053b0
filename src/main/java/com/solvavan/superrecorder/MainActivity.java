/*
 * Launcher activity that starts RecorderActivity with every extra of the launching intent copied
 * over, then finishes so it leaves no entry behind in the back stack.
 */
package com.solvavan.superrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solvavan.superrecorder.activity.RecorderActivity;

/**
 * Launcher entry: hands its extras (e.g. autoRecorder) to the recording screen and closes.
 */
public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, RecorderActivity.class);
        // getExtras() is null when the launcher sent no extras.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
