/*
 * One class serves several unrelated roles, chosen by the integer type fixed at construction, with
 * the untyped payload holding whatever that role needs. Type 10 matches Bluetooth device names
 * against a String[] of prefixes, type 9 turns a root File's children into iNode records, type 7
 * iterates a suspendable builder, and type 4 prints a byte[] payload as a DFU command. The list
 * binder reads a CsvItemBean against a CSVDataTraceActivity payload. Static helpers copy files and
 * directories and collect names a fixed depth below a path. Instance methods cast payload to the
 * type their role needs, so a payload from another role fails with ClassCastException.
 */
package com.peldatix;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.csv.CsvItemBean;
import com.draronex.diagnostic.fs.manager.iNode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import channel.BluetoothDeviceFilter;
import app.bytes.HexUtils;
import app.coroutines.RestrictedSuspendLambda;
import app.datastream2.ItemBinder;
import app.datastream2.ItemViewHolder;
import app.files.FileUtils;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import callback.types.BiFunction;

/**
 * Multi-role helper whose behaviour is selected by {@code type}: Bluetooth name
 * filter, CSV item binder, directory lister, DFU command and iterable source.
 */
public final class MultiRoleAdapter implements ItemBinder, Sequence, BluetoothDeviceFilter {
    /**
     * Read by toString and iterator. The role-specific constructors set 10, 9 or 7 themselves,
     * while the int-only and general constructors take it from the caller.
     */
    public final int type;
    /**
     * Holds a String[] of prefixes, a root File, a builder lambda, a byte[] command body, a
     * CSVDataTraceActivity host or a List, depending on the role.
     */
    public Object payload;
    public static MultiRoleAdapter instance;

    /**
     * Leaves payload null, so the caller must assign it before using any method that casts it.
     */
    public MultiRoleAdapter(int type) {
        this.type = type;
    }

    /** Bluetooth device name prefix filter. */
    public MultiRoleAdapter(String[] prefixes) {
        this.type = 10; // BluetoothDeviceFilter type
        this.payload = prefixes;
        // Used only for the debug line: prefixes {"abc", "xy"} are logged as "[abc xy ]", with a
        // trailing space.
        StringBuilder sb = new StringBuilder("[");
        for (String prefix : prefixes) {
            sb.append(prefix).append(" ");
        }
        sb.append("]");
        Log.d("L", "scan name prefixes: " + sb);
    }

    /** General constructor taking the payload and its role. */
    public MultiRoleAdapter(Object payload, int type) {
        this.type = type;
        this.payload = payload;
    }

    /** Directory lister rooted at {@code packagePath}. */
    public MultiRoleAdapter(String packagePath) throws Exception {
        this.type = 9; // directory listing type
        File root = new File(packagePath);
        this.payload = root;
        // Only an existing regular file is rejected. A missing path passes because isFile is
        // false, and later listing then yields no nodes.
        if (root.isFile()) {
            throw new Exception("root must be a directory.");
        }
    }

    /** Iterable source driven by a suspendable builder. */
    public MultiRoleAdapter(BiFunction builder) {
        this.type = 7; // iterable source type
        // The cast fails with ClassCastException when the builder is not a
        // RestrictedSuspendLambda. The iterator later uses the same object as a Function2.
        this.payload = (RestrictedSuspendLambda) builder;
    }

    @Override
    public boolean accept(BluetoothDevice device) {
        // Devices with a null or empty name never match. Both sides are lower-cased with the
        // English locale, so the name "ABC-123" matches the prefix "abc". The first matching
        // prefix returns true.
        if (!TextUtils.isEmpty(device.getName())) {
            Log.d("L", "device found: " + device.getName());
            for (String prefix : (String[]) this.payload) {
                if (device.getName().toLowerCase(Locale.ENGLISH).startsWith(prefix.toLowerCase(Locale.ENGLISH))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getLayoutId() {
        return 2131492923;
    }

    public byte[] withPrefixByte() {
        byte[] original = (byte[]) this.payload;
        byte[] result = new byte[original.length + 1];
        // Prepends one fixed byte: payload {0x10, 0x20} becomes {0x01, 0x10, 0x20}, and an empty
        // payload gives just {0x01}.
        result[0] = 0x01;
        if (original.length > 0) {
            System.arraycopy(original, 0, result, 1, original.length);
        }
        return result;
    }

    @Override
    public void bindViewHolder(Object item, ItemViewHolder holder, int position) {
        CsvItemBean bean = (CsvItemBean) item;
        if (TextUtils.isEmpty(bean.name)) {
            return;
        }
        // Shows only the part before the first colon, so "Speed:km/h" is shown as "Speed".
        holder.setTextById(2131296608,
                bean.name.contains(":") ? bean.name.split(":")[0] : bean.name);
        CSVDataTraceActivity host = (CSVDataTraceActivity) this.payload;
        // The host's pendingCount picks which x point to show. When it is past the end of the
        // list, "0" is shown instead of throwing.
        holder.setTextById(2131296609,
                host.pendingCount < bean.xPoints.size()
                        ? bean.xPoints.get(host.pendingCount).value + ""
                        : "0");
    }

    public iNode[] listChildNodes(boolean includeHidden) {
        ArrayList<iNode> nodes = new ArrayList<>();


        // API 26 and up read entries through a DirectoryStream, which is closed in finally. An
        // IOException is printed, and any nodes built before it are still returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DirectoryStream<Path> dirStream = null;
            try {
                dirStream = Files.newDirectoryStream(((File) this.payload).toPath());
                for (Path path : dirStream) {
                    File file = path.toFile();
                    if (includeHidden || !file.isHidden()) {
                        iNode node = new iNode();
                        node.setFile(file.isFile());
                        node.setModifiedData(file.lastModified());
                        node.setName(file.getName());
                        node.setPath(file.getAbsolutePath());
                        if (node.isFile()) {
                            node.setSize(file.length());
                        }
                        nodes.add(node);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (dirStream != null) {
                    try {
                        dirStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            File[] files = ((File) this.payload).listFiles();
            // listFiles returns null when the root is not a listable directory, and that case is
            // treated as an empty listing.
            for (File file : files != null ? files : new File[0]) {
                if (includeHidden || !file.isHidden()) {
                    iNode node = new iNode();
                    node.setFile(file.isFile());
                    node.setModifiedData(file.lastModified());
                    node.setName(file.getName());
                    node.setPath(file.getAbsolutePath());
                    if (node.isFile()) {
                        node.setSize(file.length());
                    }
                    nodes.add(node);
                }
            }
        }
        iNode[] result = new iNode[nodes.size()];
        nodes.toArray(result);
        nodes.clear();
        return result;
    }

    @Override
    public String toString() {
        switch (this.type) {
            case 4: {
                // The header shows 0x01 whatever the payload holds. A two-byte payload prints as
                // the header, then a tab line "params=(2)" followed by its hex, then a closing
                // brace.
                String format = String.format("StartDfuCmd(0x%02X) {", 0x01);
                Locale locale =Locale.US;
                byte[] params = (byte[]) this.payload;
                String fmtStr = "\n\t" + "params=(" + params.length + ")" + HexUtils.toHex(params);
                return format + fmtStr + "\n}";
            }
            default:
                return super.toString();
        }
    }

    /** Copies a file; uses FileChannel on API 26+, FileUtils otherwise. */
    public static boolean copyFile(File from, File to) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileChannel src = null, dst = null;
            try {
                String parentPath = to.getParent();
                File parentDir = new File(parentPath);
                // Missing parent directories are created first so that opening the destination
                // with CREATE can succeed.
                if (!parentDir.exists()) parentDir.mkdirs();
                src = FileChannel.open(from.toPath(), StandardOpenOption.READ);
                dst = FileChannel.open(to.toPath(),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
                // Copies src.size() bytes into the destination starting at position 0, in one
                // transferFrom call. TRUNCATE_EXISTING above keeps a longer old file from leaving
                // its tail behind.
                dst.transferFrom(src, 0L, src.size());
                try {
                    src.close();
                    dst.close();
                } catch (IOException ignored) {
                }
                return true;
            } catch (IOException e) {
                // Any IOException, including a missing source, returns false. The finally block
                // closes whichever channels were opened.
                return false;
            } finally {
                try {
                    if (src != null) src.close();
                    if (dst != null) dst.close();
                } catch (IOException ignored) {
                }
            }
        } else {
            return !TextUtils.isEmpty(FileUtils.copyFileCreatingParent(from.getAbsolutePath(), to.getAbsolutePath()));
        }
    }

    public static boolean copyDirectory(File src, File dst) {
        if (!dst.exists()) {
            FileUtils.ensureDirectory(dst.getPath());
        }
        // A source that is not a directory or cannot be listed returns false. Recursion stops at
        // the first failed entry, and entries already copied stay in place.
        File[] entries = src.listFiles();
        if (entries == null) return false;
        for (File entry : entries) {
            File outPath = new File(dst.getPath().concat("/" + entry.getName()));
            if (entry.isFile()) {
                if (!copyFile(entry, outPath)) return false;
            } else {
                if (!copyDirectory(entry, outPath)) return false;
            }
        }
        return true;
    }

    public static ArrayList<String> listFilesMatching(String filter, String path) {
        ArrayList<String> result = new ArrayList<>();
        if (path.contains(filter)) {
            // The depth comes from how many segments follow the filter. For filter "/data" and
            // path "/x/data/a/b", the suffix "/a/b" loses its first slash, splits into two parts
            // and collects at depth 1. An empty suffix gives depth 3, and more than three parts
            // collects nothing.
            String suffix = path.substring(path.indexOf(filter) + filter.length());
            if (TextUtils.isEmpty(suffix)) {
                collectFiles(path, result, 3);
            } else {
                String[] parts = suffix.replaceFirst("/", "").split("/");
                if (parts.length == 1) {
                    collectFiles(path, result, 2);
                } else if (parts.length == 2) {
                    collectFiles(path, result, 1);
                } else if (parts.length == 3) {
                    collectFiles(path, result, 0);
                }
            }
        }
        return result;
    }

    public static void collectFiles(String basePath, ArrayList<String> output, int remainingDepth) {
        // At depth 0 the name is added only when the entry is not a regular file. Directories, and
        // paths that no longer exist, therefore end up in the list, each at exactly the starting
        // depth below basePath.
        if (remainingDepth == 0) {
            File entry = new File(basePath);
            if (!entry.isFile()) output.add(entry.getName());
        } else {
            // Regular files reached before depth 0 cannot be listed, so they add nothing.
            File[] children = new File(basePath).listFiles();
            if (children != null) {
                int nextDepth = remainingDepth - 1;
                for (int i = 0; i < children.length; i++) {
                    collectFiles(children[i].getPath(), output, nextDepth);
                }
            }
        }
    }

    /**
     * Type 7 builds a fresh sequence iterator on each call, so every iteration restarts the
     * builder. All other types need a List payload.
     */
    @Override
    public Iterator iterator() {
        switch (this.type) {
            case 7: {
                return SequencesKt.iterator((Function2) this.payload);
            }
            default:
                return ((List) this.payload).iterator();
        }
    }

}
