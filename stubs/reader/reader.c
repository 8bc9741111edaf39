/*
 * Stand-in for the reader: the native library that Jni.java loads (libugrokitapi), which on a phone
 * drives the RFID reader through the audio jack. There is no reader here, so this library simulates
 * one. Its properties and the tags in its field come from a plain-text reader file named by the
 * environment variable UGI_READER_FILE (format in README.md), with plain defaults when it is unset.
 * What a reader does later (connection states, progress, results) is reported from the reader's own
 * thread through Jni's static callbacks, as the real driver does.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define REQUIRED_PROTOCOL 20
#define SUPPORTED_PROTOCOL 24

#define STATE_NOT_CONNECTED 0
#define STATE_HANDSHAKING 1
#define STATE_INCOMPATIBLE 3
#define STATE_CONNECTED 4

#define MAX_TAGS 64
#define MAX_BANK 64
#define MAX_FREQS 64
#define MAX_TONES 32

/* Tag access results, in UgiInventory.TagAccessReturnValues order. */
enum { TA_OK, TA_WRONG_PASSWORD, TA_PASSWORD_REQUIRED, TA_MEMORY_OVERRUN, TA_TAG_NOT_FOUND, TA_GENERAL_ERROR };

typedef struct {
    unsigned char bank[4][MAX_BANK]; /* reserved, EPC, TID, user */
    int len[4];
    int lock;                        /* lock bits written by lockUnlockTag */
} Tag;

typedef struct {
    int serial, hardwareType, hardwareRevision, protocol, maxSensitivity;
    long long internalId;
    int fwMajor, fwMinor, fwBuild;
    char hardwareName[64];
    double maxPower;
    int hasBattery, externalPower, charging, batteryPercent, batteryMinutes, batteryMillivolts, batteryMah;
    int region, regionSet, regionSettable, isReader, initialized;
    int volumeLevels, maxTones;
    int audioRate, audioSamplesPerBit;
    int numFreqs, freqs[MAX_FREQS];
    int numTags;
    Tag tags[MAX_TAGS];
} Reader;

static JavaVM *vm;
static jclass jniClass;
static pthread_t thread;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static int running;

static Reader reader;
static int state = -1; /* nothing reported yet */
static int wantOpen, plugged, haveFocus;
static int params[6] = {48000, 12, 0, 0, 0, 0};

/* Work the SDK hands the reader's thread; each is a flag or a callback object. */
static int openPending, closePending, plugPending;
static jobject autoConfigCb, testCb, tuneCb;
static int testCount;

/* Answers the main thread gives to per-step callbacks. */
static int answerSeq, cancelTuning;

static int debugByte, debugError, debugState, debugPacket, debugCommand, debugInventory, debugFirmware;
static int diag[18];

static int geiger[5];
static int foundItem[2 * MAX_TONES + 2], foundItemLen;
static int foundLast[2 * MAX_TONES + 2], foundLastLen;

static int tuned, tuning[2 * MAX_FREQS], numTuning;

/* ---------------------------------------------------------------------------------------------
 * Java helpers */

static JNIEnv *env_for_thread(void) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    }
    return env;
}

static void call_void(const char *name, const char *sig, ...) {
    JNIEnv *env = env_for_thread();
    jmethodID m = (*env)->GetStaticMethodID(env, jniClass, name, sig);
    va_list ap;
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, jniClass, m, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jboolean call_bool(const char *name, const char *sig, ...) {
    JNIEnv *env = env_for_thread();
    jmethodID m = (*env)->GetStaticMethodID(env, jniClass, name, sig);
    va_list ap;
    va_start(ap, sig);
    jboolean b = (*env)->CallStaticBooleanMethodV(env, jniClass, m, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        b = JNI_FALSE;
    }
    return b;
}

static void debug_log(int enabled, const char *fmt, ...) {
    if (!enabled) return;
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    JNIEnv *env = env_for_thread();
    jstring s = (*env)->NewStringUTF(env, buf);
    call_void("loggingCallback", "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
}

static jintArray int_array(JNIEnv *env, const int *vals, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, (const jint *) vals);
    return a;
}

static jbyteArray byte_array(JNIEnv *env, const unsigned char *vals, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) vals);
    return a;
}

static void keep_class(JNIEnv *env, jclass cls) {
    if (jniClass == NULL) {
        (*env)->GetJavaVM(env, &vm);
        jniClass = (*env)->NewGlobalRef(env, cls);
    }
}

static jobject keep(JNIEnv *env, jobject o) {
    return o != NULL ? (*env)->NewGlobalRef(env, o) : NULL;
}

static void drop(jobject o) {
    if (o != NULL) (*env_for_thread())->DeleteGlobalRef(env_for_thread(), o);
}

static void sleep_ms(int ms) {
    struct timespec ts = {ms / 1000, (ms % 1000) * 1000000L};
    nanosleep(&ts, NULL);
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Waits for the main thread to answer the callback just sent; gives up after two seconds. */
static void wait_answer(int seq) {
    pthread_mutex_lock(&lock);
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += 2;
    while (answerSeq < seq && running) {
        if (pthread_cond_timedwait(&wake, &lock, &until) != 0) break;
    }
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------------------------------------
 * The reader file */

static int hex_to_bytes(const char *hex, unsigned char *out, int max) {
    int n = 0;
    while (hex[0] && hex[1] && n < max) {
        unsigned int b;
        if (sscanf(hex, "%2x", &b) != 1) break;
        out[n++] = (unsigned char) b;
        hex += 2;
    }
    return n;
}

static void default_reader(Reader *r) {
    memset(r, 0, sizeof *r);
    r->serial = 1001;
    r->internalId = 4096001;
    r->fwMajor = 2; r->fwMinor = 4; r->fwBuild = 7;
    r->hardwareType = 5;
    strcpy(r->hardwareName, "Grokker");
    r->hardwareRevision = 3;
    r->protocol = SUPPORTED_PROTOCOL;
    r->maxPower = 30.0;
    r->maxSensitivity = -80;
    r->batteryPercent = 100;
    r->batteryMillivolts = 4100;
    r->region = 1;
    r->regionSet = 1;
    r->regionSettable = 1;
    r->isReader = 1;
    r->initialized = 1;
    r->volumeLevels = 4;
    r->maxTones = 10;
    static const int fcc[] = {902750, 915250, 927250};
    r->numFreqs = 3;
    memcpy(r->freqs, fcc, sizeof fcc);
}

/* Reads one tag line: EPC [tid=HEX] [user=HEX] [reserved=HEX]. */
static void parse_tag(Reader *r, char *v) {
    if (r->numTags >= MAX_TAGS) return;
    Tag *t = &r->tags[r->numTags];
    memset(t, 0, sizeof *t);
    char *tok = strtok(v, " \t");
    if (tok == NULL) return;
    t->len[1] = hex_to_bytes(tok, t->bank[1], MAX_BANK);
    while ((tok = strtok(NULL, " \t")) != NULL) {
        if (strncmp(tok, "tid=", 4) == 0) t->len[2] = hex_to_bytes(tok + 4, t->bank[2], MAX_BANK);
        else if (strncmp(tok, "user=", 5) == 0) t->len[3] = hex_to_bytes(tok + 5, t->bank[3], MAX_BANK);
        else if (strncmp(tok, "reserved=", 9) == 0) t->len[0] = hex_to_bytes(tok + 9, t->bank[0], MAX_BANK);
    }
    if (t->len[0] == 0) t->len[0] = 8; /* kill and access passwords, zero */
    r->numTags++;
}

static void load_reader(Reader *r) {
    default_reader(r);
    const char *path = getenv("UGI_READER_FILE");
    FILE *f = path != NULL ? fopen(path, "r") : NULL;
    if (f == NULL) return;
    char line[1024];
    while (fgets(line, sizeof line, f) != NULL) {
        char *hash = strchr(line, '#');
        if (hash) *hash = 0;
        char *eq = strchr(line, '=');
        if (eq == NULL) continue;
        *eq = 0;
        char key[64], *v = eq + 1;
        if (sscanf(line, "%63s", key) != 1) continue;
        while (*v == ' ' || *v == '\t') v++;
        v[strcspn(v, "\r\n")] = 0;
        if (!strcmp(key, "serial_number")) r->serial = atoi(v);
        else if (!strcmp(key, "internal_id")) r->internalId = atoll(v);
        else if (!strcmp(key, "firmware")) sscanf(v, "%d.%d.%d", &r->fwMajor, &r->fwMinor, &r->fwBuild);
        else if (!strcmp(key, "hardware_type")) r->hardwareType = atoi(v);
        else if (!strcmp(key, "hardware_name")) snprintf(r->hardwareName, sizeof r->hardwareName, "%s", v);
        else if (!strcmp(key, "hardware_revision")) r->hardwareRevision = atoi(v);
        else if (!strcmp(key, "protocol")) r->protocol = atoi(v);
        else if (!strcmp(key, "max_power")) r->maxPower = atof(v);
        else if (!strcmp(key, "max_sensitivity")) r->maxSensitivity = atoi(v);
        else if (!strcmp(key, "battery")) r->hasBattery = atoi(v);
        else if (!strcmp(key, "battery_percent")) r->batteryPercent = atoi(v);
        else if (!strcmp(key, "battery_minutes")) r->batteryMinutes = atoi(v);
        else if (!strcmp(key, "battery_millivolts")) r->batteryMillivolts = atoi(v);
        else if (!strcmp(key, "battery_mah")) r->batteryMah = atoi(v);
        else if (!strcmp(key, "charging")) r->charging = atoi(v);
        else if (!strcmp(key, "external_power")) r->externalPower = atoi(v);
        else if (!strcmp(key, "region")) r->region = atoi(v);
        else if (!strcmp(key, "region_set")) r->regionSet = atoi(v);
        else if (!strcmp(key, "region_settable")) r->regionSettable = atoi(v);
        else if (!strcmp(key, "loader")) r->isReader = !atoi(v);
        else if (!strcmp(key, "initialized")) r->initialized = atoi(v);
        else if (!strcmp(key, "volume_levels")) r->volumeLevels = atoi(v);
        else if (!strcmp(key, "max_tones")) r->maxTones = atoi(v) < MAX_TONES ? atoi(v) : MAX_TONES;
        else if (!strcmp(key, "audio")) sscanf(v, "%d/%d", &r->audioRate, &r->audioSamplesPerBit);
        else if (!strcmp(key, "frequencies")) {
            r->numFreqs = 0;
            for (char *p = strtok(v, ", "); p && r->numFreqs < MAX_FREQS; p = strtok(NULL, ", "))
                r->freqs[r->numFreqs++] = atoi(p);
        } else if (!strcmp(key, "tag")) parse_tag(r, v);
    }
    fclose(f);
}

/* The names of the region codes this reader's software knows. */
static const char *region_name(int code) {
    static const char *names[] = {"None", "FCC", "ETSI", "Japan", "Australia", "China"};
    return code >= 0 && code < 6 ? names[code] : "Unknown";
}

/* ---------------------------------------------------------------------------------------------
 * Connection */

static int connected(void) {
    return state == STATE_CONNECTED || state == STATE_INCOMPATIBLE;
}

static void set_state(int s) {
    if (s == state) return;
    state = s;
    debug_log(debugState, "CONNECTION STATE: %d", s);
    call_void("connectionStateCallback", "(I)V", s);
}

static void fill_params(int *vals, int rate, int spb) {
    memset(vals, 0, 10 * sizeof(int));
    vals[0] = spb;
    vals[1] = rate;
}

/* Tries audio settings until one handshakes with the reader; false when unplugged midway. */
static int auto_configure(JNIEnv *env) {
    static const int rates[] = {48000, 44100};
    static const int spbs[] = {8, 12, 16, 24, 36, 48};
    long long start = now_ms();
    int vals[10], configNum = 0, found = 0;
    for (int s = 0; s < 6 && !found; s++) {
        for (int r = 0; r < 2 && !found; r++) {
            configNum++;
            fill_params(vals, rates[r], spbs[s]);
            for (int step = 1; step <= 3; step++) {
                int in = call_bool("isPluggedIn", "(Z)Z", JNI_FALSE);
                call_void("openConnectionProgressCallback", "(Z[IIIILjava/lang/Object;)V", in,
                          int_array(env, vals, 10), configNum, step, 3, autoConfigCb);
                if (!in) return 0;
                sleep_ms(5);
            }
            found = reader.audioRate == 0 ||
                    (reader.audioRate == rates[r] && reader.audioSamplesPerBit == spbs[s]);
        }
    }
    if (found) {
        params[0] = vals[1];
        params[1] = vals[0];
    }
    call_void("openConnectionCallback", "(Z[IILjava/lang/Object;)V", found, int_array(env, vals, 10),
              (int) ((now_ms() - start) / 1000), autoConfigCb);
    drop(autoConfigCb);
    autoConfigCb = NULL;
    return 1;
}

static void stop_everything(int result);

/* Opens, or reopens after a plug change, as far as the jack allows. */
static void connect(JNIEnv *env) {
    if (!haveFocus) {
        call_void("requestAudioFocus", "()V");
        haveFocus = 1;
    }
    plugged = call_bool("isPluggedIn", "(Z)Z", JNI_FALSE);
    if (!plugged) {
        stop_everything(1);
        set_state(STATE_NOT_CONNECTED);
        return;
    }
    if (connected()) return;
    set_state(STATE_HANDSHAKING);
    load_reader(&reader);
    debug_log(debugByte, "BYTE PROTOCOL: %d samples/second, %d samples/bit", params[0], params[1]);
    if (autoConfigCb != NULL && !auto_configure(env)) {
        set_state(STATE_NOT_CONNECTED);
        return;
    }
    diag[4]++;
    diag[5]++;
    debug_log(debugPacket, "PACKET: %d sent, %d received", diag[4], diag[5]);
    if (reader.protocol < REQUIRED_PROTOCOL)
        debug_log(debugError, "ERROR: reader protocol %d is below %d", reader.protocol, REQUIRED_PROTOCOL);
    set_state(reader.protocol < REQUIRED_PROTOCOL ? STATE_INCOMPATIBLE : STATE_CONNECTED);
}

static void disconnect(void) {
    stop_everything(1);
    set_state(STATE_NOT_CONNECTED);
    if (haveFocus) {
        call_void("abandonAudioFocus", "()V");
        haveFocus = 0;
    }
}

/* ---------------------------------------------------------------------------------------------
 * Test connection and antenna tuning */

static void test_connection(JNIEnv *env, jobject cb, int tries) {
    int tookFocus = !haveFocus;
    if (tookFocus) call_void("requestAudioFocus", "()V");
    int in = call_bool("isPluggedIn", "(Z)Z", JNI_FALSE);
    if (!in) {
        call_void("testConnectionCallback", "(IIILjava/lang/Object;)V", 1, 0, 0, cb);
    } else {
        for (int stage = 0; stage <= 2; stage++) {
            call_void("testConnectionProgressCallback", "(IIILjava/lang/Object;)V", stage, 0, 0, cb);
            sleep_ms(5);
        }
        int ok = 0;
        for (int i = 0; i < tries && call_bool("isPluggedIn", "(Z)Z", JNI_FALSE); i++) {
            ok++;
            diag[4]++;
            diag[5]++;
        }
        call_void("testConnectionCallback", "(IIILjava/lang/Object;)V", ok == tries ? 0 : 2, ok, tries, cb);
    }
    if (tookFocus) call_void("abandonAudioFocus", "()V");
    (void) env;
}

/* Reflected power the simulated antenna shows at a frequency after tuning. */
static int reflected_power(int khz) {
    return -20 - (khz / 250) % 15;
}

static void tune_antenna(jobject cb) {
    int n = connected() ? reader.numFreqs : 0, done = 0;
    cancelTuning = 0;
    for (int i = 0; i < n && !cancelTuning && connected(); i++) {
        int seq = answerSeq + 1;
        tuning[2 * i] = reader.freqs[i];
        tuning[2 * i + 1] = reflected_power(reader.freqs[i]);
        call_void("tuneOneFrequencyCallback", "(IIIILjava/lang/Object;)V", reader.freqs[i],
                  tuning[2 * i + 1], i + 1, n, cb);
        wait_answer(seq);
        done = i + 1;
    }
    int success = n > 0 && done == n && !cancelTuning;
    if (success) {
        tuned = 1;
        numTuning = n;
    }
    call_void("tuneCompletedCallback", "(ZLjava/lang/Object;)V", success, cb);
}

/* ---------------------------------------------------------------------------------------------
 * The reader's thread */

static void stop_everything(int result) {
    (void) result;
}

static void *reader_thread(void *arg) {
    (void) arg;
    JNIEnv *env = env_for_thread();
    pthread_mutex_lock(&lock);
    while (running) {
        if (closePending) {
            closePending = 0;
            pthread_mutex_unlock(&lock);
            disconnect();
            pthread_mutex_lock(&lock);
        } else if (openPending || plugPending) {
            openPending = plugPending = 0;
            pthread_mutex_unlock(&lock);
            if (wantOpen) connect(env);
            pthread_mutex_lock(&lock);
        } else if (testCb != NULL) {
            jobject cb = testCb;
            testCb = NULL;
            pthread_mutex_unlock(&lock);
            test_connection(env, cb, testCount);
            drop(cb);
            pthread_mutex_lock(&lock);
        } else if (tuneCb != NULL) {
            jobject cb = tuneCb;
            tuneCb = NULL;
            pthread_mutex_unlock(&lock);
            tune_antenna(cb);
            drop(cb);
            pthread_mutex_lock(&lock);
        } else {
            pthread_cond_wait(&wake, &lock);
        }
    }
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void poke(void) {
    pthread_cond_broadcast(&wake);
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_nordalio_api_Jni_##name

JNI(void, ByteProtocolInit)(JNIEnv *env, jclass cls) {
    keep_class(env, cls);
    pthread_mutex_lock(&lock);
    if (!running) {
        running = 1;
        state = -1;
        wantOpen = haveFocus = 0;
        load_reader(&reader);
        pthread_create(&thread, NULL, reader_thread, NULL);
    }
    pthread_mutex_unlock(&lock);
}

JNI(void, ByteProtocolExit)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    int wasRunning = running;
    running = 0;
    poke();
    pthread_mutex_unlock(&lock);
    if (wasRunning) pthread_join(thread, NULL);
}

JNI(jint, GetRequiredProtocolVersion)(JNIEnv *env, jclass cls) { (void) env; (void) cls; return REQUIRED_PROTOCOL; }
JNI(jint, GetSupportedProtocolVersion)(JNIEnv *env, jclass cls) { (void) env; (void) cls; return SUPPORTED_PROTOCOL; }

JNI(void, ByteProtocolSetDebug)(JNIEnv *env, jclass cls, jboolean b) { (void) env; (void) cls; debugByte = b; }
JNI(void, ByteProtocolSetErrorDebug)(JNIEnv *env, jclass cls, jboolean b) { (void) env; (void) cls; debugError = b; }
JNI(void, ByteProtocolSetStateDebug)(JNIEnv *env, jclass cls, jboolean b) { (void) env; (void) cls; debugState = b; }
JNI(void, PacketProtocolSetDebug)(JNIEnv *env, jclass cls, jboolean b) { (void) env; (void) cls; debugPacket = b; }
JNI(void, CommandSetDebug)(JNIEnv *env, jclass cls, jboolean b) { (void) env; (void) cls; debugCommand = b; }
JNI(void, InventorySetDebug)(JNIEnv *env, jclass cls, jboolean b) { (void) env; (void) cls; debugInventory = b; }
JNI(void, FirmwareSetDebug)(JNIEnv *env, jclass cls, jboolean b) { (void) env; (void) cls; debugFirmware = b; }

JNI(jintArray, ByteProtocolGetConfigurationParams)(JNIEnv *env, jclass cls) {
    (void) cls;
    return int_array(env, params, 6);
}

JNI(void, ByteProtocolHelperHandleReaderConnected)(JNIEnv *env, jclass cls, jboolean in) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    (void) in; /* the reader thread asks Jni.isPluggedIn itself */
    plugPending = 1;
    poke();
    pthread_mutex_unlock(&lock);
}

JNI(void, CommandOpenConnection)(JNIEnv *env, jclass cls, jboolean resuming, jint samplesPerBit, jint sampleRate,
                                 jint avg1, jint avg2, jint debugType, jint debugCount, jint nIn, jint inSize,
                                 jint nOut, jint outSize, jobject cb) {
    keep_class(env, cls);
    (void) nIn; (void) inSize; (void) nOut; (void) outSize;
    pthread_mutex_lock(&lock);
    if (!resuming) {
        params[0] = sampleRate;
        params[1] = samplesPerBit;
        params[2] = avg1;
        params[3] = avg2;
        params[4] = debugType;
        params[5] = debugCount;
    }
    if (cb != NULL) {
        drop(autoConfigCb);
        autoConfigCb = keep(env, cb);
    }
    wantOpen = 1;
    openPending = 1;
    poke();
    pthread_mutex_unlock(&lock);
    debug_log(debugCommand, "COMMAND: open connection%s", resuming ? " (resuming)" : "");
}

JNI(void, CommandCloseConnection)(JNIEnv *env, jclass cls, jboolean pressureWave) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    wantOpen = 0;
    closePending = 1;
    poke();
    pthread_mutex_unlock(&lock);
    debug_log(debugCommand, "COMMAND: close connection%s", pressureWave ? " (pausing)" : "");
}

JNI(void, CommandTestConnection)(JNIEnv *env, jclass cls, jint samplesPerBit, jint sampleRate, jint avg1, jint avg2,
                                 jint debugType, jint debugCount, jint nIn, jint inSize, jint nOut, jint outSize,
                                 jint numTest, jobject cb) {
    keep_class(env, cls);
    (void) samplesPerBit; (void) sampleRate; (void) avg1; (void) avg2; (void) debugType; (void) debugCount; (void) nIn; (void) inSize; (void) nOut; (void) outSize;
    pthread_mutex_lock(&lock);
    drop(testCb);
    testCb = keep(env, cb);
    testCount = numTest;
    poke();
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------------------------------------
 * Reader information */

#define READER_INT(name, expr) \
    JNI(jint, name)(JNIEnv *env, jclass cls) { (void) env; (void) cls; return connected() ? (expr) : 0; }
#define READER_BOOL(name, expr) \
    JNI(jboolean, name)(JNIEnv *env, jclass cls) { (void) env; (void) cls; return connected() && (expr); }

READER_INT(GetSoftwareVersionMajor, reader.fwMajor)
READER_INT(GetSoftwareVersionMinor, reader.fwMinor)
READER_INT(GetSoftwareVersionBuild, reader.fwBuild)
READER_INT(GetReaderHardwareType, reader.hardwareType)
READER_INT(GetReaderHardwareRevision, reader.hardwareRevision)
READER_INT(GetReaderSerialNumber, reader.serial)
READER_INT(GetReaderProtocolVersion, reader.protocol)
READER_INT(GetMaxSensitivity, reader.maxSensitivity)
READER_INT(GetBatteryCapacitymAh, reader.hasBattery ? reader.batteryMah : 0)
READER_INT(GetBatteryCapacity, reader.hasBattery ? reader.batteryPercent : 0)
READER_INT(GetRegionIndex, reader.region)
READER_INT(GetNumVolumeLevels, reader.volumeLevels)
READER_INT(GetMaxTonesInSound, reader.maxTones)
READER_BOOL(GetSoftwareIsReader, reader.isReader)
READER_BOOL(GetHasBattery, reader.hasBattery)
READER_BOOL(GetHasExternalPower, reader.externalPower)
READER_BOOL(GetDeviceInitializedSuccessfully, reader.initialized)
READER_BOOL(CommandUserCanSetRegion, reader.regionSettable)
READER_BOOL(CommandUserMustSetRegion, reader.regionSettable && !reader.regionSet)

JNI(jlong, GetReaderInternalId)(JNIEnv *env, jclass cls) { (void) env; (void) cls; return connected() ? reader.internalId : 0; }
JNI(jdouble, GetMaxPower)(JNIEnv *env, jclass cls) { (void) env; (void) cls; return connected() ? reader.maxPower : 0; }

JNI(jstring, GetReaderHardwareTypeName)(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, connected() ? reader.hardwareName : "");
}

JNI(jstring, GetRegionName)(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, connected() ? region_name(reader.region) : "");
}

/* The build time of this library, as "MMM d yyyy HH:mm:ss". */
JNI(jstring, GetCompileDateTime)(JNIEnv *env, jclass cls) {
    (void) cls;
    char month[4], buf[32];
    int day, year;
    sscanf(__DATE__, "%3s %d %d", month, &day, &year);
    snprintf(buf, sizeof buf, "%s %d %d %s", month, day, year, __TIME__);
    return (*env)->NewStringUTF(env, buf);
}

JNI(jintArray, GetDiagnosticData)(JNIEnv *env, jclass cls, jboolean reset) {
    (void) cls;
    if (!connected()) return NULL;
    diag[0] = 65536 * params[0] / (params[0] ? params[0] : 1);
    diag[1] = diag[4] * 16;
    diag[2] = diag[5] * 16;
    jintArray a = int_array(env, diag, 18);
    if (reset) memset(diag, 0, sizeof diag);
    return a;
}

JNI(jintArray, GetBatteryInfo)(JNIEnv *env, jclass cls) {
    (void) cls;
    if (!connected() || !reader.hasBattery) return NULL;
    int vals[6] = {reader.batteryPercent > 5, reader.externalPower, reader.charging, reader.batteryMinutes,
                   reader.batteryPercent, reader.batteryMillivolts};
    return int_array(env, vals, 6);
}

/* ---------------------------------------------------------------------------------------------
 * Sounds */

JNI(void, CommandSetGeigerCounterSound)(JNIEnv *env, jclass cls, jint frequency, jint durationMsec, jdouble clickRate,
                                        jint maxClicksPerSecond, jint historyDepthMsec) {
    (void) env; (void) cls;
    if (!connected()) return;
    geiger[0] = frequency;
    geiger[1] = durationMsec;
    geiger[2] = (int) clickRate;
    geiger[3] = maxClicksPerSecond;
    geiger[4] = historyDepthMsec;
}

JNI(jdoubleArray, CommandGetGeigerCounterSound)(JNIEnv *env, jclass cls) {
    (void) cls;
    if (!connected()) return NULL;
    jdouble vals[5];
    for (int i = 0; i < 5; i++) vals[i] = geiger[i];
    jdoubleArray a = (*env)->NewDoubleArray(env, 5);
    (*env)->SetDoubleArrayRegion(env, a, 0, 5, vals);
    return a;
}

/* Keeps the tones up to the terminator, at most the reader's maximum. */
static void set_tones(JNIEnv *env, jintArray tones, int *dest, int *len) {
    if (!connected()) return;
    int n = (*env)->GetArrayLength(env, tones);
    jint *t = (*env)->GetIntArrayElements(env, tones, NULL);
    *len = 0;
    for (int i = 0; i + 1 < n && *len < 2 * reader.maxTones && (t[i] || t[i + 1]); i += 2) {
        dest[(*len)++] = t[i];
        dest[(*len)++] = t[i + 1];
    }
    (*env)->ReleaseIntArrayElements(env, tones, t, JNI_ABORT);
}

static jintArray get_tones(JNIEnv *env, const int *src, int len) {
    return int_array(env, src, connected() ? len : 0);
}

JNI(void, CommandSetFoundItemSound)(JNIEnv *env, jclass cls, jintArray tones) { (void) cls; set_tones(env, tones, foundItem, &foundItemLen); }
JNI(jintArray, CommandGetFoundItemSound)(JNIEnv *env, jclass cls) { (void) cls; return get_tones(env, foundItem, foundItemLen); }
JNI(void, CommandSetFoundLastItemSound)(JNIEnv *env, jclass cls, jintArray tones) { (void) cls; set_tones(env, tones, foundLast, &foundLastLen); }
JNI(jintArray, CommandGetFoundLastItemSound)(JNIEnv *env, jclass cls) { (void) cls; return get_tones(env, foundLast, foundLastLen); }

/* ---------------------------------------------------------------------------------------------
 * Regions and antenna tuning */

/* values: region, revision, band, max time per frequency, min ms per round, LBT default, LBT override,
 * LBT ms, LBT threshold, max power, number of frequencies, then the frequencies in kHz. */
static int region_values_valid(JNIEnv *env, jintArray values) {
    int n = (*env)->GetArrayLength(env, values);
    if (n < 11) return 0;
    jint *v = (*env)->GetIntArrayElements(env, values, NULL);
    int ok = v[0] > 0 && v[9] > 0 && v[10] > 0 && v[10] <= MAX_FREQS && n == 11 + v[10];
    for (int i = 0; ok && i < v[10]; i++) ok = v[11 + i] >= 840000 && v[11 + i] <= 960000;
    (*env)->ReleaseIntArrayElements(env, values, v, JNI_ABORT);
    return ok;
}

JNI(jboolean, ValidateRegionEntry)(JNIEnv *env, jclass cls, jintArray values, jstring name) {
    (void) cls;
    return name != NULL && (*env)->GetStringUTFLength(env, name) > 0 && region_values_valid(env, values);
}

JNI(jboolean, CommandSetRegion)(JNIEnv *env, jclass cls, jintArray values) {
    (void) cls;
    if (!connected() || !reader.regionSettable || !region_values_valid(env, values)) return JNI_FALSE;
    jint *v = (*env)->GetIntArrayElements(env, values, NULL);
    reader.region = v[0];
    reader.maxPower = v[9] < reader.maxPower ? v[9] : reader.maxPower;
    reader.numFreqs = v[10];
    for (int i = 0; i < v[10]; i++) reader.freqs[i] = v[11 + i];
    (*env)->ReleaseIntArrayElements(env, values, v, JNI_ABORT);
    tuned = 0;
    debug_log(debugCommand, "COMMAND: set region %d", reader.region);
    return JNI_TRUE;
}

JNI(jboolean, CommandProvisionSetUserHasSetRegion)(JNIEnv *env, jclass cls, jboolean haveSet) {
    (void) env; (void) cls;
    if (!connected() || !reader.regionSettable) return JNI_FALSE;
    reader.regionSet = haveSet;
    return JNI_TRUE;
}

JNI(void, CommandTuneAntenna)(JNIEnv *env, jclass cls, jobject cb) {
    keep_class(env, cls);
    pthread_mutex_lock(&lock);
    drop(tuneCb);
    tuneCb = keep(env, cb);
    poke();
    pthread_mutex_unlock(&lock);
}

JNI(void, SetCancelTuning)(JNIEnv *env, jclass cls, jboolean cancel) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    cancelTuning = cancel;
    answerSeq++;
    poke();
    pthread_mutex_unlock(&lock);
}

/* Frequency and reflected power for each tuned frequency; null before tuning. */
JNI(jintArray, CommandGetAntennaTuning)(JNIEnv *env, jclass cls) {
    (void) cls;
    return connected() && tuned ? int_array(env, tuning, 2 * numTuning) : NULL;
}

/* ---------------------------------------------------------------------------------------------
 * EPC utilities. The reader's own EPCs are GID-96 with this general manager number. */

#define OWN_MANAGER 0x0A1D0Au

static unsigned long long gid_field(const unsigned char *b, int bitStart, int bits) {
    unsigned long long v = 0;
    for (int i = 0; i < bits; i++) {
        int bit = bitStart + i;
        v = (v << 1) | ((b[bit / 8] >> (7 - bit % 8)) & 1);
    }
    return v;
}

static jbyteArray to_bytes(JNIEnv *env, jbyteArray a, unsigned char *out, int *n) {
    *n = a != NULL ? (*env)->GetArrayLength(env, a) : 0;
    if (*n > MAX_BANK) *n = MAX_BANK;
    if (*n) (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *) out);
    return a;
}

static void put_bits(unsigned char *b, int bitStart, int bits, unsigned long long v) {
    for (int i = 0; i < bits; i++) {
        int bit = bitStart + i;
        if ((v >> (bits - 1 - i)) & 1) b[bit / 8] |= 0x80 >> (bit % 8);
    }
}

/* A fresh GID-96 EPC: header 0x35, the reader's manager number, object class 1, a new serial. */
JNI(jbyteArray, UtilGetNewNordaLioEpc)(JNIEnv *env, jclass cls) {
    (void) cls;
    static unsigned int counter;
    unsigned char b[12] = {0x35};
    put_bits(b, 8, 28, OWN_MANAGER);
    put_bits(b, 36, 24, 1);
    put_bits(b, 60, 36, ((unsigned long long) now_ms() << 8) | (counter++ & 0xff));
    return byte_array(env, b, 12);
}

JNI(jboolean, UtilIsNordaLioEpc)(JNIEnv *env, jclass cls, jbyteArray epc) {
    (void) cls;
    unsigned char b[MAX_BANK];
    int n;
    to_bytes(env, epc, b, &n);
    return n == 12 && b[0] == 0x35 && gid_field(b, 8, 28) == OWN_MANAGER;
}

/* An unprogrammed tag carries a TID-shaped EPC: class E2, then the chip maker's designer ID. */
JNI(jstring, UtilEpcGetManufacturerNameIfUnprogrammed)(JNIEnv *env, jclass cls, jbyteArray epc) {
    (void) cls;
    unsigned char b[MAX_BANK];
    int n;
    to_bytes(env, epc, b, &n);
    if (n < 4 || b[0] != 0xE2) return NULL;
    int mdid = (int) gid_field(b, 11, 9);
    const char *name = mdid == 0x001 ? "Impinj" : mdid == 0x003 ? "Alien Technology" : mdid == 0x006 ? "NXP" : NULL;
    return name != NULL ? (*env)->NewStringUTF(env, name) : NULL;
}

JNI(jstring, UtilEpcToTagUri)(JNIEnv *env, jclass cls, jbyteArray epc) {
    (void) cls;
    unsigned char b[MAX_BANK];
    int n;
    char uri[160];
    to_bytes(env, epc, b, &n);
    if (n == 12 && b[0] == 0x35) {
        snprintf(uri, sizeof uri, "urn:epc:tag:gid-96:%llu.%llu.%llu", gid_field(b, 8, 28), gid_field(b, 36, 24),
                 gid_field(b, 60, 36));
    } else {
        int len = snprintf(uri, sizeof uri, "urn:epc:raw:%d.x", n * 8);
        for (int i = 0; i < n && len < (int) sizeof uri - 3; i++) len += snprintf(uri + len, sizeof uri - len, "%02X", b[i]);
    }
    return (*env)->NewStringUTF(env, uri);
}
