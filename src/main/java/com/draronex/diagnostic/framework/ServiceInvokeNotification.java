/*
 * Base for notifications carrying the client id, service name, invoke id, and cancel and error
 * state. The state travels either as JSON through fastjson, or as a ";@;"-separated string that
 * toCustomizedString writes and fromCustomizedString reads back field by field in the same order.
 * recycle resets every field and then calls the subclass hook onRecycle.
 */
package com.draronex.diagnostic.framework;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Locale;

public abstract class ServiceInvokeNotification
        implements Serializable {

    public static final String CUSTOMIZED_SPLIT_STRING = ";@;";
    private long clientId;
    private String serviceName;
    private String invokeId;
    private boolean canceled;
    private boolean hasError;
    private int errorCode;
    private String errorText;

    public abstract void onRecycle();

    /**
     * Reads seven pieces starting at index 0 and returns 7, the index where any further pieces
     * begin. A non-numeric id or code throws NumberFormatException, and fewer than seven pieces
     * throw ArrayIndexOutOfBoundsException.
     */
    public static int fromCustomizedString(String[] pieces, ServiceInvokeNotification notification) {
        int offset = 0;

        notification.clientId = Long.valueOf(pieces[offset++]);
        notification.serviceName = pieces[offset++];
        notification.invokeId = pieces[offset++];
        notification.canceled = pieces[offset++].equals("1");
        notification.hasError = pieces[offset++].equals("1");
        notification.errorCode = Integer.valueOf(pieces[offset++]);
        notification.errorText = pieces[offset++];

        return offset;
    }

    public long getClientId() {
        return clientId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getInvokeId() {
        return invokeId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isHasError() {
        return hasError;
    }

    public void recycle() {
        // -1 marks no client; the other fields go back to their defaults before the subclass hook
        // runs.
        clientId = -1;
        serviceName = null;
        invokeId = null;
        canceled = false;
        hasError = false;
        errorCode = 0;
        errorText = null;
        onRecycle();
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public void setInvokeId(String invokeId) {
        this.invokeId = invokeId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Example: client 7, service "s", invoke "i", canceled, no error, code 3 and text "x" give
     * "7;@;s;@;i;@;1;@;0;@;3;@;x". A null string field is written as "null" and is read back as
     * that text.
     */
    public String toCustomizedString() {
        // @formatter:off
        return String.format(Locale.ENGLISH, "%d;@;%s;@;%s;@;%s;@;%s;@;%d;@;%s",
                this.clientId,
                this.serviceName,
                this.invokeId,
                this.canceled ? "1" : "0",
                this.hasError ? "1" : "0",
                this.errorCode,
                this.errorText);
        // @formatter:on
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

    @Override
    @NonNull
    public String toString() {
        return this.toJson();
    }
}
