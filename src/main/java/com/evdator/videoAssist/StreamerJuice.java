/*
 * Sends encoded output to a Juice instance and feeds audio read back from it into the mixer.
 * startStreaming starts the encoder and Juice, then a high-priority thread that, while working is
 * true, copies audio from juice into the mixer's aux1 input. stopStreaming clears working, joins
 * that thread, then stops Juice. writeSampleData keeps the first codec-config video buffer, puts
 * it in front of every key frame, drops video until that buffer has arrived, and passes audio
 * straight through.
 */
package com.evdator.videoAssist;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class StreamerJuice extends Encoder {
    private final static boolean VERBOSE = false;
    private final static String TAG = "juiceStreamer";

	private volatile boolean working;
	private final Context context;
	private final AudioMixer audioMixer;
	private final Juice juice;
	private ByteBuffer videoSPSandPPS;
	private boolean haveVideoSPSandPPS;
	private Thread mixMinusReceiveThread;

    public StreamerJuice(final Context context, EncoderConfig.VideoConfig videoConfig, EncoderConfig.AudioConfig audioConfig, AudioMixer audioMixer) {
        super(videoConfig, audioConfig);
		this.context = context;
		this.audioMixer = audioMixer;
        working = false;
        juice = new Juice(context, false, Utils.id(context), new Juice.Callback() {
            @Override
            public void callback(String message) {
                UiThread.snackbar((Activity) context, message);
            }
        });
    }

    public void startStreaming() {
        super.startEncoder();
		juice.start(Utils.appPath(context), null);

		mixMinusReceiveThread = new Thread() {
			@Override
			public void run() {
				// Each read and aux1 write uses this whole length: twice the mixer's buffer size.
				int bufferSize = audioMixer.bufferSize() * 2;
				ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(bufferSize);
				while (working) {
					if(juice.readAudio(bufferSize, receiveBuffer)) {
						audioMixer.aux1_write(bufferSize, 0, receiveBuffer);
					}
				}
			}
		};

		// working must be true before start(), or the loop could see false and exit at once.
		working = true;
		mixMinusReceiveThread.setPriority(Thread.MAX_PRIORITY);
		mixMinusReceiveThread.start();
    }

    public void stopStreaming() {
        super.stopEncoder();
        // Clearing working lets the loop end after its current read so join returns; Juice stops
        // only after that.
        working = false;

		try {
			mixMinusReceiveThread.join();
			mixMinusReceiveThread = null;
		}
		catch (InterruptedException ignore) {}

		juice.stop();
    }

    @Override
    public synchronized void writeSampleData(int type, ByteBuffer buf, MediaCodec.BufferInfo bufferInfo) {
		try {
			// Narrows buf to this sample's bytes, so the puts and writes below see nothing else.
			buf.position(bufferInfo.offset);
			buf.limit(bufferInfo.offset + bufferInfo.size);
			if (type == VIDEO) {
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					//first frames are the sps and pps
					if (!haveVideoSPSandPPS) {
						videoSPSandPPS = ByteBuffer.allocateDirect(bufferInfo.size);
						videoSPSandPPS.put(buf);
						haveVideoSPSandPPS = true;
					}
				} else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
					if (haveVideoSPSandPPS) {
						// A 30-byte config buffer and a 5000-byte key frame give a 5030-byte iBuf,
						// config first; the rewind is needed because the earlier put left
						// videoSPSandPPS at its end.
						ByteBuffer iBuf = ByteBuffer.allocateDirect(videoSPSandPPS.capacity() + bufferInfo.size);
						videoSPSandPPS.rewind();
						iBuf.put(videoSPSandPPS);
						iBuf.put(buf);
						iBuf.rewind();
						juice.writeVideo(iBuf, iBuf.capacity(), bufferInfo.presentationTimeUs, true);
					}
				} else {
					if (haveVideoSPSandPPS) {
						juice.writeVideo(buf, bufferInfo.size, bufferInfo.presentationTimeUs, false);
						
					}
				}

				return;
			} else if (type == AUDIO) {
				juice.writeAudio(buf, bufferInfo.size, bufferInfo.presentationTimeUs);
				return;
			}
		} catch (Exception e) {

		}
    }
}
