/*
 * Holds a text message with a title, a flag and an index; getBodyStr builds its JSON body.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Locale;

public class MsgMessage implements Serializable {
    public int flag;

    public int index;

    public String title;

    public String text;

    @JSONField(deserialize = false, serialize = false)
    public String getBodyStr() {
        String titleStr = JSON.toJSONString(title);
        String textStr = JSON.toJSONString(text);
        return String.format(Locale.ENGLISH,
                "{\"title\":%s,\"text\":%s,\"flag\":%d,\"index\":%d}",
                titleStr, textStr, flag, index);
    }

}
