/*
 * Backup entry for diagnosis events that holds their GUIDs, storage path and report parameter, and
 * derives its backup key from the path.
 */
package com.draronex.appcore.backup.diagnosis.event;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.parameter.ReportDiagnosticEventParameter;

import app.backup.UniqueEntity;
import app.files.FileUtils;

import java.util.LinkedList;

/**
 * 将要备份的诊断事件数据项.
 */
public final class DiagEventEntry extends UniqueEntity {
    /**
     * 诊断事件的GUID列表.
     */
    public LinkedList<String> diagEventGuids;
    /**
     * 诊断事件保存路径.
     * <p/>
     * 用于生成{@link #getUniqueKey()}.
     */
    public String diagEventPath;
    /**
     * 诊断事件数据块.
     */
    public ReportDiagnosticEventParameter parameter;

    public DiagEventEntry() {
    }

    /**
     * Key is FileUtils.md5String of diagEventPath, the same hash DiagEventUtil.removeEvent uses to
     * delete the backup; the annotation keeps it out of fastjson output and input.
     */
    @Override
    @JSONField(deserialize = false, serialize = false)
    public String getUniqueKey() {
        return FileUtils.md5String(diagEventPath);
    }

    /**
     * Ignores its argument and leaves every field null, the same as the no-argument constructor.
     */
    public DiagEventEntry(int i) {
    }
}
