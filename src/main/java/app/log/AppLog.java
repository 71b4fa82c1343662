/*
 * Formats messages and sends them to the Android log under the tag "ANYLOG" with a "--" prefix.
 * The public level methods all go through log, which picks the Android call by matching the level
 * string. Only verbose also forces DebugLogSetup's static setup to run.
 */
package app.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public final class AppLog {

    public static final void debug(String m, Object... obs) {
        log("DEBUG", true, m, obs);
    }

    public static final void error(String m, Object... obs) {
        log("ERROR", true, m, obs);
    }

    public static final void info(String m, Object... obs) {
        log("INFO", true, m, obs);
    }

    public static final void log(String level, boolean printString, String m, Object... obs) {
        try {
            String message = "";
            // Only verbose passes false here, so only verbose logging pulls DebugLogSetup in.
            if (!printString) {
                // Touch the debug writer so its setup has run
                DebugLogSetup.debugWriter.getClass();
            }
            if (!TextUtils.isEmpty(m)) {
                // The format uses Locale.ENGLISH so numbers come out the same on every device
                // locale; an empty pattern logs just "--".
                message = String.format(Locale.ENGLISH, m, obs);
            }
            String tag = "";
            if (TextUtils.isEmpty(tag)) {
                tag = "ANYLOG";
            }
            message = "--" + message;
            // A level string that matches no case is dropped silently.
            switch (level) {
                case "DEBUG":
                    Log.d(tag, message);
                    break;
                case "INFO":
                    Log.i(tag, message);
                    break;
                case "WARING":
                    Log.w(tag, message);
                    break;
                case "ERROR":
                    Log.e(tag, message);
                    break;
                case "VERBOSE":
                    Log.v(tag, message);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception above, such as a pattern that does not fit its arguments, ends up here
            // and logs the raw pattern instead of a message.
            String tag1 = "ANYLOG";
            Log.e(tag1, "====================↓ ANY Log fucking error ↓====================");
            Log.e(tag1, "Error format: " + m);
            Log.e(tag1, "Error message: " + e.getMessage());
            Log.e(tag1, "====================↑ ANY Log fucking error ↑====================");
        }
    }

    public static final void verbose(String m, Object... obs) {
        log("VERBOSE", false, m, obs);
    }

    public static final void warning(String m, Object... obs) {
        // The level string passed here has to match the switch label exactly, letter for letter,
        // or warnings would be dropped.
        log("WARING", true, m, obs);
    }
}
