/*
 * Manages one external OES texture fed by a SurfaceTexture. createSurfaceTexture generates and
 * configures the GL texture and installs a frame listener that flags new frames under the shared
 * lock. update, run on the GL thread, latches the newest image and its transform matrix only when
 * a frame is flagged. The returned SurfaceTexture is not stored here, so subclasses assign
 * surfaceTexture themselves, and releaseSurfaceTexture frees both the surface and the texture.
 */
package com.evdator.videoAssist;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

public abstract class OESTexture {
	private static final String TAG = "OESTexture";
	private static final boolean VERBOSE = false;

	/**
	 * Target enum of the external-image texture extension, which GLES20 does not define as a
	 * constant.
	 */
	protected static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

	// Texture ID and glConstants
	protected SurfaceTexture surfaceTexture = null;
	/**
	 * -1 marks no texture; release deletes only positive names, since GL never generates name 0.
	 */
	protected int textureName = -1;

	// Texture stuff:
	protected boolean textureUpdated = false;
	/**
	 * Filled by update; getMatrix hands out this same array, so its contents change after each
	 * successful update.
	 */
	private final float[] matrix = new float[16];
	/**
	 * System.nanoTime when the latest frame arrived, not the frame's own presentation timestamp.
	 */
	protected long timeUpdated;

	protected boolean ready = false;
	protected final Object lock = new Object();

	protected static final int FLOAT_SIZE_BYTES = 4;

	// Create SurfaceTexture
	protected SurfaceTexture createSurfaceTexture() {

		int[] textures = new int[1];
		textureUpdated = false;
		ready = false;

		// Generate one texture pointer and bind it as an external texture.
		GLES20.glGenTextures(1, textures, 0);
		textureName = textures[0];
		GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureName);

		// Clamp to edge is the only option
		GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Linear filtering, no mipmapping
		GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

		SurfaceTexture surface = new SurfaceTexture(textures[0]);

		// The callback can arrive on another thread, which is why every flag it sets is written
		// under lock.
		surface.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture surface) {
				synchronized (lock) {
					textureUpdated = true;
					timeUpdated = System.nanoTime();
					ready = true;
				}
			}
		});

		checkGlError("createSurfaceTexture");

		return surface;
	}

	public void releaseSurfaceTexture() {
		synchronized (lock) {
			textureUpdated = false;
			ready = false;
			if (surfaceTexture != null) {
				surfaceTexture.release();
				surfaceTexture = null;
			}
		}
		if (textureName > 0) {
			int textures[] = new int[1];
			textures[0] = textureName;
			GLES20.glDeleteTextures(1, textures, 0);
			textureName = -1;
		}

		checkGlError("releaseSurfaceTexture");
	}

	/**
	 * Returns the SurfaceTexture.
	 */
	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	public int getTextureId() {
		return textureName;
	}

	public float[] getMatrix() {
		return matrix;
	}

	public boolean isReady() {
		synchronized (lock) {
			return ready;
		}
	}

	/**
	 * Elapsed nanoseconds from startTime to the latest frame arrival; for example, a frame at
	 * 5,000,000 with start 2,000,000 gives 3,000,000.
	 */
	public long updateTime(long startTime) {
		synchronized (lock) {
			return timeUpdated - startTime;
		}
	}

	/**
	 * The flag is cleared before the null check, so a frame that arrives with no surface set is
	 * dropped. A RuntimeException from updateTexImage is swallowed and reported as false.
	 */
	public boolean update() {
		boolean retVal = false;

		synchronized (lock) {
			if (!textureUpdated) {
				return false;
			}
			textureUpdated = false;
			if (surfaceTexture == null) {
				return false;
			}
			try {
				surfaceTexture.updateTexImage();
				surfaceTexture.getTransformMatrix(matrix);
				retVal = true;
			} catch (RuntimeException e) {
			}
			checkGlError("updateTexImage");
		}
		return retVal;
	}

	public boolean frameAvailable() {
		synchronized (lock) {
			return textureUpdated;
		}
	}

	// Drains all pending GL errors.
	private void checkGlError(String op) {
		// Pending errors are read and discarded until GL reports none, so they do not surface at a
		// later check.
		while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
		}
	}

}
