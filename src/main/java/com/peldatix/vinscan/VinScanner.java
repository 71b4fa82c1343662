/*
 * Static bridge to a native VIN scanner. setContent passes a context and culture, setLogPath sets
 * the log path and a scan mask, and start hands the VIN info to native code. Results arrive in
 * onVinResultCallback, which forwards them to the StatusListener set by setNotify. start is
 * ignored until setContent has stored a context, and after stop clears the listener and context,
 * later starts return at once and callbacks are only logged.
 */
package com.peldatix.vinscan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.DataUtils;

import app.listener.StatusListener;

import java.util.Locale;

public class VinScanner {
    private static Context mContent;
    private static StatusListener notify;
    private static String selectedCulture;

    public static void start(String vinInfo) {
        if (mContent == null) {
            return;
        }
        nativeGetVin(vinInfo);
    }

    private static void onVinResultCallback(int type, String vin) {
        Log.d("VinScanner", "istate=" + type + ",vin=" + vin);

        // Type 0 signals completion and type 1 carries a message text in vin; other types are only
        // logged, as is every result while no listener is set.
        switch (type) {
            case 0:
                if (notify != null) {
                    notify.onDone();
                }
                break;
            case 1:
                if (notify != null) {
                    notify.onMessage(vin);
                }
                break;
        }
    }

    public static void setContent(Context context, String selectedCulture) {
        mContent = context;
        VinScanner.selectedCulture = selectedCulture;
        nativeSetContext(mContent);
    }

    /**
     * Reads the selectedCulture stored by setContent, so call setContent first, or the default
     * locale decides the mask.
     */
    public static void setLogPath(String logPath) {
        nativeSetLogPath(logPath);
        Locale locale = Locale.getDefault();
        // Chinese culture or language gets its own scan mask
        long scanMask = -1L;
        // A set culture decides by its country code: a code of CN gives -5 and any other gives -1.
        // Without a culture, a default-locale language equal to Chinese ("zh") gives -5, and a
        // locale with no language leaves -1.
        if (!TextUtils.isEmpty(selectedCulture)) {
            if (DataUtils.getCountryCode(selectedCulture).equalsIgnoreCase("CN")) {
                scanMask = -5L;
            } else {
                scanMask = -1L;
            }
        } else if (locale != null && !TextUtils.isEmpty(locale.getLanguage())) {
            scanMask = locale.getLanguage().toLowerCase(Locale.ENGLISH).equals(Locale.CHINA.getLanguage().toLowerCase(Locale.ENGLISH)) ? -5L : -1L;
        }
        nativeSetVinScanMask(scanMask);
    }

    public static void setNotify(StatusListener statusListener) {
        notify = statusListener;
    }

    public static void stop() {
        notify = null;
        mContent = null;
        nativeStopScan();
    }

    public static void stopLow() {
        // Stops the native scan but keeps the listener and context, so start can still be called
        // afterwards.
        nativeStopScan();
    }

    private native static void nativeSetContext(Context context);

    private native static void nativeGetVin(String str);

    private native static void nativeStopScan();

    private native static void nativeSetLogPath(String str);

    private native static void nativeSetVinScanMask(long scanMask);

    static {
        System.loadLibrary("jnivin");
    }


}
