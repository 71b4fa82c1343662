package com.draronex.dcloud;

import com.draronex.dcloud.models.NetServiceResult;

/**
 * Hears how a cloud call ended. Each method returns whether it handled the event.
 */
public interface INetServiceCatcher {

    boolean onCancel();

    boolean onSuccess(NetServiceResult response);

    boolean onError(Throwable throwable);
}
