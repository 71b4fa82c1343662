/*
 * Stand-in for the vendor's native diagnosis library (libdraronex_r27d.so), which this machine lacks.
 * It is not the vendor's code: it is written from the Java callers of com.ralmezo.platform.MyExport
 * (whose native methods it implements) and does the plain work they need:
 *
 * 1. The share buffer: the screen state that the share* getters read back (header fields, title, info,
 *    a body of typed items with a read pointer, the lock). shareSaveToData/shareRestoreFromData give and
 *    take it as the wire packet the processors read (app/comm/channel/FilePacket, FileHeader,
 *    CommandHeader), all numbers big-endian:
 *      type u8 | itemCount u16 | itemIndex u16 | focusIndex u16 | selectedIndex u16 | state u8 | flag u8 |
 *      button u8 | total u32, title[128] @16, info[128] @144, size u32 @272 (= whole length), body @276.
 *    Restoring fewer than 276 bytes (the 16 bytes that VmV1Runner keeps) sets only the fixed header.
 *    Body items: char = u8, word = u16, dword = u32, float = IEEE-754 32 bit, binary = u16 length + bytes,
 *    string = UTF-8 + NUL. shareGetType gives 'C', 'W', 'D', 'F', 'B' or 'S' for an item added here, 0
 *    for bytes restored from a packet.
 *
 * 2. The diagnosis engine. loadDynamicLibrary(dir) reads the package file dir/screens.txt (the
 *    stand-in's own plain format, described in stubs/engine/README.md) and plays it on an engine thread:
 *    each screen is put in the share buffer, MyExport.performDiagUpdateInMainThread() is called, and the
 *    engine waits for shareUnlock; the key the app wrote into selectedIndex picks the next screen by the
 *    screen's "on" rules (no rule: the screen is shown again). A screen of type 14, or the target
 *    "end", ends the run with a type-14 packet. closeDynamicLibrary stops the run and calls
 *    MyExport.onCloseDynamicLibraryComplete(). getDiagPath gives the titles of the screens that led to
 *    the current one, joined by "->". Text in a package may hold ${WORD}: the VCI's answer to "WORD\n",
 *    or ${reply}: the text the app sent back with its last reply that carried a body.
 *
 * 3. The VCI link, through the Java transports of com.ralmezo.platform by comm type (MyExport.COMM_TYPE_*):
 *    0 BluetoothComm, 2 WifiComm, 3 UsbComm, 4 and 6 SocketComm; each is used through its static
 *    connect(String), sendData(byte[]), getData() (0xFFFF = nothing), isConnected(), clearBuffer(),
 *    close(). Type 1 (tty) opens "device|PARITY" itself (raw, 115200 baud); a device written as
 *    "host:port" goes through SocketComm instead, which is how the loopback VCI stand-in is reached.
 *    The bytes sent are one ASCII command line per query; the VCI answers one line ('\n' ends it, '\r' is
 *    dropped, an answer starting with "ERR" counts as none, 3 s time-out):
 *      SERIAL, TYPE, MODEL, BOOT (initBox: VciSN, VciType, VciModel, BootVersion), VERSION
 *      (shareGetVciVersion, decimal 0..65535), TYPE (shareGetVciType), VOLTAGE (shareReadVehicleVoltage,
 *      decimal 0..65535), PINS (shareReadPinVoltage, decimals separated by spaces), VIN (libjnivin, through
 *      draronex_vci_query below), "FIRMWARE <type> <size>" followed by the <size> bytes of the file
 *      (shareForceDownloadVci, answered "OK"), and the ${WORD} commands of a package.
 *    Without a connection the getters give 0, an empty map or an empty array. startLog(path) appends each
 *    command and answer to that file until endLog.
 *
 * Java members called: MyExport.performDiagUpdateInMainThread(), onCloseDynamicLibraryComplete(),
 * performDownloadFirmwareUpdateInMainThread(int), writeConsole(String); the transports' static methods
 * named above.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define HEADER_SIZE 276
#define QUERY_TIMEOUT_MS 3000

static JavaVM *g_vm;
static jclass g_export; /* MyExport, kept from a call made on a Java thread (its class loader) */
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;   /* share buffer and engine state */
static pthread_cond_t g_cv = PTHREAD_COND_INITIALIZER;
static pthread_mutex_t g_comm_mu = PTHREAD_MUTEX_INITIALIZER; /* VCI link */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static void keep_class(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    if (!g_export) g_export = (*env)->NewGlobalRef(env, c);
    pthread_mutex_unlock(&g_mu);
}

static int clear_exc(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static void sleep_ms(int ms) {
    struct timespec ts = {ms / 1000, (ms % 1000) * 1000000L};
    nanosleep(&ts, NULL);
}

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* ---------------------------------------------------------------- strings (real UTF-8 both ways) */

static jstring new_jstring(JNIEnv *env, const char *s, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) s);
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jstring r = (jstring) (*env)->NewObject(env, sc, ctor, a, cs);
    clear_exc(env);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, sc);
    return r;
}

static jstring cstr_to_j(JNIEnv *env, const char *s) {
    return new_jstring(env, s ? s : "", s ? strlen(s) : 0);
}

/* malloc'd NUL-terminated UTF-8 copy; "" for null */
static char *j_to_cstr(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID gb = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray a = (jbyteArray) (*env)->CallObjectMethod(env, s, gb, cs);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, sc);
    if (clear_exc(env) || !a) return strdup("");
    jsize n = (*env)->GetArrayLength(env, a);
    char *r = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) r);
    r[n] = 0;
    (*env)->DeleteLocalRef(env, a);
    return r;
}

static void console(JNIEnv *env, const char *fmt, ...) {
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof(buf), fmt, ap);
    va_end(ap);
    if (env && g_export) {
        jmethodID m = (*env)->GetStaticMethodID(env, g_export, "writeConsole", "(Ljava/lang/String;)V");
        if (m) {
            jstring js = cstr_to_j(env, buf);
            (*env)->CallStaticVoidMethod(env, g_export, m, js);
            (*env)->DeleteLocalRef(env, js);
        }
        if (!clear_exc(env)) return;
    }
    fprintf(stderr, "draronex_r27d: %s\n", buf);
}

static void call_export_void(JNIEnv *env, const char *name) {
    if (!g_export) return;
    jmethodID m = (*env)->GetStaticMethodID(env, g_export, name, "()V");
    if (m) (*env)->CallStaticVoidMethod(env, g_export, m);
    clear_exc(env);
}

/* ---------------------------------------------------------------- the share buffer */

typedef struct { char type; size_t off; } item_t;

static struct {
    int type, count, index, focus, sel, state, flag, button, mark;
    uint32_t total;
    char title[128], info[128], app_name[128];
    unsigned char *body;
    size_t len, cap, ptr;
    item_t *items;
    int nitems, itemcap;
    int locked, autoinc, restored_body, updates;
} sh;

/* copies at most 127 bytes, cut on a UTF-8 character boundary */
static void set_field(char *dst, const char *src) {
    size_t n = strlen(src);
    if (n > 127) {
        n = 127;
        while (n > 0 && ((unsigned char) src[n] & 0xC0) == 0x80) n--;
    }
    memcpy(dst, src, n);
    dst[n] = 0;
}

static void body_put(const void *p, size_t n) {
    if (sh.len + n > sh.cap) {
        size_t cap = sh.cap ? sh.cap : 256;
        while (cap < sh.len + n) cap *= 2;
        sh.body = realloc(sh.body, cap);
        sh.cap = cap;
    }
    memcpy(sh.body + sh.len, p, n);
    sh.len += n;
}

static void body_add(char type, const void *p, size_t n) {
    if (sh.nitems == sh.itemcap) {
        sh.itemcap = sh.itemcap ? sh.itemcap * 2 : 32;
        sh.items = realloc(sh.items, sizeof(item_t) * (size_t) sh.itemcap);
    }
    sh.items[sh.nitems].type = type;
    sh.items[sh.nitems].off = sh.len;
    sh.nitems++;
    body_put(p, n);
    if (sh.autoinc) sh.count++;
}

static void share_reset(void) {
    sh.type = sh.count = sh.index = sh.focus = sh.sel = sh.state = sh.flag = sh.button = sh.mark = 0;
    sh.total = 0;
    sh.title[0] = sh.info[0] = 0;
    sh.len = sh.ptr = 0;
    sh.nitems = 0;
    sh.restored_body = 0;
}

static void put_be(unsigned char *p, uint32_t v, int n) {
    for (int i = n - 1; i >= 0; i--) { p[i] = (unsigned char) v; v >>= 8; }
}

static uint32_t get_be(const unsigned char *p, int n) {
    uint32_t v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | p[i];
    return v;
}

/* caller holds g_mu */
static jbyteArray share_save(JNIEnv *env) {
    size_t n = HEADER_SIZE + sh.len;
    unsigned char *p = calloc(1, n);
    p[0] = (unsigned char) sh.type;
    put_be(p + 1, (uint32_t) sh.count, 2);
    put_be(p + 3, (uint32_t) sh.index, 2);
    put_be(p + 5, (uint32_t) sh.focus, 2);
    put_be(p + 7, (uint32_t) sh.sel, 2);
    p[9] = (unsigned char) sh.state;
    p[10] = (unsigned char) sh.flag;
    p[11] = (unsigned char) sh.button;
    put_be(p + 12, sh.total, 4);
    memcpy(p + 16, sh.title, strlen(sh.title));
    memcpy(p + 144, sh.info, strlen(sh.info));
    put_be(p + 272, (uint32_t) n, 4);
    if (sh.len) memcpy(p + HEADER_SIZE, sh.body, sh.len);
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) p);
    free(p);
    return a;
}

/* caller holds g_mu */
static void share_restore(const unsigned char *p, size_t n) {
    if (n < 16) return;
    sh.type = p[0];
    sh.count = (int) get_be(p + 1, 2);
    sh.index = (int) get_be(p + 3, 2);
    sh.focus = (int) get_be(p + 5, 2);
    sh.sel = (int) get_be(p + 7, 2);
    sh.state = p[9];
    sh.flag = p[10];
    sh.button = sh.mark = p[11];
    sh.total = get_be(p + 12, 4);
    if (n < HEADER_SIZE) return;
    memcpy(sh.title, p + 16, 127);
    sh.title[127] = 0;
    memcpy(sh.info, p + 144, 127);
    sh.info[127] = 0;
    sh.len = sh.ptr = 0;
    sh.nitems = 0;
    body_put(p + HEADER_SIZE, n - HEADER_SIZE);
    sh.restored_body = n > HEADER_SIZE;
}

/* ---------------------------------------------------------------- the VCI link */

static const char *TRANSPORTS[7] = {
    "com/ralmezo/platform/BluetoothComm", NULL, "com/ralmezo/platform/WifiComm",
    "com/ralmezo/platform/UsbComm", "com/ralmezo/platform/SocketComm", NULL, "com/ralmezo/platform/SocketComm"};

static jclass g_transport[7];  /* per comm type; type 1 holds SocketComm while the tty goes to host:port */
static int g_comm;             /* the type chosen by setComm */
static int g_tty_fd = -1;
static FILE *g_log;
static char g_log_path[PATH_MAX];

static jclass transport_of(int type) {
    return type >= 0 && type < 7 ? g_transport[type] : NULL;
}

static jboolean transport_bool(JNIEnv *env, jclass c, const char *name, const char *sig, ...) {
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (!m) { clear_exc(env); return JNI_FALSE; }
    va_list ap;
    va_start(ap, sig);
    jboolean r = (*env)->CallStaticBooleanMethodV(env, c, m, ap);
    va_end(ap);
    return clear_exc(env) ? JNI_FALSE : r;
}

static void transport_void(JNIEnv *env, jclass c, const char *name) {
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, "()V");
    if (m) (*env)->CallStaticVoidMethod(env, c, m);
    clear_exc(env);
}

static int comm_connected(JNIEnv *env, int type) {
    if (type == 1 && g_tty_fd >= 0) return 1;
    jclass c = transport_of(type);
    return c && transport_bool(env, c, "isConnected", "()Z");
}

static int comm_send(JNIEnv *env, int type, const void *p, size_t n) {
    if (type == 1 && g_tty_fd >= 0) {
        const char *q = p;
        while (n > 0) {
            ssize_t w = write(g_tty_fd, q, n);
            if (w < 0 && errno == EAGAIN) { sleep_ms(1); continue; }
            if (w <= 0) return 0;
            q += w;
            n -= (size_t) w;
        }
        return 1;
    }
    jclass c = transport_of(type);
    if (!c) return 0;
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, p);
    jboolean r = transport_bool(env, c, "sendData", "([B)Z", a);
    (*env)->DeleteLocalRef(env, a);
    return r;
}

/* one received byte, or -1 when none is waiting */
static int comm_byte(JNIEnv *env, int type) {
    if (type == 1 && g_tty_fd >= 0) {
        unsigned char b;
        return read(g_tty_fd, &b, 1) == 1 ? b : -1;
    }
    jclass c = transport_of(type);
    if (!c) return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getData", "()C");
    if (!m) { clear_exc(env); return -1; }
    jchar ch = (*env)->CallStaticCharMethod(env, c, m);
    if (clear_exc(env) || ch == 0xFFFF) return -1;
    return ch & 0xFF;
}

static void comm_clear(JNIEnv *env, int type) {
    if (type == 1 && g_tty_fd >= 0) { tcflush(g_tty_fd, TCIFLUSH); return; }
    jclass c = transport_of(type);
    if (c) transport_void(env, c, "clearBuffer");
}

static void trace(const char *dir, const char *text) {
    if (g_log) {
        fprintf(g_log, "%s %s\n", dir, text);
        fflush(g_log);
    }
}

/* reads one answer line; caller holds g_comm_mu */
static int read_line(JNIEnv *env, char *out, int size, int timeout_ms) {
    int n = 0;
    long end = now_ms() + timeout_ms;
    out[0] = 0;
    while (now_ms() < end) {
        int b = comm_byte(env, g_comm);
        if (b < 0) { sleep_ms(1); continue; }
        if (b == '\n') {
            out[n] = 0;
            trace("<", out);
            return strncmp(out, "ERR", 3) == 0 ? -1 : n;
        }
        if (b != '\r' && n < size - 1) out[n++] = (char) b;
    }
    out[0] = 0;
    trace("<", "(no answer)");
    return -1;
}

/* sends "cmd\n" plus optional raw bytes and reads the answer line; -1 when not connected or no answer */
static int vci_exchange(JNIEnv *env, const char *cmd, const void *raw, size_t rawlen, char *out, int size,
                        int timeout_ms) {
    pthread_mutex_lock(&g_comm_mu);
    int r = -1;
    out[0] = 0;
    if (comm_connected(env, g_comm)) {
        char line[512];
        snprintf(line, sizeof(line), "%s\n", cmd);
        comm_clear(env, g_comm);
        trace(">", cmd);
        if (comm_send(env, g_comm, line, strlen(line)) && (!rawlen || comm_send(env, g_comm, raw, rawlen)))
            r = read_line(env, out, size, timeout_ms);
    }
    pthread_mutex_unlock(&g_comm_mu);
    return r;
}

static int vci_query(JNIEnv *env, const char *cmd, char *out, int size) {
    return vci_exchange(env, cmd, NULL, 0, out, size, QUERY_TIMEOUT_MS);
}

/* For libjnivin (found with dlsym): asks the VCI on the current connection, from any thread. */
__attribute__((visibility("default"))) int draronex_vci_query(const char *cmd, char *out, int size) {
    JNIEnv *env;
    int attached = 0;
    if (!g_vm) return -1;
    if ((*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) return -1;
        attached = 1;
    }
    int r = vci_query(env, cmd, out, size);
    if (attached) (*g_vm)->DetachCurrentThread(g_vm);
    return r;
}

static int open_tty(const char *dev, const char *parity) {
    int fd = open(dev, O_RDWR | O_NOCTTY | O_NONBLOCK);
    if (fd < 0) return -1;
    struct termios t;
    if (tcgetattr(fd, &t) == 0) {
        cfmakeraw(&t);
        cfsetispeed(&t, B115200);
        cfsetospeed(&t, B115200);
        t.c_cflag |= CLOCAL | CREAD;
        if (strcmp(parity, "ODD") == 0) t.c_cflag |= PARENB | PARODD;
        else if (strcmp(parity, "EVEN") == 0) t.c_cflag = (t.c_cflag | PARENB) & ~PARODD;
        tcsetattr(fd, TCSANOW, &t);
    }
    return fd;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_setComm(JNIEnv *env, jclass c, jint type) {
    g_comm = type;
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_initComm(JNIEnv *env, jclass c, jint type,
                                                                       jstring jpath) {
    keep_class(env, c);
    if (type < 0 || type > 6) return JNI_FALSE;
    char *path = j_to_cstr(env, jpath);
    const char *target = path;
    const char *cls = TRANSPORTS[type];
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&g_comm_mu);
    if (type == 1) {
        char *bar = strchr(path, '|');
        const char *parity = "NONE";
        if (bar) { *bar = 0; parity = bar + 1; }
        if (g_tty_fd >= 0) { close(g_tty_fd); g_tty_fd = -1; }
        if (path[0] != '/' && strchr(path, ':')) {
            cls = "com/ralmezo/platform/SocketComm";  /* "host:port": the tty link of the VCI stand-in */
        } else {
            g_tty_fd = open_tty(path, parity);
            ok = g_tty_fd >= 0;
            cls = NULL;
            if (g_transport[1]) { (*env)->DeleteGlobalRef(env, g_transport[1]); g_transport[1] = NULL; }
        }
    }
    if (cls) {
        jclass tc = (*env)->FindClass(env, cls);
        if (tc) {
            if (g_transport[type]) (*env)->DeleteGlobalRef(env, g_transport[type]);
            g_transport[type] = (*env)->NewGlobalRef(env, tc);
            jstring jt = cstr_to_j(env, target);
            ok = transport_bool(env, tc, "connect", "(Ljava/lang/String;)Z", jt);
            (*env)->DeleteLocalRef(env, jt);
        } else {
            clear_exc(env);
        }
    }
    if (ok) g_comm = type;
    pthread_mutex_unlock(&g_comm_mu);
    free(path);
    return ok;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_closeComm(JNIEnv *env, jclass c, jint type) {
    pthread_mutex_lock(&g_comm_mu);
    if (type == 1 && g_tty_fd >= 0) {
        close(g_tty_fd);
        g_tty_fd = -1;
    } else if (transport_of(type)) {
        transport_void(env, transport_of(type), "close");
    }
    pthread_mutex_unlock(&g_comm_mu);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_startLog(JNIEnv *env, jclass c, jstring jpath) {
    char *path = j_to_cstr(env, jpath);
    pthread_mutex_lock(&g_comm_mu);
    if (g_log) fclose(g_log);
    snprintf(g_log_path, sizeof(g_log_path), "%s", path);
    g_log = path[0] ? fopen(path, "a") : NULL;
    pthread_mutex_unlock(&g_comm_mu);
    free(path);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_endLog(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_comm_mu);
    if (g_log) fclose(g_log);
    g_log = NULL;
    pthread_mutex_unlock(&g_comm_mu);
}

JNIEXPORT jstring JNICALL Java_com_ralmezo_platform_MyExport_getLogPath(JNIEnv *env, jclass c) {
    return cstr_to_j(env, g_log_path);
}

JNIEXPORT jobject JNICALL Java_com_ralmezo_platform_MyExport_initBox(JNIEnv *env, jclass c) {
    jclass hc = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, hc, (*env)->GetMethodID(env, hc, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, hc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    static const char *KEYS[4][2] = {{"SERIAL", "VciSN"}, {"TYPE", "VciType"}, {"MODEL", "VciModel"},
                                     {"BOOT", "BootVersion"}};
    char ans[256];
    if (vci_query(env, KEYS[0][0], ans, sizeof(ans)) > 0) {
        for (int i = 0; i < 4; i++) {
            if (i > 0) vci_query(env, KEYS[i][0], ans, sizeof(ans));
            jstring k = cstr_to_j(env, KEYS[i][1]), v = cstr_to_j(env, ans);
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, k, v));
            clear_exc(env);
            (*env)->DeleteLocalRef(env, k);
            (*env)->DeleteLocalRef(env, v);
        }
    }
    return map;
}

JNIEXPORT jbyte JNICALL Java_com_ralmezo_platform_MyExport_shareGetVciType(JNIEnv *env, jclass c) {
    char ans[64];
    return vci_query(env, "TYPE", ans, sizeof(ans)) > 0 ? (jbyte) strtol(ans, NULL, 0) : 0;
}

JNIEXPORT jshort JNICALL Java_com_ralmezo_platform_MyExport_shareGetVciVersion(JNIEnv *env, jclass c) {
    char ans[64];
    return vci_query(env, "VERSION", ans, sizeof(ans)) > 0 ? (jshort) strtol(ans, NULL, 0) : 0;
}

/* high 16 bits: 1 when the VCI answered; low 16 bits: the reading */
JNIEXPORT jint JNICALL Java_com_ralmezo_platform_MyExport_shareReadVehicleVoltage(JNIEnv *env, jclass c) {
    char ans[64];
    if (vci_query(env, "VOLTAGE", ans, sizeof(ans)) <= 0) return 0;
    return (jint) (0x10000u | ((unsigned) strtol(ans, NULL, 0) & 0xFFFFu));
}

JNIEXPORT jshortArray JNICALL Java_com_ralmezo_platform_MyExport_shareReadPinVoltage(JNIEnv *env, jclass c) {
    char ans[512];
    jshort v[64];
    int n = 0;
    if (vci_query(env, "PINS", ans, sizeof(ans)) > 0) {
        char *p = ans, *e;
        while (n < 64) {
            long x = strtol(p, &e, 0);
            if (e == p) break;
            v[n++] = (jshort) x;
            p = e;
        }
    }
    jshortArray a = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, a, 0, n, v);
    return a;
}

static int g_ignore_download;

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_ignoreDownloadVci(JNIEnv *env, jclass c, jboolean b) {
    g_ignore_download = b;
}

/* sends the firmware file as "FIRMWARE <type> <size>\n" + bytes, with progress 0..100 to the callbacks */
JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_shareForceDownloadVci(JNIEnv *env, jclass c,
                                                                                   jbyte type, jstring jpath) {
    keep_class(env, c);
    char *path = j_to_cstr(env, jpath);
    FILE *f = fopen(path, "rb");
    free(path);
    if (!f) return JNI_FALSE;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *data = malloc(size > 0 ? (size_t) size : 1);
    size_t got = fread(data, 1, (size_t) (size > 0 ? size : 0), f);
    fclose(f);
    jmethodID progress = (*env)->GetStaticMethodID(env, c, "performDownloadFirmwareUpdateInMainThread", "(I)V");
    clear_exc(env);
    if (progress) (*env)->CallStaticVoidMethod(env, c, progress, 0);
    clear_exc(env);
    char cmd[64], ans[64];
    snprintf(cmd, sizeof(cmd), "FIRMWARE %d %zu", type & 0xFF, got);
    int r = vci_exchange(env, cmd, data, got, ans, sizeof(ans), 30000);
    free(data);
    jboolean ok = r > 0 && strcmp(ans, "OK") == 0;
    if (ok && progress) (*env)->CallStaticVoidMethod(env, c, progress, 100);
    clear_exc(env);
    return ok;
}

/* ---------------------------------------------------------------- state kept for the callers */

static int g_smart_enter, g_max_speed, g_vci_speed, g_comm_speed, g_bt_ota, g_one_time_recv;
static char g_zoo_path[PATH_MAX], g_console[256], g_check_auto[1024];
static jobject g_context, g_assets;
static struct { unsigned char data[256]; int n; } g_handles[16];
static int g_nhandles;

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_setConsole(JNIEnv *env, jclass c, jstring msg) {
    char *s = j_to_cstr(env, msg);
    snprintf(g_console, sizeof(g_console), "%s", s);
    free(s);
}

/* the folder of the decrypted zoo file (DiagnosticRunner's copy): usable when it holds a readable zoo.bin or
   zoo_sw.bin; kept only then */
JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_initZoo(JNIEnv *env, jclass c, jstring p) {
    char *s = j_to_cstr(env, p), file[PATH_MAX + 16];
    int ok = 0;
    for (int i = 0; i < 2 && !ok && s[0]; i++) {
        snprintf(file, sizeof(file), "%s%s%s", s, s[strlen(s) - 1] == '/' ? "" : "/", i ? "zoo_sw.bin" : "zoo.bin");
        FILE *f = fopen(file, "rb");
        if (f) { ok = 1; fclose(f); }
    }
    snprintf(g_zoo_path, sizeof(g_zoo_path), "%s", ok ? s : "");
    free(s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_setContext(JNIEnv *env, jclass c, jobject ctx,
                                                                    jobject assets) {
    keep_class(env, c);
    if (g_context) (*env)->DeleteGlobalRef(env, g_context);
    if (g_assets) (*env)->DeleteGlobalRef(env, g_assets);
    g_context = ctx ? (*env)->NewGlobalRef(env, ctx) : NULL;
    g_assets = assets ? (*env)->NewGlobalRef(env, assets) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_shareOpenSmartEnter(JNIEnv *env, jclass c) {
    g_smart_enter = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_shareCloseSmartEnter(JNIEnv *env, jclass c) {
    g_smart_enter = 0;
    return JNI_TRUE;
}

/* smart enter for the next run only */
JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_shareSmartEnterOnce(JNIEnv *env, jclass c) {
    g_smart_enter = 2;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_ralmezo_platform_MyExport_shareGetVciMaxSpeed(JNIEnv *env, jclass c) {
    return g_max_speed;
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_shareSwitchVciSpeed(JNIEnv *env, jclass c, jint baud) {
    if (!comm_connected(env, g_comm)) return JNI_FALSE;
    g_vci_speed = baud;
    if (baud > g_max_speed) g_max_speed = baud;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_shareSwtichCommSpeed(JNIEnv *env, jclass c, jint s) {
    g_comm_speed = s;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_feedbackScanResult(JNIEnv *env, jclass c, jstring vin,
        jstring model, jstring time, jstring file, jlong hash, jstring ecu, jstring version) {
    jstring parts[6] = {vin, model, time, file, ecu, version};
    char *s[6];
    for (int i = 0; i < 6; i++) s[i] = j_to_cstr(env, parts[i]);
    pthread_mutex_lock(&g_mu);
    snprintf(g_check_auto, sizeof(g_check_auto), "%s|%s|%s|%s|%lld|%s|%s", s[0], s[1], s[2], s[3],
             (long long) hash, s[4], s[5]);
    pthread_mutex_unlock(&g_mu);
    for (int i = 0; i < 6; i++) free(s[i]);
}

JNIEXPORT jstring JNICALL Java_com_ralmezo_platform_MyExport_getCheckAutoResult(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    jstring r = cstr_to_j(env, g_check_auto);
    pthread_mutex_unlock(&g_mu);
    return r;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_clearCheckAutoResult(JNIEnv *env, jclass c) {
    g_check_auto[0] = 0;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_parseCheckAutoErrCode(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_parseCheckAutoTroubleCode(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_SetBluetoothToOTA(JNIEnv *env, jclass c, jbyte open) {
    g_bt_ota = open;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_SetVciOneTimeDataRecv(JNIEnv *env, jclass c, jbyte d) {
    g_one_time_recv = d;
}

/* the package's dynamic call handles: kept until deleted */
JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_SaveDynamicCallHandle(JNIEnv *env, jclass c, jbyteArray a) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    pthread_mutex_lock(&g_mu);
    if (n > 0 && n <= 256 && g_nhandles < 16) {
        (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) g_handles[g_nhandles].data);
        g_handles[g_nhandles++].n = n;
    }
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_DeleteDynamicCallHandle(JNIEnv *env, jclass c, jbyteArray a) {
    unsigned char buf[256];
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n <= 0 || n > 256) return;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) buf);
    pthread_mutex_lock(&g_mu);
    for (int i = 0; i < g_nhandles; i++) {
        if (g_handles[i].n == n && memcmp(g_handles[i].data, buf, (size_t) n) == 0) {
            g_handles[i] = g_handles[--g_nhandles];
            break;
        }
    }
    pthread_mutex_unlock(&g_mu);
}

/* ---------------------------------------------------------------- share natives */

#define SH_SET(name, field, jtype) \
    JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareSet##name(JNIEnv *env, jclass c, jtype v) { \
        pthread_mutex_lock(&g_mu); sh.field = (int) v; pthread_mutex_unlock(&g_mu); }
#define SH_GET(name, field, jtype) \
    JNIEXPORT jtype JNICALL Java_com_ralmezo_platform_MyExport_shareGet##name(JNIEnv *env, jclass c) { \
        pthread_mutex_lock(&g_mu); jtype v = (jtype) sh.field; pthread_mutex_unlock(&g_mu); return v; }

SH_SET(Count, count, jint)
SH_GET(Count, count, jint)
SH_SET(Button, button, jchar)
SH_GET(Button, button, jchar)
SH_SET(Index, index, jint)
SH_GET(Index, index, jint)
SH_SET(Focus, focus, jint)
SH_GET(Focus, focus, jint)
SH_SET(Sel, sel, jint)
SH_GET(Sel, sel, jint)
SH_SET(Flag, flag, jchar)
SH_GET(Flag, flag, jchar)
SH_SET(Mark, mark, jchar)
SH_GET(Mark, mark, jchar)
SH_SET(State, state, jchar)
SH_GET(State, state, jchar)

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareInit(JNIEnv *env, jclass c, jchar inc) {
    pthread_mutex_lock(&g_mu);
    share_reset();
    sh.autoinc = inc != 0;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareIncCount(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    sh.count++;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareSetTotal(JNIEnv *env, jclass c, jlong t) {
    pthread_mutex_lock(&g_mu);
    sh.total = (uint32_t) t;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT jlong JNICALL Java_com_ralmezo_platform_MyExport_shareGetTotal(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    jlong t = sh.total;
    pthread_mutex_unlock(&g_mu);
    return t;
}

static void set_text(JNIEnv *env, char *field, jstring s) {
    char *v = j_to_cstr(env, s);
    pthread_mutex_lock(&g_mu);
    set_field(field, v);
    pthread_mutex_unlock(&g_mu);
    free(v);
}

static jstring get_text(JNIEnv *env, const char *field) {
    char v[128];
    pthread_mutex_lock(&g_mu);
    memcpy(v, field, sizeof(v));
    pthread_mutex_unlock(&g_mu);
    return cstr_to_j(env, v);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareSetTitle(JNIEnv *env, jclass c, jstring s) {
    set_text(env, sh.title, s);
}

JNIEXPORT jstring JNICALL Java_com_ralmezo_platform_MyExport_shareGetTitle(JNIEnv *env, jclass c) {
    return get_text(env, sh.title);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareSetInfo(JNIEnv *env, jclass c, jstring s) {
    set_text(env, sh.info, s);
}

JNIEXPORT jstring JNICALL Java_com_ralmezo_platform_MyExport_shareGetInfo(JNIEnv *env, jclass c) {
    return get_text(env, sh.info);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareSetAppName(JNIEnv *env, jclass c, jstring s) {
    set_text(env, sh.app_name, s);
}

static void add_item(char type, const void *p, size_t n) {
    pthread_mutex_lock(&g_mu);
    body_add(type, p, n);
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareAddChar(JNIEnv *env, jclass c, jchar v) {
    unsigned char b = (unsigned char) v;
    add_item('C', &b, 1);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareAddWord(JNIEnv *env, jclass c, jint v) {
    unsigned char b[2];
    put_be(b, (uint32_t) v, 2);
    add_item('W', b, 2);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareAddDWord(JNIEnv *env, jclass c, jlong v) {
    unsigned char b[4];
    put_be(b, (uint32_t) v, 4);
    add_item('D', b, 4);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareAddFloat(JNIEnv *env, jclass c, jfloat v) {
    uint32_t u;
    unsigned char b[4];
    memcpy(&u, &v, 4);
    put_be(b, u, 4);
    add_item('F', b, 4);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareAddBinary(JNIEnv *env, jclass c, jbyteArray a) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n > 0xFFFF) n = 0xFFFF;
    unsigned char *b = malloc((size_t) n + 2);
    put_be(b, (uint32_t) n, 2);
    if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) b + 2);
    add_item('B', b, (size_t) n + 2);
    free(b);
}

/* reads n bytes at the read pointer; 0 when the body holds fewer */
static int take(unsigned char *out, size_t n) {
    pthread_mutex_lock(&g_mu);
    int ok = sh.ptr + n <= sh.len;
    if (ok) {
        memcpy(out, sh.body + sh.ptr, n);
        sh.ptr += n;
    }
    pthread_mutex_unlock(&g_mu);
    return ok;
}

JNIEXPORT jchar JNICALL Java_com_ralmezo_platform_MyExport_shareGetChar(JNIEnv *env, jclass c) {
    unsigned char b[1];
    return take(b, 1) ? b[0] : 0;
}

JNIEXPORT jint JNICALL Java_com_ralmezo_platform_MyExport_shareGetWord(JNIEnv *env, jclass c) {
    unsigned char b[2];
    return take(b, 2) ? (jint) get_be(b, 2) : 0;
}

JNIEXPORT jlong JNICALL Java_com_ralmezo_platform_MyExport_shareGetDWord(JNIEnv *env, jclass c) {
    unsigned char b[4];
    return take(b, 4) ? (jlong) get_be(b, 4) : 0;
}

JNIEXPORT jfloat JNICALL Java_com_ralmezo_platform_MyExport_shareGetFloat(JNIEnv *env, jclass c) {
    unsigned char b[4];
    float f = 0;
    if (take(b, 4)) {
        uint32_t u = get_be(b, 4);
        memcpy(&f, &u, 4);
    }
    return f;
}

JNIEXPORT jbyteArray JNICALL Java_com_ralmezo_platform_MyExport_shareGetBinary(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    size_t n = 0;
    const unsigned char *p = NULL;
    if (sh.ptr + 2 <= sh.len) {
        n = get_be(sh.body + sh.ptr, 2);
        if (sh.ptr + 2 + n <= sh.len) {
            p = sh.body + sh.ptr + 2;
            sh.ptr += 2 + n;
        } else {
            n = 0;
        }
    }
    unsigned char *copy = malloc(n ? n : 1);
    if (p) memcpy(copy, p, n);
    pthread_mutex_unlock(&g_mu);
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (jbyte *) copy);
    free(copy);
    return a;
}

JNIEXPORT jstring JNICALL Java_com_ralmezo_platform_MyExport_shareGetString(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    size_t start = sh.ptr, end = sh.ptr;
    while (end < sh.len && sh.body[end]) end++;
    char *copy = malloc(end - start + 1);
    memcpy(copy, sh.body + start, end - start);
    sh.ptr = end < sh.len ? end + 1 : end;
    pthread_mutex_unlock(&g_mu);
    jstring r = new_jstring(env, copy, end - start);
    free(copy);
    return r;
}

JNIEXPORT jchar JNICALL Java_com_ralmezo_platform_MyExport_shareGetType(JNIEnv *env, jclass c) {
    jchar t = 0;
    pthread_mutex_lock(&g_mu);
    for (int i = 0; i < sh.nitems; i++) {
        if (sh.items[i].off == sh.ptr) { t = (jchar) sh.items[i].type; break; }
    }
    pthread_mutex_unlock(&g_mu);
    return t;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareResetPtr(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    sh.ptr = 0;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_shareIsLocked(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    jboolean r = sh.locked != 0;
    pthread_mutex_unlock(&g_mu);
    return r;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareLock(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    sh.locked = 1;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareUnlock(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    sh.locked = 0;
    pthread_cond_broadcast(&g_cv);
    pthread_mutex_unlock(&g_mu);
}

/* the app has handed the last update on */
JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareAfterDiagUpdate(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    sh.updates++;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_afterDiagUpdate(JNIEnv *env, jclass c) {
    Java_com_ralmezo_platform_MyExport_shareAfterDiagUpdate(env, c);
}

JNIEXPORT jbyteArray JNICALL Java_com_ralmezo_platform_MyExport_shareSaveToData(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    jbyteArray a = share_save(env);
    pthread_mutex_unlock(&g_mu);
    return a;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareRestoreFromData(JNIEnv *env, jclass c, jbyteArray a) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n <= 0) return;
    unsigned char *p = malloc((size_t) n);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) p);
    pthread_mutex_lock(&g_mu);
    share_restore(p, (size_t) n);
    pthread_mutex_unlock(&g_mu);
    free(p);
}

/* ---------------------------------------------------------------- the package (screens.txt) */

typedef struct { char kind; char *text; uint32_t num; float f; unsigned char *bytes; size_t n; } field_t;
typedef struct { int key; char *target; int next; } rule_t; /* key -1: any; next -2: end */
typedef struct {
    char *id, *title, *info;
    int type, count, index, focus, sel, state, flag, button, nitems;
    uint32_t total;
    field_t *fields;
    int nfields;
    rule_t *rules;
    int nrules;
} screen_t;

typedef struct {
    screen_t *s;
    int n;
    int stop, close_requested;  /* guarded by g_mu */
    char reply[256];
    int chain[64], depth;
} run_t;

static run_t *g_run;        /* the run playing now, NULL when none */
static char g_diag_path[2048];

static void free_run(run_t *r) {
    for (int i = 0; i < r->n; i++) {
        screen_t *s = &r->s[i];
        free(s->id); free(s->title); free(s->info);
        for (int j = 0; j < s->nfields; j++) { free(s->fields[j].text); free(s->fields[j].bytes); }
        for (int j = 0; j < s->nrules; j++) free(s->rules[j].target);
        free(s->fields); free(s->rules);
    }
    free(r->s);
    free(r);
}

/* number: decimal, 0x hex, or 'c' for the character's code */
static int parse_num(const char *a, uint32_t *v) {
    char *e;
    if (a[0] == '\'' && a[1] && a[2] == '\'') { *v = (unsigned char) a[1]; return 1; }
    if (!*a) return 0;
    *v = (uint32_t) strtoul(a, &e, 0);
    return *e == 0;
}

static int parse_key(const char *a, int *key) {
    uint32_t v;
    if (strcmp(a, "*") == 0) *key = -1;
    else if (strcmp(a, "esc") == 0) *key = 0xFFFC;
    else if (strcmp(a, "ok") == 0) *key = 0xFFFA;
    else if (strcmp(a, "cont") == 0) *key = 0xFFF9;
    else if (parse_num(a, &v)) *key = (int) (v & 0xFFFF);
    else return 0;
    return 1;
}

static unsigned char *parse_hex(const char *a, size_t *n) {
    unsigned char *b = malloc(strlen(a) / 2 + 1);
    int half = -1;
    *n = 0;
    for (; *a; a++) {
        if (isspace((unsigned char) *a)) continue;
        if (!isxdigit((unsigned char) *a)) { free(b); return NULL; }
        int d = isdigit((unsigned char) *a) ? *a - '0' : (tolower((unsigned char) *a) - 'a' + 10);
        if (half < 0) half = d;
        else { b[(*n)++] = (unsigned char) (half << 4 | d); half = -1; }
    }
    if (half >= 0) { free(b); return NULL; }
    return b;
}

static field_t *new_field(screen_t *s, char kind) {
    s->fields = realloc(s->fields, sizeof(field_t) * (size_t) (s->nfields + 1));
    field_t *f = &s->fields[s->nfields++];
    memset(f, 0, sizeof(*f));
    f->kind = kind;
    return f;
}

static run_t *load_package(JNIEnv *env, const char *dir) {
    char path[PATH_MAX];
    snprintf(path, sizeof(path), "%s%sscreens.txt", dir, dir[0] && dir[strlen(dir) - 1] == '/' ? "" : "/");
    FILE *f = fopen(path, "r");
    if (!f) {
        console(env, "no package file %s", path);
        return NULL;
    }
    run_t *r = calloc(1, sizeof(run_t));
    screen_t *s = NULL;
    char line[4096];
    int lineno = 0, bad = 0;
    while (!bad && fgets(line, sizeof(line), f)) {
        lineno++;
        size_t len = strlen(line);
        while (len && (line[len - 1] == '\n' || line[len - 1] == '\r' || line[len - 1] == ' ' || line[len - 1] == '\t'))
            line[--len] = 0;
        char *k = line;
        while (*k == ' ' || *k == '\t') k++;
        if (!*k || *k == '#') continue;
        char *a = k;
        while (*a && *a != ' ' && *a != '\t') a++;
        if (*a) { *a++ = 0; while (*a == ' ' || *a == '\t') a++; }
        uint32_t v = 0;
        if (strcmp(k, "screen") == 0) {
            if (!*a) { bad = 1; break; }
            r->s = realloc(r->s, sizeof(screen_t) * (size_t) (r->n + 1));
            s = &r->s[r->n++];
            memset(s, 0, sizeof(*s));
            s->id = strdup(a);
            s->title = strdup("");
            s->info = strdup("");
            s->count = -1;
            continue;
        }
        if (!s) { bad = 1; break; }
        if (strcmp(k, "title") == 0) { free(s->title); s->title = strdup(a); }
        else if (strcmp(k, "info") == 0) { free(s->info); s->info = strdup(a); }
        else if (strcmp(k, "str") == 0) new_field(s, 's')->text = strdup(a);
        else if (strcmp(k, "item") == 0) { new_field(s, 'i')->text = strdup(a); s->nitems++; }
        else if (strcmp(k, "float") == 0) new_field(s, 'f')->f = strtof(a, NULL);
        else if (strcmp(k, "blk") == 0 || strcmp(k, "raw") == 0) {
            field_t *fl = new_field(s, k[0] == 'b' ? 'k' : 'r');
            fl->bytes = parse_hex(a, &fl->n);
            if (!fl->bytes || (k[0] == 'b' && fl->n > 0xFFFF)) bad = 1;
        } else if (strcmp(k, "on") == 0) {
            char *t = a;
            while (*t && *t != ' ' && *t != '\t') t++;
            if (*t) { *t++ = 0; while (*t == ' ' || *t == '\t') t++; }
            int key;
            if (!*t || !parse_key(a, &key)) { bad = 1; break; }
            s->rules = realloc(s->rules, sizeof(rule_t) * (size_t) (s->nrules + 1));
            s->rules[s->nrules].key = key;
            s->rules[s->nrules].target = strdup(t);
            s->rules[s->nrules++].next = -1;
        } else if (!parse_num(a, &v)) {
            bad = 1;
        } else if (strcmp(k, "type") == 0) s->type = (int) v;
        else if (strcmp(k, "count") == 0) s->count = (int) v;
        else if (strcmp(k, "index") == 0) s->index = (int) v;
        else if (strcmp(k, "focus") == 0) s->focus = (int) v;
        else if (strcmp(k, "sel") == 0) s->sel = (int) v;
        else if (strcmp(k, "state") == 0) s->state = (int) v;
        else if (strcmp(k, "flag") == 0) s->flag = (int) v;
        else if (strcmp(k, "button") == 0) s->button = (int) v;
        else if (strcmp(k, "total") == 0) s->total = v;
        else if (strcmp(k, "u8") == 0) new_field(s, 'b')->num = v;
        else if (strcmp(k, "u16") == 0) new_field(s, 'w')->num = v;
        else if (strcmp(k, "u32") == 0) new_field(s, 'd')->num = v;
        else bad = 1;
    }
    fclose(f);
    for (int i = 0; !bad && i < r->n; i++) {
        for (int j = 0; j < r->s[i].nrules; j++) {
            rule_t *ru = &r->s[i].rules[j];
            if (strcmp(ru->target, "end") == 0) { ru->next = -2; continue; }
            for (int m = 0; m < r->n; m++)
                if (strcmp(r->s[m].id, ru->target) == 0) ru->next = m;
            if (ru->next < 0) {
                console(env, "%s: screen %s goes to unknown screen %s", path, r->s[i].id, ru->target);
                bad = 1;
                lineno = 0;
            }
        }
    }
    if (bad || r->n == 0) {
        if (lineno) console(env, "%s: bad line %d", path, lineno);
        free_run(r);
        return NULL;
    }
    return r;
}

/* text with ${WORD} replaced by the VCI's answer to WORD and ${reply} by the app's last reply text */
static char *expand(JNIEnv *env, run_t *r, const char *t) {
    size_t cap = strlen(t) + 256, n = 0;
    char *out = malloc(cap);
    while (*t) {
        const char *end;
        char ans[256];
        const char *add = t;
        size_t addn = 1;
        if (t[0] == '$' && t[1] == '{' && (end = strchr(t, '}')) != NULL) {
            char word[256];
            snprintf(word, sizeof(word), "%.*s", (int) (end - t - 2), t + 2);
            if (strcmp(word, "reply") == 0) snprintf(ans, sizeof(ans), "%s", r->reply);
            else if (vci_query(env, word, ans, sizeof(ans)) < 0) ans[0] = 0;
            add = ans;
            addn = strlen(ans);
            t = end + 1;
        } else if (t[0] == '\\' && t[1]) {
            add = t[1] == 'n' ? "\n" : t + 1;
            t += 2;
        } else {
            t++;
        }
        if (n + addn + 1 > cap) { cap = (n + addn + 1) * 2; out = realloc(out, cap); }
        memcpy(out + n, add, addn);
        n += addn;
    }
    out[n] = 0;
    return out;
}

typedef struct { char type; unsigned char *p; size_t n; } part_t;

static void add_part(part_t **parts, int *np, char type, const void *p, size_t n) {
    *parts = realloc(*parts, sizeof(part_t) * (size_t) (*np + 1));
    part_t *x = &(*parts)[(*np)++];
    x->type = type;
    x->p = malloc(n ? n : 1);
    memcpy(x->p, p, n);
    x->n = n;
}

/* an item line: its parts (split at '|', "\|" is a plain '|') as strings */
static void add_item_parts(JNIEnv *env, run_t *r, const char *t, part_t **parts, int *np) {
    char *part = malloc(strlen(t) + 1);
    size_t pn = 0;
    for (;; t++) {
        if (*t == '\\' && t[1]) {
            if (t[1] != '|') part[pn++] = '\\';
            part[pn++] = *++t;
            continue;
        }
        if (*t == '|' || !*t) {
            part[pn] = 0;
            char *x = expand(env, r, part);
            add_part(parts, np, 'S', x, strlen(x) + 1);
            free(x);
            pn = 0;
            if (!*t) break;
            continue;
        }
        part[pn++] = *t;
    }
    free(part);
}

/* fills the share buffer with screen s (or a bare end packet when s is NULL); 0 when the run is stopped */
static int fill_screen(JNIEnv *env, run_t *r, screen_t *s) {
    char *title = s ? expand(env, r, s->title) : strdup("");
    char *info = s ? expand(env, r, s->info) : strdup("");
    part_t *parts = NULL;
    int np = 0;
    for (int i = 0; s && i < s->nfields; i++) {
        field_t *f = &s->fields[i];
        unsigned char b[4];
        uint32_t u;
        char *x;
        switch (f->kind) {
        case 's': x = expand(env, r, f->text); add_part(&parts, &np, 'S', x, strlen(x) + 1); free(x); break;
        case 'i': add_item_parts(env, r, f->text, &parts, &np); break;
        case 'b': b[0] = (unsigned char) f->num; add_part(&parts, &np, 'C', b, 1); break;
        case 'w': put_be(b, f->num, 2); add_part(&parts, &np, 'W', b, 2); break;
        case 'd': put_be(b, f->num, 4); add_part(&parts, &np, 'D', b, 4); break;
        case 'f': memcpy(&u, &f->f, 4); put_be(b, u, 4); add_part(&parts, &np, 'F', b, 4); break;
        case 'k':
            x = malloc(f->n + 2);
            put_be((unsigned char *) x, (uint32_t) f->n, 2);
            memcpy(x + 2, f->bytes, f->n);
            add_part(&parts, &np, 'B', x, f->n + 2);
            free(x);
            break;
        case 'r': add_part(&parts, &np, 0, f->bytes, f->n); break;
        }
    }
    pthread_mutex_lock(&g_mu);
    int go = !r->stop;
    if (go) {
        share_reset();
        sh.autoinc = 0;
        sh.type = s ? s->type : 14;
        set_field(sh.title, title);
        set_field(sh.info, info);
        for (int i = 0; i < np; i++) {
            if (parts[i].type) body_add(parts[i].type, parts[i].p, parts[i].n);
            else body_put(parts[i].p, parts[i].n);
        }
        if (s) {
            sh.count = s->count >= 0 ? s->count : s->nitems;
            sh.index = s->index;
            sh.focus = s->focus;
            sh.sel = s->sel;
            sh.state = s->state;
            sh.flag = s->flag;
            sh.button = sh.mark = s->button;
            sh.total = s->total;
        }
    }
    pthread_mutex_unlock(&g_mu);
    for (int i = 0; i < np; i++) free(parts[i].p);
    free(parts);
    free(title);
    free(info);
    return go;
}

/* publishes the share buffer and waits for shareUnlock; the key the app wrote, or -1 when stopped */
static int show(JNIEnv *env, run_t *r) {
    pthread_mutex_lock(&g_mu);
    sh.locked = 1;
    pthread_mutex_unlock(&g_mu);
    call_export_void(env, "performDiagUpdateInMainThread");
    pthread_mutex_lock(&g_mu);
    while (sh.locked && !(r && r->stop)) pthread_cond_wait(&g_cv, &g_mu);
    int key = r && r->stop ? -1 : (sh.sel & 0xFFFF);
    if (r && key >= 0 && sh.restored_body) {
        size_t n = strnlen((const char *) sh.body, sh.len);
        snprintf(r->reply, sizeof(r->reply), "%.*s", (int) n, (const char *) sh.body);
    }
    pthread_mutex_unlock(&g_mu);
    return key;
}

static void update_diag_path(run_t *r, int cur, int next) {
    int p;
    for (p = 0; p < r->depth && r->chain[p] != next; p++) {}
    if (p < r->depth) r->depth = p;                 /* back to a screen on the way: cut the chain there */
    else if (r->depth < 64) r->chain[r->depth++] = cur;
    pthread_mutex_lock(&g_mu);
    g_diag_path[0] = 0;
    for (int i = 0; i < r->depth; i++) {
        size_t n = strlen(g_diag_path);
        snprintf(g_diag_path + n, sizeof(g_diag_path) - n, "%s%s", i ? "->" : "", r->s[r->chain[i]].title);
    }
    pthread_mutex_unlock(&g_mu);
}

static void *engine_main(void *arg) {
    run_t *r = arg;
    JNIEnv *env;
    JavaVMAttachArgs aa = {JNI_VERSION_1_6, "draronex-engine", NULL};
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, &aa) != JNI_OK) return NULL;
    int cur = 0;
    for (;;) {
        screen_t *s = &r->s[cur];
        if (!fill_screen(env, r, s)) break;
        int key = show(env, r);
        if (key < 0 || s->type == 14) break;
        int next = -1;
        for (int i = 0; i < s->nrules && next == -1; i++)
            if (s->rules[i].key == key || s->rules[i].key == -1) next = s->rules[i].next;
        if (next == -2) {
            if (fill_screen(env, r, NULL)) show(env, r);
            break;
        }
        if (next >= 0 && next != cur) {
            update_diag_path(r, cur, next);
            cur = next;
        }
    }
    pthread_mutex_lock(&g_mu);
    int closed = r->close_requested;
    if (g_run == r) g_run = NULL;
    pthread_mutex_unlock(&g_mu);
    if (closed) call_export_void(env, "onCloseDynamicLibraryComplete");
    free_run(r);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* stops the run playing now; with close set it calls onCloseDynamicLibraryComplete when done */
static int stop_run(int close) {
    pthread_mutex_lock(&g_mu);
    run_t *r = g_run;
    if (r) {
        r->stop = 1;
        r->close_requested = close;
        g_run = NULL;
        pthread_cond_broadcast(&g_cv);
    }
    pthread_mutex_unlock(&g_mu);
    return r != NULL;
}

static jboolean load(JNIEnv *env, jclass c, jstring jdir) {
    keep_class(env, c);
    char *dir = j_to_cstr(env, jdir);
    run_t *r = load_package(env, dir);
    free(dir);
    if (!r) return JNI_FALSE;
    stop_run(0);
    pthread_mutex_lock(&g_mu);
    g_diag_path[0] = 0;
    sh.locked = 0;
    g_run = r;
    pthread_mutex_unlock(&g_mu);
    pthread_t t;
    pthread_attr_t at;
    pthread_attr_init(&at);
    pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
    int err = pthread_create(&t, &at, engine_main, r);
    pthread_attr_destroy(&at);
    if (err) {
        pthread_mutex_lock(&g_mu);
        g_run = NULL;
        pthread_mutex_unlock(&g_mu);
        free_run(r);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_loadDynamicLibrary(JNIEnv *env, jclass c, jstring d) {
    return load(env, c, d);
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_loadDynamicLibraryX64(JNIEnv *env, jclass c, jstring d) {
    return load(env, c, d);
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_closeDynamicLibrary(JNIEnv *env, jclass c) {
    keep_class(env, c);
    if (!stop_run(1)) call_export_void(env, "onCloseDynamicLibraryComplete");
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_shareTerminate(JNIEnv *env, jclass c) {
    stop_run(0);
}

/* publishes the share buffer as it stands and waits for the app's key */
JNIEXPORT jint JNICALL Java_com_ralmezo_platform_MyExport_shareShow(JNIEnv *env, jclass c) {
    keep_class(env, c);
    return show(env, NULL);
}

JNIEXPORT jstring JNICALL Java_com_ralmezo_platform_MyExport_getDiagPath(JNIEnv *env, jclass c, jstring lang) {
    pthread_mutex_lock(&g_mu);
    jstring r = cstr_to_j(env, g_diag_path);
    pthread_mutex_unlock(&g_mu);
    return r;
}

/*
 * The package licence of com.draronex.diagnostic.dpack.v1.PackageTool. A licence is issued for a device
 * by the vendor, which this stand-in is not: it issues none and accepts none, so the licence check stays
 * in force and an install stops there.
 */
JNIEXPORT jboolean JNICALL Java_com_draronex_diagnostic_dpack_v1_PackageTool_GenerateLicense(JNIEnv *env, jclass c,
        jstring versionPath, jstring serialNo) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_draronex_diagnostic_dpack_v1_PackageTool_ValidateLicense(JNIEnv *env, jclass c,
        jstring versionPath, jstring serialNo) {
    return JNI_FALSE;
}
