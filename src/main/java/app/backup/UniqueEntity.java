/*
 * Base for entities that are backed up. getUniqueKey is kept out of JSON and returns a fresh
 * random UUID unless it is overridden, and toString returns the entity's JSON.
 */
package app.backup;

import app.json.JsonHelper;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.UUID;

/**
 * 具有唯一id
 */
public abstract class UniqueEntity implements Serializable {

    /**
     * 获取唯一键。
     * @return 返回唯一键。
     */
    @JSONField(deserialize = false, serialize = false)
    public String getUniqueKey() {
        return UUID.randomUUID().toString();
    }

    @Override
    public final String toString() {
        return JsonHelper.toJson(this);
    }
}
