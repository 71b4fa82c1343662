package app.packet;

import java.util.Locale;

/**
 * What the connected device reports for an update: its DFU protocol and battery levels.
 */
public final class Config {
    public int mode;
    public int protocol;
    public boolean batteryCheck;
    public boolean dualBattery;
    public int primaryBattery;
    public int secondaryBattery;

    public Config(int mode) {
        this.mode = mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Config {mode=%d, protocol=0x%02X, battery=%d/%d, check=%b}", mode, protocol,
                primaryBattery, secondaryBattery, batteryCheck);
    }
}
