/* Stand-in for the emulator core (libmain.so): plain, no emulation.
 * Exports the JNI natives of MainActivity, InputHandler, GLESView and AudioThread.
 * It prints every command and input on stderr, keeps a frame counter that advances
 * every 16 ms of jniDrawReady time, draws a solid picture (240x160, colour from the
 * counter) through Bitmap.setPixels, writes/reads state files for !freeze/!restore,
 * counts the lines of !loadcheats, and computes jniCheck like AppHelper.classesCrc.
 * State file: "VGBASTUB" (8 bytes), frame counter (uint32 LE), ROM path length
 * (uint32 LE), ROM path bytes. */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PIC_W 240
#define PIC_H 160
#define FRAME_MS 16
#define CRC_FALLBACK 0xDEADC0DEL /* AppHelper's classesCrc when classes.dex is unreadable */
#define MAGIC "VGBASTUB"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char romPath[4096], storageDir[4096], pkgName[256];
static int started, paused, cheatsOn, cheatLines, audioRate, lastKey, lastLight;
static uint32_t frames;
static long long pendingMs;
static double tilt[3];
static long long audioLast; /* ns; 0 = not started */
static unsigned audioPhase;

static void getStr(JNIEnv *env, jstring s, char *out, size_t n) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return;
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Test aid: when the Java system property "core.log" names a file, each command, key, touch,
 * start and restore outcome is also appended there, one line each (tests read it). */
static void logLine(JNIEnv *env, const char *fmt, ...) {
    char path[4096], line[4608];
    va_list ap;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring key = gp ? (*env)->NewStringUTF(env, "core.log") : NULL;
    jobject val = key ? (*env)->CallStaticObjectMethod(env, sys, gp, key) : NULL;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); val = NULL; }
    getStr(env, (jstring)val, path, sizeof path);
    if (!path[0]) return;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    FILE *f = fopen(path, "a");
    if (f) { fprintf(f, "%s\n", line); fclose(f); }
}

static void put32(unsigned char *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }
static uint32_t get32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint64_t get64(const unsigned char *p) { return get32(p) | (uint64_t)get32(p + 4) << 32; }
static unsigned get16(const unsigned char *p) { return p[0] | p[1] << 8; }

/* ROM path with its extension replaced, as MainActivity derives saveStatePath. Lock held. */
static int romWithExt(char *out, size_t n, const char *ext) {
    if (romPath[0]) {
        const char *dot = strrchr(romPath, '.');
        size_t len = (dot && !strchr(dot, '/')) ? (size_t)(dot - romPath) : strlen(romPath);
        return snprintf(out, n, "%.*s%s", (int)len, romPath, ext) < (int)n;
    }
    if (storageDir[0] && pkgName[0]) return snprintf(out, n, "%s/%s%s", storageDir, pkgName, ext) < (int)n;
    return 0;
}

static int writeState(const char *path, const char *magic) {
    unsigned char hdr[16];
    size_t len = strlen(romPath);
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    memcpy(hdr, magic, 8);
    put32(hdr + 8, frames);
    put32(hdr + 12, (uint32_t)len);
    int ok = fwrite(hdr, 1, 16, f) == 16 && fwrite(romPath, 1, len, f) == len;
    return (fclose(f) == 0) && ok;
}

static int readState(const char *path) {
    unsigned char hdr[16];
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    int ok = fread(hdr, 1, 16, f) == 16 && !memcmp(hdr, MAGIC, 8);
    fclose(f);
    if (ok) frames = get32(hdr + 8);
    return ok;
}

static int countLines(const char *path) { /* non-empty lines, -1 if unreadable */
    FILE *f = fopen(path, "r");
    int c, prev = '\n', n = 0;
    if (!f) return -1;
    while ((c = fgetc(f)) != EOF) { n += c == '\n' && prev != '\n'; prev = c; }
    fclose(f);
    return n + (prev != '\n');
}

/* CRC of "classes.dex" from the zip central directory, or -1. */
static long long zipEntryCrc(const char *path, const char *name) {
    FILE *f = fopen(path, "rb");
    long long result = -1;
    unsigned char *buf = NULL;
    if (!f) return -1;
    if (fseek(f, 0, SEEK_END) != 0) goto out;
    long size = ftell(f), tail = size < 65557 ? size : 65557;
    if (size < 22 || !(buf = malloc(tail)) || fseek(f, size - tail, SEEK_SET) || fread(buf, 1, tail, f) != (size_t)tail) goto out;
    long e = tail - 22;
    while (e >= 0 && get32(buf + e) != 0x06054b50) e--;
    if (e < 0) goto out;
    uint64_t count = get16(buf + e + 10), cdSize = get32(buf + e + 12), cdOff = get32(buf + e + 16);
    if (e >= 20 && get32(buf + e - 20) == 0x07064b50) { /* zip64 locator */
        unsigned char z[56];
        if (fseek(f, (long)get64(buf + e - 12), SEEK_SET) || fread(z, 1, 56, f) != 56 || get32(z) != 0x06064b50) goto out;
        count = get64(z + 32); cdSize = get64(z + 40); cdOff = get64(z + 48);
    }
    free(buf);
    if (cdOff + cdSize > (uint64_t)size || !(buf = malloc(cdSize + 1))) { buf = NULL; goto out; }
    if (fseek(f, (long)cdOff, SEEK_SET) || fread(buf, 1, cdSize, f) != cdSize) goto out;
    size_t nameLen = strlen(name);
    for (uint64_t p = 0, i = 0; i < count && p + 46 <= cdSize && get32(buf + p) == 0x02014b50; i++) {
        unsigned nl = get16(buf + p + 28), xl = get16(buf + p + 30), cl = get16(buf + p + 32);
        if (p + 46 + nl > cdSize) break;
        if (nl == nameLen && !memcmp(buf + p + 46, name, nl)) { result = get32(buf + p + 16); break; }
        p += 46 + nl + xl + cl;
    }
out:
    free(buf);
    fclose(f);
    return result;
}

static jobject callObj(JNIEnv *env, jobject o, const char *m, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID id = c ? (*env)->GetMethodID(env, c, m, sig) : NULL;
    jobject r = id ? (*env)->CallObjectMethod(env, o, id) : NULL;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); r = NULL; }
    return r;
}

/* ---- MainActivity ---- */

JNIEXPORT jlong JNICALL Java_com_dalbenor_emulib_MainActivity_jniCheck(JNIEnv *env, jobject self, jobject ctx) {
    char path[4096], pkg[256];
    (void)self;
    if (!ctx) return CRC_FALLBACK;
    getStr(env, callObj(env, ctx, "getPackageCodePath", "()Ljava/lang/String;"), path, sizeof path);
    getStr(env, callObj(env, ctx, "getPackageName", "()Ljava/lang/String;"), pkg, sizeof pkg);
    pthread_mutex_lock(&lock);
    if (pkg[0]) snprintf(pkgName, sizeof pkgName, "%s", pkg);
    pthread_mutex_unlock(&lock);
    long long crc = path[0] ? zipEntryCrc(path, "classes.dex") : -1;
    return crc < 0 ? CRC_FALLBACK : (jlong)crc;
}

JNIEXPORT jboolean JNICALL Java_com_dalbenor_emulib_MainActivity_jniInitAudio(JNIEnv *env, jobject self, jint rate, jint latency) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    audioRate = rate > 0 ? rate : 0;
    audioLast = 0;
    pthread_mutex_unlock(&lock);
    fprintf(stderr, "initAudio %d %d\n", rate, latency);
    fflush(stderr);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniStart(JNIEnv *env, jobject self, jstring dir, jbyteArray data) {
    (void)self;
    pthread_mutex_lock(&lock);
    getStr(env, dir, storageDir, sizeof storageDir);
    started = 1;
    paused = 0;
    pthread_mutex_unlock(&lock);
    fprintf(stderr, "start %s %d\n", storageDir, data ? (int)(*env)->GetArrayLength(env, data) : -1);
    fflush(stderr);
    logLine(env, "start %s", storageDir);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniPause(JNIEnv *env, jobject self, jboolean p) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    paused = p != 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniStop(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    started = paused = cheatsOn = cheatLines = 0;
    frames = 0;
    pendingMs = 0;
    romPath[0] = 0;
    pthread_mutex_unlock(&lock);
}

/* 3 = a frame is ready (every FRAME_MS of accumulated time while started and not paused), else 0. */
JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniDrawReady(JNIEnv *env, jobject self, jlong ms) {
    int r = 0;
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    if (started && !paused) {
        pendingMs += ms > 0 ? ms : 0;
        if (pendingMs >= FRAME_MS) {
            pendingMs = pendingMs >= 2 * FRAME_MS ? 0 : pendingMs - FRAME_MS;
            frames++;
            r = 3;
        }
    }
    pthread_mutex_unlock(&lock);
    return r;
}

/* Draws the picture at the placement EmulatorSurfaceView expects; returns (h << 16) | w. */
JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniHandleDraw(JNIEnv *env, jobject self, jobject bmp, jboolean force, jboolean fill) {
    (void)self; (void)force;
    if (!bmp) return (PIC_H << 16) | PIC_W; /* GLES mode: nothing to render into here */
    jclass c = (*env)->GetObjectClass(env, bmp);
    jmethodID gw = (*env)->GetMethodID(env, c, "getWidth", "()I"), gh = (*env)->GetMethodID(env, c, "getHeight", "()I");
    jmethodID sp = (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V");
    if (!gw || !gh || !sp) { (*env)->ExceptionClear(env); return 0; }
    int W = (*env)->CallIntMethod(env, bmp, gw), H = (*env)->CallIntMethod(env, bmp, gh);
    if ((*env)->ExceptionCheck(env) || W <= 0 || H <= 0) { (*env)->ExceptionClear(env); return 0; }
    int s = W / PIC_W < H / PIC_H ? W / PIC_W : H / PIC_H, w, h;
    if (s > 0) { w = PIC_W * s; h = PIC_H * s; }
    else if (W * PIC_H <= H * PIC_W) { w = W; h = W * PIC_H / PIC_W; }
    else { h = H; w = H * PIC_W / PIC_H; }
    if (w <= 0 || h <= 0) return 0;
    int x = (W - w) >> 1, y = W >= H ? (H - h) >> 1 : ((W * h / w) - h) >> 1;
    if (y < 0) y = 0;
    pthread_mutex_lock(&lock);
    uint32_t f = frames;
    pthread_mutex_unlock(&lock);
    jint colour = (jint)(0xFF000000u | ((f * 5u) & 0xFF) << 16 | ((f * 3u + 0x40) & 0xFF) << 8 | 0xA0);
    int n = fill ? W * H : w * h;
    jintArray arr = (*env)->NewIntArray(env, n);
    if (!arr) { (*env)->ExceptionClear(env); return 0; }
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    if (!px) { (*env)->ExceptionClear(env); (*env)->DeleteLocalRef(env, arr); return 0; }
    if (fill) {
        for (int i = 0; i < n; i++) px[i] = (jint)0xFF000000u;
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) px[(y + j) * W + x + i] = colour;
    } else for (int i = 0; i < n; i++) px[i] = colour;
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    if (fill) (*env)->CallVoidMethod(env, bmp, sp, arr, 0, W, 0, 0, W, H);
    else (*env)->CallVoidMethod(env, bmp, sp, arr, 0, w, x, y, w, h);
    (*env)->DeleteLocalRef(env, arr);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    return (h << 16) | w;
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniDrawOverlay(JNIEnv *env, jobject self, jobject bmp, jboolean force) {
    (void)env; (void)self; (void)bmp; (void)force;
    return 0; /* no extras: the transparent overlay never changes */
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_handleNatively(JNIEnv *env, jobject self, jstring cmd) {
    char c[4096], path[4352];
    (void)self;
    getStr(env, cmd, c, sizeof c);
    fprintf(stderr, "handleNatively: %s\n", c);
    logLine(env, "%s", c);
    pthread_mutex_lock(&lock);
    const char *arg = strchr(c, ' ');
    arg = arg ? arg + 1 : "";
    if (c[0] && c[0] != '!' && c[0] != '+' && c[0] != '-') {
        snprintf(romPath, sizeof romPath, "%s", c);
        frames = 0;
    } else if (!strncmp(c, "!freeze", 7) && (c[7] == 0 || c[7] == ' ')) {
        int ok = arg[0] ? snprintf(path, sizeof path, "%s", arg) < (int)sizeof path : romWithExt(path, sizeof path, ".sta");
        fprintf(stderr, ok && writeState(path, MAGIC) ? "freeze: wrote %s\n" : "freeze: failed %s\n", ok ? path : "(no path)");
    } else if (!strncmp(c, "!restore ", 9)) {
        int ok = readState(arg);
        fprintf(stderr, ok ? "restore: read %s\n" : "restore: failed %s\n", arg);
        logLine(env, ok ? "restore: read %s" : "restore: failed %s", arg);
    } else if (!strcmp(c, "!exportvba")) {
        int ok = romPath[0] && romWithExt(path, sizeof path, ".sav");
        fprintf(stderr, ok && writeState(path, "VGBASAV0") ? "exportvba: wrote %s\n" : "exportvba: failed %s\n", ok ? path : "(no rom)");
    } else if (!strncmp(c, "!loadcheats ", 12)) {
        cheatLines = countLines(arg);
        if (cheatLines < 0) fprintf(stderr, "loadcheats: failed %s\n", arg);
        else fprintf(stderr, "loadcheats: %d lines from %s\n", cheatLines, arg);
    } else if (!strncmp(c, "!cheats ", 8)) {
        cheatsOn = !strcmp(arg, "on");
    } else if (!strcmp(c, "!reset")) {
        frames = 0;
    }
    pthread_mutex_unlock(&lock);
    fflush(stderr);
}

/* ---- InputHandler ---- */

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleKey(JNIEnv *env, jobject self, jint code) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    lastKey = code;
    pthread_mutex_unlock(&lock);
    fprintf(stderr, "key %d%s\n", code & 0x7FFFFFFF, code < 0 ? " up" : "");
    fflush(stderr);
    logLine(env, "key %d%s", code & 0x7FFFFFFF, code < 0 ? " up" : "");
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleTouch(JNIEnv *env, jobject self, jint action, jint count, jintArray ids, jfloatArray xs, jfloatArray ys) {
    jint id = 0;
    jfloat x = 0, y = 0;
    (void)self; (void)ids;
    if (count > 0 && xs && ys && (*env)->GetArrayLength(env, xs) > 0 && (*env)->GetArrayLength(env, ys) > 0) {
        (*env)->GetFloatArrayRegion(env, xs, 0, 1, &x);
        (*env)->GetFloatArrayRegion(env, ys, 0, 1, &y);
        if (ids && (*env)->GetArrayLength(env, ids) > 0) (*env)->GetIntArrayRegion(env, ids, 0, 1, &id);
    }
    fprintf(stderr, "touch %d %d #%d %.0f,%.0f\n", action, count, id, x, y);
    fflush(stderr);
    logLine(env, "touch %d %d #%d %.0f,%.0f", action, count, id, x, y);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleTilt(JNIEnv *env, jobject self, jdouble a, jdouble b, jdouble c) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    int changed = tilt[0] != a || tilt[1] != b || tilt[2] != c; /* print changes only */
    tilt[0] = a; tilt[1] = b; tilt[2] = c;
    pthread_mutex_unlock(&lock);
    if (changed) { fprintf(stderr, "tilt %.2f %.2f %.2f\n", a, b, c); fflush(stderr); }
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleLight(JNIEnv *env, jobject self, jint level) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    int changed = lastLight != level;
    lastLight = level;
    pthread_mutex_unlock(&lock);
    if (changed) { fprintf(stderr, "light %d\n", level); fflush(stderr); }
}

/* ---- GLESView (static) ---- */

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniInitGLES(JNIEnv *env, jclass c) { (void)env; (void)c; }
JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniResizeGLES(JNIEnv *env, jclass c, jint w, jint h) { (void)env; (void)c; (void)w; (void)h; }
JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniRenderGLES(JNIEnv *env, jclass c) { (void)env; (void)c; }

/* ---- AudioThread: mono 16-bit, paced by wall time; 0 = nothing yet (caller sleeps) ---- */

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_AudioThread_jniPlayAudio(JNIEnv *env, jobject self, jshortArray samples, jint size) {
    struct timespec ts;
    (void)self;
    if (!samples || size <= 0) return 0;
    if (size > (*env)->GetArrayLength(env, samples)) size = (*env)->GetArrayLength(env, samples);
    clock_gettime(CLOCK_MONOTONIC, &ts);
    long long now = ts.tv_sec * 1000000000LL + ts.tv_nsec, n = 0;
    pthread_mutex_lock(&lock);
    if (audioRate > 0 && started && !paused) {
        if (audioLast) n = (now - audioLast) * audioRate / 1000000000LL;
        if (!audioLast || n > audioRate / 5) { audioLast = now; n = 0; }
        if (n > size) n = size;
        audioLast += n * 1000000000LL / audioRate;
    } else audioLast = 0;
    int rate = audioRate;
    unsigned phase = audioPhase;
    audioPhase += (unsigned)n;
    pthread_mutex_unlock(&lock);
    if (n <= 0) return 0;
    jshort *buf = malloc(n * sizeof *buf);
    if (!buf) return 0;
    int period = rate / 440 > 4 ? rate / 440 : 4; /* quiet 440 Hz triangle */
    for (long long i = 0; i < n; i++) {
        int t = (int)((phase + i) % period);
        buf[i] = (jshort)((t < period / 2 ? t : period - t) * 512 / (period / 2) - 256);
    }
    (*env)->SetShortArrayRegion(env, samples, 0, (jsize)n, buf);
    free(buf);
    return (jint)n;
}
