/*
 * Streams microphone PCM to Google Cloud Speech through a SpeechStreamer while billing use through
 * CloudService in 15-second chunks. start connects with a valid token, or fetches one through
 * refreshAuth, and then calls startSession(false). The first successful state-1 reply opens the
 * stream and starts a SendThread, and from then on writeAudio queues audio and opens the next
 * chunk whenever expirationTime passes. pause closes the stream and logs a stop (state 3), resume
 * bumps sessionCount and opens a fresh session, and stop releases everything for good. Results and
 * the stream's end come back through TaskHandler into onMessage and on to the LoadListener.
 */
package app.recognizer.online;

import android.os.Handler;

import app.util.ViewUtils;

import com.google.cloud.speech.v1p1beta1.RecognitionConfig;
import com.google.cloud.speech.v1p1beta1.StreamingRecognitionConfig;
import com.google.protobuf.ByteString;
import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.dao.data.SpeechOnlineHistory;

import app.common.task.TaskHandler;
import app.recorder.main.core.recognizer.AuthRefreshHandler;
import app.recognizer.CloudService;
import app.recognizer.LoadListener;
import app.recognizer.SpeechSegment;
import app.recognizer.RecognizerManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

public class OnlineSpeechEngine implements SpeechEngine, TaskHandler.Callback, SpeechStreamer.Listener {
    public String language;
    public int sampleRate;
    public boolean punctuation;
    public LoadListener listener;

    /**
     * Set only by release; once true, every public entry point returns at once, so a released
     * engine cannot be started again.
     */
    public boolean released = false;
    /**
     * Number of chunks logged in the current session; 0 makes the next startSession(false) open a
     * new session (state 1), and higher values log state 2.
     */
    public int chunkCount;
    /**
     * Reset by start and increased by each resume; it forms the suffix of the session id, so each
     * resume is logged as a separate session.
     */
    public int sessionCount;

    public long firstStartTime;
    public long sessionStartTime;
    /**
     * When the current 15-second chunk ends; writeAudio opens the next chunk once the clock
     * reaches it, and Long.MAX_VALUE turns that off.
     */
    public long expirationTime;
    /**
     * True from start until the first state-1 success, so a failure before streaming reports state
     * 3 instead of scheduling a stop.
     */
    public boolean pendingStart;
    public boolean started;
    public Handler handler = new Handler();
    /**
     * Run by scheduleStop shortly before the granted time runs out; it stops the engine and
     * reports state 1.
     */
    public Runnable stopTask = () -> {
        stop();
        RecognizerManager.getInstance().notifyStateChanged(1);
    };
    /**
     * Auth refresh retries left; onSuccess sets it back to 3.
     */
    public int retryCount = 3;
    public Handler refreshHandler = new Handler();
    public Runnable refreshTask = this::refreshAuth;
    public SpeechStreamer session = new SpeechStreamer();

    /**
     * Sends "auth_refresh" with the open_id. Without an openId the failure path runs right away,
     * and it recurses until retryCount is spent: 3, 2, 1 each retry and 0 gives up, so four
     * attempts in all before state 3 is reported when not started.
     */
    public final void refreshAuth() {
        CloudService service = CloudService.getInstance();
        CloudService.RefreshCallback callback = new CloudService.RefreshCallback() {
            @Override
            public void onSuccess(CloudService.TokenInfo token) {
                retryCount = 3;
                refreshHandler.removeCallbacks(refreshTask);
                // Schedules the next refresh 10 minutes (600000 ms) before expiry; a token valid
                // for 60 more minutes is refreshed after 50.
                refreshHandler.postDelayed(refreshTask,
                        token.expirationTime - 600000L - System.currentTimeMillis());
                // While streaming, the new token is parked on the streamer and not connected
                // straight away; before streaming it connects and opens a first session.
                if (started) {
                    session.pendingToken = token.accessToken;
                    session.expireTime = token.expirationTime;
                } else {
                    if (session.connect(token.accessToken, token.expirationTime)) {
                        startSession(false);
                    }
                }
            }

            @Override
            public void onFailure(int code) {
                if (retryCount-- > 0) {
                    refreshAuth();
                } else {
                    if (!started) {
                        RecognizerManager.getInstance().notifyStateChanged(3);
                    }
                }
            }
        };
        if (service.openId == null) {
            callback.onFailure(-1);
        } else {
            TreeMap<String, String> map = new TreeMap<>();
            map.put("open_id", service.openId);
            service.request("auth_refresh", map, new AuthRefreshHandler(service, callback));
        }
    }

    @Override
    public void pause() {
        // Acts only while streaming and not already paused.
        if (released) return;
        if (started && !paused) {
            // Turns off chunk rollover while paused.
            expirationTime = Long.MAX_VALUE;
            paused = true;
            SpeechStreamer streamer = session;
            // offlineFallback guards the close so the stream is torn down once, and the queued
            // audio that was not sent is dropped.
            if (!streamer.offlineFallback) {
                streamer.offlineFallback = true;
                streamer.audioBuffer.clear();
                streamer.closeStream();
                // Moves the timeline offset forward by the time the stream has run, so
                // timestamps after resume continue from here.
                streamer.timeOffset += (int) (System.currentTimeMillis() - streamer.lastStartTime);
                SpeechSegment pending = streamer.pendingSegment;
                if (pending != null) {
                    // The unfinished segment is closed as final when pausing
                    pending.isFinal = true;
                    // An interim segment left pending starts where the last result ended and lasts
                    // at least 200 ms. Example: lastResultEnd 4000, timeOffset 4100 gives end 4200.
                    int start = pending.start = streamer.lastResultEnd;
                    pending.end = Math.max(streamer.timeOffset, start + 200);
                    SpeechSegment segment = streamer.pendingSegment;
                    streamer.lastResultEnd = segment.end;
                    SpeechStreamer.Listener streamerListener = streamer.listener;
                    if (streamerListener != null) {
                        ((OnlineSpeechEngine) streamerListener).postResult(segment);
                    }
                    streamer.pendingSegment = null;
                }
                // Cancels the stream timeout so it cannot fire while paused.
                Handler timeoutHandler = streamer.timeoutHandler;
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacks(streamer.timeoutTask);
                }
            }
            // Logs the stop (state 3) with the time since the session began.
            startSession(true);
        }
    }

    @Override
    public void start() {
        if (released) return;
        // Resets the session state so the next startSession(false) is treated as a fresh first
        // session.
        sessionCount = 0;
        started = false;
        pendingStart = true;
        paused = false;
        // With a valid token it connects now, and a failed connect ends start here; with no valid
        // token, restart goes through refreshAuth, whose success path connects.
        if (CloudService.getInstance().isTokenValid()) {
            CloudService.TokenInfo token = CloudService.getInstance().token;
            if (!session.connect(token.accessToken, token.expirationTime)) {
                return;
            }
        }
        restart();
    }

    // Rounds the granted time down to whole 15 s chunks and stops one second before it runs out
    public static void scheduleStop(OnlineSpeechEngine engine, long sessionExpireTime) {
        // Example: sessionExpireTime 47000 becomes 45000, so stopTask runs 44 s after
        // sessionStartTime.
        long expirationTime = sessionExpireTime / 15000L * 15000L;
        engine.handler.removeCallbacks(engine.stopTask);
        long delay = expirationTime - 1000 + engine.sessionStartTime - System.currentTimeMillis();
        engine.handler.postDelayed(engine.stopTask, delay);
    }

    /**
     * isStop true logs state 3 with serverEndTime as the milliseconds since sessionStartTime.
     * Otherwise it logs state 1 for a new session or state 2 for a further chunk. Each chunk
     * starts at sessionStartTime + chunkCount × 15000 and expires 15 s later: with chunkCount 2
     * and session start T, the chunk runs from T+30000 to T+45000.
     */
    public final void startSession(final boolean isStop) {
        int state;
        int serverEndTime;
        long serverStartTime;
        if (isStop) {
            state = 3;
            serverStartTime = System.currentTimeMillis();
            serverEndTime = (int) (serverStartTime - sessionStartTime);
        } else {
            serverEndTime = 0;
            if (chunkCount == 0) {
                state = 1;
                sessionStartTime = System.currentTimeMillis();

                if (sessionCount == 0) {
                    firstStartTime = sessionStartTime;
                }
            } else {
                state = 2;
            }
            serverStartTime = sessionStartTime + chunkCount * 15000;
            expirationTime = 15000L + serverStartTime;
        }
        String startTime = firstStartTime + "";
        // For example T_0 for the first session and T_1 after one resume, where T is
        // firstStartTime.
        String sessionId = firstStartTime + "_" + sessionCount;
        CloudService service = CloudService.getInstance();
        SpeechOnlineHistory history = new SpeechOnlineHistory(service.openId,
                service.account, ViewUtils.getDeviceId(App.context), startTime, sessionId, state, serverStartTime, serverEndTime);

        // A final copy of state for use inside the callback.
        final int fstate = state;
        CloudService.TimeCallback listener = new CloudService.TimeCallback() {
            @Override
            public void onRemainingTime(long start) {
                // A negative remaining time stops the engine.
                if (start < 0) {
                    stop();
                }
            }

            @Override
            public void onFailure(long expireTime) {
                // Only replies to a state-1 (new session) log are acted on.
                if (fstate != 1) {
                    return;
                }
                if (pendingStart) {
                    RecognizerManager.getInstance().notifyStateChanged(3);
                    return;
                }
                scheduleStop(OnlineSpeechEngine.this, expireTime);
            }

            @Override
            public void onSuccess(long expireTime) {
                if (fstate != 1) {
                    return;
                }
                // The first success opens the stream: the recognizer is set up for LINEAR16 at the
                // configured language, sample rate and punctuation, with word time offsets and
                // interim results. Marking closed makes the block below reset the streamer.
                if (pendingStart) {
                    pendingStart = false;
                    lastStartTime = System.currentTimeMillis();
                    if (!started) {
                        CloudService.TokenInfo token = CloudService.getInstance().token;
                        SpeechStreamer streamer = session;
                        streamer.listener = OnlineSpeechEngine.this;
                        if (streamer.client != null) {
                            streamer.responseObserver = new ResultObserver(streamer);
                            RecognitionConfig config = RecognitionConfig.newBuilder()
                                    .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                                    .setLanguageCode(language).setSampleRateHertz(sampleRate)
                                    .setEnableAutomaticPunctuation(punctuation)
                                    .setEnableWordTimeOffsets(true).build();
                            streamer.config = StreamingRecognitionConfig.newBuilder()
                                    .setConfig(config).setInterimResults(true).build();
                            streamer.closed = true;
                        }
                        // Clears the streamer's timeline and queue, starts the client, recognition
                        // and timeout, then starts the SendThread that drains audioBuffer until
                        // closed.
                        if (streamer.closed) {
                            streamer.pendingSegment = null;
                            streamer.lastResultEnd = 0;
                            streamer.timeOffset = 0;
                            streamer.elapsedMs = 0L;
                            streamer.closed = false;
                            streamer.offlineFallback = false;
                            streamer.recognizing = false;
                            streamer.audioBuffer.clear();
                            streamer.initClient();
                            streamer.startRecognition();
                            streamer.startTimeout();
                            streamer.worker = new SendThread(streamer, "SpeechX_to_text");
                            streamer.worker.start();
                        }
                        started = true;
                        // Starts the token refresh cycle 10 minutes before expiry.
                        refreshHandler.removeCallbacks(refreshTask);
                        refreshHandler.postDelayed(refreshTask,
                                token.expirationTime - 600000L - System.currentTimeMillis());
                    }
                }
                // Also runs for state-1 successes after a resume, when pendingStart is already
                // false, so each new session gets its own stop timer.
                scheduleStop(OnlineSpeechEngine.this, expireTime);
            }

        };
        // History is saved only for session start (1) and stop (3), on the executor; the duration
        // log is sent for every state.
        if (state == 1 || state == 3) {
            service.executor.execute(() -> service.saveHistory(history));
        }
        service.sendDurationLog(history, listener, true);
        // Also counts the stop log; restart sets it back to 0.
        chunkCount++;
    }

    @Override
    public boolean writeAudio(short[] data, int size) {
        // Returns false so the caller knows the audio was not taken while not streaming, released
        // or paused.
        if (!started || released || paused) {
            return false;
        }
        // Crossing the chunk end logs the next chunk before this audio is queued.
        if (System.currentTimeMillis() >= expirationTime) {
            startSession(false);
        }
        // Two little-endian bytes per 16-bit sample, as LINEAR16 expects; size 1600 gives 3200
        // bytes.
        byte[] bytes = new byte[size * 2];
        ByteBuffer.wrap(bytes).order(
                ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data, 0, size);
        SpeechStreamer streamer = session;
        ByteString string = ByteString.copyFrom(bytes);
        // Audio is queued only while the stream is open, not in the paused fallback.
        if (!streamer.offlineFallback && string != null) {
            streamer.audioBuffer.offer(string);
        }
        return true;
    }

    @Override
    public void resume() {
        if (released) return;
        if (started && paused) {
            paused = false;
            sessionCount++;
            SpeechStreamer streamer = session;
            if (streamer.offlineFallback) {
                streamer.initClient();
                streamer.startRecognition();
                streamer.offlineFallback = false;
            }
            restart();
        }
    }

    /**
     * Set when the first state-1 success opens the stream; pause measures stream time from it.
     */
    public long lastStartTime;
    public boolean paused;

    /**
     * chunkCount 0 makes the next startSession(false) a new session; if the token has expired,
     * refreshAuth opens the session after a successful refresh.
     */
    public final void restart() {
        chunkCount = 0;
        sessionStartTime = 0;
        expirationTime = Long.MAX_VALUE;
        if (CloudService.getInstance().isTokenValid()) {
            startSession(false);
        } else {
            refreshAuth();
        }
    }

    /**
     * Closes the stream, cancels both timers and marks the engine released for good.
     */
    public final void release() {
        session.close();
        handler.removeCallbacks(stopTask);
        refreshHandler.removeCallbacks(refreshTask);
        released = true;
    }

    @Override
    public void stop() {
        if (released) return;
        if (started) {
            release();
            // When paused, pause has already logged the stop, so it is not logged again.
            if (!paused)
                startSession(true);
        }
    }

    @Override
    public void onMessage(int code, int state, int message, Object data) {
        if (listener == null) return;
        if (1 == code) {
            listener.onResult((SpeechSegment) data);
        } else if (2 == code) {
            listener.onStop();
            if (started) {
                started = false;
                SpeechStreamer streamer = session;
                streamer.setListener(null);
                if (streamer.requestStream == null) {
                    streamer.shutdownClient();
                } else {
                    streamer.close();
                    streamer.recognizing = true;
                }
            }
        }
    }

    @Override
    public void setListener(LoadListener callback) {
        listener = callback;
    }

    @Override
    public void setConfig(String type, String language, int sampleRate, int sourceType) {
        // type is expected as two parts split by "_"; a first part of 1 turns punctuation on, for
        // example "1_0" on and "0_3" off, and any other shape leaves punctuation as it was.
        String[] types = type.split("_");
        if (types.length == 2) {
            try {
                int select = Integer.parseInt(types[0]);
                punctuation = select == 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.language = language;
        this.sampleRate = sampleRate;
    }

    /**
     * Sends the segment as code 1 so onMessage hands it to the listener on the TaskHandler thread.
     */
    public void postResult(SpeechSegment segment) {
        TaskHandler.post(this, 1, segment);
    }
}
