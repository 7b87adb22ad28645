/*
 * STAND-IN: the header of the stand-in Piper engine (piper_engine.c), shaped like the Piper TTS
 * engine's C API as the project's JNI code (piperjni/src/main/c) and the legacy command-line
 * stand-in use it: create a synthesizer from a voice (.onnx model and its .onnx.json config), read
 * its default options, sample rate and phoneme type, then start a synthesis and pull float audio
 * chunks (one per sentence) until the last one.
 */
#ifndef PIPER_H
#define PIPER_H

#include <stdbool.h>
#include <stddef.h>

#define PIPER_OK 0
#define PIPER_DONE 1
#define PIPER_ERR_GENERIC -1

typedef struct piper_synthesizer piper_synthesizer;

typedef struct {
    int speaker_id;
    float length_scale;
    float noise_scale;
    float noise_w_scale;
} piper_synthesize_options;

/* Valid until the next call on the same synthesizer. */
typedef struct {
    const float *samples;
    size_t num_samples;
    int sample_rate;
    bool is_last;
    const char *phonemes; /* the sentence's phonemes, one character each */
} piper_audio_chunk;

/* Returns NULL and writes the reason into error when the voice cannot be loaded. espeak_data_path
 * may be NULL. */
piper_synthesizer *piper_create(const char *model_path, const char *config_path,
                                const char *espeak_data_path, char *error, size_t error_size);
void piper_free(piper_synthesizer *synth);
const char *piper_version(void);
piper_synthesize_options piper_default_synthesize_options(const piper_synthesizer *synth);
int piper_get_sample_rate(const piper_synthesizer *synth);
bool piper_uses_espeak_phonemes(const piper_synthesizer *synth);

/* PIPER_OK or PIPER_ERR_GENERIC (e.g. a speaker the voice does not have). */
int piper_synthesize_start(piper_synthesizer *synth, const char *text,
                           const piper_synthesize_options *options);
/* PIPER_OK with the next chunk (is_last set on the last one), PIPER_DONE with an empty last chunk
 * once everything was returned, PIPER_ERR_GENERIC when no synthesis was started. */
int piper_synthesize_next(piper_synthesizer *synth, piper_audio_chunk *chunk);

#endif
