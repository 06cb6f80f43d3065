package com.jalledor.golfgamealpha.opengl;

import android.opengl.GLES20;

import com.jalledor.golfgamealpha.Tools;

/**
 * Compiles a vertex and a fragment shader and links them into one program, the same way the
 * other renderers build theirs. Compile or link failures are logged, not thrown, so a renderer
 * without a real GL context (where every status reads 0) can still be constructed.
 */
public class ShaderProgram {
    protected final int program;

    public ShaderProgram(String vertexShaderSource, String fragmentShaderSource) {
        int vertexShader = TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        checkCompiled(vertexShader, "vertex");
        int fragmentShader = TransparentGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        checkCompiled(fragmentShader, "fragment");

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0)
            Tools.logD("[ShaderProgram] linking program " + program + " failed: " + GLES20.glGetProgramInfoLog(program));
    }

    private static void checkCompiled(int shader, String kind) {
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
            Tools.logD("[ShaderProgram] compiling " + kind + " shader " + shader + " failed: " + GLES20.glGetShaderInfoLog(shader));
    }

    /**
     * Must be called before setting uniforms or drawing with this program.
     */
    public void useProgram() {
        GLES20.glUseProgram(program);
    }
}
