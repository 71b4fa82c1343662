/*
 * Gathers device serial, model, device id, an OS text and a language code into a request parameter
 * object. Builder fills these fields and must run before BuilderRequestPost, which joins them into
 * a form-style string.
 */
package com.draronex.dcloud.models;

import R.StringHelper;
import com.draronex.dcloud.parameter.BaseParameter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

import app.diagnosis.storage.ProfilePaths;

import java.io.File;
import java.util.Locale;

import app.files.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionParameter extends BaseParameter {
    public String sno;
    public String model;
    public String hwid;
    public String osv;
    public String characters;

    /**
     * Device values are read through AppContextProvider's context. The method returns this, so
     * calls can be chained.
     */
    public VersionParameter Builder(final Context context) {
        hwid = DeviceCompat.getDeviceId(AppContextProvider.getContext());
        model = DeviceCompat.getModel(AppContextProvider.getContext());
        sno = DeviceCompat.getSerialNo(AppContextProvider.getContext());

        final String profileJson = ProfilePaths.profileJsonFile(AppContextProvider.getContext());
        final File file = new File(profileJson);
        // Without a profile file, the default locale's language, such as "en", is used directly.
        if (TextUtils.isEmpty(profileJson) || !StringHelper.fileExists(profileJson)) {
            characters = Locale.getDefault().getLanguage();
        } else {
            String content = FileUtils.readText(file, "utf-8");
            try {
                JSONObject object = new JSONObject(content);
                // The culture is taken only when userProfile and its culture key are present and
                // non-null. A parse error is logged and leaves characters as it was.
                if (!object.isNull("userProfile")) {
                    final JSONObject userProfile = object.optJSONObject("userProfile");
                    if (!userProfile.isNull("culture")) {
                        characters = userProfile.optString("culture");
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // Covers a missing or empty culture and a failed parse.
            if (TextUtils.isEmpty(characters)) {
                characters = Locale.getDefault().getLanguage();
            }
        }
        osv = Build.MODEL + "," + Build.VERSION.RELEASE;
        return this;
    }

    public String BuilderRequestPost() {
        // Values are not URL-encoded, and a null field prints as "null".
        return "sno="+sno+"&model="+model+"&hwid="+hwid+"&osv="+osv+"&characters="+characters;
    }
}
