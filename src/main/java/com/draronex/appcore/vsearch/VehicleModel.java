/*
 * Picks localized text for a vehicle model from three language variants, each expected in the form
 * "TYPE--NAME". Each public method maps a country code to a field in the same way. A null or empty
 * code gives English, a code containing "cn" in any case gives the cn field, then one containing
 * "tw" gives tw, and anything else gives English. getVehicleDiagnosisType returns the part before
 * "--", getVehicleDiagnosisVehicle the part after it, and getVehicleName the whole string.
 */
package com.draronex.appcore.vsearch;

import android.text.TextUtils;

import java.util.Locale;

/**
 * 车型
 *
 */
public class VehicleModel
{
    public String cnType;
    public String enType;
    public String twType;

    public String cnVehicleName;
    public String enVehicleName;
    public String twVehicleName;

    /**
     * Combined type-and-name strings, one per language, read by the methods below.
     */
    public String en;
    public String cn;
    public String tw;

    public String categoryName;

    public String codeNo;

    /**
     * "cn" is tested before "tw", so a code containing both picks the Chinese field. The separator
     * must not start the string: with en = "DIAGNOSIS--Golf" the result is DIAGNOSIS. "--Golf", or
     * a string without "--", gives the built-in default for that language.
     */
    public String getVehicleDiagnosisType(String countryCode)
    {
        if (TextUtils.isEmpty(countryCode))
        {
            if (!TextUtils.isEmpty(this.en) && this.en.indexOf("--") > 0)
            {
                return this.en.substring(0, this.en.indexOf("--"));//Judge by the English version
            }
            return "DIAGNOSIS";
        }
        if (countryCode.toLowerCase(Locale.ENGLISH).indexOf("cn") >= 0)
        {
            if (!TextUtils.isEmpty(this.cn) && this.cn.indexOf("--") > 0)
            {
                return this.cn.substring(0, this.cn.indexOf("--"));
            }
            return "诊断";
        }
        else if (countryCode.toLowerCase(Locale.ENGLISH).indexOf("tw") >= 0)
        {
            if (!TextUtils.isEmpty(this.tw) && this.tw.indexOf("--") > 0)
            {
                return this.tw.substring(0, this.tw.indexOf("--"));
            }
            return "診斷";
        }
        else
        {
            if (!TextUtils.isEmpty(this.en) && this.en.indexOf("--") > 0)
            {
                return this.en.substring(0, this.en.indexOf("--"));//Judge by the English version
            }
            return "DIAGNOSIS";
        }

    }

    public String getVehicleDiagnosisVehicle(String countryCode)
    {
        if (TextUtils.isEmpty(countryCode))
        {
            return isAccordWith(en);
        }
        else if (countryCode.toLowerCase(Locale.ENGLISH).indexOf("cn") >= 0)
        {
            return isAccordWith(cn);
        }
        else if (countryCode.toLowerCase(Locale.ENGLISH).indexOf("tw") >= 0)
        {
            return isAccordWith(tw);
        }
        else
        {
            return isAccordWith(en);
        }
    }

    /**
     * Returns the text after the first "--", the whole string when there is no separator, and an
     * empty string for null or empty input. For "DIAGNOSIS--Golf" it gives Golf, and for
     * "DIAGNOSIS--" an empty string.
     */
    private String isAccordWith(String vehicleName)
    {
        String str;
        if (TextUtils.isEmpty(vehicleName))
        {
            return "";
        }
        else if ((vehicleName.indexOf("--")) >= 0)
        {
            int len = vehicleName.length() - (vehicleName.indexOf("--") + 2);
            String srr;
            if (len >= 0)
            {
                srr = vehicleName.substring(vehicleName.indexOf("--") + 2);
            }
            else
            {
                srr = "";
            }
            str = srr;
        }
        else
        {
            str = vehicleName;
        }
        return str;
    }

    /**
     * Returns the chosen field unchanged with its separator included, and returns null if that
     * field was never set.
     */
    public String getVehicleName(String countryCode)
    {
        String str;
        if (TextUtils.isEmpty(countryCode))
        {
            str = en;
        }
        else if (countryCode.toLowerCase(Locale.ENGLISH).indexOf("cn") >= 0)
        {
            str = cn;
        }
        else if (countryCode.toLowerCase(Locale.ENGLISH).indexOf("tw") >= 0)
        {
            str = tw;
        }
        else
        {
            str = en;
        }
        return str;
    }
}
