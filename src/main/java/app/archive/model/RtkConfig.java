/*
 * Holds logging settings: a debug flag, a log tag and a global log level. toString formats these
 * only for kind 1 and always prints printLog and rxData as false; any other kind falls back to
 * Object.toString.
 */
package app.archive.model;

import java.nio.charset.Charset;

public final class RtkConfig {
    // 1 = built by the no-arg constructor, 0 = built from a charset
    public final int kind;
    // 是否输出调试信息
    public boolean debugEnabled;
    public Comparable logTag;
    public int globalLogLevel;

    public RtkConfig() {
        this.kind = 1;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1: {
                Object[] params = {
                        debugEnabled, /*printLog*/Boolean.FALSE, (String) logTag, globalLogLevel, /*rxData*/Boolean.FALSE
                };
                // globalLogLevel prints as at least two hex digits, so a level of 5 becomes 0x05.
                return "RtkConfigure {" + String.format("\n\t" +
                        "debugEnabled=%b, printLog=%b, logTag=%s, globalLogLevel=0x%02X, rxData=%b", params) + "\n}";
            }
            default:
                return super.toString();
        }
    }

    public RtkConfig(Charset adapter, int logLevel, boolean debug) {
        this.kind = 0;
        // The charset is kept in the log tag field.
        this.logTag = adapter;
        this.globalLogLevel = logLevel;
        this.debugEnabled = debug;
    }
}
