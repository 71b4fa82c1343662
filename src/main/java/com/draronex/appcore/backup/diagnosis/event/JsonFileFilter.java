/*
 * Directory filter that accepts names ending in ".json" and, as a side effect, appends the full
 * path of each accepted file to a list the caller supplies.
 */
package com.draronex.appcore.backup.diagnosis.event;

import app.diagnosis.storage.DiagnoseDirs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;

/**
 * JSON 版本的事件日志文件过滤器.
 */
public final class JsonFileFilter implements FilenameFilter {
    public final LinkedList fileNames;

    /**
     * 初始化.
     *
     * @param fileLinks 过滤后的有效文件列表.
     */
    public JsonFileFilter(LinkedList fileLinks) {
        fileNames = fileLinks;
    }

    @Override
    public final boolean accept(File dir, String name) {
        // The match is case-sensitive, so "A.JSON" is neither accepted nor collected; paths are
        // added in the order the directory listing calls accept.
        if (name.endsWith(".json")) {
            fileNames.add(DiagnoseDirs.joinPath(dir.getPath(), name));
            return true;
        }
        return false;
    }
}
