/*
 * STAND-IN for the Piper TTS engine behind piper.h: it does NO neural synthesis and never opens the
 * ONNX model. It checks that the voice's model file exists (an empty placeholder is enough), reads
 * the voice's .onnx.json with a tiny JSON reader of its own (audio.sample_rate, the inference
 * defaults, phoneme_type, num_speakers / speaker_id_map), refuses a given eSpeak data directory
 * that does not exist when the voice uses eSpeak phonemes, and makes audio computed from the text:
 * one chunk per sentence (split on . ! ?), a short tone per letter or digit whose pitch follows the
 * letter, short pauses for spaces and punctuation, durations scaled by the length scale, the noise
 * values shaping the loudness and vibrato slightly. Deterministic.
 */
#define _POSIX_C_SOURCE 200809L
#include "piper.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define TWO_PI 6.283185307179586

struct piper_synthesizer {
    int sample_rate;
    int num_speakers;
    bool espeak;
    piper_synthesize_options defaults, options;
    char *text;       /* copy of the text being spoken, NULL when idle */
    const char *next; /* where the next sentence starts */
    float *samples;
    size_t count, capacity;
    char *phonemes;
};

/* ---- a tiny JSON value reader: only what the voice config needs ---- */

static const char *ws(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

/* Returns the end of the JSON value at p, or NULL when it is malformed. */
static const char *skip(const char *p) {
    const char *s;
    p = ws(p);
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++)
            if (*p == '\\' && p[1]) p++;
        return *p ? p + 1 : NULL;
    }
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                if (*ws(p) != '"' || !(p = skip(p)) || *(p = ws(p)) != ':') return NULL;
                p++;
            }
            if (!(p = skip(p))) return NULL;
            p = ws(p);
            if (*p != ',') return *p == close ? p + 1 : NULL;
            p++;
        }
    }
    for (s = p; *p && strchr("+-.0123456789eEtruefalsn", *p); p++) {}
    return p > s ? p : NULL;
}

/* The value of member key of the object at obj, or (key NULL) its index-th value; NULL if none. */
static const char *member(const char *obj, const char *key, int index) {
    const char *p, *end;
    if (!obj || *(obj = ws(obj)) != '{') return NULL;
    for (p = ws(obj + 1); *p == '"'; p = ws(end + 1), index--) {
        const char *name = p + 1, *value;
        if (!(end = skip(p)) || *(value = ws(end)) != ':') return NULL;
        value = ws(value + 1);
        if (key ? (size_t)(end - 1 - name) == strlen(key) && !strncmp(name, key, strlen(key)) : index == 0)
            return value;
        if (!(end = skip(value)) || *(end = ws(end)) != ',') return NULL;
    }
    return NULL;
}

/* Reads a JSON number without the C locale's help; fallback when there is none. */
static double number(const char *p, double fallback) {
    double v = 0, scale = 1;
    int sign = 1, exp = 0, esign = 1;
    const char *digits;
    if (!p) return fallback;
    if (*p == '-') { sign = -1; p++; }
    for (digits = p; *p >= '0' && *p <= '9'; p++) v = v * 10 + (*p - '0');
    if (*p == '.')
        for (p++; *p >= '0' && *p <= '9'; p++) v += (*p - '0') * (scale /= 10);
    if (p == digits) return fallback;
    if (*p == 'e' || *p == 'E') {
        if (*++p == '-' || *p == '+') esign = *p++ == '-' ? -1 : 1;
        for (; *p >= '0' && *p <= '9'; p++) exp = exp * 10 + (*p - '0');
    }
    return sign * v * pow(10, esign * exp);
}

static char *read_file(const char *path) {
    struct stat st;
    FILE *f;
    char *s;
    if (stat(path, &st) != 0 || !S_ISREG(st.st_mode) || !(f = fopen(path, "rb"))) return NULL;
    if ((s = malloc((size_t)st.st_size + 1)) && fread(s, 1, (size_t)st.st_size, f) != (size_t)st.st_size) {
        free(s);
        s = NULL;
    }
    if (s) s[st.st_size] = 0;
    fclose(f);
    return s;
}

/* ---- the API ---- */

static piper_synthesizer *fail(char *error, size_t size, const char *message, const char *path) {
    if (error && size) snprintf(error, size, "%s: %s", message, path ? path : "(none)");
    return NULL;
}

piper_synthesizer *piper_create(const char *model_path, const char *config_path,
                                const char *espeak_data_path, char *error, size_t error_size) {
    struct stat st;
    char *json;
    const char *root, *inference, *type, *map;
    piper_synthesizer *s;
    int rate, speakers = 0;

    if (!model_path || stat(model_path, &st) != 0 || !S_ISREG(st.st_mode))
        return fail(error, error_size, "Model file does not exist", model_path);
    if (!config_path || !(json = read_file(config_path)))
        return fail(error, error_size, "Cannot read voice config", config_path);
    root = ws(json);
    rate = (int)number(member(member(root, "audio", 0), "sample_rate", 0), 0);
    if (*root != '{' || !skip(root) || rate <= 0) {
        free(json);
        return fail(error, error_size, "Voice config has no valid audio.sample_rate", config_path);
    }
    type = member(root, "phoneme_type", 0);
    if (!(s = calloc(1, sizeof *s))) {
        free(json);
        return fail(error, error_size, "Out of memory", model_path);
    }
    s->sample_rate = rate;
    s->espeak = !type || !strncmp(type, "\"espeak\"", 8);
    inference = member(root, "inference", 0);
    s->defaults.speaker_id = 0;
    s->defaults.noise_scale = (float)number(member(inference, "noise_scale", 0), 0.667);
    s->defaults.length_scale = (float)number(member(inference, "length_scale", 0), 1);
    s->defaults.noise_w_scale = (float)number(member(inference, "noise_w", 0), 0.8);
    map = member(root, "speaker_id_map", 0);
    while (member(map, NULL, speakers)) speakers++;
    s->num_speakers = (int)number(member(root, "num_speakers", 0), speakers);
    free(json);
    if (s->espeak && espeak_data_path && (stat(espeak_data_path, &st) != 0 || !S_ISDIR(st.st_mode))) {
        free(s);
        return fail(error, error_size, "eSpeak data directory does not exist", espeak_data_path);
    }
    return s;
}

void piper_free(piper_synthesizer *s) {
    if (!s) return;
    free(s->text);
    free(s->samples);
    free(s->phonemes);
    free(s);
}

const char *piper_version(void) { return "1.8.0 (stand-in engine, no neural synthesis)"; }

piper_synthesize_options piper_default_synthesize_options(const piper_synthesizer *s) { return s->defaults; }

int piper_get_sample_rate(const piper_synthesizer *s) { return s->sample_rate; }

bool piper_uses_espeak_phonemes(const piper_synthesizer *s) { return s->espeak; }

int piper_synthesize_start(piper_synthesizer *s, const char *text, const piper_synthesize_options *options) {
    size_t n;
    if (!s || !text || !options || !(options->length_scale > 0)) return PIPER_ERR_GENERIC;
    if (s->num_speakers > 1 && (options->speaker_id < 0 || options->speaker_id >= s->num_speakers))
        return PIPER_ERR_GENERIC;
    free(s->text);
    n = strlen(text);
    if (!(s->text = malloc(n + 1))) return PIPER_ERR_GENERIC;
    memcpy(s->text, text, n + 1);
    s->next = s->text;
    s->options = *options;
    if (s->num_speakers <= 1) s->options.speaker_id = 0;
    return PIPER_OK;
}

/* The pitch step of a letter, a digit or a multi-byte UTF-8 character (from its next byte), else -1;
 * plain ASCII tests, whatever the process locale. */
static int step(const char *c) {
    unsigned char b = (unsigned char)*c;
    if ((b | 32) >= 'a' && (b | 32) <= 'z') return (b | 32) - 'a';
    if (b >= '0' && b <= '9') return b - '0';
    return b >= 0xC0 ? (unsigned char)c[1] % 26 : -1;
}

static bool blank(char c) { return c == ' ' || (c >= '\t' && c <= '\r'); }

/* Finds the next sentence that has something to say, trimmed into [*start, *end); moves *p past it. */
static bool sentence(const char **p, const char **start, const char **end) {
    while (**p) {
        const char *s = *p, *e;
        bool any = false;
        for (; **p && !strchr(".!?", **p); (*p)++) any |= step(*p) >= 0;
        for (e = *p; **p && strchr(".!?", **p); (*p)++) {}
        if (any) {
            while (blank(*s)) s++;
            while (blank(e[-1])) e--;
            *start = s;
            *end = e;
            return true;
        }
    }
    return false;
}

/* Appends seconds of a tone at freq Hz (0: silence). */
static bool add(piper_synthesizer *s, double seconds, double freq) {
    size_t i, n = (size_t)(seconds * s->options.length_scale * s->sample_rate);
    double phase = 0;
    if (s->count + n > s->capacity) {
        size_t capacity = 2 * (s->count + n);
        float *grown = realloc(s->samples, capacity * sizeof *grown);
        if (!grown) return false;
        s->samples = grown;
        s->capacity = capacity;
    }
    for (i = 0; i < n; i++) {
        double t = (double)i / s->sample_rate;
        double vibrato = 1 + 0.02 * s->options.noise_w_scale * sin(TWO_PI * 5 * t);
        double loudness = 0.5 + 0.1 * s->options.noise_scale * sin(TWO_PI * 3 * t);
        phase += TWO_PI * freq * vibrato / s->sample_rate;
        s->samples[s->count++] = (float)(freq > 0
                ? loudness * sin(3.14159265358979 * i / n) * (sin(phase) + 0.3 * sin(2 * phase)) / 1.3
                : 0);
    }
    return true;
}

int piper_synthesize_next(piper_synthesizer *s, piper_audio_chunk *chunk) {
    const char *start, *end, *rest, *c;
    size_t k = 0;
    if (!s || !chunk || !s->text) return PIPER_ERR_GENERIC;
    memset(chunk, 0, sizeof *chunk);
    chunk->sample_rate = s->sample_rate;
    chunk->phonemes = "";
    if (!sentence(&s->next, &start, &end)) {
        free(s->text);
        s->text = NULL;
        chunk->is_last = true;
        return PIPER_DONE;
    }
    free(s->phonemes);
    if (!(s->phonemes = malloc((size_t)(end - start) + 1))) return PIPER_ERR_GENERIC;
    s->count = 0;
    for (c = start; c < end; c++) {
        unsigned char b = (unsigned char)*c;
        int letter = step(c);
        if (b >= 0x80 && b < 0xC0) {
            s->phonemes[k++] = (char)b; /* a continuation byte: part of the character before */
            continue;
        }
        if (!(letter >= 0 ? add(s, 0.07, 140 * (1 + 0.1 * s->options.speaker_id) + 15 * letter)
                          : add(s, blank(*c) ? 0.05 : 0.1, 0)))
            return PIPER_ERR_GENERIC;
        if (letter >= 0) s->phonemes[k++] = (char)(b >= 'A' && b <= 'Z' ? b + 32 : b);
    }
    s->phonemes[k] = 0;
    rest = s->next;
    chunk->samples = s->samples;
    chunk->num_samples = s->count;
    chunk->is_last = !sentence(&rest, &start, &end);
    chunk->phonemes = s->phonemes;
    return PIPER_OK;
}
