/*
 * Native side of AudioMixer: a 48 kHz stereo s16 mixer that runs one 960-frame period at a time
 * on the audio device's clock.
 *
 * Channels: 0 mic (from the device), 1 MP1, 2 MP2, 3 AUX1, 4 TTS. Each has a state (0 off,
 * 1 open, 2 on; off takes it out of the program), a level 0..127 (100 = unity) and monitoring
 * (0 or 100: prelisten on the local output, before the level). MP1, MP2 and AUX1 are written
 * into input rings in the mixer's format; TTS arrives in the engine's format (24 kHz mono s16)
 * and is doubled to 48 kHz stereo as it is mixed. Each period the mixer takes one period from
 * every input ring (silence where a ring runs short) and writes the program, and the program
 * less MP1 and less MP2 (mix-minus), into output rings; when an output ring is full its oldest
 * audio is dropped.
 *
 * All counts are bytes. Buffers are direct and used from offset 0. Writes and reads go in whole
 * or not at all, and nothing waits for room or data.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "audiodevice.h"

#define SAMPLE_RATE 48000
#define PERIOD_FRAMES 960
#define PERIOD_SAMPLES (PERIOD_FRAMES * 2)
#define PERIOD_BYTES (PERIOD_FRAMES * 4)
#define CHANNELS 5
#define TTS 4

typedef struct {
    unsigned char *data;
    int size, rd, count;
} ring;

typedef struct {
    pthread_mutex_t lock;
    int state[CHANNELS], level[CHANNELS], monitor[CHANNELS];
    ring in[CHANNELS];     // 1 MP1, 2 MP2, 3 AUX1, 4 TTS (in[0] unused: the mic comes from the device)
    ring pgm, mix_minus[2];
    audiodevice *dev;
} mixer;

static void ring_init(ring *r, int size) { r->data = malloc(size); r->size = size; r->rd = r->count = 0; }

static void ring_put(ring *r, const void *src, int n) {
    int w = (r->rd + r->count) % r->size, first = n < r->size - w ? n : r->size - w;
    memcpy(r->data + w, src, first);
    memcpy(r->data, (const unsigned char *)src + first, n - first);
    r->count += n;
}

static void ring_get(ring *r, void *dst, int n) {
    int first = n < r->size - r->rd ? n : r->size - r->rd;
    memcpy(dst, r->data + r->rd, first);
    memcpy((unsigned char *)dst + first, r->data, n - first);
    r->rd = (r->rd + n) % r->size;
    r->count -= n;
}

// output rings keep the newest audio
static void ring_put_over(ring *r, const void *src, int n) {
    int drop = n - (r->size - r->count);
    if (drop > 0) { r->rd = (r->rd + drop) % r->size; r->count -= drop; }
    ring_put(r, src, n);
}

static int16_t clip(float v) { return (int16_t)(v > 32767.0f ? 32767.0f : v < -32768.0f ? -32768.0f : v); }

// one period, on the device thread
static void mix_period(void *user, const int16_t *mic, int16_t *out, int frames) {
    mixer *m = user;
    int16_t src[CHANNELS][PERIOD_SAMPLES], tts[PERIOD_FRAMES / 2], pgm[PERIOD_SAMPLES], mm[2][PERIOD_SAMPLES];
    memcpy(src[0], mic, PERIOD_BYTES);
    pthread_mutex_lock(&m->lock);
    for (int ch = 1; ch < TTS; ch++) {
        int n = m->in[ch].count < PERIOD_BYTES ? m->in[ch].count : PERIOD_BYTES;
        ring_get(&m->in[ch], src[ch], n);
        memset((unsigned char *)src[ch] + n, 0, PERIOD_BYTES - n);
    }
    int n = m->in[TTS].count < (int)sizeof(tts) ? m->in[TTS].count : (int)sizeof(tts);
    ring_get(&m->in[TTS], tts, n);
    memset((unsigned char *)tts + n, 0, sizeof(tts) - n);
    for (int i = 0; i < PERIOD_SAMPLES; i++) src[TTS][i] = tts[i / 4];

    for (int i = 0; i < PERIOD_SAMPLES; i++) {
        float sum = 0, own[2] = {0, 0}, mon = 0;
        for (int ch = 0; ch < CHANNELS; ch++) {
            float v = m->state[ch] ? src[ch][i] * m->level[ch] / 100.0f : 0;
            sum += v;
            if (ch == 1 || ch == 2) own[ch - 1] = v;
            mon += src[ch][i] * m->monitor[ch] / 100.0f;
        }
        pgm[i] = clip(sum);
        mm[0][i] = clip(sum - own[0]);
        mm[1][i] = clip(sum - own[1]);
        out[i] = clip(mon);
    }
    ring_put_over(&m->pgm, pgm, PERIOD_BYTES);
    ring_put_over(&m->mix_minus[0], mm[0], PERIOD_BYTES);
    ring_put_over(&m->mix_minus[1], mm[1], PERIOD_BYTES);
    pthread_mutex_unlock(&m->lock);
}

// ring calls from Java, under the lock
static jboolean write_ring(JNIEnv *env, jlong ptr, int ch, jint bytes, jobject buffer) {
    mixer *m = (mixer *)(intptr_t)ptr;
    pthread_mutex_lock(&m->lock);
    jboolean ok = bytes <= m->in[ch].size - m->in[ch].count;
    if (ok) ring_put(&m->in[ch], (*env)->GetDirectBufferAddress(env, buffer), bytes);
    pthread_mutex_unlock(&m->lock);
    return ok;
}

static jboolean read_ring(JNIEnv *env, jlong ptr, ring *r, jint bytes, jobject buffer) {
    mixer *m = (mixer *)(intptr_t)ptr;
    pthread_mutex_lock(&m->lock);
    jboolean ok = bytes <= r->count;
    if (ok) ring_get(r, (*env)->GetDirectBufferAddress(env, buffer), bytes);
    pthread_mutex_unlock(&m->lock);
    return ok;
}

static jint count_of(jlong ptr, ring *r, int free) {
    mixer *m = (mixer *)(intptr_t)ptr;
    pthread_mutex_lock(&m->lock);
    jint n = free ? r->size - r->count : r->count;
    pthread_mutex_unlock(&m->lock);
    return n;
}

static void flush_ring(jlong ptr, ring *r) {
    mixer *m = (mixer *)(intptr_t)ptr;
    pthread_mutex_lock(&m->lock);
    r->rd = r->count = 0;
    pthread_mutex_unlock(&m->lock);
}

#define M(p) ((mixer *)(intptr_t)(p))
#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_evdator_videoAssist_AudioMixer_##name

/** Opens the device (input id, output id, mic gain, mute mic monitoring); 0 when the rate or
 *  period is not the mixer's. */
JNI(jlong, nativeOpen)(JNIEnv *env, jobject obj, jint inputId, jint outputId, jint sampleRate,
                       jint framesPerBurst, jint micGain, jboolean muteMicMonitoring) {
    if (sampleRate != SAMPLE_RATE || framesPerBurst != PERIOD_FRAMES) return 0;
    mixer *m = calloc(1, sizeof(mixer));
    pthread_mutex_init(&m->lock, NULL);
    for (int ch = 1; ch < TTS; ch++) ring_init(&m->in[ch], 8 * PERIOD_BYTES);
    ring_init(&m->in[TTS], 30 * 24000 * 2);   // 30 s of engine audio: TTS arrives faster than real time
    ring_init(&m->pgm, 16 * PERIOD_BYTES);
    ring_init(&m->mix_minus[0], 16 * PERIOD_BYTES);
    ring_init(&m->mix_minus[1], 16 * PERIOD_BYTES);
    m->dev = audiodevice_open(inputId, outputId, micGain, muteMicMonitoring, SAMPLE_RATE, PERIOD_FRAMES, mix_period, m);
    return (jlong)(intptr_t)m;
}

JNI(void, nativeClose)(JNIEnv *env, jobject obj, jlong ptr) {
    mixer *m = M(ptr);
    audiodevice_close(m->dev);
    for (int ch = 1; ch < CHANNELS; ch++) free(m->in[ch].data);
    free(m->pgm.data);
    free(m->mix_minus[0].data);
    free(m->mix_minus[1].data);
    pthread_mutex_destroy(&m->lock);
    free(m);
}

JNI(void, nativeState)(JNIEnv *env, jobject obj, jlong ptr, jint ch, jint state) {
    pthread_mutex_lock(&M(ptr)->lock); M(ptr)->state[ch] = state; pthread_mutex_unlock(&M(ptr)->lock);
}
JNI(void, nativeLevel)(JNIEnv *env, jobject obj, jlong ptr, jint ch, jint level) {
    pthread_mutex_lock(&M(ptr)->lock); M(ptr)->level[ch] = level; pthread_mutex_unlock(&M(ptr)->lock);
}
JNI(void, nativeMonitoring)(JNIEnv *env, jobject obj, jlong ptr, jint ch, jint value) {
    pthread_mutex_lock(&M(ptr)->lock); M(ptr)->monitor[ch] = value; pthread_mutex_unlock(&M(ptr)->lock);
}

JNI(jboolean, nativePgmRead)(JNIEnv *env, jobject obj, jlong ptr, jint bytes, jobject buffer) { return read_ring(env, ptr, &M(ptr)->pgm, bytes, buffer); }
JNI(jint, nativePgmAvailableToRead)(JNIEnv *env, jobject obj, jlong ptr) { return count_of(ptr, &M(ptr)->pgm, 0); }
JNI(void, nativePgmFlush)(JNIEnv *env, jobject obj, jlong ptr) { flush_ring(ptr, &M(ptr)->pgm); }

JNI(jboolean, nativeMp1Write)(JNIEnv *env, jobject obj, jlong ptr, jint bytes, jobject buffer) { return write_ring(env, ptr, 1, bytes, buffer); }
JNI(jint, nativeMp1AvailableToWrite)(JNIEnv *env, jobject obj, jlong ptr) { return count_of(ptr, &M(ptr)->in[1], 1); }
JNI(jint, nativeMp1AvailableToRead)(JNIEnv *env, jobject obj, jlong ptr) { return count_of(ptr, &M(ptr)->in[1], 0); }
JNI(jboolean, nativeMp1MixMinusRead)(JNIEnv *env, jobject obj, jlong ptr, jint bytes, jobject buffer) { return read_ring(env, ptr, &M(ptr)->mix_minus[0], bytes, buffer); }
JNI(jint, nativeMp1MixMinusAvailableToRead)(JNIEnv *env, jobject obj, jlong ptr) { return count_of(ptr, &M(ptr)->mix_minus[0], 0); }
JNI(void, nativeMp1Flush)(JNIEnv *env, jobject obj, jlong ptr) { flush_ring(ptr, &M(ptr)->in[1]); }

JNI(jboolean, nativeMp2Write)(JNIEnv *env, jobject obj, jlong ptr, jint bytes, jobject buffer) { return write_ring(env, ptr, 2, bytes, buffer); }
JNI(jint, nativeMp2AvailableToWrite)(JNIEnv *env, jobject obj, jlong ptr) { return count_of(ptr, &M(ptr)->in[2], 1); }
JNI(jint, nativeMp2AvailableToRead)(JNIEnv *env, jobject obj, jlong ptr) { return count_of(ptr, &M(ptr)->in[2], 0); }
JNI(jboolean, nativeMp2MixMinusRead)(JNIEnv *env, jobject obj, jlong ptr, jint bytes, jobject buffer) { return read_ring(env, ptr, &M(ptr)->mix_minus[1], bytes, buffer); }
JNI(jint, nativeMp2MixMinusAvailableToRead)(JNIEnv *env, jobject obj, jlong ptr) { return count_of(ptr, &M(ptr)->mix_minus[1], 0); }
JNI(void, nativeMp2Flush)(JNIEnv *env, jobject obj, jlong ptr) { flush_ring(ptr, &M(ptr)->in[2]); }

JNI(jboolean, nativeAux1Write)(JNIEnv *env, jobject obj, jlong ptr, jint bytes, jobject buffer) { return write_ring(env, ptr, 3, bytes, buffer); }

JNI(jboolean, nativeTtsWrite)(JNIEnv *env, jobject obj, jlong ptr, jbyteArray audio) {
    mixer *m = M(ptr);
    jint bytes = (*env)->GetArrayLength(env, audio);
    jbyte *data = (*env)->GetByteArrayElements(env, audio, NULL);
    pthread_mutex_lock(&m->lock);
    jboolean ok = bytes <= m->in[TTS].size - m->in[TTS].count;
    if (ok) ring_put(&m->in[TTS], data, bytes);
    pthread_mutex_unlock(&m->lock);
    (*env)->ReleaseByteArrayElements(env, audio, data, JNI_ABORT);
    return ok;
}
JNI(void, nativeTtsFlush)(JNIEnv *env, jobject obj, jlong ptr) { flush_ring(ptr, &M(ptr)->in[TTS]); }
