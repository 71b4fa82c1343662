/*
 * Action-test page message, pooled with Netty's Recycler and written to JSON by hand. newInstance
 * takes an object from the pool and the caller fills the public fields. The caller then serializes
 * it with one of the toJsonString variants and calls recycle, which resets every field and hands
 * the object back; the object must not be used after that. Items are written through each item's
 * fastjson output, and buttons through ButtonItem or from a cache of prebuilt strings.
 */
package com.draronex.appcore.diagnosis.message;

import R.StringHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.Locale;

public class ACTMessage implements Serializable {
    /**
     * Pool factory: each new object gets the handle that recycle uses to return it to the pool.
     */
    private static final Recycler<ACTMessage> RECYCLER = new Recycler<ACTMessage>() {
        @Override
        public ACTMessage newObject(Handle<ACTMessage> handle) {
            ACTMessage ins = new ACTMessage();
            ins.recyclerHandle = handle;
            return ins;
        }
    };
    /**
     * 动作测试页面标题
     */
    public String title;
    /**
     * 动作测试页面窗口左边索引
     */
    public int winLeftIndex = 0;
    /**
     * 动作测试页面窗口右边索引
     */
    public int winRightIndex = 0;
    /**
     * 动作测试项列表
     */
    public ACTItem[] items;
    /**
     * 动作测试项底部按钮
     */
    public DTCMessage.ButtonItem[] buttons;
    /**
     * 窗口工作状态
     */
    public int status;
    /**
     * 是否已经过第一次数据更新
     */
    public int isNew;
    /**
     * 数据是否已更新
     */
    public int isUpdate;
    /**
     * 数据更新索引
     */
    public int updateIndex;
    /**
     * DTC条数
     */
    public int dtcCount;
    /**
     * DTC列表
     */
    public SpecMessage.DtcItem[] dtcItems;
    /**
     * 显示模式
     */
    public int showMode;


    /**
     * Joins strings that are already JSON into an array without quoting them, so each cache entry
     * must be a complete JSON value. A null array gives "null" and an empty one gives "[]".
     */
    private String fromButtonCache(String[] bc){
        String buffer = "[";
        if(bc== null) return "null";
        if(bc.length == 0) return "[]";
        for(String i:bc){
            buffer = StringHelper.concatThree(buffer,i,",");
        }
        String temp = buffer.length()>1?StringHelper.substringRange(1,0,buffer):buffer;
        return StringHelper.concat(temp,"]");
    }
    /**
     * Excluded from fastjson serialization so the pool handle never appears in JSON.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<ACTMessage> recyclerHandle;

    public static ACTMessage newInstance() {
        return RECYCLER.get();
    }


    /**
     * Resets every field before returning the object to the pool, so a later newInstance starts
     * clean. Objects created with new have no handle and are only reset.
     */
    public void recycle() {
        title = null;
        winLeftIndex = 0;
        winRightIndex = 0;
        items = null;
        buttons = null;
        status = 0;
        isNew = 0;
        isUpdate = 0;
        updateIndex = 0;
        dtcCount = 0;
        dtcItems = null;
        showMode = 0;

        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }

    /**
     * Short form: title, window indexes, items, buttons and showMode only, leaving out status, the
     * update flags and the DTC data. title goes in between quotes as given.
     */
    public String toJsonString() {
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"winLeftIndex\":%d,\"winRightIndex\":%d," +
                        "\"items\":%s,\"buttons\":%s,\"showMode\":%d}",
                title, winLeftIndex, winRightIndex, ACTItem.toJsonArrayString(items),
                DTCMessage.ButtonItem.toJsonArrayString(buttons), showMode);
    }

    /**
     * Full form: adds status, the update flags, the DTC count and the DTC list under the key
     * dtcInfo, and takes buttons from the given string cache instead of the buttons field.
     */
    public String toJsonString(String[] buttonCache) {
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"winLeftIndex\":%d,\"winRightIndex\":%d,\"status\":%d," +
                        "\"isNew\":%d,\"isUpdate\":%d,\"updateIndex\":%d,\"dtcCount\":%d,\"dtcInfo\":%s,\"items\":%s," +
                        "\"buttons\":%s,\"showMode\":%d}",
                title, winLeftIndex, winRightIndex, status, isNew, isUpdate, updateIndex, dtcCount, SpecMessage.DtcItem.toJsonArrayString(dtcItems),
                ACTItem.toJsonArrayString(items), fromButtonCache(buttonCache), showMode);
    }




    public static class ACTItem implements Serializable {
        public int id;
        public String name;
        public String value;
        public String unit;
        public int status;

        /**
         * Identity string of name, value and unit, which isEquals compares.
         */
        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s,%s,%s", name, value, unit);
        }

        /**
         * A null array gives "null" and an empty one gives "[]". Otherwise each item's fastjson
         * text is appended with a trailing comma, and the buffer goes through substringRange
         * before the closing ']'.
         */
        public static String toJsonArrayString(ACTItem[] values) {
            String buffer = "[";
            if(values == null) return "null";
            if(values.length == 0) return "[]";
            for(ACTItem i:values){
                buffer = StringHelper.newBuilderFrom(buffer).append(i.toJsonString()).append(",").toString();
            }
            String temp = buffer.length()>1?StringHelper.substringRange(1, 0, buffer):buffer;
            return StringHelper.concat(temp,"]");
        }


        /**
         * Compares only name, value and unit through toString, so two items that differ only in id
         * or status count as equal.
         */
        public boolean isEquals(ACTItem act) {
            if (act == null) return false;
            return toString().equals(act.toString());
        }

        public String toJsonString() {
            return JSON.toJSONString(this);
        }
    }
}
