/*
 * A pass-through shader samples the external texture unchanged. A four-vertex strip is drawn into
 * a framebuffer whose colour attachment is Unity's texture, so Unity sees the current video frame.
 * Sizes and texture ids are fixed at construction, and only the program and framebuffer handles
 * change afterwards.
 */
package video;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import media.util.GlUtils;

/**
 * Draws the player's external (OES) texture into Unity's texture through a framebuffer. Runs on the
 * GL thread; the program and framebuffer are made at the first draw.
 */
public class TextureRenderer {
    private static final String VERTEX = "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
            + "void main(){ gl_Position = aPos; vTex = aTex; }";
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; varying vec2 vTex; uniform samplerExternalOES uTex;"
            + "void main(){ gl_FragColor = texture2D(uTex, vTex); }";
    // x, y, s, t of a strip covering the target
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    private final int width, height, unityTextureId, videoTextureId;
    /**
     * The buffer is direct and in native byte order because GL reads client-side vertex arrays
     * straight from memory; each float takes 4 bytes.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private int program, framebuffer;

    public TextureRenderer(int width, int height, int unityTextureId, int videoTextureId) {
        this.width = width;
        this.height = height;
        this.unityTextureId = unityTextureId;
        this.videoTextureId = videoTextureId;
    }

    public void draw() {
        // A zero program means not yet created, so the program and framebuffer are built together
        // on the first draw only.
        if (program == 0) {
            program = GlUtils.createProgram(VERTEX, FRAGMENT);
            framebuffer = GlUtils.createFramebuffer();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // Unity's texture is attached on every draw, so the framebuffer always targets it. The
        // viewport then matches that texture's size.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, unityTextureId, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        // Each vertex is 4 floats (a 16-byte stride). Position 0 starts at x,y and position 2 at
        // s,t, so both attributes read the same interleaved buffer.
        quad.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Rebinding the default framebuffer sends later drawing to the screen rather than into
        // Unity's texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
