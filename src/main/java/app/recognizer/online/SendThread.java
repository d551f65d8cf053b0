/*
 * Worker thread that moves queued audio from the streamer's audioBuffer onto the request stream
 * until the streamer is marked closed. When the loop ends it posts code 2 to the engine, whose
 * onMessage reports the stop, and then closes the send side of the stream.
 */
package app.recognizer.online;

import app.common.task.TaskHandler;

public class SendThread extends Thread {
    public final SpeechStreamer session;

    public SendThread(SpeechStreamer session, String name) {
        super(name);
        this.session = session;
    }

    @Override
    public void run() {
        while (!session.closed) {
            try {
                // Skips sending until a request stream exists.
                if (session.requestStream == null) continue;
                // The timeout is cancelled once the stream becomes ready, and only once.
                if (session.requestStream.isSendReady() && !session.timeoutCancelled) {
                    session.timeoutCancelled = true;
                    if (session.timeoutHandler != null) {
                        session.timeoutHandler.removeCallbacks(session.timeoutTask);
                    }
                }
                // take blocks until writeAudio queues more audio.
                session.sendAudio(session.audioBuffer.take());
            } catch (Exception e) {
                session.onReset();
                // After a send failure the session is stopped only if the streamer is neither
                // closed nor in the paused fallback.
                if (!session.closed) {
                    if (!session.offlineFallback) {
                        session.stopSession();
                    }
                }
            }
        }
        if (session.listener != null) {
            TaskHandler.post(((OnlineSpeechEngine) session.listener), 2, null);
        }
        // Closes the send side and clears the stream after the loop ends.
        if (session.requestStream != null) {
            session.requestStream.closeSend();
            session.requestStream = null;
        }
    }
}
