/*
 * Holds an AppState reference in a mutable public field, with a log tag taken from StartPage's
 * class name.
 */
package app.diagnosis.update;

import animation.StartPage;
import com.draronex.settings.AppState;

public final class SettingsHolder {
    public static final String tag = StartPage.class.getSimpleName();
    public AppState settings;
}
