/*
 * Engine stand-in: the LWA session, a plain HTTP client of the LWA server (stubs/lwa). Requests
 * carry the user and password; each runs in a thread of its own, one at a time.
 *   login   GET <server>/login?usr=&psw=             answers the server parameters
 *   find    GET <server>/find?usr=&psw=&<query>      "Find=<query>"
 *   fileops GET <server>/fileops?usr=&psw=&file=     "ReqFileOps=<file>"
 *   plply   GET <server>/plply?usr=&psw=&file=       "PlPlyFile=<file>"
 */
#include "engine.h"

#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

typedef struct
{
    char base[1024], usr[768], psw[768];
    pthread_mutex_t mu;
    pthread_t thr;
    int thr_started, busy, is_login;
    char err[1024];
    char *params, *answer;
    char req[6144];
} LWA;

static LWA *lwa_from_handle(jlong h)
{
    return (LWA *)(intptr_t)h;
}

static void *lwa_thread(void *arg)
{
    LWA *l = arg;
    char err[1024] = "", *body = NULL;
    int st = http_get(l->req, NULL, &body, NULL, NULL, NULL, err, sizeof err);
    if (st >= 0 && st != 200)
    {
        /* The server's own text says what is wrong, e.g. a wrong password. */
        size_t n = body ? strlen(body) : 0;
        while (n > 0 && (body[n - 1] == '\n' || body[n - 1] == '\r'))
            body[--n] = 0;
        if (n > 0)
            snprintf(err, sizeof err, "%s", body);
        else
            snprintf(err, sizeof err, "The LWA server answered HTTP %d", st);
    }
    pthread_mutex_lock(&l->mu);
    if (err[0])
    {
        snprintf(l->err, sizeof l->err, "%s", err);
        free(body);
    }
    else if (l->is_login)
        l->params = body;
    else
        l->answer = body;
    l->busy = 0;
    pthread_mutex_unlock(&l->mu);
    return NULL;
}

static void lwa_join(LWA *l)
{
    if (l->thr_started)
        pthread_join(l->thr, NULL);
    l->thr_started = 0;
}

/* Starts GET <base>/<op>?usr=&psw=<args>. The previous answer and error are dropped. */
static void lwa_start(LWA *l, const char *op, const char *args, int is_login)
{
    lwa_join(l);
    pthread_mutex_lock(&l->mu);
    free(l->answer);
    l->answer = NULL;
    l->err[0] = 0;
    l->is_login = is_login;
    l->busy = 1;
    snprintf(l->req, sizeof l->req, "%s/%s?usr=%s&psw=%s%s", l->base, op, l->usr, l->psw, args);
    pthread_mutex_unlock(&l->mu);
    l->thr_started = pthread_create(&l->thr, NULL, lwa_thread, l) == 0;
    if (!l->thr_started)
    {
        snprintf(l->err, sizeof l->err, "Cannot start the LWA request");
        l->busy = 0;
    }
}

JNIEXPORT jlong JNICALL LWAJ(jniCreateLWASearch)(JNIEnv *env, jobject obj)
{
    LWA *l = calloc(1, sizeof(LWA));
    pthread_mutex_init(&l->mu, NULL);
    return (jlong)(intptr_t)l;
}

JNIEXPORT void JNICALL LWAJ(jniDestroyLWASearch)(JNIEnv *env, jobject obj, jlong h)
{
    LWA *l = lwa_from_handle(h);
    if (!l)
        return;
    lwa_join(l);
    pthread_mutex_destroy(&l->mu);
    free(l->params);
    free(l->answer);
    free(l);
}

JNIEXPORT jstring JNICALL LWAJ(jniInitLWASearch)(JNIEnv *env, jobject obj, jlong h, jstring url, jstring usr, jstring psw)
{
    LWA *l = lwa_from_handle(h);
    if (!l)
        return mkstr(env, "No LWA session");
    char *u = jstr_dup(env, url), *us = jstr_dup(env, usr), *pw = jstr_dup(env, psw);
    snprintf(l->base, sizeof l->base, "%s", u);
    size_t n = strlen(l->base);
    while (n > 0 && l->base[n - 1] == '/')
        l->base[--n] = 0;
    url_encode(us, l->usr, sizeof l->usr);
    url_encode(pw, l->psw, sizeof l->psw);
    free(u);
    free(us);
    free(pw);
    free(l->params);
    l->params = NULL;
    if (strncasecmp(l->base, "http://", 7) != 0)
    {
        snprintf(l->err, sizeof l->err, "The LWA server address must start with http://: %s", l->base);
        return mkstr(env, l->err);
    }
    lwa_start(l, "login", "", 1);
    return mkstr(env, "");
}

JNIEXPORT jstring JNICALL LWAJ(jniCheckLWASearchStatus)(JNIEnv *env, jobject obj, jlong h)
{
    LWA *l = lwa_from_handle(h);
    if (!l)
        return mkstr(env, "No LWA session");
    pthread_mutex_lock(&l->mu);
    jstring r = mkstr(env, l->busy ? "*" : l->err);
    pthread_mutex_unlock(&l->mu);
    return r;
}

/* The login's answer, or else the last request's; "" while none arrived. */
static jstring lwa_answer(JNIEnv *env, jlong h, int login)
{
    LWA *l = lwa_from_handle(h);
    if (!l)
        return mkstr(env, "");
    pthread_mutex_lock(&l->mu);
    jstring r = mkstr(env, login ? l->params : l->answer);
    pthread_mutex_unlock(&l->mu);
    return r;
}

JNIEXPORT jstring JNICALL LWAJ(jniGetSrvParams)(JNIEnv *env, jobject obj, jlong h)
{
    return lwa_answer(env, h, 1);
}

JNIEXPORT jstring JNICALL LWAJ(jniGetFindRes)(JNIEnv *env, jobject obj, jlong h)
{
    return lwa_answer(env, h, 0);
}

JNIEXPORT jstring JNICALL LWAJ(jniFindLWA)(JNIEnv *env, jobject obj, jlong h, jstring cmd)
{
    LWA *l = lwa_from_handle(h);
    if (!l)
        return mkstr(env, "No LWA session");
    char *c = jstr_dup(env, cmd), *arg = strchr(c, '='), args[4200], enc[4096];
    jstring r = NULL;
    if (arg)
        *arg++ = 0;
    if (arg && !strcmp(c, "Find"))
    {
        snprintf(args, sizeof args, "&%s", arg);
        lwa_start(l, "find", args, 0);
    }
    else if (arg && (!strcmp(c, "ReqFileOps") || !strcmp(c, "PlPlyFile")))
    {
        url_encode(arg, enc, sizeof enc);
        snprintf(args, sizeof args, "&file=%s", enc);
        lwa_start(l, c[0] == 'R' ? "fileops" : "plply", args, 0);
    }
    else
    {
        snprintf(args, sizeof args, "Unknown LWA command: %s", c);
        r = mkstr(env, args);
    }
    free(c);
    return r ? r : mkstr(env, "");
}
