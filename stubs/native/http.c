/* Plain HTTP/1.0 GET over a socket, for the engine stand-in's URL opening and LWA session. */
#define _GNU_SOURCE
#include "engine.h"

#include <errno.h>
#include <netdb.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

void url_encode(const char *s, char *out, size_t outlen)
{
    static const char hex[] = "0123456789ABCDEF";
    size_t n = 0;
    for (; *s && n + 4 < outlen; s++)
    {
        unsigned char c = (unsigned char)*s;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-_.~", c))
            out[n++] = c;
        else
        {
            out[n++] = '%';
            out[n++] = hex[c >> 4];
            out[n++] = hex[c & 15];
        }
    }
    out[n] = 0;
}

static int connect_to(const char *host, const char *port, char *err, size_t errlen)
{
    struct addrinfo hints, *res, *ai;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(host, port, &hints, &res);
    if (rc != 0)
    {
        snprintf(err, errlen, "Cannot find the server %s (%s)", host, gai_strerror(rc));
        return -1;
    }
    int fd = -1, e = 0;
    for (ai = res; ai && fd < 0; ai = ai->ai_next)
    {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0)
        {
            e = errno;
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    if (fd < 0)
        snprintf(err, errlen, "Cannot connect to %s:%s (%s)", host, port, strerror(e));
    return fd;
}

int http_get(const char *url, FILE *out, char **body, volatile long long *got, volatile long long *total,
             volatile int *abort_flag, char *err, size_t errlen)
{
    if (strncasecmp(url, "http://", 7) != 0)
    {
        snprintf(err, errlen, "Only http:// addresses can be opened: %s", url);
        return -1;
    }
    char host[512], port[16] = "80";
    const char *p = url + 7, *path = strchr(p, '/');
    size_t hl = path ? (size_t)(path - p) : strlen(p);
    if (hl == 0 || hl >= sizeof host)
    {
        snprintf(err, errlen, "Invalid address: %s", url);
        return -1;
    }
    memcpy(host, p, hl);
    host[hl] = 0;
    char *colon = strrchr(host, ':');
    if (colon)
    {
        *colon = 0;
        snprintf(port, sizeof port, "%s", colon + 1);
    }
    if (!path)
        path = "/";

    int fd = connect_to(host, port, err, errlen);
    if (fd < 0)
        return -1;
    struct timeval tv = {10, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);

    size_t reqlen = strlen(path) + strlen(host) + 64;
    char *req = malloc(reqlen);
    snprintf(req, reqlen, "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", path, host);
    ssize_t sent = send(fd, req, strlen(req), 0);
    free(req);
    if (sent < 0)
    {
        snprintf(err, errlen, "Cannot send the request to %s (%s)", host, strerror(errno));
        close(fd);
        return -1;
    }

    /* The head, up to the empty line; what follows it already belongs to the body. */
    char head[16384];
    size_t hn = 0;
    char *body_start = NULL;
    while (!body_start)
    {
        ssize_t r = recv(fd, head + hn, sizeof head - 1 - hn, 0);
        if (r <= 0)
            break;
        hn += r;
        head[hn] = 0;
        body_start = strstr(head, "\r\n\r\n");
        if (hn >= sizeof head - 1)
            break;
    }
    int status = -1;
    if (!body_start || sscanf(head, "HTTP/%*d.%*d %d", &status) != 1)
    {
        snprintf(err, errlen, "No valid HTTP answer from %s", host);
        close(fd);
        return -1;
    }
    *body_start = 0;
    body_start += 4;
    char *cl = strcasestr(head, "\r\nContent-Length:");
    if (total)
        *total = cl ? atoll(cl + 17) : 0;

    size_t cap = 4096, n = 0;
    char *buf = body ? malloc(cap) : NULL;
    char chunk[8192];
    size_t cn = hn - (body_start - head);
    memcpy(chunk, body_start, cn);
    int rc = status;
    for (;;)
    {
        if (abort_flag && *abort_flag)
        {
            snprintf(err, errlen, "Aborted");
            rc = -1;
            break;
        }
        if (cn > 0)
        {
            if (out && fwrite(chunk, 1, cn, out) != cn)
            {
                snprintf(err, errlen, "Cannot write the downloaded data (%s)", strerror(errno));
                rc = -1;
                break;
            }
            if (buf)
            {
                while (n + cn + 1 > cap)
                    buf = realloc(buf, cap *= 2);
                memcpy(buf + n, chunk, cn);
            }
            n += cn;
            if (got)
                *got = n;
        }
        ssize_t r = recv(fd, chunk, sizeof chunk, 0);
        if (r < 0)
        {
            snprintf(err, errlen, "Reading from %s failed (%s)", host, strerror(errno));
            rc = -1;
            break;
        }
        if (r == 0)
            break;
        cn = r;
    }
    close(fd);
    if (buf)
    {
        buf[n] = 0;
        if (rc < 0)
            free(buf);
        else
            *body = buf;
    }
    return rc;
}
