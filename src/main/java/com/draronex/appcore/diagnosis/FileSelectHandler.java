/*
 * Builds a file-picker message from a request packet by listing a folder's entries, and turns the
 * user's pick into a reply packet. handleMessage reads the folder, the filter, the required names
 * and an optional prompt from the body. It lists the matching entries with folders first and names
 * ascending, publishes JSON with code 7, and stores the request and message in fields. onUserInput
 * reads both fields, so it relies on handleMessage having run since the last onStart or onStop.
 * Replies are serialized into the controller's buffer, timestamped and sent.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.FileMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.csvview.CsvFileFilter;
import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public final class FileSelectHandler extends BaseProcessor {

    public FileMessage fileMessage;
    public FilePacket request;

    public FileSelectHandler(DiagnosisController context, int type) {
        super(context, type);
    }

    @Override
    public final void onStart(int providerStatus) {
        request = null;
        fileMessage = null;
    }

    @Override
    public final void onStop(int providerStatus) {
        request = null;
        fileMessage = null;
    }

    @Override
    public final void handleMessage(DAVMServiceClient protocol, FilePacket request,
                                    DAVMNotification response) {
        this.request = request;
        FileMessage fileMessage = new FileMessage();
        fileMessage.title = request.getHeader().getTitle();
        // Header flags: state 1 adds a prompt and default value to the body, state 2 asks for a
        // reply when an existing file is picked, and a fixed item count of zero or less allows
        // multi-select.
        fileMessage.selectAll = DiagnosisUtils.getItemCount(request) > 0;
        fileMessage.canInput = request.getHeader().getFixedHeader().getState() == 0x01;
        fileMessage.notifyWhenSelectFile = request.getHeader().getFixedHeader().getState() == 0x02;
        fileMessage.canMultiSelected = request.getHeader().getFixedHeader().getItemCount() <= 0;

        ByteReader reader = new ByteReader();
        reader.data = request.getBody();
        reader.position = request.getBodyIndex();
        // Body layout is folder, filter, an unsigned-short count n, n names, then prompt and
        // default only when canInput. The reads must keep this order.
        String folderPath = reader.readString("UTF-8");
        String filters = reader.readString("UTF-8");
        fileMessage.folderPath = folderPath;
        int n = reader.readUnsignedShort();
        fileMessage.mustSelectedFiles = new String[n];
        for (int i = 0; i < n; i++) {
            String name = reader.readString("UTF-8");
            // Lowercasing uses Locale.ENGLISH so the result does not change with the device
            // locale. Null or empty names are stored as "", so the array holds no null.
            if (!TextUtils.isEmpty(name)) {
                name = name.toLowerCase(Locale.ENGLISH);
                fileMessage.mustSelectedFiles[i] = name;
            } else {
                fileMessage.mustSelectedFiles[i] = "";
            }

        }
        if (fileMessage.canInput) {
            String prompt = reader.readString("UTF-8");
            String defValue = reader.readString("UTF-8");
            fileMessage.prompt = prompt;
            fileMessage.defaultValue = defValue;
        }

        File dir = new File(folderPath);
        FileMessage.FileItem[] items;

        // A missing folder is created, including its parents, and listed as empty.
        if (!dir.exists()) {
            dir.mkdirs();
            items = new FileMessage.FileItem[0];
        } else {
            CsvFileFilter fileFilter = new CsvFileFilter();
            String[] f = new String[0];
            if (!TextUtils.isEmpty(filters)) {
                if (!filters.equals("*") && filters.indexOf("*") >= 0) {
                    filters.replace("*", "[\\s\\S]*");
                }
            }

            // A filter of exactly "*" leaves f empty. Otherwise it is split on ';', so
            // "*.csv;*.txt" gives two entries and "*.csv" gives one.
            if (!filters.equals("*")) {
                if (filters.contains(";")) {
                    f = filters.split(";");
                } else {
                    f = new String[]{filters};
                }
            }
            fileFilter.data = f;

            // listFiles returns null when the path is not a readable directory, and that case is
            // treated as an empty listing.
            File[] files = dir.listFiles(fileFilter);
            if (files != null) {
                if (files.length != 0) {
                    items = new FileMessage.FileItem[files.length];

                    for (int i = 0; i < files.length; i++) {
                        items[i] = new FileMessage.FileItem();
                        items[i].isFolder = files[i].isDirectory();
                        items[i].name = files[i].getName();
                    }
                } else {
                    items = new FileMessage.FileItem[0];
                }
            } else {
                items = new FileMessage.FileItem[0];
            }
        }
        int i, j;
        FileMessage.FileItem tempFileItem;

        if (items.length != 0) {
            // Entries are sorted by name with a bubble sort using case-sensitive String.compareTo,
            // then split in order so folders come first. For example, files b.csv, a.csv and
            // folder z sort to a.csv, b.csv, z, then become z, a.csv, b.csv.
            ArrayList<FileMessage.FileItem> fList = new ArrayList<>();
            ArrayList<FileMessage.FileItem> list = new ArrayList<>();

            //冒泡排序
            for (i = 0; i < items.length - 1; i++) {

                for (j = 0; j < items.length - i - 1; j++) {

                    if (items[j].name.compareTo(items[j + 1].name) > 0) {
                        tempFileItem = items[j];
                        items[j] = items[j + 1];
                        items[j + 1] = tempFileItem;
                    }
                }
            }

            //将文件夹放在前面
            for (FileMessage.FileItem fileItem : items) {
                if (fileItem.isFolder) {
                    fList.add(fileItem);
                } else {
                    list.add(fileItem);
                }
            }

            // The merged list has exactly items.length entries, so copying it back fills the array
            // in place.
            fList.addAll(list);
            list.clear();

            for (i = 0; i < fList.size(); i++) {
                items[i] = fList.get(i);
            }

            fList.clear();
        }
        fileMessage.items = items;
        this.fileMessage = fileMessage;
        String content = JSON.toJSONString(fileMessage);
        this.context.message.setBody((content));
        this.context.message.setCode(7);
        this.context.flushMessage();
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket request,
                                         DummyDAVMNotification response) {
        handleMessage(null, request, null);
    }

    @Override
    public final boolean onUserInput(UserInput input) {
        // Only these header types are handled here, and any other type returns false.
        int action = request.getHeader().getFixedHeader().getType();
        if (action == 0x05 || action == 0x06 || action == 0x07
                || action == 0x12 || action == 0x11 || action == 0x13) {
            DiagnosisController context = this.context;
            String culture = context.settings.getUserProfile().getCulture();

            int result = input.key;
            String[] values = input.values;
            // A reply needs at least one value, except key 0xFFFC, which is sent even with none.
            if ((values != null && values.length != 0) || result == 0xFFFC) {
                String folder = fileMessage.folderPath;
                if (!folder.endsWith("/")) {
                    folder += "/";
                }

                // These two keys become the status directly. 0xFFFA also encodes every value with
                // the user's culture into the body. If encoding gives null, the count is set to 0
                // and the old body is kept.
                if (result == 0xFFFA || result == 0xFFFC) {
                    DiagnosisUtils.setStatus(request, result);
                    if (result == 0xFFFA) {
                        byte[] data = BaseProcessor.encodeStrings(culture, values);
                        if (data != null) {
                            request.getHeader().getFixedHeader().setItemCount(values.length);
                            request.setBody(data);
                        } else {
                            request.getHeader().getFixedHeader().setItemCount(0);
                        }
                    }
                } else {
                    // Otherwise values[0] is a name relative to the folder. Names that resolve
                    // outside it, such as "../x", send nothing.
                    String fullPath = new StringBuilder(folder).append(values[0]).toString();
                    File file = new File(fullPath);
                    if (!isInsideFolder(folder, file)) {
                        return true;
                    }
                    // Picking an existing file sends a reply only when notifyWhenSelectFile is
                    // set, with status 0xFFF9 and the picked name.
                    if (file.exists() && file.isFile()) {
                        if (!fileMessage.notifyWhenSelectFile) {
                            return true;
                        } else {
                            DiagnosisUtils.setStatus(request, 0xFFF9);
                            byte[] data = BaseProcessor.encodeString(values[0], culture);
                            if (data == null) {
                                return true;
                            }
                            request.setBody(data);
                        }
                    } else {
                        // A missing entry is created as a single directory level, then the pressed
                        // key is sent as the status with the name.
                        if (!file.exists()) {
                            file.mkdir();
                        }
                        DiagnosisUtils.setStatus(request, result);
                        byte[] data = BaseProcessor.encodeString(values[0], culture);
                        if (data == null) {
                            return true;
                        }
                        request.setBody(data);
                    }
                }

                // The early returns above skip sending but still report the input as handled.
                request.writeTo(context.buffer);
                DiagnosisUtils.stampTime(context.parameter);
                DiagnosisUtils.sendContent(context.buffer, context.parameter, context);
            }
            return true;
        }

        return false;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The separator-ended prefix keeps "/data/ab"
     * from matching "/data/a", and a path that cannot be resolved counts as outside.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
