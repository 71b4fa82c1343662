/*
 * Turns a list of diagnostic fault entries into a fault-code lookup on a cloud query service, and
 * returns the reply as a JSON string. findFaultCode first requires a valid session from the
 * AppCore's package updater. It then pulls brand, ECU and DTC numbers out of the entries' text,
 * builds a form-encoded body with the user's country code, and posts it with the session ID and
 * culture. A missing session and a null reply both surface as JSONException.
 */
package com.draronex.appcore.thirdservice;

import app.plugin.AppUpdater;
import app.plugin.SessionManager;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.AppCore;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.settings.StateTracker;

import R.StringHelper;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public final class FaultCodeFinder
{
    public static FaultCodeFinder instance;

    /**
     * Each element of faultArray must be an object with a text string; a missing key throws
     * JSONException.
     */
    public final String findFaultCode(AppCore appCore, JSONArray faultArray)
            throws JSONException {
        SessionManager compatServer = appCore != null ? appCore.packageUpdater : null;
        if (compatServer == null || !compatServer.hasValidSession())
        {
            throw new JSONException("Query error.");
        }
        StateTracker appSettings = appCore.settings;
        appSettings.state.productInfo.getUserProfile().getCulture();
        String naviCarCode = DataUtils.getCountryCode(appSettings.state.productInfo.getUserProfile().getCulture());
        String geniusFactory = "";
        String geniusSystem = "";
        String dtcValue = "";

        // Only text that contains BRAND=, ECUID= and FORMAT= is parsed. Splitting
        // "BRAND=AB&ECUID=0x1F,1&FORMAT=P#0C" on '=' gives [BRAND, AB&ECUID, 0x1F,1&FORMAT, P#0C].
        // The brand is AB. The ECU is hex 1F, read after skipping two characters, which is 31. The
        // DTC is hex 0C after the last '#', which is 12, appended as "12,".
        for (int i = 0; i < faultArray.length(); i++) {
            String item = faultArray.getJSONObject(i).getString("text");
            Log.i("b", "topologyFaultCode: " + item);
            if (!TextUtils.isEmpty(item)) {
                if (item.contains("BRAND=") && item.contains("ECUID=") && item.contains("FORMAT=")) {
                    String[] split = item.split("=");
                    // Brand and ECU come from the first matching entry only, while every matching
                    // entry adds a DTC. Text that lacks '&' or ',', or has bad hex at these spots,
                    // throws a runtime exception out of the method.
                    if (TextUtils.isEmpty(geniusFactory)) {
                        geniusFactory = split[1].substring(0, split[1].indexOf("&"));
                    }
                    if (TextUtils.isEmpty(geniusSystem)) {
                        geniusSystem = "" + Integer.parseInt(split[2].substring(2, split[2].indexOf(",")), 16);
                    }
                    dtcValue = dtcValue + Integer.parseInt(split[3].substring(split[3].lastIndexOf("#") + 1), 16) + ",";
                }
            }
        }

        String value = dtcValue;
        String dtc = StringHelper.substringRange(1, 0, value);
        Locale locale = Locale.ENGLISH;
        String body = StringHelper.newBuilderFour("brand=", geniusFactory, "&ecu=", geniusSystem, "&dtcValue=").append(dtc).append("&lang=").append(naviCarCode).toString();
        Log.i("b", "topologyFaultCode: ".concat(body));

        String SessionID = compatServer.getSessionId();
        String CultureInfo = appSettings.state.productInfo.getUserProfile().getCulture();
        AppUpdater appUpdater = appCore.appUpdater;
        // The service address is read through appUpdater's settings rather than appSettings, so
        // appCore.appUpdater must be non-null.
        NetPadCloudAuthService cloudPadService = new NetPadCloudAuthService(appUpdater.settings.productInfo.getModelProfile().getCloudPadServiceUri());
        CallServiceParameter params = new CallServiceParameter();
        params.ServiceName = "draronex-pubquery";
        params.Invoke = "/malCode/findCode";
        params.Content = body;
        params.ContentType = "application/x-www-form-urlencoded;charset=utf-8";
        params.SessionID = SessionID;
        params.CultureInfo = CultureInfo;
        // The type reference lets the call deserialize the reply as OperatingResult<String>; the
        // whole result object is then serialized back to JSON for the caller.
        OperatingResult<String> operatingResult = cloudPadService.callServiceWithRef(params, new FaultCodeResultTypeReference(this));

        if (operatingResult != null)
        {
            return JSON.toJSONString(operatingResult);
        }
        throw new JSONException("Query error.");
    }
}
