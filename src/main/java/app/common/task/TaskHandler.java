/*
 * Wraps two static Handlers, one on the main looper and one on a HandlerThread that is started
 * once when the class loads and never quit. The send variants are thin overloads that fill the
 * missing arguments with 0 or null. post also always passes 0 for a1 and a2. getHandler exposes
 * the main-thread Handler for plain Runnables.
 */
package app.common.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Delivers numbered messages to a Callback. send* run in order on one background thread (database
 * and file work); post and getHandler() run on the main thread (views and UI listeners).
 */
public class TaskHandler {

    public interface Callback {
        void onMessage(int what, int a1, int a2, Object obj);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Handler workHandler;

    static {
        HandlerThread thread = new HandlerThread("TaskHandler");
        thread.start();
        workHandler = new Handler(thread.getLooper());
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    public static void send(Callback cb, int what, int a1, int a2, Object obj) {
        workHandler.post(() -> cb.onMessage(what, a1, a2, obj));
    }

    public static void sendObject(Callback cb, int what, Object obj) {
        send(cb, what, 0, 0, obj);
    }

    public static void sendEmpty(Callback cb, int what) {
        send(cb, what, 0, 0, null);
    }

    public static void post(Callback cb, int what, Object obj) {
        mainHandler.post(() -> cb.onMessage(what, 0, 0, obj));
    }
}
