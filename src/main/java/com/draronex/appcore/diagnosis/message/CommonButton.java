package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * A page button: its text and state byte.
 */
public class CommonButton implements Serializable {
    public String text;
    public int state;
}
