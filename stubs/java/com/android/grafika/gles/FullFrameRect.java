/*
 * Stand-in for FullFrameRect of the unpublished grafika sample (com.android.grafika.gles): a quad
 * covering the whole surface, used to copy a texture into the video encoder's input surface.
 */
package com.android.grafika.gles;

import java.nio.FloatBuffer;

/**
 * Draws a texture over the full viewport with a Texture2dProgram.
 */
public class FullFrameRect {
    // triangle strip over the whole clip space, and the texture coordinates of its corners
    private final FloatBuffer vertices = GlUtil.createFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private final FloatBuffer textureCoords = GlUtil.createFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    private final Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    /**
     * Draws textureId over the full viewport, its texture coordinates transformed by texMatrix.
     */
    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(textureId, texMatrix, vertices, textureCoords);
    }

    /**
     * @param doEglCleanup when true the program is deleted too, which needs its context current
     */
    public void release(boolean doEglCleanup) {
        if (doEglCleanup) {
            program.release();
        }
    }
}
