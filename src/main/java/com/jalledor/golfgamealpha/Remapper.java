package com.jalledor.golfgamealpha;

/**
 * An invertible, increasing map from the swing's hit fraction to the fraction that indexes a
 * club's distance table. Club.distancePrediction applies remap before the lookup and
 * backwardsDistancePrediction applies inverse after it, so remap(inverse(x)) must give x back.
 */
public interface Remapper
{
	public double remap(double hitPct);
	public double inverse(double remappedPct);

	/**
	 * Identity: the hit fraction is used as it is. Every ball-flight club uses this.
	 */
	public static class NoHitPctRemap implements Remapper
	{
		@Override
		public double remap(double hitPct)
		{
			return hitPct;
		}

		@Override
		public double inverse(double remappedPct)
		{
			return remappedPct;
		}
	}

	/**
	 * The putter's table is indexed by ball speed (a fraction of Club.PUTT_VELOCITY_CONSTANT), and
	 * a roll goes roughly with the square of its starting speed. Taking the square root of the hit
	 * fraction makes the meter close to linear in roll distance: 25% of a swing gives half the
	 * speed, 50% about 71%. Values at or below 0 pass through unchanged so the map stays
	 * increasing and invertible everywhere.
	 */
	public static class PuttRemapper implements Remapper
	{
		@Override
		public double remap(double hitPct)
		{
			if(hitPct <= 0)
				return hitPct;
			return Math.sqrt(hitPct);
		}

		@Override
		public double inverse(double remappedPct)
		{
			if(remappedPct <= 0)
				return remappedPct;
			return remappedPct * remappedPct;
		}
	}
}
