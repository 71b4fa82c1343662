/*
 * Tracks the diagnostic package being loaded and the callbacks waiting for its native library to
 * close. setPackageInfo derives entryPath, and setEntryPath sets both entryPath and libraryPath,
 * the latter inside the app's files directory. The callback list is touched only while holding
 * lock, and onDynamicLibraryClosed notifies every registered callback. Static helpers read a
 * two-byte version number from an asset or a file stream.
 */
package app.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.ralmezo.platform.DiagnosisNativeCallback;

import app.files.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class PackageLoader {
    /**
     * Registered callbacks, kept free of duplicates by addCallback; this class reads and writes
     * the list only under lock.
     */
    public final ArrayList<DiagnosisNativeCallback> callbacks;
    public final Context context;
    public final String filesDir;
    public final Object lock;
    public final SharedPreferences prefs;
    public String entryPath;
    public String libraryPath;
    public DiagnosticPackageInfo packageInfo;

    public PackageLoader(Context context) {
        this.prefs = context.getSharedPreferences("DRARONEX", Context.MODE_PRIVATE);
        this.filesDir = context.getFilesDir().getAbsolutePath();
        this.context = context;
        this.callbacks = new ArrayList<>();
        this.lock = new Object();
    }

    /**
     * Consumes and closes the stream, and returns 0 if an IOException occurs. The name only
     * chooses the offset; a null or empty name gets the default offset.
     */
    public static short readVersion(InputStream inputStream, String name) {
        short version = (short) 0;
        try {
            // the version is a little-endian short; VCIA/VCIB images keep it at a later offset
            long offset;
            if (!TextUtils.isEmpty(name)) {
                // Upper-casing with Locale.ENGLISH keeps the prefix test the same whatever the
                // device locale is.
                Locale locale = Locale.ENGLISH;
                if (name.toUpperCase(locale).startsWith("VCIA") || name.toUpperCase(locale).startsWith("VCIB")) {
                    offset = 12290;
                } else {
                    offset = 4098;
                }
            } else {
                offset = 4098;
            }
            byte[] versionBytes = new byte[2];
            inputStream.skip(offset);
            inputStream.read(versionBytes);
            // Masking with 255 stops sign extension. Bytes {0x34, 0x12} give 0x1234, and a low
            // byte of 0x80 adds 0x80 instead of setting every high bit.
            version = (short) ((short) (versionBytes[1] & 255) << 8);
            version = (short) (version | ((short) (versionBytes[0] & 255)));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return version;
    }

    /**
     * Opens the named asset through the application context and reads its version; any exception,
     * such as a missing asset, yields 0.
     */
    public static short readAssetVersion(String assetName) {
        Context context = AppContextProvider.getContext();
        InputStream inputStream = null;
        short version = (short) 0;
        try {
            inputStream = context.getAssets().open(assetName);
            version = readVersion(inputStream, assetName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return version;
    }

    /**
     * name only selects the offset and filePath is the file path. Returns 0 if the file cannot be
     * opened.
     */
    public static short readFileVersion(String name, String filePath) {
        AppContextProvider.getContext();
        InputStream inputStream = null;
        short version = (short) 0;
        try {
            inputStream = new FileInputStream(filePath);
            version = readVersion(inputStream, name);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return version;
    }

    /**
     * contains relies on equals, so an equal callback added twice is stored once.
     */
    public final void addCallback(DiagnosisNativeCallback diagnosisNativeCallback) {
        synchronized (this.lock) {
            if (!this.callbacks.contains(diagnosisNativeCallback)) {
                this.callbacks.add(diagnosisNativeCallback);
            }
        }
    }

    public final void removeCallback(DiagnosisNativeCallback diagnosisNativeCallback) {
        synchronized (this.lock) {
            if (this.callbacks.contains(diagnosisNativeCallback)) {
                this.callbacks.remove(diagnosisNativeCallback);
            }
        }
    }

    public final void setEntryPath(String str) {
        this.entryPath = str;
        int state = FileUtils.ZERO;
        // Only the file name of entryPath is kept: an entry of "/pkg/x/libscan.so" gives
        // libraryPath filesDir + "/libscan.so".
        this.libraryPath = (new StringBuilder(String.valueOf(this.filesDir))).append("/")
                .append(new File(this.entryPath).getName()).toString();
    }

    public final void setPackageInfo(DiagnosticPackageInfo diagnosticPackageInfo) {
        this.packageInfo = diagnosticPackageInfo;
        // A null package info is stored but leaves entryPath and libraryPath unchanged.
        if (this.packageInfo == null) {
            return;
        }
        // With no entry assembly, the entry falls back to libscan.so in the install directory;
        // install path "/pkg/x" gives "/pkg/x/libscan.so".
        if (TextUtils.isEmpty(this.packageInfo.getEntryAssembly())) {
            setEntryPath((new StringBuilder(String.valueOf(packageInfo.getInstallPath())))
                    .append(File.separator)
                    .append("libscan.so").toString());
        } else {
            setEntryPath(this.packageInfo.getEntryAssembly());
        }
    }

    public final void onDynamicLibraryClosed() {
        // The lock is held while callbacks run; Java monitors are reentrant, so a callback that
        // calls removeCallback on this thread does not block.
        synchronized (this.lock) {
            // a copy: a callback removes itself here (DummyVmV1Callback)
            Iterator it = new ArrayList<>(this.callbacks).iterator();
            while (it.hasNext()) {
                // Each callback's exception is caught and printed, so the remaining callbacks are
                // still notified.
                try {
                    ((DiagnosisNativeCallback) it.next()).onCloseDynamicLibraryCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
