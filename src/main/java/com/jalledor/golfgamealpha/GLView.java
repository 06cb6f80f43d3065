/*
 * Hosts a transparent OpenGL ES 2.0 surface stacked above the rest of the window and draws one
 * flat-coloured triangle on it every frame. Both constructors apply the same setup. GLRenderer
 * creates the Triangle in onSurfaceCreated, when a GL context is current, and then calls its
 * draw() from onDrawFrame.
 */
package com.jalledor.golfgamealpha;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLView extends GLSurfaceView {
	
	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//transparent rendering stuff
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setEGLContextClientVersion(2); // the triangle's shaders need OpenGL ES 2.0
		// The config chooser and client version must be set before setRenderer, which starts the
		// render thread.
		setRenderer(new GLRenderer());
		// A translucent surface with an 8-bit alpha channel, drawn above the other views, lets
		// uncovered pixels show whatever lies beneath.
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
	}
	
	public GLView(Context context) {
		super(context);
		
		//transparent rendering stuff
		setEGLConfigChooser(8,8,8,8,16, 0);
		setEGLContextClientVersion(2);
		setRenderer(new GLRenderer());
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
	}
	
	public static class GLRenderer implements GLSurfaceView.Renderer {
		
		private Triangle mTriangle;
		
		@Override
		public void onDrawFrame(GL10 gl) {
			// mTriangle is only set in onSurfaceCreated, which GLSurfaceView calls before the
			// first frame.
			mTriangle.draw();
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
		}
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			mTriangle = new Triangle();
		}
	}
	
	public static class Triangle {
		
		private final String vertexShaderCode =
				"attribute vec4 vPosition;" +
				"void main() {" +
				"  gl_Position = vPosition;" +
				"}";
		
		private final String fragmentShaderCode =
				"precision mediump float;" +
				"uniform vec4 vColor;" +
				"void main() {" +
				"  gl_FragColor = vColor;" +
				"}";
		
		private FloatBuffer vertexBuffer;
		
		static final int COORDS_PER_VERTEX = 3;
		/**
		 * The vertex shader passes positions straight to gl_Position, so these are clip-space
		 * coordinates where −1..1 spans the viewport.
		 */
		static float triangleCoords[] = {
			0.0f, 0.62200844f, 0.0f,
			-0.5f, -0.31100425f, 0.0f,
			0.5f, -0.31100425f, 0.0f
		};
		
		/**
		 * RGBA components sent to the vColor uniform on each draw.
		 */
		float color[] = {
			0.63671875f, 0.76953125f, 0.22265625f, 1.0f
		};
		
		
		public int mProgram;
		public Triangle() {
			// glVertexAttribPointer needs a direct buffer in native byte order; each float takes 4
			// bytes.
			ByteBuffer bb = ByteBuffer.allocateDirect(triangleCoords.length * 4);
			bb.order(ByteOrder.nativeOrder());
			
			vertexBuffer = bb.asFloatBuffer();
			vertexBuffer.put(triangleCoords);
			// Rewinds after put so that drawing reads from the first vertex.
			vertexBuffer.position(0);
			
			int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
			int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
			
			mProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(mProgram, vertexShader);
			GLES20.glAttachShader(mProgram, fragmentShader);
			GLES20.glLinkProgram(mProgram);
		}
		
		public static int loadShader(int type, String shaderCode){
			int shader = GLES20.glCreateShader(type);
			
			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);
			
			return shader;
		}
		
		/**
		 * Handles are looked up on every call. A stride of 0 means the three floats per vertex are
		 * tightly packed, and the attribute array is disabled again after the three vertices are
		 * drawn.
		 */
		public void draw() {
			GLES20.glUseProgram(mProgram);
			int mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
			GLES20.glEnableVertexAttribArray(mPositionHandle);
			GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
					GLES20.GL_FLOAT, false,
					0, vertexBuffer);
			
			int mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
			GLES20.glUniform4fv(mColorHandle, 1, color, 0);
			
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
			GLES20.glDisableVertexAttribArray(mPositionHandle);
		}
	}
}
