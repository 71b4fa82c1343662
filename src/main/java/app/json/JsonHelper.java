package app.json;

import com.alibaba.fastjson.JSON;

/** JSON text of beans and maps (fastjson; @JSONField names apply). */
public final class JsonHelper {
    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }
}
