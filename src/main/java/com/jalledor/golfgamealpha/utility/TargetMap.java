package com.jalledor.golfgamealpha.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.Club;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Player;
import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.UserSwing;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/* This class maps the player's power and strike point (horizontal and vertical) to a distance.
 * 
 * It is a 3 dimensional lookup table with 3 parameters (power, horizSpinPt, vertSpinPt).
 */
public class TargetMap implements Serializable
{
	protected List<List<List<Float>>> data;  // data[pwr][h][v]
	
	protected double pwrStep;
	protected double spHMin, spHMax, spHStep;
	protected double spVMin, spVMax, spVStep;
	protected double pwrMax;
	
	protected int pwrPts, spHPts, spVPts;
	
	/* Constructor: Takes parameters for the table
	 */
	public TargetMap(double pwrStep, double spHStep, double spVStep, double pwrMax,
			double spHMin, double spHMax, double spVMin, double spVMax)
	{
		super();
		this.pwrStep = pwrStep;
		this.spHStep = spHStep;
		this.spVStep = spVStep;
		this.pwrMax = pwrMax;
		this.spHMin = spHMin;
		this.spHMax = spHMax;
		this.spVMin = spVMin;
		this.spVMax = spVMax;
		
		// The cast truncates, so a range that is not a whole number of steps drops the partial
		// step. E.g. pwrMax 1.0 with step 0.25 gives 5 points.
		this.pwrPts = (int)(pwrMax / pwrStep) + 1;
		this.spHPts = (int)((spHMax - spHMin)/spHStep) + 1;
		this.spVPts = (int)((spVMax - spVMin)/spVStep) + 1;
		
		// allocate an empty data structure
		data = new ArrayList<List<List<Float>>>();
		for (int p=0; p < pwrPts; p++)
		{
			data.add(new ArrayList<List<Float>>());
			for (int h=0; h < spHPts; h++)
			{
				data.get(p).add(new ArrayList<Float>());
				for (int v=0; v < spVPts; v++)
				{
					// Cells stay null until calculate() fills them, and get() or serializeToBB
					// cannot unbox a null cell.
					data.get(p).get(h).add(null);
				}
			}
		}
	}
	
	/* Constructor to build from serialized data
	 */
	public TargetMap(ByteBuffer bin)
	{
		int pIdx = 0;
		this.pwrPts = bin.getInt(pIdx); pIdx += 4;
		this.spHPts = bin.getInt(pIdx); pIdx += 4;
		this.spVPts = bin.getInt(pIdx); pIdx += 4;
		// Field order here must match serializeToBB exactly: three counts, three steps, pwrMax,
		// the two max values, then the two min values.
		this.pwrStep = bin.getDouble(pIdx); pIdx += 8;
		this.spHStep = bin.getDouble(pIdx); pIdx += 8;
		this.spVStep = bin.getDouble(pIdx); pIdx += 8;
		this.pwrMax = bin.getDouble(pIdx); pIdx += 8;
		this.spHMax = bin.getDouble(pIdx); pIdx += 8;
		this.spVMax = bin.getDouble(pIdx); pIdx += 8;
		this.spHMin = bin.getDouble(pIdx); pIdx += 8;
		this.spVMin = bin.getDouble(pIdx); pIdx += 8;
		
		// allocate the actual data structure and fill it with data
		this.data = new ArrayList<List<List<Float>>>();
		for (int p=0; p < pwrPts; p++)
		{
			this.data.add(new ArrayList<List<Float>>());
			for (int h=0; h < spHPts; h++)
			{
				this.data.get(p).add(new ArrayList<Float>());
				for (int v=0; v < spVPts; v++)
				{
					// Floats are read with v varying fastest, then h, then power, the same nesting
					// serializeToBB writes.
					this.data.get(p).get(h).add(Float.valueOf(bin.getFloat(pIdx))); pIdx += 4;
				}
			}
		}
	}

	/* Returns a serialized byte array representing the data.
	 */
	public ByteBuffer serializeToBB()
	{
		// allocate the appropriate-sized buffer (3 ints + 8 doubles of header, then the floats)
		int numFloats = this.pwrPts * this.spHPts * this.spVPts;
		// The header is 3*4 + 8*8 = 76 bytes, followed by 4 bytes per cell.
		ByteBuffer bin = ByteBuffer.allocate(numFloats*Float.BYTES + 3*Integer.BYTES + 8*Double.BYTES);
		
		// serialize the header data
		int pIdx = 0;
		bin.putInt(pIdx, this.pwrPts); pIdx += 4;
		bin.putInt(pIdx, this.spHPts); pIdx += 4;
		bin.putInt(pIdx, this.spVPts); pIdx += 4;
		bin.putDouble(pIdx, this.pwrStep); pIdx += 8;
		bin.putDouble(pIdx, this.spHStep); pIdx += 8;
		bin.putDouble(pIdx, this.spVStep); pIdx += 8;
		bin.putDouble(pIdx, this.pwrMax); pIdx += 8;
		bin.putDouble(pIdx, this.spHMax); pIdx += 8;
		bin.putDouble(pIdx, this.spVMax); pIdx += 8;
		bin.putDouble(pIdx, this.spHMin); pIdx += 8;
		bin.putDouble(pIdx, this.spVMin); pIdx += 8;
		
		// serialize the float array
		for (int p=0; p < this.pwrPts; p++)
		{
			for (int h=0; h < this.spHPts; h++)
			{
				for (int v=0; v < this.spVPts; v++)
				{
					bin.putFloat(pIdx, data.get(p).get(h).get(v));
					pIdx += 4;
				}
			}
		}
		
		return bin;
	}
	
	/* Interpolated data lookup.
	 */
	public float get(double pwr, double h, double v)
	{
		// get below-index in data
		int pL = (int)(pwr / pwrStep);
		int hL = (int)((h-spHMin)/spHStep);
		int vL = (int)((v-spVMin)/spVStep);

		// walk the index back if it's over the limits
		if (pL < 0) { pL = 0; }
		if (hL < 0) { hL = 0; }
		if (vL < 0) { vL = 0; }
		// Clamping to Pts-2 keeps the +1 neighbour in range, so every axis needs at least two
		// points.
		if (pL >= pwrPts-1) { pL = pwrPts - 2; }
		if (hL >= spHPts-1) { hL = spHPts - 2; }
		if (vL >= spVPts-1) { vL = spVPts - 2; }
		
		// Fractions run 0..1 inside the cell and go past those bounds outside the table, so
		// out-of-range inputs extrapolate from the edge cell. E.g. pwr 0.33 with step 0.05 gives
		// pL 6 and pT about 0.6.
		double pT = (pwr - pL*pwrStep)/pwrStep;
		double hT = (h - (hL*spHStep + spHMin))/spHStep;
		double vT = (v - (vL*spVStep + spVMin))/spVStep;
		
		float pLhLvL = this.data.get(pL).get(hL).get(vL);
		float pLhLvH = this.data.get(pL).get(hL).get(vL+1);
		float pLhHvL = this.data.get(pL).get(hL+1).get(vL);
		float pLhHvH = this.data.get(pL).get(hL+1).get(vL+1);
		float pHhLvL = this.data.get(pL+1).get(hL).get(vL);
		float pHhLvH = this.data.get(pL+1).get(hL).get(vL+1);
		float pHhHvL = this.data.get(pL+1).get(hL+1).get(vL);
		float pHhHvH = this.data.get(pL+1).get(hL+1).get(vL+1);
		
		// interpolate among the 8 values (trilinear interpolation)
		float L_L = _interp(pT, pLhLvL, pHhLvL);
		float H_L = _interp(pT, pLhLvH, pHhLvH);
		float L_H = _interp(pT, pLhHvL, pHhHvL);
		float H_H = _interp(pT, pLhHvH, pHhHvH);
		float L_avg = _interp(hT, L_L, L_H);
		float H_avg = _interp(hT, H_L, H_H);
		float avg = _interp(vT, L_avg, H_avg);
		
		return avg;
	}
	
	/* Performs iterative linear interpolation to calculate a power percentage to reach
	 * a specified distance (rather than looking up a distance based on power%).
	 */
	public double getPowerPct(double h, double v, float dist)
	{
		// find the spin indices in the target map
		int hIdx = 0;  // Idx is the index for the smaller spin value
		double x = spHMin;
		// Rounds h to the nearest grid index and stops at the last one. Afterwards x holds that
		// grid value, which the vertical correction below uses.
		while (x < h - spHStep/2)
		{
			hIdx ++;
			x += spHStep;
			
			// bounds check
			if (hIdx == spHPts-1) { break; }
		}
		
		int vIdx = 0;  // Idx is the index for the smaller spin value
		x = spVMin;
		while (x < v - spVStep/2)
		{
			vIdx ++;
			x += spVStep;
			
			// bounds check
			if (vIdx == spVPts-1) { break; }
		}
		
		// now initialize to the middle of the power and walk until i find the dist
		int p = pwrPts/2;
		float pLdist = data.get(p).get(hIdx).get(vIdx);
		int pDir = pLdist < dist ? 1 : -1;  // search in the + or - power direction
		float pHdist;
		
		while (true)
		{
			int pNext = p + pDir;
			pHdist = data.get(pNext).get(hIdx).get(vIdx);
			
			// stop at the ends of the table or once the distance has been passed
			if (pNext == 0 || pNext == pwrPts-1 || (pHdist > dist && pDir == 1) || (pHdist < dist && pDir == -1))
			{ break; }
			
			pLdist = pHdist;
			p = pNext;
		}
		
		// When searching downward, the swap puts the smaller distance in pLdist and moves p to the
		// lower index. This lets (p + pwrT) * pwrStep measure from the lower grid power.
		if (pLdist > pHdist)
		{
			float pLdist_hold = pHdist;
			pHdist = pLdist;
			pLdist = pLdist_hold;
			p--;
		}
		Tools.logD("pwr idx = " + p + ", curDist = " + pLdist);
		float distDiff = pHdist - pLdist;
		double pwrT = (dist - pLdist) / distDiff;
		Tools.logD("pwrT = " + pwrT);
		// E.g. p 10, pwrT 0.4 and step 0.05 give 0.52. Equal bracketing distances make distDiff
		// zero, and pwrT is then not finite.
		double pwrPct = (p + pwrT) * pwrStep;
		
		// account for the vertical spin added distance using the neighbouring vertical index
		int vIdx2;
		// The neighbouring row is taken on the side where v lies, falling back to the other side
		// at the table edge. The extra distance for v - x is turned into power through the power
		// slope.
		if (x > v) { vIdx2 = vIdx - 1; }
		else       { vIdx2 = vIdx + 1; }
		if (vIdx2 < 0) { vIdx2 = 1; }
		if (vIdx2 >= spVPts) { vIdx2 = spVPts - 2; }
		int vLo = Math.min(vIdx, vIdx2);
		int vHi = Math.max(vIdx, vIdx2);
		float vLoDist = data.get(p).get(hIdx).get(vLo);
		float vSlope = (float)((data.get(p).get(hIdx).get(vHi) - vLoDist) / spVStep);
		float addedDist = (float)((v - x) * vSlope);
		float pSlope = (float)(distDiff / pwrStep);
		Tools.logD("spV slope = " + vSlope + ", pwr slope = " + pSlope + ", added distance = " + addedDist);
		
		return pwrPct + -addedDist / pSlope;
	}
	
	/* Populates the table of values (this.data) by actually running the physics simulation.
	 * This is a fairly expensive calculation.
	 */
	public void calculate(int clubIdx)
	{
		DummySwing s = new DummySwing();
		Player p = new Player();
		p.forceSetMods(1, 1);
		p.setClub(clubIdx);
		
		// calculate the simulated ball flights
		s.pwr = 0.0;
		for (int pi=0; pi<pwrPts; pi++)
		{
			s.spH = this.spHMin;
			for (int hi=0; hi<spHPts; hi++)
			{
				s.spV = this.spVMin;
				for (int vi=0; vi<spVPts; vi++)
				{
					// Power 0 is stored as distance 0 without simulating. The continue skips the
					// spV increment, but spV is reset for each h row anyway.
					if (pi == 0)
					{
						// the ball does not move
						this.data.get(pi).get(hi).set(vi, 0.0f);
						continue;
					}
					
					try
					{
						Physics.BallFlightCurve b = p.getFlightCurve(s, null, true);
						b.workOutLanding(0.0);
						b = b.rotateToCenterLanding(true);
						int lastIdx = b.data.size()-1;
						// Table values are in yards, taken from y of the last point of the rotated
						// landing curve.
						double yL = Tools.meters2yards(b.data.get(lastIdx).pos.y);
						
						this.data.get(pi).get(hi).set(vi, (float) yL);
					}
					catch (CustomExceptions.NanValues e)
					{
						// reached an invalid swing combination, abort the calculations
						Tools.logD("NaN value occurred!  stopping TargetMap calculations...");
						// Returning here leaves every later cell null.
						return;
					}
					
					s.spV += this.spVStep;
				}
				s.spH += this.spHStep;
			}
			s.pwr += this.pwrStep;
		}
	}

	/* Static function to read the TargetMap from the binary format on disk (the
	 * binary format is smaller so I can include it in the apk).
	 */
	public static TargetMap readBin(Context c, int binId)
	{
		try
		{
			InputStream in = c.getResources().openRawResource(binId);
			
			// read the point counts first (3 ints)
			byte[] header = new byte[Integer.BYTES*3];
			new DataInputStream(in).readFully(header);
			ByteBuffer bin = ByteBuffer.allocate(header.length);
			bin.put(header);
			
			// extract what i need to know about the binary data
			int alloc = bin.getInt(0) * bin.getInt(4) * bin.getInt(8) * Float.BYTES;
			alloc += 8*Double.BYTES;  // the rest of the header
			
			// go on to read the rest of the header and the data points
			byte[] buf = new byte[alloc];
			Topography.readFully(in, buf, alloc);
			in.close();
			
			// make the full binary data buffer
			bin = ByteBuffer.allocate(buf.length + header.length);
			
			// put the data into the ByteBuffer
	        bin.put(header);
	        // The buffer position is left at the end, which is harmless because the constructor
	        // reads only at absolute offsets.
	        bin.put(buf);
			
			// convert to a TargetMap
	        return new TargetMap(bin);
		}
		catch (Exception e)
		{
			Tools.logD("ERROR reading binary file");
		}
		return null;
	}
	
	/* Static function to read in a raw TargetMap object (slow).
	 */
	public static TargetMap readRaw(Context c, int rawId)
	{
		InputStream in = c.getResources().openRawResource(rawId);
		ObjectInputStream ois = null;
		try
		{
			ois = new ObjectInputStream(in);
			return (TargetMap)ois.readObject();
		}
		catch (IOException e)
		{ Tools.logD("Error with ObjectInputStream\n" + e.toString()); }
		catch (ClassNotFoundException e)
		{ Tools.logD("Could not find TargetMap???\n" + e.toString()); }
		finally
		{
			try
			{
				if (ois != null) { ois.close(); }
				else { in.close(); }
			}
			catch (IOException e)
			{ Tools.logD("Error closing raw resource stream\n" + e.toString()); }
		}
		
		return null;
	}

	/* Serializes the TargetMap to a binary file named fname in the "external
	 * file system root" (i think its /sdcard).
	 * 
	 * This function saves the map in binary form, which is more compact than
	 * the Java Serialization system.
	 */
	public void saveToExt2(String fname)
	{
		File root = Environment.getExternalStorageDirectory();
		Tools.logD("External file system root: " + root);
		File outputFile = new File(root.getAbsolutePath(), fname);
		FileOutputStream outStream;
		
		try
		{
			outStream = new FileOutputStream(outputFile);
			byte[] bin = this.serializeToBB().array();
			
			outStream.write(bin);
			outStream.close();
		}
		catch (FileNotFoundException e)
		{ Tools.logD("could not open a file output stream"); }
		catch  (IOException e)
		{ Tools.logD("serialization attempt produced an IOException:\n" + e.toString()); }
	}
	
	/* Serializes the TargetMap to a binary file named fname in the "external
	 * file system root" (i think its /sdcard).
	 * 
	 * This function uses the Java Serialization system, which bloats out the
	 * result compared to saveToExt2().
	 */
	public void saveToExt(String fname)
	{
		File root = Environment.getExternalStorageDirectory();
		Tools.logD("External file system root: " + root);
		File outputFile = new File(root.getAbsolutePath(), fname);
		
		FileOutputStream outStream;
		try
		{
			outStream = new FileOutputStream(outputFile);
			ObjectOutputStream objStream = new ObjectOutputStream(outStream); 
			objStream.writeObject(this);
			objStream.close();
			outStream.close();
		}
		catch (FileNotFoundException e)
		{ Tools.logD("could not open a file output stream"); }
		catch  (IOException e)
		{ Tools.logD("serialization attempt produced an IOException:\n" + e.toString()); }
	}
	
	/* Prints information about shots for increasing power: a raw table value and
	 * the interpolated distance at (h,v) halfway to the next power step.
	 */
	public void printIncreasingPowerStrikes(double h, double v)
	{
		for (int p=0; p<pwrPts; p++)
		{
			// 0.05 matches the pwrStep used by writeClubFile. The fixed indices 15 and 8 require
			// spHPts > 15 and spVPts > 8.
			double pP = p * 0.05;
			Tools.logD("HP(" + pP + ") =  " + data.get(p).get(15).get(8).floatValue());
			pP += 0.05/2;
			Tools.logD("HP(" + pP + ") = " + get(pP,h,v));
		}
	}

	public static void test2(Context c)
	{
		TargetMap t = TargetMap.readBin(c, R.raw.standard_drv);
		Tools.logD("finished loading TargetMap.");
		
		Tools.logD("TM(0.9,0,0.2) = " + t.get(0.9, 0, 0.2));
		Tools.logD("TM(0.9,0,0) = " + t.get(0.9, 0, 0));
		Tools.logD("TM(0.9,0,-0.2) = " + t.get(0.9, 0, -0.2));
		
		// Test proper data lookup
		t.printIncreasingPowerStrikes(0.35, 0);
		
		t.getPowerPct(0.0, 0.025, 221.30652f);
	}
	
	/* This function calculates the TargetMap for the standard driver and writes
	 * it to the sdcard with the appropriate name so that I can put it in the
	 * assets directory.
	 */
	public static void test()
	{
		// driver
		Club.STANDARD_DRIVER();
		writeClubFile(0, "standard_drv.bin");
	}
	
	public static void writeClubFile(int clubIdx, String fname)
	{
		// set up the target table
		double pwrStep = 0.05;
		double spHStep = 0.05;  // normalized spin amounts
		double spVStep = 0.05;
		// gotta be careful when changing bounds since this affects
		// pwrPts, spHPts, and spVPts in the TargetMap, which is
		// what determines the allocation size
		// note: a bounds check might be wise since an index is
		// calculated and sent straight into the this.data array
		double pwrMax = 1.25;  // power step max
		double spHMin = -0.4;
		double spHMax = 0.4;
		double spVMin = -0.4;
		double spVMax = 0.4;
		TargetMap t = new TargetMap(pwrStep, spHStep, spVStep, pwrMax, spHMin, spHMax, spVMin, spVMax);
		
		// actually set it up
		Tools.logD("calculating TargetMap...");
		t.calculate(clubIdx);
		
		// write it to the extended file system (for eventual copy to assets directory)
		t.saveToExt2(fname);
	}
	
	// class functions
	public static float _interp(double t, float a, float b)
	{
		// t 0 gives a and t 1 gives b; other t extrapolates. E.g. t 0.25, a 100, b 120 gives 105.
		return (float)((1-t)*a + t*b);
	}
	
	/* Allow the calculate() function to simulate shots without
	 * a UI object.
	 */
	public static class DummySwing implements UserSwing
	{
		/**
		 * calculate() sets these fields directly before each simulated shot. Every other input is
		 * fixed.
		 */
		public double pwr = 0.0, spH = 0.0, spV = 0.0;
		
		@Override
		public double getForeswingPct()
		{ return pwr; }

		@Override
		public float getFeedbackHeading()
		{ return 0.0f; }

		@Override
		public double getHeadingOffsetRads()
		{ return 0.0; }

		@Override
		public double getVerticalStrikePt()
		{ return spV; }

		@Override
		public double getHorizontalStrikePt()
		{ return spH; }

		@Override
		public boolean isCommitted()
		{ return false; }

		@Override
		public boolean viableSwing()
		{ return false; }

		@Override
		public boolean update(MotionEvent event)
		{ return false; }

		@Override
		public void drawMeter(Canvas canvas)
		{ }
		
	}
	
}
