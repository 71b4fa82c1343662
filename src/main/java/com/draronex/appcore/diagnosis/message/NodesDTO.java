package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * One module node of a topology line, with its check state, trouble code count and status.
 */
public class NodesDTO implements Serializable {
    private String name;
    private String abbr;
    private boolean checked;
    private int dtccount;
    private String string;
    private int status;
    private int nodetype;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbr() {
        return abbr;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getDtccount() {
        return dtccount;
    }

    public void setDtccount(int dtccount) {
        this.dtccount = dtccount;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNodetype() {
        return nodetype;
    }

    public void setNodetype(int nodetype) {
        this.nodetype = nodetype;
    }
}
