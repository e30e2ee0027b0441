package com.evdator.videoAssist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.nio.ByteBuffer;

/**
 * Fields such as surfaceTexture, ready and textureUpdated are not declared here and are used as
 * inherited from OESTexture, together with createSurfaceTexture() and releaseSurfaceTexture().
 */
public class MediaPlayerPlane2
//==============================

        extends OESTexture
        implements Player.Listener // ExoPlayer
{
    private static final String TAG = "MediaPlayerPlane2";
    private static final boolean VERBOSE = false;           // lots of logging

    private final Context context;
    /**
     * Set true at the end of the juice path of open(), or on the first STATE_BUFFERING for an
     * ExoPlayer. Until then play, seek, pause, from and setLoop do nothing.
     */
    private boolean isOpen = false;
    private final EventBus eventBus;
    private final Files files;
    private final int index; // 0 or 1 (for MediaPlayer 1 & 2)
    private int loopState = -1; // -1 = not set; 1 = loop back to 'from' at end of playback
    private long from = -1; // millisecond value or -1 if we're looping from 0

    // ExoPlayer
    private Uri uri;
    private Surface surface = null;
    private ExoPlayer exoPlayer = null;
    /**
     * Decided in open() from the URI text alone, not from the decoded tracks.
     */
    private boolean audioOnly = false;

    private final AudioMixer audioMixer;
    private final TakeOptions takeOptions;
    private final Preferences preferences;

    // Juice
    private Juice juiceClient = null;
    private Thread juiceReceiveThread = null;
    private Encoder mixMinus = null;
    /**
     * Volatile because the receive thread polls it while close() clears it from another thread.
     * Clearing it is what lets the loop end so that join() can return.
     */
    private volatile boolean receiving = false;

    public MediaPlayerPlane2(Context context, Files files, EventBus eventBus, AudioMixer audioMixer, int index)
    //-----------------------------------------------------------------------------------------------------------
    {
        this.context = context;
        this.files = files;
        this.eventBus = eventBus;
        this.audioMixer = audioMixer;
        this.index = index;

        // Must happen before any message can reach rxMessage. release() undoes it.
        eventBus.register(this);


        this.preferences = new Preferences(context);
        // The take options are bound to the same device code that this slot answers to.
        this.takeOptions = new TakeOptions(context, eventBus, index == 0 ? Msg.MP1 : Msg.MP2);

    } // MediaPlayerPlane2


    /**
     * After this call the instance no longer receives messages, so it cannot be reopened by OPEN.
     */
    public void release()
    //-------------------
    {
        close();
        eventBus.unregister(this);
    } // release()


    /**
     * Safe to call when nothing is open, but it still posts the three stop messages on every call.
     * The receive thread is joined before the encoder and Juice client are stopped and nulled,
     * because that thread calls juiceClient.readAudio and would otherwise use a client that is
     * stopping or already null.
     */
    private void close()
    //------------------
    {
        if (VERBOSE) Log.i(TAG, "close() [index = " + index + "]");
        if (eventBus != null) {
            if (index == 0) {
                eventBus.post(new Msg(TAG, Msg.MP1, Msg.LEVEL, 0L));
                eventBus.post(new Msg(TAG, Msg.MP1, Msg.MONITOR));
                eventBus.post(new Msg(TAG, Msg.MP1, Msg.STOP));
            } else {
                eventBus.post(new Msg(TAG, Msg.MP2, Msg.LEVEL, 0L));
                eventBus.post(new Msg(TAG, Msg.MP2, Msg.MONITOR));
                eventBus.post(new Msg(TAG, Msg.MP2, Msg.STOP));
            }
        }
        isOpen = false;
        ready = false;
        audioOnly = false;
        loopState = -1;
        from = -1;
        uri = null;
        textureUpdated = false;

        // join() blocks the caller until the loop sees this flag, which can take as long as the
        // current readAudio call.
        receiving = false;
        try {
            if (juiceReceiveThread != null) {
                juiceReceiveThread.join();
                juiceReceiveThread = null;
            }
        } catch (InterruptedException e) {
        }

        if (mixMinus != null) {
            mixMinus.stopEncoder();
            mixMinus = null;
        }

        if (juiceClient != null) {
            juiceClient.stop();
            juiceClient = null;
        }

        // The player (or juice) renders into a Surface that wraps surfaceTexture, so the player
        // is released before the Surface and the Surface before the texture.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            releaseSurfaceTexture();
            surfaceTexture = null;
        }
    } // close()


    /**
     * Reopening an open slot closes it first, which posts STOP before the new source starts. The
     * Surface is created before the path is chosen, because both the Juice client and ExoPlayer
     * render into it.
     */
    private void open(Uri uri)
    //------------------------
    {
        if (VERBOSE) Log.i(TAG, "open(" + uri + ") [index = " + index + "]");
        if (isOpen) {
            close();
        }
        this.uri = uri;
        surfaceTexture = createSurfaceTexture();
        surface = new Surface(surfaceTexture);

        if (preferences.persistentTakeOptions()) {
            restoreState();
        }

        if (uri.toString().contains("juice://")) {
            int source = (index == 0) ? (Msg.MP1) : (Msg.MP2);
            if (source == Msg.MP1) {
                // PLAY is posted at once here because this path has no ExoPlayer and so gets no
                // STATE_READY event to post it later.
                eventBus.post(new Msg(TAG, Msg.MP1, Msg.PLAY));
            } else {
                eventBus.post(new Msg(TAG, Msg.MP2, Msg.PLAY));
            }
            // When the URI contains this device's own id, the slot index is appended, so the two
            // slots use different ids. For example, id X at index 1 becomes "X-1".
            String id = (uri.toString().contains(Utils.id(context))) ? Utils.id(context) + "-" + index : Utils.id(context);
            juiceClient = new Juice(context, true, id, new Juice.Callback() {
                @Override
                public void callback(String errorStr) {
                    // The context is cast to Activity here, so a slot that uses juice must be
                    // built with an Activity.
                    UiThread.snackbar((Activity) context, errorStr);
                }
            });
            juiceClient.start(Utils.appPath(context), surface);

            String remoteId = Utils.substringAfterLast(uri.toString().trim(), "juice://");
            juiceClient.connectToDevice(remoteId);

            // The encoder output is not written to a file. The overridden writeSampleData forwards
            // it to the remote end through the Juice client.
            mixMinus = new Encoder(null, new EncoderConfig.AudioConfig(2, 48000, 96000, audioMixer, index)) {
                @Override
                public synchronized void writeSampleData(int track, ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
                    try {
                        // Only audio-track samples with a positive timestamp are sent. A sample
                        // stamped 0 is dropped. Exceptions are swallowed so that one failed send
                        // does not stop the encoder.
                        if ((track == Encoder.AUDIO) && (bufferInfo.presentationTimeUs > 0)) { // audio
                            juiceClient.writeAudio(outputBuffer, bufferInfo.size, bufferInfo.presentationTimeUs);
                        }
                    } catch (Exception e) {
                    }
                }
            };
            mixMinus.startEncoder();

            receiving = true;
            // Reads from the client only when the mixer slot has room for a whole buffer, so each
            // chunk read can be written in full. One direct buffer is reused for every read. The
            // loop does not sleep, so it spins while the mixer has no room.
            juiceReceiveThread = new Thread() {
                @Override
                public void run() {
                    final int bufferSize = audioMixer.bufferSize();
                    ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
                    while (receiving) {
                        if (source == Msg.MP1) {
                            if (audioMixer.mp1_available_to_write() >= bufferSize) {
                                if (juiceClient.readAudio(bufferSize, buffer)) {
                                    audioMixer.mp1_write(bufferSize, 0, buffer);
                                }
                            }
                        } else { // MP2
                            if (audioMixer.mp2_available_to_write() >= bufferSize) {
                                if (juiceClient.readAudio(bufferSize, buffer)) {
                                    audioMixer.mp2_write(bufferSize, 0, buffer);
                                }
                            }
                        }
                    }
                }
            };
            juiceReceiveThread.setPriority(Thread.MAX_PRIORITY);
            juiceReceiveThread.start();

            isOpen = true;
            return;
        }

        // The renderer factory returns exactly one audio renderer, whose sink feeds this slot of
        // the mixer, and one video renderer. No text or metadata renderers are created.
        exoPlayer = new ExoPlayer.Builder(context).setRenderersFactory(new RenderersFactory() {
            @Override
            public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener,
                                              AudioRendererEventListener audioRendererEventListener, TextOutput textRendererOutput,
                                              MetadataOutput metadataRendererOutput) {
                return new Renderer[]{new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT, null, null, new AudioMixerSink(index, audioMixer)),
                        new MediaCodecVideoRenderer(context, MediaCodecSelector.DEFAULT, 1, new Handler(), null, 0)};
            }
        }).build();

        exoPlayer.setVideoSurface(surface);

        BaseMediaSource mediaSource = null;
        // RTSP streams may use UDP transport because TCP is not forced. Every other URI is read as
        // a local file through FileDataSource.
        if (uri.toString().contains("rtsp://")) {
            RtspMediaSource.Factory factory = new RtspMediaSource.Factory().setForceUseRtpTcp(false);
            mediaSource = factory.createMediaSource(MediaItem.fromUri(uri));
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(new FileDataSource.Factory()).createMediaSource(MediaItem.fromUri(uri));
        }
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.addListener(new PlayerEventListener());
        exoPlayer.prepare();
        // Also a substring test, so a name like "clip.mp3" counts as audio-only wherever the
        // suffix appears.
        audioOnly = uri.toString().contains(".m4a") || uri.toString().contains(".mp3") || uri.toString().contains(".wav");
    } // open()


    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // At the end of playback the mixer slot is flushed first, so no buffered audio from
            // the old pass remains. With loopState 1, playback seeks to `from`, or to 0 if it is
            // -1, and resumes. Otherwise the same stop messages as close() are posted, but the
            // player is kept so it can be replayed.
            if (playbackState == Player.STATE_ENDED) {
                if (index == 0) {
                    audioMixer.mp1_flush();
                } else if (index == 1) {
                    audioMixer.mp2_flush();
                }
                if (loopState == 1) {
                    if (from == -1) {
                        exoPlayer.seekTo(0);
                    } else {
                        exoPlayer.seekTo(from);
                    }
                    exoPlayer.setPlayWhenReady(true);
                } else {
                    if (eventBus != null) {
                        if (index == 0) {
                            eventBus.post(new Msg(TAG, Msg.MP1, Msg.LEVEL, 0L));
                            eventBus.post(new Msg(TAG, Msg.MP1, Msg.MONITOR));
                            eventBus.post(new Msg(TAG, Msg.MP1, Msg.STOP));
                        } else if (index == 1) {
                            eventBus.post(new Msg(TAG, Msg.MP2, Msg.LEVEL, 0L));
                            eventBus.post(new Msg(TAG, Msg.MP2, Msg.MONITOR));
                            eventBus.post(new Msg(TAG, Msg.MP2, Msg.STOP));
                        }
                    }
                }
            } else if (playbackState == Player.STATE_READY) {
                // Only streams announce PLAY when ready. File playback starts only on a PLAY
                // message handled by play().
                if (uri.toString().contains("rtsp://") || uri.toString().contains("juice://")) {
                    if (index == 0) {
                        eventBus.post(new Msg(TAG, Msg.MP1, Msg.PLAY));
                    } else if (index == 1) {
                        eventBus.post(new Msg(TAG, Msg.MP2, Msg.PLAY));
                    }
                }
            } else if (playbackState == Player.STATE_BUFFERING) {
                // Streams start by themselves as soon as they buffer. For every source, this first
                // buffering event is what marks the slot open.
                if (uri.toString().contains("rtsp://") || uri.toString().contains("juice://")) {
                    exoPlayer.setPlayWhenReady(true);
                }
                isOpen = true;
            }
        } // onPlaybackStateChanged()

        @Override
        public void onPlayerError(PlaybackException error) {
            if (VERBOSE) {
                Log.e(TAG, "ExoPlayer Error: " + error.getMessage());
            }
            // The player has stopped for good, so the slot is closed and its stop posted.
            close();
        }
    } // PlayerEventListener


    public boolean isOpen() { return isOpen; } // isOpen()


    /**
     * Streams are skipped because they already start themselves in STATE_BUFFERING.
     */
    private void play()
    //-----------------
    {
        if (isOpen) {
            if ((!uri.toString().contains("rtsp://")) && (!uri.toString().contains("juice://"))) {
                if (exoPlayer != null) {
                    exoPlayer.setPlayWhenReady(true);
                }
            }
        }
    } // play()


    /**
     * Recording the position as `from` makes a later loop restart at the point last sought to, not
     * at 0.
     */
    private void seek(long position)
    //------------------------------
    {
        if (isOpen) {
            if (exoPlayer != null) {
                from = position;
                exoPlayer.seekTo(position);
            }
        }
    } // seek(long)


    /**
     * A value of 1 turns looping on, and any other value leaves it off. A LOOP that arrives before
     * the ExoPlayer is open resets loopState to -1 instead of storing the value.
     */
    private void setLoop(int value)
    //-----------------------------
    {
        if (VERBOSE) Log.i(TAG, "setLoop(" + value + ")");
        if (isOpen && (exoPlayer != null)) {
            loopState = value;
        } else {
            loopState = -1;
        }
    } // setLoop()


    /**
     * Both stores the loop start point and seeks there, and seek() stores the same value again.
     */
    private void from(long value)
    //---------------------------
    {
        if (isOpen && (exoPlayer != null)) {
            from = value;
            seek(from);
        }
    } // from()


    private void pause()
    //------------------
    {
        if (VERBOSE) Log.i(TAG, "pause()");
        if (isOpen) {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
            }
        }
    } // pause()


    /**
     * Returns the position in milliseconds, or 0 when the slot is not open.
     */
    public long getPosition()
    //-----------------------
    {
        if (isOpen) {
            if (exoPlayer != null) {
                return exoPlayer.getCurrentPosition();
            }
        }
        return 0L;
    } // getPosition()


    /**
     * A duration between 1 and 999 ms is raised to 1000. For example, 400 becomes 1000. Zero or a
     * negative value, such as an unknown duration, is returned unchanged.
     */
    public long getDuration()
    //-----------------------
    {
        if (isOpen) {
            if (exoPlayer != null) {
                long duration = exoPlayer.getDuration();
                if ((duration > 0) && (duration < 1000)) {
                    duration = 1000;
                }
                return duration;
            }
        }
        return 0L;
    } // getDuration()


    public boolean audioOnly() {
        return audioOnly;
    } // audioOnly()


    /**
     * Keys combine the prefix and the field, for example "mp2AudioLevel". apply() writes them
     * asynchronously.
     */
    private void saveState() {
        String prefix = (index == 0) ? ("mp1") : ("mp2");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(prefix + "VideoOptions", takeOptions.getVideoOptions());
        editor.putInt(prefix + "AudioOptions", takeOptions.getAudioOptions());
        editor.putInt(prefix + "AudioLevel", takeOptions.getAudioLevel());
        editor.apply();
    } // saveState()


    /**
     * Missing keys fall back to 0 for the video and audio options and to 100 for the audio level.
     */
    private void restoreState() {
        String prefix = (index == 0) ? ("mp1") : ("mp2");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        takeOptions.setVideoOptions(sharedPrefs.getInt(prefix + "VideoOptions", 0));
        takeOptions.setAudioOptions(sharedPrefs.getInt(prefix + "AudioOptions", 0));
        takeOptions.setAudioLevel(sharedPrefs.getInt(prefix + "AudioLevel", 100));
    } // restoreState()


    /**
     * The options are saved only when the dialog is confirmed and persistence is enabled in
     * preferences.
     */
    public void showTakeOptionsDialog()
    //---------------------------------
    {
        if (index == 0) {
            takeOptions.show("MP1 take options", new TakeOptions.Callback() {
                @Override
                public void response(boolean ok) {
                    if ((ok) && (preferences.persistentTakeOptions())) {
                        saveState();
                    }
                }
            });
        } else {
            takeOptions.show("MP2 take options", new TakeOptions.Callback() {
                @Override
                public void response(boolean ok) {
                    if ((ok) && (preferences.persistentTakeOptions())) {
                        saveState();
                    }
                }
            });
        }
    } // showTakeOptionsDialog()


    public TakeOptions getTakeOptions() {
        return takeOptions;
    } //getTakeOptions()


    /**
     * The loop checkbox posts a LOOP message instead of calling setLoop directly, so the change
     * takes the same path as an outside request. The inset of 27 dp is converted to pixels, and
     * dimming is cleared so the view behind stays visible.
     */
    public void showPlayerOptionDialog()
    //----------------------------------
    {
        Resources r = context.getResources();
        final int INSET = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27.0f, r.getDisplayMetrics());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (index == 0) {
            builder.setTitle("MP1 options");
        } else {
            builder.setTitle("MP2 0ptions");
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(INSET, INSET, INSET, INSET);
        layout.setOrientation(LinearLayout.VERTICAL);

        CheckBox playLoopCheckBox = new CheckBox(context);
        playLoopCheckBox.setText("Loop");
        playLoopCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        // Shows the current state: checked only when looping has been set to a positive value.
        playLoopCheckBox.setChecked(loopState > 0);
        playLoopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                // Different module name so rxMessage() of this instance does not skip it
                if (index == 0) {
                    eventBus.post(new Msg("MediaPlayerPlane21", Msg.MP1, Msg.LOOP, isChecked ? 1L : 0L));
                } else if (index == 1) {
                    eventBus.post(new Msg("MediaPlayerPlane21", Msg.MP2, Msg.LOOP, isChecked ? 1L : 0L));
                }
            }
        });
        layout.addView(playLoopCheckBox);

        builder.setView(layout);

        builder.setPositiveButton("Ok", null);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    } // showPlayerOptionDialog()


    /**
     * Ignores every message whose module equals TAG, which covers what either instance posts
     * itself. Each message is routed by device code, and index 0 handles only MP1 while index 1
     * handles only MP2. For OPEN, sValue is resolved to a path by predictVideoFilename, and a null
     * result opens nothing. Guava's EventBus calls this on the posting thread.
     */
    @Subscribe
    public void rxMessage(Msg msg)
    //----------------------------
    {
        if ((msg.module() != null) && (msg.module().equals(TAG))) return;

        switch (msg.device()) {
            case Msg.MP1:
                if (index == 0) {
                    if (msg.item() == Msg.OPEN) {
                        String filePath = files.predictVideoFilename(msg.sValue());
                        if (filePath != null) {
                            open(Uri.parse(filePath));
                        }
                    } else if (msg.item() == Msg.FROM) {
                        from(msg.lValue());
                    } else if (msg.item() == Msg.PLAY) {
                        play();
                    } else if (msg.item() == Msg.CLOSE) {
                        close();
                    } else if (msg.item() == Msg.LOOP) {
                        setLoop((int) msg.lValue());
                    } else if (msg.item() == Msg.PAUSE) {
                        pause();
                    }
                }
                break;
            case Msg.MP2:
                if (index == 1) {
                    if (msg.item() == Msg.OPEN) {
                        String filePath = files.predictVideoFilename(msg.sValue());
                        if (filePath != null) {
                            open(Uri.parse(filePath));
                        }
                    } else if (msg.item() == Msg.FROM) {
                        from(msg.lValue());
                    } else if (msg.item() == Msg.PLAY) {
                        play();
                    } else if (msg.item() == Msg.CLOSE) {
                        close();
                    } else if (msg.item() == Msg.LOOP) {
                        setLoop((int) msg.lValue());
                    } else if (msg.item() == Msg.PAUSE) {
                        pause();
                    }
                }
                break;
        }
    } // rxMessage()

} // MediaPlayerPlane2
