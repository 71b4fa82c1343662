/*
 * Collects key-value pairs for a VIN service request and joins them into a query string. create
 * must be called first, because only it allocates the map that putContentParameter and
 * toContentParameter use. It also records the new instance in a static field.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AutoVINServiceParameter implements Serializable
{
    public static AutoVINServiceParameter create(int size)
    {
        AutoVINServiceParameter parameter = new AutoVINServiceParameter();
        parameter.mParameterMap= new HashMap<String,String>(size);
        autoVINServiceParameter = parameter;
        return parameter;
    }

    private static AutoVINServiceParameter autoVINServiceParameter;

    private String Content="";
    private Map<String,String> mParameterMap;

    /**
     * Returns this so calls can be chained; a repeated key replaces the earlier value.
     */
    public AutoVINServiceParameter  putContentParameter(String key,String value)
    {
        mParameterMap.put(key,value);
        return this;
    }

    /**
     * Joins the entries in HashMap iteration order, so the pair order is not fixed, then cuts the
     * trailing ampersand. Example: a map with vin=ABC alone gives vin=ABC.
     */
    public String toContentParameter()
    {
        Content="";
        for (Map.Entry<String, String> entry : mParameterMap.entrySet())
        {
            Content += entry.getKey()+"="+entry.getValue()+"&";
        }
        if(!TextUtils.isEmpty(Content))
            Content=Content.substring(0, Content.lastIndexOf("&"));
        return Content;
    }

    public String sno;
    public String vin;
    public String ver;


    @Override
    public String toString()
    {
        // Prints only sno, vin and ver, not the map contents.
        return  "{" +
                "sno:'" + sno + '\'' +
                ", vin:'" + vin + '\'' +
                ", ver:'" + ver + '\'' +
                '}';
    }
}
