/*
 * Builds the form body for an account activation request. The constructor stores the identifiers,
 * and phone and password can be set afterwards. getActivateParameterString writes the filled
 * fields as a JSON object after the prefix "parameters=", passing each value through esc.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

/**
 * 账号激活参数
 */
public class AccountActivateParameter extends PadCloudWebServiceParameter implements Serializable
{
    public String hwID;
    public String email;
    public String phone;
    public String serialNo;
    public String nickname;
    public String password;

    public AccountActivateParameter(String hwID, String email, String serialNo, String nickname)
    {
        this.hwID = hwID;
        this.email = email;
        this.serialNo = serialNo;
        this.nickname = nickname;
    }

    public String getActivateParameterString()
    {
        // hwid and comp are always written. Example: hwID "H1", serialNo "S9" and email "a@b" give
        // parameters={"hwid":"H1","comp":"S9","email":"a@b"}.
        String activate = String.format(Locale.ENGLISH,"\"hwid\":\"%s\",\"comp\":\"%s\"",esc(hwID),esc(serialNo));
        if(!TextUtils.isEmpty(phone))
            activate=activate+String.format(Locale.ENGLISH,",\"phone\":\"%s\"",esc(phone));
        if(!TextUtils.isEmpty(email))
            activate=activate+String.format(Locale.ENGLISH,",\"email\":\"%s\"",esc(email));
        // A nickname made only of whitespace is skipped here, while phone and email are skipped
        // only when empty. password is never written.
        if(nickname!=null && !nickname.trim().equals(""))
            activate=activate+String.format(Locale.ENGLISH,",\"nick\":\"%s\"",esc(nickname));

        return "parameters={"+activate+"}";
    }

    private static String esc(String s)
    {
        if(s==null)
            return null;
        StringBuilder sb=new StringBuilder();
        for(char c : s.toCharArray())
        {
            if(c=='"' || c=='\\')
                sb.append('\\').append(c);
            else if(c<0x20)
                sb.append(String.format(Locale.ENGLISH,"\\u%04x",(int)c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

}
