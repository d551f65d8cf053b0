/*
 * Turns streaming responses from Google Cloud Speech into SpeechSegments on the SpeechStreamer's
 * timeline. Only the first alternative of the first result is used. Word offsets are shifted by
 * timeOffset, an interim result is kept as the pending segment for pause to close, and each
 * segment goes to the engine through postResult. Errors and completion reset the streamer and then
 * either stop the session or shut the client down.
 */
package app.recognizer.online;

import android.text.TextUtils;

import com.google.api.gax.rpc.ResponseObserver;
import com.google.api.gax.rpc.StreamController;
import com.google.cloud.speech.v1p1beta1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1p1beta1.StreamingRecognitionResult;
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeResponse;

import app.recognizer.SpeechSegment;

import java.util.List;
import java.util.concurrent.CancellationException;

public class ResultObserver implements ResponseObserver<StreamingRecognizeResponse> {
    public final SpeechStreamer session;

    public ResultObserver(SpeechStreamer streamer) {
        session = streamer;
    }

    @Override
    public void onStart(StreamController controller) {
        // Resets only at the start of a fresh timeline, when timeOffset is 0, and stores the
        // controller.
        if (session.timeOffset == 0) {
            session.onReset();
        }
        session.controller = controller;
    }

    @Override
    public void onResponse(StreamingRecognizeResponse response) {
        session.onReset();
        List<StreamingRecognitionResult> results = response.getResultsList();
        if (results == null || results.size() == 0) {
            return;
        }
        // Any response with results cancels the stream timeout.
        SpeechStreamer.cancelTimeout(session);
        StreamingRecognitionResult result = results.get(0);
        List<SpeechRecognitionAlternative> alternatives = result.getAlternativesList();
        if (alternatives == null || alternatives.size() == 0) {
            return;
        }
        SpeechRecognitionAlternative alternative = alternatives.get(0);
        if (TextUtils.isEmpty(alternative.getTranscript())) {
            return;
        }
        SpeechSegment segment = new SpeechSegment();
        segment.isFinal = result.getIsFinal();
        // A final result clears the pending segment; an interim one becomes pending so pause can
        // close it if the stream stops first.
        if (segment.isFinal) {
            SpeechStreamer.setPendingSegment(session, null);
        } else {
            SpeechStreamer.setPendingSegment(session, segment);
        }
        segment.text = alternative.getTranscript();
        int size = alternative.getWordsCount();
        // A transcript without word offsets keeps start and end at 0 and leaves lastResultEnd
        // unchanged.
        if (size > 0) {
            int start = SpeechStreamer.durationToMillisOf(session,
                    alternative.getWords(0).getStartTime());
            // When the first word starts before elapsedMs, elapsedMs is folded into timeOffset and
            // cleared so later offsets continue. Example: timeOffset 0, elapsedMs 60,000, word at
            // 1,200 gives timeOffset 60,000 and start 61,200.
            if (start < SpeechStreamer.getElapsedMs(session)) {
                session.timeOffset += SpeechStreamer.getElapsedMs(session);
                session.elapsedMs = 0;
            }
            start += session.timeOffset;
            // The end is the last word's end time plus the same timeOffset.
            int end = SpeechStreamer.durationToMillisOf(session,
                    alternative.getWords(size - 1).getEndTime()) + session.timeOffset;
            segment.start = start;
            segment.end = end;
            // pause uses this as the start of a pending segment it closes.
            session.lastResultEnd = end;
        }
        if (SpeechStreamer.getListener(session) != null) {
            ((OnlineSpeechEngine) SpeechStreamer.getListener(session)).postResult(segment);
        }
    }

    @Override
    public void onError(Throwable t) {
        // Cancellation only resets; any other error also stops the session.
        if (t instanceof CancellationException) {
            session.onReset();
        } else {
            session.onReset();
            session.stopSession();
        }
    }

    @Override
    public void onComplete() {
        session.onReset();
        // Set by onMessage code 2 when a request stream was still open; the client shuts down here
        // only in that case.
        if (session.recognizing) {
            session.recognizing = false;
            session.shutdownClient();
        }
    }
}
