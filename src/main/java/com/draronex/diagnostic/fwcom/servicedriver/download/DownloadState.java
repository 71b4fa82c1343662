package com.draronex.diagnostic.fwcom.servicedriver.download;

/**
 * Stage of a download log: created at the start, updated with progress, finished at the end.
 * The order matters: the ordinals choose whether a log is inserted or updated.
 */
public enum DownloadState {
    DOWN_STATE_CREATE,
    DOWN_STATE_UPDATE,
    DOWN_STATE_FINISH
}
