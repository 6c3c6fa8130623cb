/*
 * OpenGL ES 2.0 helpers that compile and link shader programs and create framebuffer and external
 * texture names. Every call must run on a thread that has a current GL context. Failures come back
 * as a 0 handle, and the failed shader or program is deleted first. createProgram chains
 * compileShader, linkProgram and validateProgram in that order.
 */
package media.util;

import android.util.Log;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

public abstract class GlUtils {
    public static int compileShader(int shaderType, String source) {
        int shader = glCreateShader(shaderType);
        if (shader == 0) return 0;
        glShaderSource(shader, source);
        glCompileShader(shader);
        int []param = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, param, 0);
        if ( param[0] == 0) {
            glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
    public static int linkProgram(int vertShader, int fragShader){
        int program = glCreateProgram();
        // A 0 from glCreateProgram, as when no context is current, is passed straight back to the
        // caller.
        if (program == 0) return 0;
        glAttachShader(program, vertShader);
        glAttachShader(program, fragShader);
        glLinkProgram(program);
        int[] linkStatus = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            glDeleteProgram(program);
            return 0;
        }
        return program;
    }
    /**
     * Reports whether the program can run against the current GL state; a nonzero status means it
     * validated.
     */
    public static boolean validateProgram(int program){
        glValidateProgram(program);
        int []status = new int[1];
        glGetProgramiv(program, GL_VALIDATE_STATUS, status, 0);
        return status[0] != 0;
    }
    /**
     * Only generates a framebuffer name; nothing is bound to it or attached.
     */
    public static int createFramebuffer(){
        Log.d("FBOUtils", "start createFBO");
        int[] fbos = new int[1];
        glGenFramebuffers(1, fbos, 0);
        Log.d("FBOUtils", "end createFBO");
        return fbos[0];
    }

    public static int createProgram(String vertexShader, String fragmentShader){
        int vertShader = compileShader(GL_VERTEX_SHADER, vertexShader);
        int fragShader = compileShader(GL_FRAGMENT_SHADER, fragmentShader);
        int program = linkProgram(vertShader, fragShader);
        validateProgram( program);
        return program;
    }

    /**
     * Creates a texture for the GL_TEXTURE_EXTERNAL_OES target that SurfaceTexture frames are
     * sampled from, with linear filtering and edge clamping. The texture is left bound to that
     * target on return.
     */
    public static int createVideoTexture(){
        Log.d("FBOUtils", "start createVideoTextureID");
        int []textures = new int[1];
        glGenTextures(1, textures, 0);
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, textures[0]);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER,GL_LINEAR);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        Log.d("FBOUtils", "end create2DTextureId");
        return textures[0];
    }
}
