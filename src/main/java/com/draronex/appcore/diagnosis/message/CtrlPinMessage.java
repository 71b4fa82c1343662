package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Payload of the PIN control message: whether the UI shows its button.
 */
public class CtrlPinMessage implements Serializable {
    public boolean showBtn;
}
