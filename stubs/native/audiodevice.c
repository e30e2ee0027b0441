/*
 * Stand-in for the audio hardware (see audiodevice.h): a thread that ticks one period of frames
 * at the sample rate (960 frames every 20 ms at 48 kHz), captures silence from the microphone,
 * hands it to the mixer and discards what the mixer plays to the local output.
 */
#include "audiodevice.h"

#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <time.h>

struct audiodevice {
    int input_id, output_id, mute_monitoring, frames;
    float gain;
    long period_ns;
    volatile int running;
    audiodevice_period_fn fn;
    void *user;
    int16_t *mic, *out;
    pthread_t thread;
};

static void *device_thread(void *arg) {
    audiodevice *dev = arg;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (dev->running) {
        next.tv_nsec += dev->period_ns;
        while (next.tv_nsec >= 1000000000L) { next.tv_nsec -= 1000000000L; next.tv_sec++; }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        // the microphone hears nothing: silence, whatever the gain
        for (int i = 0; i < dev->frames * 2; i++) dev->mic[i] = (int16_t)(0.0f * dev->gain);
        dev->fn(dev->user, dev->mic, dev->out, dev->frames);
        // direct monitoring of the microphone on the output, then the output is played (dropped)
        if (!dev->mute_monitoring) {
            for (int i = 0; i < dev->frames * 2; i++) {
                int v = dev->out[i] + dev->mic[i];
                dev->out[i] = (int16_t)(v > 32767 ? 32767 : v < -32768 ? -32768 : v);
            }
        }
    }
    return NULL;
}

audiodevice *audiodevice_open(int input_id, int output_id, int mic_gain, int mute_monitoring,
                              int sample_rate, int frames, audiodevice_period_fn fn, void *user) {
    audiodevice *dev = calloc(1, sizeof(audiodevice));
    dev->input_id = input_id;
    dev->output_id = output_id;
    dev->gain = powf(10.0f, mic_gain / 20.0f);
    dev->mute_monitoring = mute_monitoring;
    dev->frames = frames;
    dev->period_ns = (long)(1000000000LL * frames / sample_rate);
    dev->fn = fn;
    dev->user = user;
    dev->mic = calloc(frames * 2, sizeof(int16_t));
    dev->out = calloc(frames * 2, sizeof(int16_t));
    dev->running = 1;
    pthread_create(&dev->thread, NULL, device_thread, dev);
    return dev;
}

void audiodevice_close(audiodevice *dev) {
    dev->running = 0;
    pthread_join(dev->thread, NULL);
    free(dev->mic);
    free(dev->out);
    free(dev);
}
