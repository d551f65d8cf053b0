/*
 * Robolectric tests that drive the recording screen end to end. Each test launches it through
 * MainActivity and records real audio until the engine position passes a target. The tests then
 * check the marked, named and tagged save, the WAV header at high quality, pausing on a ringing
 * call, and the text tab's panels. setUp resets the singletons so each one is rebuilt from the
 * prefs written right after. Every test goes through launch, and most then use recordUntil and
 * positive, calling flush before reading saved files or entries.
 */
package com.solvavan.superrecorder.activity;

import static app.TestSupport.flush;
import static app.TestSupport.mountStorage;
import static app.TestSupport.playTone;
import static app.TestSupport.writeTags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.liuyun.record.R;
import com.solvavan.superrecorder.MainActivity;
import com.superlab.billing.ProfessionalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import app.audio.file.AudioFileEntry;
import app.common.billing.BillingHelper;
import app.core.TranscriptionQuota;
import app.recognizer.CloudService;
import app.recorder.core.RecordManager;
import app.recorder.core.RecordingRecovery;
import app.recorder.core.TagManager;
import app.recorder.core.VoiceRecorder;
import app.recorder.support.SettingsStore;
import app.util.ViewUtils;
import lib.billing.ProductDetail;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    /**
     * Robolectric's application, shared by setUp, launch and the call and permission shadows.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mountStorage(Manifest.permission.RECORD_AUDIO);
        // Nulling these before any getInstance call makes each singleton rebuild for this test, so
        // it reads the prefs and tag file written below rather than state an earlier test left.
        SettingsStore.instance = null;
        VoiceRecorder.instance = null;
        RecordManager.instance = null;
        TagManager.instance = null;
        CloudService.instance = null;
        TranscriptionQuota.instance = null;
        BillingHelper.instance = null;
        // Points the recovery file into this run's files directory.
        RecordingRecovery.recoveryFilePath = new File(app.getFilesDir(), "recorderInfo").getAbsolutePath();
        // Set before any screen is built; the saves below are checked as .wav files under this
        // format index.
        SettingsStore.getInstance().prefs.edit().putInt("out_format_index", 4)
                .putBoolean("k_privacy_shown", true).commit();
        // Tag "1" must exist before TagManager loads, because the first test picks the view tagged
        // "1" and expects entry tags "1".
        writeTags("1>>work");
        TagManager.getInstance();
        playTone();
    }

    // The launcher hands over to the recording screen, with its extras.
    RecorderActivity launch(boolean autoRecorder) throws Exception {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("autoRecorder", autoRecorder)).setup();
        // Reads the intent MainActivity started; the recording screen is then built from that same
        // intent, so it carries the autoRecorder extra.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RecorderActivity.class.getName(), next.getComponent().getClassName());
        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class, next).setup().get();
        flush();
        return activity;
    }

    static void recordUntil(RecorderActivity activity, long ms) throws InterruptedException {
        // Polls every 5 ms, at most 1000 times (about 5 s), until the engine position reaches ms.
        // If the cap is hit the loop simply ends and later size checks fail. The looper idle lets
        // UI updates posted during recording run.
        for (int i = 0; i < 1000 && activity.voiceRecorder.engine.getPosition() < ms; i++) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the dialog's positive button and idles the main looper so its listener runs before
     * the next step.
     */
    static void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsAMarkedWavAndSavesItUnderTheGivenNameAndTag() throws Exception {
        // With autoRecorder true, recording starts without pressing the record button, as the next
        // assertion shows.
        RecorderActivity activity = launch(true);
        assertTrue(activity.voiceRecorder.isRecording());
        recordUntil(activity, 1500);
        activity.findViewById(R.id.btn_mark).performClick();
        // The mark's menu renames it.
        activity.pointList.measure(0, 0);
        activity.pointList.layout(0, 0, 1080, 600);
        activity.pointList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ic_item_more).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The popup's content is either the ListView itself or a view holding android.R.id.list,
        // so both are handled.
        ListView items = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : popup.getContentView().findViewById(android.R.id.list);
        items.performItemClick(null, 0, 0);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_title)).setText("intro");
        positive(input);
        recordUntil(activity, 2500);

        // While recording, the action button opens the name dialog instead of the list.
        activity.findViewById(R.id.btn_action).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_title)).setText("meeting");
        rename.findViewById(R.id.tag_click_view).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_root)).findViewWithTag("1").performClick();
        positive(ShadowDialog.getLatestDialog());
        positive(rename);
        flush();
        flush();

        File saved = new File(ViewUtils.getRecordDirectory(), "meeting.wav");
        // Needs more than 44 header bytes plus 32 bytes per millisecond for 2500 ms, i.e. over
        // 80,044 bytes.
        assertTrue(saved.length() > 44 + 2500 * 32);
        AudioFileEntry entry = RecordManager.getInstance().getRecord(0);
        assertEquals(saved.getPath(), entry.getPath());
        assertEquals("1", entry.getTags());
        assertEquals(1, entry.marks.size());
        assertEquals("intro", entry.marks.get(0).getLabel());

        // Idle, the same button opens the recordings list, which shows it.
        activity.findViewById(R.id.btn_action).performClick();
        // Once idle, the same button starts the list page; the intent is consumed and used to
        // build that page.
        Intent list = shadowOf(activity).getNextStartedActivity();
        MyAudioActivity audios = Robolectric.buildActivity(MyAudioActivity.class, list).setup().get();
        RecyclerView rows = audios.findViewById(R.id.rv_audios);
        // Idling lets the list load before it is measured and laid out, so row 0 has a holder.
        shadowOf(Looper.getMainLooper()).idle();
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        TextView title = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_title);
        assertEquals("meeting", title.getText().toString());
    }

    @Test
    public void recordsAtHighQualityAsA44kStereoFile() throws Exception {
        // Written before launch so the recorder reads quality index 0 when the screen starts.
        SettingsStore.getInstance().prefs.edit().putInt("recorder_quality_index", 0).commit();
        RecorderActivity activity = launch(false);
        activity.findViewById(R.id.btn_recorder).performClick();
        assertTrue(activity.voiceRecorder.isRecording());
        recordUntil(activity, 1000);
        // The output file is taken before stopAndSave so it can be read afterwards.
        File out = activity.voiceRecorder.outputFile;
        activity.voiceRecorder.stopAndSave();
        flush();
        // WAV headers are little-endian: offset 22 holds the channel count and offset 24 the
        // sample rate.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        // One second at 44100 Hz, 2 channels and 2 bytes per sample is 176,400 bytes, plus the
        // 44-byte header.
        assertTrue(out.length() >= 44 + 44100 * 4);
    }

    @Test
    public void aRingingCallPausesTheScreensRecordingAndNoLaterOne() throws Exception {
        // The permission and pause_on_call are both set before launch, since the screen is
        // launched only after them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SettingsStore.getInstance().prefs.edit().putBoolean("pause_on_call", true).commit();
        RecorderActivity activity = launch(false);
        activity.findViewById(R.id.btn_recorder).performClick();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(activity.voiceRecorder.isRecording());
        // Ends the screen's recording, so the ringing below reaches a recorder no longer tied to
        // this screen.
        activity.finishRecording();
        flush();

        // A recording started from elsewhere afterwards is not the stopped screen's to pause.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        activity.voiceRecorder.togglePause();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(activity.voiceRecorder.isRecording());
        // Stops the recording started by togglePause so the test leaves nothing running.
        activity.voiceRecorder.stopAndSave();
        flush();
    }

    @Test
    public void textTabShowsTheFreePanelOrWithAnAccountQuotaAndPrices() throws Exception {
        RecorderActivity activity = launch(false);
        TabLayout tabs = activity.tabLayout;
        // Tab 1 without an account shows the free top panel and no price panel.
        tabs.selectTab(tabs.getTabAt(1));
        assertNotNull(activity.topPanel);
        assertNull(activity.pricePanel);
        activity.findViewById(R.id.ic_pro_more).performClick();
        assertEquals(ProfessionalActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Leaving and reselecting tab 1 after setting account, balance and offers makes the tab
        // rebuild its panels from them.
        tabs.selectTab(tabs.getTabAt(0));
        CloudService.getInstance().account = "user";
        // The assertions below expect this to show as "3 min", which is 180,000 counted as
        // milliseconds (3 × 60,000).
        CloudService.getInstance().balance = 180000;
        ProductDetail packet = new ProductDetail();
        packet.amount = 30;
        packet.price = "$1.99";
        BillingHelper.getInstance(activity).packetOffers.add(packet);
        tabs.selectTab(tabs.getTabAt(1));
        assertNull(activity.topPanel);
        assertEquals("10 min", activity.transcribeTimeText.getText().toString());
        assertEquals("3 min", ((TextView) activity.findViewById(R.id.tv_online_duration)).getText().toString());
        assertEquals("$1.99", ((TextView) activity.findViewById(R.id.tv_packet_price)).getText().toString());
    }
}
