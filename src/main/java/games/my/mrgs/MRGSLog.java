package games.my.mrgs;

import android.util.Log;

/**
 * The SDK's log: errors and warnings always, the rest only while debuggable.
 */
public final class MRGSLog {

    private static final String TAG = "MRGService";

    private static volatile boolean debuggable;

    private MRGSLog() {
    }

    public static void setDebuggable(boolean value) {
        debuggable = value;
    }

    public static void d(String message) {
        if (debuggable) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    /** Payment payloads and signatures: verbose, only while debuggable. */
    public static void vp(String message) {
        if (debuggable) {
            Log.v(TAG, String.valueOf(message));
        }
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, String.valueOf(message), error);
    }

    /** Logs the calling method's name. */
    public static void function() {
        function(false);
    }

    /** Logs the calling method's name, and the class and line it stands in when {@code withPlace}. */
    public static void function(boolean withPlace) {
        if (!debuggable) {
            return;
        }
        StackTraceElement[] trace = new Throwable().getStackTrace();
        int index = trace.length > 1 && trace[1].getMethodName().equals("function") ? 2 : 1;
        if (index < trace.length) {
            StackTraceElement caller = trace[index];
            Log.d(TAG, withPlace ? caller.toString() : caller.getMethodName());
        }
    }
}
