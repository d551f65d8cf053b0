/*
 * Keeps one app-wide choice of speech recognizer, where id 0 is the local SpeechProvider and any
 * other id is the OnlineRecognizer, together with an open or closed flag, and saves both to
 * preferences so they survive restarts. Result listeners are registered on both recognizers at
 * once, so a listener keeps getting results after the source changes. canRecognize and
 * startRecognition check quota, network, account and balance before recognition may go ahead.
 * State changes are sent to one StateListener on the TaskHandler thread.
 */
package app.recognizer;

import android.app.Activity;

import app.util.ViewUtils;

import com.liuyun.record.R;
import com.superlab.billing.ProfessionalActivity;
import com.solvavan.superrecorder.activity.SignActivity;

import app.common.task.TaskHandler;
import app.core.TranscriptionQuota;
import app.recorder.main.core.local.SpeechProvider;
import app.dialog.CustomButtonDialog;
import app.dialog.InsufficientBalanceDialog;
import app.recorder.support.SettingsStore;

import java.util.ArrayList;

public class RecognizerManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built object.
     */
    public static volatile RecognizerManager instance;
    /**
     * Loaded from "recognizer_open" in the constructor and written back by setOpen after listeners
     * are told.
     */
    public boolean recognizerOpen;
    public ArrayList<RecognizerListener> listeners;
    /**
     * Loaded from "last_recognizer_id" and saved by setRecognizerId; 0 picks the local source in
     * every branch below.
     */
    public int recognizerId;
    /**
     * Called with the int passed to notifyStateChanged; OnlineSpeechEngine sends 1 from its timed
     * stop and 3 when auth or the first session fails.
     */
    public StateListener stateListener;
    // Told when the chosen source moves between the local and the online recognizer.
    public Runnable modelChangeListener;

    /**
     * Calls getInstance on both recognizers up front, so their listener lists can be reached from
     * addResultListener.
     */
    public RecognizerManager() {
        recognizerOpen = SettingsStore.getInstance().prefs.getBoolean("recognizer_open", false);
        recognizerId = SettingsStore.getInstance().prefs.getInt("last_recognizer_id", 0);
        SpeechProvider.getInstance();
        OnlineRecognizer.getInstance();
        listeners = new ArrayList<>();
    }

    public static RecognizerManager getInstance() {
        if (instance == null) {
            synchronized (RecognizerManager.class) {
                if (instance == null) {
                    instance = new RecognizerManager();
                }
            }
        }
        return instance;
    }

    /**
     * The same listener goes on both recognizers, and removeResultListener takes it off both, so
     * switching recognizerId needs no re-registration.
     */
    public void addResultListener(ResultListener listener) {
        SpeechProvider.getInstance().listeners.add(listener);
        OnlineRecognizer.getInstance().listeners.add(listener);
    }

    public void removeResultListener(ResultListener listener) {
        SpeechProvider.getInstance().listeners.remove(listener);
        OnlineRecognizer.getInstance().listeners.remove(listener);
    }

    /**
     * Only the local provider takes an engine callback; the online recognizer is not given one
     * here.
     */
    public void setEngineCallback(EngineCallback callback) {
        SpeechProvider.getInstance().setEngineCallback(callback);
    }

    /**
     * Id 0 needs free local quota left. Any other id needs ViewUtils.getNetworkType() to differ from -1 (otherwise a network
     * error is shown) and the cloud service to be available.
     */
    public boolean canRecognize() {
        if (recognizerId == 0) {
            return TranscriptionQuota.getInstance().getRemaining() > 0L;
        } else {
            if (ViewUtils.getNetworkType() == -1) {
                ViewUtils.showToast(R.string.net_error);
                return false;
            }
            return CloudService.getInstance().isAvailable();
        }
    }

    /**
     * May return null, and startRecognition treats null as no language chosen yet.
     */
    public SpeechSource getRecognizer() {
        if (recognizerId == 0) {
            return SpeechProvider.getInstance().getSource();
        } else {
            return OnlineRecognizer.getInstance().source;
        }
    }

    public void setRecognizerId(int recognizerId) {
        // An unchanged id returns here, so modelChangeListener fires only on a real switch.
        if (this.recognizerId == recognizerId) {
            return;
        }
        // The old id is still set at this point, so the source being left is the one whose mode is
        // cleared; going from 0 to 1 clears SpeechProvider.
        if (this.recognizerId == 0) {
            SpeechProvider.getInstance().setMode(null);
        } else {
            OnlineRecognizer.getInstance().setMode(null);
        }
        this.recognizerId = recognizerId;
        SettingsStore.getInstance().prefs.edit().putInt("last_recognizer_id", recognizerId).apply();
        if (modelChangeListener != null) {
            modelChangeListener.run();
        }
    }

    public void setModelChangeListener(Runnable listener) {
        modelChangeListener = listener;
    }

    /**
     * Checks run in a fixed order and each failure opens its own screen or dialog and returns: no
     * account, then no source, then for id 1 no network, no openId, or a balance under 15000.
     */
    public void startRecognition(Activity activity) {
        if (CloudService.getInstance().account == null) {
            ProfessionalActivity.start(activity);
            return;
        }
        if (getRecognizer() == null) {
            new CustomButtonDialog(activity, R.string.select_language_tip).show();
            return;
        }
        if (recognizerId == 1) {
            if (ViewUtils.getNetworkType() == -1) {
                ViewUtils.showToast(R.string.net_error);
                return;
            }
            if (CloudService.getInstance().openId == null) {
                SignActivity.startSign(activity, 0);
                return;
            }
            if (CloudService.getInstance().getBalance() < 15000L) {
                new InsufficientBalanceDialog(activity).show();
                return;
            }
        } else {
            // Any id other than 1 opens ProfessionalActivity here, even after passing the account
            // and source checks.
            ProfessionalActivity.start(activity);
        }
    }

    public void setOpen(boolean open) {
        // Returns on an unchanged value, so listeners hear onOpen or onClose only on a real
        // change.
        if (recognizerOpen == open) {
            return;
        }
        recognizerOpen = open;
        if (recognizerOpen) {
            // Indexed loop that skips null entries in the list.
            for (int i = 0; i < listeners.size(); i++) {
                RecognizerListener item = listeners.get(i);
                if (item != null) item.onOpen();
            }
        } else {
            for (int i = 0; i < listeners.size(); i++) {
                RecognizerListener item = listeners.get(i);
                if (item != null) item.onClose();
            }
        }
        SettingsStore.getInstance().prefs.edit().putBoolean("recognizer_open", open).apply();
    }

    public void notifyStateChanged(int state) {
        // Posted rather than called, so the listener runs on the TaskHandler thread, and the field
        // is read when the task runs, not when it is posted.
        TaskHandler.getHandler().post(() -> {
            StateListener listener = stateListener;
            if (listener != null) {
                listener.onStateChanged(state);
            }
        });
    }

    public interface StateListener {
        void onStateChanged(int state);
    }
}
