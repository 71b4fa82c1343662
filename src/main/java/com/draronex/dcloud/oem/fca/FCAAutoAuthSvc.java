/*
 * Runs one exchange with a remote authorization service. It logs in with stored credentials, sends
 * either an ADRequest or an ADInitiate call, then logs out. login posts the username and password
 * and returns the parsed result holding the token. doProcess uses that token as the Authorization
 * value for the action call and the logout call, and returns the outcome as a JSON-style string.
 * All three calls go through HttpRequestBuilder and are read with executeAsString.
 */
package com.draronex.dcloud.oem.fca;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.oem.fca.model.FCAADInitiateResult;
import com.draronex.dcloud.oem.fca.model.FCAADRequestResult;
import com.draronex.dcloud.oem.fca.model.FCABaseResult;
import com.draronex.dcloud.oem.fca.model.FCALoginResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SharedPrefsCache;
import com.draronex.settings.ModelProfile;

import java.util.HashMap;
import java.util.Map;

import app.download2.HttpRequestBuilder;

public final class FCAAutoAuthSvc {

    /**
     * Returns FCABaseResult(1) text when required body fields are missing. It returns
     * FCABaseResult(2) text when login or the service call fails, the reply's own text on success,
     * and an empty string for any other action.
     */
    public static final String doProcess(String action, String body) {
        // Credentials come from the "AutoAuth" preferences store; a missing entry reads as an
        // empty string and is still sent to login.
        final SharedPreferences preferences = SharedPrefsCache.getInstance("AutoAuth").prefs;
        final String username = preferences.getString("Username", "");
        final String password = SharedPrefsCache.getInstance("AutoAuth").prefs.getString("Password", "");
        final FCALoginResult loginResult = login(username, password);
        Log.i("FCAAutoAuthSvc", "auto auth do process login: " + loginResult);
        // With no token there is nothing to authorize or log out, so the method returns before any
        // action call.
        if (loginResult == null || TextUtils.isEmpty(loginResult.IdToken)) {
            return new FCABaseResult(2).toString();
        }
        String result = "";
        if (action.equals("ADRequest")) {
            // A null or empty body becomes an empty object, so missing fields end in the code 1
            // result instead of a null pointer.
            final JSONObject jsonBody = TextUtils.isEmpty(body) ? new JSONObject() : JSON.parseObject(body);
            final String  sessionID = jsonBody.getString("sessionID");
            final String  ecuChallenge = jsonBody.getString("ecuChallenge");
            if (TextUtils.isEmpty(sessionID) || TextUtils.isEmpty(ecuChallenge)) {
                result = new FCABaseResult(1).toString();
            } else {
                final String idToken = loginResult.IdToken;
                final String toolSerial = DeviceCompat.getSerialNo(AppContextProvider.getContext());
                final HashMap<String, String> jBody = new HashMap<>();
                jBody.put("oemID", "FCA");
                jBody.put("sessionID", sessionID);
                jBody.put("toolSerial", toolSerial);
                jBody.put("ecuChallenge", ecuChallenge);
                jBody.put("toolMfgUUID", "<TOOL_MFG_UUID>");
                jBody.put("toolModelUUID", "<TOOL_MODEL_UUID>");

                // Sends the map as a JSON POST body to the ADrequest/ path under the configured
                // service base address, with the token as the Authorization value.
                final HttpRequestBuilder builder = HttpRequestBuilder.createDefault();
                builder.setAuthorization(idToken);
                builder.url = ModelProfile.autoAuthServiceUri + "ADrequest/";
                builder.jsonBody = jBody;
                builder.buildPostRequest(true);
                final String responseString = builder.executeAsString();
                FCAADRequestResult requestResult = null;
                // An empty reply, or one fastjson cannot parse, leaves requestResult null, which
                // maps to code 2 below.
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        requestResult = JSON.parseObject(responseString, new TypeReference<FCAADRequestResult>() {});
                    } catch (JSONException e) {
                        Log.w("FCAAutoAuthSvc", "auto auth AD request response could not be parsed");
                    }
                }
                // Success is judged by content: a reply with both sgwChallengeResponse and
                // sessionID is marked code 0, whatever code it carried.
                if (requestResult != null && !TextUtils.isEmpty(requestResult.sgwChallengeResponse) && !TextUtils.isEmpty(requestResult.sessionID)) {
                    requestResult.code = 0;
                }
                Log.i("FCAAutoAuthSvc", "auto auth AD request result: " + requestResult);
                // Only null or code -1 counts as failure; any other code in the reply is passed
                // through in the reply's own string form.
                if (requestResult == null || requestResult.code == -1) {
                    result = new FCABaseResult(2).toString();
                } else {
                    result = requestResult.toString();
                }
            }
        } else if (action.equals("ADInitiate")) {
            final JSONObject jsonBody = TextUtils.isEmpty(body) ? new JSONObject() : JSON.parseObject(body);
            // PolicyType defaults to the same id that is sent as oemID. Only vin, ecuSN or
            // ecuPKIUUID can therefore make this branch report code 1.
            String policyType = jsonBody.getString("PolicyType");
            if (TextUtils.isEmpty(policyType)) {
                policyType = "FCA";
            }
            final String vin = jsonBody.getString("vin");
            final String ecuSN = jsonBody.getString("ecuSN");
            final String ecuPKIUUID = jsonBody.getString("ecuPKIUUID");

            if (TextUtils.isEmpty(policyType) || TextUtils.isEmpty(vin)
                    || TextUtils.isEmpty(ecuSN) || TextUtils.isEmpty(ecuPKIUUID)) {
                result = new FCABaseResult(1).toString();
            } else {
                final String idToken = loginResult.IdToken;
                final String toolSerial = DeviceCompat.getSerialNo(AppContextProvider.getContext());
                final HashMap<String, String> jBody = new HashMap<>();
                jBody.put("oemID", "FCA");
                jBody.put("vin", vin);
                jBody.put("ecuSN", ecuSN);
                jBody.put("ecuPKIUUID", ecuPKIUUID);
                jBody.put("policyType", policyType);
                jBody.put("toolMfgUUID", "<TOOL_MFG_UUID>");
                jBody.put("toolModelUUID", "<TOOL_MODEL_UUID>");
                jBody.put("toolSerial", toolSerial);

                final HttpRequestBuilder builder = HttpRequestBuilder.createDefault();
                builder.setAuthorization(idToken);
                builder.url = ModelProfile.autoAuthServiceUri + "ADinitiate/";
                builder.jsonBody = jBody;
                builder.buildPostRequest(true);
                final String responseString = builder.executeAsString();

                FCAADInitiateResult initiateResult = null;
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        initiateResult = JSON.parseObject(responseString, new TypeReference<FCAADInitiateResult>() {});
                    } catch (JSONException e) {
                        Log.w("FCAAutoAuthSvc", "auto auth AD initiate response could not be parsed");
                    }
                }
                Log.i("TAG", "doProcess: " + JSON.toJSONString(initiateResult));
                // For initiate, success needs both oemBuffer and sessionID in the reply.
                if (initiateResult != null && !TextUtils.isEmpty(initiateResult.oemBuffer) && !TextUtils.isEmpty(initiateResult.sessionID)) {
                    initiateResult.code = 0;
                }
                Log.i("FCAAutoAuthSvc", "auto auth AD initiate result: " + initiateResult);
                if (initiateResult == null || initiateResult.code == -1) {
                    result = new FCABaseResult(2).toString();
                } else {
                    result = initiateResult.toString();
                }
            }
        }
        // Logout runs after either action and after an unknown one. Its reply is only logged and
        // does not change the returned result.
        if (!TextUtils.isEmpty(loginResult.IdToken)) {
            final String idToken = loginResult.IdToken;
            final HttpRequestBuilder builder = HttpRequestBuilder.createDefault();
            builder.setAuthorization(idToken);
            builder.url = ModelProfile.autoAuthServiceUri + "logout/";
            builder.buildGetUrl();
            final String response = builder.executeAsString();
            Log.i("FCAAutoAuthSvc", "auto auth AD request logout: " + response);
        }
        return result;
    }

    /**
     * Posts the credentials as a JSON body to login/ without setting an Authorization value, and
     * returns null when the reply is empty.
     */
    public static final FCALoginResult login(String username, String password) {
        final HashMap<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);
        Log.i("TAG", "login: " + username);

        final HttpRequestBuilder builder = HttpRequestBuilder.createDefault();
        builder.url = ModelProfile.autoAuthServiceUri + "login/";
        builder.jsonBody = body;
        builder.buildPostRequest(true);

        final String response = builder.executeAsString();
        Log.i("TAG", "login response received: " + !TextUtils.isEmpty(response));

        FCALoginResult loginResult = null;
        if (!TextUtils.isEmpty(response)) {
            // Unlike the action replies, a parse failure here is not caught, so a malformed reply
            // throws out of login and out of doProcess.
            loginResult = JSON.parseObject(response, new TypeReference<FCALoginResult>() {});
        }
        return loginResult;
    }
}
