package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The UI thread and a pool for blocking work.
 */
public final class MRGSThreadUtil {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        final Thread thread = new Thread(r, "MRGS-background");
        thread.setDaemon(true);
        return thread;
    });

    private MRGSThreadUtil() {
    }

    /** Posts the task to the UI thread; it never runs inline, even when called there. */
    public static void runOnUiThread(Runnable task) {
        if (task != null) {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /** Runs the task on a background thread, where it may block. */
    public static void invokeInBackground(Runnable task) {
        BACKGROUND.execute(task);
    }
}
