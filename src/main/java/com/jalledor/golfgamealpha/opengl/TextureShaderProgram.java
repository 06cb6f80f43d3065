/*
 * Wraps a compiled shader pair whose uniforms and attributes are named u_Matrix, u_TextureUnit,
 * a_Position and a_TextureCoordinates, and looks up their locations once in the constructor.
 * Callers use the two attribute getters to set up vertex data and call setUniforms for each draw.
 */
package com.jalledor.golfgamealpha.opengl;

import android.opengl.GLES20;

import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glGetAttribLocation;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glUniformMatrix4fv;

public class TextureShaderProgram extends ShaderProgram {
    private final int uMatrixLocation;
    private final int uTextureUnitLocation;
    private final int aPositionLocation;
    private final int aTextureCoordinatesLocation;

    public TextureShaderProgram(String vertexShaderSrc, String fragShaderSrc) {
        super(vertexShaderSrc, fragShaderSrc);
        // GL returns -1 for any of these names that is not an active uniform or attribute of the
        // linked program.
        uMatrixLocation = glGetUniformLocation(program, "u_Matrix");
        uTextureUnitLocation = glGetUniformLocation(program, "u_TextureUnit");
        aPositionLocation = glGetAttribLocation(program, "a_Position");
        aTextureCoordinatesLocation = glGetAttribLocation(program, "a_TextureCoordinates");
    }

    /**
     * glUniform calls apply to the program currently in use, so this must run after the program is
     * made current.
     */
    public void setUniforms(float[] matrix, int textureId) {
        glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        glActiveTexture(GLES20.GL_TEXTURE0);
        glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Binds the texture on unit 0 and points the sampler at unit 0; the two values must agree
        // for the shader to read this texture.
        glUniform1i(uTextureUnitLocation, 0);
    }

    public int getPositionAttributeLocation() {
        return aPositionLocation;
    }

    public int getTextureCoordinatesAttributeLocation() {
        return aTextureCoordinatesLocation;
    }
}
