/*
 * Feeds recorded audio to a Kaldi recognizer on its own thread: writeAudio copies each chunk into
 * a bounded queue, and the worker started by start() polls it, posting partial or final text until
 * stop() sets stopRequested. The worker then flushes the final result, frees the recognizer,
 * clears the queue and posts event 2, which onMessage turns into listener.onStop(). The volatile
 * flags are the only coordination between caller and worker; setConfig must run before start, as
 * it creates the queue.
 */
package app.speech.recognizer;

import app.util.ViewUtils;

import app.recognizer.LoadListener;
import app.recognizer.SpeechSegment;
import app.recognizer.online.SpeechEngine;

import app.common.task.TaskHandler;

import java.nio.ShortBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kaldi.KaldiRecognizer;
import org.kaldi.Model;
import org.kaldi.VoskJNI;

public class QueuedRecognizer implements TaskHandler.Callback, SpeechEngine {

    public BlockingQueue<short[]> audioQueue;
    public volatile boolean stopRequested;
    public String modelPath;
    public int sampleRate;
    public String punctuation;
    public KaldiRecognizer recognizer;
    public LoadListener listener;
    public volatile boolean running;

    @Override
    public void setConfig(String modelPath, String language, int sampleRate, int channelConfig) {
        this.sampleRate = sampleRate;
        // At most 100 chunks can wait; writeAudio uses offer, so when the worker falls behind new
        // chunks are rejected instead of blocking the recorder.
        audioQueue = new LinkedBlockingDeque<short[]>(100);
        stopRequested = true;
        this.modelPath = modelPath;
        punctuation = language.startsWith("zh") ? "。" : ".";
    }

    @Override
    public void start() {
        // running stays false until the worker has loaded the model, so audio arriving during
        // loading is dropped and writeAudio returns false.
        stopRequested = false;
        running = false;
        // 在线程中从队列取出音频并识别，直到请求停止
        new Thread() {
            @Override
            public void run() {
                // Model loading happens on this thread, so start() returns without waiting for it.
                recognizer = new KaldiRecognizer(new Model(modelPath), sampleRate);
                running = true;
                try {
                    // stopRequested is checked after each chunk, and the wait for a chunk is
                    // bounded, so a stop() is noticed even when no more audio arrives.
                    do {
                        short[] data = audioQueue.poll(100, TimeUnit.MILLISECONDS);
                        // In a do-while, continue jumps to the stopRequested check, so an empty
                        // poll still lets the loop end.
                        if (data == null) continue;
                        String result;
                        boolean isFinal = false;
                        // A true return from AcceptWaveform yields the full result marked final;
                        // otherwise the partial result is posted.
                        if (recognizer.AcceptWaveform(data, data.length)) {
                            result = VoskJNI.KaldiRecognizer_Result(recognizer.swigCPtr, recognizer);
                            isFinal = true;
                        } else {
                            result = VoskJNI.KaldiRecognizer_PartialResult(recognizer.swigCPtr, recognizer);
                        }
                        parseResult(result, isFinal);
                    } while (!stopRequested);
                    // Flushes the last final result before recognizer.delete(). The queue is cleared so
                    // leftover chunks don't reach the next run.
                    parseResult(VoskJNI.KaldiRecognizer_FinalResult(recognizer.swigCPtr, recognizer), true);
                    if (recognizer != null) {
                        recognizer.delete();
                        recognizer = null;
                    }
                    audioQueue.clear();
                } catch (InterruptedException e) {
                    if (recognizer != null) {
                        recognizer.delete();
                        recognizer = null;
                    }
                    audioQueue.clear();
                }
                TaskHandler.post(QueuedRecognizer.this, 2, null);
                running = false;
            }
        }.start();
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
        // Only sets the flag; the worker finishes the chunk in hand and flushes the final result
        // before posting event 2, so listener.onStop() comes later.
        stopRequested = true;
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

    @Override
    public boolean writeAudio(short[] buffer, int length) {
        if (running) {
            // Copies the first length samples so the caller can reuse its buffer; when the queue
            // is full, offer returns false and the chunk is lost.
            short[] data = new short[length];
            ShortBuffer.wrap(buffer, 0, length).get(data);
            return audioQueue.offer(data);
        }
        return false;
    }

    public final void parseResult(String result, boolean isFinal) {
        if (result == null || result.length() < 3) return;
        try {
            JSONObject json = new JSONObject(result);
            SpeechSegment seg = new SpeechSegment();
            seg.isFinal = isFinal;
            // Final results take text from "text" and times from the "result" entries, seconds
            // turned into milliseconds (0.48 becomes 480); partials use "partial". Blank text is
            // dropped and the full stop appended before event 1 is posted.
            if (isFinal) {
                seg.text = ViewUtils.normalizeRecognizerText(json.getString("text"));
                JSONArray arr = json.optJSONArray("result");
                if (arr != null && arr.length() > 0) {
                    JSONObject obj = arr.getJSONObject(0);
                    seg.start = (int)(obj.getDouble("start") * 1000);
                    obj = arr.getJSONObject(arr.length() - 1);
                    seg.end = (int)(obj.getDouble("end") * 1000);
                }
            } else {
                String partial = json.getString("partial");
                seg.text = ViewUtils.normalizeRecognizerText(partial);
            }
            if (seg.text.trim().length() == 0) return;
            seg.text += punctuation;
            TaskHandler.post(this, 1, seg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
