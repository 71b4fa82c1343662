/*
 * Holds a message for an app: an app id, a business code and a body string. toString formats the
 * three fields for logging, and tojson builds a JSON object of the same fields.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class DiagnosticMessage implements Serializable {

    /**
     * 消息归属APP标识
     */
    private String appId;
    /**
     * 消息内容
     */
    private String body;
    /**
     * 业务码
     */
    private int code;

    public String getAppId() {
        return appId;
    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DiagnosticMessage{");
        builder.append("appId='").append(appId).append("'");
        builder.append(", code=").append(code);
        builder.append(", body='").append(body).append("'");
        builder.append('}');
        return builder.toString();
    }

    /**
     * appId goes in between quotes as given and code as a bare number; for example, appId a1, code
     * 3 and a null body give {"appId":"a1","code":3,"body":null}.
     */
    public String tojson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"appId\":\"").append(appId).append("\"");
        builder.append(",\"code\":").append(code);
        // the body (JSON text of the screen) goes in as a JSON string, its quotes escaped
        builder.append(",\"body\":").append(com.alibaba.fastjson.JSON.toJSONString(body));
        builder.append('}');
        return builder.toString();
    }
}
