/*
 * STAND-IN for a legacy Piper command-line executable (what the mod's "Custom Piper executable"
 * option runs); no neural synthesis. It takes the legacy flags --model, --config (default: model +
 * ".json"), --output_file, --speaker, --length_scale, --noise_scale, --noise_w, --sentence_silence,
 * --espeak_data, --tashkeel_model (must exist when given) and --phoneme_silence <phoneme> <seconds>
 * (may repeat), reads the text on stdin and writes a 16-bit mono WAV at the voice's sample rate made
 * by the stand-in engine (piper_engine.c): the sentence chunks with sentence silence between them,
 * and after each chunk the phoneme silence for every time its phonemes hold one of the given
 * phonemes. Errors go to stderr with a non-zero exit.
 */
#define _POSIX_C_SOURCE 200809L
#include "piper.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_PAUSES 64

static int fail(const char *message, const char *detail) {
    fprintf(stderr, "piper: %s%s\n", message, detail ? detail : "");
    return 1;
}

static int number(const char *flag, const char *value, double *out) {
    char *end;
    *out = strtod(value, &end);
    return end != value && !*end ? 0 : fail("invalid number for ", flag);
}

static short *samples;
static size_t count, capacity;

/* Appends n samples (silence when from is NULL). */
static int append(const float *from, size_t n) {
    size_t i;
    if (count + n > capacity) {
        short *grown = realloc(samples, 2 * (count + n) * sizeof *grown);
        if (!grown) return fail("out of memory", NULL);
        samples = grown;
        capacity = 2 * (count + n);
    }
    for (i = 0; i < n; i++) {
        float v = from ? from[i] : 0;
        samples[count++] = (short)(v > 1 ? 32767 : v < -1 ? -32767 : v * 32767);
    }
    return 0;
}

static void put(FILE *f, unsigned long v, int bytes) {
    for (; bytes--; v >>= 8) fputc((int)(v & 0xff), f);
}

int main(int argc, char **argv) {
    const char *model = NULL, *config = NULL, *output = NULL, *espeak = NULL, *tashkeel = NULL;
    const char *phoneme[MAX_PAUSES];
    double pause[MAX_PAUSES], length = 0, noise = -1, noise_w = -1, silence = 0.2, speaker = 0;
    char default_config[4096], error[1024], *text = NULL;
    size_t size = 0, n;
    int i, pauses = 0, status, rate;
    piper_synthesizer *synth;
    piper_synthesize_options options;
    piper_audio_chunk chunk;
    struct stat st;
    FILE *f;

    for (i = 1; i < argc; i += 2) {
        const char *flag = argv[i], *value = i + 1 < argc ? argv[i + 1] : NULL;
        if (!value) return fail("missing value for ", flag);
        if (!strcmp(flag, "--model")) model = value;
        else if (!strcmp(flag, "--config")) config = value;
        else if (!strcmp(flag, "--output_file")) output = value;
        else if (!strcmp(flag, "--espeak_data")) espeak = value;
        else if (!strcmp(flag, "--tashkeel_model")) tashkeel = value;
        else if (!strcmp(flag, "--speaker")) { if (number(flag, value, &speaker)) return 1; }
        else if (!strcmp(flag, "--length_scale")) { if (number(flag, value, &length)) return 1; }
        else if (!strcmp(flag, "--noise_scale")) { if (number(flag, value, &noise)) return 1; }
        else if (!strcmp(flag, "--noise_w")) { if (number(flag, value, &noise_w)) return 1; }
        else if (!strcmp(flag, "--sentence_silence")) { if (number(flag, value, &silence)) return 1; }
        else if (!strcmp(flag, "--phoneme_silence")) {
            if (i + 2 >= argc || pauses == MAX_PAUSES) return fail("--phoneme_silence needs <phoneme> <seconds>", NULL);
            phoneme[pauses] = value;
            if (number(flag, argv[++i + 1], &pause[pauses++])) return 1;
        }
        else return fail("unknown argument ", flag);
    }
    if (!model) return fail("--model is required", NULL);
    if (!output) return fail("--output_file is required", NULL);
    if (tashkeel && (stat(tashkeel, &st) != 0 || !S_ISREG(st.st_mode)))
        return fail("tashkeel model does not exist: ", tashkeel);
    if (!config) {
        snprintf(default_config, sizeof default_config, "%s.json", model);
        config = default_config;
    }
    if (!(synth = piper_create(model, config, espeak, error, sizeof error))) return fail(error, NULL);

    do {
        char *grown = realloc(text, size + 4097);
        if (!grown) return fail("out of memory", NULL);
        text = grown;
        size += n = fread(text + size, 1, 4096, stdin);
    } while (n > 0);
    text[size] = 0;

    options = piper_default_synthesize_options(synth);
    options.speaker_id = (int)speaker;
    if (length > 0) options.length_scale = (float)length;
    if (noise >= 0) options.noise_scale = (float)noise;
    if (noise_w >= 0) options.noise_w_scale = (float)noise_w;
    rate = piper_get_sample_rate(synth);
    if (piper_synthesize_start(synth, text, &options) != PIPER_OK) return fail("cannot synthesize with these options", NULL);
    while ((status = piper_synthesize_next(synth, &chunk)) == PIPER_OK) {
        if (append(chunk.samples, chunk.num_samples)) return 1;
        for (i = 0; i < pauses; i++) {
            const char *p = chunk.phonemes;
            size_t len = strlen(phoneme[i]);
            for (; len && (p = strstr(p, phoneme[i])); p += len)
                if (pause[i] > 0 && append(NULL, (size_t)(pause[i] * rate))) return 1;
        }
        if (chunk.is_last) break;
        if (silence > 0 && append(NULL, (size_t)(silence * rate))) return 1;
    }
    if (status == PIPER_ERR_GENERIC) return fail("synthesis failed", NULL);
    piper_free(synth);

    if (!(f = fopen(output, "wb"))) return fail("cannot write ", output);
    fputs("RIFF", f);
    put(f, 36 + 2 * count, 4);
    fputs("WAVEfmt ", f);
    put(f, 16, 4);
    put(f, 1, 2);               /* PCM */
    put(f, 1, 2);               /* mono */
    put(f, (unsigned long)rate, 4);
    put(f, 2UL * rate, 4);      /* bytes per second */
    put(f, 2, 2);               /* block align */
    put(f, 16, 2);              /* bits per sample */
    fputs("data", f);
    put(f, 2 * count, 4);
    for (n = 0; n < count; n++) put(f, (unsigned short)samples[n], 2);
    return fclose(f) ? fail("cannot write ", output) : 0;
}
