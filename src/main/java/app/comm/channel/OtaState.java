package app.comm.channel;

/**
 * updateState switches on ordinal(), so reordering or inserting constants changes which callbacks
 * fire.
 */
public enum OtaState {

    // IDLE 闲置；PREPARING 准备中；VERSION_DETECTING 版本检测中；PREPARED 准备完成；VERSION_DETECTED 版本检测完成；
    // WAITING_FOR_OTA_MODE_DEVICE 等待 OTA 模式设备；OTA_MODE_DEVICE_FETCHED 已获取 OTA 模式设备；
    // UPGRADE_STARTED 升级开始；FIRMWARE_ACTIVATING 固件激活中；SUCCESSFUL 成功；FAILED 失败；
    IDLE, PREPARING, VERSION_DETECTING, PREPARED, VERSION_DETECTED, WAITING_FOR_OTA_MODE_DEVICE, OTA_MODE_DEVICE_FETCHED,
    UPGRADE_STARTED, FIRMWARE_ACTIVATING, SUCCESSFUL, FAILED;

    OtaState() {
    }
}
