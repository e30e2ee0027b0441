/*
 * Compiles one of four texture shader pairs chosen by ProgramType and draws a texture over a
 * unit-square quad with a model-view-projection matrix. The constructor needs a current GL ES 2.0
 * context, since it compiles, links and looks up handles at once. It also fills the fixed vertex
 * and index buffers. Callers then set a base matrix with setProjectionMatrix, stack scale,
 * translate or rotate onto the working matrix, call draw, and use resetMatrix to restore the base.
 * Texture coordinates equal the quad's xy, so the full 0..1 texture range covers the square, and
 * release deletes the program.
 */
package com.evdator.videoAssist;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GLShaderProgram {
    private static final String TAG = "GLShaderProgram";
    private static final boolean VERBOSE = false;

    /**
     * Vertex stage of the alpha external pair: it ignores aPosition's z and w and sends the quad's
     * xy both through uMVPMatrix as position and unchanged as texture coordinate.
     */
    static final String vertexShaderEXT1 =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    " gl_Position = uMVPMatrix*vec4(aPosition.xy, 0, 1);\n" +
                    " vTextureCoord = aPosition.xy;\n" +
                    "}\n";

    /**
     * Uses samplerExternalOES, so the bound texture must live on GL_TEXTURE_EXTERNAL_OES; the
     * sample is multiplied by uAlpha on all four channels, e.g. uAlpha 0.5 turns (1,0,0,1) into
     * (0.5,0,0,0.5).
     */
    static final String fragmentShaderEXT1 =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "uniform float uAlpha;\n" +
                    "void main() {\n" +
                    " gl_FragColor = texture2D(sTexture, vTextureCoord) * uAlpha;\n" +
                    "}\n";

    /**
     * Same vertex stage as the external one but without the extension line, for ordinary
     * GL_TEXTURE_2D textures.
     */
    static final String vertexShader2D1 =
            "precision mediump float;\n" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    " gl_Position = uMVPMatrix*vec4(aPosition.xy, 0, 1);\n" +
                    " vTextureCoord = aPosition.xy;\n" +
                    "}\n";

    /**
     * sampler2D counterpart of the alpha external fragment stage, with the same scaling of all
     * four channels by uAlpha.
     */
    static final String fragmentShader2D1 =
            "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "uniform float uAlpha;\n" +
                    "void main() {\n" +
                    " gl_FragColor = texture2D(sTexture, vTextureCoord) * uAlpha;\n" +
                    "}\n";

    static final String vertexShaderEXT =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    " gl_Position = uMVPMatrix*vec4(aPosition.xy, 0, 1);\n" +
                    " vTextureCoord = aPosition.xy;\n" +
                    "}\n";

    /**
     * Declares uAlpha but never reads it, so GL drops the uniform, alphaHandle becomes -1 for
     * TEXTURE_EXT and pixels keep the texture's own opacity.
     */
    static final String fragmentShaderEXT =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "uniform float uAlpha;\n" +
                    "void main() {\n" +
                    " gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                    "}\n";

    static final String vertexShader2D =
            "precision mediump float;\n" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    " gl_Position = uMVPMatrix*vec4(aPosition.xy, 0, 1);\n" +
                    " vTextureCoord = aPosition.xy;\n" +
                    "}\n";

    /**
     * As with the external pair, uAlpha is unused here, so TEXTURE_2D draws ignore the alpha
     * passed to draw.
     */
    static final String fragmentShader2D =
            "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "uniform float uAlpha;\n" +
                    "void main() {\n" +
                    " gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                    "}\n";

    static final String vertexShaderCode =
            "attribute vec4 vPosition;" +
            "void main() {" +
            "  gl_Position = vPosition;" +
            "}";

    /**
     * Filled by makeProgram after linking; a name the linked program does not use gives -1, and GL
     * ignores uniform uploads to location -1.
     */
    public int positionHandle;
    public int textureHandle;
    public int alphaHandle;
    public int modelViewProjectionMatrixHandle;

    static final String fragmentShaderCode =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
            "void main() {" +
            "  gl_FragColor = vColor;" +
            "}";

    /**
     * Picks the shader pair and texture target; only the _ALPHA kinds let the alpha argument of
     * draw change opacity.
     */
    public enum ProgramType {
        TEXTURE_EXT_ALPHA,
        TEXTURE_EXT,
        TEXTURE_2D,
        TEXTURE_2D_ALPHA,
    }

    public ProgramType type;
    // Handle for the linked shader program
    public int program = -1;
    /**
     * Texture target that matches the sampler of the chosen pair; draw binds whatever texType it
     * is given, so callers pass this to stay consistent.
     */
    public int target;
    /**
     * projectionMatrix keeps the base set by setProjectionMatrix, while modelViewProjectionMatrix
     * starts as a copy and collects every transform until resetMatrix; both are column-major 4x4
     * as android.opengl.Matrix expects.
     */
    public float projectionMatrix[] = new float[16];
    public float modelViewProjectionMatrix[] = new float[16];

    protected static final int FLOAT_SIZE_BYTES = 4;

    /**
     * Direct buffers in native byte order, because GL reads client-side vertex and index arrays
     * straight from native memory.
     */
    private final FloatBuffer vertex;
    private final ShortBuffer indices;

    /**
     * A null type throws NullPointerException at the switch; every enum value has a case, so
     * program and target are always set for a non-null type.
     */
    public GLShaderProgram(ProgramType type) {
        this.type = type;
        switch(type) {
            case TEXTURE_EXT_ALPHA:
                makeProgram(vertexShaderEXT1, fragmentShaderEXT1);
                target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                break;
            case TEXTURE_EXT:
                makeProgram(vertexShaderEXT, fragmentShaderEXT);
                target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                break;
            case TEXTURE_2D:
                makeProgram(vertexShader2D, fragmentShader2D);
                target = GLES20.GL_TEXTURE_2D;
                break;
            case TEXTURE_2D_ALPHA:
                makeProgram(vertexShader2D1, fragmentShader2D1);
                target = GLES20.GL_TEXTURE_2D;
                break;
        }

        // initialize index byte buffer for the two triangles
        ByteBuffer indexBuffer = ByteBuffer.allocateDirect(3 * 2 * 2); //(# of index values * 2 bytes per short)
        indexBuffer.order(ByteOrder.nativeOrder());
        indices = indexBuffer.asShortBuffer();
        // Vertices 3,1,0 are (1,0),(0,1),(0,0) and 3,2,1 are (1,0),(1,1),(0,1), which together
        // cover the unit square; flip then sets limit 6 and position 0 for glDrawElements.
        indices.put((short)0x3);
        indices.put((short)0x1);
        indices.put((short)0x0);
        indices.put((short)0x3);
        indices.put((short)0x2);
        indices.put((short)0x1);
        indices.flip();

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(FLOAT_SIZE_BYTES * 2 * 8); //(# of coordinate values * 4 bytes per float)
        bb.order(ByteOrder.nativeOrder());
        vertex = bb.asFloatBuffer();
        vertex.position(0);
        // Read four floats at a time, the vertices are (0,0,0,1), (0,1,0,0), (1,1,1,0) and
        // (1,0,1,1); the shaders keep only xy, giving corners (0,0), (0,1), (1,1) and (1,0).
        vertex.put(0.0f); vertex.put(0.0f);
        vertex.put(0.0f); vertex.put(1.0f);
        vertex.put(0.0f); vertex.put(1.0f);
        vertex.put(0.0f); vertex.put(0.0f);
        vertex.put(1.0f); vertex.put(1.0f);
        vertex.put(1.0f); vertex.put(0.0f);
        vertex.put(1.0f); vertex.put(0.0f);
        vertex.put(1.0f); vertex.put(1.0f);
        // Rewinds after the puts so the first read starts at vertex 0.
        vertex.position(0);
    }

    /**
     * Compiles both stages, links them into a new program stored in program, then caches the
     * attribute and uniform locations that draw uses.
     */
    private void makeProgram(String vertexShader, String fragmentShader) {
        int vertexShaderInt;
        int fragmentShaderInt;

        vertexShaderInt = loadShader(
                GLES20.GL_VERTEX_SHADER, vertexShader);

        fragmentShaderInt = loadShader(
                GLES20.GL_FRAGMENT_SHADER, fragmentShader);

        // create empty OpenGL ES Program
        program = GLES20.glCreateProgram();

        // add the vertex shader to program
        GLES20.glAttachShader(program, vertexShaderInt);

        // add the fragment shader to program
        GLES20.glAttachShader(program, fragmentShaderInt);

        // creates OpenGL ES program executables
        GLES20.glLinkProgram(program);
        // the linked program keeps what it needs; the shaders go with it
        GLES20.glDeleteShader(vertexShaderInt);
        GLES20.glDeleteShader(fragmentShaderInt);

        // get handles to the shader uniforms and attributes
        modelViewProjectionMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture");
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        alphaHandle = GLES20.glGetUniformLocation(program, "uAlpha");
    }

    /**
     * Must run with the same GL context current; setting -1 marks that no program is held, while
     * the cached handles stay as they were.
     */
    public void release() {
        GLES20.glDeleteProgram(program);
        program = -1;
    }

    /**
     * Returns the new shader id right after the compile request; makeProgram attaches and links it
     * as is.
     */
    private static int loadShader(int type, String shaderCode){

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }

    /**
     * Overwrites both matrices, so every earlier transform is dropped; the argument must hold at
     * least 16 floats and is copied, so later changes to it have no effect here.
     */
    public void setProjectionMatrix(float[] projectionMatrix) {
        System.arraycopy( projectionMatrix,0,this.projectionMatrix,0,16);
        System.arraycopy( projectionMatrix,0,this.modelViewProjectionMatrix,0,16);
    }

    /**
     * Restores the base matrix, undoing every scale, translate and rotate since the last
     * setProjectionMatrix.
     */
    public void resetMatrix() {
        System.arraycopy( this.projectionMatrix,0,this.modelViewProjectionMatrix,0,16);
    }

    public void scale(float scaleX, float scaleY) {
        // Matrix.scaleM multiplies on the right, so the last call in code acts first on a vertex;
        // e.g. translate(0.5,0) then scale(2,2) sends corner (1,1) to (2,2) and then to (2.5,2).
        Matrix.scaleM(modelViewProjectionMatrix, 0, scaleX, scaleY, 1.0f);
    }
    public void translate(float x, float y) {
        Matrix.translateM(modelViewProjectionMatrix, 0, x, y, 0.0f);
    }
    /**
     * Rotates the currently loaded matrix around Z axis
     */
    public void rotate(float mAngle) {
        // mAngle is in degrees and turns about the z axis through the current origin, which is the
        // quad's (0,0) corner unless translate moved it.
        Matrix.rotateM(modelViewProjectionMatrix, 0, mAngle, 0.0f, 0.0f, 1.0f);
    }

    /**
     * Uniform uploads reach whichever program is current, so the caller must have made this one
     * current first; the quad is drawn with the texture bound on the active texture unit.
     */
    public void draw(int texType, int texId, float alpha) {
        GLES20.glBindTexture(texType, texId);

        GLES20.glEnableVertexAttribArray(positionHandle);
        vertex.position(0);
        // Size 4 with stride 0 reads four consecutive floats per vertex, and position(0) just
        // before makes the read start at vertex 0.
        GLES20.glVertexAttribPointer(positionHandle, 4, GLES20.GL_FLOAT, false, 0, vertex);
        // For TEXTURE_EXT and TEXTURE_2D, alphaHandle is -1 and GL ignores this upload.
        GLES20.glUniform1f(alphaHandle, alpha);

        GLES20.glUniformMatrix4fv(modelViewProjectionMatrixHandle, 1, false, modelViewProjectionMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indices);
    }

    /**
     * Leaves uAlpha alone, so the alpha kinds reuse the value last set on this program, or 0 if it
     * was never set, since GL starts uniforms at zero.
     */
    public void draw(int texType, int texId) {
        GLES20.glBindTexture(texType, texId);

        GLES20.glEnableVertexAttribArray(positionHandle);
        vertex.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 4, GLES20.GL_FLOAT, false, 0, vertex);

        GLES20.glUniformMatrix4fv(modelViewProjectionMatrixHandle, 1, false, modelViewProjectionMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indices);
    }
}
