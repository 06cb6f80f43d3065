package com.jalledor.golfgamealpha.utility;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.Tools;

public class FocalDistortionField {

	public static class Sample {
		public double rawX, rawY, fixX, fixY;
		public Sample(double rawX, double rawY, double fixX, double fixY) {
			this.rawX = rawX; this.rawY = rawY;
			this.fixX = fixX; this.fixY = fixY;			
		}
		@Override
		public String toString() { return "<" + this.fixX + "," + this.fixY + ">"; }
	}
	
	protected Sample[][] samples;  // actual x,y values from simulation, and fix-to-apply
	protected int nRows, nCols;
	protected float w, h;  // screen width and height
		
	public FocalDistortionField(FocalPlaneProfile fp, Projection proj, LatLng center, int nCols, int nRows) {
		
		// Fill the lookup table up-front with distortion samples on an nRows x nCols grid spanning the screen,
		// so that points can later be fixed by interpolation.
		
		this.nCols = nCols;
		this.nRows = nRows;
		// Both nRows and nCols must be at least 2. Each cell's +1 neighbour is read in
		// fixRawPoint, and the spacing below divides by n-1.
		samples = new Sample[nRows][nCols];

		w = fp.getScreenWidth();
		h = fp.getScreenHeight();
		for(int rn = 0; rn < nRows; rn++) {
			double normY = (double) rn / (double) (nRows - 1);
			int y = (int) ((h * normY) + 0.5);
			for(int cn = 0; cn < nCols; cn++) {
				// With nCols = 5 and w = 1080, the columns fall at x = 0, 270, 540, 810 and 1080.
				double normX = (double) cn / (double) (nCols - 1);
				int x = (int) ((w * normX) + 0.5);
				Point dp = fp.getDistortion(proj, center, x, y);
				// Stores where the grid point lands after distortion, together with the negated
				// offset that moves it back.
				this.samples[rn][cn] = new Sample(x + dp.x, y + dp.y, -dp.x, -dp.y);
			}
		}		
	}
	
	public void print() {
		// big debug-print so I can see if my field is correct:
		for(int rn = 0; rn < this.nRows; rn++) {
			String line = "";
			for(int cn = 0; cn < nCols; cn++) {
				line += this.samples[rn][cn].toString() + " ";
			}
			Tools.logD("[FDF DBG] " + line);
		}
	}
	
	/**
	 * rawPoint is relative to the screen centre. Half the screen size is added to match the
	 * top-left coordinates used by the samples.
	 */
	public Point fixRawPoint(Point rawPoint) {
		// applies interpolated fix to the xy value in question
		
		int xRef = rawPoint.x + (int) w/2;
		int yRef = rawPoint.y + (int) h/2;

		float normX = (rawPoint.x / w) + 0.5f;
		float normY = (rawPoint.y / h) + 0.5f;
		int colIdx = (int) (normX * (nCols-1));
		int rowIdx = (int) (normY * (nRows-1));
		// Clamped to n-2 so that the +1 neighbour exists. Points beyond the grid use the edge
		// cell, and their weights fall outside 0 to 1.
		colIdx = Math.max(0, Math.min(nCols-2, colIdx)); // bound it valid for weight-calc
		rowIdx = Math.max(0, Math.min(nRows-2, rowIdx));
	
		
		FocalDistortionField.Sample p00 =   samples[rowIdx  ][colIdx  ];
		FocalDistortionField.Sample p10 =   samples[rowIdx  ][colIdx+1];
		FocalDistortionField.Sample p01 =   samples[rowIdx+1][colIdx  ];
		FocalDistortionField.Sample p11 =   samples[rowIdx+1][colIdx+1];

		float x0w, y0w;
		// Weights are measured against the distorted positions, because the input point is a
		// distorted one.
		x0w = ((float) (xRef - p00.rawX) / (float) (p10.rawX - p00.rawX));
		y0w = ((float) (yRef - p00.rawY) / (float) (p01.rawY - p00.rawY));

		// btw: x0w and y0w usually come out to be >0 and <1.
		// --- if this is not true, than maybe there is an initialization problem inside of "samples".
	
		// NOW: we calc the weighted average of stuff (basic interpolation):
		double fxt = (1.0 - x0w) * p00.fixX + (      x0w) * p10.fixX;
		double fyt = (1.0 - x0w) * p00.fixY + (      x0w) * p10.fixY;
		double fxb = (1.0 - x0w) * p01.fixX + (      x0w) * p11.fixX;
		double fyb = (1.0 - x0w) * p01.fixY + (      x0w) * p11.fixY;
		double fxm = (1.0 - y0w) * fxt      + (      y0w) * fxb; // the final interpolated one
		double fym = (1.0 - y0w) * fyt      + (      y0w) * fyb; // the final interpolated one
		// The fix is added to the centre-relative input, so the result is also centre-relative.
		int fx = rawPoint.x + Math.round((float) fxm);
		int fy = rawPoint.y + Math.round((float) fym);
	
		
		return new Point(fx, fy);
	}

}
