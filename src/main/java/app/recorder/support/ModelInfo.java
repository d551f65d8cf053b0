/*
 * SpeechSource backed by a string array read by position: online flag, punctuation flag, language,
 * title, path; a flag counts as set only when its text equals "true" exactly.
 */
package app.recorder.support;

import app.recognizer.SpeechSource;

public class ModelInfo implements SpeechSource {

    public final String[] fields;

    public ModelInfo(SettingsStore store, String[] info) {
        fields = info;
    }

    @Override
    public boolean isOnline() {
        return "true".equals(fields[0]);
    }

    @Override
    public boolean getEnableAutomaticPunctuation() {
        return "true".equals(fields[1]);
    }

    @Override
    public String getLanguage() {
        return fields[2];
    }

    @Override
    public String getTitle() {
        return fields[3];
    }

    @Override
    public String getPath() {
        return fields[4];
    }

}
