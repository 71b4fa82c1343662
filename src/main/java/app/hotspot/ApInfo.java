/*
 * Mutable holder pairing a hotspot SSID with its password.
 */
package app.hotspot;

public final class ApInfo {
    public String ssid;
    public String password;
}
