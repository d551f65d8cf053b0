/*
 * The launcher activity is built from the manifest's launch intent and set up. The next intent it
 * started is taken as the real screen. That screen's content view is walked recursively by dump,
 * and its decor view is drawn into a bitmap with native graphics.
 */
package com.solvavan.superrecorder;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app by hand (Robolectric is its only host): {@code mvn -q test -Dtest=LaunchTest}
 * resolves the MAIN/LAUNCHER activity from the manifest as a launcher would, starts it and the
 * screen it hands over to, prints that screen's view tree and draws it to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void launchFromManifest() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Returns null when the manifest declares no MAIN/LAUNCHER activity, and the assert turns
        // that into a clear failure.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        // The class is loaded by name from the intent and built with that intent, so it receives
        // what a real launch would pass.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        // The launcher is a trampoline: follow it to the screen it starts.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the launcher started no screen", next);
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Closing the controller at the end of the block tears the activity down.
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup()) {
            // Runs work the screen posted during setup, so the printed tree and the picture are
            // complete.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Launched " + launch.getComponent().getClassName() + " -> " + cls.getName());
            dump(c.get().findViewById(android.R.id.content), "  ");
            View root = c.get().getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out width and height from setup.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/launch.png");
        }
    }

    private static void dump(View v, String indent) {
        // Views without an id are skipped because getResourceEntryName cannot resolve NO_ID.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // INVISIBLE and GONE views are both printed as hidden.
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " " + v.getWidth() + "x" + v.getHeight()
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // Recurses into children, indenting each level by two more spaces.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
