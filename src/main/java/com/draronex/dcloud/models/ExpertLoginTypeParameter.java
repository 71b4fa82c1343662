/*
 * Login request for expert mode; toJsonString writes its four string fields as one JSON object.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ExpertLoginTypeParameter implements Serializable
{
    public String pno;
    public String loginno;
    public String pwd;
    public String diag_sno;

    /**
     * Null fields become empty strings before escaping, so esc never receives null and every key
     * is always present.
     */
    public String toJsonString()
    {
        StringBuilder jsonSB = new StringBuilder();
        jsonSB.append("{\"pno\":\"").append(esc(pno == null ? "" : pno));
        jsonSB.append("\",\"loginno\":\"").append(esc(loginno == null ? "" : loginno));
        jsonSB.append("\",\"pwd\":\"").append(esc(pwd == null ? "" : pwd));
        jsonSB.append("\",\"diag_sno\":\"").append(esc(diag_sno == null ? "" : diag_sno));
        jsonSB.append("\"}");
        return jsonSB.toString();
    }

    private static String esc(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
        {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }
}
