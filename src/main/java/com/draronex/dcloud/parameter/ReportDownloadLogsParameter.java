/*
 * Collects download log entries and builds a JSON request body from them. The body holds the
 * culture and ticket, plus the log list as fastjson text that is compressed with ZipUtils and
 * Base64-encoded without line breaks under "DownloadRecord".
 */
package com.draronex.dcloud.parameter;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;

import java.util.ArrayList;
import java.util.List;

import app.files.ZipUtils;

import org.json.JSONObject;

import android.util.Base64;

public class ReportDownloadLogsParameter extends BaseParameter{
    public List<DownloadLog> getDownloadLogs(){return DownloadLogs;}
    private List<DownloadLog> DownloadLogs;
    public String CultureInfo;//(string)：语言
    public String Ticket;

    /**
     * Creates the list lazily on the first add, so getDownloadLogs returns null until parse has
     * been called at least once.
     */
    public void parse(DownloadLog d){
        if(DownloadLogs == null)DownloadLogs = new ArrayList<>();
        DownloadLogs.add(d);
    }

    @NonNull
    @Override
    public String toString() {
        JSONObject jsonObject=new JSONObject();
        try{
        jsonObject.put("CultureInfo",CultureInfo);
        jsonObject.put("Ticket",Ticket);
            jsonObject.put("DownloadRecord",Base64.encodeToString(ZipUtils.compress(JSON.toJSONString(DownloadLogs)), Base64.NO_WRAP));
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
