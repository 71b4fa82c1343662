/*
 * Holds one backup_data row: a guid, a business type, a gzip-compressed JSON payload, timestamps,
 * a try counter and a state that starts at BACKUP_WAITING; buildBackupData fills the guid and
 * payload from an entity.
 */
package app.backup;

import app.json.JsonHelper;
import app.util.DeviceUtils;

import com.alibaba.fastjson.annotation.JSONField;

public final class BackupRecord {
    /** 未备份 */
    public static final int BACKUP_WAITING = 0;
    /** 备份成功 */
    public static final int BACKUP_SUCCESS = 1;

    /** 数据Id */
    public String guid;
    /** 业务类型 */
    public String bizType;
    /** 业务数据 */
    public byte[] data;
    /** 创建时间 */
    public long createTime;
    /** 试备份次数 */
    public int tryTimes;
    /** 备份状态 */
    public int backupState;
    /** 备份时间 */
    public long backupTime;

    public BackupRecord() {
        backupState = BACKUP_WAITING;
    }

    /** 构建备份数据 */
    @JSONField(serialize = false, deserialize = false)
    public void buildBackupData(UniqueEntity data) {
        // The base getUniqueKey returns a new random UUID on each call, so building twice from the
        // same entity gives different guids unless a subclass overrides it.
        this.guid = data.getUniqueKey();
        //将数据序列化成Json格式
        String jsonText = JsonHelper.toJson(data);
        this.data = DeviceUtils.gzipCompress(jsonText);
    }
}
