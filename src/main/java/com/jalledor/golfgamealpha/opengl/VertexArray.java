package com.jalledor.golfgamealpha.opengl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A helper class to simplify interaction with our VBO.
 */
public class VertexArray
{
	public static final int BYTES_PER_FLOAT = 4;		// # bytes in a single "float" data elt
	
	/**
	 * The buffer is direct and in native byte order so OpenGL can read the floats in place.
	 */
	private final FloatBuffer floatBuffer;
	
	/**
	 * Copies the vertex data into a direct, native-order float buffer.
	 * 
	 * @param vertexData
	 */
	public VertexArray(float[] vertexData)
	{
		// For example, six floats take 24 bytes. The put leaves the position at the end, and
		// setVertexAttribPointer sets it where needed.
		floatBuffer = ByteBuffer.allocateDirect(vertexData.length * BYTES_PER_FLOAT)
						.order(ByteOrder.nativeOrder())
						.asFloatBuffer()
						.put(vertexData);
	}
	
	
	/**
	 * Calls to this set the current position of the buffer,
	 * but pointing at index n to get the first expected value
	 * from a vertex attribute. Also, informs OpenGL that
	 * it is expected to use a particular variable in its
	 * shader when drawing, and that that variable is
	 * contained in this VBO.
	 * 
	 * @param dataOffset
	 * @param attributeLocation, hooks a vertex shader variable
	 * @param componentCount, how many data elements per vertex
	 * @param stride, how many total elements to advance 1 vertex
	 */
	public void setVertexAttribPointer(int dataOffset, int attributeLocation, int componentCount, int stride)
	{
		// dataOffset counts floats, not bytes. GL takes the pointer from this position when
		// called, so resetting it afterwards is harmless.
		floatBuffer.position(dataOffset);
		GLES20.glVertexAttribPointer(attributeLocation, componentCount, GLES20.GL_FLOAT, false, stride, floatBuffer);
		GLES20.glEnableVertexAttribArray(attributeLocation);
		floatBuffer.position(0);
	}
	
	
	/**
	 * This is an absolute write: index counts floats, and the buffer position does not move.
	 */
	public void set(int index, float val)
	{
		floatBuffer.put(index, val);
	}
	
}
