package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

/**
 * The ECU files listed by the cloud.
 */
public class BraleViaListResult implements Serializable {
    private List ecuFiles;

    public List getEcuFiles() {
        return ecuFiles;
    }

    public void setEcuFiles(List ecuFiles) {
        this.ecuFiles = ecuFiles;
    }
}
