/*
 * Builds the recorder's settings screen. onCreate binds each SettingsItemView, loads its current
 * value from VoiceRecorder and SettingsStore, and builds one SortOptions for each multi-choice
 * setting so that a SortDialog can edit it. onClick routes every tap by view id. A tap either
 * flips a switch and saves it at once, or opens a SortDialog whose callback writes the chosen
 * index to the shared prefs and refreshes the item's text. onStart refreshes values that other
 * screens can change. applyLanguage saves a new language and restarts the app's task, and the
 * RateManager listener set for rate-us is cleared again in onDestroy.
 */
package com.solvavan.superrecorder.activity;

import android.content.Intent;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import app.util.ViewUtils;

import com.dotacamp.ratelib.RateDialogActivity;
import com.liuyun.record.R;
import com.superlab.billing.ProfessionalActivity;
import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.MainActivity;
import com.solvavan.superrecorder.view.SettingsItemView;

import app.rating.manager.RateListener;
import app.rating.manager.RateManager;
import app.recorder.core.AnalyticsTracker;
import app.recorder.core.PrivacyPolicyGate;
import app.recorder.main.core.UpgradeHelper;
import app.recorder.core.VoiceRecorder;
import app.recognizer.CloudService;
import app.recognizer.RecognizerManager;
import app.recognizer.SpeechSource;
import app.soundchange.SoundChangeItem;
import app.soundchange.SoundChangeManager;
import app.dialog.AudioSettingsDialog;
import app.recorder.main.dialog.choice.SortDialog;
import app.recorder.main.dialog.choice.SortOptions;
import app.recorder.main.language.LanguageManager;
import app.recorder.support.SettingsStore;
import app.support.feedback.FeedbackManager;

import java.io.File;
import java.util.List;

/**
 * Implements RateListener so the rating flow started from the rate-us item can report its result
 * through onRated.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, RateListener {

    public SettingsItemView callInItem, lockScreenItem, recorderRenameItem, powerLowItem,
            noiseSuppressorItem, automaticGainItem, outFormatItem, micSourceItem,
            recorderQualityItem, languageItem, themeItem, languageModelItem, voiceChangeItem,
            sttPacketItem, billListItem;

    /**
     * Each SortOptions holds a dialog title, its option names and the selected index. It is built
     * once in onCreate and handed to every new SortDialog for that setting, whose callbacks read
     * options.index as the chosen row.
     */
    public SortOptions powerLowDialog, outFormatDialog, micSourceDialog, recorderQualityDialog,
            languageDialog, themeDialog, voiceChangeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.app_name);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        callInItem = findViewById(R.id.setting_call_in);
        lockScreenItem = findViewById(R.id.setting_lock_screen);
        recorderRenameItem = findViewById(R.id.setting_recorder_rename);
        powerLowItem = findViewById(R.id.setting_power_low);
        noiseSuppressorItem = findViewById(R.id.setting_noise_suppressor);
        automaticGainItem = findViewById(R.id.setting_automatic_gain);
        outFormatItem = findViewById(R.id.setting_out_format);
        micSourceItem = findViewById(R.id.setting_mic_source);
        recorderQualityItem = findViewById(R.id.setting_recorder_quality);
        languageItem = findViewById(R.id.settings_language);
        themeItem = findViewById(R.id.settings_theme);
        languageModelItem = findViewById(R.id.setting_language_model);
        voiceChangeItem = findViewById(R.id.setting_voice_change);
        sttPacketItem = findViewById(R.id.setting_stt_packet);
        billListItem = findViewById(R.id.settings_bill_list);

        VoiceRecorder recorder = VoiceRecorder.getInstance();

        // Switch states come from two places: pause-on-call, power-low and the two audio effects
        // are read from VoiceRecorder, while lock screen and rename prompt are read from
        // SettingsStore.
        callInItem.setChecked(recorder.isPauseOnCall());
        lockScreenItem.setChecked(SettingsStore.getInstance().isLockScreen());
        recorderRenameItem.setChecked(SettingsStore.getInstance().isPopRename());
        powerLowItem.setChecked(recorder.isPauseOnPowerLow());
        noiseSuppressorItem.setChecked(recorder.noiseSuppressor);
        automaticGainItem.setChecked(recorder.automaticGain);


        // An effect the device does not support is hidden, though its checked state has already
        // been loaded above.
        noiseSuppressorItem.setVisibility(NoiseSuppressor.isAvailable() ? View.VISIBLE : View.GONE);
        automaticGainItem.setVisibility(AutomaticGainControl.isAvailable() ? View.VISIBLE : View.GONE);

        String title = getString(R.string.power_low_pause);
        String[] names = recorder.getPowerLowOptions();
        int defaultIndex = SettingsStore.getInstance().getPowerLowIndex();
        powerLowDialog = new SortOptions(title, names, defaultIndex);
        // The selected option's name is put into the power_low_pause_desc format string, so the
        // description shows the current threshold rather than a separate value text.
        powerLowItem.setDescText(String.format(getString(R.string.power_low_pause_desc), powerLowDialog.getSelectedName()));

        title = getString(R.string.recorder_out_format);
        // The stored out_format_index is an index into this fixed order, so index 3 shows "MP3".
        // Reordering the array would change what existing saved indexes mean.
        names = new String[]{"AAC", "M4A", "AMR", "MP3", "WAV"  };
        defaultIndex = SettingsStore.getInstance().getOutFormatIndex();
        outFormatDialog = new SortOptions(title, names, defaultIndex);
        outFormatItem.setValueText(outFormatDialog.getSelectedName());

        title = getString(R.string.recorder_mic_source);
        names = getResources().getStringArray(R.array.mic_sources);
        defaultIndex = SettingsStore.getInstance().getMicSourceIndex();
        micSourceDialog = new SortOptions(title, names, defaultIndex);
        micSourceItem.setValueText(micSourceDialog.getSelectedName());

        title = getString(R.string.recorder_quality);
        names = getResources().getStringArray(R.array.quality_values);
        defaultIndex = SettingsStore.getInstance().getRecorderQualityIndex();
        recorderQualityDialog = new SortOptions(title, names, defaultIndex);
        recorderQualityItem.setValueText(recorderQualityDialog.getSelectedName());

        LanguageManager manager = LanguageManager.getInstance(App.context);
        title = getString(R.string.language);
        // The languages array must be loaded before it is read. Entry 0 always shows the
        // follow_system string, whatever name that entry carries.
        manager.loadLanguages();
        names = new String[manager.languages.length];
        for (int i = 0; i < manager.languages.length; i++) {
        	if (i == 0)
        		names[i] = ViewUtils.getString(R.string.follow_system);
        	else
            	names[i] = manager.languages[i].name;
        }
        // The stored language id is matched against each entry's id. If none matches, defaultIndex
        // stays 0 and the dialog shows "follow system".
        int languageId = SettingsStore.getInstance().getLanguageId();
        manager.loadLanguages();
        defaultIndex = 0;
        for (int i = 0; i < manager.languages.length; i++) {
            if (languageId == LanguageManager.Language.getId(manager.languages[i])) {
                defaultIndex = i;
                break;
            }
        }
        languageDialog = new SortOptions(title, names, defaultIndex);
        languageItem.setValueText(languageDialog.getSelectedName());

        title = getString(R.string.theme);
        names = getResources().getStringArray(R.array.theme_values);
        defaultIndex = SettingsStore.getInstance().getThemeIndex();
        themeDialog = new SortOptions(title, names, defaultIndex);
        themeItem.setValueText(themeDialog.getSelectedName());

        SoundChangeManager scmanager = SoundChangeManager.getInstance(App.context);
        scmanager.buildChanges(0);
        int index = 0;
        // The saved voice-change index only counts when both an online id and an online token are
        // stored; otherwise index 0 is used.
        if (!TextUtils.isEmpty(SettingsStore.getInstance().getOnlineId()) && !TextUtils.isEmpty(SettingsStore.getInstance().getOnlineToken())) {
            index = SettingsStore.getInstance().getSoundTouchIndex();
        }
        // Guards against a stored index past the end of the list. For example, with 3 changes and
        // a stored index of 5, current becomes null.
        SoundChangeItem current = scmanager.changes.size() > index ? scmanager.changes.get(index) : null;
        if (current != null) {
            float tempo = current.tempo;
            float pitch = current.pitch;
            float rate = current.speed;
        }

        title = getString(R.string.voice_change);
        // Each name comes from its string resource when textResId is positive; otherwise the
        // item's raw text is used.
        List<SoundChangeItem> changeItems = SoundChangeManager.getInstance(App.context).buildChanges(0);
        names = new String[changeItems.size()];
        for (int i = 0; i < names.length; i++) {
            SoundChangeItem item = changeItems.get(i);
            names[i] = item.textResId > 0 ? ViewUtils.getString(item.textResId) : item.text;
        }
        // The stored index is shown here even without online credentials. The click handler for
        // this item is what requires them before the value can change.
        defaultIndex = SettingsStore.getInstance().getSoundTouchIndex();
        voiceChangeDialog = new SortOptions(title, names, defaultIndex);
        voiceChangeItem.setValueText(voiceChangeDialog.getSelectedName());

        // While a recording runs, most recorder items are disabled. Rename prompt, power-low, STT
        // packet and bill list stay enabled. This state is set only once, when the screen is
        // created.
        boolean noRecorderRunning = !recorder.isRecording();
        callInItem.setEnabled(noRecorderRunning);
        lockScreenItem.setEnabled(noRecorderRunning);
        outFormatItem.setEnabled(noRecorderRunning);
        micSourceItem.setEnabled(noRecorderRunning);
        recorderQualityItem.setEnabled(noRecorderRunning);
        languageItem.setEnabled(noRecorderRunning);
        noiseSuppressorItem.setEnabled(noRecorderRunning);
        automaticGainItem.setEnabled(noRecorderRunning);
        themeItem.setEnabled(noRecorderRunning);
        languageModelItem.setEnabled(noRecorderRunning);
        voiceChangeItem.setEnabled(noRecorderRunning);

        SettingsItemView itemView = findViewById(R.id.setting_version);
        itemView.setOnClickListener(this);
        // Shows the version name with a "v" prefix, for example "v2.3.1". A tap runs the upgrade
        // check in onClick.
        itemView.setValueText("v" + App.instance.getVersionName());

        itemView = findViewById(R.id.setting_save_path);
        File external = ViewUtils.getRecordDirectory();
        File storageRoot = Environment.getExternalStorageDirectory();
        String path = external.getAbsolutePath();
        if (storageRoot != null) {
            // Removes the storage root from the record directory's path so the description is
            // shorter. For example, /storage/emulated/0/Recorder becomes /Recorder.
            path = path.replaceAll(storageRoot.getAbsolutePath(), "");
        }
        itemView.setDescText(path);

        callInItem.setOnClickListener(this);
        lockScreenItem.setOnClickListener(this);
        recorderRenameItem.setOnClickListener(this);
        powerLowItem.setOnClickListener(this);
        noiseSuppressorItem.setOnClickListener(this);
        automaticGainItem.setOnClickListener(this);
        outFormatItem.setOnClickListener(this);
        micSourceItem.setOnClickListener(this);
        recorderQualityItem.setOnClickListener(this);
        languageItem.setOnClickListener(this);
        themeItem.setOnClickListener(this);
        languageModelItem.setOnClickListener(this);
        voiceChangeItem.setOnClickListener(this);
        findViewById(R.id.setting_feedback).setOnClickListener(this);
        findViewById(R.id.setting_more_app).setOnClickListener(this);
        findViewById(R.id.setting_professional).setOnClickListener(this);
        findViewById(R.id.settings_faq).setOnClickListener(this);
        sttPacketItem.setOnClickListener(this);
        billListItem.setOnClickListener(this);


        // On overseas builds the privacy and QQ group rows are hidden and get no click listener;
        // otherwise both become clickable.
        if (App.instance.isOverseas()) {
            findViewById(R.id.settings_privacy).setVisibility(View.GONE);
            findViewById(R.id.setting_qq_group).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_privacy).setOnClickListener(this);
            findViewById(R.id.setting_qq_group).setOnClickListener(this);
        }

        // Rate-us and share rows are shown and made clickable only when SettingsStore allows the
        // rate prompt.
        if (!SettingsStore.getInstance().canShowRate()) {
            findViewById(R.id.setting_rate_us).setVisibility(View.GONE);
            findViewById(R.id.setting_share_app).setVisibility(View.GONE);
        } else {
            findViewById(R.id.setting_rate_us).setOnClickListener(this);
            findViewById(R.id.setting_share_app).setOnClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener set in the rate-us branch so the RateManager singleton no longer
        // points at this finished activity.
        RateManager.getInstance().listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the title picked in STTModelActivity appears when the user
        // returns. An empty string is shown when no recognizer is set.
        if (languageModelItem != null) {
            SpeechSource source = RecognizerManager.getInstance().getRecognizer();
            String title = source == null ? "" : source.getTitle();
            languageModelItem.setValueText(title);
        }
        // The packet and bill rows are shown only while CloudService holds an account. They are
        // rechecked on every start because sign-in happens in other screens.
        boolean hasSource = CloudService.getInstance().account != null;
        sttPacketItem.setVisibility(hasSource ? View.VISIBLE : View.GONE);
        billListItem.setVisibility(hasSource ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The new state is the opposite of the shown checkbox. It is written to the
            // "lock_screen" pref with apply(), which saves in the background.
            case R.id.setting_lock_screen: {
                if (lockScreenItem.isChecked()) {
                    lockScreenItem.setChecked(false);
                    SettingsStore.getInstance().prefs.edit().putBoolean("lock_screen", false).apply();
                } else {
                    lockScreenItem.setChecked(true);
                    SettingsStore.getInstance().prefs.edit().putBoolean("lock_screen", true).apply();
                }
            } break;
            // Same flip pattern, saved under "pause_on_call".
            case R.id.setting_call_in: {
                if (callInItem.isChecked()) {
                    callInItem.setChecked(false);
                    SettingsStore.getInstance().prefs.edit().putBoolean("pause_on_call", false).apply();
                } else {
                    callInItem.setChecked(true);
                    SettingsStore.getInstance().prefs.edit().putBoolean("pause_on_call", true).apply();
                }
            } break;
            case R.id.setting_recorder_rename: {
                if (recorderRenameItem.isChecked()) {
                    recorderRenameItem.setChecked(false);
                    SettingsStore.getInstance().prefs.edit().putBoolean("pop_rename", false).apply();
                } else {
                    recorderRenameItem.setChecked(true);
                    SettingsStore.getInstance().prefs.edit().putBoolean("pop_rename", true).apply();
                }
            } break;
            // Turning power-low pause on also opens the threshold choice at once, and the callback
            // saves the index through VoiceRecorder and rewrites the description. Turning it off
            // changes only the flag.
            case R.id.setting_power_low: {
                if (powerLowItem.isChecked()) {
                    powerLowItem.setChecked(false);
                    VoiceRecorder.getInstance().setPauseOnPowerLow(false);
                } else {
                    powerLowItem.setChecked(true);
                    VoiceRecorder.getInstance().setPauseOnPowerLow(true);
                    SortDialog sortDialog = new SortDialog(this, powerLowDialog);
                    sortDialog.callback = options -> {
                        VoiceRecorder.getInstance().setPowerLowIndex(options.index);
                        powerLowItem.setDescText(String.format(getString(R.string.power_low_pause_desc), options.getSelectedName()));
                    };
                    sortDialog.show();
                }
            } break;
            // Audio effects are saved through VoiceRecorder setters rather than written to prefs
            // directly.
            case R.id.setting_noise_suppressor: {
                boolean enable = !noiseSuppressorItem.isChecked();
                if (enable) {
                    noiseSuppressorItem.setChecked(true);
                    VoiceRecorder.getInstance().setNoiseSuppressor(true);
                } else {
                    noiseSuppressorItem.setChecked(false);
                    VoiceRecorder.getInstance().setNoiseSuppressor(false);
                }
            } break;
            case R.id.setting_automatic_gain: {
                boolean enable = !automaticGainItem.isChecked();
                if (enable) {
                    automaticGainItem.setChecked(true);
                    VoiceRecorder.getInstance().setAutomaticGain(true);
                } else {
                    automaticGainItem.setChecked(false);
                    VoiceRecorder.getInstance().setAutomaticGain(false);
                }
            } break;
            case R.id.setting_mic_source: {
                // The chosen mic source index is saved under "mic_source_index", and the row shows
                // the chosen name.
                SortDialog sortDialog = new SortDialog(this, micSourceDialog);
                sortDialog.callback = options -> {
                    SettingsStore.getInstance().prefs.edit().putInt("mic_source_index", options.index).apply();
                    micSourceItem.setValueText(options.getSelectedName());
                };
                sortDialog.show();
            } break;
            case R.id.setting_out_format: {
                // The chosen index is saved under "out_format_index", matching the fixed name
                // order built in onCreate.
                SortDialog sortDialog = new SortDialog(this, outFormatDialog);
                sortDialog.callback = options -> {
                    SettingsStore.getInstance().prefs.edit().putInt("out_format_index", options.index).apply();
                    outFormatItem.setValueText(options.getSelectedName());
                };
                sortDialog.show();
            } break;
            case R.id.setting_recorder_quality: {
                SortDialog sortDialog = new SortDialog(this, recorderQualityDialog);
                sortDialog.callback = options -> {
                    // the custom quality entry opens the detailed parameter dialog
                    if (options.index == 2) {
                        // The selection goes back to the stored index first. It becomes 2 again
                        // only inside the detail dialog's listener, so closing that dialog without
                        // confirming leaves the previous quality selected and shown.
                        options.index = SettingsStore.getInstance().getRecorderQualityIndex();
                        int[] param = SettingsStore.getInstance().getRecorderParams();
                        // The dialog takes sampling, bit and channel in that order, and param is
                        // read as [0], [1], [2] in that order.
                        AudioSettingsDialog dialog = new AudioSettingsDialog(this, param[0], param[1], param[2]);
                        // Saves the three parameters in one edit, then stores index 2 and
                        // refreshes the row text from the shared recorderQualityDialog.
                        dialog.listener = (channel, sampling, bit) -> {
                            SettingsStore.getInstance().prefs.edit()
                                    .putInt("recorder_params_sampling", sampling)
                                    .putInt("recorder_params_bit", bit)
                                    .putInt("recorder_params_channel", channel)
                                    .apply();
                            options.index = 2;
                            SettingsStore.getInstance().prefs.edit().putInt("recorder_quality_index", options.index).apply();
                            recorderQualityItem.setValueText(recorderQualityDialog.getSelectedName());
                        };
                        dialog.show();
                    } else {
                        // Any preset other than index 2 is saved directly, with no extra dialog.
                        SettingsStore.getInstance().prefs.edit().putInt("recorder_quality_index", options.index).apply();
                        recorderQualityItem.setValueText(recorderQualityDialog.getSelectedName());
                    }
                };
                sortDialog.show();
            } break;
            case R.id.settings_language: {
                SortDialog sortDialog = new SortDialog(this, languageDialog);
                // The language choice is handled by applyLanguage, which also restarts the task.
                sortDialog.callback = this::applyLanguage;
                sortDialog.show();
            } break;
            case R.id.settings_theme: {
                SortDialog sortDialog = new SortDialog(this, themeDialog);
                sortDialog.callback = (options) -> {
                    SettingsStore.getInstance().prefs.edit().putInt("theme_index", options.index).apply();
                    themeItem.setValueText(options.getSelectedName());
                    // Besides saving "theme_index", the night mode changes at once;
                    // ViewUtils.toNightMode maps the index to an AppCompatDelegate mode.
                    AppCompatDelegate.setDefaultNightMode(ViewUtils.toNightMode(options.index));
                };
                sortDialog.show();
            } break;
            case R.id.setting_language_model: {
                startActivity(new Intent(this, STTModelActivity.class));
            } break;
            case R.id.setting_voice_change: {
                // Without both an online id and a token, the voice-change picker never opens; the
                // professional upgrade screen opens instead and the handler returns.
                if (TextUtils.isEmpty(SettingsStore.getInstance().getOnlineId()) || TextUtils.isEmpty(SettingsStore.getInstance().getOnlineToken())) {
                    ProfessionalActivity.start(this);
                    return;
                }
                SortDialog sortDialog = new SortDialog(SettingActivity.this, voiceChangeDialog);
                sortDialog.callback = (options ->  {
                    SettingsStore.getInstance().prefs.edit().putInt("sound_touch_index", options.index).apply();
                    voiceChangeItem.setValueText(options.getSelectedName());
                });
                sortDialog.show();
            } break;
            case R.id.setting_feedback: {
                showFeedback();
            } break;
            case R.id.settings_faq: {
                // The FAQ passes the current locale's language to UpgradeHelper, then shows a
                // bundled asset file in WebActivity.
                String language = ViewUtils.getLocale().getLanguage();
                String title = ViewUtils.getString(R.string.common_problems);
                UpgradeHelper.updateLanguage(language);
                WebActivity.start(this, title, "file:///android_asset/ysxy56.txt", "");
            } break;
            case R.id.settings_privacy: {
                PrivacyPolicyGate gate = new PrivacyPolicyGate();
                // The privacy dialog is shown with null as its second argument.
                gate.showPrivacyDialog(this, null);
            } break;
            case R.id.setting_qq_group: {
                boolean isSuccess;
                Intent intent = new Intent();
                // Tries to open the QQ group with a custom-scheme intent. startActivity throws
                // when no installed app handles the scheme.
                intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + "QQ_GROUP_KEY_PLACEHOLDER"));
                try {
                    startActivity(intent);
                    isSuccess = true;
                } catch (Exception e) {
                    isSuccess = false;
                }

                // If the intent could not be started, the group number is copied to the clipboard
                // and a short toast confirms the copy.
                if (!isSuccess) {
                    ViewUtils.copyToClipboard("qq", "100000000");
                    ViewUtils.showToast("copy");
                }
            } break;
            case R.id.setting_version: {
                // Passing true runs the upgrade check for this explicit tap from the version row.
                new UpgradeHelper().checkUpgrade(this, true);
            } break;
            case R.id.setting_share_app: {
                // The share text has two variants, chosen by the same overseas flag used for the
                // privacy rows.
                String text = getString(App.instance.isOverseas() ? R.string.share_app_out_wall : R.string.share_app_in_wall);
                ViewUtils.shareText(this, null, text);
            } break;
            case R.id.setting_more_app: {
                startActivity(new Intent(this, MoreAppActivity.class));
            } break;
            case R.id.setting_rate_us: {
                // The RateManager singleton is set up with region, version code and a feedback
                // action before the rating activity starts. The listener set afterwards delivers
                // the result to onRated.
                RateManager rateManager = RateManager.getInstance();
                rateManager.overseas = App.instance.isOverseas();
                rateManager.versionCode = App.instance.getVersionCode();
                rateManager.feedbackAction = this::showFeedback;
                startActivity(new Intent(this, RateDialogActivity.class));
                RateManager.getInstance().listener = this;
            } break;
            case R.id.setting_professional: {
                ProfessionalActivity.start(this);
            } break;
            case R.id.settings_bill_list: {
                BillActivity.start(this, false);
            } break;
            case R.id.setting_stt_packet: {
                PacketActivity.start(this);
            } break;
        }
    }

    /**
     * FeedbackManager is set up again on every call, with device id, locale, channel and version,
     * before it opens. Both the feedback row and the rate flow's feedbackAction call this method.
     */
    public final void showFeedback() {
        FeedbackManager.getInstance().init(this, "https://v2.api.feedback.example", "vr_oversea", ViewUtils.getDeviceId(this),
                ViewUtils.getLocale(), App.instance.getChannel(), App.instance.getVersionCode(), App.instance.getVersionName());
        FeedbackManager.getInstance().extraInfo = ViewUtils.getFeedbackInfo();
        FeedbackManager.getInstance().open(this);
    }

    public final void applyLanguage(SortOptions options) {
        LanguageManager manager = LanguageManager.getInstance(App.context);
        manager.loadLanguages();
        // With no languages loaded, nothing is saved and no restart happens.
        if (manager.languages.length == 0) return;
        String oldLanguage = ViewUtils.getLocale().getLanguage();
        // commit() writes synchronously, unlike the apply() calls elsewhere, so the new language
        // id is stored before the locale is read again and before the task restarts.
        SettingsStore.getInstance().prefs.edit().putInt("app_language_id", manager.languages[options.index].id).commit();
        String language = ViewUtils.getLocale().getLanguage();
        // The old and new language codes are read on either side of the write so analytics can
        // record the change.
        AnalyticsTracker.getInstance().onLanguageChanged(oldLanguage, language);
        languageItem.setValueText(languageDialog.getSelectedName());
        LanguageManager.Language lang = manager.languages[0];
        // Entry 0 with id -1 means "follow system". The locale is applied again and the entry's
        // name is reset to the follow_system string in the new language.
        if (lang != null && lang.id == -1) {
            ViewUtils.applyLocale(App.context, ViewUtils.getLocale());
            lang.name = ViewUtils.getString(R.string.follow_system);
        }
        Intent intent = new Intent(App.instance, MainActivity.class);
        // NEW_TASK with CLEAR_TASK ends the current task, including this screen, and starts
        // MainActivity fresh, so every screen is rebuilt in the chosen language.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onRated(int stars, boolean openStore, float score) {
        // Forwards the rating result from RateManager to analytics.
        AnalyticsTracker.getInstance().logRateUs(stars, openStore, score);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets RateManager react whenever this screen comes back to the foreground, for example
        // after returning from the rating flow.
        RateManager.getInstance().onHostResume(this);
    }
}
