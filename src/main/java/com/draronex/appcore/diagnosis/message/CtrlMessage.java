package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * An engine-control message for the UI (codes 25, 40): msgType is the control group, data its
 * payload.
 */
public class CtrlMessage<T> implements Serializable {
    public int msgType;
    public T data;
}
