/*
 * Describes an online speech recognition source by language, title, punctuation mode and index,
 * and always reports itself as online.
 */
package app.audio.file;

import app.recognizer.SpeechSource;

public class SpeechSourceItem implements SpeechSource {
    public int index;
    public String title;
    public String language;
    public int punctuationMode;

    public SpeechSourceItem(String language, String title, int punctuationMode, int index) {
        this.language = language;
        this.title = title;
        this.punctuationMode = punctuationMode;
        this.index = index;
    }

    @Override
    public boolean getEnableAutomaticPunctuation() {
        // Only mode 1 turns automatic punctuation on; any other value leaves it off.
        return punctuationMode == 1;
    }

    @Override
    public String getLanguage() {
        return this.language;
    }

    @Override
    public String getPath() {
        // Built from mode and index, e.g. mode 1 and index 3 give "1_3".
        return punctuationMode + "_" + index;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public boolean isOnline() {
        return true;
    }
}
