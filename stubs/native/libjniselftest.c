/*
 * Stand-in for the vendor's native self-test bridge (libjniselftest.so), which this machine lacks.
 * It is not the vendor's code: it keeps the state that SelfTester's native methods set and asks the VCI
 * for each result. The items it offers are the lines of the VCI that SelfTester names (ids 1..26), once a
 * test library name is loaded. nativeSelfTest(id) sends "SELFTEST <line>\n" (e.g. "SELFTEST CAN_BUS")
 * over the connection that libdraronex_r27d (MyExport) holds, through that library's exported
 * draronex_vci_query (looked up among the libraries loaded in the process, as libjnivin does); the item
 * passes when the VCI answers "PASS". It fails for an id it does not offer, when no test library is
 * loaded, without a VCI connection, or on any other answer.
 */
#define _GNU_SOURCE
#include <jni.h>
#include "vci_link.h"
#include <dlfcn.h>
#include <limits.h>
#include <link.h>
#include <stdio.h>
#include <string.h>

static char loaded[256];
static int delay_timeout;

static const char *ITEMS[] = {"J1587_232", "K_LINE", "L_LINE", "NEGTIVE_SINGAL", "CAN_BUS", "SINGLE_CAN_BUS",
    "J1708_485", "OBD_OBDII_P1", "OBD_OBDII_P2", "OBD_OBDII_P3", "OBD_OBDII_P4", "OBD_OBDII_P5", "OBD_OBDII_P6",
    "OBD_OBDII_P7", "OBD_OBDII_P8", "OBD_OBDII_P9", "OBD_OBDII_P10", "OBD_OBDII_P11", "OBD_OBDII_P12",
    "OBD_OBDII_P13", "OBD_OBDII_P14", "OBD_OBDII_P15", "DTS_LINE", "CLK_SINGAL", "V5V_SINGAL", "V8V_SINGAL"};
#define ITEM_COUNT ((int) (sizeof(ITEMS) / sizeof(ITEMS[0])))

JNIEXPORT void JNICALL Java_com_peldatix_selftest_SelfTester_nativeSetContext(JNIEnv *env, jclass c, jobject ctx) {
}

JNIEXPORT jboolean JNICALL Java_com_peldatix_selftest_SelfTester_nativeLoadLibrary(JNIEnv *env, jclass c, jstring name) {
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(loaded, sizeof(loaded), "%s", s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    return loaded[0] ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_peldatix_selftest_SelfTester_nativeFreeLibrary(JNIEnv *env, jclass c) {
    loaded[0] = 0;
}

/* "id,name|id,name|..." as SelfTestWorker parses it; empty when no test library is loaded */
JNIEXPORT jstring JNICALL Java_com_peldatix_selftest_SelfTester_nativeGetSelfTestItems(JNIEnv *env, jclass c) {
    char buf[1024] = "";
    if (loaded[0]) {
        for (int i = 0; i < ITEM_COUNT; i++) {
            char item[64];
            snprintf(item, sizeof(item), "%s%d,%s", i ? "|" : "", i + 1, ITEMS[i]);
            strcat(buf, item);
        }
    }
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jboolean JNICALL Java_com_peldatix_selftest_SelfTester_nativeSetDelayTimeout(JNIEnv *env, jclass c, jint t) {
    delay_timeout = t;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_peldatix_selftest_SelfTester_nativeSelfTest(JNIEnv *env, jclass c, jint id) {
    if (!loaded[0] || id < 1 || id > ITEM_COUNT) return JNI_FALSE;
    query_fn query = vci_query_fn();
    char cmd[64], ans[64];
    snprintf(cmd, sizeof(cmd), "SELFTEST %s", ITEMS[id - 1]);
    return query && query(cmd, ans, sizeof(ans)) > 0 && strcmp(ans, "PASS") == 0 ? JNI_TRUE : JNI_FALSE;
}
