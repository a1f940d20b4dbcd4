/*
 * Engine stand-in: the trace, recording files in the plain text format of README.md, their
 * bookmarks and notes, time texts, video stream facts and files opened from an http:// address.
 */
#include "engine.h"

#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

/* ---- trace ---- */

static pthread_mutex_t g_prot_mu = PTHREAD_MUTEX_INITIALIZER;
static char g_prot_dir[4096];

static void prot_line(const char *s, int title)
{
    pthread_mutex_lock(&g_prot_mu);
    if (g_prot_dir[0])
    {
        struct timeval tv;
        gettimeofday(&tv, NULL);
        struct tm tm;
        localtime_r(&tv.tv_sec, &tm);
        char name[4200];
        snprintf(name, sizeof name, "%s/DCR_trc_%04d%02d%02d.txt", g_prot_dir, tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday);
        FILE *f = fopen(name, "a");
        if (f)
        {
            fprintf(f, "%02d:%02d:%02d.%03d %s%s%s\n", tm.tm_hour, tm.tm_min, tm.tm_sec, (int)(tv.tv_usec / 1000),
                    title ? "=== " : "", s, title ? " ===" : "");
            fclose(f);
        }
    }
    pthread_mutex_unlock(&g_prot_mu);
}

void prot(const char *fmt, ...)
{
    char s[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(s, sizeof s, fmt, ap);
    va_end(ap);
    prot_line(s, 0);
}

JNIEXPORT jboolean JNICALL DCRF(jniInitFileProt)(JNIEnv *env, jclass cls, jstring dir)
{
    char *d = jstr_dup(env, dir);
    pthread_mutex_lock(&g_prot_mu);
    snprintf(g_prot_dir, sizeof g_prot_dir, "%s", d);
    pthread_mutex_unlock(&g_prot_mu);
    jboolean ok = access(d, W_OK) == 0;
    free(d);
    return ok;
}

JNIEXPORT void JNICALL DCRF(jniProt)(JNIEnv *env, jclass cls, jstring s, jboolean title)
{
    char *c = jstr_dup(env, s);
    prot_line(c, title);
    free(c);
}

/* ---- helpers ---- */

jstring mkstr(JNIEnv *env, const char *s)
{
    return (*env)->NewStringUTF(env, s ? s : "");
}

char *jstr_dup(JNIEnv *env, jstring s)
{
    if (!s)
        return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

DCRFile *dcr_from_handle(jlong h)
{
    return (DCRFile *)(intptr_t)h;
}

/* Java hands text with CRLF breaks; the file and memory keep LF. */
static char *from_java(JNIEnv *env, jstring s)
{
    char *c = jstr_dup(env, s), *w = c;
    for (char *r = c; *r; r++)
        if (*r != '\r')
            *w++ = *r;
    *w = 0;
    return c;
}

static jstring to_java(JNIEnv *env, const char *s)
{
    if (!s)
        s = "";
    size_t n = strlen(s);
    char *c = malloc(2 * n + 1), *w = c;
    for (; *s; s++)
    {
        if (*s == '\n')
            *w++ = '\r';
        *w++ = *s;
    }
    *w = 0;
    jstring r = mkstr(env, c);
    free(c);
    return r;
}

/* In the file "\n" is a line break and "\\" a backslash. */
static char *unescape(const char *s)
{
    char *c = malloc(strlen(s) + 1), *w = c;
    for (; *s; s++)
    {
        if (*s == '\\' && (s[1] == 'n' || s[1] == '\\'))
            *w++ = *++s == 'n' ? '\n' : '\\';
        else
            *w++ = *s;
    }
    *w = 0;
    return c;
}

static void write_escaped(FILE *f, const char *s)
{
    for (; s && *s; s++)
    {
        if (*s == '\n')
            fputs("\\n", f);
        else if (*s == '\\')
            fputs("\\\\", f);
        else
            fputc(*s, f);
    }
}

static void fmt_hms(long long sec, char *out, size_t n)
{
    snprintf(out, n, "%lld:%02lld:%02lld", sec / 3600, sec / 60 % 60, sec % 60);
}

static void fmt_offset(DCRFile *f, long long sample, char *out, size_t n)
{
    fmt_hms(f->rate > 0 && sample > 0 ? sample / f->rate : 0, out, n);
}

static void fmt_clock(DCRFile *f, long long sample, char *out, size_t n)
{
    if (f->day_sec < 0)
    {
        snprintf(out, n, "--:--:--");
        return;
    }
    long long s = (f->day_sec + (f->rate > 0 && sample > 0 ? sample / f->rate : 0)) % 86400;
    snprintf(out, n, "%02lld:%02lld:%02lld", s / 3600, s / 60 % 60, s % 60);
}

/* ---- bookmarks, kept sorted by sample ---- */

static int bm_index(DCRFile *f, int id)
{
    for (int i = 0; f && i < f->nbm; i++)
        if (f->bm[i].id == id)
            return i;
    return -1;
}

/* Inserted after the bookmarks at the same sample; returns its index. */
static int bm_insert(DCRFile *f, Bookmark b)
{
    if (f->nbm == f->bm_cap)
    {
        f->bm_cap = f->bm_cap ? f->bm_cap * 2 : 16;
        f->bm = realloc(f->bm, f->bm_cap * sizeof(Bookmark));
    }
    int i = f->nbm;
    while (i > 0 && f->bm[i - 1].sample > b.sample)
    {
        f->bm[i] = f->bm[i - 1];
        i--;
    }
    f->bm[i] = b;
    f->nbm++;
    return i;
}

static Bookmark bm_remove(DCRFile *f, int i)
{
    Bookmark b = f->bm[i];
    memmove(f->bm + i, f->bm + i + 1, (f->nbm - i - 1) * sizeof(Bookmark));
    f->nbm--;
    return b;
}

static void bm_parse(DCRFile *f, char *v)
{
    char *field[4];
    for (int i = 0; i < 4; i++)
    {
        field[i] = v;
        char *semi = strchr(v, ';');
        if (!semi)
            return;
        *semi = 0;
        v = semi + 1;
    }
    Bookmark b;
    b.sample = atoll(field[0]);
    b.icon = atoi(field[1]);
    b.color = atoi(field[2]);
    b.speaker = unescape(field[3]);
    b.note = unescape(v);
    b.id = f->next_id++;
    bm_insert(f, b);
}

/* ---- the file ---- */

static void dcr_free_content(DCRFile *f)
{
    for (int i = 0; i < f->nbm; i++)
    {
        free(f->bm[i].speaker);
        free(f->bm[i].note);
    }
    free(f->bm);
    free(f->notes);
    f->bm = NULL;
    f->notes = NULL;
    f->nbm = f->bm_cap = 0;
}

/* Reads f->path. Returns 0, or -1 with f->err set. */
static int dcr_load(DCRFile *f)
{
    FILE *in = fopen(f->path, "r");
    if (!in)
    {
        snprintf(f->err, sizeof f->err, "Cannot open %s", f->path);
        return -1;
    }
    f->day_sec = -1;
    f->nch = 1;
    f->ch_mask = 1;
    f->next_id = 1;
    char *line = NULL;
    size_t cap = 0;
    ssize_t len;
    while ((len = getline(&line, &cap, in)) >= 0)
    {
        while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
            line[--len] = 0;
        char *v = strchr(line, '=');
        if (!v)
            continue;
        *v++ = 0;
        if (!strcmp(line, "rate"))
            f->rate = atoi(v);
        else if (!strcmp(line, "samples"))
            f->samples = atoll(v);
        else if (!strcmp(line, "date"))
        {
            int y, mo, d, h, mi, s;
            snprintf(f->date, sizeof f->date, "%s", v);
            if (sscanf(v, "%d.%d.%d %d:%d:%d", &y, &mo, &d, &h, &mi, &s) == 6)
                f->day_sec = h * 3600 + mi * 60 + s;
        }
        else if (!strcmp(line, "readonly"))
            f->ro = atoi(v) != 0;
        else if (!strcmp(line, "lir"))
            f->lir = atoi(v) != 0;
        else if (!strcmp(line, "video"))
        {
            for (char *t = strtok(v, ","); t && f->nvid < DCR_MAX_VID; t = strtok(NULL, ","))
                if (sscanf(t, "%dx%d", &f->vid_w[f->nvid], &f->vid_h[f->nvid]) == 2)
                    f->nvid++;
        }
        else if (!strcmp(line, "channels"))
        {
            f->nch = 0;
            f->ch_mask = 0;
            for (char *t = v; f->nch < DCR_MAX_AUD; f->nch++)
            {
                char *comma = strchr(t, ',');
                if (comma)
                    *comma = 0;
                if (strcmp(t, "-"))
                {
                    f->ch_mask |= 1 << f->nch;
                    snprintf(f->ch_name[f->nch], sizeof f->ch_name[0], "%s", t);
                }
                if (!comma)
                {
                    f->nch++;
                    break;
                }
                t = comma + 1;
            }
        }
        else if (!strcmp(line, "notes"))
        {
            free(f->notes);
            f->notes = unescape(v);
        }
        else if (!strcmp(line, "bm"))
            bm_parse(f, v);
    }
    free(line);
    fclose(in);
    if (f->rate <= 0 || f->samples <= 0)
    {
        snprintf(f->err, sizeof f->err, "%s is not a recording: its rate and samples are missing", f->path);
        return -1;
    }
    /* A file that cannot be written is read-only too. */
    if (access(f->path, W_OK) != 0)
        f->ro = 1;
    f->open_ok = 1;
    return 0;
}

/* Writes the whole file back. Returns 1, or 0 with f->err set. */
static int dcr_save(DCRFile *f)
{
    FILE *out = fopen(f->path, "w");
    if (!out)
    {
        snprintf(f->err, sizeof f->err, "Cannot write %s", f->path);
        return 0;
    }
    fprintf(out, "rate=%d\nsamples=%lld\n", f->rate, f->samples);
    if (f->date[0])
        fprintf(out, "date=%s\n", f->date);
    if (f->lir)
        fputs("lir=1\n", out);
    for (int i = 0; i < f->nvid; i++)
        fprintf(out, "%s%dx%d%s", i ? "," : "video=", f->vid_w[i], f->vid_h[i], i == f->nvid - 1 ? "\n" : "");
    for (int i = 0; i < f->nch; i++)
        fprintf(out, "%s%s%s", i ? "," : "channels=", f->ch_mask & (1 << i) ? f->ch_name[i] : "-", i == f->nch - 1 ? "\n" : "");
    if (f->notes && f->notes[0])
    {
        fputs("notes=", out);
        write_escaped(out, f->notes);
        fputc('\n', out);
    }
    for (int i = 0; i < f->nbm; i++)
    {
        fprintf(out, "bm=%lld;%d;%d;", f->bm[i].sample, f->bm[i].icon, f->bm[i].color);
        write_escaped(out, f->bm[i].speaker);
        fputc(';', out);
        write_escaped(out, f->bm[i].note);
        fputc('\n', out);
    }
    if (fclose(out) != 0)
    {
        snprintf(f->err, sizeof f->err, "Cannot write %s", f->path);
        return 0;
    }
    f->err[0] = 0;
    return 1;
}

/* Edits need a writable, opened file; the refusal is kept as the file's error text. */
static int dcr_writable(DCRFile *f)
{
    if (!f || !f->open_ok)
        return 0;
    if (f->ro)
    {
        snprintf(f->err, sizeof f->err, "%s is read-only", f->path);
        return 0;
    }
    return 1;
}

JNIEXPORT jlong JNICALL DCRF(jniOpenDCRFile)(JNIEnv *env, jobject obj, jstring path)
{
    DCRFile *f = calloc(1, sizeof(DCRFile));
    char *p = jstr_dup(env, path);
    snprintf(f->path, sizeof f->path, "%s", p);
    free(p);
    dcr_load(f);
    prot("OpenDCRFile [%s] %s", f->path, f->open_ok ? "ok" : f->err);
    return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL DCRF(jniCloseDCRFile)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    if (!f)
        return;
    if (f->thr_started)
    {
        f->abort_flag = 1;
        pthread_join(f->thr, NULL);
    }
    dcr_free_content(f);
    free(f);
}

JNIEXPORT jstring JNICALL DCRF(jniGetDCRFileErr)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return mkstr(env, f ? f->err : "");
}

/* ---- files from a URL ---- */

static void *url_thread(void *arg)
{
    DCRFile *f = arg;
    char err[1024] = "";
    FILE *out = fopen(f->path, "wb");
    int st = -1;
    if (!out)
        snprintf(err, sizeof err, "Cannot write %s", f->path);
    else
    {
        st = http_get(f->url, out, NULL, &f->got, &f->total, &f->abort_flag, err, sizeof err);
        fclose(out);
        if (st >= 0 && st != 200)
            snprintf(err, sizeof err, "The server answered HTTP %d for %s", st, f->url);
    }
    if (err[0])
        snprintf(f->err, sizeof f->err, "%s", err);
    else if (dcr_load(f) == 0)
    {
        f->url_state = 2;
        return NULL;
    }
    f->open_ok = 0;
    f->url_state = 3;
    return NULL;
}

JNIEXPORT jlong JNICALL DCRF(jniOpenDCRURL)(JNIEnv *env, jobject obj, jstring url, jstring tmp)
{
    DCRFile *f = calloc(1, sizeof(DCRFile));
    char *u = jstr_dup(env, url), *t = jstr_dup(env, tmp);
    snprintf(f->url, sizeof f->url, "%s", u);
    snprintf(f->path, sizeof f->path, "%s", t);
    free(u);
    free(t);
    f->remote = 1;
    f->url_state = 1;
    f->thr_started = pthread_create(&f->thr, NULL, url_thread, f) == 0;
    if (!f->thr_started)
    {
        snprintf(f->err, sizeof f->err, "Cannot start fetching %s", f->url);
        f->url_state = 3;
    }
    return (jlong)(intptr_t)f;
}

JNIEXPORT jstring JNICALL DCRF(jniCheckOpenURL)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    if (!f)
        return mkstr(env, "No file");
    if (f->url_state == 1)
        return mkstr(env, "*");
    return mkstr(env, f->url_state == 3 ? f->err : "");
}

JNIEXPORT jstring JNICALL DCRF(jniGetNetworkErr)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return mkstr(env, f && f->url_state == 3 ? f->err : "");
}

JNIEXPORT jint JNICALL DCRF(jniGetBufferingPerc)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    if (!f || f->url_state != 1)
        return -1;
    return f->total > 0 ? (jint)(f->got * 100 / f->total) : 0;
}

JNIEXPORT void JNICALL DCRF(jniAbortInetOps)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    if (f && f->url_state == 1)
        f->abort_flag = 1;
}

/* ---- file facts ---- */

JNIEXPORT jlong JNICALL DCRF(jniGetTotalSamples)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return f ? f->samples : 0;
}

JNIEXPORT jlong JNICALL DCRF(jniGetTotalBytes)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    struct stat st;
    return f && stat(f->path, &st) == 0 ? st.st_size : 0;
}

JNIEXPORT jstring JNICALL DCRF(jniGetFileDate)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return mkstr(env, f ? f->date : "");
}

JNIEXPORT jint JNICALL DCRF(jniGetPCMSampleRate)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return f ? f->rate : 0;
}

JNIEXPORT jboolean JNICALL DCRF(jniIsFileRO)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return f ? f->ro : 0;
}

JNIEXPORT jboolean JNICALL DCRF(jniIsCreatedByLIR)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return f ? f->lir : 0;
}

JNIEXPORT jstring JNICALL DCRF(jniGetAudioFmtDescr)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    char s[64] = "";
    if (f && f->open_ok)
        snprintf(s, sizeof s, "PCM 16 bit, %d Hz", f->rate);
    return mkstr(env, s);
}

JNIEXPORT jint JNICALL DCRF(jniGetChannelsCount)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return f ? __builtin_popcount(f->ch_mask) : 0;
}

JNIEXPORT jint JNICALL DCRF(jniGetChannelMask)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return f ? f->ch_mask : 0;
}

JNIEXPORT jstring JNICALL DCRF(jniGetChannelName)(JNIEnv *env, jobject obj, jlong h, jint n)
{
    DCRFile *f = dcr_from_handle(h);
    return mkstr(env, f && n >= 0 && n < DCR_MAX_AUD && (f->ch_mask & (1 << n)) ? f->ch_name[n] : "");
}

JNIEXPORT jfloat JNICALL DCRF(jniGetRealPlaySpeed)(JNIEnv *env, jobject obj, jlong h, jfloat speed)
{
    return speed;
}

/* ---- video ---- */

static int vid_ok(DCRFile *f, int n)
{
    return f && n >= 0 && n < f->nvid;
}

JNIEXPORT jint JNICALL DCRF(jniGetVideoStreamsNumb)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return f ? f->nvid : 0;
}

JNIEXPORT jstring JNICALL DCRF(jniGetVidStreamFmt)(JNIEnv *env, jobject obj, jlong h, jint n)
{
    DCRFile *f = dcr_from_handle(h);
    char s[64] = "";
    if (vid_ok(f, n))
        snprintf(s, sizeof s, "%dx%d", f->vid_w[n], f->vid_h[n]);
    return mkstr(env, s);
}

JNIEXPORT jint JNICALL DCRF(jniGetVideoStreamSize)(JNIEnv *env, jobject obj, jlong h, jint n, jboolean w)
{
    DCRFile *f = dcr_from_handle(h);
    return vid_ok(f, n) ? (w ? f->vid_w[n] : f->vid_h[n]) : 0;
}

JNIEXPORT jstring JNICALL DCRF(jniGetVideoErr)(JNIEnv *env, jobject obj, jlong h, jint n)
{
    DCRFile *f = dcr_from_handle(h);
    char s[64] = "";
    if (f && !vid_ok(f, n))
        snprintf(s, sizeof s, "No video stream %d", n + 1);
    return mkstr(env, s);
}

JNIEXPORT jint JNICALL DCRF(jniDecVideoForPos)(JNIEnv *env, jobject obj, jlong h, jint n, jlong pos)
{
    DCRFile *f = dcr_from_handle(h);
    if (!vid_ok(f, n))
        return 0;
    f->dec_pos = pos;
    return 1;
}

JNIEXPORT void JNICALL DCRF(jniSetActiveVidStream)(JNIEnv *env, jobject obj, jlong h, jint n)
{
    DCRFile *f = dcr_from_handle(h);
    if (f)
        f->active_vid = n;
}

/* ---- time texts ---- */

JNIEXPORT jstring JNICALL DCRF(jniGetTimePosForSample)(JNIEnv *env, jobject obj, jlong h, jlong sample)
{
    DCRFile *f = dcr_from_handle(h);
    char off[32] = "0:00:00", clk[32] = "--:--:--", s[80];
    if (f)
    {
        fmt_offset(f, sample, off, sizeof off);
        fmt_clock(f, sample, clk, sizeof clk);
    }
    snprintf(s, sizeof s, "%s*%s", off, clk);
    return mkstr(env, s);
}

/* len: digits of the seconds' fraction (0 to 3); the last argument has no effect here. */
JNIEXPORT jstring JNICALL DCRF(jniSecToString)(JNIEnv *env, jclass cls, jdouble d, jint len, jint fraction)
{
    char s[64];
    if (d < 0)
        d = 0;
    long long whole = (long long)d;
    fmt_hms(whole, s, sizeof s);
    if (len > 0)
    {
        static const int scale[] = {1, 10, 100, 1000};
        int digits = len > 3 ? 3 : len;
        size_t n = strlen(s);
        snprintf(s + n, sizeof s - n, ".%0*d", digits, (int)((d - whole) * scale[digits]));
    }
    return mkstr(env, s);
}

/* ---- bookmarks ---- */

JNIEXPORT jint JNICALL DCRF(jniBMGetNumb)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return f ? f->nbm : 0;
}

JNIEXPORT jint JNICALL DCRF(jniBMGetBMID)(JNIEnv *env, jobject obj, jlong h, jint i)
{
    DCRFile *f = dcr_from_handle(h);
    return f && i >= 0 && i < f->nbm ? f->bm[i].id : -1;
}

static Bookmark *bm_by_id(jlong h, int id)
{
    DCRFile *f = dcr_from_handle(h);
    int i = bm_index(f, id);
    return i < 0 ? NULL : &f->bm[i];
}

JNIEXPORT jint JNICALL DCRF(jniBMGetIcon)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    Bookmark *b = bm_by_id(h, id);
    return b ? b->icon : 0;
}

JNIEXPORT jstring JNICALL DCRF(jniBMGetBMNote)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    Bookmark *b = bm_by_id(h, id);
    return to_java(env, b ? b->note : "");
}

JNIEXPORT jstring JNICALL DCRF(jniGetBMNoteWithNota)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return DCRF(jniBMGetBMNote)(env, obj, h, id);
}

JNIEXPORT jstring JNICALL DCRF(jniBMGetBMSpeaker)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    Bookmark *b = bm_by_id(h, id);
    return mkstr(env, b ? b->speaker : "");
}

JNIEXPORT jstring JNICALL DCRF(jniBMGetBMPos)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    Bookmark *b = bm_by_id(h, id);
    char s[32] = "";
    if (b)
        fmt_offset(dcr_from_handle(h), b->sample, s, sizeof s);
    return mkstr(env, s);
}

JNIEXPORT jstring JNICALL DCRF(jniBMGetBMTime)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    Bookmark *b = bm_by_id(h, id);
    char s[32] = "";
    if (b)
        fmt_clock(dcr_from_handle(h), b->sample, s, sizeof s);
    return mkstr(env, s);
}

JNIEXPORT jlong JNICALL DCRF(jniBMGetBMsample)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    Bookmark *b = bm_by_id(h, id);
    return b ? b->sample : -1;
}

JNIEXPORT jint JNICALL DCRF(jniBMGetBMColor)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    Bookmark *b = bm_by_id(h, id);
    return b ? b->color : -1;
}

JNIEXPORT jboolean JNICALL DCRF(jniIsEditOpEnabled)(JNIEnv *env, jobject obj, jlong h, jint id, jboolean interval)
{
    DCRFile *f = dcr_from_handle(h);
    return f && f->open_ok && !f->ro && bm_index(f, id) >= 0;
}

JNIEXPORT jboolean JNICALL DCRF(jniSetBMNoteWithNota)(JNIEnv *env, jobject obj, jlong h, jint id, jstring note)
{
    DCRFile *f = dcr_from_handle(h);
    Bookmark *b = bm_by_id(h, id);
    if (!dcr_writable(f) || !b)
        return 0;
    free(b->note);
    b->note = from_java(env, note);
    return dcr_save(f);
}

JNIEXPORT void JNICALL DCRF(jniSetSpeaker)(JNIEnv *env, jobject obj, jlong h, jint id, jstring speaker)
{
    DCRFile *f = dcr_from_handle(h);
    Bookmark *b = bm_by_id(h, id);
    if (!dcr_writable(f) || !b)
        return;
    free(b->speaker);
    b->speaker = from_java(env, speaker);
    /* The speaker ends at the file's field separator. */
    for (char *c = b->speaker; *c; c++)
        if (*c == ';')
            *c = ',';
    dcr_save(f);
}

JNIEXPORT jint JNICALL DCRF(jniAddBM)(JNIEnv *env, jobject obj, jlong h, jlong sample)
{
    DCRFile *f = dcr_from_handle(h);
    if (!dcr_writable(f))
        return -1;
    Bookmark b = {sample, f->next_id++, 9 /* BM_ICON_MANUAL */, -1, strdup(""), strdup("")};
    int i = bm_insert(f, b);
    return dcr_save(f) ? i : -1;
}

JNIEXPORT jint JNICALL DCRF(jniReposBM)(JNIEnv *env, jobject obj, jlong h, jint id, jlong pos)
{
    DCRFile *f = dcr_from_handle(h);
    int i = bm_index(f, id);
    if (!dcr_writable(f) || i < 0)
        return -1;
    Bookmark b = bm_remove(f, i);
    b.sample = pos;
    i = bm_insert(f, b);
    return dcr_save(f) ? i : -1;
}

JNIEXPORT jboolean JNICALL DCRF(jniDelBM)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    DCRFile *f = dcr_from_handle(h);
    int i = bm_index(f, id);
    if (!dcr_writable(f) || i < 0)
        return 0;
    Bookmark b = bm_remove(f, i);
    free(b.speaker);
    free(b.note);
    return dcr_save(f);
}

/* The last bookmark at or before pos; the preferred index instead where it sits at that sample. */
JNIEXPORT jint JNICALL DCRF(jniGetBMToSelForPos)(JNIEnv *env, jobject obj, jlong h, jlong pos, jint preferred)
{
    DCRFile *f = dcr_from_handle(h);
    int found = -1;
    for (int i = 0; f && i < f->nbm && f->bm[i].sample <= pos; i++)
        found = i;
    if (found >= 0 && preferred >= 0 && preferred < f->nbm && f->bm[preferred].sample == f->bm[found].sample)
        return preferred;
    return found;
}

/* ---- notes ---- */

JNIEXPORT jboolean JNICALL DCRF(jniCanEditNotes)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return f && f->open_ok && !f->ro;
}

JNIEXPORT jstring JNICALL DCRF(jniGetNotes)(JNIEnv *env, jobject obj, jlong h)
{
    DCRFile *f = dcr_from_handle(h);
    return to_java(env, f ? f->notes : "");
}

JNIEXPORT jboolean JNICALL DCRF(jniSetNotesAndSave)(JNIEnv *env, jobject obj, jlong h, jstring notes)
{
    DCRFile *f = dcr_from_handle(h);
    if (!dcr_writable(f))
        return 0;
    free(f->notes);
    f->notes = from_java(env, notes);
    return dcr_save(f);
}
