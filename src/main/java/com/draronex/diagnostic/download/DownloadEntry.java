package com.draronex.diagnostic.download;

import com.draronex.diagnostic.framework.BaseDevice;
import com.draronex.diagnostic.framework.DefaultSession;

/**
 * Per-device entry. DownloadScheduler polls its queue and dispatches through task.sender.
 */
public final class DownloadEntry extends BaseDevice {
    public DefaultSession task;
}
