package com.jalledor.golfgamealpha.opengl;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Tools;

//an easier, human-variable-based interface to the matrix transformation that one can do on an image (e.g. position, scale, rotation)
public class ImagePosMatrix
{
	public interface MatrixBackedImageRenderer
	{
		ImagePosMatrix getMatrix();
	}
	
	private float imgWidth, imgHeight;
	
	private float imgX, imgY, rotDegsCCW;  //i.e. imgX and imgY range from -1 (left or bottom) to +1 (right or top)
	private boolean dirty;
	/**
	 * A column-major 4x4 matrix, rebuilt by computeMatrix and read by the renderer under a lock on
	 * this object.
	 */
	public float[] matrix = new float[16];
	
	private double screenW2H;
	private Rect lastBoundsPlacement;
	
	
	//default constructor that simply sets some basic default values
	public ImagePosMatrix(double screenW2H)
	{
		this.screenW2H = screenW2H;
		this.lastBoundsPlacement = null;
		
		// (-10,+10) is outside the -1..+1 visible range, so nothing shows until the image is
		// placed.
		setLocation(-10, +10);
		setRotationDegsCCW(0);
		setWidthPreserveRatio(0.1f);
		
		computeMatrix();
	}
	
	//copy constructor
	public ImagePosMatrix(ImagePosMatrix oldMatrix)  //copy constructor for duplicating the current positional/scale/rotation info of an existing ImagePosMatrix
	{
		this.screenW2H = oldMatrix.screenW2H;
		this.imgWidth = oldMatrix.imgWidth;
		this.imgHeight = oldMatrix.imgHeight;
		this.imgX = oldMatrix.imgX;
		this.imgY = oldMatrix.imgY;
		this.rotDegsCCW = oldMatrix.rotDegsCCW;
		computeMatrix();
	}
	
	public PointF getMidPt()
	{
		return new PointF(imgX, imgY);
	}
	
	public float getWidth()
	{
		return imgWidth;
	}
	
	public float getHeight()
	{
		return imgHeight;
	}
	
	public float getRotDegsCCW()
	{
		return rotDegsCCW;
	}
	
	public double getScreenW2H()
	{
		return screenW2H;
	}
	
	public Rect getLastBoundsPlacement()
	{
		return this.lastBoundsPlacement;
	}
	
	public float getLocX()
	{
		return imgX;
	}
	
	public float getLocY()
	{
		return imgY;
	}
	
	public void setWidthPreserveRatio(float width)
	{
		// An unchanged width returns early and leaves dirty as it was.
		if (imgWidth == width)
			return;
		this.imgWidth = width;
		// Height is scaled to keep the image square in pixels. On 1080x1920 (W2H 0.5625), width
		// 0.2 is 108 px and height 0.1125 is also 108 px.
		this.imgHeight = width * (float)screenW2H;
		this.dirty = true;
	}
	
	public void setHeightPreserveRatio(float height)
	{
		if (imgHeight == height)
			return;
		this.imgHeight = height;
		this.imgWidth = height / (float)screenW2H;
		this.dirty = true;
	}
	
	public void setWidth(float width)
	{
		this.imgWidth = width;
		this.dirty = true;
	}
	
	public void setHeight(float height)
	{
		this.imgHeight = height;
		this.dirty = true;
	}
	
	public void setLocation(float x, float y)
	{
		imgX = x;
		imgY = y;
		this.dirty = true;
	}
	
	public void shift(float dx, float dy)
	{
		imgX += dx;
		imgY += dy;
		this.dirty = true;
	}
	
	public void alignTop(float newTop, boolean isWidthUnits)  //aligns the top of the drawn image relative to the top of the screen
	{
		// A gap in width units becomes height units by multiplying by W2H; e.g. 0.1 with W2H
		// 0.5625 is 0.05625.
		float orthSize = isWidthUnits ? newTop * (float)screenW2H : newTop;  //the gap, in GL units, between the top of the screen and the top of the image
		// The centre sits half the height plus the gap below +1.
		imgY = +1 - (imgHeight/2 + orthSize);
		this.dirty = true;
	}
	
	public void alignLeft(float newLeft, boolean isWidthUnits)  //aligns the left of the drawn image relative to the left of the screen
	{
		// The reverse of alignTop: a gap in height units is divided by W2H to get width units.
		float orthSize = !isWidthUnits ? newLeft / (float)screenW2H : newLeft;  //the gap, in GL units, between the left of the screen and the left of the image
		imgX = imgWidth/2 + -1 + orthSize;
		this.dirty = true;
	}
	
	public void setRotationDegsCCW(float rotDegsCCW)
	{
		this.rotDegsCCW = rotDegsCCW;
		this.dirty = true;
	}
	
	public void placeInBounds(int left, int top, int right, int bottom, boolean hasYBottomOrigin)
	{
		// Pixels become GL units at 2 per full display, so 100 px on a 1080-px display is about
		// 0.185. This uses MainActivity's display size, not the screenW2H given to the
		// constructor.
		float width = 2.0f * (right - left) / MainActivity.displayWidth;
		float height= 2.0f * (bottom - top) / MainActivity.displayHeight;
		// The integer midpoint rounds down.
		int midPtX = (left + right)/2;
		int midPtY = (top + bottom)/2;
		PointF glMidPt = Tools.screenCoords2GL(new Point(midPtX, midPtY), hasYBottomOrigin);
		setWidth(width);
		setHeight(height);
		setLocation(glMidPt.x, glMidPt.y);
		// Kept so callers can get the pixel rectangle back through getLastBoundsPlacement.
		this.lastBoundsPlacement = new Rect(left, top, right, bottom);
	}
	
	public void placeInBounds(Rect bounds, boolean hasYBottomOrigin)
	{
		placeInBounds(bounds.left, bounds.top, bounds.right, bounds.bottom, hasYBottomOrigin);
	}
	
	//compute, in inches, the width of this image in its current (pre-rotation) orientation
	public float getWidthInches()
	{
		DisplayProfile dp = DisplayProfile.get();
		if (dp == null)  //the DisplayProfile has not been initialized yet
			return 0;
		return dp.glWidth2Inches(imgWidth);
	}
	
	public void placeInInchBounds(float left, float top, float right, float bottom)
	{
		DisplayProfile dp = DisplayProfile.get();
		if (dp == null)  //the DisplayProfile has not been initialized yet
		{
			Tools.logE("DisplayProfile has not yet been initialized!!!");
			return;
		}

		// Fields are set directly, not through the ratio-keeping setters, so width and height
		// follow the inch rectangle exactly.
		this.imgWidth = dp.inchWidth2GL(right - left);
		this.imgHeight= dp.inchHeight2GL(bottom - top);
		this.imgX = dp.glX_fromLeftEdge(left) + this.imgWidth/2;
		this.imgY = dp.glY_fromTopEdge(top) - this.imgHeight/2; // GL y grows upward
		this.lastBoundsPlacement = dp.computePixelBounds(left, top, right, bottom);
		this.dirty = true;
	}
	
	public boolean isDirty()
	{
		return dirty;
	}
	
	public void computeMatrix()  //compute the 4x4 matrix that we can use to transform (a.k.a. scale, rotate, flip, shift, etc.) 4D rect vectors that have been "unrolled" into a 1D float array
	{
		// onDrawFrame reads matrix under the same lock, so it never uploads a half-written matrix.
		synchronized(this)
		{
			this.dirty = false;
			// The 0.5 is there because the vertex data spans -1..+1 (2 units), so the result is
			// exactly imgWidth by imgHeight GL units.
			double scaleSinTheta = 0.5 * Math.sin(rotDegsCCW * (Math.PI / 180.0));
			double scaleCosTheta = 0.5 * Math.cos(rotDegsCCW * (Math.PI / 180.0));
			
			//        v-- the horizontal (u) axis       v-- the vertical (v) axis   
			this.matrix[0] = (float)(imgWidth  * scaleCosTheta);   this.matrix[1] = (float)(imgHeight * -scaleSinTheta);    this.matrix[2] = 0;  this.matrix[3] = 0;  //1st column
			this.matrix[4] = (float)(imgWidth  * scaleSinTheta);   this.matrix[5] = (float)(imgHeight * scaleCosTheta);     this.matrix[6] = 0;  this.matrix[7] = 0;  //2nd column
			this.matrix[8] = 0;                        this.matrix[9] = 0;                         this.matrix[10]= 1;  this.matrix[11]= 0;  //3rd column (not a transform in u, v, or z...but just retains whatever 3rd dimensional component each input vector was originally)
			// Translation goes in the last column, matching OpenGL's column-major layout.
			this.matrix[12] = imgX;                    this.matrix[13]= imgY;                      this.matrix[14]= 0;  this.matrix[15]= 1;  //4th column
		}
	}
	
	@Override
	public String toString()
	{
		String retval="[";
		// Prints all 16 entries in storage (column) order.
		for (int i=0; i<15; i++)
			retval+=matrix[i]+",";
		return retval+matrix[15]+"]";
	}
}
