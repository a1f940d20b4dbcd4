/*
 * Stand-in for the maker's native engine (recording files, audio player, video renderer, network
 * client, LWA session). It is not the engine: it reads the plain text recording format described
 * in README.md, plays by clock alone (no audio device), draws no video and fetches over plain
 * HTTP/1.0. Every answer is computed from the opened file and the calls made.
 */
#ifndef DCR_ENGINE_H
#define DCR_ENGINE_H

#include <jni.h>
#include <pthread.h>
#include <stdio.h>

#define DCR_MAX_VID 4
#define DCR_MAX_AUD 8

#define DCRF(name) Java_com_evmenix_DCRPlayer_DCRFileJ_##name
#define PLAYER(name) Java_com_evmenix_DCRPlayer_DCRNativePlayer_##name
#define RENDER(name) Java_com_evmenix_DCRPlayer_GLRenderer_##name
#define LWAJ(name) Java_com_evmenix_DCRPlayer_LWASearchJ_##name

typedef struct
{
    long long sample;
    int id, icon, color;
    char *speaker, *note;       /* line breaks kept as LF */
} Bookmark;

typedef struct
{
    char path[4096];
    char err[1024];
    int open_ok;                /* parsed as a recording */
    int rate;
    long long samples;
    char date[32];
    int day_sec;                /* clock time of the start in seconds of the day, -1 without date */
    int ro, lir;
    int nvid, vid_w[DCR_MAX_VID], vid_h[DCR_MAX_VID];
    int nch;                    /* channel slots given, present or not */
    int ch_mask;
    char ch_name[DCR_MAX_AUD][128];
    char *notes;
    Bookmark *bm;
    int nbm, bm_cap, next_id;
    int active_vid;
    long long dec_pos;
    /* a file opened from a URL: fetched into path by a thread */
    int remote, thr_started;
    pthread_t thr;
    char url[2048];
    volatile int url_state;     /* 1 fetching, 2 open, 3 failed */
    volatile int abort_flag;
    volatile long long got, total;
} DCRFile;

/* dcrfile.c */
void prot(const char *fmt, ...);
DCRFile *dcr_from_handle(jlong h);
jstring mkstr(JNIEnv *env, const char *s);
char *jstr_dup(JNIEnv *env, jstring s);

/* http.c: GET of an http:// address. The body goes to out, or to *body (malloc'd, NUL-ended).
 * Returns the HTTP status, or -1 with err set. */
int http_get(const char *url, FILE *out, char **body, volatile long long *got, volatile long long *total,
             volatile int *abort_flag, char *err, size_t errlen);
void url_encode(const char *s, char *out, size_t outlen);

#endif
