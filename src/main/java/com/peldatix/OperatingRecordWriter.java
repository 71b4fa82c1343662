package com.peldatix;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.DiagnosisLog;

import java.util.List;

import app.files.FileUtils;

/**
 * Writes the operating records as JSON into file.json of the operating-record folder.
 */
public final class OperatingRecordWriter {

    public static boolean saveOperatingRecord(String dir, List<DiagnosisLog> records) {
        FileUtils.ensureDirectory(dir);
        return FileUtils.writeString(dir + "/file.json", JSON.toJSONString(records), "UTF-8", false);
    }
}
