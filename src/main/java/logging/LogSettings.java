package logging;

/**
 * The log tag of the application profile dumps.
 */
public final class LogSettings {

    public static String tag = "ApplicationProfile";
}
