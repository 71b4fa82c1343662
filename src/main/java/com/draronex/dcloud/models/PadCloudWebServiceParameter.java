package com.draronex.dcloud.models;

import com.draronex.dcloud.parameter.BaseParameter;

/**
 * Base of the pad-cloud request parameters: the culture and the session of the login.
 */
public class PadCloudWebServiceParameter extends BaseParameter {

    public String CultureInfo;
    public String SessionID;

    /**
     * Escapes the characters of Base64 text that a form value cannot carry as they are.
     */
    public static String ChangeSpecialCharacters(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");
    }
}
