/*
 * Runs the main recording screen on top of the shared VoiceRecorder: taps start, pause, mark and
 * stop a recording, and the recorder's callbacks (onResumed, onPaused, onStopped, onSampleRead,
 * onSegmentsReady) update the buttons, amplitude view and marker list. A fresh start checks the
 * battery, prepares speech recognition if its box is checked, and takes a call listener, battery
 * receiver and screen or wake lock; releaseRecordingLocks gives these back on stop, failure or
 * destroy. Stopping may open a rename dialog whose result waits in pendingName and pendingTag
 * until the segments arrive, while recognizer failures raised meanwhile wait in pendingState. On
 * creation the activity also offers recovery of an interrupted session and sends recording through
 * permission and privacy prompts.
 */
package com.solvavan.superrecorder.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.liuyun.record.R;
import com.superlab.billing.ProfessionalActivity;
import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.service.AudioRecorderService;
import com.solvavan.superrecorder.view.AmplitudeView;
import com.solvavan.superrecorder.view.LinearLayoutManagerWrapper;

import app.adapter.AudioListAdapter2;
import app.adapter.PointListAdapter;
import app.recorder.core.AnalyticsTracker;
import app.recorder.core.RecordManager;
import app.recorder.core.PrivacyPolicyGate;
import app.recorder.core.RecordingRecovery;
import app.core.StartupHelper;
import app.core.TranscriptionQuota;
import app.recorder.core.VoiceRecorder;
import app.audio.file.AudioFileEntry;
import app.audio.file.Marker;
import app.recognizer.CloudService;
import app.recognizer.RecognizerListener;
import app.recognizer.RecognizerManager;
import app.recognizer.ResultListener;
import app.recognizer.SpeechSource;
import app.dialog.BaseDialog;
import app.dialog.Callback;
import app.dialog.CustomButtonDialog;
import app.dialog.InsufficientBalanceDialog;
import app.dialog.MessageDialog;
import app.dialog.RenameTagDialog;
import app.dialog.TextInputDialog;
import app.listener.BatteryReceiver;
import app.listener.CallStateListener;
import app.listener.ItemTagCallback;
import app.listener.TabSelectedListener;
import app.recorder.audio.engine.AudioRecorder;
import app.recorder.audio.engine.RecordListener;
import app.recorder.audio.engine.RecordSegment;
import app.recorder.support.NotificationHelper;
import app.recorder.support.PermissionHelper;
import app.recorder.support.SettingsStore;
import app.ui.ButtonBinder;
import app.util.ViewUtils;
import lib.ads.AdManager;
import lib.billing.BillingListener;
import app.common.billing.BillingHelper;
import lib.billing.ProductDetail;
import lib.billing.Purchase;
import app.common.task.TaskHandler;
import lib.remote.RemoteService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecorderActivity extends BaseActivity implements View.OnClickListener, RecordListener,
        ResultListener, VoiceRecorder.RecordCallback, RecognizerListener, RecognizerManager.StateListener, BillingListener {

    /**
     * Shows voiceRecorder.buffer.texts; onTextInserted, onTextChanged and onTextCleared refresh
     * it.
     */
    public AudioListAdapter2 voiceTextAdapter;
    /**
     * Its selected state follows whether the recognizer is open (refreshSttSwitch), and it is
     * clickable only while setSttVisibility(true) is in effect.
     */
    public ImageView switchIcon;
    /**
     * Hidden in onResumed and shown again in onStopped; every use checks it for null.
     */
    public View topPanel;
    /**
     * When null, onProductsQueried and refreshQuotaViews return at once, so prices and quota are
     * shown only when the panel exists.
     */
    public View pricePanel;
    /**
     * Filled by refreshQuotaViews with the remaining transcription minutes or the no-limit text.
     */
    public TextView transcribeTimeText;
    public TextView balanceText;
    /**
     * Holds the latest recognizer error message; it is hidden when a fresh recording starts and in
     * onStopped.
     */
    public TextView sttStatusText;
    public ValueAnimator statusAnimator;
    public View[] themedViews;
    public int normalBgColor;
    public int inBoxBgColor;
    /**
     * Set the first time subscription prices are filled in, so later queries leave the panel
     * unchanged.
     */
    public boolean subsPriceShown;
    /**
     * Same one-time rule as subsPriceShown, for the packet price.
     */
    public boolean packetPriceShown;
    /**
     * Name chosen in the rename dialog; onSegmentsReady applies it to the saved entries and then
     * clears it.
     */
    public String pendingName;
    /**
     * Tag chosen in the rename dialog, applied and cleared together with pendingName.
     */
    public String pendingTag;
    /**
     * Created lazily at a fresh start and set back to null by releaseRecordingLocks, so each start
     * registers a receiver exactly once.
     */
    public BroadcastReceiver batteryReceiver;
    /**
     * Battery percentage read when recording is toggled while not recording; 100 if it can't be
     * read.
     */
    public int batteryLevel;
    /**
     * True when batteryLevel is at or below the recorder's low-power threshold.
     */
    public boolean lowPower;
    /**
     * While true, onStateChanged stores its state in pendingState instead of showing a dialog over
     * the rename dialog.
     */
    public boolean renameDialogShowing;
    public TextView durationText;
    public ImageView markButton;
    public ImageView actionButton;
    public ImageView recorderButton;
    public AmplitudeView amplitudeView;
    public RecyclerView pointList;
    /**
     * Built on voiceRecorder.buffer.marks, so it shows markers the recorder adds or deletes once
     * notified.
     */
    public PointListAdapter pointAdapter;
    /**
     * Bound to actionButton after the first saved recording; shows RecordManager.newCount and is
     * unbound in onDestroy.
     */
    public ButtonBinder badgeBinder;
    /**
     * Process-wide instance from getInstance, so a recording that is still active when the
     * activity is recreated keeps its buffer.
     */
    public VoiceRecorder voiceRecorder;
    public PermissionHelper permissionHelper;
    /**
     * Set only when pause on call is on but READ_PHONE_STATE is not granted; onSampleRead then
     * polls its call state on each sample.
     */
    public TelephonyManager telephonyManager;
    /**
     * Registered for call state changes when READ_PHONE_STATE is granted; unregistered and cleared
     * by releaseRecordingLocks.
     */
    public CallStateListener callStateListener;
    /**
     * Partial wake lock used when the keep-screen-on setting is off; created once and reused
     * across recordings.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Created by showPausedState to blink the record button; ended whenever recording resumes or
     * stops.
     */
    public ValueAnimator blinkAnimator;
    /**
     * Set when a record tap had to ask for permissions; onRequestPermissionsResult clears it and
     * starts recording once they are granted.
     */
    public boolean pendingStart;
    /**
     * Whether a marker was added in the current recording; reported by reportRecordEvent and reset
     * at each fresh start.
     */
    public boolean marked;
    /**
     * Whether the current recording was paused at least once; set in showPausedState, reset at
     * each fresh start.
     */
    public boolean paused;
    /**
     * Set true on every resume of the recorder and false when the recognizer reports state 3 or 4;
     * onSegmentsReady uses it to decide on quota charging.
     */
    public boolean sttWorking;
    public AppCompatCheckBox recognizerCheck;
    public View normalFrame;
    public View recognizerFrame;
    public TabLayout tabLayout;
    public RecyclerView voiceTextList;
    /**
     * -1 means no recognizer state is waiting for the rename dialog to close.
     */
    public int pendingState = -1;

    /**
     * Returns the controls to idle after a recording ends or fails: record enabled, marking
     * disabled, duration zero and the action button back to the files icon.
     */
    public final void resetViews() {
        recorderButton.setEnabled(true);
        markButton.setEnabled(false);
        amplitudeView.reset();
        durationText.setText(ViewUtils.formatDuration(0L));
        actionButton.setImageResource(R.drawable.ic_files);
        pointAdapter.notifyDataSetChanged();
        setSttVisibility(true);
        // Detaching here means recognizer failures after the recording no longer reach
        // onStateChanged until toggleRecord attaches the activity again.
        RecognizerManager.getInstance().stateListener = null;
    }

    /**
     * Starts, pauses or resumes through voiceRecorder.togglePause(); the battery check runs
     * whenever isRecording() is false, while recognizer preparation and lock setup run only when
     * the engine was inactive, that is for a fresh recording.
     */
    public final void toggleRecord() {
        if (!voiceRecorder.isRecording()) {
            BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
            int level;
            // A missing manager or a capacity of zero or less counts as 100, so an unreadable
            // battery never blocks recording; e.g. a reading of 0 becomes 100.
            if (batteryManager == null
                    || (level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)) <= 0) {
                level = 100;
            }
            batteryLevel = level;
            int currentLevel = batteryLevel;
            // At 1% or less the toast is shown and the method returns before togglePause, so
            // nothing starts.
            if (currentLevel <= 1) {
                ViewUtils.showToast(R.string.record_unable_power_low);
                return;
            }
            VoiceRecorder recorder = this.voiceRecorder;
            // Zero means the threshold has not been read yet, so getPowerLowThreshold runs only
            // once per recorder.
            if (recorder.powerLowThreshold == 0) {
                recorder.powerLowThreshold = recorder.getPowerLowThreshold();
            }
            // E.g. a threshold of 15 with a level of 12 sets lowPower to true; a level of 40 sets
            // it false.
            lowPower = currentLevel <= recorder.powerLowThreshold;
        }

        // Read before togglePause so the later block can tell whether this call began a fresh
        // recording.
        boolean isEngineActive = voiceRecorder.isEngineActive();
        if (!isEngineActive) {
            sttStatusText.setVisibility(View.GONE);
            // Recognition is prepared only when the user left the box checked; a failure below
            // never stops the recording from starting.
            if (recognizerCheck.isChecked()) {
                if (RecognizerManager.getInstance().canRecognize()) {
                    // With a ready recognizer, this activity receives its state changes through
                    // onStateChanged for this session.
                    RecognizerManager.getInstance().stateListener = this;
                } else if (RecognizerManager.getInstance().recognizerId == 1) {
                    // online recognizer could not be prepared
                    recognizerCheck.setButtonDrawable(R.drawable.ic_stt_error);
                    // In the online-recognizer branches below the box stays checked but shows the
                    // error icon, and the reason goes to both a toast and sttStatusText.
                    int errorMsg;
                    // A network type of -1 is treated as no connection.
                    if (ViewUtils.getNetworkType() == -1) {
                        errorMsg = R.string.net_error;
                        ViewUtils.showToast(errorMsg);
                        sttStatusText.setVisibility(View.VISIBLE);
                        sttStatusText.setText(errorMsg);
                    } else {
                        CloudService cloudService = CloudService.getInstance();
                        // A balance below 15000 is reported as insufficient; otherwise client,
                        // token and init() are checked in that order, and init() runs only when
                        // both client and token exist.
                        if (cloudService.getBalance() >= 15000L) {
                            if (cloudService.client == null || cloudService.token == null || !cloudService.init()) {
                                String msg = ViewUtils.getString(R.string.online_stt) + " "
                                        + ViewUtils.getString(R.string.init_fail);
                                ViewUtils.showToast((CharSequence) msg);
                                sttStatusText.setVisibility(View.VISIBLE);
                                sttStatusText.setText(msg);
                            }
                        } else {
                            errorMsg = R.string.balance_insufficient;
                            ViewUtils.showToast(errorMsg);
                            sttStatusText.setVisibility(View.VISIBLE);
                            sttStatusText.setText(errorMsg);
                        }
                    }
                } else {
                    // For any other recognizer that can't recognize, unchecking fires the check
                    // listener with false, which closes the recognizer.
                    recognizerCheck.setChecked(false);
                }
            }
        }

        // Runs for start, pause and resume alike; only the low-battery case above returns before
        // it.
        voiceRecorder.togglePause();

        // Setup below happens only for a fresh recording, so pausing and resuming never register
        // listeners or locks twice.
        if (!isEngineActive) {
            marked = false;
            paused = false;
            if (voiceRecorder.isPauseOnCall()) {
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    String[] phonePermission = {Manifest.permission.READ_PHONE_STATE};
                    // With the permission, a listener pushes call changes to onCallState; without
                    // it the manager is kept and polled from onSampleRead.
                    if (PermissionHelper.hasAllPermissions(permissionHelper.activity, phonePermission)) {
                        callStateListener = new CallStateListener(this);
                        manager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    } else {
                        // polled in onSampleRead instead
                        telephonyManager = manager;
                    }
                }
            }

            // The receiver object is created only if none exists; releaseRecordingLocks
            // unregisters it after each recording.
            IntentFilter filter = new IntentFilter();
            if (batteryReceiver == null) {
                batteryReceiver = new BatteryReceiver(this);
            }
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryReceiver, filter);
            // The lock-screen setting keeps the screen on with a window flag; otherwise a partial
            // wake lock keeps the CPU running with the screen off. releaseRecordingLocks undoes
            // both.
            if (SettingsStore.getInstance().isLockScreen()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getLocalClassName());
                    }
                }
                PowerManager.WakeLock lock = wakeLock;
                if (lock != null) {
                    // The Long.MAX_VALUE timeout means the lock is held until
                    // releaseRecordingLocks releases it.
                    lock.acquire(Long.MAX_VALUE);
                }
            }
        }
    }

    /**
     * Called with the segments written for a finished recording: charges or logs recognizer use,
     * applies a pending rename, may load an ad, updates the new-file badge and reports the event.
     */
    @Override
    public void onSegmentsReady(List<RecordSegment> segments, long timestamp) {
        // Views are reset even when no segment was written.
        resetViews();
        // With no segments nothing else runs, so no quota, rename, ad or event report happens.
        if (segments.size() == 0) {
            return;
        }
        // E.g. segments of 10000, 20000 and 5000 give a totalDuration of 35000, in the unit of
        // RecordSegment.duration.
        long totalDuration = 0L;
        for (RecordSegment segment : segments) {
            totalDuration += segment.duration;
        }
        // Recognizer 0 consumes local quota on the quota executor, off the UI thread; recognizer 1
        // only logs usage with the source title and sttWorking.
        if (recognizerCheck.isChecked() || !sttWorking) {
            if (RecognizerManager.getInstance().recognizerId == 0) {
                TranscriptionQuota quota = TranscriptionQuota.getInstance();
                long duration = totalDuration;
                quota.executor.execute(() -> quota.consume(timestamp, duration));
            } else if (RecognizerManager.getInstance().recognizerId == 1) {
                SpeechSource source = RecognizerManager.getInstance().getRecognizer();
                AnalyticsTracker.getInstance().logSttUsage(source.getTitle(), totalDuration, sttWorking);
            }
        }
        RecordManager fileManager = RecordManager.getInstance();
        // Renaming applies only when the file manager holds an entry at the last segment index.
        // Each entry's name has the first segment's base name swapped for pendingName. The save
        // toast shows success if at least one rename worked.
        if ((pendingName != null || pendingTag != null) && fileManager.getRecord(segments.size() - 1) != null) {
            String baseName = ViewUtils.stripExtension(segments.get(0).file.getPath());
            boolean renamed = false;
            // Entries are looked up by segment index, 0 to size - 1, in the file manager.
            for (int index = 0; index < segments.size(); index++) {
                AudioFileEntry entry = RecordManager.getInstance().getRecord(index);
                if (entry != null && RecordManager.getInstance().editRecord(index,
                        entry.getName().replace(baseName, pendingName), pendingTag)) {
                    renamed = true;
                }
            }
            ViewUtils.showToast(renamed ? R.string.save_success : R.string.dialog_rename_fail);
        }
        // initRemoteService is passed as a callback to the ad load, and the result listener clears
        // itself after the first result it logs.
        if (SettingsStore.getInstance().isAdEnabled()) {
            AdManager.getInstance().load(this, App.config.getAdUnitId(), this::initRemoteService, App.config.getAppId());
            AdManager.getInstance().resultListener = (code, shown, value) -> {
                AnalyticsTracker.getInstance().logAdResult(code, shown, value);
                AdManager.getInstance().resultListener = null;
            };
        }
        // The badge is bound lazily, on the first recording saved while this activity exists.
        if (badgeBinder == null) {
            badgeBinder = new ButtonBinder();
            badgeBinder.bind(actionButton);
        }
        badgeBinder.setCount(fileManager.newCount);
        // The event is reported with the path of the first segment.
        reportRecordEvent(true, segments.get(0).file.getPath());
        refreshQuotaViews();
        // Cleared last so the next recording does not pick up an old name or tag.
        pendingName = null;
        pendingTag = null;
    }

    /**
     * Called each time recording runs, at start or after a pause: hides the panels, enables
     * marking, locks the recognizer controls and stops the blinking.
     */
    @Override
    public void onResumed() {
        sttWorking = true;
        if (topPanel != null) {
            topPanel.setVisibility(View.GONE);
        }
        if (pricePanel != null) {
            pricePanel.setVisibility(View.GONE);
        }
        markButton.setEnabled(true);
        // Disabling the recognizer box keeps the recognizer from changing mid-recording; the tabs
        // hide only when the box is unchecked.
        setSttVisibility(false);
        amplitudeView.start();
        if (blinkAnimator != null) {
            // end() jumps to the final value 1.0, so the update listener leaves the record button
            // fully opaque.
            blinkAnimator.end();
        }
        recorderButton.setImageResource(R.drawable.ic_pause);
        actionButton.setImageResource(R.drawable.shape_stop);
        AnalyticsTracker.getInstance().logMainAction("start");
    }

    /**
     * Handles recognizer failure states: 1 insufficient balance, 2 account problem with a feedback
     * option, 3 and 4 network or initialization errors; each shows a dialog and repeats the
     * message in sttStatusText.
     */
    @Override
    public void onStateChanged(int state) {
        if (renameDialogShowing) {
            // handled once the rename dialog is dismissed
            pendingState = state;
            return;
        }
        pendingState = -1;
        // Does nothing before onCreate has looked up the views.
        if (recognizerCheck == null) {
            return;
        }

        // Every state, including ones that fall to default, unchecks the box and shows the error
        // icon before the switch.
        recognizerCheck.setChecked(false);
        recognizerCheck.setButtonDrawable(R.drawable.ic_stt_error);
        switch (state) {
            case 1:
                showDialog(new InsufficientBalanceDialog(this).buildDialog());
                sttStatusText.setVisibility(View.VISIBLE);
                sttStatusText.setText(R.string.balance_insufficient);
                break;
            case 2: {
                CustomButtonDialog dialog = new CustomButtonDialog(this, R.string.user_abnormal);
                dialog.positiveTextRes = R.string.feedback;
                dialog.callback = new Callback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        Activity activity = RecorderActivity.this;
                        try {
                            // If no app handles the mailto intent, startActivity throws and the
                            // address is copied to the clipboard instead.
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:".concat(ViewUtils.getString(R.string.email))));
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            ViewUtils.copyToClipboard("email", ViewUtils.getString(R.string.email));
                            ViewUtils.showToast("copy");
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                showDialog(dialog.buildDialog());
                sttStatusText.setVisibility(View.VISIBLE);
                sttStatusText.setText(R.string.user_abnormal);
                break;
            }
            case 3:
            case 4:
                // A network type of -1 means no connection, so only the network error is shown;
                // otherwise the message combines the init failure and network text.
                if (ViewUtils.getNetworkType() == -1) {
                    showDialog(new MessageDialog(this, R.string.net_error).buildDialog());
                    sttStatusText.setVisibility(View.VISIBLE);
                    sttStatusText.setText(R.string.net_error);
                } else {
                    String msg = ViewUtils.getString(R.string.online_stt) + " "
                            + ViewUtils.getString(R.string.init_fail) + "\n"
                            + ViewUtils.getString(R.string.net_error);
                    showDialog(new MessageDialog(this, msg).buildDialog());
                    sttStatusText.setVisibility(View.VISIBLE);
                    sttStatusText.setText(msg);
                }
                // Only states 3 and 4 clear sttWorking, which onSegmentsReady reads when deciding
                // whether to charge quota.
                sttWorking = false;
                break;
            default:
                break;
        }
    }

    /**
     * Only a ringing phone acts: an active engine that is not already paused is paused; nothing
     * resumes it when the call ends.
     */
    public final void onCallState(int state) {
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            VoiceRecorder recorder = this.voiceRecorder;
            if (recorder.isEngineActive()) {
                AudioRecorder engine = recorder.engine;
                if (!engine.paused) {
                    engine.pause();
                }
            }
        }
    }

    /**
     * While the engine is active, asks to save, cancel or give up; save calls stopRecorder(false),
     * so a rename dialog shown then has no give-up button.
     */
    @Override
    public void onBackPressed() {
        if (voiceRecorder.isEngineActive()) {
            new AlertDialog.Builder(this).setMessage(R.string.stop_recorder_desc)
                    .setPositiveButton(R.string.save, (dialog, which) -> stopRecorder(false))
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .setNeutralButton(R.string.give_up, (dialog, which) -> voiceRecorder.discardRecording())
                    .show();
        } else {
            // When idle, goes to the home screen instead of finishing, so the activity stays
            // alive; if no home activity can be started, the default back action runs.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } catch (Exception e) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Dispatches the screen's taps; branches that open another screen break to the shared
     * startActivity at the end, the rest return.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_action:
                // The action button stops and saves during a recording and opens the file list
                // otherwise.
                if (voiceRecorder.isEngineActive()) {
                    stopRecorder(true);
                    return;
                }
                intent = new Intent(this, MyAudioActivity.class);
                break;
            case R.id.btn_mark: {
                VoiceRecorder recorder = this.voiceRecorder;
                int position;
                if (recorder.isEngineActive()) {
                    long time = recorder.engine.getPosition();
                    VoiceRecorder.SampleBuffer cache = recorder.buffer;
                    // marks closer than a second to the previous one are ignored
                    if (time - cache.lastMarkTime > 1000L
                            && cache.marks.add(new Marker(time, "" + (++cache.markCount)))) {
                        recorder.buffer.lastMarkTime = time;
                        TaskHandler.send(recorder, 1, (int) time, 0, null);
                        // The new marker's position is taken as the last index of marks.
                        position = recorder.buffer.marks.size() - 1;
                    } else {
                        position = -1;
                    }
                } else {
                    position = -1;
                }
                // Scrolling, analytics and the marked flag apply only when a marker was actually
                // added.
                if (position >= 0) {
                    pointAdapter.notifyItemInserted(position);
                    // 滚动到标记项
                    pointList.scrollToPosition(position);
                    AnalyticsTracker.getInstance().logMainAction("mark");
                    marked = true;
                }
                return;
            }
            case R.id.btn_recorder:
                // A true return is treated as permissions already held and records at once;
                // otherwise a request is made with code 2020 and recording waits for its result.
                if (permissionHelper.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2020)) {
                    toggleRecord();
                    return;
                }
                // resumed after the permission request
                pendingStart = true;
                return;
            case R.id.ic_pro_more:
            case R.id.ll_pro_more:
                ProfessionalActivity.start(this);
                return;
            case R.id.ic_setting:
                intent = new Intent(this, SettingActivity.class);
                break;
            case R.id.ic_switch:
                intent = new Intent(this, STTModelActivity.class);
                break;
            case R.id.ll_packet_more:
                PacketActivity.start(this);
                return;
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * Binds the views, attaches to the shared recorder and recognizer, offers recovery of an
     * interrupted session, then runs startup and privacy steps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        durationText = (TextView) findViewById(R.id.tv_duration);
        markButton = (ImageView) findViewById(R.id.btn_mark);
        actionButton = (ImageView) findViewById(R.id.btn_action);
        recorderButton = (ImageView) findViewById(R.id.btn_recorder);
        amplitudeView = (AmplitudeView) findViewById(R.id.amplitudeView);
        pointList = (RecyclerView) findViewById(R.id.rv_points);
        markButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        recorderButton.setOnClickListener(this);
        findViewById(R.id.ic_setting).setOnClickListener(this);
        // The amplitude view's level range is capped at 160 here.
        amplitudeView.setMaxLevel((short) 160);
        markButton.setEnabled(false);
        voiceRecorder = VoiceRecorder.getInstance();
        // The buffer is cleared only when no recording is active, so returning to a running
        // session keeps its markers and text.
        if (!voiceRecorder.isEngineActive()) {
            voiceRecorder.buffer.clearBuffer();
        }
        // Removed together with all other recorder listeners in onDestroy.
        voiceRecorder.listeners.add(this);

        LinearLayoutManager layoutManager = new LinearLayoutManagerWrapper(this);
        // Stacking from the end keeps the newest markers at the bottom of the list.
        layoutManager.setStackFromEnd(true);
        pointList.setLayoutManager(layoutManager);
        pointList.setAdapter(pointAdapter = new PointListAdapter(this, voiceRecorder.buffer.marks));
        // Type 1 deletes the marker and type 2 opens a rename dialog for its label;
        // notifyItemRangeChanged after a removal refreshes the rows that moved up. The listener
        // returns true for every type.
        pointAdapter.listener = (position, type) -> {
            if (type == 1) {
                voiceRecorder.deleteMark(position);
                PointListAdapter adapter = this.pointAdapter;
                adapter.notifyItemRemoved(position);
                adapter.notifyItemRangeChanged(position, adapter.getItemCount());
            } else if (type == 2) {
                BaseDialog dialog = new TextInputDialog(this, ViewUtils.getString(R.string.rename_title),
                        voiceRecorder.buffer.marks.get(position).getLabel());
                dialog.callback = new ItemTagCallback(this, position);
                dialog.show();
            }
            return true;
        };

        sttStatusText = (TextView) findViewById(R.id.tv_stt_status_msg);
        switchIcon = (ImageView) findViewById(R.id.ic_switch);
        recognizerCheck = (AppCompatCheckBox) findViewById(R.id.check_recognizer);
        normalFrame = findViewById(R.id.fl_normal);
        recognizerFrame = findViewById(R.id.fl_recognizer);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        voiceTextList = (RecyclerView) recognizerFrame.findViewById(R.id.rv_voice_text);
        // The adapter shares the recorder's text list, so the recognizer callbacks only need to
        // notify it.
        voiceTextAdapter = new AudioListAdapter2(voiceRecorder.buffer.texts, false);
        voiceTextList.setLayoutManager(new LinearLayoutManagerWrapper(this));
        voiceTextList.setAdapter(voiceTextAdapter);
        normalBgColor = getResources().getColor(R.color.colorNormalBg);
        inBoxBgColor = getResources().getColor(R.color.colorInBoxBg3);
        themedViews = new View[]{findViewById(R.id.fl_content), tabLayout, findViewById(R.id.fl_bottom)};
        tabLayout.addOnTabSelectedListener(new TabSelectedListener(this));
        // Calling setChecked(false) inside this listener fires the listener again with checked
        // false, so RecognizerManager.setOpen(false) still runs. A model that cannot recognize
        // yet gets startRecognition() and stays unchecked until refreshSttSwitch checks the box again.
        recognizerCheck.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                if (RecognizerManager.getInstance().getRecognizer() == null) {
                    recognizerCheck.setChecked(false);
                    if (!voiceRecorder.isEngineActive()) {
                        startActivity(new Intent(this, STTModelActivity.class));
                    }
                    return;
                }
                if (!RecognizerManager.getInstance().canRecognize()) {
                    RecognizerManager.getInstance().startRecognition(this);
                    recognizerCheck.setChecked(false);
                    return;
                }
            }
            RecognizerManager.getInstance().setOpen(checked);
        });
        // A long press opens the model screen only while no recording is active.
        recognizerCheck.setOnLongClickListener(view -> {
            if (!voiceRecorder.isEngineActive()) {
                startActivity(new Intent(this, STTModelActivity.class));
            }
            return true;
        });
        // Starts with the recognizer controls enabled and the tabs shown.
        setSttVisibility(true);
        RecognizerManager.getInstance().addResultListener(this);
        // A model change re-syncs the box, label and icon through refreshSttSwitch.
        RecognizerManager.getInstance().setModelChangeListener(this::refreshSttSwitch);
        voiceRecorder.stateListeners.add(this);
        switchIcon.setOnClickListener(this);
        refreshSttSwitch();
        // Created before the recovery object, whose callback may reach onClick and so this helper.
        permissionHelper = new PermissionHelper(this);

        // The recovery callback handles an autoRecorder request from the launching intent.
        RecordingRecovery recovery = new RecordingRecovery(this, () -> handleAutoRecord(getIntent()));
        if (!voiceRecorder.isEngineActive()) {
            // recordings left over from an interrupted session, stored as "path&&start&&duration" joined by ",,"
            String content = ViewUtils.readText(new File(RecordingRecovery.recoveryFilePath));
            ArrayList<RecordSegment> segments = null;
            if (!TextUtils.isEmpty(content)) {
                // E.g. "a.m4a&&0&&5000,,b.m4a&&5000&&3000" yields two segments when both files
                // exist.
                String[] entries = content.split(",,");
                if (entries.length != 0) {
                    segments = new ArrayList<>();
                    for (String entry : entries) {
                        String[] parts = entry.split("&&");
                        // Entries without exactly three parts are skipped, unparsable numbers
                        // print a stack trace and skip the entry, and entries whose file is
                        // missing are dropped.
                        if (parts.length == 3) {
                            String path = parts[0];
                            try {
                                long start = Long.parseLong(parts[1]);
                                long duration = Long.parseLong(parts[2]);
                                File file = new File(path);
                                if (file.exists()) {
                                    RecordSegment segment = new RecordSegment();
                                    segment.file = file;
                                    segment.start = start;
                                    segment.duration = duration;
                                    segments.add(segment);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            recovery.segments = segments;
            ArrayList<RecordSegment> restored = recovery.segments;
            // With nothing restorable the recovery data is discarded; otherwise a dialog that
            // can't be cancelled offers to retrieve or discard the segments.
            if (restored == null || restored.size() == 0) {
                recovery.discard();
            } else {
                BaseActivity owner = recovery.activity;
                // No dialog is shown when the recovery object has no activity.
                if (owner != null) {
                    AlertDialog dialog = new AlertDialog.Builder(owner).setMessage(R.string.tip_interrupt_file)
                            .setNegativeButton(R.string.dialog_cancel, recovery::onDiscard)
                            .setPositiveButton(R.string.dialog_retrieve, recovery::onRetrieve)
                            .setCancelable(false).create();
                    recovery.activity.showDialog(dialog);
                }
            }
        }

        new StartupHelper().start(this, false);

        PrivacyPolicyGate.showPrivacyIfNeeded(this, () -> {
            // Already granted, no result comes: the recordings list starts loading here instead.
            if (permissionHelper.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2020)) {
                RecordManager.getInstance();
            }
        });

        RecognizerManager.getInstance().listeners.add(this);
    }

    /**
     * Releases the engine even when a recording is running, clears every listener list on the
     * shared recorder, not only this activity's, and detaches this activity from the ad,
     * recognizer and billing singletons.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        VoiceRecorder recorder = this.voiceRecorder;
        AudioRecorder engine = recorder.engine;
        if (engine != null) {
            engine.release();
        }
        recorder.listeners.clear();
        recorder.stateListeners.clear();
        if (badgeBinder != null) {
            badgeBinder.unbind(actionButton);
        }
        if (blinkAnimator != null) {
            blinkAnimator.end();
        }
        releaseRecordingLocks();
        AdManager.getInstance().resultListener = null;
        RecognizerManager.getInstance().removeResultListener(this);
        RecognizerManager.getInstance().setModelChangeListener(null);
        RecognizerManager.getInstance().stateListener = null;
        BillingHelper.getInstance((Context) this).removeListener(this);
    }

    /**
     * Request code 2020 is the one used by both permission requests in onCreate and onClick.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2020) {
            String[] required = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // With all three permissions, the singletons are created after the privacy prompt and
            // a recording waiting on pendingStart starts.
            if (PermissionHelper.hasAllPermissions(permissionHelper.activity, required)) {
                PrivacyPolicyGate.showPrivacyIfNeeded(this, () -> {
                    RecognizerManager.getInstance();
                    RecordManager.getInstance();
                    TranscriptionQuota.getInstance();
                    if (pendingStart) {
                        pendingStart = false;
                        toggleRecord();
                    }
                });
            } else {
                CharSequence text = getResources().getText(R.string.tip_permission);
                BaseDialog dialog = new CustomButtonDialog(this, text);
                dialog.callback = new Callback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // After the explanation dialog, a true result from ensurePermissions leads
                        // to a new request using the helper's stored request code.
                        if (RecorderActivity.getPermissionHelper(RecorderActivity.this).ensurePermissions(required)) {
                            PermissionHelper helper = RecorderActivity.getPermissionHelper(RecorderActivity.this);
                            ActivityCompat.requestPermissions(helper.activity, required, helper.requestCode);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                dialog.show();
            }
        }
    }

    /**
     * Refreshes the new-file badge and quota; if recording is running and the service is needed,
     * the service is sent action 4, paired with action 1 sent in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (badgeBinder != null) {
            badgeBinder.setCount(RecordManager.getInstance().newCount);
        }
        if (voiceRecorder != null) {
            // onStart runs on the UI thread, so runOnUiThread runs this block right away rather
            // than posting it.
            runOnUiThread(() -> {
                if (voiceRecorder.isEngineActive() && NotificationHelper.isNeedStartService(this)) {
                    try {
                        Intent intent = new Intent(this, AudioRecorderService.class);
                        intent.putExtra("action_key", 4);
                        startService(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        refreshQuotaViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        VoiceRecorder recorder = this.voiceRecorder;
        if (recorder != null && recorder.isEngineActive() && NotificationHelper.isNeedStartService(this)) {
            // The recorder's notification helper is created before the service is started with
            // action 1.
            if (recorder.notificationHelper == null) {
                recorder.notificationHelper = new NotificationHelper();
            }
            Intent intent = new Intent(this, AudioRecorderService.class);
            intent.putExtra("action_key", 1);
            startService(intent);
        }
    }

    /**
     * Called when the recorder has fully stopped: shows the paused look, brings the panels back
     * and releases the locks; the record button stays disabled until resetViews enables it.
     */
    @Override
    public void onStopped() {
        // showPausedState also logs a pause action and sets paused before the stop action is
        // logged.
        showPausedState();
        if (topPanel != null) {
            topPanel.setVisibility(View.VISIBLE);
        }
        if (pricePanel != null) {
            pricePanel.setVisibility(View.VISIBLE);
        }
        sttStatusText.setVisibility(View.GONE);
        recorderButton.setEnabled(false);
        if (blinkAnimator != null) {
            blinkAnimator.end();
        }
        releaseRecordingLocks();
        AnalyticsTracker.getInstance().logMainAction("stop");
    }

    /**
     * Runs after an ad load; sets up the remote service with the app's keys and the device id,
     * then starts its check.
     */
    public final void initRemoteService() {
        RemoteService.getInstance().init(this, "https://api.service.example", "your_app_id",
                App.instance.getVersionName(), ViewUtils.getDeviceId(this), App.config.getAppKey(),
                App.config.getAppId(), App.config.getAppSecret());
        RemoteService.getInstance().userId = ViewUtils.getDeviceId(this);
        RemoteService.getInstance().check(this);
    }

    /**
     * Makes the box, its label, icon and switchIcon follow recognizerOpen. setChecked here fires
     * the check listener from onCreate only when the checked state actually changes.
     */
    public final void refreshSttSwitch() {
        if (RecognizerManager.getInstance().recognizerOpen) {
            SpeechSource source = RecognizerManager.getInstance().getRecognizer();
            if (source != null) {
                recognizerCheck.setText(source.getTitle());
            }
            switchIcon.setSelected(true);
            recognizerCheck.setChecked(true);
            if (source != null) {
                // Online sources get the online icon and all others the offline one; with no
                // source the label and icon are left unchanged.
                recognizerCheck.setButtonDrawable(source.isOnline() ? R.drawable.ic_stt_online
                        : R.drawable.ic_stt_offline);
            }
        } else {
            recognizerCheck.setText(R.string.turn_off);
            switchIcon.setSelected(false);
            recognizerCheck.setChecked(false);
            // A null drawable removes the box's button image while the recognizer is off.
            recognizerCheck.setButtonDrawable(null);
        }
    }

    /**
     * Shows the paused look; the first pause with the online recognizer (id 1) open also shows a
     * one-time explanation, remembered in preferences.
     */
    @Override
    public void onPaused() {
        showPausedState();
        if (RecognizerManager.getInstance().recognizerOpen && RecognizerManager.getInstance().recognizerId == 1
                && SettingsStore.getInstance().prefs.getBoolean("online_stt_first_pause", true)) {
            showDialog(new MessageDialog(this, R.string.stt_packet_description7).buildDialog());
            // The key defaults to true, so the dialog appears once per install until this write.
            SettingsStore.getInstance().prefs.edit().putBoolean("online_stt_first_pause", false).apply();
        }
    }

    public final void stopRecorder(boolean isUserStop) {
        // With rename on stop enabled, the recorder keeps running until the dialog returns a
        // result. The result sets pendingName and pendingTag for onSegmentsReady to apply.
        if (SettingsStore.getInstance().isPopRename()) {
            File outputFile = voiceRecorder.outputFile;
            String fileName;
            // With no output file the rename step is skipped and the recording is saved at once.
            if (outputFile == null) {
                fileName = null;
            } else {
                fileName = outputFile.getName();
            }
            if (fileName != null) {
                RenameTagDialog dialog = new RenameTagDialog(this, null, ViewUtils.stripExtension(fileName));
                // Only a stop from the action button gets a give-up button that discards the
                // recording.
                if (isUserStop) {
                    DialogInterface.OnClickListener listener = (di, which) -> voiceRecorder.discardRecording();
                    dialog.neutralTextRes = R.string.give_up;
                    dialog.neutralListener = listener;
                }
                // On dismissal the flag is cleared and any recognizer state held back meanwhile is
                // shown.
                DialogInterface.OnDismissListener listener = di -> {
                    renameDialogShowing = false;
                    int state = pendingState;
                    if (state != -1) {
                        onStateChanged(state);
                        pendingState = -1;
                    }
                };
                if (dialog.dismissListeners == null) {
                    dialog.dismissListeners = new ArrayList<>();
                }
                dialog.dismissListeners.add(listener);
                // Only a result saves; onCancel does nothing, so a cancelled dialog leaves the
                // recorder running.
                dialog.callback = new Callback<String[]>() {
                    @Override
                    public void onResult(String[] result) {
                        RecorderActivity activity = RecorderActivity.this;
                        activity.pendingName = result[0];
                        activity.pendingTag = result[1];
                        RecorderActivity.saveRecording(activity);
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                dialog.show();
                // Set after show() so onStateChanged defers states only while the dialog is open.
                renameDialogShowing = true;
                return;
            }
        }
        finishRecording();
    }

    /**
     * Called when the recorder reports a failure: resets the controls and reports a failed event
     * with the resolved output path.
     */
    @Override
    public void onStatusChanged(int code, String message) {
        resetViews();
        // A failed engine reports no stop, so the locks taken at start are released here.
        releaseRecordingLocks();
        VoiceRecorder recorder = this.voiceRecorder;
        reportRecordEvent(false, recorder.resolvePath(recorder.getOutput()));
    }

    /**
     * Fills the price panel once per kind: the first subscription is the base, and the first one
     * with a non-empty offerId is the offer shown with its period count, price and saving.
     */
    @Override
    public void onProductsQueried(List<ProductDetail> subscriptions, List<ProductDetail> packets) {
        if (pricePanel == null) {
            return;
        }
        if (!subsPriceShown && !subscriptions.isEmpty()) {
            subsPriceShown = true;
            ProductDetail base = subscriptions.get(0);
            ProductDetail offer = null;
            for (ProductDetail item : subscriptions) {
                if (!TextUtils.isEmpty(item.offerId)) {
                    offer = item;
                    break;
                }
            }
            if (offer != null) {
                String months = offer.amount + " " + ViewUtils.getString(R.string.period_units);
                ((TextView) pricePanel.findViewById(R.id.tv_pro_months)).setText(months);
                ((TextView) pricePanel.findViewById(R.id.tv_pro_price)).setText(offer.price);
                // price per period compared with the first subscription
                offer.discount = (float) offer.priceMicros / (base.priceMicros * offer.amount);
                float discount = offer.discount;
                // A discount of exactly 1.0 means no saving, so the saving text is left unchanged.
                if (discount != 1.0F) {
                    ((TextView) pricePanel.findViewById(R.id.tv_pro_save))
                            .setText(String.format(ViewUtils.getString(R.string.subs_discount_description),
                                    Integer.valueOf((int) ((1.0F - discount) * 100.0F))));
                }
            }
        }
        if (!packetPriceShown && !packets.isEmpty()) {
            packetPriceShown = true;
            for (ProductDetail item : packets) {
                // Only the first packet with an amount of 30 is shown; the return skips the rest.
                if (item.amount == 30) {
                    String duration = item.amount + " " + ViewUtils.getString(R.string.minutes);
                    ((TextView) pricePanel.findViewById(R.id.tv_packet_duration)).setText(duration);
                    ((TextView) pricePanel.findViewById(R.id.tv_packet_price)).setText(item.price);
                    return;
                }
            }
        }
    }

    /**
     * Lets the rename dialog's callback finish the recording on the activity it captured.
     */
    public static void saveRecording(RecorderActivity activity) {
        activity.finishRecording();
    }

    /**
     * Lets the permission dialog's callback reach the activity's helper.
     */
    public static PermissionHelper getPermissionHelper(RecorderActivity activity) {
        return activity.permissionHelper;
    }

    /**
     * Stops and saves the recording, then gives back the call, battery, screen and wake locks
     * right away.
     */
    public final void finishRecording() {
        voiceRecorder.stopAndSave();
        releaseRecordingLocks();
    }

    /**
     * Each step checks its own state, so calling it again after a release only clears the window
     * flag again; it runs from finishRecording, onStopped, onStatusChanged and onDestroy.
     */
    public void releaseRecordingLocks() {
        telephonyManager = null;
        if (callStateListener != null) {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            manager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            callStateListener = null;
        }
        BroadcastReceiver receiver = batteryReceiver;
        // Nulling the field after unregistering avoids a second unregisterReceiver, which throws
        // for a receiver that is not registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
            batteryReceiver = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager.WakeLock lock = wakeLock;
        // release() on a wake lock that is not held throws, hence the isHeld check.
        if (lock != null && lock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onPurchased(Purchase purchase) {
    }

    @Override
    public void onSpeechSourceChanged(SpeechSource source) {
        refreshSttSwitch();
    }

    @Override
    public void onTextReceived(String text) {
    }

    /**
     * Runs on each recorder sample: updates the level and duration, and polls the call state when
     * no call listener could be registered.
     */
    @Override
    public void onSampleRead(short level, long duration, long size) {
        amplitudeView.setLevel(level);
        durationText.setText(ViewUtils.formatDuration(duration));
        TelephonyManager manager = this.telephonyManager;
        if (manager != null) {
            onCallState(manager.getCallState());
        }
    }

    /**
     * true enables the recognizer controls and shows the tabs; false disables them and, only if
     * the box is unchecked, selects the first tab and hides the tabs, so an active recognizer
     * keeps its tabs during recording.
     */
    public final void setSttVisibility(boolean visible) {
        recognizerCheck.setEnabled(visible);
        switchIcon.setClickable(visible);

        if (visible) {
            tabLayout.setVisibility(View.VISIBLE);
        } else if (!recognizerCheck.isChecked()) {
            tabLayout.selectTab(tabLayout.getTabAt(0));
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the mic source and quality indexes to labels, with "unKnow" for indexes past the list,
     * and joins the recorder params with a trailing "&", e.g. {44100, 2} becomes "44100&2&".
     */
    public final void reportRecordEvent(boolean success, String path) {
        String[] names = new String[] {"Default", "Bottom", "Top"};
        int micSource = SettingsStore.getInstance().getMicSourceIndex();
        String strMicSource = micSource < names.length ? names[micSource] : "unKnow";
        String[] qualities = new String[] {"High", "Standard", "Customize"};
        int recorderQuality = SettingsStore.getInstance().getRecorderQualityIndex();
        String strRecorderQuality = recorderQuality < qualities.length ? qualities[recorderQuality] : "unKnow";
        int[] params = SettingsStore.getInstance().getRecorderParams();
        StringBuilder paramsSb = new StringBuilder();
        for (int param : params) {
            paramsSb.append(param);
            paramsSb.append("&");
        }
        AnalyticsTracker.getInstance().logMainRecorder(marked, paused, path,
                voiceRecorder.isPauseOnCall(), SettingsStore.getInstance().isLockScreen(),
                SettingsStore.getInstance().isPopRename(), strMicSource, strRecorderQuality,
                paramsSb.toString(), success);
    }

    @Override
    public void onOpen() {
        refreshSttSwitch();
    }

    @Override
    public void onTextChanged(int position) {
        voiceTextAdapter.notifyItemChanged(position);
        voiceTextList.scrollToPosition(position);
    }

    @Override
    public void onPurchasesQueried(List<Purchase> subscriptions, List<Purchase> packets) {
    }

    /**
     * An autoRecorder extra toggles recording: an active one is stopped and saved without the
     * rename dialog, otherwise a record tap is simulated so the permission flow still applies.
     */
    public final void handleAutoRecord(Intent intent) {
        if (intent != null && intent.getBooleanExtra("autoRecorder", false)) {
            if (voiceRecorder.isEngineActive()) {
                finishRecording();
            } else {
                onClick(recorderButton);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> subscriptions, List<Purchase> packets) {
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onTextInserted(int position) {
        voiceTextAdapter.notifyItemInserted(position);
        voiceTextList.scrollToPosition(position);
    }

    @Override
    public void onClose() {
        refreshSttSwitch();
    }

    @Override
    public void onTextCleared() {
        voiceTextAdapter.notifyDataSetChanged();
    }

    /**
     * A successful sign-in result checks the box again, which runs the check listener and may open
     * the recognizer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (SignActivity.parseSignResult(requestCode, resultCode, data) != null) {
            recognizerCheck.setChecked(true);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleAutoRecord(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        AdManager.getInstance().onResume(this);
    }

    @Override
    public boolean isSubPage() {
        return false;
    }

    /**
     * Pauses the amplitude view and blinks the record button, fading its alpha from 0 to 1 every
     * second without end; the animator is built once and reused.
     */
    public final void showPausedState() {
        amplitudeView.pause();
        if (blinkAnimator == null) {
            blinkAnimator = new ValueAnimator();
            blinkAnimator.setFloatValues(0.0F, 1.0F);
            blinkAnimator.setDuration(1000L);
            blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
            blinkAnimator.addUpdateListener(animation ->
                    recorderButton.setAlpha(((Float) animation.getAnimatedValue()).floatValue()));
        }
        blinkAnimator.start();
        recorderButton.setImageResource(R.drawable.shape_start);
        AnalyticsTracker.getInstance().logMainAction("pause");
        // Also set by onStopped through this method, so every recording that reaches a stop
        // reports paused as true.
        paused = true;
    }

    /**
     * Shows the remaining transcription time and the cloud balance text when the price panel
     * exists.
     */
    public final void refreshQuotaViews() {
        if (pricePanel == null) {
            return;
        }
        long remaining = TranscriptionQuota.getInstance().getRemaining();
        // Long.MAX_VALUE stands for no limit and shows the no-limit text.
        if (remaining == Long.MAX_VALUE) {
            transcribeTimeText.setText(ViewUtils.getString(R.string.transcribe_text_no_limit));
        } else {
            // The remaining amount is divided by 60 and rounded up, e.g. 61 gives 2 and 120 gives
            // 2.
            String minutes = (int) Math.ceil(remaining / 60.0) + " " + ViewUtils.getString(R.string.minutes);
            transcribeTimeText.setText(minutes);
        }
        balanceText.setText(CloudService.getInstance().getBalanceText());
    }
}
