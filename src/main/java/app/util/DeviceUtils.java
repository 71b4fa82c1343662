/*
 * Collects static helpers for a Bluetooth SPP link, app permission checks and archive handling.
 * They map error codes, size packets from the MTU, build SppPacket frames, compute a 16-bit
 * checksum, gzip strings both ways and extract zip archives. Permission helpers check the
 * installed-apps permission through PackageManager, a secure setting and a reflective
 * AppOpsManager call, and treat VPN permission through VpnService.prepare. Intents nested under
 * "sub_intent_key" are unwrapped both for lookup and as fallbacks when starting an activity fails.
 * unzipFile drives unzipEntry once per entry, with isInsideDir gating each write, and both fill
 * one shared list of extracted paths.
 */
package app.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.checks.NullChecks;
import com.draronex.settings.HostHolder;
import compat.CompatHelper;
import log.Logger2;
import spp.SppPacket;
import spp.SppPacketBuilder;
import com.draronex.diagnostic.framework.AppContextProvider;
import app.permission.DeviceBase;
import app.permission.PermissionHost;
import R.StringHelper;

public abstract class DeviceUtils {
    /**
     * Maps the consecutive codes 10128 through 10136 to 0 through 8 in order, so 10130 gives 2;
     * every other input gives 254.
     */
    public static int convertErrorCode(int errorCode) {
        if (errorCode != 10128) {
            if (errorCode != 10129) {
                if (errorCode != 10130) {
                    if (errorCode != 10131) {
                        if (errorCode != 10132) {
                            if (errorCode != 10133) {
                                if (errorCode != 10134) {
                                    if (errorCode != 10135) {
                                        return errorCode != 10136 ? 254 : 8;
                                    }
                                    return 7;
                                }
                                return 6;
                            }
                            return 5;
                        }
                        return 4;
                    }
                    return 3;
                }
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Mechanism 2 rounds the MTU down to a multiple of 16 with 16 as the floor, so 100 gives 96
     * and 10 gives 16. Mechanism 1 picks the largest power of two from 16 to 256 not above the
     * MTU, so 100 gives 64 and 300 gives 256. Any other mechanism returns the passed packetSize
     * unchanged.
     */
    public static int allocateBuffer(int mechanism, int mtuSize, int packetSize) {
        if (mechanism == 2) {
            packetSize = mtuSize > 16 ? (mtuSize / 16) * 16 : 16;
        } else if (mechanism == 1) {
            // largest power of two from 16 to 256 that fits the MTU
            packetSize = 256;
            if (mtuSize < 256) {
                packetSize = 128;
                if (mtuSize < 128) {
                    packetSize = 64;
                    if (mtuSize < 64) {
                        packetSize = 32;
                        if (mtuSize < 32) {
                            packetSize = 16;
                        }
                    }
                }
            }
        }
        Logger2.assertLog(String.format("allocateBufferCheckPacketSize,mechanism=%d,mtuSize=%d/%d", mechanism, packetSize, mtuSize));
        return packetSize;
    }

    /**
     * From API 33 the extra is read through CompatHelper. Earlier versions read the untyped
     * parcelable and return it only if it is a BluetoothDevice, otherwise null.
     */
    public static Object getBluetoothDevice(Intent intent) {
        if (Build.VERSION.SDK_INT >= 33) {
            return CompatHelper.getBluetoothDeviceExtra(intent);
        }
        Class<BluetoothDevice> cls = BluetoothDevice.class;
        Parcelable parcelableExtra = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (cls.isInstance(parcelableExtra)) {
            return parcelableExtra;
        }
        return null;
    }

    /**
     * Data at least length bytes long is cut to its first length bytes, and shorter data is sent
     * whole. The result goes into a command-type packet as a single 1539 entry; buildPacket does
     * the same with a caller-chosen type.
     */
    public static SppPacket buildDefaultPacket(int length, byte[] data) {
        if (data.length >= length) {
            byte[] trimmed = new byte[length];
            System.arraycopy(data, 0, trimmed, 0, length);
            data = trimmed;
        }
        SppPacketBuilder builder = new SppPacketBuilder();
        builder.type = SppPacket.TYPE_COMMAND;
        builder.add(1539, data);
        return builder.build();
    }

    public static SppPacket buildPacket(byte[] data, int type, int length) {
        if (data.length >= length) {
            byte[] trimmed = new byte[length];
            System.arraycopy(data, 0, trimmed, 0, length);
            data = trimmed;
        }
        SppPacketBuilder builder = new SppPacketBuilder();
        builder.type = type;
        builder.add(1539, data);
        return builder.build();
    }

    // XOR of the little-endian 16-bit words, returned with its bytes swapped
    public static short calculateChecksum(int length, byte[] data) {
        // Only length/2 full words are read, so an odd trailing byte is ignored. For example,
        // bytes 01 02 03 04 give words 0x0201 and 0x0403, whose XOR 0x0602 is returned as 0x0206.
        int wordCount = length / 2;
        short checksum = 0;
        for (int index = 0; index < wordCount; index++) {
            int offset = index * 2;
            // Masking the low byte with 255 stops its sign extension from overwriting the high
            // byte. The high byte's sign bits land above bit 15 and are dropped by the short cast.
            checksum = (short) (checksum ^ (((short) data[offset + 1]) << 8 | (((short) data[offset]) & 255)));
        }
        // The checksum is promoted to int here, and the 65280 mask keeps only bits 8 to 15, so a
        // negative checksum's sign bits do not leak into the result.
        return (short) (((checksum & 255) << 8) | ((checksum & 65280) >> 8));
    }

    // 4 s per started MiB plus 5 s, never below 30 s
    public static long calcTimeout(int size) {
        // For example, 3,000,000 bytes gives 3000000/1048576 = 2 and (2+1)*4000+5000 = 17000,
        // which is raised to 30000. The formula first exceeds 30 s at 6 MiB: 6291456 gives
        // 7*4000+5000 = 33000.
        if (size > 1048576) {
            return Math.max(((size / 1048576) + 1) * 4000 + 5000, 30000);
        }
        return 30000L;
    }

    /**
     * Returns null for null or empty input and, after printing the trace, on any Exception. The
     * bytes come from String.getBytes in the platform default charset.
     */
    public static byte[] gzipCompress(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        ByteArrayOutputStream byteStream = null;
        GZIPOutputStream gzipStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            gzipStream = new GZIPOutputStream(byteStream);
            gzipStream.write(str.getBytes());
            // Closing the gzip stream finishes deflation and writes the gzip trailer; reading
            // byteStream before this would yield an incomplete stream.
            gzipStream.close();
            byte[] byteArray = byteStream.toByteArray();
            byteStream.flush();
            byteStream.close();
            return byteArray;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            return null;
        } catch (Throwable e) {
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            throw e;
        }
    }

    /**
     * Inflates in 8 KiB chunks until read returns 0 or less, then decodes with
     * ByteArrayOutputStream.toString in the platform default charset. Null or empty input gives
     * null, and so does an IOException such as a bad gzip header.
     */
    public static String gzipDecompressToString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        ByteArrayOutputStream outputStream = null;
        ByteArrayInputStream inputStream = null;
        GZIPInputStream gzipStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            inputStream = new ByteArrayInputStream(bytes);
            gzipStream = new GZIPInputStream(inputStream);
            byte[] buffer = new byte[8192];
            while (true) {
                int read = gzipStream.read(buffer, 0, 8192);
                if (read <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            gzipStream.close();
            // Nulling each stream after a successful close keeps the catch blocks from closing it
            // a second time.
            gzipStream = null;
            inputStream.close();
            inputStream = null;
            String result = outputStream.toString();
            outputStream.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            return null;
        } catch (Throwable e) {
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            throw e;
        }
    }

    // Follows intents nested under "sub_intent_key" down to the innermost one
    public static Intent getInnermostIntent(Intent intent) {
        // Recurses while each level carries a sub-intent, so an intent without the extra is itself
        // the result. When AndroidVersion.isAndroid13() holds, the extra is read through
        // CompatHelper.
        Intent subIntent = AndroidVersion.isAndroid13() ? (Intent) CompatHelper.getSubIntentExtra(intent) : (Intent) intent.getParcelableExtra("sub_intent_key");
        return subIntent != null ? getInnermostIntent(subIntent) : intent;
    }

    /**
     * If the permission counts as a runtime permission, the ordinary permission check decides.
     * Otherwise it reports granted unless both AndroidVersion support checks hold. In that case
     * checkOpNoThrow is called reflectively, and only mode 0 (MODE_ALLOWED) counts as granted.
     */
    public static boolean isInstalledAppsPermissionGranted(Activity activity) {
        if (isInstalledAppsRuntimePermission(activity)) {
            return AppContextProvider.checkPermission(activity, "com.android.permission.GET_INSTALLED_APPS");
        }
        if (!AndroidVersion.isAppOpsCheckSupported()) {
            return true;
        }
        checkInstalledAppsOpField();
        if (!AndroidVersion.isInstalledAppsOpSupported()) {
            return true;
        }
        Handler handler = AppContextProvider.handler;
        AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService("appops");
        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        String packageName = activity.getApplicationContext().getPackageName();
        int uid = applicationInfo.uid;
        try {
            Class<?> cls = Class.forName(AppOpsManager.class.getName());
            int opCode;
            try {
                // The op code is read from a static field, so the argument to get() is ignored.
                // When the field is absent, 10022 is used.
                opCode = (Integer) cls.getDeclaredField("OP_GET_INSTALLED_APPS").get(Integer.class);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                opCode = 10022;
            }
            return ((Integer) cls.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class).invoke(appOpsManager, Integer.valueOf(opCode), Integer.valueOf(uid), packageName)).intValue() == 0;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | RuntimeException e) {
            // a failed reflective check counts as granted
            return true;
        }
    }

    /**
     * Only probes AppOpsManager for the field and prints the stack trace when the class or field
     * is missing; it returns nothing and changes no state.
     */
    public static void checkInstalledAppsOpField() {
        try {
            Class.forName(AppOpsManager.class.getName()).getDeclaredField("OP_GET_INSTALLED_APPS");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the platform declares the permission, its base protection alone decides: dangerous (1),
     * read through getProtection on API 28 and later, or protectionLevel masked with 15 before
     * that. The secure setting equal to 1 is consulted only when the permission is unknown;
     * otherwise the result is false.
     */
    public static boolean isInstalledAppsRuntimePermission(Activity activity) {
        try {
            PermissionInfo permissionInfo = activity.getPackageManager().getPermissionInfo("com.android.permission.GET_INSTALLED_APPS", 0);
            if (permissionInfo != null) {
                return AndroidVersion.isAndroid9() ? permissionInfo.getProtection() == 1 : (permissionInfo.protectionLevel & 15) == 1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            if (Settings.Secure.getInt(activity.getContentResolver(), "oem_installed_apps_runtime_permission_enable") == 1) {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Nulls indices fromIndex (inclusive) up to toIndex (exclusive). An empty or inverted range
     * does nothing, and an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public static final void clearRange(Object[] array, int fromIndex, int toIndex) {
        NullChecks.checkParameterNotNull(array, "<this>");
        while (fromIndex < toIndex) {
            array[fromIndex] = null;
            fromIndex++;
        }
    }

    /**
     * Any Exception, such as no activity for the intent or a host that is not a PermissionHost,
     * triggers a retry with the intent nested under sub_intent_key. This recurses inward until one
     * intent starts (true) or no nested intent remains (false).
     */
    public static boolean startForResult(HostHolder holder, Intent intent, int requestCode) {
        try {
            ((PermissionHost) holder.host).startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Intent subIntent = AndroidVersion.isAndroid13() ? (Intent) CompatHelper.getSubIntentExtra(intent) : (Intent) intent.getParcelableExtra("sub_intent_key");
            if (subIntent == null) {
                return false;
            }
            return startForResult(holder, subIntent, requestCode);
        }
    }

    /**
     * The output file and, if not yet listed, its parent path are recorded in files before
     * anything is written, so the list includes them even when extraction then fails. Directory
     * entries are created with mkdirs. File entries need an existing or creatable parent
     * directory; an existing regular file is overwritten, and otherwise false is returned.
     */
    public static boolean unzipEntry(File targetDir, ArrayList files, ZipFile zipFile, ZipEntry zipEntry, String name) throws IOException {
        File file = new File(targetDir, name);
        files.add(file);
        String parent = file.getParent();
        Iterator it = files.iterator();
        boolean parentMissing = true;
        // Scans the whole list, and any entry whose path equals the parent clears the flag, so
        // each parent directory is added once.
        while (it.hasNext()) {
            if (((File) it.next()).getPath().equals(parent)) {
                parentMissing = false;
            }
        }
        if (parentMissing) {
            files.add(new File(parent));
        }
        if (zipEntry.isDirectory()) {
            return file.exists() ? file.isDirectory() : file.mkdirs();
        }
        boolean fileReady;
        if (file.exists()) {
            fileReady = file.isFile();
        } else {
            File parentFile = file.getParentFile();
            if (parentFile != null && (parentFile.exists() ? parentFile.isDirectory() : parentFile.mkdirs())) {
                try {
                    fileReady = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    fileReady = false;
                }
            } else {
                fileReady = false;
            }
        }
        if (!fileReady) {
            return false;
        }
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[8192];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (Throwable e) {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            throw e;
        }
        inputStream.close();
        outputStream.close();
        return true;
    }

    /**
     * Returns null if either argument is null. Otherwise entries are extracted in archive order,
     * with names decoded as GBK and backslashes turned into '/'. Names containing "../" or
     * resolving outside targetDir are logged and skipped. The first entry unzipEntry cannot write
     * stops the loop, but the list gathered so far is still returned, and the ZipFile is closed in
     * every case.
     */
    public static ArrayList unzipFile(File zip, File targetDir) throws IOException {
        if (zip == null || targetDir == null) {
            return null;
        }
        ArrayList files = new ArrayList();
        ZipFile zipFile = new ZipFile(zip, Charset.forName("GBK"));
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        try {
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().replace("\\", "/");
                if (name.contains("../")) {
                    Log.e("ZipUtils", "entryName: " + name + " is dangerous!");
                } else {
                    // For example, data/abc.mdb becomes data, File.separator and ABC.MDB; the
                    // directory part keeps its case, and a name without '/' is simply upper-cased.
                    if (name.toLowerCase(Locale.ENGLISH).endsWith(".mdb")) {
                        // upper-case the file name of database entries
                        String fileName = name.substring(name.lastIndexOf("/") + 1);
                        name = name.lastIndexOf("/") < 0 ? fileName.toUpperCase(Locale.ENGLISH) : StringHelper.newBuilderFrom(name.substring(0, name.lastIndexOf("/"))).append(File.separator).append(fileName.toUpperCase(Locale.ENGLISH)).toString();
                    }
                    if (!isInsideDir(targetDir, name)) {
                        Log.e("ZipUtils", "entryName: " + name + " is dangerous!");
                    } else if (!unzipEntry(targetDir, files, zipFile, entry, name)) {
                        break;
                    }
                }
            }
        } finally {
            zipFile.close();
        }
        return files;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name passes only if it is the
     * directory itself or lies under it. Appending the separator keeps a sibling such as
     * /data/out2 from matching the base /data/out.
     */
    private static boolean isInsideDir(File targetDir, String name) throws IOException {
        String base = new File(targetDir, "").getCanonicalPath();
        String path = new File(targetDir, name).getCanonicalPath();
        return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * For BIND_VPN_SERVICE, VpnService.prepare returns the consent intent, or null once consent is
     * given. If AppContextProvider.canStartIntent rejects it, DeviceBase's settings intent is used
     * instead, as it is for every other permission.
     */
    public Intent getPermissionIntent(Activity activity, String permission) {
        if (AppContextProvider.equalsPermission(permission, "android.permission.BIND_VPN_SERVICE")) {
            Intent prepare = VpnService.prepare(activity);
            return !AppContextProvider.canStartIntent(activity, prepare) ? DeviceBase.getSettingsIntent(activity) : prepare;
        }
        return DeviceBase.getSettingsIntent(activity);
    }

    /**
     * Permissions other than BIND_VPN_SERVICE always report granted. For the VPN permission,
     * prepare returning null means the user has already consented.
     */
    public boolean isGranted(Activity activity, String permission) {
        return !AppContextProvider.equalsPermission(permission, "android.permission.BIND_VPN_SERVICE") || VpnService.prepare(activity) == null;
    }
}
