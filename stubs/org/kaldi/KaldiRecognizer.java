// Stands in for org.kaldi.KaldiRecognizer of the Vosk Android library (native Kaldi decoding).
// Without an acoustic model it works from the signal: 20 ms frames above an energy threshold are
// speech, a burst of them is a word timed from its first to its last voiced frame, and each
// 100 ms of a word is spelled as the model syllable picked by that stretch's zero-crossing pitch.
// Half a second of silence ends an utterance.
package org.kaldi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KaldiRecognizer {
    static final double SPEECH_RMS = 400;
    static final int WORD_GAP_FRAMES = 5;
    static final int END_FRAMES = 25;
    static final int MIN_WORD_FRAMES = 3;
    static long handles;

    public long swigCPtr;
    final Model model;
    final float rate;
    final short[] frame;
    int frameFill;
    long frameIndex;
    int silentFrames;
    boolean inWord;
    long wordStart;
    long wordEnd;
    long blockCrossings;
    int blockFrames;
    final StringBuilder spelling = new StringBuilder();
    JSONArray words = new JSONArray();
    JSONArray finished = new JSONArray();

    public KaldiRecognizer(Model model, float sampleRate) {
        this.model = model;
        rate = sampleRate;
        frame = new short[(int) (sampleRate / 50)];
        swigCPtr = ++handles;
    }

    // True when an utterance ended in this audio; Result() then returns it.
    public boolean AcceptWaveform(short[] data, int len) {
        boolean ended = false;
        for (int i = 0; i < len; i++) {
            frame[frameFill++] = data[i];
            if (frameFill == frame.length) {
                frameFill = 0;
                ended |= readFrame();
            }
        }
        return ended;
    }

    /**
     * Only the handle is cleared, because this stub has no native recognizer to free; Vosk's
     * delete releases the native object behind swigCPtr.
     */
    public void delete() {
        swigCPtr = 0;
    }

    boolean readFrame() {
        double sum = 0;
        int crossings = 0;
        for (int i = 0; i < frame.length; i++) {
            sum += (double) frame[i] * frame[i];
            if (i > 0 && (frame[i] >= 0) != (frame[i - 1] >= 0)) crossings++;
        }
        boolean ended = false;
        if (Math.sqrt(sum / frame.length) > SPEECH_RMS) {
            if (!inWord) {
                inWord = true;
                wordStart = frameIndex;
            }
            wordEnd = frameIndex + 1;
            silentFrames = 0;
            blockCrossings += crossings;
            if (++blockFrames == 5) spellBlock();
        } else {
            silentFrames++;
            if (inWord && silentFrames >= WORD_GAP_FRAMES) endWord();
            if (!inWord && silentFrames == END_FRAMES && words.length() > 0) {
                endUtterance();
                ended = true;
            }
        }
        frameIndex++;
        return ended;
    }

    void spellBlock() {
        double pitch = blockCrossings * rate / 2.0 / (blockFrames * frame.length);
        String[] syllables = model.syllables;
        spelling.append(syllables[(int) (pitch / 100) % syllables.length]);
        blockCrossings = 0;
        blockFrames = 0;
    }

    void endWord() {
        inWord = false;
        if (blockFrames > 0) spellBlock();
        if (wordEnd - wordStart >= MIN_WORD_FRAMES) {
            try {
                // Confidence is always 1.0 here, unlike Vosk, which reports each word's own
                // confidence from decoding.
                words.put(new JSONObject().put("conf", 1.0).put("word", spelling.toString())
                        .put("start", wordStart * frame.length / rate)
                        .put("end", wordEnd * frame.length / rate));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        spelling.setLength(0);
    }

    void endUtterance() {
        for (int i = 0; i < words.length(); i++) {
            finished.put(words.opt(i));
        }
        words = new JSONArray();
    }

    static String text(JSONArray list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            if (i > 0) text.append(' ');
            text.append(list.optJSONObject(i).optString("word"));
        }
        return text.toString();
    }

    String result() {
        try {
            String json = new JSONObject().put("result", finished).put("text", text(finished)).toString();
            finished = new JSONArray();
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    String partialResult() {
        try {
            return new JSONObject().put("partial", text(words)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    String finalResult() {
        if (inWord) endWord();
        endUtterance();
        return result();
    }
}
