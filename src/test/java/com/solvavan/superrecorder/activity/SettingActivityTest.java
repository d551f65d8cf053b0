/*
 * Robolectric tests for the settings screen. Each one clicks a row, then checks that the shared
 * SettingsStore or VoiceRecorder singleton reports the new value, or that the expected page was
 * started. setUp clears AppCompat's registry of live delegates, resets the singletons and builds a
 * fresh SettingActivity. The click, pick and opened helpers idle the main looper after every
 * click, so dialogs and listeners have run before assertions. Tests that change account or config
 * state build a new activity so the rows are set up again.
 */
package com.solvavan.superrecorder.activity;

import static app.TestSupport.mountStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.dotacamp.ratelib.RateDialogActivity;
import com.liuyun.record.R;
import com.solvavan.superrecorder.MainActivity;
import com.solvavan.superrecorder.view.SettingsItemView;
import com.superlab.billing.ProfessionalActivity;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.recognizer.CloudService;
import app.recorder.core.VoiceRecorder;
import app.recorder.main.language.LanguageManager;
import app.recorder.support.SettingsStore;
import app.server.AccountServer;

import com.solvavan.superrecorder.App;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    SettingActivity activity;
    SettingsStore store;

    @Before
    public void setUp() throws Exception {
        // A theme change recreates every live AppCompat page: forget the pages earlier tests left.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        mountStorage();
        // Nulled before getInstance so the store used in assertions is the same fresh instance the
        // activity built below reads.
        SettingsStore.instance = null;
        VoiceRecorder.instance = null;
        CloudService.instance = null;
        LanguageManager.instance = null;
        store = SettingsStore.getInstance();
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Clicks the view with this id and idles the main looper so listeners and dialogs it posts
     * have run.
     */
    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens a list row and picks an entry.
    void pick(int id, int index) {
        click(id);
        // Clicks the zero-based entry in the latest AlertDialog's list, then idles again for the
        // choice's effects.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String opened(int id) {
        click(id);
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // click started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void switchRowsChangeWhatRecordingReads() {
        VoiceRecorder recorder = VoiceRecorder.getInstance();
        // Each switch click flips the stored value; the assertions read it back through the
        // recorder or the store.
        click(R.id.setting_call_in);
        assertTrue(recorder.isPauseOnCall());
        click(R.id.setting_lock_screen);
        assertFalse(store.isLockScreen());
        click(R.id.setting_recorder_rename);
        assertFalse(store.isPopRename());
        click(R.id.setting_noise_suppressor);
        assertFalse(recorder.noiseSuppressor);
        click(R.id.setting_automatic_gain);
        assertFalse(recorder.automaticGain);
        // Entry 2 of the low-power list turns pausing on with a 5 threshold, and the row's
        // description ends in "5%".
        pick(R.id.setting_power_low, 2);
        assertTrue(recorder.isPauseOnPowerLow());
        assertEquals(5, recorder.getPowerLowThreshold());
        assertTrue(((SettingsItemView) activity.findViewById(R.id.setting_power_low)).descView.getText().toString().endsWith("5%"));
    }

    @Test
    public void choiceRowsChangeWhatRecordingReads() {
        // Entry 3 of the format list maps to the ".mp3" extension.
        pick(R.id.setting_out_format, 3);
        assertEquals(".mp3", VoiceRecorder.getInstance().getFileExtension(store.getOutFormatIndex()));
        pick(R.id.setting_mic_source, 2);
        assertEquals(2, store.getMicSourceIndex());
        // A night-mode change is what recreates live AppCompat pages, which is why setUp clears
        // the delegate registry.
        pick(R.id.settings_theme, 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // Custom quality takes its parameters from the dialog, and only on confirm.
        pick(R.id.setting_recorder_quality, 2);
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        custom.findViewById(R.id.radio_mono).performClick();
        custom.findViewById(R.id.radio_22050).performClick();
        custom.findViewById(R.id.radio_64).performClick();
        assertEquals(1, store.getRecorderQualityIndex());
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, store.getRecorderQualityIndex());
        // The stored params come back as [22050, 64, 1], the order the dialog's rate, bit-rate and
        // mono choices take.
        assertEquals("[22050, 64, 1]", Arrays.toString(store.getRecorderParams()));

        // Voice change needs an account first.
        assertEquals(ProfessionalActivity.class.getName(), opened(R.id.setting_voice_change));
        store.saveOnlineAccount("id", "token");
        pick(R.id.setting_voice_change, 1);
        assertEquals(1, store.getSoundTouchIndex());

        // Entry 4 is the "ja" tag. Changing language restarts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        pick(R.id.settings_language, 4);
        assertEquals("ja", LanguageManager.LANGUAGE_TAGS[store.getLanguageId()]);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void pageRowsOpenTheirPagesAndAccountRowsNeedAnAccount() {
        assertEquals(STTModelActivity.class.getName(), opened(R.id.setting_language_model));
        assertEquals(WebActivity.class.getName(), opened(R.id.settings_faq));
        assertEquals(MoreAppActivity.class.getName(), opened(R.id.setting_more_app));
        assertEquals(ProfessionalActivity.class.getName(), opened(R.id.setting_professional));
        assertEquals(RateDialogActivity.class.getName(), opened(R.id.setting_rate_us));
        click(R.id.setting_feedback);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.setting_share_app);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_bill_list).getVisibility());

        // The activity is rebuilt after setting the account so the bill row is shown and both
        // account rows open their pages.
        CloudService.getInstance().account = "user";
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(BillActivity.class.getName(), opened(R.id.settings_bill_list));
        assertEquals(PacketActivity.class.getName(), opened(R.id.setting_stt_packet));
    }

    @Test
    public void versionRowSaysLatestAndPrivacyRowShowsTheAgreement() throws Exception {
        // A local AccountServer's start URL is stored as server_url, and CloudService is reset so
        // it reads that URL. The finally block always stops the server.
        AccountServer server = new AccountServer();
        try {
            store.prefs.edit().putString("server_url", server.start()).commit();
            CloudService.instance = null;
            click(R.id.setting_version);
            CountDownLatch done = new CountDownLatch(1);
            // Waits for the version check queued earlier on this executor, which relies on the
            // executor running tasks in order. The looper is then idled so the toast posted back
            // is shown.
            CloudService.getInstance().executor.execute(done::countDown);
            done.await();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.upgrade_latest), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }

        assertEquals(View.GONE, activity.findViewById(R.id.settings_privacy).getVisibility());
        // The privacy row is hidden with overseas true; false makes the rebuilt page show it. The
        // finally block restores true for later tests.
        App.config.overseas = false;
        try {
            activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            click(R.id.settings_privacy);
            AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(agreement.isShowing());
            assertEquals(activity.getString(R.string.read_and_agree),
                    agreement.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        } finally {
            App.config.overseas = true;
        }
    }
}
