/*
 * Paging and filter parameters for a QC file listing request. They are sent as a query string or
 * as fastjson JSON. Unlike the optional fields, SessionID and FileName are always included in the
 * query, and ContentType appears only in the JSON form.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ListQCFileParameter implements Serializable {
    public String ContentType;
    public int PageSize;
    public int PageIndex;
    public String FileName;
    public String SessionID;
    public String SerialNo;
    public String parent_abs_path;
    public String type;


    public String toHttpGetParameter() {
        StringBuilder request = new StringBuilder();

        request.append("PageSize=").append(PageSize);
        request.append("&PageIndex=").append(PageIndex);
        // SessionID is appended unchanged on every call, and a null one prints as the text null.
        request.append("&SessionID=").append(SessionID).append("&");
        if (!TextUtils.isEmpty(FileName)) {
            request.append("FileName=");
            try {
                request.append(URLEncoder.encode(FileName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            request.append("&");
        } else {
            // An empty FileName still sends an empty FileName= pair, so the key is always present.
            request.append("FileName=&");
        }
        if (!TextUtils.isEmpty(parent_abs_path)) {
            request.append("parent_abs_path=");
            try {
                // UTF-8 encoding turns spaces into plus signs and escapes reserved characters such
                // as slashes in the path.
                request.append(URLEncoder.encode(parent_abs_path, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            request.append("&");
        }
        if (!TextUtils.isEmpty(SerialNo)) {
            request.append("SerialNo=").append(SerialNo).append("&");
        }

        if (!TextUtils.isEmpty(type)) {
            request.append("type=").append(type).append("&");
        }
        String charSequence = request.toString();
        if (!TextUtils.isEmpty(charSequence)) {
            // Example: PageSize 10, PageIndex 0 and SessionID s1, with nothing else set, give
            // PageSize=10&PageIndex=0&SessionID=s1&FileName=.
            charSequence = charSequence.substring(0, charSequence.length() - 1);
        }
        return charSequence;
    }
    public String toJsonHttpGetParameter() {
        return JSON.toJSONString(this);
    }

}
