/*
 * Opens the billing screen in its packets mode. onCreate sets the inherited packets flag before
 * super.onCreate, so the flag is already set when the base setup runs.
 */
package com.solvavan.superrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.superlab.billing.ProfessionalActivity;

/**
 * Lists the minute packets billing offers.
 */
public class PacketActivity extends ProfessionalActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, PacketActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        packets = true;
        super.onCreate(savedInstanceState);
    }
}
