/*
 * Stand-in for the Realtek Bluetooth DFU SDK's exception type (com.realsil.sdk.*), which no package
 * registry serves. It is not the vendor's code: it holds only the members that the project's DFU
 * classes call (error code, sub code, error type), written from those callers.
 */
package com.realsil.sdk.dfu;

public class DfuException extends Exception {
    /** 0 for a plain error, 1 when the error carries an error code of the DFU process. */
    public int errType;
    public final int errCode;
    public final int subCode;

    public DfuException(int errCode) {
        this("", errCode, 0);
    }

    public DfuException(String message, int errCode) {
        this(message, errCode, 0);
    }

    public DfuException(String message, int errCode, int subCode) {
        super(message);
        this.errType = 1;
        this.errCode = errCode;
        this.subCode = subCode;
    }

    public int getErrorCode() {
        return errCode;
    }

    @Override
    public String toString() {
        return String.format("DfuException{errType=%d, errCode=0x%04X, subCode=0x%04X} %s", errType, errCode, subCode,
                getMessage());
    }
}
