package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.Tools;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ImageRenderer extends LayeredRenderer implements MatrixBackedRenderer
{
	protected static final int POSITION_COMPONENT_COUNT=2;
	protected static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;
	protected static final int STRIDE=16;  //bytes per vertex: (2 position + 2 texture) floats * 4 bytes
	/**
	 * A triangle fan: the centre plus five rim vertices, the first repeated, make four triangles.
	 * U runs opposite to X, so the image is mirrored sideways; V is 0 at the top edge (Y=+1).
	 */
	private static final float[] VERTEX_DATA =
		{
				//X, Y, U, V
				0,     0,     .5f, .5f,
				+1.0f, -1.0f, 0f,  1f,
				-1.0f, -1.0f, 1f,  1f,
				-1.0f, +1.0f, 1f,  0f,
				+1.0f, +1.0f, 0f,  0f,
				+1.0f, -1.0f, 0f,  1f  //closes the fan
		};
	/**
	 * The same fan with U following X, so the image is not mirrored.
	 */
	public static final float[] VERTEX_DATA_NON_MIRRORED =
		{
				//X, Y, U, V
				0,     0,     .5f, .5f,
				+1.0f, -1.0f, 1f,  1f,
				-1.0f, -1.0f, 0f,  1f,
				-1.0f, +1.0f, 0f,  0f,
				+1.0f, +1.0f, 1f,  0f,
				+1.0f, -1.0f, 1f,  1f  //closes the fan
		};
	
	String textureVertexShader =
			"uniform mat4 u_Matrix; "
			+ "attribute vec4 a_Position; "
			+ "attribute vec2 a_TextureCoordinates; "
			+ "varying vec2 v_TextureCoordinates; "  //passes the texture coordinates on to the fragment shader
			+ "void main() { "
			+ "    v_TextureCoordinates = a_TextureCoordinates; "
			+ "    gl_Position = u_Matrix * a_Position; "  //matrix transform on the position (a.k.a. X, Y)
			+ "}";
	String textureFragmentShader =
			"precision mediump float; "
			+ "uniform sampler2D u_TextureUnit; "
			+ "varying vec2 v_TextureCoordinates; "
			+ "void main() { "
			+ "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates); "
			+ "}";
	
	protected int drawType;
	protected float[] textureMap;
	protected TextureShaderProgram textureProgram;
	protected VertexArray vertexArray = null;
	protected int resID;
	protected int screenWidth, screenHeight;
	protected double screenW2H;
	protected ImagePosMatrix matrix;
	protected int texture;
	
	//variables needed for onSurfaceCreated
	private Context ctxt;
	private TextureHelper.ImgSize imgSize;

	
	/**
	 * GL objects stay null until onSurfaceCreated, which builds the vertex buffer from textureMap.
	 */
	public ImageRenderer(Context _ctxt, int _resID, int _screenWidth, int _screenHeight, float[] textureMap)
	{
		this.textureMap=textureMap;
		this.textureProgram=null;
		this.ctxt=_ctxt;
		this.resID=_resID;
		this.screenWidth=_screenWidth;
		this.screenHeight=_screenHeight;
		this.screenW2H=(double)_screenWidth/(double)_screenHeight;
		this.imgSize=null;
		this.drawType=GLES20.GL_TRIANGLE_FAN;
		
		matrix = new ImagePosMatrix(screenW2H);
	}
	
	public ImageRenderer(Context _ctxt, int _resID, int _screenWidth, int _screenHeight)
	{
		this(_ctxt, _resID, _screenWidth, _screenHeight, VERTEX_DATA);
	}
	
	/**
	 * The vertex buffer is built from textureMap in onSurfaceCreated, and rebuilt here if it
	 * already exists, so it matches the vertex count that onDrawFrame reads from the current array.
	 */
	public void setTextureMap(float[] newMap)
	{
		if(this.vertexArray!=null)
			this.vertexArray=new VertexArray(newMap);
		this.textureMap=newMap;
	}
	
	//delegates to the underlying matrix
	public float getWidth()
	{
		return matrix.getWidth();
	}
	public float getHeight()
	{
		return matrix.getHeight();
	}
	public float getRotDegsCCW()
	{
		return matrix.getRotDegsCCW();
	}
	public double getScreenW2H()
	{
		return matrix.getScreenW2H();
	}
	
	@Override
	public ImagePosMatrix getMatrix()
	{
		return this.matrix;
	}

	
	/**
	 * True only once onSurfaceCreated has loaded the texture.
	 */
	public boolean isReady()
	{
		return imgSize!=null;
	}

	
	/**
	 * Keeps the top clipPercentY of the image, in both position and texture. The indices assume
	 * the 6-vertex rectangle layout: float 4i+1 is Y and 4i+3 is V of vertex i, and vertices 1, 2
	 * and 5 form the bottom edge. E.g. 0.25 moves the bottom edge to Y=0.5 and samples V from 0 to
	 * 0.25. Returns false before the surface exists.
	 */
	public boolean setClipY(float clipPercentY)
	{
		if(vertexArray==null)
			return false;
		
		float flippedClip = 1.0f-2.0f*clipPercentY;
		
		vertexArray.set(1, 1.0f-clipPercentY);
		vertexArray.set(5, flippedClip);
		vertexArray.set(9, flippedClip);
		vertexArray.set(21, flippedClip);
		
		vertexArray.set(3, clipPercentY/2.0f);
		vertexArray.set(7, clipPercentY);
		vertexArray.set(11, clipPercentY);
		vertexArray.set(23, clipPercentY);
		
		return true;
	}
	
	//sets the width and derives the height so that the image keeps its on-screen aspect ratio
	public void setWidthPreserveRatio(float width)
	{
		// Before the surface exists, the call is queued and replayed from onSurfaceCreated after
		// imgSize is set, so it goes through then.
		if(imgSize==null)
		{
			Tools.logW("shouldn't try to set image width before onSurfaceCreated!!!" + " [" + (this)+"]");
			doOnceSurfaceCreated(new OnSurfCreatedCB()
			{
				@Override
				public void onSurfCreated()
				{
					setWidthPreserveRatio(width);
				}
			});
			return;
		}
		matrix.setWidthPreserveRatio(width);
	}
	
	public void setHeightPreserveRatio(float height)
	{
		// Deferred the same way as setWidthPreserveRatio.
		if(imgSize==null)
		{
			Tools.logW("shouldn't try to set image height before onSurfaceCreated!!!" + " [" + (this)+"]");
			doOnceSurfaceCreated(new OnSurfCreatedCB()
			{
				@Override
				public void onSurfCreated()
				{
					setHeightPreserveRatio(height);
				}
			});
			return;
		}
		matrix.setHeightPreserveRatio(height);
	}
	
	//in GL units, i.e. width and height are 2 if they occupy the full window
	public void setWidth(float width)
	{
		matrix.setWidth(width);
	}
	public void setHeight(float height)
	{
		matrix.setHeight(height);
	}
	public void setLocation(float x, float y)
	{
		matrix.setLocation(x, y);
	}
	public void alignTop(float newTop, boolean isWidthUnits)  //aligns the top of the drawn image relative to the top of the screen
	{
		 matrix.alignTop(newTop, isWidthUnits);
	}
	public void alignLeft(float newLeft, boolean isHeightUnits)  //aligns the left of the drawn image relative to the left of the screen
	{
		 matrix.alignLeft(newLeft, isHeightUnits);
	}
	public void setRotationDegsCCW(float rotDegsCCW)
	{
		matrix.setRotationDegsCCW(rotDegsCCW);
	}
	
	
	@Override
	public void setMatrix(ImagePosMatrix newMatrix)
	{
		this.matrix = newMatrix;
	}

	
	@Override
	public void onDrawFrame(GL10 arg0)
	{
		// Needs onSurfaceCreated to have run, since textureProgram and vertexArray are null before
		// it.
		doSubclassPreDrawWork();
		
		textureProgram.useProgram();
		synchronized(matrix)  //the matrix may be recomputed from another thread
		{
			textureProgram.setUniforms(matrix.matrix, texture);
		}
		// Position starts at float 0 and texture at float 2 of each 16-byte vertex.
		vertexArray.setVertexAttribPointer(0, textureProgram.getPositionAttributeLocation(), POSITION_COMPONENT_COUNT, STRIDE);
		vertexArray.setVertexAttribPointer(POSITION_COMPONENT_COUNT, textureProgram.getTextureCoordinatesAttributeLocation(), TEXTURE_COORDINATES_COMPONENT_COUNT, STRIDE);
		//note: using glDrawArrays(), not glDrawElements()
		GLES20.glDrawArrays(drawType, 0, textureMap.length/(POSITION_COMPONENT_COUNT + TEXTURE_COORDINATES_COMPONENT_COUNT));
		
		//do any final lazy computations
		if(matrix.isDirty())
			matrix.computeMatrix();
	}
	
	@Override
	public void onSurfaceChanged(GL10 arg0, int _w, int _h)
	{
		matrix.computeMatrix();
	}
	
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
		if (debugTag != null)
			Tools.logD(debugTag+" onSurfaceCreated");
		
		this.vertexArray=new VertexArray(textureMap);
		
		this.textureProgram=new TextureShaderProgram(this.textureVertexShader, this.textureFragmentShader);
		
		// imgSize is set before the callbacks run, so the deferred setters see isReady() true and
		// don't queue again.
		imgSize = new TextureHelper.ImgSize();
		this.texture=TextureHelper.loadTexture(this.ctxt, this.resID, imgSize);
		
		this.surfCreated = true;
		if (this.surfCreatedCB != null)
		{
			this.surfCreatedCB.onSurfCreated();
			this.surfCreatedCB = null;
		}
	}
	
	private boolean surfCreated = false;
	private OnSurfCreatedCB surfCreatedCB = null;
	/**
	 * Runs the callback at once if the surface exists; otherwise it is chained after any pending
	 * one, so callbacks run once, in the order given.
	 */
	public void doOnceSurfaceCreated(OnSurfCreatedCB newCB)
	{
		if (surfCreated)
		{
			newCB.onSurfCreated();
			this.surfCreatedCB = null;
			return;
		}
		
		if (this.surfCreatedCB == null)
			this.surfCreatedCB = newCB;
		else
		{
			final OnSurfCreatedCB oldCB = this.surfCreatedCB;
			this.surfCreatedCB = new OnSurfCreatedCB()
			{
				@Override
				public void onSurfCreated()
				{
					oldCB.onSurfCreated();
					newCB.onSurfCreated();
				}
			};
		}
		if (surfCreated)
		{
			surfCreatedCB.onSurfCreated();
			this.surfCreatedCB = null;
		}
	}
	
	public interface OnSurfCreatedCB
	{
		void onSurfCreated();
	}
	
	@Override
	public void 	onIndexChange(int newIndex)  //subclasses can override this to know when an index changes
	{
		
	}
	
	//simply does nothing by default, but is overridden in specific subclasses such that they can do their own work before drawing
	public void doSubclassPreDrawWork()
	{
	}
	
	//convenience function to quickly create the texture map for drawing an image as a filled circle (a triangle fan)
	public static float[] getCircleTextureMap(int nTriangles)
	{
		float[] texMap = new float[4*(nTriangles + 2)];  //the center, one vertex per triangle, plus the first rim vertex repeated to close the fan
		texMap[0] = 0;   texMap[1]=0;                    //position[0] = center
		texMap[2] = +0.5f;   texMap[3]=+0.5f;    //texture[0] = center
		for (int i=0; i<nTriangles; i++)
		{
			int offset = 4*(i+1);
			double angle = ((double)i / (double)nTriangles) * 2 * Math.PI;  //start at angle zero and then go clockwise around the circle
			// Position (sin, cos) starts at the top (0,+1). The texture maps Y=+1 to V=0 and X to
			// U, as in VERTEX_DATA_NON_MIRRORED. E.g. 20 triangles give 22 vertices, 88 floats.
			texMap[offset + 0] = (float)Math.sin(angle);    texMap[offset + 1] = (float)Math.cos(angle);
			texMap[offset + 2] = (float)Math.sin(angle)/2 + 0.5f;    texMap[offset + 3] = 0.5f - (float)Math.cos(angle)/2;
		}
		
		//repeat the first rim vertex so the fan closes
		int offset = 4*(nTriangles + 1);
		texMap[offset + 0] = texMap[4 + 0];
		texMap[offset + 1] = texMap[4 + 1];
		texMap[offset + 2] = texMap[4 + 2];
		texMap[offset + 3] = texMap[4 + 3];
		
		return texMap;
	}
}
