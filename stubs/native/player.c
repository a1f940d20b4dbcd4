/*
 * Engine stand-in: the player plays by the clock alone (no audio device) and the renderer draws
 * nothing, so GLRenderer shows the stream's text; both remember what they are given.
 */
#include "engine.h"

#include <stdint.h>
#include <stdlib.h>
#include <time.h>

typedef struct
{
    DCRFile *file;
    int started, audio;
    long long start_pos;
    double speed;
    struct timespec t0;
} Player;

typedef struct
{
    jlong file;
    int stream, width, height, surface;
} Renderer;

static Player *player_from_handle(jlong h)
{
    return (Player *)(intptr_t)h;
}

JNIEXPORT jboolean JNICALL PLAYER(jniInitOpenSL)(JNIEnv *env, jclass cls)
{
    return 1;
}

JNIEXPORT jlong JNICALL PLAYER(jniInitDCRPlayer)(JNIEnv *env, jobject obj, jlong hFile, jint cbVideo, jint cbAudio)
{
    DCRFile *f = dcr_from_handle(hFile);
    if (!f || !f->open_ok)
        return 0;
    Player *p = calloc(1, sizeof(Player));
    p->file = f;
    return (jlong)(intptr_t)p;
}

JNIEXPORT jstring JNICALL PLAYER(jniGetPlayerErr)(JNIEnv *env, jobject obj, jlong h)
{
    return mkstr(env, "");
}

JNIEXPORT void JNICALL PLAYER(jniDeinitDCRPlayer)(JNIEnv *env, jobject obj, jlong h)
{
    free(player_from_handle(h));
}

static jboolean bool_field(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetBooleanField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Z"));
}

static jfloat float_field(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetFloatField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "F"));
}

JNIEXPORT jstring JNICALL PLAYER(jniStartPlaying)(JNIEnv *env, jobject obj, jlong h, jint audio, jlong pos, jfloat speed, jobject sp)
{
    Player *p = player_from_handle(h);
    if (!p)
        return mkstr(env, "The player is not initialised");
    if (sp)
        prot("StartPlaying pos=%lld speed=%.1f audio=%d AGC=%d VAD=%d Noise=%d(%.2f) Tone=%d(%+.0f) Limiter=%d",
             (long long)pos, speed, audio, bool_field(env, sp, "m_bAGC"), bool_field(env, sp, "m_bVADforAGC"),
             bool_field(env, sp, "m_bNoise"), float_field(env, sp, "m_fNoise"), bool_field(env, sp, "m_bTone"),
             float_field(env, sp, "m_fTone"), bool_field(env, sp, "m_bUseLimiter"));
    p->start_pos = pos < 0 ? 0 : pos > p->file->samples ? p->file->samples : pos;
    p->speed = speed > 0 ? speed : 1.0;
    p->audio = audio;
    clock_gettime(CLOCK_MONOTONIC, &p->t0);
    p->started = 1;
    return mkstr(env, "");
}

static long long player_pos(Player *p)
{
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    double sec = (now.tv_sec - p->t0.tv_sec) + (now.tv_nsec - p->t0.tv_nsec) / 1e9;
    long long pos = p->start_pos + (long long)(sec * p->file->rate * p->speed);
    return pos > p->file->samples ? p->file->samples : pos;
}

JNIEXPORT jlong JNICALL PLAYER(jniGetPlayerPos)(JNIEnv *env, jobject obj, jlong h)
{
    Player *p = player_from_handle(h);
    return p && p->started ? player_pos(p) : -1;
}

JNIEXPORT jlong JNICALL PLAYER(jniGetSkipToPos)(JNIEnv *env, jobject obj, jlong h)
{
    Player *p = player_from_handle(h);
    return p && p->started && player_pos(p) >= p->file->samples ? -2 : -1;
}

/* ---- renderer ---- */

JNIEXPORT jlong JNICALL RENDER(jniCreateNativeRenderer)(JNIEnv *env, jobject obj)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Renderer));
}

JNIEXPORT void JNICALL RENDER(jniDestroyNativeRenderer)(JNIEnv *env, jobject obj, jlong h)
{
    free((Renderer *)(intptr_t)h);
}

JNIEXPORT void JNICALL RENDER(jniInitSurface)(JNIEnv *env, jobject obj, jlong h)
{
    Renderer *r = (Renderer *)(intptr_t)h;
    if (r)
        r->surface = 1;
}

JNIEXPORT void JNICALL RENDER(jniSurfaceChanged)(JNIEnv *env, jobject obj, jlong h, jlong file, jint stream, jint w, jint hgt)
{
    Renderer *r = (Renderer *)(intptr_t)h;
    if (!r)
        return;
    r->file = file;
    r->stream = stream;
    r->width = w;
    r->height = hgt;
}

JNIEXPORT jint JNICALL RENDER(jniDrawFrame)(JNIEnv *env, jobject obj, jlong h, jlong file, jint stream, jlong sample, jboolean rewind)
{
    return 0;
}

JNIEXPORT void JNICALL RENDER(jniFrameChanged)(JNIEnv *env, jobject obj, jlong h, jlong file, jint stream)
{
    Renderer *r = (Renderer *)(intptr_t)h;
    if (!r)
        return;
    r->file = file;
    r->stream = stream;
}
