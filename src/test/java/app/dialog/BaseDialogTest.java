/*
 * Drives real dialogs inside a Robolectric activity and records what reaches their callbacks as
 * strings in events, so each test can check both which calls came and in what order. JUnit makes a
 * new instance per test, so the activity and the events list start fresh each time.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.liuyun.record.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final ArrayList<String> events = new ArrayList<>();

    /**
     * One callback type serves any dialog result; a result r is logged as "result:r" and a cancel
     * as "cancel".
     */
    private <T> Callback<T> record() {
        return new Callback<T>() {
            @Override
            public void onResult(T result) {
                events.add("result:" + result);
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        };
    }

    private static void click(BaseDialog<?> d, int which) {
        d.dialog.getButton(which).performClick();
        // Idles the main looper so work posted by the click, such as dismiss listeners, runs
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmGivesResultThenDismissListenersRun() {
        TextInputDialog d = new TextInputDialog(activity, "Rename", "old");
        d.callback = record();
        d.dismissListeners = new ArrayList<>();
        d.dismissListeners.add((DialogInterface.OnDismissListener) di -> events.add("dismissed"));
        d.show();
        d.editText.setText("new name");
        click(d, DialogInterface.BUTTON_POSITIVE);
        // The result must come before the dismiss listener, and each only once.
        assertEquals("[result:new name, dismissed]", events.toString());
        assertFalse(d.dialog.isShowing());
    }

    @Test
    public void cancelButtonGivesOnCancelOnly() {
        CustomButtonDialog d = new CustomButtonDialog(activity, "Delete?");
        d.callback = record();
        d.show();
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[cancel]", events.toString());

        // negativeTextRes 0 hides the cancel button, as MyAudioActivity uses it
        CustomButtonDialog noCancel = new CustomButtonDialog(activity, "Missing");
        noCancel.negativeTextRes = 0;
        // Built with buildDialog and shown directly, bypassing the wrapper's show, so only the
        // built AlertDialog is checked.
        AlertDialog built = noCancel.buildDialog();
        built.show();
        assertFalse(built.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void audioSettingsChecksStoredParamsAndReturnsTheChosenOnes() {
        // The constructor takes sample rate, bit rate, channels, while the listener below gets
        // channels, sample rate, bit rate. The checks confirm that 44100, 128 and 2 channels
        // select the 44100, 128 and stereo buttons.
        AudioSettingsDialog d = new AudioSettingsDialog(activity, 44100, 128, 2);
        int[] got = new int[3];
        d.listener = (channels, sampleRate, bitRate) -> {
            got[0] = channels;
            got[1] = sampleRate;
            got[2] = bitRate;
        };
        d.show();
        assertTrue(((RadioButton) d.dialog.findViewById(R.id.radio_44100)).isChecked());
        assertTrue(((RadioButton) d.dialog.findViewById(R.id.radio_128)).isChecked());
        assertTrue(((RadioButton) d.dialog.findViewById(R.id.radio_stereo)).isChecked());
        d.dialog.findViewById(R.id.radio_mono).performClick();
        d.dialog.findViewById(R.id.radio_16000).performClick();
        d.dialog.findViewById(R.id.radio_64).performClick();
        click(d, DialogInterface.BUTTON_POSITIVE);
        // The mono, 16000 and 64 buttons clicked above arrive in listener order as 1, 16000, 64.
        assertEquals("1 16000 64", got[0] + " " + got[1] + " " + got[2]);
    }
}
