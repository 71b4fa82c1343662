/*
 * A pooled message carrying status flags, a prompt, trouble-code entries and a topology bean,
 * serialized into JSON by hand. Instances come from newInstance, which draws from a Netty Recycler
 * whose factory stores the pool handle on each new object. recycle clears the subclass references,
 * lets ACTMessage clear its own fields, and then returns the object to the pool. DtcItem entries
 * are each turned into JSON by fastjson and joined into an array.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.io.Serializable;

public class SpecMessage extends ACTMessage implements Serializable {
    public int status;
    public int isNew;
    public int isUpdate;
    public int updateIndex;
    public String prompt;  //提示语

    public int dtcCount;
    public DtcItem[] dtcItems;

    public TopologicalDiagramBean topologicalDiagramBean;

    /**
     * Excluded from fastjson in both directions, so the pool handle never appears in JSON and is
     * never set from it.
     */
    @JSONField(deserialize = false, serialize = false)
    private Recycler.Handle<SpecMessage> recyclerHandle;

    private static final Recycler<SpecMessage> RECYCLER;
    static {
        RECYCLER = new Recycler<SpecMessage>() {
            @Override
            public SpecMessage newObject(Handle<SpecMessage> handle) {
                SpecMessage r = new SpecMessage();
                r.recyclerHandle = handle;
                return r;
            }
        };
    }

    /**
     * Callers should take instances here rather than through the constructor, because only pooled
     * instances carry a handle and so only they go back to the pool on recycle.
     */
    public static SpecMessage newInstance() {
        return RECYCLER.get();
    }

    @Override
    public void recycle() {
        // The status flags, dtcCount and dtcItems are not reset here, so a reused instance keeps
        // those values until they are set again.
        prompt = null;
        topologicalDiagramBean = null;
        // ACTMessage clears the fields it declares; a SpecMessage never has its pool handle, so it goes back
        // only to its own pool below.
        super.recycle();
        if (null != this.recyclerHandle) {
            this.recyclerHandle.recycle(this);
        }
    }

    /**
     * Title and prompt are placed between quotes as they are, and a null one prints as the text
     * null inside the quotes. dtcInfo is written as [] when dtcItems is null or empty.
     */
    @Override
    public String toJsonString() {
        StringBuilder builder = new StringBuilder(256);
        builder.append("{");
        builder.append("\"title\":").append("\"").append(title).append("\"");
        builder.append(",\"winLeftIndex\":").append(winLeftIndex);
        builder.append(",\"winRightIndex\":").append(winRightIndex);

        builder.append(",\"status\":").append(status);
        builder.append(",\"isNew\":").append(isNew);
        builder.append(",\"isUpdate\":").append(isUpdate);
        builder.append(",\"updateIndex\":").append(updateIndex);

        builder.append(",\"dtcCount\":").append(dtcCount);
        builder.append(",\"dtcInfo\":").append(DtcItem.toJsonArrayString(dtcItems));

        builder.append(",\"items\":").append(ACTItem.toJsonArrayString(items));
        builder.append(",\"buttons\":").append(DTCMessage.ButtonItem.toJsonArrayString(buttons));
        builder.append(",\"prompt\":").append("\"").append(prompt).append("\"");
        builder.append("}");
        return builder.toString();
    }
    public static class DtcItem implements Serializable {
        public String code;
        public String text;
        public String status;
        public String help;
        public String info;

        /**
         * Returns [] for null or empty input. Otherwise each item's fastjson text is followed by a
         * comma and the last comma is cut, so items a and b give [a,b].
         */
        public static String toJsonArrayString(DtcItem[] buttons) {
            if (null == buttons) {
                return "[]";
            }
            int length = buttons.length;
            if (0 == length) {
                return "[]";
            }
            String temp = "[";
            for (DtcItem item : buttons) {
                temp += item.toJsonString() + ",";
            }
            if (temp.length() > 1) {
                temp = (temp.substring(0, temp.length() - 1));
            }

            return temp+"]";
        }

        public String toJsonString() {
            return JSON.toJSONString(this);
        }

        @Override
        public String toString() {
            return code + "," + text + "," + status + "," + help + "," + info;
        }
    }
}
