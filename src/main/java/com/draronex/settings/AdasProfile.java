package com.draronex.settings;

import java.io.Serializable;

/**
 * Whether ADAS calibration is activated on this device.
 */
public final class AdasProfile implements Serializable {

    private boolean activate;

    public boolean isActivate() {
        return activate;
    }

    public void setActivate(boolean activate) {
        this.activate = activate;
    }
}
