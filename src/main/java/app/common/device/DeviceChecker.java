/*
 * Tells whether the phone's maker has an extra background-start permission, judged by whether a
 * maker settings intent exists.
 */
package app.common.device;

import com.solvavan.superrecorder.App;

import app.recorder.support.BackgroundStartHelper;

/**
 * What this phone needs beyond the Android rules.
 */
public class DeviceChecker {

    // Makers with their own background-start permission stop a recording's service until the
    // user allows it there.
    public static boolean needsStartPermission() {
        return BackgroundStartHelper.getMakerIntent(App.context) != null;
    }
}
