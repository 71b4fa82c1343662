/*
 * One diagnosis event: its type, description, timestamp and a key/value map parsed from a JSON
 * column.
 */
package com.draronex.appcore.backup.diagnosis.event;

import com.draronex.dcloud.parameter.BaseParameter;

import java.util.Map;

public final class EventItem extends BaseParameter {
    public Map<String, Object> Data;
    public String Description;
    public long Timestamp;
    public String Type;

}
