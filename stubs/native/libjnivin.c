/*
 * Stand-in for the vendor's VIN scanner bridge (libjnivin.so), which this machine lacks.
 * It is not the vendor's code: it is written from com.peldatix.vinscan.VinScanner, whose natives it
 * implements. nativeGetVin starts a scan thread that asks the connected VCI for the VIN, up to three
 * times: the line "VIN\n" goes over the connection that libdraronex_r27d (MyExport) holds, through that
 * library's exported draronex_vci_query (looked up among the libraries loaded in the process), and the
 * VCI's answer line is the VIN. The thread then calls VinScanner.onVinResultCallback(1, vin) with what it
 * read (empty when nothing), and onVinResultCallback(0, null) when done. nativeStopScan ends the scans
 * running, which report the same way. With nativeSetLogPath set, each scan appends "VIN <vin>" to that
 * file. The library name given to nativeGetVin and the scan mask are kept; the stand-in has no scanner
 * library to load.
 */
#define _GNU_SOURCE
#include <jni.h>
#include "vci_link.h"
#include <dlfcn.h>
#include <limits.h>
#include <link.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static JavaVM *g_vm;
static jclass g_scanner;
static jobject g_context;
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static int g_generation;  /* moved on by nativeStopScan */
static char g_log_path[PATH_MAX], g_library[256];
static jlong g_mask = -1;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static int current(int generation) {
    pthread_mutex_lock(&g_mu);
    int r = generation == g_generation;
    pthread_mutex_unlock(&g_mu);
    return r;
}

static void callback(JNIEnv *env, int type, const char *vin) {
    jmethodID m = (*env)->GetStaticMethodID(env, g_scanner, "onVinResultCallback", "(ILjava/lang/String;)V");
    if (m) {
        jstring s = vin ? (*env)->NewStringUTF(env, vin) : NULL;
        (*env)->CallStaticVoidMethod(env, g_scanner, m, type, s);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *scan(void *arg) {
    int generation = (int) (intptr_t) arg;
    JNIEnv *env;
    JavaVMAttachArgs aa = {JNI_VERSION_1_6, "vin-scan", NULL};
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, &aa) != JNI_OK) return NULL;
    char vin[64] = "";
    query_fn query = vci_query_fn();
    for (int attempt = 0; query && attempt < 3 && current(generation); attempt++) {
        if (query("VIN", vin, sizeof(vin)) > 0) break;
        vin[0] = 0;
        usleep(500000);
    }
    pthread_mutex_lock(&g_mu);
    if (g_log_path[0] && vin[0]) {
        FILE *f = fopen(g_log_path, "a");
        if (f) {
            fprintf(f, "VIN %s\n", vin);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&g_mu);
    callback(env, 1, vin);
    callback(env, 0, NULL);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_peldatix_vinscan_VinScanner_nativeSetContext(JNIEnv *env, jclass c, jobject ctx) {
    pthread_mutex_lock(&g_mu);
    if (g_context) (*env)->DeleteGlobalRef(env, g_context);
    g_context = ctx ? (*env)->NewGlobalRef(env, ctx) : NULL;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_com_peldatix_vinscan_VinScanner_nativeGetVin(JNIEnv *env, jclass c, jstring lib) {
    pthread_mutex_lock(&g_mu);
    if (!g_scanner) g_scanner = (*env)->NewGlobalRef(env, c);
    const char *s = lib ? (*env)->GetStringUTFChars(env, lib, NULL) : NULL;
    snprintf(g_library, sizeof(g_library), "%s", s ? s : "");
    if (s) (*env)->ReleaseStringUTFChars(env, lib, s);
    int generation = g_generation;
    pthread_mutex_unlock(&g_mu);
    pthread_t t;
    if (pthread_create(&t, NULL, scan, (void *) (intptr_t) generation) == 0) pthread_detach(t);
}

JNIEXPORT void JNICALL Java_com_peldatix_vinscan_VinScanner_nativeStopScan(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    g_generation++;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_com_peldatix_vinscan_VinScanner_nativeSetLogPath(JNIEnv *env, jclass c, jstring path) {
    const char *s = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    pthread_mutex_lock(&g_mu);
    snprintf(g_log_path, sizeof(g_log_path), "%s", s ? s : "");
    pthread_mutex_unlock(&g_mu);
    if (s) (*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT void JNICALL Java_com_peldatix_vinscan_VinScanner_nativeSetVinScanMask(JNIEnv *env, jclass c, jlong mask) {
    g_mask = mask;
}
