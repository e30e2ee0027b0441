package com.evdator.videoAssist;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL renderer fills the OpenGL environment. We use it to control other components (decoder/encoder etc..)
 * We draw the camera, both clips, the character generator, the overlay and the program output
 */
public class GLVideoRenderer implements GLSurfaceView.Renderer 
{
	private static final String TAG = "GLVideoRenderer";
	private static final boolean VERBOSE = false;
	
	private final Context context;
	private final Files files;
    private final VideoSurfaceView surface;
    private final EventBus eventBus;

    private final boolean gles30 = false;
	
    private final boolean camRequired = true;
    private final boolean mp1Required = true;
    private final boolean mp2Required = true;
    private final boolean cgRequired = true;
    private final boolean programRequired = true;
    private final boolean graticuleRequired = true;
    private final boolean ttsRequired = true;

	private final List<Source> cgPgmSources = new ArrayList<Source>();
	private final List<Source> cgKeySources = new ArrayList<Source>();
	private final List<Source> cgPvwSources = new ArrayList<Source>();
	
	/**
	 * Device code 3 is the camera, so the camera is the default preview.
	 */
	public int previewSource = Msg.CAM;
	public int requestedRecordState = 0;

    //input from ...
	public MediaPlayerPlane2 clip1Texture = null;
	public MediaPlayerPlane2 clip2Texture = null;
	public DeviceCameraPlane cameraTexture = null;
    public CharacterGeneratorPlane cgTexture = null;
    public GraticulePlane graticuleTexture = null;
	public TtsDevice ttsDevice = null;
	private boolean grab = false;

    //output to ...
	private RecorderMp4 mediaRecorder = null;
	private StreamerRtsp streamerRtsp = null;
	private StreamerJuice streamerJuice = null;
	
	private String requestedRecordFilename = null;
	private int currentRecordState = 0;

	private int frame = 0;
	private GLShaderProgram glProgram1, glProgram2, glProgram3, glProgram4;
	private Fbo camFbo  = null;
	private Fbo mp1Fbo  = null;
	private Fbo mp2Fbo  = null;
	private Fbo cgFbo   = null;
	private Fbo cgPgmFbo = null;
	private Fbo cgKeyFbo = null;
	private Fbo cgPvwFbo = null;
	private Fbo overlayFbo = null;
	private Fbo pgmFbo  = null;

	private int cgAlpha = 0;
	/**
	 * The full cycle is 0 off, 1 start fade in, 3 fading in, 5 key on, 2 start fade out, 4 fading
	 * out. processCgState moves 1→3→5 and 2→4→0.
	 */
	private int cgState = 0; //state 0=off, 1=start fade up, 2=start fade down
	private int cgStep  = 51; //fade step

	private int programAlpha = 255;
	/**
	 * programA and programB hold device codes 1 clip1, 2 clip2, 3 camera, 6 CG. At -1 nothing is
	 * drawn as program A until the first transition ends.
	 */
	private int programState = 0; //state 0=idle, 1=start fade, 2=fading
	private int programStep = 51; //fade step

	private int programA = -1;
	private int programB = -1;

	private long previousTimestampUs, currentTimestampUs;
	private long startRecordTimeUs;

	/**
	 * 1,000,000 µs / 30 = 33,333 µs, one frame at 30 fps.
	 */
	final long frameIntervalUs = 33333L;

	private int surfaceWidth, surfaceHeight; // original screen size
	private int sceneWidth, sceneHeight; // fixed window size used to create mvp matrix
	private int pgmWd, pgmHt, pvwWd, pvwHt;
	private float scale;

	private boolean cameraTextureReady = false;
	private boolean clip1TextureReady = false;
	private boolean clip2TextureReady = false;
	private boolean cg1TextureReady = false;
	private boolean overlayTextureReady = false;

    //Audio Mixer thread
	private AudioMixer audioMixer;
	
	//Settings
	private final Preferences preferences;
	private final String videoPath;
	private final String graphicsPath;
	private final int output;
	private final int frameHeight;
	private final int frameWidth;
	private final Preferences.AspectRatio aspectRatio;

    private final int bitRate;
	private final int iFrameInterval;
	private final String recordFileNameTag;

    private final String pictureFileNameTag;
	private final int audioInputDevice;
	private final int audioOutputDevice;
	private final int microphoneGain;
	private final boolean muteMicMonitoring;
	private final int layout;

    /**
	 * Constructor
	 * @param context
	 * @param files
	 * @param surfaceView
	 * @param eventBus
	 */
	public GLVideoRenderer(Context context, Files files, VideoSurfaceView surfaceView, EventBus eventBus) {
        this.context = context;
        this.files = files;
        this.surface = surfaceView;
        this.eventBus = eventBus;
        this.preferences = new Preferences(context);

        //get settings
        videoPath = preferences.videoPath();
        graphicsPath = preferences.graphicsPath();
        output = preferences.output();
        frameHeight = preferences.frameHeight();
        frameWidth = preferences.frameWidth();
        aspectRatio = preferences.aspectRatio();
        bitRate = preferences.bitRate(output);
        iFrameInterval = preferences.iFrameInterval(output);
        recordFileNameTag = preferences.recordFileNameTag();
        pictureFileNameTag = preferences.pictureFileNameTag();

        //audio mixer settings
	    audioInputDevice = preferences.audioInputDevice();
	    audioOutputDevice = preferences.audioOutputDevice();
	    microphoneGain = preferences.microphoneGain();
	    muteMicMonitoring = preferences.muteMicMonitoring();
	    layout = preferences.layout();

		//register for bus messages
		eventBus.register(this);

        //////////////////////////////////////////////////////////////////////////
        // Always create audio mixer first. Other threads need proper audioMixer instance
	    try {
		    // Clips, the TTS device and the encoders all take this instance, so it must exist
		    // before onSurfaceChanged creates them.
		    audioMixer = new AudioMixer(context, audioInputDevice, audioOutputDevice, microphoneGain, muteMicMonitoring, eventBus);
	    } catch (IOException e) {
		    //this is a crash
		    throw new RuntimeException(e);
	    }
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		GLES20.glDisable(GL10.GL_DITHER);
		GLES20.glDisable(GL10.GL_BLEND);
		GLES20.glDisable(GL10.GL_DEPTH_TEST);
		// Blending stays off by default and is enabled only around the draws that need it. This
		// function adds the source over the destination scaled by one minus source alpha.
		GLES20.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA); //ONE, ONE_MINUS_SRC_ALPHA

		////////////////////////////////////////////////
        glProgram1 = new GLShaderProgram(GLShaderProgram.ProgramType.TEXTURE_EXT);
        glProgram2 = new GLShaderProgram(GLShaderProgram.ProgramType.TEXTURE_2D);
        glProgram3 = new GLShaderProgram(GLShaderProgram.ProgramType.TEXTURE_2D_ALPHA);
        glProgram4 = new GLShaderProgram(GLShaderProgram.ProgramType.TEXTURE_EXT);

		///////////////////////////////////////////////////////////////////
		//Create encoder and/or streamer service
        if (output == Preferences.RECORD) {
            //mp4 recorder
            EncoderConfig.VideoConfig videoConfig = new EncoderConfig.VideoConfig(frameWidth, frameHeight, bitRate, iFrameInterval, EGL14.eglGetCurrentContext());
            EncoderConfig.AudioConfig audioConfig = new EncoderConfig.AudioConfig(2, 48000, 96000, audioMixer, 2);
            mediaRecorder = new RecorderMp4(videoConfig, audioConfig);
        } else if (output == Preferences.RTSP) {
            //rtsp streamer
            EncoderConfig.VideoConfig videoConfig = new EncoderConfig.VideoConfig(frameWidth, frameHeight, bitRate, iFrameInterval, EGL14.eglGetCurrentContext());
            EncoderConfig.AudioConfig audioConfig = new EncoderConfig.AudioConfig(2, 48000, 96000, audioMixer, 2);
            streamerRtsp = new StreamerRtsp(videoConfig, audioConfig);
        } else if (output == Preferences.JUICE) {
            //juice streamer
            EncoderConfig.VideoConfig videoConfig = new EncoderConfig.VideoConfig(frameWidth, frameHeight, bitRate, iFrameInterval, EGL14.eglGetCurrentContext());
            EncoderConfig.AudioConfig audioConfig = new EncoderConfig.AudioConfig(2, 48000, 96000, audioMixer, 2);
            streamerJuice = new StreamerJuice(context, videoConfig, audioConfig, audioMixer);
        }

		checkGlError("onSurfaceCreated");
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

        ////////////////////////////////////////////////////////////
		//get the new surface dimensions
		surfaceWidth = width;
		surfaceHeight = height;

		if (layout == Preferences.TABLET) {
			//sources and program side by side in one row
			sceneWidth =  (frameWidth * 4) + (frameWidth * 1);
			sceneHeight = frameHeight;

			pvwHt = frameHeight;
			pvwWd = frameWidth;
			pgmHt = frameHeight;
			pgmWd = frameWidth;

		} else if (layout == Preferences.PHONE) {
            //program above a single preview
            sceneWidth = frameWidth;
            sceneHeight = frameHeight * 2;

            pvwHt = frameHeight;
            pvwWd = frameWidth;
            pgmHt = frameHeight;
            pgmWd = frameWidth;

		} else {
            //program with sources stacked on the right side
            sceneWidth = frameWidth + frameWidth / 4;
            sceneHeight = frameHeight;

            pvwHt = frameHeight / 4;
            if (preferences.aspectRatio() == Preferences.AspectRatio.ASPECT_1x1) {
                pvwWd = pvwHt;
            } else {
                pvwWd = Utils.scaleInt(pvwHt, 16.0f / 9.0f);
            }
            pgmHt = frameHeight;
            pgmWd = frameWidth;
        }

        // scene to screen scale
		scale = surfaceWidth / (float)sceneWidth; //set default zoom to fit landscape

		// now check again if scale is not too big
		if ((scale * sceneHeight) > surfaceHeight) {
			scale = surfaceHeight / (float)sceneHeight; //zoom out
		} 
		float translateX = (surfaceWidth - (sceneWidth * scale)) / 2; //calculate x center 
		float translateY = (surfaceHeight - (sceneHeight * scale)) / 2; //calculate y center 

		///////////////////////////////////////////////////////////////
		//Create projection matrix glProgram1 (16 floats)
        //For orthographic viewing (no perspective so no frustum as is for perspective views)
        //left, right, bottom, top, near and far in this order.
		float[] mProjectionMatrix1 = new float[16];
		Matrix.setIdentityM(mProjectionMatrix1, 0);
		// Bottom is frameHeight and top is 0, which flips y so frame pixel (0,0) is the top-left
		// and y grows downward.
		Matrix.orthoM(mProjectionMatrix1, 0, 0, frameWidth, frameHeight, 0, -1, 1); //clip pixels (0,0) on screen, (+x) to right, (+y) to down
		Matrix.translateM(mProjectionMatrix1, 0, 0.0f, 0.0f, 0.0f); //no translation
		Matrix.scaleM(mProjectionMatrix1, 0, 1.0f, 1.0f, 1.0f); //scale factor (1.0 = 100% no zoom)
		glProgram1.setProjectionMatrix(mProjectionMatrix1); //camera texture, clip1 and clip2

		///////////////////////////////////////////////////////////////
		//Create projection matrix glProgram2 (16 floats), screen coordinates
		float[] mProjectionMatrix2 = new float[16];
		Matrix.setIdentityM(mProjectionMatrix2, 0);
		Matrix.orthoM(mProjectionMatrix2, 0, 0, surfaceWidth, surfaceHeight, 0, -1, 1); //left, right, bottom, top, near, far in ortho

		// The translation comes before the scale, so the centering offset stays in screen pixels
		// while scene coordinates are scaled.
		Matrix.translateM(mProjectionMatrix2, 0, translateX, translateY, 0.0f); //center the scene on the surface
		Matrix.scaleM(mProjectionMatrix2, 0, scale, scale, 1.0f); //scene to screen scale
		glProgram2.setProjectionMatrix(mProjectionMatrix2); 

		///////////////////////////////////////////////////////////////
		//Create projection matrix glProgram3 (16 floats), frame coordinates
		float[] mProjectionMatrix3 = new float[16];
		Matrix.setIdentityM(mProjectionMatrix3, 0);
		Matrix.orthoM(mProjectionMatrix3, 0, 0, frameWidth, frameHeight, 0, -1, 1); //left, right, bottom, top, near, far in ortho
		Matrix.translateM(mProjectionMatrix3, 0, 0.0f, 0.0f, 0.0f); //no translation
		Matrix.scaleM(mProjectionMatrix3, 0, 1.0f, 1.0f, 1.0f); //scale factor (1.0 = 100% no zoom)
		glProgram3.setProjectionMatrix(mProjectionMatrix3);

		///////////////////////////////////////////////////////////////
		//Create projection matrix glProgram4 (16 floats), scene coordinates
		float[] mProjectionMatrix4 = new float[16];
		Matrix.setIdentityM(mProjectionMatrix4, 0);
		Matrix.orthoM(mProjectionMatrix4, 0, 0, sceneWidth, sceneHeight, 0, -1, 1); //left, right, bottom, top, near, far in ortho
		Matrix.translateM(mProjectionMatrix4, 0, 0.0f, 0.0f, 0.0f); //no translation
		Matrix.scaleM(mProjectionMatrix4, 0, 1.0f, 1.0f, 1.0f); //scale factor (1.0 = 100% no zoom)
		glProgram4.setProjectionMatrix(mProjectionMatrix4);

        //finally set final viewport
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        checkGlError("onSurfaceChanged");

        //////////////////////////////////////////////////////////////////
        // Now create texture surfaces and give input parameters
        // Note: each is created only once, not on every surface change

		/////////////////////////////////////////////////////////////
		//create camera texture surface
        if (cameraTexture == null) {
            cameraTexture = new DeviceCameraPlane(context, surface, eventBus, frameWidth, frameHeight);
            checkGlError("creating cameraTexture");
        }

        //create camera_fbo if needed
        if (camFbo == null) {
            //Create frame buffer object
            camFbo = new Fbo(frameWidth, frameHeight);
            checkGlError("creating camFbo");
        }

        /////////////////////////////////////////////////////////////
		//create clip1 texture surface
        if (clip1Texture == null) {
            //avoid recreating on surfaceChanged
            clip1Texture = new MediaPlayerPlane2(context, files, eventBus, audioMixer, 0);
            checkGlError("creating clip1Texture");
        }

        //create mp1_fbo if needed
        if (mp1Fbo == null) {
            //Create frame buffer object
            mp1Fbo = new Fbo(frameWidth, frameHeight);
            checkGlError("creating mp1Fbo");
        }

        /////////////////////////////////////////////////////////////
		//create clip2 texture surface
        if (clip2Texture == null) {
            //avoid recreating on surfaceChanged
            clip2Texture = new MediaPlayerPlane2(context, files, eventBus, audioMixer, 1);
            checkGlError("creating clip2Texture");
        }

        //create mp2_fbo if needed
        if (mp2Fbo == null) {
            //Create frame buffer object
            mp2Fbo = new Fbo(frameWidth, frameHeight);
            checkGlError("creating mp2Fbo");
        }
		
		/////////////////////////////////////////////////////////////
		//create cg texture surface
        if (cgTexture == null) {
            cgTexture = new CharacterGeneratorPlane(context, files, eventBus, frameWidth, frameHeight);
            checkGlError("creating cg1Texture");
        }

        //create cg_fbo if needed
        if (cgFbo == null) {
            //Create frame buffer object
            cgFbo = new Fbo(frameWidth, frameHeight);
            checkGlError("creating cgFbo");
        }

        //create cg_pgm_fbo
        if (cgPgmFbo == null) {
            //Create frame buffer object
            cgPgmFbo = new Fbo(frameWidth, frameHeight);
            checkGlError("creating cgPgmFbo");
        }

        //create cg_key_fbo
        if (cgKeyFbo == null) {
            //Create frame buffer object
            cgKeyFbo = new Fbo(frameWidth, frameHeight);
            checkGlError("creating cgKeyFbo");
        }

        //create cg_pvw_fbo
        if (cgPvwFbo == null) {
            //Create frame buffer object
            cgPvwFbo = new Fbo(frameWidth, frameHeight);
            checkGlError("creating cgPvwFbo");
        }


        /////////////////////////////////////////////////////////////
        // create graticule texture surface
        if (graticuleTexture == null) {
            // avoid recreating on surfaceChanged
            graticuleTexture = new GraticulePlane(context, eventBus, surface, sceneWidth, sceneHeight, scale, translateX, translateY);
            checkGlError("creating graticuleTexture");
        } else {
            graticuleTexture.calcTouchRect(scale, translateX, translateY);
        }

       
		//create fb overlay
		if (overlayFbo  == null) {
			//Create frame buffer object
			overlayFbo  = new Fbo(sceneWidth, sceneHeight);
			checkGlError("creating overlayFbo");
		}

		/////////////////////////////////////////////////////////////
		//create tts device
		if (ttsDevice == null) {
			ttsDevice = new TtsDevice(context, eventBus, audioMixer);
		}
		
		//create pgmFbo
		if (pgmFbo == null) {
			pgmFbo = new Fbo(frameWidth, frameHeight);
			checkGlError("creating pgmFbo");
			
		}
	}

    public void destroy() {
        //allow encoder to stop before it's too late
        if (mediaRecorder != null && currentRecordState > 0) {
            mediaRecorder.stopRecording();
        }
        if (streamerRtsp != null && currentRecordState > 0) {
            streamerRtsp.stopStreaming();
        }
        if (streamerJuice != null && currentRecordState > 0) {
            streamerJuice.stopStreaming();
        }
        if (camFbo != null) {
            camFbo.release();
            camFbo = null;
        }
        if (mp1Fbo != null) {
            mp1Fbo.release();
            mp1Fbo = null;
        }
        if (mp2Fbo != null) {
            mp2Fbo.release();
            mp2Fbo = null;
        }
        if (cgPgmFbo != null) {
            cgPgmFbo.release();
            cgPgmFbo = null;
        }
        if (cgKeyFbo != null) {
            cgKeyFbo.release();
            cgKeyFbo = null;
        }
        if (cgPvwFbo != null) {
            cgPvwFbo.release();
            cgPvwFbo = null;
        }
        if (cgFbo != null) {
            cgFbo.release();
            cgFbo = null;
        }
        if (overlayFbo  != null) {
            overlayFbo.release();
            overlayFbo = null;
        }
        if (pgmFbo != null) {
            pgmFbo.release();
            pgmFbo = null;
        }

        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
        if (clip1Texture != null) {
            clip1Texture.release();
            clip1Texture = null;
        }
        if (clip2Texture != null) {
            clip2Texture.release();
            clip2Texture = null;
        }
        if (cgTexture != null) {
            cgTexture.release();
            cgTexture = null;
        }
        if (graticuleTexture != null) {
            graticuleTexture.release();
            graticuleTexture = null;
        }
        if (ttsDevice != null) {
            ttsDevice.release();
            ttsDevice = null;
        }
        if (glProgram1 != null) {
            glProgram1.release();
            glProgram1 = null;
        }
        if (glProgram2 != null) {
            glProgram2.release();
            glProgram2 = null;
        }
        if (glProgram3 != null) {
            glProgram3.release();
            glProgram3 = null;
        }
        if (glProgram4 != null) {
            glProgram4.release();
            glProgram4 = null;
        }
        if (audioMixer != null) {
            audioMixer.release();
            audioMixer = null;
        }
    }

	private void updateTextures() {
		//////////////////////////////////////////////////
		//get latest image from camera, fill camera_fbo
		if (cameraTexture != null && camFbo != null) {
			// The ready flag is reset after each copy, so every draw polls the source again.
			if (cameraTexture.isOpen() && !cameraTextureReady) {
				//poll until a new frame has arrived
				cameraTextureReady = cameraTexture.update();
				if (cameraTextureReady) {
					//draw texture is adjusted according current aspect ratio
					camFbo.bind(glProgram1);
					camFbo.draw(glProgram1, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture.getTextureId(), aspectRatio);
					camFbo.unBind(glProgram1);
					//one time use only
					cameraTextureReady = false;
				}
			} else if (!cameraTexture.isOpen() && !camFbo.isClear()) {
				//only need to clear final frame image once
				camFbo.bind(glProgram1);
				camFbo.clear();
				camFbo.unBind(glProgram1);
			}
		}

		//////////////////////////////////////////////////
		//get latest image from mediaplayer clip1, fill mp1_fbo
		if (clip1Texture != null && mp1Fbo != null) {
			if (clip1Texture.isOpen() && !clip1TextureReady) {
				//poll until a new frame has arrived
				clip1TextureReady = clip1Texture.update();
				if (clip1TextureReady) {
					//shift the image down when the texture matrix scales it vertically
					float yScale = 0;
					float moveY = 0;
					float[] mx = clip1Texture.getMatrix();
					// Index 5 of the column-major 4x4 texture matrix is its y scale. abs() ignores
					// a vertical flip. For example, height 1080 with mx[5] = -0.75 gives moveY
					// 270.
					yScale = Math.abs(mx[5]);
					if (yScale < 1.0f) {
						moveY = mp1Fbo.getHeight() * (1.0f - yScale);
					}
					mp1Fbo.bind(glProgram1);
					mp1Fbo.draw(glProgram1, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, clip1Texture.getTextureId(), (int)moveY, 0);
					mp1Fbo.unBind(glProgram1);
					//one time use only
					clip1TextureReady = false;
				}
			} else if (!clip1Texture.isOpen() && !mp1Fbo.isClear()) {
				//only need to clear final frame image once
				mp1Fbo.bind(glProgram1);
				mp1Fbo.clear();
				mp1Fbo.unBind(glProgram1);
			}
		}

		//////////////////////////////////////////////////
		//get latest image from mediaplayer clip2, fill mp2_fbo
		if (clip2Texture != null && mp2Fbo != null) {
			if (clip2Texture.isOpen() && !clip2TextureReady) {
				//poll until a new frame has arrived
				clip2TextureReady = clip2Texture.update();
				if (clip2TextureReady) {
					//shift the image down when the texture matrix scales it vertically
					float yScale = 0;
					float moveY = 0;
					float[] mx = clip2Texture.getMatrix();
					yScale = Math.abs(mx[5]);
					if (yScale < 1.0f) {
						moveY = mp2Fbo.getHeight() * (1.0f - yScale);
					}
					mp2Fbo.bind(glProgram1);
					mp2Fbo.draw(glProgram1, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, clip2Texture.getTextureId(), (int)moveY, 0);
					mp2Fbo.unBind(glProgram1);
					//one time use only
					clip2TextureReady = false;
				}
			} else if (!clip2Texture.isOpen() && !mp2Fbo.isClear()) {
				//only need to clear final frame image once
				mp2Fbo.bind(glProgram1);
				mp2Fbo.clear();
				mp2Fbo.unBind(glProgram1);
			}
		}

		//////////////////////////////////////////////////
		//get latest image from cg_texture, fill cg_fbo
		if (cgTexture != null && cgFbo != null) {
			if (cgTexture.isOpen() && !cg1TextureReady) {
				cg1TextureReady = cgTexture.update();
				if (cg1TextureReady) {
					//get sources for cg_pvw (cg stacked on top, sources below)
					cgTexture.getSources(cgPvwSources);
					cgFbo.bind(glProgram1);
					cgFbo.draw(glProgram1, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cgTexture.getTextureId());
					cgFbo.unBind(glProgram1);
					//one time use only
					cg1TextureReady = false;
				}
			}
		}

		//////////////////////////////////////////////////
		// get latest image from java graphics context, fill overlay_fbo
		if (frame % 4 == 0) {
			if (graticuleTexture != null && overlayFbo != null) {
				if (graticuleTexture.isSourceOpen() && !overlayTextureReady) {
					//poll until a new frame has arrived
					overlayTextureReady = graticuleTexture.update();
					if (overlayTextureReady) {
						overlayFbo.bind(glProgram4);
						overlayFbo.draw(glProgram4, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, graticuleTexture.getTextureId());
						overlayFbo.unBind(glProgram4);
						//one time use only
						overlayTextureReady = false;
					}
				}
			}
		}
		
		checkGlError("updateTextures");
	}

	/**
	 * Draw the preview fbo's, defined in pvw_fbo
	 */
	private void drawPreviews() {
		///////////////////////////////////////////
		//First fill the CG preview fbo (CG stacked on top of its fill sources)
		//In layout 1 this is only needed when the CG is previewed
		if (!(layout == Preferences.PHONE && (previewSource != Msg.CG && previewSource != Msg.MULTIVIEW))) {
			if (cgTexture != null && cgFbo != null && cgPvwFbo != null) {
				if (cgTexture.isOpen()) {
					//fill the fbo according sources defined in cgPvwSources.
					//The order of cgPvwSources defines the layout and stacking of fill surfaces and CG surface
					cgPvwFbo.bind(glProgram3);
					// Cleared each time because the fill sources need not cover the whole frame.
					cgPvwFbo.clear();
					for (Source source : cgPvwSources) {
						// Fill codes differ from device codes: 5 camera, 6 clip1, 7 clip2. Any
						// other fill value draws nothing.
						if (source.fill == 5) {
							cgPvwFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, camFbo.getTextureId(), 255, new RectF(source.rect)); //draw camera texture (or bg image)
						} else if (source.fill == 6) {
							cgPvwFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId(), 255, new RectF(source.rect)); //draw mp1 texture
						} else if (source.fill == 7) {
							cgPvwFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId(), 255, new RectF(source.rect)); //draw mp2 texture
						}
					}
					//now draw CG (glyph)
					GLES20.glEnable(GL10.GL_BLEND);
					cgPvwFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, cgFbo.getTextureId(), 255); //draw cg texture
					GLES20.glDisable(GL10.GL_BLEND);
					cgPvwFbo.unBind(glProgram3);
				}
			}
		}

		//2D program
		GLES20.glUseProgram(glProgram2.program);

		//correct for surface_scaling and translation
		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

		//possible multiple textures here, select texture unit
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUniform1i(glProgram2.textureHandle, 0);

		//background color outside the preview windows
        if (layout == Preferences.REMOTE_SERVER) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f); //black
        } else {
            GLES20.glClearColor(0.9f, 0.0f, 0.0f, 1.0f); //red
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        ///////////////////////////////////////////
        // Now draw all surfaces
        if (layout == Preferences.TABLET) {
            //sources in a row, program on the right side
            //Draw PGM fbo (default size)
            glProgram2.resetMatrix();
            // Slots 0 to 3 hold camera, clip1, clip2 and the CG preview. The program sits in slot
            // 4.
            glProgram2.translate(pvwWd * 4, 0);
            glProgram2.scale(pgmWd, pgmHt);
            glProgram2.draw(GLES20.GL_TEXTURE_2D, pgmFbo.getTextureId());

            //Draw camFbo
            if (cameraTexture != null && camFbo != null) {
                if (cameraTexture.isOpen()) {
                    //draw the fbo
                    glProgram2.resetMatrix();
                    glProgram2.translate(0, 0);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, camFbo.getTextureId());
                }
            }

            //Draw mp1fbo
            if (clip1Texture != null && mp1Fbo != null) {
                if (clip1Texture.isOpen()) {
                    //draw the fbo
                    glProgram2.resetMatrix();
                    glProgram2.translate(pvwWd * 1, 0);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId());
                }
            }

            //Draw mp2fbo
            if (clip2Texture != null && mp2Fbo != null) {
                if (clip2Texture.isOpen()) {
                    //draw the fbo
                    glProgram2.resetMatrix();
                    glProgram2.translate(pvwWd * 2, 0);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId());
                }
            }

            //Draw cg pvw fbo
            if (cgTexture != null && cgPvwFbo != null) {
                if (cgTexture.isOpen()) {
                    glProgram2.resetMatrix();
                    glProgram2.translate(pvwWd * 3, 0);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, cgPvwFbo.getTextureId());
                }
            }

        } else if (layout == Preferences.PHONE) {
            //Draw PGM fbo (default size)
            glProgram2.resetMatrix();
            glProgram2.translate(0, 0);
            glProgram2.scale(pgmWd, pgmHt);
            glProgram2.draw(GLES20.GL_TEXTURE_2D, pgmFbo.getTextureId());

            if (previewSource == Msg.CAM && cameraTexture != null && camFbo != null) {
                if (cameraTexture.isOpen()) {
                    //draw the fbo
                    glProgram2.resetMatrix();
                    glProgram2.translate(0, pgmHt);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, camFbo.getTextureId());
                }
            } else if (previewSource == Msg.MP1 && clip1Texture != null && mp1Fbo != null) {
                if (clip1Texture.isOpen()) {
                    //draw the fbo
                    glProgram2.resetMatrix();
                    glProgram2.translate(0, pgmHt);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId());
                }
            } else if (previewSource == Msg.MP2 && clip2Texture != null && mp2Fbo != null) {
                if (clip2Texture.isOpen()) {
                    //draw the fbo
                    glProgram2.resetMatrix();
                    glProgram2.translate(0, pgmHt);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId());
                }
            } else if (previewSource == Msg.CG && cgTexture != null && cgPvwFbo != null) {
                if (cgTexture.isOpen()) {
                    glProgram2.resetMatrix();
                    glProgram2.translate(0, pgmHt);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, cgPvwFbo.getTextureId());
                }
            } else if (previewSource == Msg.MULTIVIEW) {
                //show all possible preview surfaces (cam, clip1, clip2, cg)
                if (cameraTexture != null && camFbo != null) {
                    if (cameraTexture.isOpen()) {
                        //draw the fbo
                        glProgram2.resetMatrix();
                        glProgram2.translate(0, pgmHt);
                        // A 2x2 grid under the program: camera top-left, CG top-right, clip1
                        // bottom-left, clip2 bottom-right.
                        glProgram2.scale(pvwWd / 2.0f, pvwHt / 2.0f);
                        glProgram2.draw(GLES20.GL_TEXTURE_2D, camFbo.getTextureId());
                    }
                }

                if (clip1Texture != null && mp1Fbo != null) {
                    if (clip1Texture.isOpen()) {
                        //draw the fbo
                        glProgram2.resetMatrix();
                        glProgram2.translate(0, pgmHt + (pvwHt / 2.0f));
                        glProgram2.scale(pvwWd / 2.0f, pvwHt / 2.0f);
                        glProgram2.draw(GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId());
                    }
                }

                if (clip2Texture != null && mp2Fbo != null) {
                    if (clip2Texture.isOpen()) {
                        //draw the fbo
                        glProgram2.resetMatrix();
                        glProgram2.translate(pvwWd / 2.0f, pgmHt + (pvwHt / 2.0f));
                        glProgram2.scale(pvwWd / 2.0f, pvwHt / 2.0f);
                        glProgram2.draw(GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId());
                    }
                }

                if (cgTexture != null && cgPvwFbo != null) {
                    if (cgTexture.isOpen()) {
                        glProgram2.resetMatrix();
                        glProgram2.translate(pvwWd / 2.0f, pgmHt);
                        glProgram2.scale(pvwWd / 2.0f, pvwHt / 2.0f);
                        glProgram2.draw(GLES20.GL_TEXTURE_2D, cgPvwFbo.getTextureId());
                    }
                }

            }

        } else if (layout == Preferences.REMOTE_SERVER) {
            //surfaces stacked on the right side
            //Draw PGM fbo (default size)
            glProgram2.resetMatrix();
            glProgram2.translate(0, 0);
            glProgram2.scale(pgmWd, pgmHt);
            glProgram2.draw(GLES20.GL_TEXTURE_2D, pgmFbo.getTextureId());

            //Draw camFbo
            if (cameraTexture != null && camFbo != null) {
                if (cameraTexture.isOpen()) {
                    //draw the fbo
                    glProgram2.resetMatrix();
                    glProgram2.translate(pgmWd, 0);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, camFbo.getTextureId());
                }
            }

            //Draw mp1fbo
            if (clip1Texture != null && mp1Fbo != null) {
                if (clip1Texture.isOpen()) {
                    //draw the fbo
                    glProgram2.resetMatrix();
                    glProgram2.translate(pgmWd, pvwHt * 1);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId());
                }
            }

            //Draw mp2fbo
            if (clip2Texture != null && mp2Fbo != null) {
                if (clip2Texture.isOpen()) {
                    //draw the fbo
                    glProgram2.resetMatrix();
                    glProgram2.translate(pgmWd, pvwHt * 2);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId());
                }
            }

            //Draw cg pvw fbo
            if (cgTexture != null && cgPvwFbo != null) {
                if (cgTexture.isOpen()) {
                    glProgram2.resetMatrix();
                    glProgram2.translate(pgmWd, pvwHt * 3);
                    glProgram2.scale(pvwWd, pvwHt);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, cgPvwFbo.getTextureId());
                }
            }
        }

		//////////////////////////////////////////////////////////////////////
		// Draw overlayFbo (java graphics living on top of everything)
        if (graticuleTexture != null) {
            if (overlayFbo != null) {
                if (graticuleTexture.isSourceOpen()) {
                    GLES20.glEnable(GL10.GL_BLEND);
                    //draw the fbo
                    glProgram2.resetMatrix();
                    glProgram2.translate(0, 0);
                    // Covers the whole scene and is blended so the previews show through.
                    glProgram2.scale(sceneWidth, sceneHeight);
                    glProgram2.draw(GLES20.GL_TEXTURE_2D, overlayFbo.getTextureId());
                    GLES20.glDisable(GL10.GL_BLEND);
                }
            }
        }

		/////////////////////////////////////////
		//Set under the hood defaults
		GLES20.glDisableVertexAttribArray(glProgram2.positionHandle);

		//reset to default shader and texture
		GLES20.glUseProgram(0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		checkGlError("drawPreviews");
	}

	/**
	 * Draw the program into pgm_fbo
	 */
	private void drawProgram() {
			// Layer order is: program A opaque, then B faded on top during a transition, then the
			// CG key, then an optional picture grab of the result.
			pgmFbo.bind(glProgram3);
			pgmFbo.clear();

			////////////////////////////////////////////////////////////
			//draw program A
			//can be camera, clip1, clip2 or Character Generator
			if (programA == Msg.MP1) {
				//clip1
				if (clip1Texture != null && mp1Fbo != null) {
					if (clip1Texture.isOpen()) {
						//pgm is given full alpha
						pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId(), 255);
					}
				}
				
			} else if (programA == Msg.MP2) {
				//clip2
				if (clip2Texture != null && mp2Fbo != null) {
					if (clip2Texture.isOpen()) {
						//pgm is given full alpha
						pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId(), 255);
					}
				}

			} else if (programA == Msg.CAM) {
				//camera
				if (cameraTexture != null && camFbo != null) {
					if (cameraTexture.isOpen()) {
						//pgm is given full alpha
						pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, camFbo.getTextureId(), 255);
					}
				}
				
			} else if (programA == Msg.CG) {
				//character generator
				if (cgTexture != null && cgPgmFbo != null) {
					//fill the fbo according sources defined in cgPgmSources.
					//The order of cgPgmSources defines the layout and stacking of fill surfaces and CG surface
					for (Source source : cgPgmSources) {
						if (source.fill == 5) {
							pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, camFbo.getTextureId(), 255, new RectF(source.rect)); //draw camera texture (or bg image)
						} else if (source.fill == 6) {
							pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId(), 255, new RectF(source.rect)); //draw mp1 texture
						} else if (source.fill == 7) {
							pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId(), 255, new RectF(source.rect)); //draw mp2 texture
						}
					}
					//now draw cg (glyph) on top of the sources
					GLES20.glEnable(GL10.GL_BLEND);
					pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, cgPgmFbo.getTextureId(), 255); //draw cg texture
					GLES20.glDisable(GL10.GL_BLEND);
				}
			}

			////////////////////////////////////////////////////////////
			//programB is only applied if program is fading, i.e. in transition mode
			//draw fading program B transparent, overlaid on top of program A
			if (programState != 0) {
				GLES20.glEnable(GL10.GL_BLEND);
				if (programB == Msg.MP1) {
					if (clip1Texture != null && mp1Fbo != null) {
						if (clip1Texture.isOpen()) {
							//fade in clip1
							pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId(), programAlpha);
						}
					}
					
				} else if (programB == Msg.MP2) {
					if (clip2Texture != null && mp2Fbo != null) {
						if (clip2Texture.isOpen()) {
							//fade in clip2
							pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId(), programAlpha);
						}
					}

				} else if (programB == Msg.CAM) {
					if (cameraTexture != null && camFbo != null) {
						if (cameraTexture.isOpen()) {
							//fade in camera
							pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, camFbo.getTextureId(), programAlpha);
						}
					}
					
				} else if (programB == Msg.CG) {
					if (cgTexture != null && cgPgmFbo != null) {
						if (cgTexture.isOpen()) {
							//fill the fbo according sources defined in cgPvwSources.
							//The order of cgPvwSources defines the layout and stacking of fill surfaces and CG surface
							for (Source source : cgPvwSources) {
								if (source.fill == 5) {
									pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, camFbo.getTextureId(), programAlpha, new RectF(source.rect)); //draw camera texture (or bg image)
								} else if (source.fill == 6) {
									pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId(), programAlpha, new RectF(source.rect)); //draw mp1 texture
								} else if (source.fill == 7) {
									pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId(), programAlpha, new RectF(source.rect)); //draw mp2 texture
								}
							}
							//cgPvwFbo because during transition CG is fading from cgPgmFbo to cgPvwFbo
							pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, cgPvwFbo.getTextureId(), programAlpha);
						}
					}
				}
				GLES20.glDisable(GL10.GL_BLEND);
			}

			////////////////////////////////////////////////////////////
			// CG is overlaid on program if Key is on or fading in/out
			// opacity and so transition from 0-255 is handled in cgAlpha
			if (cgTexture != null && cgPvwFbo != null && cgKeyFbo != null && cgState > 0) {
				GLES20.glEnable(GL10.GL_BLEND);
				if (cgState == 3 || cgState == 1 || cgState == 5) {
					// Until state 5 the key is still fading in and follows the live CG and preview
					// sources. In state 5 (alpha 255) it draws the frozen key saved in processCgState.
					if (cgState != 5) {
						//fill the fbo according sources defined in cgPvwSources.
						//The order of cgPvwSources defines the layout and stacking of fill surfaces and CG surface
						for (Source source : cgPvwSources) {
							if (source.fill == 5) {
								pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, camFbo.getTextureId(), cgAlpha, new RectF(source.rect)); //draw camera texture (or bg image)
							} else if (source.fill == 6) {
								pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId(), cgAlpha, new RectF(source.rect)); //draw mp1 texture
							} else if (source.fill == 7) {
								pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId(), cgAlpha, new RectF(source.rect)); //draw mp2 texture
							}
						}
						//now draw cg (glyph) in program (cg can be alpha because it will overlaid on top of main sources)
						pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, cgFbo.getTextureId(), cgAlpha); //draw cg texture at Source.rect coordinates
					} else {
						//alpha is 255, draw the saved key
						for (Source source : cgKeySources) {
							if (source.fill == 5) {
								pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, camFbo.getTextureId(), cgAlpha, new RectF(source.rect)); //draw camera texture (or bg image)
							} else if (source.fill == 6) {
								pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId(), cgAlpha, new RectF(source.rect)); //draw mp1 texture
							} else if (source.fill == 7) {
								pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId(), cgAlpha, new RectF(source.rect)); //draw mp2 texture
							}
						}
						//now draw cg (glyph) in program (cg can be alpha because it will overlaid on top of main sources)
						pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, cgKeyFbo.getTextureId(), cgAlpha); //draw cg texture at Source.rect coordinates
					}

				} else if (cgState == 4 || cgState == 2) {
					//fill the fbo according sources defined in cgKeySources.
					//The order of cgKeySources defines the layout and stacking of fill surfaces and CG surface
					for (Source source : cgKeySources) {
						if (source.fill == 5) {
							pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, camFbo.getTextureId(), cgAlpha, new RectF(source.rect)); //draw camera texture (or bg image)
						} else if (source.fill == 6) {
							pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp1Fbo.getTextureId(), cgAlpha, new RectF(source.rect)); //draw mp1 texture
						} else if (source.fill == 7) {
							pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, mp2Fbo.getTextureId(), cgAlpha, new RectF(source.rect)); //draw mp2 texture
						}
					}
					//now draw cg (glyph) in program (cg can be alpha because it will overlaid on top of main sources)
					pgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, cgKeyFbo.getTextureId(), cgAlpha); //draw cg texture at Source.rect coordinates
				}
				
				GLES20.glDisable(GL10.GL_BLEND);
			}
			
			
			////////////////////////////////////////////////////////////
			//grab the program frame as picture
			if (grab) {
				// Taken after all layers, so the picture includes the transition and the key.
				String filename = Utils.nextFilename(graphicsPath + File.separator + pictureFileNameTag + ".png");
				pgmFbo.saveFrame(filename);
				// One picture per grab message.
				grab = false;
			}
			
		
		pgmFbo.unBind(glProgram3);
			
		checkGlError("drawProgram");
	}

	/////////////////////////////////////////////////////////////////////
	// This state variable gets activated by a program transition
	private void processProgramState() {
		// Keeps alpha at 0 between transitions.
		if (programState == 0) {
			//state 0 is idle
			programAlpha = 0;
			
		} else if (programState == 1) {
			//state 1 started fading at programStep increments
			programAlpha = programStep;
			programState = 2;
			
		} else if (programState == 2) {
			//state 2 keeps fading in
			programAlpha += programStep;
			// The swap happens only once alpha passes 255, so B is drawn fully opaque for one
			// program frame first. With programStep 51 alpha runs 51, 102, 153, 204, 255, then 306
			// triggers the swap.
			if ((programAlpha) > 255) {
				//program B has become program A
				//switch back to state 0
				programState = 0; 
				programAlpha = 0;
				programA = programB;
				//save CG to cgPgmFbo
				if (programA == Msg.CG) {
					// Freezes the CG into cgPgmFbo at the moment it becomes program A. Further CG
					// updates then only reach preview until the next transition.
					cgPgmFbo.bind(glProgram3);
					cgPgmFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, cgFbo.getTextureId(), 255);
					cgPgmFbo.unBind(glProgram3);
					//...and now also save sources as they have become A
					cgPgmSources.clear();
					cgPgmSources.addAll(cgPvwSources);
				}
			}
		}
		
		checkGlError("processProgramState");
	}
	
	/////////////////////////////////////////////////////////////////////
	// This state variable gets activated by a Key on or off fade
	private void processCgState() {
		//only process CG state if the CG is open and ready
		if (cgTexture.isOpen() && cgTexture.isReady()) {
		
			if (cgState == 0) {
				//state 0 is Off
				cgAlpha = 0;
				
			} else if (cgState == 1) {
				//state 1 starts fading in at cgStep increments
				cgAlpha = cgStep;
				cgState = 3;
				
			} else if (cgState == 2) {
				//state 2 starts fading out at cgStep increments
				cgAlpha = 255 - cgStep;
				cgState = 4;
				
			} else if (cgState == 3) {
				//state 3 keeps fading in
				if (cgAlpha + cgStep >= 255) {
					//save CG to cgKeyFbo
					cgKeyFbo.bind(glProgram3);
					// Freezes the current CG image and its fill layout, so later edits to the live
					// CG do not change what is keyed on program.
					cgKeyFbo.draw(glProgram3, GLES20.GL_TEXTURE_2D, cgFbo.getTextureId(), 255);
					cgKeyFbo.unBind(glProgram3);
					//...and now also save sources of the key
					cgKeySources.clear();
					cgKeySources.addAll(cgPvwSources);
					//switch to state 5 = Key on
					cgState = 5;
				}
				cgAlpha += cgStep;
				if (cgAlpha > 255) {
					cgAlpha = 255;
				}
				
			} else if (cgState == 4) {
				//state 4 keeps fading out
				if (cgAlpha - cgStep <= 0) {
					//switch to state 0 and clear cgKeyFbo
					cgState = 0;
					cgKeyFbo.bind(glProgram3);
					cgKeyFbo.clear();
					cgKeyFbo.unBind(glProgram3);
					cgKeySources.clear();
				}
				cgAlpha -= cgStep;
				if (cgAlpha < 0) {
					cgAlpha = 0;
				}
			}
		}
		
		checkGlError("processCgState");
	}

	//////////////////////////////////////////////////////////////////////
	// Private functions
	private void recordFrame() {
		if (mediaRecorder != null) {
			//1. Start recording
			if (requestedRecordState == 1 && currentRecordState == 0 && requestedRecordFilename != null) {
				//get filename and reset String
				File videoFile = new File(requestedRecordFilename);
				// Consumed here, so each new recording needs a fresh start message.
				requestedRecordFilename = null;
				
				try {
					mediaRecorder.startRecording(videoFile);
					// Timestamps passed to the encoder are microseconds relative to this moment,
					// so every recording or stream starts at 0.
					startRecordTimeUs = System.nanoTime() / 1000;
					currentRecordState = 1;
				} catch (IOException ioe) {
					//the file can't be made, so nothing records
				}

				//2. During recording, send frame to recorder
			} else if (requestedRecordState == 1 && currentRecordState == 1) {
				mediaRecorder.frameAvailable(pgmFbo.getTextureId(), (System.nanoTime()/1000)-startRecordTimeUs);

				//3. Stop recording
			} else if (requestedRecordState == 0 && currentRecordState > 0) {
				mediaRecorder.stopRecording();
				currentRecordState = 0;
			}
		}
	}
	
	private void streamFrame() {
		if (streamerRtsp != null || streamerJuice != null) {
			// currentRecordState is shared with recordFrame. Only one of the recorder or streamers
			// exists, as chosen by output in onSurfaceCreated.
			if (requestedRecordState == 1 && currentRecordState == 0) {
				if (streamerRtsp != null) {
					streamerRtsp.startStreaming();
				}
				if (streamerJuice != null) {
					streamerJuice.startStreaming();
				}
				startRecordTimeUs = System.nanoTime() / 1000;
				currentRecordState = 1;
			} else if (requestedRecordState == 1 && currentRecordState == 1) {
				if (streamerRtsp != null) {
					streamerRtsp.frameAvailable(pgmFbo.getTextureId(), (System.nanoTime() / 1000) - startRecordTimeUs);
				}
				if (streamerJuice != null) {
					streamerJuice.frameAvailable(pgmFbo.getTextureId(), (System.nanoTime() / 1000) - startRecordTimeUs);
				}
			} else if (requestedRecordState == 0 && currentRecordState > 0) {
				if (streamerRtsp != null) {
					streamerRtsp.stopStreaming();
				}
				if (streamerJuice != null) {
					streamerJuice.stopStreaming();
				}
				currentRecordState = 0;
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	//The actual openGl draw function, called from surfaceView thread
	@Override 
	public void onDrawFrame(GL10 glUnused) {

		long timeUs = System.nanoTime() / 1000;
		frame++;

		updateTextures();
		drawPreviews(); 

		currentTimestampUs = timeUs;

		//program, recording and streaming run on every second frame
		if (frame % 2 == 0) {
			processProgramState();
			processCgState();
			drawProgram(); //does rendering into PGM fbo only, it does not display to screen
			recordFrame(); //records fbo data
			streamFrame(); //stream fbo data
			
			previousTimestampUs = currentTimestampUs;

			// Polls the sources a second time on program frames, so a frame that arrived during
			// the program pass is copied into its fbo before the next draw.
			updateTextures();
		}
	}
	
	///////////////////////////////////////////////////////////////////
	//current CG key alpha
	public int dskAlpha() {
		return cgAlpha;
	}
	
	/////////////////////////////////////////////////////////////
    //listen on the bus for incoming messages
	@Subscribe public void onMessage(Msg msg) {
		//ignore messages posted by this class itself
		if (msg.module() != null && msg.module().equals(this.getClass().getName())) {
			return;
		}

		if (msg.item() == Msg.TAKE) {
			//program transition, lValue gives the number of steps
			if (msg.lValue() > 1) {
				// Integer division sets the per-frame alpha increment. For example, lValue 5 gives
				// 51 and lValue 10 gives 25. Values of 1 or less give 255, so alpha goes 255 then
				// 510, and the change finishes on the second program frame.
				programStep = (int)Math.max(1, 255L / msg.lValue());
			} else {
				programStep = 255;
			}
			//start transition to clip1, clip2, camera or CG
			if (msg.device() == Msg.MP1 || msg.device() == Msg.MP2 || msg.device() == Msg.CAM || msg.device() == Msg.CG) {
				programB = msg.device();
				programState = 1;
			}

		} else if (msg.item() == Msg.CLOSE) {
			//CG off
			if (msg.device() == Msg.CG) {
				// An immediate cut without a fade.
				cgState = 0;
				cgAlpha = 0;
			}

		} else if (msg.item() == Msg.KEY) {
			//CG fade in or out, lValue gives the number of steps
			if (msg.device() == Msg.CG) {
				if (msg.lValue() > 1) {
					cgStep = (int)Math.max(1, 255L / msg.lValue());
				} else {
					cgStep = 255;
				}
				// The message toggles the key. From off it fades in, and from any other state,
				// including mid fade-in, it fades out.
				if (cgState == 0) {
					cgState = 1; //start fade in
				} else {
					cgState = 2; //start fade out
				}
			}

		} else if (msg.item() == Msg.PREVIEW) {
			//current preview source
			previewSource = msg.device();
			
		} else if (msg.device() == Msg.RECORD) {
			// Calls from UI: start/stop record
            if (msg.item() == Msg.START) {
				if (msg.sValue() != null) {
			    	requestedRecordFilename = Utils.nextFilename(videoPath + "/" + msg.sValue() + ".mp4");
				} else {
					requestedRecordFilename = Utils.nextFilename(videoPath + "/" + recordFileNameTag + ".mp4");
				}
            	// Picked up by recordFrame or streamFrame on the next even frame.
            	requestedRecordState = 1; //recording starts on next program draw

            } else if (msg.item() == Msg.STOP) {
            	requestedRecordState = 0; //recording stops on next program draw

            }
			
		} else if (msg.device() == Msg.PGM && msg.item() == Msg.GRAB) {
			//Grab image
			grab = true;
		}
	}
	
	public long currentRecordTimeMs() {
        // Returns elapsed milliseconds while active, otherwise 0. For example, 5,000,000 µs since
        // start gives 5000.
        return (currentRecordState == 1 && startRecordTimeUs > 0) ? (currentTimestampUs - startRecordTimeUs) / 1000 : 0;
	}

	//drain all pending GL errors
	private void checkGlError(String op) {
        // Reads and discards every pending error, so one failed call never shows up under a later
        // op.
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
        }
	}
}
