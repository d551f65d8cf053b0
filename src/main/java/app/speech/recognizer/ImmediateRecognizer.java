/*
 * SpeechEngine that builds a Kaldi recognizer on start and, as writeAudio accepts no audio, only
 * reads the recognizer's final result on stop. Results and the stop event go through
 * TaskHandler.post as event 1 with a SpeechSegment and event 2, and onMessage hands them to the
 * listener. setConfig supplies the model path and sample rate that start uses.
 */
package app.speech.recognizer;

import app.util.ViewUtils;

import app.recognizer.LoadListener;
import app.recognizer.SpeechSegment;
import app.recognizer.online.SpeechEngine;

import app.common.task.TaskHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kaldi.KaldiRecognizer;
import org.kaldi.Model;
import org.kaldi.VoskJNI;

public class ImmediateRecognizer implements TaskHandler.Callback, SpeechEngine {

    public String modelPath;
    public KaldiRecognizer recognizer;
    public LoadListener listener;
    public int sampleRate;
    public String punctuation;
    public int channelCount;

    @Override
    public void setConfig(String modelPath, String language, int sampleRate, int channelConfig) {
        this.sampleRate = sampleRate;
        this.channelCount = channelConfig;
        this.modelPath = modelPath;
        // Language codes starting with "zh" get the Chinese full stop, every other language a
        // period; it is appended to each posted segment.
        punctuation = language.startsWith("zh") ? "。" : ".";
    }

    @Override
    public void start() {
        // The model is loaded from modelPath on the calling thread, so this blocks until loading
        // finishes.
        recognizer = new KaldiRecognizer(new Model(modelPath), sampleRate);
    }

    @Override
    public boolean writeAudio(short[] buffer, int length) {
        // 此实现不接收音频数据
        return false;
    }

    @Override
    public void stop() {
        if (recognizer != null) {
            // The final result has to be read before recognizer.delete() is called and the field
            // is cleared.
            parseResult(VoskJNI.KaldiRecognizer_FinalResult(recognizer.swigCPtr, recognizer), true);
            recognizer.delete();
            recognizer = null;
        }
        // Event 2 reaches onMessage and becomes listener.onStop().
        TaskHandler.post(this, 2, null);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void onMessage(int what, int arg1, int arg2, Object data) {
        if (listener == null) return;
        if (1 == what) {
            listener.onResult((SpeechSegment)data);
        } else if (2 == what) {
            listener.onStop();
        }
    }

    @Override
    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    public final void parseResult(String result, boolean isFinal) {
        // Shorter than three characters means nothing to parse, e.g. an empty JSON object "{}".
        if (result == null || result.length() < 3) return;
        try {
            JSONObject json = new JSONObject(result);
            SpeechSegment seg = new SpeechSegment();
            seg.isFinal = isFinal;
            if (isFinal) {
                seg.text = ViewUtils.normalizeRecognizerText(json.getString("text"));
                JSONArray arr = json.optJSONArray("result");
                if (arr != null && arr.length() > 0) {
                    JSONObject obj = arr.getJSONObject(0);
                    // Entry times are in seconds and become milliseconds, from the first entry's
                    // start to the last entry's end: a start of 1.25 becomes 1250.
                    seg.start = (int)(obj.getDouble("start") * 1000);
                    obj = arr.getJSONObject(arr.length() - 1);
                    seg.end = (int)(obj.getDouble("end") * 1000);
                }
            } else {
                String partial = json.getString("partial");
                seg.text = ViewUtils.normalizeRecognizerText(partial);
            }
            // Segments whose text is blank after normalizing are dropped, so the listener never
            // receives empty text.
            if (seg.text.trim().length() == 0) return;
            seg.text += punctuation;
            TaskHandler.post(this, 1, seg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
