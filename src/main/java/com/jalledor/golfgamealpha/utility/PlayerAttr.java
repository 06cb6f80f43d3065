package com.jalledor.golfgamealpha.utility;

import com.jalledor.golfgamealpha.XmlNode;

public abstract class PlayerAttr
{
	public abstract String to_xml();
	/**
	 * rankCost(r) is the price of moving from rank r-1 to rank r. The advance, decrease and JSON
	 * code all use this convention.
	 */
	public abstract int rankCost(int rank);
	
	public static final int DEFAULT_MAX_RANK = 100;
	
	// Input skill points must be a non-negative integer
	private String name;
	private int rank;
	private int maxRank;
		
	public PlayerAttr(String name, int rank)
	{
		this.name = name;
		this.rank = rank;
		this.maxRank = DEFAULT_MAX_RANK;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getRank()
	{
		return rank;
	}
	
	public int getMaxRank()
	{
		return maxRank;
	}
	
	public String to_xml(String id)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("<attr>");
		sb.append("<type>" + id + "</type>");
		sb.append("<name>" + name + "</name>");
		sb.append("<rank>" + rank + "</rank>");
		sb.append("</attr>");
		
		return sb.toString();
	}
	
	public String getJsonInfo(int skillPoints)
	{
		int can_inc, can_dec, toNext;
		
		can_inc = canAdvanceRank(skillPoints) ? 1 : 0;
		can_dec = canDecreaseRank()           ? 1 : 0;
		// -1 signals that no further rank exists.
		toNext = ( (rank == maxRank) ? -1 : rankCost(rank+1) );
		
		return "{"+
				"\"rank\":" + rank    + ", " +
				"\"can_inc\":" + can_inc + ", " +
				"\"can_dec\":" + can_dec + ", " +
				"\"to_next\":" + toNext  + 
				"}";
	}
	
    public static PlayerAttr from_xml(XmlNode node)
    {
    	String type, name;
    	int rank;

		type = node.xpathSingle("attr/type").text;
		name = node.xpathSingle("attr/name").text;
		rank = Integer.parseInt(
				node.xpathSingle("attr/rank").text);

		// Only the NOTIONAL_FUNC type is recognised, and any other type returns null. A
		// non-numeric rank makes parseInt throw NumberFormatException.
		if(     type.equals(NotionalFunctionBasedAttr.ID)) return new NotionalFunctionBasedAttr(name, rank);

		return null;
    }
	
	// Linear case:
	//   s = y + bx
	//   Let s_c = Total points needed from x to y
	//   s_c = sum { d,x,y } { b } = b ( y - x ) = b*d
	//   y = x + s_c / b
	public int getHighestPossibleRank(int skillPoints)
	{
		int ret = 0;
		
		for(int d = 0; rank + d < maxRank; d++)
		{
			ret += rankCost(rank + d + 1);
			if(ret > skillPoints)
			{
				break;
			}
		}
		
		// TODO: Finish this function
		
		return 0;
	}
	
	public boolean canAdvanceRank(int skillPoints)
	{
		if(rank >= maxRank)
		{
			return false;
		}
		
		return rankCost(rank+1) <= skillPoints;
	}
	
	public boolean canDecreaseRank()
	{
		return rank > 0;
	}
		
	// Side effects!!! Be careful
	// Return the number of skill points that the rank up was worth
	public int advanceRank()
	{
		if(rank == maxRank)
		{
			// Shouldn't happen - don't advancerank if you can't rank up!
			return 0;
		}
		rank++;
		// Returns the cost of the new rank, which is the amount decreaseRank hands back, so one
		// rank up followed by one down balances to zero.
		return rankCost(rank);
	}
	
	// Return the number of skill points that the rank down was worth
	public int decreaseRank()
	{
		if(rank == 0)
		{
			return 0;
		}
		rank--;
		return rankCost(rank+1);
	}
	
	public static class NotionalFunctionBasedAttr extends PlayerAttr
	{
		public NotionalFunctionBasedAttr(String name, int rank)
		{
			super(name, rank);
		}
		
		public static final String ID = "NOTIONAL_FUNC";
		
		@Override
		public String to_xml()
		{
			return to_xml(ID);
		}
		
		
		@Override
		public int rankCost(int rank)
		{
			double x = (double)rank;
			// Adding 0.5 before the int cast rounds positive values to the nearest integer.
			// Example: rank 0 gives 5 + pow(0,0)=1 + 0.5 = 6.5, so 6. Rank 1 gives about 5.902 +
			// 0.909 + 0.5 = 7.31, so 7.
			return (int) ( 
					5 +
					0.9   * x +
					0.002 * x * x +
					0.0003 * x * x * x +
					Math.pow(       // Very slowly increasing term
							0.08 * Math.pow(x,1.02),
							0.038 * x
						) +
					0.5         // Easy rounding  
					);
		}
	}
}
