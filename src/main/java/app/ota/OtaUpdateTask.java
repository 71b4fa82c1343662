package app.ota;

import app.archive.model.DirectoryEntry;
import app.archive.model.Position;
import app.archive.model.RtkConfig;
import app.archive.model.ZipEntry2;
import app.archive.model.ZipModel;
import app.archive.model.ZipParameters;
import app.cds.CdsFragment;
import app.comm.channel.OtaUpgrader;
import app.dialog.OnNameActionListener;
import app.diagnosis.storage.UiPaths;
import app.diagnosis.update.IntCodes;
import app.file.BitUtils;
import app.file.FileAttributes;
import app.file.FileConstants;
import app.file.LittleEndianReader;
import app.files.FileUtils;
import app.files.ZipUtils;
import app.filters.TypedFileFilter;
import app.log.AppLog;
import app.packet.Config;
import app.packet.ImageCheckResult;
import app.ui.install.UiInstallTask;
import app.vci.VciController;
import ble.BleDfuTaskA;
import ble.BleDfuTaskB;
import bluetooth.dfu.AdapterCallback;
import bluetooth.dfu.BluetoothDfuAdapter;
import bluetooth.dfu.ErrorInfo;
import channel.ChannelDfuTask;
import com.peldatix.Sha256Response;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.diagnostic.framework.PermissionManager;
import com.draronex.diagnostic.rpc.channels.Channel;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.UIPackage;
import datastream.DataStreamDfuTask;
import app.dfu.DfuStatusException;
import base.BaseTask;
import config.ReportParams;
import app.archive.headers.HeaderDecoder;
import app.archive.headers.HeaderUtils;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.headers.HeaderSignature;
import net.lingala.zip4j.io.inputstream.NumberedSplitRandomAccessFile;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.RandomAccessFileMode;
import net.lingala.zip4j.util.Zip4jUtil;
import image.ImageChecker;
import image.ImageParams;
import log.Logger2;
import app.permission.PermissionCallback;
import net.lingala.zip4j.progress.ProgressMonitor;
import serial.ParallelDfuTask;
import serial.SerialDfuTask;
import sort.SortDfuTaskA;
import sort.SortDfuTaskB;
import R.StringHelper;
import taskc.DfuTaskC;
import taskd.DfuTaskD;
import taskd.DfuTaskE;
import taskf.DfuTaskF;
import taskg.DfuTaskG;
import taskh.DfuTaskH;
import app.archive.zipstream.AesDecryptor;
import app.archive.zipstream.DecompressorBase;
import app.archive.zipstream.DecryptorBase;
import app.archive.zipstream.ExtractParams;
import app.archive.zipstream.InflaterDecompressor;
import app.archive.zipstream.RangeSource;
import app.archive.zipstream.SingleSource;
import app.archive.zipstream.SplitSource;
import app.archive.zipstream.StandardDecryptor;
import app.archive.zipstream.StoredDecompressor;
import app.archive.zipstream.ZipEntryInput;
import app.archive.zipstream.ZipSource;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

public final class OtaUpdateTask implements OnNameActionListener, PermissionCallback {
    /**
     * Holds the settings store, permission manager, CDS fragment, VCI controller, ZIP source, log
     * header builder, channel reader or base directory string, depending on the role;
     * openEntryStream replaces it with the open ZipSource.
     */
    public Object owner;
    /**
     * Holds the context, handler chain, requested permission array, device address or target
     * directory, depending on the role; each method casts it without checking, so a value of the
     * wrong type fails with ClassCastException.
     */
    public Object primary;
    /**
     * Holds the UI directory, activity, source file, ZIP model, response sink or log directory,
     * depending on the role.
     */
    public Object secondary;

    /**
     * Stores three reflective Method handles; none of the methods here casts a field to Method, so
     * this form only carries them.
     */
    public OtaUpdateTask(Method method, Method method2, Method method3) {
        this.primary = method;
        this.secondary = method2;
        this.owner = method3;
    }

    /**
     * Sets up the UI-package role used by installPackage and loadManifest: primary is the context,
     * secondary the UI directory from UiPaths and owner the settings store.
     */
    public OtaUpdateTask(Context context, SettingsStore settingsStore) {
        this.primary = context;
        this.secondary = UiPaths.uiDir(context);
        this.owner = settingsStore;
    }

    /**
     * General form for the other roles; the caller must pass the types the later methods cast to,
     * such as a permission manager, a String array and an activity for onPermissionDenied.
     */
    public OtaUpdateTask(Object owner, Serializable primary, Object secondary) {
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
    }

    public OtaUpdateTask() {
    }

    @Override
    public final void onPermissionResult(boolean granted) {
        // Expects an activity in secondary and a PermissionManager in owner; a grant reports
        // result 2, while a refusal reports 0 and also empties the pending permissions.
        Activity activity = (Activity) this.secondary;
        Object obj = this.owner;
        if (granted) {
            ((PermissionManager) obj).applyResult(activity, 2);
        } else {
            ((PermissionManager) obj).applyResult(activity, 0);
            ((PermissionManager) obj).pendingPermissions.clear();
        }
    }

    @Override
    public final void onPermissionDenied(ArrayList grantedList, boolean allGranted) {
        // Reports 1 only when every requested permission in primary appears in grantedList; a
        // single missing one turns the result into 0. For example, requesting CAMERA and STORAGE
        // with only CAMERA granted yields 0, and an empty request array yields 1.
        String[] permissions = (String[]) this.primary;
        int result = 1;
        for (String permission : permissions) {
            if (!grantedList.contains(permission)) {
                result = 0;
            }
        }
        ((PermissionManager) this.owner).applyResult((Activity) this.secondary, result);
    }

    @Override
    public final void onConfirm(String name) {
        // Renames the source file into directory primary with the current time in milliseconds
        // spliced in before the extension, and shows a toast from the fragment in owner only if
        // renameTo succeeded. At time 12345, trace.csv and trace both become trace_12345.csv.
        // String.replace swaps every occurrence, so a.csv.csv becomes a_12345.csv_12345.csv.
        boolean endsWith = name.endsWith(".csv");
        File source = (File) this.secondary;
        String dir = (String) this.primary;
        if (endsWith
                ? source.renameTo(new File(dir, name.replace(".csv", "_" + System.currentTimeMillis() + ".csv")))
                : source.renameTo(new File(dir,
                StringHelper.newBuilderTwo(name, "_").append(System.currentTimeMillis()).append(".csv").toString()))) {
            CdsFragment cdsFragment = (CdsFragment) this.owner;
            Toast.makeText(cdsFragment.getContext(), cdsFragment.getResources().getString(2131755126), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onRename(String name) {
        // Builds the same time-stamped name as onConfirm but keeps the target File so its path can
        // be handed to the CSV preview.
        boolean endsWith = name.endsWith(".csv");
        File source = (File) this.secondary;
        String dir = (String) this.primary;
        File file;
        boolean renamed;
        if (endsWith) {
            file = new File(dir, name.replace(".csv", "_" + System.currentTimeMillis() + ".csv"));
            renamed = source.renameTo(file);
        } else {
            file = new File(dir, StringHelper.newBuilderTwo(name, "_").append(System.currentTimeMillis()).append(".csv").toString());
            renamed = source.renameTo(file);
        }
        // The preview opens only when the rename succeeded and the fragment still has its activity.
        if (renamed && ((CdsFragment) this.owner).activity != null) {
            String absolutePath = file.getAbsolutePath();
            String currentSerial = DataStreamActivity.currentSerial;
            if (!TextUtils.isEmpty(absolutePath)) {
                CSVDataTraceActivity.launchPreview(absolutePath, true);
            }
        }
    }

    /**
     * Copies the bundled vehicle.db asset into the directory string held in owner only when the
     * database is not there yet, then writes the literal 4.3.2 into the version file beside it;
     * primary must be a Context for asset access.
     */
    public final void copyVehicleDb() {
        String dbPath = getDbPath();
        File file = new File(dbPath);
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            try {
                try (InputStream open = ((Context) this.primary).getAssets().open("vehicle.db")) {
                    // A null result from writeStreamToFile is turned into an IOException so the
                    // catch below removes the partial database and skips the version write.
                    if (FileUtils.writeStreamToFile(open, dbPath) == null) {
                        throw new IOException("copy failed: " + dbPath);
                    }
                }
                FileUtils.writeString(getVersionPath(), "4.3.2", "UTF-8", false);
            } catch (IOException ignored) {
                file.delete();
            }
        }
        // Covers a database that already existed, or was just copied, without a version file;
        // after a failed copy the database was deleted, so no version file is written.
        if (file.exists() && !new File(getVersionPath()).exists()) {
            FileUtils.writeString(getVersionPath(), "4.3.2", "UTF-8", false);
        }
    }

    /**
     * Opens the archive file named by the ZipModel in secondary and wraps it for sequential entry
     * reading; the ZipSource is kept in owner so extractEntries can seek it per entry and close it
     * afterwards.
     */
    public ZipEntryInput openEntryStream(RtkConfig rtkConfig) throws IOException {
        ZipModel zipModel = (ZipModel) this.secondary;
        // Archives ending in .zip.001 are numbered split volumes; their sibling files are listed
        // so NumberedSplitRandomAccessFile can read across them as one stream.
        boolean numberedSplit = zipModel.file.getName().endsWith(".zip.001");
        RandomAccessFileMode fileMode = RandomAccessFileMode.READ;
        ZipSource zipSource;
        if (numberedSplit) {
            File file = zipModel.file;
            SplitSource splitSource = new SplitSource();
            zipSource = splitSource;
            String mode = fileMode.getValue();
            File[] files = FileAttributes.listSiblingFiles(file);
            splitSource.randomAccessFile = new NumberedSplitRandomAccessFile(file, mode, files);
        } else {
            File file = zipModel.file;
            boolean splitArchive = zipModel.splitArchive;
            int diskNumber = zipModel.footer.diskCount;
            SingleSource singleSource = new SingleSource();
            zipSource = singleSource;
            singleSource.currentSplit = 0;
            singleSource.singleByte = new byte[1];
            String mode = fileMode.getValue();
            singleSource.randomAccessFile = new RandomAccessFile(file, mode);
            singleSource.zipFile = file;
            singleSource.splitArchive = splitArchive;
            singleSource.lastSplitNumber = diskNumber;
            // In a split archive reading starts at the split whose number equals the footer disk
            // count; otherwise split 0 is used.
            if (splitArchive) {
                singleSource.currentSplit = diskNumber;
            }
        }
        // owner is replaced before the buffer-size check below, so even when that check throws,
        // the opened source is still reachable and extractEntries closes it in its finally block.
        this.owner = zipSource;
        ZipSource source = (ZipSource) this.owner;
        ZipEntryInput entryInput = new ZipEntryInput();
        entryInput.decoder = new HeaderDecoder();
        entryInput.crc = new CRC32();
        entryInput.headerParsed = false;
        entryInput.eof = false;
        entryInput.done = false;
        // globalLogLevel serves as the I/O buffer size and values below 512 are refused; the same
        // value sizes the pushback buffer, the copy buffer in extractEntries, the decryptors and
        // the inflater buffer.
        if (rtkConfig.globalLogLevel < 512) {
            throw new IllegalArgumentException("Buffer size cannot be less than 512 bytes");
        }
        int bufferSize = rtkConfig.globalLogLevel;
        entryInput.stream = new PushbackInputStream(source, bufferSize);
        entryInput.config = rtkConfig;
        return entryInput;
    }

    /**
     * Resolves which central-directory headers to extract, then writes each under outputPath
     * through one shared entry stream and buffer. A name ending in / or \ selects every header
     * whose name starts with it as a prefix; any other name must match exactly one header.
     */
    public final void extractEntries(ExtractParams headerFilter, ProgressMonitor progressCallback) throws IOException {
        String entryName = headerFilter.entryName;
        RtkConfig rtkConfig = headerFilter.config;
        boolean isDirectory = entryName.endsWith("/") || entryName.endsWith("\\");
        ZipModel zipModel = (ZipModel) this.secondary;
        List<ZipEntry2> headers;
        if (!isDirectory) {
            // Three lookups are tried: the name as given, with backslashes turned into slashes,
            // then with slashes turned into backslashes. For example a/b\c.txt is tried as given,
            // then as a/b/c.txt, then as a\b\c.txt.
            ZipEntry2 findHeader = HeaderUtils.findHeader(zipModel, entryName);
            if (findHeader == null) {
                String replaced = entryName.replaceAll("\\\\", "/");
                findHeader = HeaderUtils.findHeader(zipModel, replaced);
                if (findHeader == null) {
                    findHeader = HeaderUtils.findHeader(zipModel, replaced.replaceAll("/", "\\\\"));
                }
            }
            if (findHeader == null) {
                throw new ZipException("No file found with name " + entryName + " in zip file", ZipException.Type.FILE_NOT_FOUND);
            }
            headers = Collections.singletonList(findHeader);
        } else {
            // The prefix test is a plain startsWith, so docs/ also picks the docs/ entry itself
            // along with everything below it; no match gives an empty list and nothing is
            // extracted, without an error.
            headers = new ArrayList<>();
            for (Object item : zipModel.headers.headers) {
                ZipEntry2 zipEntry2 = (ZipEntry2) item;
                if (zipEntry2.fileName.startsWith(entryName)) {
                    headers.add(zipEntry2);
                }
            }
        }
        try {
            // try-with-resources closes the entry stream, and the finally block below closes the
            // source held in owner even when opening or extracting fails.
            try (ZipEntryInput entryInput = openEntryStream(rtkConfig)) {
                byte[] buffer = new byte[rtkConfig.globalLogLevel];
                for (ZipEntry2 zipEntry2 : headers) {
                    ((ZipSource) this.owner).seekEntry(zipEntry2);
                    String targetName = headerFilter.targetName;
                    String requestedName = headerFilter.entryName;
                    // When a directory prefix is renamed, the prefix in each entry name is swapped
                    // for the target name with a slash added if missing: entryName docs/ and
                    // targetName out turn docs/a.txt into out/a.txt. Pattern.quote and
                    // Matcher.quoteReplacement keep regex characters in either name literal.
                    if (Zip4jUtil.isStringNotNullAndNotEmpty(targetName) && (requestedName.endsWith("/") || requestedName.endsWith("\\"))) {
                        String suffix = targetName.endsWith("/") ? "" : "/";
                        targetName = zipEntry2.fileName.replaceFirst(Pattern.quote(requestedName), Matcher.quoteReplacement(targetName.concat(suffix)));
                    }
                    extractEntry(entryInput, zipEntry2, headerFilter.outputPath, targetName, progressCallback, buffer);
                }
            }
        } finally {
            ZipSource zipSource = (ZipSource) this.owner;
            if (zipSource != null) {
                zipSource.close();
            }
        }
    }

    /**
     * Writes one entry to disk: checks the target path stays inside the output directory, parses
     * the local file header, builds the decrypt and decompress chain, compares local and central
     * names, creates a directory, regular file or symbolic link, and then applies permissions and
     * timestamp.
     */
    public void extractEntry(ZipEntryInput entryInput, ZipEntry2 fileHeader, String outputPath, String newName, ProgressMonitor progressCallback, byte[] buffer) throws IOException {
        String outputDir = outputPath;
        boolean isSymbolicLink = isSymbolicLink(fileHeader);
        String separator = FileConstants.separator;
        if (!outputPath.endsWith(separator)) {
            outputDir = outputPath + separator;
        }
        // A non-empty newName replaces the stored name. Each :\ sequence becomes _ and both slash
        // kinds become the platform separator, so C:\dir\f.txt maps to C_dir/f.txt under outputDir
        // on a / platform.
        String entryPath = Zip4jUtil.isStringNotNullAndNotEmpty(newName) ? newName : fileHeader.fileName;
        File file = new File(outputDir, entryPath.replaceAll(":\\\\", "_").replaceAll("[/\\\\]", Matcher.quoteReplacement(separator)));
        file.getAbsolutePath();
        // Canonical paths resolve .. segments and links, so the containment test below compares
        // real locations.
        String canonicalPath = file.getCanonicalPath();
        if (file.isDirectory() && !canonicalPath.endsWith(separator)) {
            canonicalPath = canonicalPath + separator;
        }
        String outputCanonicalPath = new File(outputDir).getCanonicalPath();
        // Both paths end with a separator before comparing, so an output of /out does not accept
        // /outside/x; an entry named ../x under /out/ canonicalizes to /x, fails the prefix test
        // and throws.
        if (!outputCanonicalPath.endsWith(separator)) {
            outputCanonicalPath = outputCanonicalPath + separator;
        }
        if (!canonicalPath.startsWith(outputCanonicalPath)) {
            throw new ZipException("illegal file name that breaks out of the target directory: " + fileHeader.fileName);
        }
        // Bit 6 of the first general-purpose flag byte marks strong encryption, which is refused
        // before any local header bytes are read.
        if (BitUtils.isBitSet(fileHeader.data[0], 6)) {
            throw new ZipException("Entry with name " + fileHeader.fileName
                    + " is encrypted with Strong Encryption. Zip4j does not support Strong Encryption, as this is patented.");
        }

        // Read the local file header that precedes the entry data.
        PushbackInputStream pushbackInputStream = entryInput.stream;
        RtkConfig rtkConfig = entryInput.config;
        Charset charset = (Charset) rtkConfig.logTag;
        HeaderDecoder headerDecoder = entryInput.decoder;
        DirectoryEntry directoryEntry = new DirectoryEntry();
        byte[] intBytes = new byte[4];
        LittleEndianReader reader = headerDecoder.reader;
        // The stream must sit at a local file header signature; a leading spanning marker is
        // skipped, and any other signature leaves directoryEntry null, which leads to the Could
        // not read corresponding local file header error below.
        int signature = reader.readInt(pushbackInputStream);
        if (signature == HeaderSignature.TEMPORARY_SPANNING_MARKER.getValue()) {
            signature = reader.readInt(pushbackInputStream);
        }
        long dataLength = -1L;
        if ((long) signature != HeaderSignature.LOCAL_FILE_HEADER.getValue()) {
            directoryEntry = null;
        } else {
            // Fields are read in local-header order: version (discarded), flags, compression
            // method, time and date as one int, then three 4-byte values stored in compressedSize,
            // uncompressedSize and localHeaderOffset, then the name length and the extra length.
            byte[] shortBuffer = reader.shortBuffer;
            LittleEndianReader.readFully(pushbackInputStream, shortBuffer, shortBuffer.length);
            LittleEndianReader.readShortLE(0, shortBuffer);
            byte[] flags = new byte[2];
            if (Zip4jUtil.readFully(pushbackInputStream, flags) != 2) {
                throw new ZipException("Could not read enough bytes for generalPurposeFlags");
            }
            // Bit 0 of the first flag byte sets encrypted, bit 3 of it sets directory, and bit 3
            // of the second byte sets hasDataDescriptor; the raw two bytes are kept in data for
            // the bit-6 check further down.
            directoryEntry.encrypted = BitUtils.isBitSet(flags[0], 0);
            directoryEntry.directory = BitUtils.isBitSet(flags[0], 3);
            directoryEntry.hasDataDescriptor = BitUtils.isBitSet(flags[1], 3);
            directoryEntry.data = flags.clone();
            LittleEndianReader.readFully(pushbackInputStream, shortBuffer, shortBuffer.length);
            directoryEntry.compressionMethod = CompressionMethod.getCompressionMethodFromCode(LittleEndianReader.readShortLE(0, shortBuffer));
            directoryEntry.lastModified = reader.readInt(pushbackInputStream);
            Zip4jUtil.readFully(pushbackInputStream, intBytes);
            directoryEntry.compressedSize = reader.readLongLE(0, intBytes);
            // longBuffer is zeroed before each 4-byte read so any bytes past the four read stay
            // zero when readLongLE turns the buffer into a long.
            byte[] longBuffer = reader.longBuffer;
            Arrays.fill(longBuffer, (byte) 0);
            LittleEndianReader.readFully(pushbackInputStream, longBuffer, 4);
            directoryEntry.uncompressedSize = reader.readLongLE(0, longBuffer);
            Arrays.fill(longBuffer, (byte) 0);
            LittleEndianReader.readFully(pushbackInputStream, longBuffer, 4);
            directoryEntry.localHeaderOffset = reader.readLongLE(0, longBuffer);
            LittleEndianReader.readFully(pushbackInputStream, shortBuffer, shortBuffer.length);
            int fileNameLength = LittleEndianReader.readShortLE(0, shortBuffer);
            LittleEndianReader.readFully(pushbackInputStream, shortBuffer, shortBuffer.length);
            // The value stored in diskNumber is the extra-field length, used just below as
            // extraLength.
            directoryEntry.diskNumber = LittleEndianReader.readShortLE(0, shortBuffer);
            // A zero name length is rejected, since the name is what the local header is later
            // matched on.
            if (fileNameLength <= 0) {
                throw new ZipException("Invalid entry name in local file header");
            }
            byte[] nameBytes = new byte[fileNameLength];
            Zip4jUtil.readFully(pushbackInputStream, nameBytes);
            String decodeFileName = HeaderUtils.decodeFileName(nameBytes, directoryEntry.hasDataDescriptor, charset);
            directoryEntry.fileName = decodeFileName;
            // The utf8 field here records whether the name ends with a separator; it is later
            // overwritten from fileHeader.utf8, which decides whether a directory is created.
            directoryEntry.utf8 = decodeFileName.endsWith("/") || decodeFileName.endsWith("\\");
            int extraLength = directoryEntry.diskNumber;
            if (extraLength > 0) {
                List extraFields;
                // Extra data shorter than 4 bytes cannot hold a field header, so it is skipped and
                // no fields are recorded; a parse failure on longer data yields an empty list so
                // extraction goes on.
                if (extraLength < 4) {
                    if (extraLength > 0) {
                        pushbackInputStream.skip(extraLength);
                    }
                    extraFields = null;
                } else {
                    byte[] extraBytes = new byte[extraLength];
                    Zip4jUtil.readFully(pushbackInputStream, extraBytes);
                    try {
                        extraFields = headerDecoder.readExtraFields(extraLength, extraBytes);
                    } catch (Exception e) {
                        extraFields = Collections.emptyList();
                    }
                }
                directoryEntry.extraFields = extraFields;
            }
            List list = directoryEntry.extraFields;
            if (list != null && list.size() > 0) {
                // resolveZip64 reads the extra fields; a returned endPosition other than -1
                // replaces localHeaderOffset and a startPosition other than -1 replaces
                // uncompressedSize.
                Position resolveZip64 = HeaderDecoder.resolveZip64(directoryEntry.extraFields, headerDecoder.reader,
                        directoryEntry.localHeaderOffset, directoryEntry.uncompressedSize, 0L, 0);
                if (resolveZip64 != null) {
                    directoryEntry.position = resolveZip64;
                    long endPosition = resolveZip64.endPosition;
                    if (endPosition != -1L) {
                        directoryEntry.localHeaderOffset = endPosition;
                    }
                    long startPosition = resolveZip64.startPosition;
                    if (startPosition != -1L) {
                        directoryEntry.uncompressedSize = startPosition;
                    }
                }
            }
            HeaderDecoder.applyAesHeader(directoryEntry, reader);
            // After applyAesHeader, an encrypted entry whose version is not 4 gets version 3 when
            // flag bit 6 is set and 2 otherwise; the decryptor choice below follows this value,
            // with 4 using AES, 2 the standard decryptor and 3 refused.
            if (directoryEntry.encrypted && directoryEntry.version != 4) {
                if (BitUtils.isBitSet(directoryEntry.data[0], 6)) {
                    directoryEntry.version = 3;
                } else {
                    directoryEntry.version = 2;
                }
            }
        }
        entryInput.entryHeader = directoryEntry;

        // Set up the decrypting and decompressing streams for the entry.
        DirectoryEntry localFileHeader;
        if (directoryEntry == null) {
            localFileHeader = null;
        } else {
            String headerName = directoryEntry.fileName;
            // A STORE entry that is not a directory needs a known length, because the range source
            // below is bounded by it; a negative value in localHeaderOffset is rejected.
            if (!headerName.endsWith("/")
                    && !headerName.endsWith("\\")
                    && directoryEntry.compressionMethod == CompressionMethod.STORE
                    && directoryEntry.localHeaderOffset < 0L) {
                throw new IOException("Invalid local file header for: " + directoryEntry.fileName
                        + ". Uncompressed size has to be set for entry of compression type store which is not a directory");
            }
            // The CRC is reset for the new entry, and the sizes, offset and directory marker from
            // the central header replace the local values, so the lengths used below come from the
            // central header.
            entryInput.crc.reset();
            DirectoryEntry entryHeader = entryInput.entryHeader;
            entryHeader.compressedSize = fileHeader.compressedSize;
            entryHeader.uncompressedSize = fileHeader.uncompressedSize;
            entryHeader.localHeaderOffset = fileHeader.localHeaderOffset;
            entryHeader.utf8 = fileHeader.utf8;
            entryInput.headerParsed = true;
            // STORE data is read for exactly the stored length. For other methods headerParsed was
            // just set true, so this branch always runs and subtracts the encryption overhead:
            // salt length plus 12 for AES, 12 for version 2, otherwise 0. For example, 1000 with
            // AES-256 and its 16-byte salt gives 1000 - 28 = 972.
            if (HeaderUtils.compressionOf(entryHeader).equals(CompressionMethod.STORE)) {
                dataLength = entryHeader.localHeaderOffset;
            } else if (!entryHeader.directory || entryInput.headerParsed) {
                long size = entryHeader.uncompressedSize;
                int overhead;
                if (entryHeader.encrypted) {
                    if (IntCodes.matches(entryHeader.version, 4)) {
                        ZipParameters aesExtraData = entryHeader.parameters;
                        if (aesExtraData == null || aesExtraData.aesKeyStrength == null) {
                            throw new ZipException("AesExtraDataRecord not found or invalid for Aes encrypted entry");
                        }
                        overhead = aesExtraData.aesKeyStrength.getSaltLength() + 12;
                    } else if (IntCodes.matches(entryHeader.version, 2)) {
                        overhead = 12;
                    } else {
                        overhead = 0;
                    }
                } else {
                    overhead = 0;
                }
                dataLength = size - overhead;
            }
            // The range source wraps the pushback stream with dataLength as its length and starts
            // at position 0; the decryptor and decompressor read through it.
            RangeSource rangeSource = new RangeSource();
            rangeSource.position = 0L;
            rangeSource.buffer = new byte[1];
            rangeSource.stream = pushbackInputStream;
            rangeSource.length = dataLength;
            DecryptorBase decryptorBase;
            // Unencrypted entries still pass through StandardDecryptor, built with the arguments
            // true and 0, so every entry has the same stream layers.
            if (!entryHeader.encrypted) {
                decryptorBase = new StandardDecryptor(rangeSource, entryHeader, null, rtkConfig.globalLogLevel, true, 0);
            } else {
                int version = entryHeader.version;
                if (version == 4) {
                    // The AES decryptor's block state starts empty; block is 16 bytes, the AES
                    // block size.
                    AesDecryptor aesDecryptor = new AesDecryptor(rangeSource, entryHeader, null, rtkConfig.globalLogLevel, rtkConfig.debugEnabled);
                    decryptorBase = aesDecryptor;
                    aesDecryptor.singleByte = new byte[1];
                    aesDecryptor.block = new byte[16];
                    aesDecryptor.blockPointer = 0;
                    aesDecryptor.remainingBlockLength = 0;
                    aesDecryptor.lengthToRead = 0;
                    aesDecryptor.blockOffset = 0;
                    aesDecryptor.bytesCopied = 0;
                    aesDecryptor.lastBlockReadLength = 0;
                } else {
                    if (version != 2) {
                        throw new ZipException("Entry [" + entryHeader.fileName + "] Strong Encryption not supported", ZipException.Type.UNSUPPORTED_ENCRYPTION);
                    }
                    decryptorBase = new StandardDecryptor(rangeSource, entryHeader, null, rtkConfig.globalLogLevel, rtkConfig.debugEnabled, 1);
                }
            }
            DecompressorBase decompressorBase;
            // DEFLATE data goes through an Inflater in nowrap mode, which reads raw deflate data
            // without a zlib header as ZIP stores it; every other method is read as stored bytes.
            if (HeaderUtils.compressionOf(entryHeader) == CompressionMethod.DEFLATE) {
                InflaterDecompressor inflaterDecompressor = new InflaterDecompressor(decryptorBase);
                decompressorBase = inflaterDecompressor;
                inflaterDecompressor.singleByte = new byte[1];
                inflaterDecompressor.inflater = new Inflater(true);
                inflaterDecompressor.buffer = new byte[rtkConfig.globalLogLevel];
            } else {
                decompressorBase = new StoredDecompressor(decryptorBase);
            }
            entryInput.reader = decompressorBase;
            entryInput.done = false;
            localFileHeader = entryInput.entryHeader;
        }
        // Reached when the local signature did not match and no header was parsed.
        if (localFileHeader == null) {
            throw new ZipException("Could not read corresponding local file header for file header: " + fileHeader.fileName);
        }
        // The local name must equal the central name exactly; an entry whose local header names a
        // different file is refused.
        if (!fileHeader.fileName.equals(localFileHeader.fileName)) {
            throw new ZipException("File header and local file header mismatch");
        }

        // fileHeader.utf8 marks a directory entry, for which only the directory is created and no
        // data is read. Regular files get their parent directories, then the entry is copied
        // buffer by buffer with progress reported per chunk.
        if (fileHeader.utf8) {
            if (!file.exists() && !file.mkdirs()) {
                throw new ZipException("Could not create directory: " + file);
            }
        } else if (!isSymbolicLink) {
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                throw new ZipException("Unable to create parent directories: " + file.getParentFile());
            }
            // On any failure the partly written file is deleted and the exception rethrown, so a
            // failed copy does not leave a truncated file behind.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                while (true) {
                    int read = entryInput.read(buffer, 0, buffer.length);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    progressCallback.updateWorkCompleted(read);
                }
            } catch (Exception e) {
                if (file.exists()) {
                    file.delete();
                }
                throw e;
            }
        } else {
            // The entry content is the target path of the symbolic link.
            int linkLength = (int) fileHeader.localHeaderOffset;
            byte[] linkBytes = new byte[linkLength];
            // The whole target must arrive in one read call and a short read throws; the length is
            // the central header's localHeaderOffset value cast to int.
            if (entryInput.read(linkBytes, 0, linkLength) != linkLength) {
                throw new ZipException("Could not read complete entry");
            }
            progressCallback.updateWorkCompleted(linkLength);
            // new String decodes the target with the platform default charset.
            String linkTarget = new String(linkBytes);
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                throw new ZipException("Could not create parent directories");
            }
            try {
                Path targetPath = Paths.get(linkTarget);
                // A relative target is resolved against the link's own directory and normalized,
                // so a link at /out/a/l with target ../../etc resolves to /etc and is refused
                // because it is not under /out.
                Path resolvedTarget = Paths.get(canonicalPath).getParent().resolve(targetPath).normalize();
                if (!resolvedTarget.startsWith(Paths.get(outputCanonicalPath).normalize())) {
                    throw new ZipException("illegal symbolic link target that breaks out of the target directory: " + fileHeader.fileName);
                }
                // An existing file at the link path is removed first, since createSymbolicLink
                // fails when the path already exists.
                if (file.exists() && !file.delete()) {
                    throw new ZipException("Could not delete existing symlink " + file);
                }
                Files.createSymbolicLink(file.toPath(), targetPath, new FileAttribute[0]);
            } catch (NoSuchMethodError e) {
                try (OutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(linkTarget.getBytes());
                }
            }
        }
        // Permissions and modification time are applied only to non-link entries. A lastModified
        // of 0 or less skips the timestamp, and a failing setLastModifiedTime is ignored so
        // extraction still succeeds.
        if (!isSymbolicLink) {
            try {
                Path path = file.toPath();
                FileAttributes.applyPermissionBits(path, fileHeader.extra);
                long lastModified = fileHeader.lastModified;
                if (lastModified > 0L && Files.exists(path)) {
                    try {
                        Files.setLastModifiedTime(path, FileTime.fromMillis(Zip4jUtil.dosToExtendedEpochTme(lastModified)));
                    } catch (Exception ignored) {
                    }
                }
            } catch (NoSuchMethodError e) {
                file.setLastModified(Zip4jUtil.dosToExtendedEpochTme(fileHeader.lastModified));
            }
        }
    }

    /**
     * Reads bit 5 of the fourth byte of the entry's extra bytes; headers with no extra bytes or
     * fewer than 4 are never treated as links.
     */
    private static boolean isSymbolicLink(ZipEntry2 header) {
        byte[] extra = header.extra;
        if (extra == null || extra.length < 4) {
            return false;
        }
        return BitUtils.isBitSet(extra[3], 5);
    }

    /**
     * owner must hold a directory string here; for owner /data/db the database path is
     * /data/db/vehicle.db.
     */
    public String getDbPath() {
        StringBuilder sb = new StringBuilder();
        sb.append((String) this.owner);
        sb.append(File.separator);
        sb.append("vehicle.db");
        return sb.toString();
    }

    /**
     * Names the marker file beside vehicle.db that copyVehicleDb fills with its version string.
     */
    public String getVersionPath() {
        StringBuilder sb = new StringBuilder();
        sb.append((String) this.owner);
        sb.append(File.separator);
        sb.append("version");
        return sb.toString();
    }

    /**
     * Uses the UI-package role, with secondary as the UI directory and owner as the settings
     * store. A successful unzip records the newest manifest through loadManifest and deletes the
     * package file; a failed unzip prunes the UI directory instead. Both outcomes return true, and
     * false comes only from an exception outside that handling, such as directory creation or the
     * pruning itself.
     */
    public final boolean installPackage(String packagePath) {
        try {
            if (!FileUtils.isPathUsable((String) this.secondary)) {
                FileUtils.ensureDirectory((String) this.secondary);
            }
            try {
                ZipUtils.unzipFile(packagePath, (String) this.secondary, (UiInstallTask) null);
                loadManifest();
                try {
                    // A failure to delete the package file is only logged and does not change the
                    // result.
                    FileUtils.deleteFileOrDirectory(packagePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception unzipError) {
                // Keep only the package that is currently in use.
                UIPackage uiPackage = ((SettingsStore) this.owner).getUiPackage();
                // With no package recorded in the settings, the whole UI directory is removed.
                if (uiPackage == null) {
                    FileUtils.deleteDirectory((String) this.secondary);
                    return true;
                }
                // Otherwise each entry the filter accepts is deleted unless its path string equals
                // the stored package path exactly, so the stored path must be in the same form as
                // File.getPath for the active package to survive.
                File[] packageDirs = new File((String) this.secondary).listFiles(new TypedFileFilter(0));
                if (packageDirs != null && packageDirs.length > 0) {
                    for (File file : packageDirs) {
                        if (!file.getPath().equals(uiPackage.getPath())) {
                            FileUtils.deleteDirectory(file.getAbsolutePath());
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * primary holds the handler chain; the next handler from nextEntry is attached to this
     * instance and readIndex is set to -1. When nextEntry returns null nothing is attached and
     * readIndex is left as it is.
     */
    public void registerListener() {
        HandlerChain handlerStore = (HandlerChain) this.primary;
        if (handlerStore != null) {
            ChannelHandler nextEntry = handlerStore.nextEntry();
            if (nextEntry != null) {
                nextEntry.attach(this);
                handlerStore.readIndex.set(-1);
            }
        }
    }

    /**
     * Counterpart of registerListener that detaches this instance from the next handler in the
     * chain, with the same readIndex reset.
     */
    public void unregisterListener() {
        HandlerChain handlerStore = (HandlerChain) this.primary;
        if (handlerStore != null) {
            ChannelHandler nextEntry = handlerStore.nextEntry();
            if (nextEntry != null) {
                nextEntry.detach(this);
                handlerStore.readIndex.set(-1);
            }
        }
    }

    /**
     * owner is the VCI controller and secondary the response sink; the error code is forwarded to
     * the sink and detection is stopped with true.
     */
    public void onUpgradeError(int code, String message) {
        AppLog.error("%s upgrade error: %s - %s", "b", Integer.valueOf(code), message);
        ((Sha256Response) this.secondary).sendUpgradeError(code);
        VciController.stopDetection((VciController) this.owner, true);
    }

    /**
     * An upgrade starts only when both versions are positive and the current one is lower:
     * 0x01000002 against 0x01000003 upgrades, while equal versions or a zero value do not. The
     * decision is sent to the response sink in secondary either way, with both versions formatted
     * by formatIpAddress.
     */
    public void onVersionDetected(long currentVersion, long latestVersion) {
        boolean success = true;
        boolean started = false;
        VciController vciController = (VciController) this.owner;
        AppLog.debug("%s version detected, 0x%08X(%s) - 0x%08X(%s)", "b", Long.valueOf(currentVersion),
                VciController.formatIpAddress(vciController, currentVersion), Long.valueOf(latestVersion),
                VciController.formatIpAddress(vciController, latestVersion));
        boolean needUpgrade;
        if (currentVersion > 0L && latestVersion > 0L) {
            needUpgrade = currentVersion < latestVersion;
        } else {
            AppLog.error("%s invalid version", "b");
            needUpgrade = false;
        }
        ((Sha256Response) this.secondary).sendVersionInfo(VciController.formatIpAddress(vciController, currentVersion),
                VciController.formatIpAddress(vciController, latestVersion), needUpgrade);
        if (needUpgrade) {
            AppLog.debug("%s start OTA", "b");
            // The report parameters target channel type 1 and the device address in primary, clear
            // the refresh-cache flag and turn off auto reset; the protocol comes from the firmware
            // file when one is loaded.
            OtaUpgrader otaUpgrader = vciController.otaDetector;
            ReportParams reportParams = new ReportParams();
            reportParams.channelType = 1;
            reportParams.address = (String) this.primary;
            reportParams.flags &= ~ReportParams.FLAG_REFRESH_CACHE;
            reportParams.autoReset = false;
            reportParams.upgradeConfig = otaUpgrader.upgradeConfig;
            BluetoothDfuAdapter bluetoothDfuAdapter = otaUpgrader.dfuAdapter;
            Config config = otaUpgrader.firmwareFile;
            if (config != null) {
                reportParams.protocol = config.protocol;
            }
            // hardware is taken from the ReportParams as constructed and is passed both to the
            // image check and to startDfuTask.
            int hardware = reportParams.hardware;
            // Labelled blocks stand in for nested ifs: breaking imageCheck skips the battery
            // checks with errorCode already set, and breaking startOta skips task creation,
            // leaving started false so the failure is logged.
            startOta:
            {
                // With no firmware file loaded, the image and battery checks are skipped and the
                // task is started directly.
                if (config != null) {
                    int errorCode;
                    imageCheck:
                    {
                        try {
                            ImageParams imageParams = new ImageParams();
                            imageParams.context = bluetoothDfuAdapter.context;
                            imageParams.tag = reportParams.tag;
                            imageParams.setUpgradeConfig(reportParams.upgradeConfig);
                            imageParams.imagePath = reportParams.getPrimaryKey();
                            imageParams.imageDir = reportParams.getSecondaryKey();
                            boolean signed = reportParams.isSigned();
                            int keyIndex = reportParams.keyIndex;
                            imageParams.checkSignature = signed;
                            imageParams.keyIndex = keyIndex;
                            imageParams.deviceType = hardware;
                            imageParams.config = config;
                            // A status other than OK, or a DfuStatusException, supplies the error
                            // code and ends the checks.
                            ImageCheckResult result = ImageChecker.check(imageParams.build());
                            if (result.status != ImageCheckResult.OK) {
                                Logger2.info("checkImage failed");
                                errorCode = result.status;
                                break imageCheck;
                            }
                        } catch (DfuStatusException e) {
                            errorCode = e.getErrorCode();
                            break imageCheck;
                        }
                        // Battery levels are checked only when both the parameters and the
                        // firmware file ask for it. With dual batteries a level of 0 or below is
                        // not compared, but the single-battery branch compares the primary level
                        // directly; with minBattery 30, a primary of 25 gives code 269 while a
                        // dual-battery secondary of 0 passes.
                        if (reportParams.checkBattery && config.batteryCheck) {
                            boolean dualBattery = config.dualBattery;
                            int minBattery = reportParams.minBattery;
                            boolean logEnabled = bluetoothDfuAdapter.logEnabled;
                            if (dualBattery) {
                                int primaryBattery = config.primaryBattery;
                                if (primaryBattery > 0 && primaryBattery < minBattery) {
                                    Logger2.logIf(String.format("primary battery can not be less thant %d",
                                            Integer.valueOf(minBattery)), logEnabled);
                                    errorCode = 269;
                                } else {
                                    int secondaryBattery = config.secondaryBattery;
                                    if (secondaryBattery <= 0 || secondaryBattery >= minBattery) {
                                        errorCode = 0;
                                    } else {
                                        Logger2.logIf(String.format("secondary battery can not be less thant %d",
                                                Integer.valueOf(minBattery)), logEnabled);
                                        errorCode = 269;
                                    }
                                }
                            } else if (config.primaryBattery >= minBattery) {
                                errorCode = 0;
                            } else {
                                Logger2.logIf(String.format("battery can not be less thant %d", Integer.valueOf(minBattery)), logEnabled);
                                errorCode = 269;
                            }
                        } else {
                            errorCode = 0;
                        }
                    }
                    // A failed check goes to the adapter's handler as message 2 carrying an
                    // ErrorInfo with type 65536 and the code; no task is created and started stays
                    // false.
                    if (errorCode != 0) {
                        Logger2.assertLog(String.format("onError: 0x%04X", Integer.valueOf(errorCode)));
                        ErrorInfo errorInfo = new ErrorInfo();
                        errorInfo.errorType = 65536;
                        errorInfo.errorCode = errorCode;
                        Handler handler = bluetoothDfuAdapter.handler;
                        handler.sendMessage(handler.obtainMessage(2, errorInfo));
                        break startOta;
                    }
                }
                // The adapter keeps the firmware file and parameters for the task, posts event
                // 1025, registers its settings listener when a tracker exists and releases any
                // settings holder before checking whether it is busy.
                bluetoothDfuAdapter.firmwareFile = config;
                bluetoothDfuAdapter.reportParams = reportParams;
                bluetoothDfuAdapter.postEvent(1025);
                if (bluetoothDfuAdapter.deviceTracker != null) {
                    bluetoothDfuAdapter.deviceTracker.registerCallback(bluetoothDfuAdapter.settingsListener);
                }
                if (bluetoothDfuAdapter.settingsHolder != null) {
                    bluetoothDfuAdapter.settingsHolder.release();
                }
                int processState;
                // The adapter counts as busy only when processing is set and bit 0x200 of
                // processState is set; then no task is created. Otherwise processState becomes 257
                // before the task is created and started.
                if (bluetoothDfuAdapter.processing && ((processState = bluetoothDfuAdapter.processState) & 0x200) == 512) {
                    Logger2.info(String.format(Locale.US, "PROCESS_STATE_BUSY, mProcessState=0x%04X", Integer.valueOf(processState)));
                    success = false;
                } else {
                    bluetoothDfuAdapter.processState = 257;
                    Context context = bluetoothDfuAdapter.context;
                    Logger2.assertLog("dfuTask:" + reportParams.toString());
                    BaseTask dfuTask = startDfuTask(context, reportParams, bluetoothDfuAdapter.adapterCallback, hardware);
                    bluetoothDfuAdapter.dfuTask = dfuTask;
                    if (dfuTask != null) {
                        dfuTask.start();
                    } else {
                        Logger2.info("create dfu task failed");
                        success = false;
                    }
                }
                // Event 1026 is posted both for a busy adapter and for a task that could not be
                // created.
                if (!success) {
                    bluetoothDfuAdapter.postEvent(1026);
                }
                started = success;
            }
            if (!started) {
                AppLog.error("%s start OTA failed", "f");
            }
        } else {
            // No upgrade is needed or a version was invalid, so detection is stopped at once.
            AppLog.debug("%s no need to upgrade", "b");
            VciController.stopDetection(vciController, true);
        }
    }

    // Picks the DFU task implementation for the protocol, hardware and channel type.
    private static BaseTask startDfuTask(Context context, ReportParams reportParams, AdapterCallback adapterCallback, int hardware) {
        BaseTask dummyChannel;
        // Protocol selects the family, and within it hardware (and channelType for 17 and the
        // fallback branch) picks the class and its mode argument. Protocol 16 with hardware 21
        // gives ParallelDfuTask, while hardware 5 gives SerialDfuTask. A null return means no task
        // fits, which onVersionDetected reports as a failed start.
        int protocol = reportParams.protocol;
        if (protocol == 16) {
            if (hardware != 16 && hardware != 21 && hardware != 23) {
                dummyChannel = new SerialDfuTask(context, reportParams, adapterCallback, 1);
            } else {
                dummyChannel = new ParallelDfuTask(context, reportParams, adapterCallback, 1);
            }
        } else if (protocol == 20) {
            if (hardware == 16) {
                dummyChannel = new SortDfuTaskA(context, reportParams, adapterCallback, 0);
            } else {
                dummyChannel = new SortDfuTaskB(context, reportParams, adapterCallback, 0);
            }
        } else if (protocol == 21) {
            if (hardware == 16) {
                dummyChannel = new DfuTaskC(context, reportParams, adapterCallback, 1);
            } else {
                dummyChannel = new DfuTaskC(context, reportParams, adapterCallback, 0);
            }
        } else if (protocol == 17) {
            // Protocol 17 is supported only over channel type 1; onVersionDetected always sets
            // channelType 1, so from there it reaches ChannelDfuTask.
            if (reportParams.channelType == 1) {
                if (hardware == 19) {
                    dummyChannel = new ChannelDfuTask(context, reportParams, adapterCallback, 1);
                } else if (hardware == 21) {
                    dummyChannel = new ChannelDfuTask(context, reportParams, adapterCallback, 2);
                } else if (hardware == 23) {
                    dummyChannel = new ChannelDfuTask(context, reportParams, adapterCallback, 3);
                } else {
                    dummyChannel = new ChannelDfuTask(context, reportParams, adapterCallback, 0);
                }
            } else {
                Logger2.verbose("unknown channel:" + reportParams.channelType);
                dummyChannel = null;
            }
        } else if (protocol == 22) {
            if (hardware == 16) {
                dummyChannel = new DataStreamDfuTask(context, reportParams, adapterCallback, 0);
            } else {
                dummyChannel = new DataStreamDfuTask(context, reportParams, adapterCallback, 1);
            }
        } else if (protocol == 18) {
            if (hardware == 16) {
                dummyChannel = new DfuTaskD(context, reportParams, adapterCallback);
            } else {
                dummyChannel = new DfuTaskE(context, reportParams, adapterCallback);
            }
        } else if (protocol == 19) {
            // Hardware 0 and any value other than 16 both give mode 0.
            if (hardware == 0) {
                dummyChannel = new DfuTaskF(context, reportParams, adapterCallback, 0);
            } else if (hardware == 16) {
                dummyChannel = new DfuTaskF(context, reportParams, adapterCallback, 1);
            } else {
                dummyChannel = new DfuTaskF(context, reportParams, adapterCallback, 0);
            }
        } else {
            // Unlisted protocols are chosen by channel type: 0 picks a BLE task by hardware, 1 and
            // 2 pick fixed tasks, and any other value returns null. From onVersionDetected the
            // channel type is always 1, so this branch yields DfuTaskG.
            int channelType = reportParams.channelType;
            if (channelType == 0) {
                if (hardware == 0) {
                    dummyChannel = new BleDfuTaskA(context, reportParams, adapterCallback, 0);
                } else if (hardware == 17) {
                    dummyChannel = new BleDfuTaskB(context, reportParams, adapterCallback, 1);
                } else if (hardware == 16) {
                    dummyChannel = new BleDfuTaskA(context, reportParams, adapterCallback, 1);
                } else if (hardware == 18) {
                    dummyChannel = new BleDfuTaskA(context, reportParams, adapterCallback, 2);
                } else {
                    dummyChannel = new BleDfuTaskA(context, reportParams, adapterCallback, 0);
                }
            } else if (channelType == 1) {
                dummyChannel = new DfuTaskG(context, reportParams, adapterCallback);
            } else if (channelType == 2) {
                dummyChannel = new DfuTaskH(context, reportParams, adapterCallback);
            } else {
                Logger2.verbose("unknown channel:" + reportParams.channelType);
                dummyChannel = null;
            }
        }
        return dummyChannel;
    }

    /**
     * Hands the message to the next data handler in the chain held in primary and then resets
     * readIndex to -1; with no chain or no handler the message is dropped.
     */
    public void dispatchMessage(Object message) {
        DataHandler dataHandler;
        HandlerChain handlerStore = (HandlerChain) this.primary;
        if (handlerStore != null && (dataHandler = handlerStore.nextEntry()) != null) {
            dataHandler.onData(this, message);
            handlerStore.readIndex.set(-1);
        }
    }

    /**
     * Appends one line to bin.log in the directory held in secondary. When the log file does not
     * exist yet, the text of the StringBuilder in owner is put in front of this first line, so
     * that header is written once per new log.
     */
    public final void writeLog(String line) {
        StringBuilder sb = new StringBuilder();
        sb.append((String) this.secondary);
        sb.append(File.separator);
        sb.append("bin.log");
        String logPath = sb.toString();
        if (!StringHelper.fileExists(logPath)) {
            StringBuilder header = new StringBuilder();
            header.append(((StringBuilder) this.owner).toString());
            header.append(line);
            line = header.toString();
        }
        StringBuilder content = new StringBuilder();
        content.append(line);
        content.append("\n");
        // The append flag true keeps earlier lines; the empty encoding string is passed to
        // FileUtils as is.
        FileUtils.writeString(logPath, content.toString(), "", true);
    }

    /**
     * Finds the newest child directory of the UI directory in secondary, reads its manifest.json
     * and, if it parses into a UIPackage, stores it with that directory as its path in the
     * application profile and saves the settings. A missing directory, a missing or empty
     * manifest, or a parse error leaves the stored package unchanged.
     */
    public final void loadManifest() {
        String manifestPath;
        SettingsStore settingsStore = (SettingsStore) this.owner;
        String latestChildDir = UiPaths.latestChildDir((String) this.secondary);
        if (!TextUtils.isEmpty(latestChildDir)) {
            // The separator check avoids a doubled slash, so /ui/v2/ and /ui/v2 both give
            // /ui/v2/manifest.json.
            if (latestChildDir.endsWith("/")) {
                manifestPath = latestChildDir.concat("manifest.json");
            } else {
                manifestPath = latestChildDir.concat("/manifest.json");
            }
            File file = new File(manifestPath);
            if (file.exists()) {
                String readText = FileUtils.readText(file, "UTF-8");
                if (!TextUtils.isEmpty(readText)) {
                    try {
                        UIPackage uiPackage = JSON.parseObject(readText, UIPackage.class);
                        if (uiPackage != null) {
                            uiPackage.setPath(latestChildDir);
                            ApplicationProfileStore.getApplicationProfile(settingsStore.context, false).setUiPackage(uiPackage);
                            SettingsStore.save();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sends a message outbound: the chain in primary is searched from its last pending handler
     * toward the first, and the first non-null one receives the message as a ControlHandler. When
     * none is found, a ByteBuf is written straight to the channel of the reader in owner.
     */
    public void writeOutbound(Object message) {
        HandlerChain handlerStore = (HandlerChain) this.primary;
        if (handlerStore == null) {
            return;
        }
        // Walk the pending handlers from the end until a non-null one is found.
        ChannelHandler handler = null;
        // writeIndex counts up from its current value and each value maps to a position from the
        // end: with three pending handlers, indices 0, 1 and 2 visit positions 2, 1 and 0. The
        // loop stops once the index reaches the list size, leaving handler null.
        while (handler == null) {
            int index = handlerStore.writeIndex.incrementAndGet();
            ArrayList pending = handlerStore.pending;
            if (index >= pending.size()) {
                break;
            }
            handler = (ChannelHandler) pending.get(pending.size() - index - 1);
        }
        // The found handler is cast to ControlHandler, so every pending entry must implement it;
        // after the call writeIndex goes back to -1.
        ControlHandler controlHandler = (ControlHandler) handler;
        // written stays -1 only when writing threw; 0 means the channel was closed or had no
        // stream, and neither of those counts as a failure.
        int written = -1;
        if (controlHandler != null) {
            controlHandler.onControl(this, message);
            handlerStore.writeIndex.set(-1);
        } else if (message instanceof ByteBuf) {
            ChannelReader session = (ChannelReader) this.owner;
            Channel channel = session.channel;
            ByteBuf buf = (ByteBuf) message;
            if (channel.opened.get()) {
                try {
                    OutputStream stream = channel.getOutputStream();
                    if (stream != null) {
                        byte[] bytes = ByteBufUtil.getBytes(buf);
                        try {
                            stream.write(bytes);
                            written = bytes.length;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The rethrow lets the outer catch close the channel after a write
                            // error.
                            throw e;
                        }
                    } else {
                        written = 0;
                    }
                } catch (IOException e) {
                    channel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                written = 0;
            }
            // A failed write triggers handleWriteFailure only while the session is still running;
            // failures after it stopped are ignored.
            if (written < 0 && session.running.get()) {
                session.handleWriteFailure();
            }
        } else {
            // Messages that are not ByteBuf cannot be written raw and are only logged.
            Log.e("HandlerContext", "message type error,must be ByteBuf.");
        }
    }
}
