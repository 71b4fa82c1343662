/*
 * Carries one page of hex data with its title, source file name and page counters, and writes
 * those fields to JSON through a single format string. The byte array is excluded from fastjson
 * reading and writing by its annotation and is not written by toJsonString either.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Locale;

public class HexMessage implements Serializable {

    public String title;

    public String sourceFile;

    public String hexData;

    @JSONField(deserialize = false, serialize = false)
    public byte[] data;

    /**
     * The paging fields are Integer, so %d prints a null one as null, which is still valid JSON.
     */
    public Integer pageCount;

    public Integer pageIndex;

    public Integer pageSize;

    public String toJsonString() {
        return String.format(Locale.ENGLISH,
                "{\"title\":\"%s\",\"sourceFile\":\"%s\",\"hexData\":\"%s\",\"pageCount\":%d,\"pageIndex\":%d,\"pageSize\":%d}",
                title, sourceFile, hexData, pageCount, pageIndex, pageSize);
    }

    public static class HexInput implements Serializable {
        public int index;

        public int value;

        public String toJsonString() {
            return String.format(Locale.ENGLISH, "{\"index\":%d,\"value\":%d}", index, value);
        }
    }

    public static class AnyPageParameter implements Serializable {
        public HexInput[] data;
        public int from;
        public int to;
    }
}
