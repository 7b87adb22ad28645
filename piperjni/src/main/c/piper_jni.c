/*
 * The native half of io.github.pelretec.piperjni.internal.PiperBinding: every native method, over
 * the Piper engine's C API (piper.h). A voice handle is the engine's synthesizer pointer as a long
 * (0: none). A voice that cannot be loaded throws java.io.IOException with the engine's reason;
 * options and audio chunks are built through the canonical constructors of PiperSynthesizeOptions
 * and PiperAudioChunk; piper_synthesize_start returns the engine's PIPER_OK / PIPER_ERR_GENERIC, and
 * piper_synthesize_next throws IOException when the engine fails.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#include "piper.h"

#define BINDING(name) JNICALL Java_io_github_pelretec_piperjni_internal_PiperBinding_##name

static void throw_new(JNIEnv *env, const char *type, const char *message) {
    jclass c = (*env)->FindClass(env, type);
    if (c) (*env)->ThrowNew(env, c, message);
}

static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jlong BINDING(piper_1create_1with_1options)(JNIEnv *env, jclass cls, jstring model,
        jstring config, jstring espeak, jstring provider) {
    char error[1024] = "Failed to load voice";
    const char *m, *c, *e;
    piper_synthesizer *synth;
    (void)cls;
    (void)provider; /* the engine has a single provider */
    if (!model || !config) {
        throw_new(env, "java/lang/IllegalArgumentException", "Model and config paths are required");
        return 0;
    }
    m = chars(env, model);
    c = chars(env, config);
    e = chars(env, espeak);
    synth = m && c && (!espeak || e) ? piper_create(m, c, e, error, sizeof error) : NULL;
    release(env, model, m);
    release(env, config, c);
    release(env, espeak, e);
    if (!synth && !(*env)->ExceptionCheck(env)) throw_new(env, "java/io/IOException", error);
    return (jlong)(intptr_t)synth;
}

JNIEXPORT void BINDING(piper_1free)(JNIEnv *env, jclass cls, jlong handle) {
    (void)env;
    (void)cls;
    piper_free((piper_synthesizer *)(intptr_t)handle);
}

JNIEXPORT jobject BINDING(piper_1default_1synthesize_1options)(JNIEnv *env, jclass cls, jlong handle) {
    jclass type;
    jmethodID init;
    piper_synthesize_options o;
    (void)cls;
    if (!handle) return NULL;
    o = piper_default_synthesize_options((piper_synthesizer *)(intptr_t)handle);
    type = (*env)->FindClass(env, "io/github/pelretec/piperjni/PiperSynthesizeOptions");
    init = type ? (*env)->GetMethodID(env, type, "<init>", "(IFFFF)V") : NULL;
    /* 0.2 seconds between sentences, as the Piper command line does by default */
    return init ? (*env)->NewObject(env, type, init, (jint)o.speaker_id, (jfloat)o.length_scale,
                                    (jfloat)o.noise_scale, (jfloat)o.noise_w_scale, (jfloat)0.2f)
                : NULL;
}

static float number(JNIEnv *env, jobject options, jclass type, const char *accessor) {
    jmethodID get = (*env)->GetMethodID(env, type, accessor, "()F");
    return get ? (*env)->CallFloatMethod(env, options, get) : 0;
}

JNIEXPORT jint BINDING(piper_1synthesize_1start)(JNIEnv *env, jclass cls, jlong handle, jstring text,
        jobject options) {
    piper_synthesize_options o;
    jclass type;
    jmethodID speaker;
    const char *t;
    int status;
    (void)cls;
    if (!handle || !text || !options) return PIPER_ERR_GENERIC;
    type = (*env)->GetObjectClass(env, options);
    speaker = (*env)->GetMethodID(env, type, "speakerId", "()I");
    if (!speaker) return PIPER_ERR_GENERIC;
    o.speaker_id = (*env)->CallIntMethod(env, options, speaker);
    o.length_scale = number(env, options, type, "lengthScale");
    o.noise_scale = number(env, options, type, "noiseScale");
    o.noise_w_scale = number(env, options, type, "noiseWScale");
    if ((*env)->ExceptionCheck(env) || !(t = chars(env, text))) return PIPER_ERR_GENERIC;
    status = piper_synthesize_start((piper_synthesizer *)(intptr_t)handle, t, &o);
    release(env, text, t);
    return status == PIPER_OK ? PIPER_OK : PIPER_ERR_GENERIC;
}

JNIEXPORT jobject BINDING(piper_1synthesize_1next)(JNIEnv *env, jclass cls, jlong handle) {
    piper_audio_chunk chunk;
    jfloatArray samples;
    jclass type;
    jmethodID init;
    int status;
    (void)cls;
    status = handle ? piper_synthesize_next((piper_synthesizer *)(intptr_t)handle, &chunk) : PIPER_ERR_GENERIC;
    if (status != PIPER_OK && status != PIPER_DONE) {
        throw_new(env, "java/io/IOException", "Piper synthesis failed");
        return NULL;
    }
    if (!(samples = (*env)->NewFloatArray(env, (jsize)chunk.num_samples))) return NULL;
    (*env)->SetFloatArrayRegion(env, samples, 0, (jsize)chunk.num_samples, chunk.samples);
    type = (*env)->FindClass(env, "io/github/pelretec/piperjni/internal/PiperAudioChunk");
    init = type ? (*env)->GetMethodID(env, type, "<init>", "([FIIZ)V") : NULL;
    return init ? (*env)->NewObject(env, type, init, samples, (jint)chunk.num_samples,
                                    (jint)chunk.sample_rate, (jboolean)chunk.is_last)
                : NULL;
}

JNIEXPORT jstring BINDING(piper_1version)(JNIEnv *env, jclass cls) {
    (void)cls;
    return (*env)->NewStringUTF(env, piper_version());
}

JNIEXPORT jint BINDING(piper_1get_1sample_1rate)(JNIEnv *env, jclass cls, jlong handle) {
    (void)env;
    (void)cls;
    return handle ? piper_get_sample_rate((piper_synthesizer *)(intptr_t)handle) : 0;
}

JNIEXPORT jboolean BINDING(piper_1uses_1espeak_1phonemes)(JNIEnv *env, jclass cls, jlong handle) {
    (void)env;
    (void)cls;
    return handle && piper_uses_espeak_phonemes((piper_synthesizer *)(intptr_t)handle);
}
