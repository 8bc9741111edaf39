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
static int wantOpen, haveFocus;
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

/* A firmware update being installed, and whether one was installed since the SDK started. */
static jobject updateCb;
static int installing, cancelUpdate, updateLen, newFw[3], newProtocol, installed;

/* Whether the SDK set the region, and the user-has-set flag, since it started. */
static int regionKept, regionSetKept;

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

static void to_bytes(JNIEnv *env, jbyteArray a, unsigned char *out, int *n) {
    *n = a != NULL ? (*env)->GetArrayLength(env, a) : 0;
    if (*n > MAX_BANK) *n = MAX_BANK;
    if (*n) (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *) out);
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

static void poke(void) {
    pthread_cond_broadcast(&wake);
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
static void install(jobject cb);

/* Opens, or reopens after a plug change, as far as the jack allows. */
static void connect(JNIEnv *env) {
    if (!haveFocus) {
        call_void("requestAudioFocus", "()V");
        haveFocus = 1;
    }
    if (!call_bool("isPluggedIn", "(Z)Z", JNI_FALSE)) {
        stop_everything(1);
        set_state(STATE_NOT_CONNECTED);
        return;
    }
    if (connected()) return;
    set_state(STATE_HANDSHAKING);
    Reader was = reader;
    load_reader(&reader);
    if (installed) { /* the firmware installed earlier stays */
        reader.fwMajor = was.fwMajor;
        reader.fwMinor = was.fwMinor;
        reader.fwBuild = was.fwBuild;
        reader.protocol = was.protocol;
        reader.isReader = 1;
    }
    if (regionKept) { /* so does the region set earlier */
        reader.region = was.region;
        reader.maxPower = was.maxPower;
        reader.numFreqs = was.numFreqs;
        memcpy(reader.freqs, was.freqs, sizeof reader.freqs);
    }
    if (regionSetKept) reader.regionSet = was.regionSet;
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

static void test_connection(jobject cb) {
    int tries = testCount;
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
 * Inventory. The tags' memory lives here for as long as the library is initialised: the reader
 * file says which tags are in the field each round, and what the SDK writes stays written. */

typedef struct {
    unsigned char fileEpc[MAX_BANK];
    int fileEpcLen, present;
    Tag tag;
} FieldTag;

static FieldTag field[MAX_TAGS];
static int numField;

/* Indices of the configuration array that Jni.rfidConfigurationToArray writes. */
enum { C_MIN_TID = 14, C_MAX_TID, C_MIN_USER, C_MAX_USER, C_MIN_RESERVED, C_MAX_RESERVED, C_CONTINUAL = 20,
       C_RSSI, C_DETAILED, C_SUBSEQUENT, C_HISTORY_MS = 26, C_HISTORY_DEPTH, C_MASK_BITS, C_SELECT_OFFSET,
       C_SELECT_BANK, C_DETAILED_READS, C_DETAILED_BANK1, C_DETAILED_OFFSET1, C_DETAILED_BANK2,
       C_DETAILED_OFFSET2, C_MASK = 36, C_MAX_ROUNDS = 13 };

#define MAX_HISTORY 64
#define MAX_CONFIG (C_MASK + MAX_BANK)

typedef struct {
    int reported, filtered, visible, missed, totalReads;
    long long firstMs, lastMs;
    int history[MAX_HISTORY];
} Seen;

/* One tag access waiting for the next round. */
typedef struct {
    int kind, bank, offset, count, password, extra;
    unsigned char epc[MAX_BANK], data[MAX_BANK];
    int epcLen, dataLen;
    double power, min, max;
} Access;

enum { A_READ, A_WRITE, A_PROGRAM, A_LOCK, A_CUSTOM, A_POWER };

#define MAX_ACCESS 32

static struct {
    long long handle;
    int active, paused, rounds;
    int startPending, pausePending, stopPending;
    jobject cb;
    double config[MAX_CONFIG];
    int configLen;
    unsigned char list[MAX_TAGS][MAX_BANK];
    int listLen[MAX_TAGS], listCount, listIsIgnore, wantsHistory;
    long long nextRoundMs, nextHistoryMs;
    Seen seen[MAX_TAGS];
    Access access[MAX_ACCESS];
    int numAccess;
    double power;
} inv;

static long long nextHandle = 1;

static void load_field(void) {
    Reader *r = malloc(sizeof *r);
    load_reader(r);
    for (int i = 0; i < numField; i++) field[i].present = 0;
    for (int t = 0; t < r->numTags; t++) {
        Tag *ft = &r->tags[t];
        int i;
        for (i = 0; i < numField; i++) {
            if (field[i].fileEpcLen == ft->len[1] && !memcmp(field[i].fileEpc, ft->bank[1], ft->len[1])) break;
        }
        if (i == numField) {
            if (numField == MAX_TAGS) continue;
            numField++;
            field[i].fileEpcLen = ft->len[1];
            memcpy(field[i].fileEpc, ft->bank[1], ft->len[1]);
            field[i].tag = *ft;
        }
        field[i].present = 1;
    }
    free(r);
}

static int find_in_field(const unsigned char *epc, int len) {
    for (int i = 0; i < numField; i++) {
        Tag *t = &field[i].tag;
        if (field[i].present && t->len[1] == len && !memcmp(t->bank[1], epc, len)) return i;
    }
    return -1;
}

static unsigned int word_at(const Tag *t, int bank, int wordOffset) {
    int b = bank & 3, o = 2 * wordOffset;
    return o + 1 < t->len[b] ? (unsigned int) (t->bank[b][o] << 8 | t->bank[b][o + 1]) : 0;
}

static unsigned int password_at(const Tag *t, int offset) {
    return t->len[0] >= offset + 4 ? (unsigned int) t->bank[0][offset] << 24 | t->bank[0][offset + 1] << 16 |
                                     t->bank[0][offset + 2] << 8 | t->bank[0][offset + 3] : 0;
}

/* Whether the tag's memory matches the configuration's select mask. */
static int selected(const Tag *t) {
    int bits = (int) inv.config[C_MASK_BITS], offset = (int) inv.config[C_SELECT_OFFSET];
    int bank = (int) inv.config[C_SELECT_BANK] & 3;
    for (int i = 0; i < bits; i++) {
        int bit = offset + i;
        if (bit / 8 >= t->len[bank]) return 0;
        int want = ((unsigned char) (signed char) inv.config[C_MASK + i / 8] >> (7 - i % 8)) & 1;
        if (((t->bank[bank][bit / 8] >> (7 - bit % 8)) & 1) != want) return 0;
    }
    return 1;
}

static int listed(const Tag *t) {
    if (inv.listCount == 0) return 1;
    int found = 0;
    for (int i = 0; i < inv.listCount && !found; i++)
        found = inv.listLen[i] == t->len[1] && !memcmp(inv.list[i], t->bank[1], t->len[1]);
    return inv.listIsIgnore ? !found : found;
}

/* The bank bytes the configuration asks for, or null. */
static jbyteArray bank_bytes(JNIEnv *env, const Tag *t, int bank, int minIdx) {
    int min = (int) inv.config[minIdx], max = (int) inv.config[minIdx + 1];
    if (max <= 0 || t->len[bank] < min) return NULL;
    return byte_array(env, t->bank[bank], t->len[bank] < max ? t->len[bank] : max);
}

static double rssi(const Tag *t, int q) {
    int h = 0;
    for (int i = 0; i < t->len[1]; i++) h = h * 31 + t->bank[1][i];
    return -40.0 - ((h >> (q * 4)) & 15) - (inv.rounds % 3) * 0.5;
}

static void report(JNIEnv *env, int i, int firstRead, int visibilityChanged, int reads) {
    Tag *t = &field[i].tag;
    Seen *s = &inv.seen[i];
    int depth = (int) inv.config[C_HISTORY_DEPTH];
    int wantRssi = inv.config[C_RSSI] != 0;
    jintArray history = NULL;
    if (depth > 0) history = int_array(env, s->history, depth < MAX_HISTORY ? depth : MAX_HISTORY);
    jobjectArray detailed = NULL;
    if (inv.config[C_DETAILED] != 0 && reads > 0) {
        for (int r = 0; r < reads; r++) {
            jmethodID m = (*env)->GetStaticMethodID(env, jniClass, "newDetailedPerReadData",
                                                    "(JIDDII)Lcom/nordalio/api/UgiInventory$DetailedPerReadData;");
            jobject d = (*env)->CallStaticObjectMethod(env, jniClass, m, (jlong) s->lastMs,
                    reader.freqs[(inv.rounds + r) % (reader.numFreqs ? reader.numFreqs : 1)], rssi(t, 0), rssi(t, 1),
                    (jint) word_at(t, (int) inv.config[C_DETAILED_BANK1], (int) inv.config[C_DETAILED_OFFSET1]),
                    (jint) word_at(t, (int) inv.config[C_DETAILED_BANK2], (int) inv.config[C_DETAILED_OFFSET2]));
            if (detailed == NULL) detailed = (*env)->NewObjectArray(env, reads, (*env)->GetObjectClass(env, d), NULL);
            (*env)->SetObjectArrayElement(env, detailed, r, d);
        }
    }
    call_void("tagChangedCallback",
              "(ZZI[B[B[B[BJIJDDZ[I[Lcom/nordalio/api/UgiInventory$DetailedPerReadData;Ljava/lang/Object;)V",
              firstRead, visibilityChanged, reads, byte_array(env, t->bank[1], t->len[1]),
              bank_bytes(env, t, 2, C_MIN_TID), bank_bytes(env, t, 3, C_MIN_USER),
              bank_bytes(env, t, 0, C_MIN_RESERVED), (jlong) s->firstMs, s->totalReads, (jlong) s->lastMs,
              wantRssi ? rssi(t, 0) : 0.0, wantRssi ? rssi(t, 1) : 0.0, s->visible, history, detailed, inv.cb);
    (*env)->DeleteLocalRef(env, history);
    (*env)->DeleteLocalRef(env, detailed);
}

static void do_access(JNIEnv *env, Access *a);

static void inventory_round(JNIEnv *env) {
    load_field();
    long long now = now_ms();
    for (int i = 0; i < numField; i++) {
        Tag *t = &field[i].tag;
        Seen *s = &inv.seen[i];
        int reads = field[i].present && selected(t) && listed(t) && !s->filtered ? 1 : 0;
        memmove(s->history + 1, s->history, (MAX_HISTORY - 1) * sizeof(int));
        s->history[0] = reads;
        if (reads) {
            s->missed = 0;
            s->totalReads += reads;
            s->lastMs = now;
            diag[13]++;
            if (!s->reported) {
                jbyteArray epc = byte_array(env, t->bank[1], t->len[1]);
                if (call_bool("filterLowLevelCallback", "([BLjava/lang/Object;)Z", epc, inv.cb)) {
                    s->filtered = 1;
                    continue;
                }
                s->reported = s->visible = 1;
                s->firstMs = now;
                diag[14]++;
                report(env, i, 1, 1, reads);
            } else if (!s->visible) {
                s->visible = 1;
                report(env, i, 0, 1, reads);
            } else if (inv.config[C_SUBSEQUENT] != 0) {
                report(env, i, 0, 0, reads);
            }
        } else if (s->reported && s->visible && ++s->missed >= 2) {
            s->visible = 0;
            diag[15]++;
            report(env, i, 0, 1, 0);
        }
    }
    inv.rounds++;
    diag[12]++;
    debug_log(debugInventory, "INVENTORY: round %d", inv.rounds);
    int historyMs = (int) inv.config[C_HISTORY_MS];
    if (inv.wantsHistory && historyMs > 0 && now >= inv.nextHistoryMs) {
        int visible = 0;
        for (int i = 0; i < numField; i++) visible += inv.seen[i].visible;
        call_void("historyCallback", "(ILjava/lang/Object;)V", visible, inv.cb);
        inv.nextHistoryMs = now + historyMs;
    }
}

/* Ends the inventory: the stop, then the release that hands the round count back. */
static void finish_inventory(int result) {
    inv.active = inv.paused = 0;
    inv.stopPending = 0;
    call_void("stateCallback", "(ZILjava/lang/Object;)V", JNI_FALSE, result, inv.cb);
    call_void("releaseStateCallback", "(JJIJLjava/lang/Object;)V", (jlong) 0, (jlong) inv.handle, inv.rounds,
              (jlong) 0, inv.cb);
    debug_log(debugInventory, "INVENTORY: stopped after %d rounds", inv.rounds);
}

/* One step of the inventory on the reader's thread; returns when the next one is due. */
static long long inventory_step(JNIEnv *env) {
    if (!inv.active) return 0;
    if (inv.startPending) {
        inv.startPending = 0;
        call_void("stateCallback", "(ZILjava/lang/Object;)V", JNI_TRUE, 0, inv.cb);
    }
    if (inv.stopPending) {
        finish_inventory(0);
        return 0;
    }
    if (inv.pausePending) {
        inv.pausePending = 0;
        call_void("stateCallback", "(ZILjava/lang/Object;)V", JNI_FALSE, 0, inv.cb);
    }
    while (inv.numAccess > 0) {
        Access a = inv.access[0];
        inv.numAccess--;
        memmove(inv.access, inv.access + 1, inv.numAccess * sizeof(Access));
        do_access(env, &a);
    }
    long long now = now_ms();
    if (!inv.paused && now >= inv.nextRoundMs) {
        inventory_round(env);
        int perSecond = (int) inv.config[C_MAX_ROUNDS];
        inv.nextRoundMs = now + (perSecond > 0 && perSecond < 100 ? 1000 / perSecond : 10);
        if (inv.config[C_CONTINUAL] == 0) finish_inventory(0);
    }
    return inv.active && !inv.paused ? inv.nextRoundMs : 0;
}

static void stop_everything(int result) {
    pthread_mutex_lock(&lock);
    if (inv.active) {
        while (inv.numAccess > 0) {
            Access *a = &inv.access[--inv.numAccess];
            a->epcLen = -1; /* answered as not found */
            do_access(env_for_thread(), a);
        }
        finish_inventory(result);
    }
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------------------------------------
 * Tag access */

/* The lock action (2 bits) for the memory an access touches: 0 user, 1 TID, 2 EPC, 3 access, 4 kill. */
static int lock_action(const Tag *t, int bank, int offset) {
    int area = bank == 3 ? 0 : bank == 2 ? 1 : bank == 1 ? 2 : offset >= 4 ? 3 : 4;
    return (t->lock >> (2 * area)) & 3;
}

/* Whether the tag lets this password write there; returns a result code. */
static int may_write(const Tag *t, int bank, int offset, int len, unsigned int password) {
    unsigned int access = password_at(t, 4);
    if (offset < 0 || offset + len > t->len[bank & 3]) return TA_MEMORY_OVERRUN;
    if (access != 0 && password != access) return TA_WRONG_PASSWORD;
    int action = lock_action(t, bank & 3, offset);
    return action == 3 ? TA_GENERAL_ERROR : TA_OK; /* write restricted needs the password, checked above */
}

static void answer_access(JNIEnv *env, Access *a, int result, jbyteArray data, int headerBit) {
    jbyteArray epc = byte_array(env, a->epc, a->epcLen > 0 ? a->epcLen : 0);
    switch (a->kind) {
    case A_READ:
        call_void("tagReadCallback", "([B[BILjava/lang/Object;)V", epc, data, result, inv.cb);
        break;
    case A_PROGRAM:
        call_void("tagProgrammedCallback", "([B[BILjava/lang/Object;)V", epc, byte_array(env, a->data, a->dataLen),
                  result, inv.cb);
        break;
    case A_CUSTOM:
        call_void("tagCustomCommandCallback", "([BZ[BILjava/lang/Object;)V", epc, headerBit, data, result, inv.cb);
        break;
    case A_POWER:
        call_void("changePowerCallback", "(ZLjava/lang/Object;)V", result == TA_OK, inv.cb);
        break;
    default:
        call_void("tagAccessedCallback", "([BILjava/lang/Object;)V", epc, result, inv.cb);
    }
}

static void do_access(JNIEnv *env, Access *a) {
    if (a->kind == A_POWER) {
        int ok = a->min <= a->power && a->power <= a->max && a->power <= reader.maxPower;
        if (ok) inv.power = a->power;
        answer_access(env, a, ok ? TA_OK : TA_GENERAL_ERROR, NULL, 0);
        return;
    }
    if (a->epcLen < 0) {
        a->epcLen = 0;
        answer_access(env, a, TA_TAG_NOT_FOUND, NULL, 0);
        return;
    }
    load_field();
    int i = connected() ? find_in_field(a->epc, a->epcLen) : -1;
    if (i < 0) {
        answer_access(env, a, TA_TAG_NOT_FOUND, NULL, 0);
        return;
    }
    Tag *t = &field[i].tag;
    int bank = a->bank & 3, result = TA_OK;
    jbyteArray data = NULL;
    int headerBit = 0;
    switch (a->kind) {
    case A_READ: { /* offset and the min and max byte counts */
        int avail = t->len[bank] - a->offset;
        if (bank == 0 && (lock_action(t, 0, a->offset) & 2) && password_at(t, 4) != 0) result = TA_WRONG_PASSWORD;
        else if (a->offset < 0 || avail < a->count) result = TA_MEMORY_OVERRUN;
        else data = byte_array(env, t->bank[bank] + a->offset, avail < a->extra ? avail : a->extra);
        break;
    }
    case A_WRITE:
        result = may_write(t, bank, a->offset, a->dataLen, (unsigned int) a->password);
        if (result == TA_OK) memcpy(t->bank[bank] + a->offset, a->data, a->dataLen);
        break;
    case A_PROGRAM:
        result = may_write(t, 1, 0, a->dataLen, (unsigned int) a->password);
        if (result == TA_OK) memcpy(t->bank[1], a->data, a->dataLen);
        break;
    case A_LOCK: { /* mask bits 10..19 say which 2-bit actions (bits 0..9) to apply */
        unsigned int access = password_at(t, 4);
        if (access != 0 && (unsigned int) a->password != access) {
            result = TA_WRONG_PASSWORD;
            break;
        }
        for (int area = 0; area < 5 && result == TA_OK; area++) {
            int mask = (a->extra >> (10 + 2 * area)) & 3;
            if (mask && ((t->lock >> (2 * area)) & 1)) result = TA_GENERAL_ERROR; /* permalocked */
        }
        for (int area = 0; area < 5 && result == TA_OK; area++) {
            int mask = (a->extra >> (10 + 2 * area)) & 3, action = (a->extra >> (2 * area)) & 3;
            int keep = (t->lock >> (2 * area)) & 3 & ~mask;
            t->lock = (t->lock & ~(3 << (2 * area))) | ((keep | (action & mask)) << (2 * area));
        }
        break;
    }
    case A_CUSTOM: /* a C1G2 Read (0xC2): bank, word pointer, word count; other commands fail */
        if (a->dataLen >= 3 && a->data[0] == 0xC2) {
            int rbank = a->data[1] >> 6, ptr = (a->data[1] & 0x3F) << 2 | a->data[2] >> 6;
            int count = a->dataLen > 3 ? ((a->data[2] & 0x3F) << 2 | a->data[3] >> 6) : 1;
            if (2 * (ptr + count) > t->len[rbank]) {
                result = TA_MEMORY_OVERRUN;
                headerBit = 1;
            } else {
                data = byte_array(env, t->bank[rbank] + 2 * ptr, 2 * count);
            }
        } else {
            result = TA_GENERAL_ERROR;
            headerBit = 1;
        }
        break;
    }
    diag[4]++; /* one packet each way */
    diag[5]++;
    answer_access(env, a, result, data, headerBit);
}

static void queue_access(JNIEnv *env, Access *a, jbyteArray epc, jbyteArray data) {
    if (epc != NULL) to_bytes(env, epc, a->epc, &a->epcLen);
    if (data != NULL) to_bytes(env, data, a->data, &a->dataLen);
    pthread_mutex_lock(&lock);
    if (inv.active && inv.numAccess < MAX_ACCESS) inv.access[inv.numAccess++] = *a;
    poke();
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------------------------------------
 * The reader's thread */

/* Takes the callback object of a piece of work, if any, and does the work without the lock. */
static int run_work(jobject *slot, void (*work)(jobject)) {
    jobject cb = *slot;
    if (cb == NULL) return 0;
    *slot = NULL;
    pthread_mutex_unlock(&lock);
    work(cb);
    drop(cb);
    pthread_mutex_lock(&lock);
    return 1;
}

static void *reader_thread(void *arg) {
    (void) arg;
    JNIEnv *env = env_for_thread();
    pthread_mutex_lock(&lock);
    while (running) {
        (*env)->PushLocalFrame(env, 64); /* this thread never returns to Java: free its local refs */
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
        } else if (run_work(&testCb, test_connection) || run_work(&updateCb, install) || run_work(&tuneCb, tune_antenna)) {
            /* done one piece of work */
        } else {
            long long due = inventory_step(env);
            if (due == 0) {
                pthread_cond_wait(&wake, &lock);
            } else if (due > now_ms()) {
                struct timespec until = {due / 1000, (due % 1000) * 1000000L};
                pthread_cond_timedwait(&wake, &lock, &until);
            }
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_nordalio_api_Jni_##name

JNI(void, ByteProtocolInit)(JNIEnv *env, jclass cls) {
    keep_class(env, cls);
    pthread_mutex_lock(&lock);
    if (!running) {
        running = 1;
        state = -1;
        wantOpen = haveFocus = 0;
        numField = installed = regionKept = regionSetKept = 0;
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
READER_BOOL(CommandUserMustSetRegion, !reader.regionSet)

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
    diag[0] = 65536; /* a simulated link has no clock skew: 1.0 */
    diag[1] = diag[4] * 16; /* packets of 16 bytes */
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
    regionKept = 1;
    debug_log(debugCommand, "COMMAND: set region %d", reader.region);
    return JNI_TRUE;
}

JNI(jboolean, CommandProvisionSetUserHasSetRegion)(JNIEnv *env, jclass cls, jboolean haveSet) {
    (void) env; (void) cls;
    if (!connected() || !reader.regionSettable) return JNI_FALSE;
    reader.regionSet = haveSet;
    regionSetKept = 1;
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

JNI(jlong, InventoryStart)(JNIEnv *env, jclass cls, jobjectArray epcs, jboolean epcsAreIgnoreList, jdoubleArray configuration,
                           jboolean respondsToFilter, jboolean respondsToHistoryInterval, jobject cb) {
    keep_class(env, cls);
    (void) respondsToFilter; /* the SDK filters the reported tags itself */
    pthread_mutex_lock(&lock);
    long long handle = 0;
    if (connected() && !inv.active) {
        drop(inv.cb);
        memset(&inv, 0, sizeof inv);
        handle = inv.handle = nextHandle++;
        inv.active = inv.startPending = 1;
        inv.cb = keep(env, cb);
        inv.configLen = (*env)->GetArrayLength(env, configuration);
        if (inv.configLen > MAX_CONFIG) inv.configLen = MAX_CONFIG;
        (*env)->GetDoubleArrayRegion(env, configuration, 0, inv.configLen, inv.config);
        inv.listIsIgnore = epcsAreIgnoreList;
        inv.listCount = epcs != NULL ? (*env)->GetArrayLength(env, epcs) : 0;
        if (inv.listCount > MAX_TAGS) inv.listCount = MAX_TAGS;
        for (int i = 0; i < inv.listCount; i++)
            to_bytes(env, (*env)->GetObjectArrayElement(env, epcs, i), inv.list[i], &inv.listLen[i]);
        inv.wantsHistory = respondsToHistoryInterval;
        inv.nextHistoryMs = now_ms() + (long long) inv.config[C_HISTORY_MS];
        inv.power = inv.config[0];
        poke();
    }
    pthread_mutex_unlock(&lock);
    debug_log(debugInventory, "INVENTORY: start %s", handle ? "accepted" : "refused");
    return handle;
}

JNI(jboolean, InventoryIsStoppedTemporarily)(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    return inv.active && inv.handle == handle && inv.paused;
}

JNI(jboolean, InventoryGetIsRunning)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return inv.active && !inv.paused && !inv.stopPending;
}

JNI(void, InventoryStopTemporarily)(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    if (inv.active && inv.handle == handle && !inv.paused && !inv.stopPending) {
        inv.paused = inv.pausePending = 1;
        poke();
    }
    pthread_mutex_unlock(&lock);
}

JNI(void, InventoryRestartAfterTemporarilyStop)(JNIEnv *env, jclass cls, jlong handle, jdoubleArray configuration) {
    (void) cls;
    pthread_mutex_lock(&lock);
    if (inv.active && inv.handle == handle && inv.paused) {
        if (configuration != NULL) {
            memset(inv.config, 0, sizeof inv.config);
            inv.configLen = (*env)->GetArrayLength(env, configuration);
            if (inv.configLen > MAX_CONFIG) inv.configLen = MAX_CONFIG;
            (*env)->GetDoubleArrayRegion(env, configuration, 0, inv.configLen, inv.config);
        }
        inv.paused = 0;
        inv.startPending = 1;
        poke();
    }
    pthread_mutex_unlock(&lock);
}

JNI(jboolean, InventoryStop)(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    int stopping = inv.active && inv.handle == handle && !inv.stopPending;
    if (stopping) {
        inv.stopPending = 1;
        inv.paused = inv.pausePending = 0;
        poke();
    }
    pthread_mutex_unlock(&lock);
    return stopping;
}

JNI(jint, InventoryGetNumberOfInventoryCycles)(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    return inv.handle == handle ? inv.rounds : 0;
}

/* The SDK is done with a stopped inventory: let its callback object go. */
JNI(void, ReleaseStateCallbackCallback)(JNIEnv *env, jclass cls, jlong cb, jlong handle, jlong opaque) {
    (void) cls; (void) cb; (void) opaque;
    pthread_mutex_lock(&lock);
    if (inv.handle == handle && !inv.active && inv.cb != NULL) {
        (*env)->DeleteGlobalRef(env, inv.cb);
        inv.cb = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* The parameters follow what UgiInventory passes, where Jni's names differ. */
JNI(void, InventoryReadTag)(JNIEnv *env, jclass cls, jlong handle, jbyteArray epc, jint bank, jint byteOffset,
                            jint minBytes, jint maxBytes, jobject cb) {
    (void) cls; (void) handle; (void) cb;
    Access a = {.kind = A_READ, .bank = bank, .offset = byteOffset, .count = minBytes, .extra = maxBytes};
    queue_access(env, &a, epc, NULL);
}

JNI(void, InventoryWriteTag)(JNIEnv *env, jclass cls, jlong handle, jbyteArray epc, jint bank, jint byteOffset,
                             jbyteArray data, jbyteArray previousData, jint password, jobject cb) {
    (void) cls; (void) handle; (void) cb; (void) previousData;
    Access a = {.kind = A_WRITE, .bank = bank, .offset = byteOffset, .password = password};
    queue_access(env, &a, epc, data);
}

JNI(void, InventoryProgramTag)(JNIEnv *env, jclass cls, jlong handle, jbyteArray oldEpc, jbyteArray newEpc,
                               jint password, jobject cb) {
    (void) cls; (void) handle; (void) cb;
    Access a = {.kind = A_PROGRAM, .password = password};
    queue_access(env, &a, oldEpc, newEpc);
}

JNI(void, InventoryLockUnlockTag)(JNIEnv *env, jclass cls, jlong handle, jbyteArray epc, jint maskAndAction,
                                  jint password, jobject cb) {
    (void) cls; (void) handle; (void) cb;
    Access a = {.kind = A_LOCK, .extra = maskAndAction, .password = password};
    queue_access(env, &a, epc, NULL);
}

JNI(void, InventoryCustomCommandTag)(JNIEnv *env, jclass cls, jlong handle, jbyteArray epc, jint commandBits,
                                     jbyteArray command, jint expectedNoHeaderBit, jint expectedWithHeaderBit,
                                     jint receiveTimeoutUsec, jobject cb) {
    (void) cls; (void) handle; (void) cb; (void) expectedNoHeaderBit; (void) expectedWithHeaderBit;
    (void) receiveTimeoutUsec;
    Access a = {.kind = A_CUSTOM, .count = commandBits};
    queue_access(env, &a, epc, command);
}

JNI(void, InventoryChangePower)(JNIEnv *env, jclass cls, jlong handle, jdouble power, jdouble min, jdouble max,
                                jobject cb) {
    (void) cls; (void) handle; (void) cb;
    Access a = {.kind = A_POWER, .power = power, .min = min, .max = max};
    queue_access(env, &a, NULL, NULL);
}

/* ---------------------------------------------------------------------------------------------
 * Inventory types, with plain defaults in the layout of Jni.rfidConfigurationToArray. */

static const char *typeNames[] = {"Locate", "Inventory short range", "Inventory distance", "Single find", "Read TID"};
#define NUM_TYPES 5

JNI(jint, RfidConfigurationGetNumInventoryTypes)(JNIEnv *env, jclass cls) { (void) env; (void) cls; return NUM_TYPES; }

JNI(jstring, RfidConfigurationGetInventoryTypeName)(JNIEnv *env, jclass cls, jint type) {
    (void) cls;
    return type >= 0 && type < NUM_TYPES ? (*env)->NewStringUTF(env, typeNames[type]) : NULL;
}

JNI(jdoubleArray, RfidConfigurationGetInventoryDefaults)(JNIEnv *env, jclass cls, jint type) {
    (void) cls;
    double v[C_MASK] = {0};
    v[0] = v[2] = v[9] = type == 1 ? 18 : 30; /* initial, max and write power */
    v[1] = 10;
    v[3] = 4; v[5] = 15;                      /* Q */
    v[6] = type == 0 ? 0 : 2;                 /* session */
    v[7] = 4;
    v[13] = 20;                               /* rounds per second */
    v[C_CONTINUAL] = type != 3;
    v[C_RSSI] = v[C_SUBSEQUENT] = type == 0;
    v[24] = type == 0 ? 1 : type == 3 ? 3 : 2; /* sound */
    v[25] = 1;
    v[C_HISTORY_MS] = type == 0 ? 500 : 0;
    v[C_HISTORY_DEPTH] = type == 0 ? 20 : 0;
    v[C_SELECT_BANK] = v[C_DETAILED_BANK1] = v[C_DETAILED_BANK2] = 1;
    if (type == 4) {
        v[C_MIN_TID] = 4;
        v[C_MAX_TID] = 12;
    }
    jdoubleArray a = (*env)->NewDoubleArray(env, C_MASK);
    (*env)->SetDoubleArrayRegion(env, a, 0, C_MASK, v);
    return a;
}

/* ---------------------------------------------------------------------------------------------
 * Firmware. An update's name is fw-MAJOR.MINOR.BUILD-YYYY-MM-DD.ugif; its compatibility string,
 * MAJOR.MINOR.BUILD, is the lowest reader firmware it installs over (none when null). Its body
 * starts with the line "firmware MAJOR.MINOR.BUILD hardware TYPE protocol N". */

enum { CV_INVALID, CV_INCOMPATIBLE, CV_DOWNGRADE, CV_SAME, CV_UPGRADE };
enum { FU_SUCCESS = 0, FU_BAD_FILE = 101, FU_INCOMPATIBLE_HARDWARE, FU_INCOMPATIBLE_VERSION, FU_PROTOCOL_FAILURE,
       FU_CANCELLED = 106 };


static int compare_versions(const int *a, const int *b) {
    for (int i = 0; i < 3; i++)
        if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
    return 0;
}

/* The update's version and date from its name, and how it compares with this reader. */
static int compatibility(const char *name, const char *compat, int *version, int *minimum, int *date) {
    int n = 0;
    memset(minimum, 0, 3 * sizeof(int));
    if (name == NULL || sscanf(name, "fw-%d.%d.%d-%d-%d-%d.ugif%n", &version[0], &version[1], &version[2], &date[0],
                               &date[1], &date[2], &n) != 6 || name[n] != 0)
        return CV_INVALID;
    if (compat != NULL && sscanf(compat, "%d.%d.%d", &minimum[0], &minimum[1], &minimum[2]) != 3) return CV_INVALID;
    int current[3] = {reader.fwMajor, reader.fwMinor, reader.fwBuild};
    if (!connected()) memset(current, 0, sizeof current);
    if (compare_versions(current, minimum) < 0) return CV_INCOMPATIBLE;
    int c = compare_versions(version, current);
    return c < 0 ? CV_DOWNGRADE : c == 0 ? CV_SAME : CV_UPGRADE;
}

static jobject integer(JNIEnv *env, int v) {
    jclass cls = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;"), v);
}

/* compatibility, reader protocol, version (3), compatibility version (3), date as MM-dd-yyyy */
JNI(jobjectArray, FirmwareCheckCompatibility)(JNIEnv *env, jclass cls, jstring name, jstring compat) {
    (void) cls;
    const char *n = name != NULL ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    const char *c = compat != NULL ? (*env)->GetStringUTFChars(env, compat, NULL) : NULL;
    int version[3] = {0}, minimum[3], date[3] = {0};
    int result = compatibility(n, c, version, minimum, date);
    if (n) (*env)->ReleaseStringUTFChars(env, name, n);
    if (c) (*env)->ReleaseStringUTFChars(env, compat, c);
    jobjectArray a = (*env)->NewObjectArray(env, 9, (*env)->FindClass(env, "java/lang/Object"), NULL);
    int ints[8] = {result, reader.protocol, version[0], version[1], version[2], minimum[0], minimum[1], minimum[2]};
    for (int i = 0; i < 8; i++) (*env)->SetObjectArrayElement(env, a, i, integer(env, ints[i]));
    char buf[16];
    snprintf(buf, sizeof buf, "%02d-%02d-%04d", date[1] % 100, date[2] % 100, date[0] % 10000);
    (*env)->SetObjectArrayElement(env, a, 8, (*env)->NewStringUTF(env, buf));
    return a;
}

/* Checks the update and starts installing it on the reader's thread; returns at once. */
JNI(jint, FirmwareUpdate)(JNIEnv *env, jclass cls, jstring name, jstring body, jboolean forceDowngrade,
                          jboolean reloadFirmware, jobject cb) {
    keep_class(env, cls);
    if (!connected() || installing) return FU_PROTOCOL_FAILURE;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *b = (*env)->GetStringUTFChars(env, body, NULL);
    int version[3], minimum[3], date[3], bodyVersion[3], hardware = -1, protocol = 0;
    int result = FU_SUCCESS, c = compatibility(n, NULL, version, minimum, date);
    if (c == CV_INVALID || sscanf(b, "firmware %d.%d.%d hardware %d protocol %d", &bodyVersion[0], &bodyVersion[1],
                                  &bodyVersion[2], &hardware, &protocol) != 5 || compare_versions(version, bodyVersion))
        result = FU_BAD_FILE;
    else if (hardware != reader.hardwareType) result = FU_INCOMPATIBLE_HARDWARE;
    else if ((c == CV_DOWNGRADE && !forceDowngrade) || (c == CV_SAME && !reloadFirmware)) result = FU_INCOMPATIBLE_VERSION;
    if (result == FU_SUCCESS) {
        pthread_mutex_lock(&lock);
        memcpy(newFw, version, sizeof newFw);
        newProtocol = protocol;
        updateLen = (int) strlen(b);
        installing = 1;
        drop(updateCb);
        updateCb = keep(env, cb);
        poke();
        pthread_mutex_unlock(&lock);
    }
    debug_log(debugFirmware, "FIRMWARE: update %s: %d", n, result);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, body, b);
    return result;
}

JNI(void, SetCancelUpdate)(JNIEnv *env, jclass cls, jboolean cancel) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    cancelUpdate = cancel;
    answerSeq++;
    poke();
    pthread_mutex_unlock(&lock);
}

JNI(jboolean, FirmwareUpdateIsUpdateInProgress)(JNIEnv *env, jclass cls) { (void) env; (void) cls; return installing; }

/* Sends the update in sixteen parts. After the first quarter the reader runs its loader and the
 * update can no longer be cancelled. On success the reader restarts with the new firmware. */
static void install(jobject cb) {
    long long start = now_ms();
    int chunk = updateLen / 16 + 1, result = FU_SUCCESS;
    cancelUpdate = 0;
    for (int done = 0; done < updateLen;) {
        done = done + chunk < updateLen ? done + chunk : updateLen;
        int loaderLoaded = !reader.isReader || done > updateLen / 4;
        if (!call_bool("isPluggedIn", "(Z)Z", JNI_FALSE)) {
            set_state(STATE_NOT_CONNECTED); /* the connection is gone before the update fails */
            result = FU_PROTOCOL_FAILURE;
            break;
        }
        int seq = answerSeq + 1;
        call_void("fuProgressCallback", "(IIZLjava/lang/Object;)V", done, updateLen, loaderLoaded, cb);
        wait_answer(seq);
        if (cancelUpdate && !loaderLoaded) {
            result = FU_CANCELLED;
            break;
        }
        sleep_ms(40);
    }
    if (result == FU_SUCCESS) {
        installed = 1;
        reader.fwMajor = newFw[0];
        reader.fwMinor = newFw[1];
        reader.fwBuild = newFw[2];
        reader.protocol = newProtocol;
        reader.isReader = 1;
    }
    installing = 0;
    debug_log(debugFirmware, "FIRMWARE: install finished: %d", result);
    call_void("fuCompletedCallback", "(IILjava/lang/Object;)V", result, (int) ((now_ms() - start) / 1000), cb);
    if (result == FU_SUCCESS) {
        set_state(STATE_HANDSHAKING);
        set_state(reader.protocol < REQUIRED_PROTOCOL ? STATE_INCOMPATIBLE : STATE_CONNECTED);
    }
}
