/*
 * Static wrappers over android.util.Log. println maps priority 1 to 6 onto v, d, i, w, e and wtf.
 * Every other method fixes a priority and uses TAG unless a tag is passed.
 */
package log;

public final class Logger2 {

    /** Tag of the messages logged without one. */
    public static final String TAG = "Logger2";

     /**
      * A priority outside 1..6 logs nothing. These numbers are not the android.util.Log constants:
      * for example, priority 2 logs at debug, while Log.DEBUG is 3.
      */
     public static void println(int priority, String tag, String msg) {
        switch (priority) {
            case 1: {
                android.util.Log.v(tag, msg);
                break;
            }
            case 2: {
                android.util.Log.d(tag, msg);
                break;
            }
            case 3: {
                android.util.Log.i(tag, msg);
                break;
            }
            case 4: {
                android.util.Log.w(tag, msg);
                break;
            }
            case 5: {
                android.util.Log.e(tag, msg);
                break;
            }
            case 6: {
                android.util.Log.wtf(tag, msg);
                break;
            }
        }
    }

    public static void verbose(String msg) {
        println(1, TAG, msg);
    }

    /** Logs only when enabled is true; the same holds for the other *If methods. */
    public static void verboseIf(String msg, boolean enabled) {
        if (enabled) {
            println(1, TAG, msg);
        }
    }

    public static void debug(String msg) {
        println(2, TAG, msg);
    }

    /**
     * Conditional log at debug level, priority 2.
     */
    public static void logIf(String msg, boolean enabled) {
        if (enabled) {
            println(2, TAG, msg);
        }
    }

    public static void info(String msg) {
        println(3, TAG, msg);
    }

    /**
     * Takes the message first and the tag second, the reverse of println's tag, msg order.
     */
    public static void info(String msg, String tag) {
        println(3, tag, msg);
    }

    public static void infoIf(String msg, boolean enabled) {
        if (enabled) {
            println(3, TAG, msg);
        }
    }

    public static void warn(String msg) {
        println(4, TAG, msg);
    }

    /**
     * Same msg-then-tag order as info(String, String).
     */
    public static void warn(String msg, String tag) {
        println(4, tag, msg);
    }

    public static void error(String msg) {
        println(5, TAG, msg);
    }

    /**
     * Here the second argument is a flag, not a tag as in the two-argument info and warn.
     */
    public static void error(String msg, boolean enabled) {
        if (enabled) {
            println(5, TAG, msg);
        }
    }

    /**
     * Logs at error level with TAG, exactly as error(String) does.
     */
    public static void logException(String msg) {
        println(5, TAG, msg);
    }

    public static void assertLog(String msg) {
        println(6, TAG, msg);
    }

    public static void assertLogIf(String msg, boolean enabled) {
        if (enabled) {
            println(6, TAG, msg);
        }
    }
}
