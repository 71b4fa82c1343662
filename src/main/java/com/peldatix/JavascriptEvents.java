/*
 * Holds event names as string constants, so other code refers to each event by field instead of
 * retyping its text. Every field is a public static final String set from a literal, which makes
 * it a compile-time constant: the Java compiler copies the text into each class that reads it, so
 * a changed value only takes effect in classes that are recompiled. No two constants share a
 * value, so each field stands for exactly one distinct string. The value, not the field name, is
 * what any string comparison sees, and the two do not always agree.
 */
package com.peldatix;

/**
 * Has only static constants and no instance state, so it is used through its fields and an
 * instance adds nothing.
 */
public class JavascriptEvents {
    /**
     * Most early values are the field name without its EVENT_ prefix, so this field holds
     * SELF_TEST_STATE; code matching on text must use that value, not the field name.
     */
    public static final String EVENT_SELF_TEST_STATE = "SELF_TEST_STATE";
    public static final String EVENT_SELF_TEST_RESULT = "SELF_TEST_RESULT";
    public static final String EVENT_LOAD_DIAGNOSIS_PACKAGE_RESULT = "LOAD_DIAGNOSIS_PACKAGE_RESULT";
    public static final String EVENT_CHECK_SERVICE_UI = "CHECK_SERVICE_UI";
    public static final String EVENT_PREPARE_LOCAL_UI_PACKAGE_COMPLETED = "PREPARE_LOCAL_UI_PACKAGE_COMPLETED";
    public static final String EVENT_CHECK_PROGRESS_APP = "CHECK_PROGRESS_APP";
    /**
     * Differs from EVENT_UPGRADE_STATES_CHANGE by a single S in both name and value, so these are
     * two separate events and a match on one never matches the other.
     */
    public static final String EVENT_UPGRADE_STATE_CHANGE = "UPGRADE_STATE_CHANGE";
    public static final String EVENT_NEW_APP_PREPARED = "NEW_APP_PREPARED";
    public static final String EVENT_VCI_INFO = "VCI_INFO";
    public static final String EVENT_DATA_STREAM_RECORDER_STATE = "DATA_STREAM_RECORDER_STATE";
    public static final String EVENT_DATA_STREAM_PLAYER_STATE = "DATA_STREAM_PLAYER_STATE";
    public static final String EVENT_DATA_STREAM_EXPORTER_STATE = "DATA_STREAM_EXPORTER_STATE";
    /**
     * This value is a prefix of the next one, VIN_SCAN_BEGIN_STATE, so a startsWith test for it
     * would also match that event; only an exact equals tells them apart.
     */
    public static final String EVENT_VIN_SCAN_BEGIN = "VIN_SCAN_BEGIN";
    public static final String EVENT_VIN_SCAN_BEGIN_STATE = "VIN_SCAN_BEGIN_STATE";
    public static final String EVENT_VIN_SCAN_END = "VIN_SCAN_END";
    public static final String EVENT_VIN_DETAIL = "VIN_DETAIL";


    public static final String EVENT_BLUETOOTH_STATE = "BLUETOOTH_STATE";
    public static final String EVENT_BLUETOOTH_LIST = "BLUETOOTH_LIST";
    public static final String EVENT_WIFI_STATE = "WIFI_STATE";
    public static final String EVENT_WIFI_SCAN_RESULT = "WIFI_SCAN_RESULT";
    public static final String EVENT_VIN_DATABASE_STATE = "VIN_DATABASE_STATE";
    public static final String EVENT_SEND_DATA = "SEND_DATA";
    public static final String EVENT_LOCATION_RESULT = "LOCATION_RESULT";
    public static final String EVENT_REST_API_RESULT = "REST_API_RESULT";
    public static final String EVENT_DOWNLOAD_PROGRESS_RESULT = "DOWNLOAD_PROGRESS_RESULT";
    public static final String EVENT_VCI_FW_UPGRADE = "VCI_FW_UPGRADE";
    public static final String EVENT_PACKAGE_INSTALL_RESULT = "PACKAGE_INSTALL_RESULT";
    public static final String EVENT_PACKAGE_UNINSTALL_RESULT = "PACKAGE_UNINSTALL_RESULT";
    public static final String EVENT_BATCH_INSTALL_STATE = "BATCH_INSTALL_STATE";
    public static final String EVENT_UI_INSTALL_RESULT = "UI_INSTALL_RESULT";
    /**
     * The value is WIFI_CONNECT_STATE rather than the field name minus EVENT_, so a text search
     * for WIFI_CONNECTED_STATE will not find code that matches the raw string.
     */
    public static final String EVENT_WIFI_CONNECTED_STATE = "WIFI_CONNECT_STATE";
    public static final String EVENT_VEHICLE_VOLTAGE = "VEHICLE_VOLTAGE";
    public static final String EVENT_MEDIA_STATE = "MEDIA_STATE";
    public static final String EVENT_DEVICE_BATTERY = "DEVICE_BATTERY";
    public static final String EVENT_UPGRADE_LIST_PREPARED = "UPGRADE_LIST_PREPARED";
    public static final String EVENT_UPGRADE_STATES_CHANGE = "UPGRADE_STATES_CHANGE";
    public static final String EVENT_BARCODE_RESULT = "BARCODE_RESULT";
    public static final String EVENT_MEDIA_RESULT = "MEDIA_RESULT";
    public static final String EVENT_COMMON_POST = "COMMON_POST";
    public static final String EVENT_UPLOAD_VIN_RESULT = "UPLOAD_VIN_RESULT";
    public static final String EVENT_LOGIN_RESULT = "LOGIN_RESULT";
    public static final String EVENT_ACCOUNT_ACTIVATE_RESULT = "ACCOUNT_ACTIVATE_RESULT";
    /**
     * From here, many values keep the EVENT_ prefix inside the string, so field name and value are
     * identical; each value has to be copied as written, not derived from its name by a rule.
     */
    public static final String EVENT_X_SETTINGS_CHANGE = "EVENT_X_SETTINGS_CHANGE";
    public static final String EVENT_X_SETTINGS_FINISH = "EVENT_X_SETTINGS_FINISH";
    public static final String EVENT_PRINT_PDF_RESULT = "PRINT_PDF_RESULT";
    /**
     * The only field whose name lacks the EVENT_ prefix; its value equals its name.
     */
    public static final String AUTO_PARTS_MATERIAL_CODE_LIST = "AUTO_PARTS_MATERIAL_CODE_LIST";

    public static final String EVENT_DIAGNOSTIC_PATH = "DIAGNOSTIC_PATH";
    public static final String EVENT_DIAGNOSTIC_REPORT_GENERATED = "DIAGNOSTIC_REPORT_GENERATED";
    public static final String EVENT_SEND_MAIL_RESULT = "SEND_MAIL_RESULT";
    public static final String EVENT_DIAGNOSTIC_REPORT_SET = "DIAGNOSTIC_REPORT_SET";
    public static final String EVENT_DIAGNOSTIC_REPORT_UPDATE_RESULT = "DIAGNOSTIC_REPORT_UPDATE_RESULT";
    public static final String EVENT_DIAGNOSTIC_DATA = "DIAGNOSTIC_DATA";
    public static final String EVENT_DIAGNOSTIC_REPORT_DETAIL = "DIAGNOSTIC_REPORT_DETAIL";
    public static final String EVENT_STORAGE_OPERATION_RESULT = "STORAGE_OPERATION_RESULT";
    public static final String EVENT_LOCAL_PACKAGE_NUM = "LOCAL_PACKAGE_NUM";
    public static final String EVENT_LOCAL_PACKAGE_INFO = "LOCAL_PACKAGE_INFO";
    public static final String EVENT_LOCAL_PACKAGE_LIST = "LOCAL_PACKAGE_LIST";
    public static final String EVENT_LOCAL_PACKAGE_COPY = "LOCAL_PACKAGE_COPY";
    public static final String EVENT_USER_DOWNLOAD_STATE = "USER_DOWNLOAD_STATE";
    public static final String EVENT_MAINTAIN_DOC_DETAIL = "MAINTAIN_DOC_DETAIL";

    public static final String EVENT_APP_MESSAGE = "APP_MESSAGE";
    public static final String EVENT_VERSION_CHECK_RESULT = "VERSION_CHECK_RESULT";
    /**
     * Keeps EVENT_ in its value while the neighbouring EVENT_VERSION_CHECK_RESULT drops it, so the
     * two fields follow different spelling rules.
     */
    public static final String EVENT_VERSION_PDF_RESULT = "EVENT_VERSION_PDF_RESULT";
    public static final String EVENT_BLUETOOTH_FOR_NAME = "BLUETOOTH_FOR_NAME";
    public static final String EVENT_BPIC_FINISH = "EVENT_BPIC_FINISH";
    public static final String EVENT_USER_DOWNLOAD_REPAIRDOWNLOAD = "USER_DOWNLOAD_REPAIRDOWNLOAD";
    public static final String EVENT_USER_DOWNLOAD_REPAIR_CHILDTABLE = "USER_DOWNLOAD_REPAIR_CHILDTABLE";
    public static final String EVENT_USER_DOWNLOAD_REPAIR_LIST = "USER_DOWNLOAD_REPAIR_LIST";
    public static final String EVENT_NET_SIGNAL = "EVENT_NET_SIGNAL";
    public static final String EVENT_EXPERT_LOGIN_TYPE = "EVENT_EXPERT_LOGIN_TYPE";
    public static final String EVENT_IBM_BIND = "EVENT_IBM_BIND";
    public static final String EVENT_BOCSH_VDI_BIND = "EVENT_BOCSH_VDI_BIND";
    public static final String EVENT_GET_EXTERNAL_STATUS = "EVENT_GET_EXTERNAL_STATUS";
    public static final String EVENT_THIRD_ACTIVATE = "EVENT_THIRD_ACTIVATE";
    public static final String EVENT_GET_THIRD_ACTIVATE_STATUS = "EVENT_GET_THIRD_ACTIVATE_STATUS";
    public static final String EVENT_ACTIVATECALL_BACK = "EVENT_ACTIVATECALL_BACK";
    public static final String EVENT_GET_AREA_ALLOWINFO = "EVENT_GET_AREA_ALLOWINFO";
    /**
     * The value drops the EVENT_ prefix although the fields around it keep it in theirs.
     */
    public static final String EVENT_RESERVED_TRYOUT_TIMES = "RESERVED_TRYOUT_TIMES";
    public static final String EVENT_FLOW_MONITORING = "EVENT_FLOW_MONITORING";
    public static final String EVENT_CHANNEL_PROTOCOL = "EVENT_CHANNEL_PROTOCOL";
    public static final String EVENT_ECU_DATA_UPDATA_BACKUPS = "ECU_DATA_UPDATA_BACKUPS";
    public static final String EVENT_ECU_DATA_BACKUPS = "ECU_DATA_BACKUPS";
    public static final String EVENT_ECU_DATA_DEL_BACKUPS = "ECU_DATA_DEL_BACKUPS";
    public static final String EVENT_ECU_DATA_LIST_FILE = "ECU_DATA_LIST_FILE";
    public static final String EVENT_ECU_DATA_USER_SCORE = "ECU_DATA_USER_SCORE";
    public static final String EVENT_GET_ADAS_STATUS = "EVENT_GET_ADAS_STATUS";
    public static final String EVENT_USER_ADVANCED_LOGIN = "EVENT_USER_ADVANCED_LOGIN";
    public static final String EVENT_ADAS_ACTIVATE = "EVENT_ADAS_ACTIVATE";
    /**
     * Separate from EVENT_SELF_TEST_RESULT, whose value is SELF_TEST_RESULT; both exist side by
     * side, so using the wrong field yields a different event string without any error.
     */
    public static final String EVENT_SELF_TEST_RESULT_NEW = "EVENT_SELF_TEST_RESULT_NEW";
    /**
     * Value EXT_APP_MISSED, with neither the EVENT_ prefix nor the field name's exact text.
     */
    public static final String EVENT_EXT_APP_MISSED = "EXT_APP_MISSED";
}
