/*
 * Evaluates functions of one variable made of continuous pieces. A PiecewiseLinearFunc turns n
 * points into n-1 LinearFunc segments and keeps the n-2 interior points as cuts, which solve scans
 * to pick a segment. Two static factories fill fixed breakpoint tables. The velocity one is built
 * once and shared through a static field, while the other is rebuilt on every call.
 */
package com.jalledor.golfgamealpha.utility;

import java.util.ArrayList;
import java.util.List;

// Piecewise continuous function of a single variable
// Assume that everything is in the function domain!
public abstract class PiecewiseFunction
{
	protected List<ContinuousFunction> functions;
	/**
	 * Sorted ascending, with one fewer entry than functions: cut i separates function i from
	 * function i+1.
	 */
	protected List<Double> cuts; // Cuts after each function

	public static PiecewiseFunction velToMishitMultFunc = null;
	
	public PiecewiseFunction()
	{
		
	}
	
	public double solve(double x)
	{
		int i;
		// Stops at the first cut not below x, so a value exactly on a cut uses the left piece.
		// Values below the first point use piece 0, and values past the last cut extrapolate the
		// last line. Example with the velocity table: x=12 stops at cut 15 (index 3), which is the
		// 10–15 segment, giving 0.88 - 0.016*2 = 0.848.
		for(i = 0; i < cuts.size() && cuts.get(i) < x; i++);
		return functions.get(i).solve(x);
	}

	public interface ContinuousFunction
	{
		public double solve(double x);
	}
	
	public static class LinearFunc implements ContinuousFunction
	{
		private double slope;
		private double intercept;

		// Two points: (x1,y1), (x2,y2)
		public LinearFunc(double x1, double y1, double x2, double y2)
		{
			// x1 and x2 must differ.
			this.slope = (y2-y1) / (x2-x1);
			this.intercept = y1 - slope * x1;
		}

		@Override
		public double solve(double x)
		{
			return slope * x + intercept;
		}
	}
	
	public static class PiecewiseLinearFunc extends PiecewiseFunction
	{
		public PiecewiseLinearFunc(List<Double> points, List<Double> vals)
		{
			this.functions = new ArrayList<ContinuousFunction>();
			this.cuts = new ArrayList<Double>();
			
			// One linear function between each pair of neighbouring points

			for(int i = 1; i < points.size(); i++)
			{
				ContinuousFunction newFunction = new LinearFunc(
						points.get(i-1), vals.get(i-1),
						points.get(i), vals.get(i));
				this.functions.add(newFunction);
				// The first point only opens a segment, so cuts start at the second point.
				if(i > 1)
				{
					this.cuts.add(points.get(i-1));
				}
			}
		}
	}
	
	public static PiecewiseFunction getVelToMishitFunc()
	{
		// Built lazily the first time, and every later call returns the same shared instance.
		if(velToMishitMultFunc != null)
		{
			return velToMishitMultFunc;
		}
		
		List<Double> points = new ArrayList<Double>(), vals = new ArrayList<Double>();
		
		points.add(0.0); vals.add(1.00);
		points.add(1.0); vals.add(0.995);
		
		points.add( 5.0); vals.add(0.950);
		points.add(10.0); vals.add(0.880);
		points.add(15.0); vals.add(0.800);
		points.add(35.0); vals.add(0.400);
		points.add(70.0); vals.add(0.160);
		
		points.add(100.0); vals.add(0.15);
		
		velToMishitMultFunc = new PiecewiseLinearFunc(points, vals);
		
		return velToMishitMultFunc;
	}

	
	public static PiecewiseFunction getTourneySharesFunc()
    {
		List<Double> points = new ArrayList<Double>(), vals = new ArrayList<Double>();
		
		points.add(0.000); vals.add(200.0);
		
		points.add(0.001); vals.add(25.0);
		points.add(0.010); vals.add(10.0);
				
		points.add(0.022); vals.add(6.0);
		points.add(0.035); vals.add(4.2);
        points.add(0.050); vals.add(3.30);
        points.add(0.075); vals.add(2.50);
        points.add(0.100); vals.add(1.90);
        points.add(0.150); vals.add(1.40);
        points.add(0.250); vals.add(1.00);
        points.add(0.500); vals.add(0.50);
        points.add(1.000); vals.add(0.00);
		
		return new PiecewiseLinearFunc(points, vals);
    }
}
