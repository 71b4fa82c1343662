/*
 * One class serving several unrelated roles, chosen by how it is built: an unzip callback for
 * UiUpdater, a bridge that forwards permission results to a fragment, an incremental MAC over a
 * byte buffer, and a printable set of connection parameters. The untyped fields owner, payload,
 * code and extra change meaning per role and are cast on use. Calling a method on an object built
 * for another role throws ClassCastException. For UI installs, owner is the UiUpdater, payload the
 * ProgressHandler and extra the UiUpdateInfo.
 */
package app.ui.install;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.AppState;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.UIPackage;

import app.ble.GattConfig;
import util.DeviceAddress;
import app.diagnosis.storage.UiPaths;
import app.diagnosis.update.UiUpdateInfo;
import app.diagnosis.update.UiUpdater;
import app.files.FileUtils;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import app.permission.PermissionUtils;
import startup.ProgressHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class UiInstallTask implements PermissionCallback {
    /**
     * Only toString reads kind: 3 prints connection parameters, and any other value falls back to
     * Object.toString.
     */
    public final int kind;
    public Object owner;
    public Object payload;
    public int code;
    public Object extra;

    /**
     * Sets kind 3 and leaves every other field unset, so toString skips the GATT part.
     */
    public UiInstallTask() {
        this.kind = 3;
    }

    @Override // app.permission.PermissionCallback
    public void onPermissionResult(boolean permissionDenied) {
        PermissionRequester requester = (PermissionRequester) this.owner;
        // Results are dropped when the fragment is no longer attached.
        if (!requester.fragment.isAdded()) {
            return;
        }
        // In this role, payload holds the requested permission names, extra the denied ones and
        // code the request code.
        ArrayList permissions = (ArrayList) this.payload;
        int permissionCount = permissions.size();
        final int[] grantResults = new int[permissionCount];
        int i = 0;
        while (i < permissions.size()) {
            String permissionName = (String) permissions.get(i);
            ArrayList<String> deniedPermissions = (ArrayList) this.extra;
            boolean denied = PermissionUtils.isDenied(deniedPermissions, permissionName);
            // Each permission is reported denied (-1) if it appears in extra and granted (0)
            // otherwise, in the same order as payload.
            grantResults[i] = denied ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            i++;
        }
        String[] permissionsArray = (String[]) permissions.toArray(new String[0]);
        int requestCode = this.code;
        (requester).fragment.onRequestPermissionsResult(requestCode, permissionsArray, grantResults);
    }

    @Override // app.permission.PermissionCallback
    public void onPermissionDenied(ArrayList list, boolean permissionDenied) {
        // Acts only when the flag is true; otherwise the call is ignored.
        if (!permissionDenied) {
            return;
        }
        PermissionRequester requester = (PermissionRequester) this.owner;
        if (!requester.fragment.isAdded()) {
            return;
        }
        ArrayList permissions = (ArrayList) this.payload;
        int permissionCount = permissions.size();
        final int[] grantResults = new int[permissionCount];
        Arrays.fill(grantResults, 0);
        String[] permissionsArray = (String[]) permissions.toArray(new String[0]);
        int requestCode = this.code;
        (requester).fragment.onRequestPermissionsResult(requestCode, permissionsArray, grantResults);
    }

    /**
     * Feeds the buffered bytes, minus the last trailerLen, into the Mac in 16-byte pieces, then
     * empties the buffer. For example, 40 bytes with trailerLen 4 give chunks of 16, 16 and 4. If
     * trailerLen is at least the buffer length, nothing is fed.
     */
    public void updateMac(int trailerLen) {
        ByteArrayOutputStream output = (ByteArrayOutputStream) this.owner;
        byte[] data = output.toByteArray();
        int chunkOffset = 0;
        int remaining = data.length - trailerLen;
        while (chunkOffset < remaining) {
            int nextOffset = chunkOffset + 16;
            int chunkSize = nextOffset <= remaining ? 16 : remaining - chunkOffset;
            ((Mac) this.payload).update(data, chunkOffset, chunkSize);
            chunkOffset = nextOffset;
        }
        // Reset also drops the held-back trailer bytes, so a later call never adds them to the
        // MAC.
        output.reset();
    }

    /**
     * Keys the Mac using the algorithm name kept in extra; a rejected key becomes an unchecked
     * RuntimeException.
     */
    public void initKey(byte[] keyMaterial) {
        try {
            Mac mac = (Mac) this.payload;
            mac.init(new SecretKeySpec(keyMaterial, (String) this.extra));
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finishes a successful unzip: removes the temp directory and the archive, then registers the
     * newest UI folder's manifest in the application profile.
     */
    public void onUiUnzipped() {
        String tag = UiUpdater.tag;
        UiUpdateInfo updateInfo = (UiUpdateInfo) this.extra;
        Log.i(tag, "latest ui unzip completed. " + updateInfo.name);
        UiUpdater uiUpdater = (UiUpdater) this.owner;
        String tempPath = uiUpdater.tempDir.getPath();
        FileUtils.deleteFile(tempPath);
        String zipPath = updateInfo.path;
        FileUtils.deleteFile(zipPath);
        String uiDirPath = uiUpdater.uiDir.getAbsolutePath();
        AppState settings = uiUpdater.settings;
        String latestPath = UiPaths.latestChildDir(uiDirPath);
        // If no folder path comes back, the manifest step is skipped.
        if (!TextUtils.isEmpty(latestPath)) {
            String manifestPath = latestPath.endsWith("/") ? latestPath + "manifest.json" : latestPath + "/manifest.json";
            File manifest = new File(manifestPath);
            if (manifest.exists()) {
                String manifestJson = FileUtils.readText(manifest, "UTF-8");
                if (!TextUtils.isEmpty(manifestJson)) {
                    try {
                        UIPackage uiPackage = JSON.parseObject(manifestJson, UIPackage.class);
                        if (uiPackage != null) {
                            // The parsed package gets its path set to that folder before it is
                            // stored.
                            uiPackage.setPath(latestPath);
                            Context context = settings.productInfo.context;
                            ApplicationProfile profile = ApplicationProfileStore.getApplicationProfile(context, false);
                            if (profile != null) {
                                profile.setUiPackage(uiPackage);
                                settings.productInfo.getClass();
                                // Saved only when an application profile exists; without one, the
                                // parsed package is discarded.
                                SettingsStore.save();
                            }
                        }
                    } catch (Exception e) {
                        // Parse or save errors are only printed, and success is still reported
                        // below, just as when the manifest is missing.
                        e.printStackTrace();
                    }
                }
            }
        }
        ((ProgressHandler) this.payload).onSuccess();
    }

    public void onUiUnzipFailed() {
        UiUpdateInfo updateInfo = (UiUpdateInfo) this.extra;
        Log.i(UiUpdater.tag, "latest ui unzip error. " + updateInfo.name);
        String path = updateInfo.path;
        // Moves the failed archive to a timestamped .err name, so the original path no longer
        // holds it.
        FileUtils.renameViaTemp(path, path + ".err" + System.currentTimeMillis());
        String uiDirPath = ((UiUpdater) this.owner).uiDir.getAbsolutePath();
        // The whole UI directory is removed, so no partly unzipped package remains.
        FileUtils.deleteDirectory(uiDirPath);
        ((ProgressHandler) this.payload).onFailure();
    }

    @Override // java.lang.Object
    public String toString() {
        // Kind 3 reads payload as the local name, extra as the address, code as the reconnect
        // count and owner as an optional GattConfig.
        switch (this.kind) {
            case 3:
                StringBuilder sb = new StringBuilder();
                sb.append("ConnectParams {\n");
                String friendlyAddr = DeviceAddress.formatAddress((String) this.extra);
                sb.append("localName=" + ((String) this.payload) + ", address=" + friendlyAddr + "\n");
                sb.append("isHid=false\n");
                Locale locale = Locale.US;
                sb.append("reconnectTimes=" + this.code + "\n");
                sb.append("imageFeatureEnabled=false,createBond=false\n");
                GattConfig config = (GattConfig) this.owner;
                if (config != null) {
                    sb.append(config.toString());
                }
                sb.append("}");
                return sb.toString();
            default:
                return super.toString();
        }
    }

    /**
     * General constructor; UiUpdater and OnlineUiDownloadCallback pass kind 1 with a progress code
     * of 0 or 50.
     */
    public UiInstallTask(Object owner, Object payload, int code, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.code = code;
        this.extra = extra;
    }

    /**
     * MAC role, kind 0. extra keeps the algorithm name, owner a buffer that starts at 4096 bytes,
     * payload the Mac and code its output length in bytes. An unknown algorithm becomes a
     * RuntimeException.
     */
    public UiInstallTask(String algo) {
        this.kind = 0;
        this.extra = algo;
        this.owner = new ByteArrayOutputStream(4096);
        try {
            Mac mac = Mac.getInstance(algo);
            this.payload = mac;
            int macLen = mac.getMacLength();
            this.code = macLen;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
