/*
 * Stand-in for the vendor's native self-test bridge (libjniselftest.so), which this machine lacks.
 * It is not the vendor's code: it keeps the state that SelfTester's native methods set and answers
 * them as a VCI without faults would. The items it offers are the lines of the VCI that SelfTester
 * names (ids 1..26); a test passes for an id it offers and fails for any other id, or when no test
 * library is loaded.
 */
#include <jni.h>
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
    return loaded[0] && id >= 1 && id <= ITEM_COUNT ? JNI_TRUE : JNI_FALSE;
}
