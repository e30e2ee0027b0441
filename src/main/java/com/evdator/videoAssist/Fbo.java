package com.evdator.videoAssist;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.android.grafika.gles.GlUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Offscreen render target made of an RGBA texture as colour attachment plus a 16-bit depth
 * renderbuffer. All GL calls here need a current GL context on the calling thread.
 */
public class Fbo {
	/** GL texture name */
	private int textureID;
	/** GL framebuffer name */
	private int framebufferID;
	private int depthBufferID;
	
	/**
	 * Set by clear() and reset to false by every draw() overload.
	 */
	private boolean cleared = false;

	/** Width of the framebuffer in pixels. */
    private final int width;
    private final int height;
    
    
	/**
	 * Allocates the GL objects right away and throws RuntimeException if the framebuffer is
	 * incomplete.
	 */
	public Fbo(int width, int height) {
		this.width = width;
		this.height = height;
		
		prepareFramebuffer(GLES20.GL_TEXTURE_2D, width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}


	/**
	 * The program's sampler uniform is pointed at texture unit 0, which is left active. The
	 * viewport covers the whole FBO.
	 */
	public void bind(GLShaderProgram shaderProgram) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferID);
		
		GLES20.glUseProgram(shaderProgram.program);
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glUniform1i(shaderProgram.textureHandle, 0);
		
		GLES20.glViewport(0, 0, width, height);
		
	}
	/**
	 * The viewport is not restored, so it must be set again before drawing to the default
	 * framebuffer.
	 */
	public void unBind(GLShaderProgram shaderProgram) {
        GLES20.glDisableVertexAttribArray(shaderProgram.positionHandle);
        GLES20.glBindTexture(shaderProgram.target, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	
	
	public void draw(GLShaderProgram shaderProgram, int texType, int texId, int moveY, int height) {
		cleared = false;
		shaderProgram.resetMatrix();				// "opengl universe" used internally is -1 to +1
		shaderProgram.translate(0, this.height);	// translate and upscale to screen size
		shaderProgram.scale(this.width, -(this.height+moveY));
		
		shaderProgram.draw(texType, texId);
		GlUtil.checkGlError("FBO draw()");
	}

	/**
	 * Translating by the height and negating the y scale flips the image vertically to match GL's
	 * bottom-up rows.
	 */
	public void draw(GLShaderProgram shaderProgram, int texType, int texId) {
		cleared = false;
		shaderProgram.resetMatrix();			// "opengl universe" used internally is -1 to +1
		shaderProgram.translate(0, this.height);	// translate and upscale to screen size
		shaderProgram.scale(this.width, -this.height);

		shaderProgram.draw(texType, texId);
		GlUtil.checkGlError("FBO draw()");
	}

	public void draw(GLShaderProgram shaderProgram, int texType, int texId, Preferences.AspectRatio aspectRatio) {
		cleared = false;
		shaderProgram.resetMatrix();			// "opengl universe" used internally is -1 to +1
		// For 1:1 the image is stretched to a 16:9 width and centred, so the square window shows
		// the middle slice. For example, at 1080x1080 the scale is 16*1080/9 = 1920 and the shift
		// is -(1920-1080)/2 = -420. Integer division truncates.
		if (aspectRatio==Preferences.AspectRatio.ASPECT_1x1) {
			GLES20.glScissor(0, 0, this.width, this.height);
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			shaderProgram.translate((-(16*this.height/9 - this.width)/2), this.height);	// translate and upscale to screen size
			shaderProgram.scale(16*this.width/9, -this.height);
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		} else {
			shaderProgram.translate(0, this.height);	// translate and upscale to screen size
			shaderProgram.scale(this.width, -this.height);
		}
		shaderProgram.draw(texType, texId);
		GlUtil.checkGlError("FBO draw()");
	}


	public void draw(GLShaderProgram shaderProgram, int texType, int texId, int alpha) {
		cleared = false;
		shaderProgram.resetMatrix();			// "opengl universe" used internally is -1 to +1
		shaderProgram.translate(0, this.height);	// translate and upscale to screen size
		shaderProgram.scale(this.width, -this.height);

		// Maps alpha 0..255 to 0..1, so 255 gives 1.0 and 128 gives about 0.502.
		shaderProgram.draw(texType, texId, (float) alpha * (1f/255f));
		GlUtil.checkGlError("FBO draw()");
	}
	/**
	 * Scales the FBO to cover rect at the FBO's own aspect ratio, then scissors to rect so the
	 * overflow is cropped. For example, a 1920x1080 FBO (ratio 1.78) into a 400x400 rect widens r
	 * to about 711 wide, about 156 beyond each side. rect needs a nonzero height, or the ratio is
	 * not finite.
	 */
	public void draw(GLShaderProgram shaderProgram, int texType, int texId, int alpha, RectF rect) {
		cleared = false;
		float rectRatio;
		float fboRatio;

		RectF r = new RectF(rect);
		rectRatio = rect.width() / rect.height();
		fboRatio = (float) getWidth() / (float) getHeight();
		if (rectRatio < fboRatio) {
			r.inset(-((fboRatio * r.height() - r.width())) / 2, 0);
		} else {
			r.inset(0, (r.height() - r.width() / fboRatio) / 2);
		}
		/**
		 * set scissor so that areas out of rect don't get drawn
		 */
		GLES20.glScissor((int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());

		shaderProgram.resetMatrix();			// "opengl universe" used internally is -1 to +1
		// rect uses a top-down y, so the top edge is mapped to getHeight() - r.top and the y scale
		// is negated to flip the image.
		shaderProgram.translate(r.left, getHeight() - r.top);	// translate and upscale to screen size
		shaderProgram.scale(r.width(), -r.height());
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		shaderProgram.draw(texType, texId, (float) alpha * (1f/255f));
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		GlUtil.checkGlError("FBO draw()");
	}

	/**
	 * Needs GLES 3.0. GL requires NEAREST filtering whenever the depth bit is in the mask. The
	 * same width and height are used as the target rectangle, so target should be at least this
	 * size. Both the read and draw bindings are left pointing at these FBOs.
	 */
	public void blitTo(Fbo target) {
		GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, target.getFramebufferID());
		GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, getFramebufferID());
		
		GLES30.glBlitFramebuffer(
		    0, 0, width, height,
		    0, 0, width, height,
		    GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT,
		    GLES30.GL_NEAREST
		);
	}
	

	/**
	 * Clears whichever framebuffer is currently bound, so call bind() first. The transparent black
	 * clear colour stays set in GL state afterwards.
	 */
	public void clear() {
		cleared = true;
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}
	
	public boolean isClear() {
		return cleared;
	}

	public int getTextureId() {
		return textureID;
	}
	
	/**
	 * GL never generates name 0. Setting each name to -1 makes a second release() a no-op.
	 */
	public void release() {
    	int[] objs = new int[1];
    	if (textureID>0) {
    		objs[0] = textureID;
    		GLES20.glDeleteTextures(1, objs, 0);
    		textureID = -1;
    	}
    	if (framebufferID>0) {
    		objs[0] = framebufferID;
    		GLES20.glDeleteFramebuffers(1, objs, 0);
    		framebufferID = -1;
    	}
    	if (depthBufferID>0) {
    		objs[0] = depthBufferID;
    		GLES20.glDeleteRenderbuffers(1, objs, 0);
    		depthBufferID = -1;
    	}
	}

	public int getFramebufferID() {
		return framebufferID;
	}
	
	/**
	 * Order is texture, framebuffer, depth renderbuffer, attachments, then the completeness check.
	 * The default framebuffer is bound again on return, but the texture and renderbuffer stay
	 * bound.
	 */
	private void prepareFramebuffer(int target, int width, int height) {
    	GlUtil.checkGlError("prepareFramebuffer decoder_start");
        int[] values = new int[1];

        // Create a texture to be used as a part of the FBO
        GLES20.glGenTextures(1, values, 0);
        GlUtil.checkGlError("glGenTextures");
        textureID = values[0];
        GLES20.glBindTexture(target, textureID);
        GlUtil.checkGlError("glBindTexture " + textureID);

        // Create texture storage.
        GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0,
        		GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        // Set parameters.  We're probably using non-power-of-two dimensions, so
        // some values may not be available for use.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The texture has no mipmap levels, so the minifying filter must be a non-mipmap one such
        // as LINEAR. The default filter expects mipmaps and would leave the texture unusable for
        // sampling.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtil.checkGlError("glTexParameter");

        // Create framebuffer object and bind it.
        GLES20.glGenFramebuffers(1, values, 0);
        GlUtil.checkGlError("glGenFramebuffers");
        framebufferID = values[0];    // expected > 0
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferID);
        GlUtil.checkGlError("glBindFramebuffer " + framebufferID);

        // Create a depth buffer and bind it.
        GLES20.glGenRenderbuffers(1, values, 0);
        GlUtil.checkGlError("glGenRenderbuffers");
        depthBufferID = values[0];    // expected > 0
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBufferID);
        GlUtil.checkGlError("glBindRenderbuffer " + depthBufferID);

        // Allocate storage for the depth buffer.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
        		width, height);
        GlUtil.checkGlError("glRenderbufferStorage");

        // Attach the depth buffer and the texture (color buffer) to the framebuffer object.
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, depthBufferID);
        GlUtil.checkGlError("glFramebufferRenderbuffer");
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                target, textureID, 0);
        GlUtil.checkGlError("glFramebufferTexture2D");

        // See if GLES is happy with all this.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer not complete, status=" + status);
        }

        // Switch back to the default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        GlUtil.checkGlError("prepareFramebuffer done");
    }

    /**
     * Saves the current frame to disk as a PNG file.
     * <p>
     * This must create a new file, or it will overwrite an existing file.
     * <p>
     * The pixels are read synchronously; the PNG is written on a background thread.
     */
    public void saveFrame(final String filename) {
        // glReadPixels gives us a ByteBuffer filled with RGBA data, which is copied
        // as-is into an ARGB_8888 Bitmap.
        //
        // Note that GL rows are upside down relative to what appears on screen.

        final ByteBuffer pixelBuf = ByteBuffer.allocateDirect(width * height * 4);
        pixelBuf.order(ByteOrder.LITTLE_ENDIAN);
        pixelBuf.rewind();

        // Binds this FBO for reading whatever is bound now, and leaves it bound. The buffer is
        // width*height*4 bytes, e.g. 1920x1080 gives 8,294,400 bytes.
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, getFramebufferID());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);

        // The file is written after saveFrame returns. Neither completion nor failure is reported
        // back to the caller.
        Thread savePNG = new Thread() {
	        @Override
	        public void run() {
	            BufferedOutputStream bos = null;
	            try {
	                    bos = new BufferedOutputStream(
	                    	new FileOutputStream(filename));
	                    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	                    // copyPixelsFromBuffer reads from the buffer's current position, so the
	                    // position is reset to 0 first.
	                    pixelBuf.rewind();
	                    bmp.copyPixelsFromBuffer(pixelBuf);
	                    // PNG is lossless, so the quality value 90 has no effect on the output.
	                    bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
	                    bmp.recycle();
	                } catch (Exception e) {
	                	;
	                } finally {
	                    if (bos != null) try {bos.close();} catch (Exception e) {;}
	                }
	            }
	        };
        savePNG.start();
    }    

}
