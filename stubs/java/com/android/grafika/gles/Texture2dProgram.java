/*
 * Stand-in for Texture2dProgram of the unpublished grafika sample (com.android.grafika.gles): the
 * GL program that copies a texture onto the current surface.
 */
package com.android.grafika.gles;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Program that draws a texture through a texture matrix. Must be made and used on a thread with a
 * current GL context.
 */
public class Texture2dProgram {
    /** Kind of texture the program samples. */
    public enum ProgramType {
        TEXTURE_2D
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private int program;
    private final int positionLoc;
    private final int textureCoordLoc;
    private final int texMatrixLoc;

    public Texture2dProgram(ProgramType programType) {
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    /**
     * Draws textureId over a triangle strip of four 2D vertices with matching 2D texture
     * coordinates, the texture coordinates first multiplied by texMatrix.
     */
    void draw(int textureId, float[] texMatrix, FloatBuffer vertices, FloatBuffer textureCoords) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(textureCoordLoc);
        GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, textureCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(textureCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GlUtil.checkGlError("Texture2dProgram draw");
    }

    /** Deletes the program; the context it was made on must be current. */
    void release() {
        GLES20.glDeleteProgram(program);
        program = -1;
    }
}
