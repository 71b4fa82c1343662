/*
 * Drives native self tests through a JNI library that is loaded when the class is initialised.
 * start() loads a test library, asks it for its item list, and reports that list to the listener
 * as id 0. It then hands the ids to a SelfTestWorker thread, which calls selfTest and
 * postSelfTestResult for each item and finally freeLibrary. The mIsChecking flag is shared with
 * that worker: start sets it, and stop or the worker clears it.
 */
package com.peldatix.selftest;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class SelfTester {
    private static Context mContext;

    public SelfTester(Context context, SelfTestListener listener) {
        // The context is static and passed to native code only by the first constructor call;
        // later instances keep that first context.
        if (mContext == null) {
            mContext = context;
            nativeSetContext(mContext);
        }
        this.listener = listener;
    }


    final void freeLibrary() {
        nativeFreeLibrary();
    }

    private boolean loadLibrary(String libName) {
        return nativeLoadLibrary(libName);
    }

    final void postSelfTestResult(int id, boolean result) {
        // Results are dropped when no listener was given, and the data text passed on is always
        // the literal "data".
        if (listener != null) {
            listener.onSelfTestResult(id, "data", result);
        }
    }

    final boolean selfTest(int testId) {
        return nativeSelfTest(testId);
    }

    public final static int J1587_232 = 1;
    public final static int K_LINE = 2;
    public final static int L_LINE = 3;
    public final static int NEGTIVE_SINGAL = 4;
    public final static int CAN_BUS = 5;
    public final static int SINGLE_CAN_BUS = 6;
    public final static int J1708_485 = 7;
    public final static int OBD_OBDII_P1 = 8;
    public final static int OBD_OBDII_P2 = 9;
    public final static int OBD_OBDII_P3 = 10;
    public final static int OBD_OBDII_P4 = 11;
    public final static int OBD_OBDII_P5 = 12;
    public final static int OBD_OBDII_P6 = 13;
    public final static int OBD_OBDII_P7 = 14;
    public final static int OBD_OBDII_P8 = 15;
    public final static int OBD_OBDII_P9 = 16;
    public final static int OBD_OBDII_P10 = 17;
    public final static int OBD_OBDII_P11 = 18;
    public final static int OBD_OBDII_P12 = 19;
    public final static int OBD_OBDII_P13 = 20;
    public final static int OBD_OBDII_P14 = 21;
    public final static int OBD_OBDII_P15 = 22;
    public final static int DTS_LINE = 23;
    public final static int CLK_SINGAL = 24;
    public final static int V5V_SINGAL = 25;
    public final static int V8V_SINGAL = 26;


    /**
     * Set while a run is in progress; the worker reads it before each test and stops once it is
     * cleared.
     */
    AtomicBoolean mIsChecking = new AtomicBoolean(false);
    private SelfTestListener listener;
    private int number;
    /**
     * The last worker thread, kept so that start can refuse to begin while it is still alive.
     */
    Thread thd = null;

    public boolean getState() {
        return mIsChecking.get();
    }

    /**
     * Does nothing if a run is already flagged, if ids is null or empty, or if the previous worker
     * thread is still alive.
     */
    public void start(int[] ids, String libName) {
        if (mIsChecking.get()) {
            return;
        }
        if (ids == null || ids.length == 0) {
            return;
        }
        if (thd != null) {
            if (thd.isAlive()) {
                return;
            }
        }
        // The flag is set before the library load and the item query, so the worker's loop
        // condition holds when the worker starts.
        mIsChecking.set(true);
        // A null or empty name falls back to libselftest.so.
        if (TextUtils.isEmpty(libName)) {
            loadLibrary("libselftest.so");
        } else {
            loadLibrary(libName);
        }
        String str = nativeGetSelfTestItems();
        // Id 0 carries the raw item text rather than a test result.
        listener.onSelfTestResult(0, str, true);
        thd = new Thread(new SelfTestWorker(this, str, ids));
        thd.start();
    }

    public void stop() {
        // Only clears the flag; the worker finishes the test in progress and then frees the
        // library.
        mIsChecking.set(false);
    }

    private native static void nativeSetContext(Context context);

    private native static boolean nativeLoadLibrary(String libName);

    private native static void nativeFreeLibrary();

    private native static String nativeGetSelfTestItems();

    private native static boolean nativeSetDelayTimeout(int timeout);

    private native static boolean nativeSelfTest(int testId);

    static {
        System.loadLibrary("jniselftest");
    }
}
