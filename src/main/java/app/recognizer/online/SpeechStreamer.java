/*
 * Runs a streaming recognition session against Google Cloud Speech-to-Text. connect builds the
 * SpeechClient from an access token and its expiry, and startRecognition opens the bidirectional
 * stream and sends the config. sendAudio then sends audio, reopening the stream just before five
 * minutes. Both close the session instead once the token is within three seconds of expiring.
 * finishSession and stopSession report a state change to RecognizerManager and then close, and
 * startTimeout arms an 8 second task that finishes the session unless cancelled.
 */
package app.recognizer.online;

import android.os.Handler;

import app.util.ViewUtils;

import com.google.api.gax.rpc.ClientStream;
import com.google.api.gax.rpc.ResponseObserver;
import com.google.api.gax.rpc.StreamController;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.speech.v1p1beta1.SpeechClient;
import com.google.cloud.speech.v1p1beta1.SpeechSettings;
import com.google.cloud.speech.v1p1beta1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;
import com.google.protobuf.Duration;
import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.dao.data.SpeechOnlineHistory;

import app.recognizer.CloudService;
import app.recognizer.RecognizerManager;
import app.recognizer.SpeechSegment;
import app.recorder.support.SettingsStore;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class SpeechStreamer {
    public BlockingQueue<ByteString> audioBuffer = new LinkedBlockingDeque<>(600);
    public boolean recognizing;
    public boolean closed;
    public Thread worker;

    public SpeechClient client;
    public StreamController controller;
    public StreamingRecognitionConfig config;
    public StreamingRecognizeRequest lastRequest;
    public ResponseObserver<StreamingRecognizeResponse> responseObserver;
    public ClientStream<StreamingRecognizeRequest> requestStream;
    /**
     * Set at the end of each startRecognition that does not stop for expiry; sendAudio measures
     * the current stream's age from it.
     */
    public long lastStartTime;
    /**
     * Token expiry in epoch milliseconds, compared with System.currentTimeMillis() before each
     * stream open and each audio send.
     */
    public long expireTime;
    public int lastResultEnd;

    /**
     * How long the previous stream had been open when sendAudio reopened it.
     */
    public long elapsedMs;
    public boolean offlineFallback;
    public Handler timeoutHandler;
    public Runnable timeoutTask;
    public boolean timeoutCancelled;
    public SpeechSegment pendingSegment;
    public int timeOffset;

    public final void onReset() {
    }

    public Listener listener;
    /**
     * A new access token waiting to be used; startRecognition rebuilds the client with it before
     * opening the next stream.
     */
    public String pendingToken;

    public static int durationToMillisOf(SpeechStreamer streamer, Duration duration) {
        return streamer.durationToMillis(duration);
    }

    public static SpeechSegment setPendingSegment(SpeechStreamer streamer, SpeechSegment speechSegment) {
        streamer.pendingSegment = speechSegment;
        return speechSegment;
    }

    public static long getElapsedMs(SpeechStreamer streamer) {
        return streamer.elapsedMs;
    }

    public static Listener getListener(SpeechStreamer streamer) {
        return streamer.listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean connect(String str, long expireation) {
        this.expireTime = expireation;
        try {
            SpeechSettings settings = SpeechSettings.newBuilder()
                    .setEndpoint(SettingsStore.getInstance().getSpeechEndpoint())
                    .setCredentialsProvider(() -> {
                        Date date = new Date();
                        date.setTime(expireation);
                        GoogleCredentials accessToken = GoogleCredentials.create(new AccessToken(str, date));
                        return accessToken;
                    })
                    .build();
            client = SpeechClient.create(settings);
            return true;

        } catch (Exception e) {
            // Any failure building settings or the client ends the session and makes connect
            // return false, leaving client unchanged.
            finishSession();
        }
        return false;
    }

    // Builds the client again after it was shut down, with the service's current token.
    public final void initClient() {
        if (client == null) {
            CloudService.TokenInfo token = CloudService.getInstance().token;
            connect(token.accessToken, token.expirationTime);
        }
    }

    public final void closeStream() {
        // Ends the request side, then cancels the call; requestStream and controller must both be
        // set or this throws NullPointerException.
        requestStream.closeSend();
        requestStream = null;
        controller.cancel();
    }

    public final int durationToMillis(Duration duration) {
        // E.g. 2 seconds and 500,000,000 nanos give 2000 + 500 = 2500 ms; any sub-millisecond part
        // is dropped.
        return (int)(duration.getNanos() / 1000000 + duration.getSeconds() * 1000);
    }

    public final void interruptWorker() {
        // worker is cleared only when it is interrupted here; a thread that has already finished
        // stays referenced.
        if (worker != null && worker.isAlive() && !worker.isInterrupted()) {
            worker.interrupt();
            worker = null;
        }
    }

    public final void shutdownClient() {
        if (client != null && !client.isShutdown()) {
            client.shutdown();
            client = null;
        }
    }

    public final void startTimeout() {
        timeoutCancelled = false;
        // Handler and task are made on the first call; new Handler() binds to the calling thread's
        // Looper, so that call must come from a Looper thread.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
            timeoutTask = () -> {
                if (!timeoutCancelled) {
                    finishSession();
                }
            };
        }
        // Removing the pending task before posting restarts the countdown: calls at 0 s and 5 s
        // make it fire at 13 s.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, 8000);
    }

    /**
     * Setting timeoutCancelled also makes a task that is already dispatched do nothing. Repeated
     * calls have no further effect.
     */
    public static void cancelTimeout(SpeechStreamer streamer) {
        if (!streamer.timeoutCancelled) {
            streamer.timeoutCancelled = true;
            if (streamer.timeoutHandler != null) {
                streamer.timeoutHandler.removeCallbacks(streamer.timeoutTask);
            }
        }
    }

    public final void finishSession() {
        if (listener != null) {
            OnlineSpeechEngine instance = (OnlineSpeechEngine) listener;
            // The engine's pending stop task is dropped so it cannot run after this session has
            // finished.
            instance.handler.removeCallbacks(instance.stopTask);
            CloudService instance2;
            long currentTimeMillis;
            String languageCode;
            StringBuilder sb3;
            // Release and logging happen only for an engine that has started and is not yet
            // released.
            if (!instance.released && instance.started) {
                instance.release();
                RecognizerManager.getInstance().notifyStateChanged(3);
                instance2 = CloudService.getInstance();
                currentTimeMillis = System.currentTimeMillis();
                languageCode = "" + instance.firstStartTime;
                sb3 = new StringBuilder();
                sb3.append(instance.firstStartTime);
                sb3.append("_");
                sb3.append(instance.sessionCount);
                // The record id joins the first start time and the session count, e.g. 1000 and 2
                // give "1000_2"; the first start time also fills the language code slot.
                String recordId = sb3.toString();
                String accountId = instance2.openId;
                String tokenName = instance2.account;
                instance2.sendDurationLog(new SpeechOnlineHistory(accountId, tokenName,
                        ViewUtils.getDeviceId(App.context), languageCode, recordId, 4, currentTimeMillis, 0), null, true);
            }
        }
        close();
    }

    public final void stopSession() {
        if (listener != null) {
            OnlineSpeechEngine instance = (OnlineSpeechEngine) listener;
            instance.handler.removeCallbacks(instance.stopTask);
            // stop is posted to the engine's handler, so it runs on that handler's thread rather
            // than the caller's.
            instance.handler.post( () -> {
                instance.stop();
            });
            RecognizerManager.getInstance().notifyStateChanged(4);
        }
        close();
    }

    public final void startRecognition() {
        // Stop when the access token expires within three seconds
        boolean aboutExpired = (this.expireTime - System.currentTimeMillis()) < 3000;
        if (aboutExpired) {
            close();
            return;
        } else {
            if (pendingToken == null) {
                try {
                    // The first request on a new stream carries only the streaming config; audio
                    // requests follow in sendAudio.
                    requestStream = client.streamingRecognizeCallable().splitCall(responseObserver);
                    lastRequest = StreamingRecognizeRequest.newBuilder()
                            .setStreamingConfig(config)
                            .build();
                    requestStream.send(lastRequest);
                } catch (Exception e) {
                    // offlineFallback chooses between finishing the session and stopping the
                    // engine when the stream cannot be opened.
                    if (offlineFallback) {
                        finishSession();
                    } else {
                        stopSession();
                    }
                }
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("mExpirationTime=");
                sb.append(expireTime);
                shutdownClient();
                connect(pendingToken, expireTime);
                // Cleared before the recursive call so that call opens the stream instead of
                // reconnecting again; the new client keeps the current expireTime.
                pendingToken = null;
                startRecognition();
            }
        }
        lastStartTime = System.currentTimeMillis();
    }

    public final void sendAudio(ByteString buffer) {
        StringBuilder sb = new StringBuilder();
        sb.append("buffer.isEmpty=");
        sb.append(buffer.isEmpty());
        boolean aboutExpired = (this.expireTime - System.currentTimeMillis()) < 3000;
        if (aboutExpired) {
            close();
        } else {

            long currentTimeMillis = System.currentTimeMillis() - lastStartTime;
            // Reopen the stream shortly before it has been open for five minutes
            if (currentTimeMillis >= 299500) {
                closeStream();
                elapsedMs = (int) currentTimeMillis;
                startRecognition();
                // A failed reopen has ended the session and left no stream to send on.
                if (requestStream == null) return;
            }
            lastRequest = StreamingRecognizeRequest.newBuilder()
                    .setAudioContent(buffer)
                    .build();
            requestStream.send(lastRequest);
        }
    }

    public void close() {
        // closed is never reset here, so after the first call close does nothing; it stops the
        // worker and the timeout, but neither the stream nor the client.
        if (!closed) {
            closed = true;
            interruptWorker();
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(timeoutTask);
            }
        }
    }

    /**
     * finishSession and stopSession cast the listener to OnlineSpeechEngine, so any other
     * implementation makes them throw ClassCastException.
     */
    public interface Listener {
    }
}
