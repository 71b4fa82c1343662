package com.draronex.dcloud.models;

import java.io.Serializable;

public class ExpertLoginTypeParameter implements Serializable
{
    public String pno;
    public String loginno;
    public String pwd;
    public String diag_sno;

    /**
     * Null fields are written as empty strings. Example: pno "P1" with the rest null gives
     * {"pno":"P1","loginno":"","pwd":"","diag_sno":""}.
     */
    public String toJsonString()
    {
        StringBuilder jsonSB = new StringBuilder();
        jsonSB.append("{\"pno\":\"").append(pno == null ? "" : pno);
        jsonSB.append("\",\"loginno\":\"").append(loginno == null ? "" : loginno);
        jsonSB.append("\",\"pwd\":\"").append(pwd == null ? "" : pwd);
        jsonSB.append("\",\"diag_sno\":\"").append(diag_sno == null ? "" : diag_sno);
        jsonSB.append("\"}");
        return jsonSB.toString();
    }
}
