/*
 * Lazily built singleton that holds the current online SpeechSource. At construction it restores
 * that source from the comma-separated string saved under online_stt_model. setMode replaces the
 * source, saves it, and then tells each registered ResultListener in list order.
 */
package app.recognizer;

import app.recorder.support.ModelInfo;
import app.recorder.support.SettingsStore;

import java.util.ArrayList;

/**
 * Keeps the online recognizer's language. The choice is saved with SettingsStore.saveOnlineModel
 * and read back as a ModelInfo on the next start.
 */
public class OnlineRecognizer {
    public static OnlineRecognizer instance;
    public final ArrayList<ResultListener> listeners = new ArrayList<>();
    public SpeechSource source;

    public static OnlineRecognizer getInstance() {
        if (instance == null) {
            instance = new OnlineRecognizer();
        }
        return instance;
    }

    public OnlineRecognizer() {
        SettingsStore store = SettingsStore.getInstance();
        String saved = store.prefs.getString("online_stt_model", null);
        if (saved != null) {
            // Without a saved value, source stays null, so getSource returns null until setMode
            // runs.
            source = new ModelInfo(store, saved.split(","));
        }
    }

    public SpeechSource getSource() {
        return source;
    }

    public void setMode(SpeechSource mode) {
        source = mode;
        SettingsStore.getInstance().saveOnlineModel(mode);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSpeechSourceChanged(mode);
        }
    }
}
