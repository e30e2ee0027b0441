/*
 * Stand-in for the audio hardware (input and output device) that the mixer runs on. The host has
 * no audio device, so audiodevice.c gives the mixer its clock, a silent microphone and a local
 * output that takes whatever is played to it.
 */
#ifndef AUDIODEVICE_H
#define AUDIODEVICE_H

#include <stdint.h>

/** Called once per period on the device thread: mic holds the captured frames, out is filled
 *  with the frames for the local output (stereo s16, interleaved). */
typedef void (*audiodevice_period_fn)(void *user, const int16_t *mic, int16_t *out, int frames);

typedef struct audiodevice audiodevice;

/** Opens input and output (ids -1 = default) and starts calling fn every period; mic_gain is
 *  the input gain in dB; unless mute_monitoring the microphone is also heard on the output. */
audiodevice *audiodevice_open(int input_id, int output_id, int mic_gain, int mute_monitoring,
                              int sample_rate, int frames, audiodevice_period_fn fn, void *user);
void audiodevice_close(audiodevice *dev);

#endif
