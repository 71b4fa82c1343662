/*
 * Paging and filter parameters for a file listing request. They are sent either as a query string
 * or as fastjson JSON of the public fields.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ListFileParameter implements Serializable {
    public int PageSize;
    public int PageIndex;
    public String sno;
    public String name;
    public String parent_abs_path;
    public String type;

    public ListFileParameter() {
    }

    /**
     * GET 请求参数字符串
     *
     * @return String
     */
    public String toHttpGetParameter() {
        StringBuilder request = new StringBuilder();
        request.append("PageSize=").append(PageSize);
        // The ampersand after PageIndex is always written, so the final cut always removes an
        // ampersand, never a value character.
        request.append("&PageIndex=").append(PageIndex).append("&");
        // name and parent_abs_path are URL-encoded as UTF-8, while sno and type are appended
        // unchanged. Empty ones are left out entirely.
        if (!TextUtils.isEmpty(name)) {
            request.append("name=");
            try {
                request.append(URLEncoder.encode(name, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            request.append("&");
        }
        if (!TextUtils.isEmpty(parent_abs_path)) {
            request.append("parent_abs_path=");
            try {
                request.append(URLEncoder.encode(parent_abs_path, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            request.append("&");
        }
        if (!TextUtils.isEmpty(sno)) {
            request.append("sno=").append(sno).append("&");
        }

        if (!TextUtils.isEmpty(type)) {
            request.append("type=").append(type).append("&");
        }
        String charSequence = request.toString();
        if (!TextUtils.isEmpty(charSequence)) {
            // Example: PageSize 20, PageIndex 1 and name "a b" give
            // PageSize=20&PageIndex=1&name=a+b.
            charSequence = charSequence.substring(0, charSequence.length() - 1);
        }
        return charSequence;
    }
    public String toJsonHttpGetParameter() {
        return JSON.toJSONString(this);
    }
}
