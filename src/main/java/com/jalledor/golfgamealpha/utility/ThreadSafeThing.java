package com.jalledor.golfgamealpha.utility;

/* Makes something thread-safe using two switching pointers.
 */
public class ThreadSafeThing<T>
{
	private Object syncLock = new Object();
	
	// if swapState == 0 then thing2 is being set, thing1 is in use
	// if swapState == 1 then thing1 is being set, thing2 is in use
	private T thing1, thing2;
	private boolean swapState, swapPending;
	
	public ThreadSafeThing(T initThing)
	{
		this.thing1 = initThing;
		this.thing2 = null;
		this.swapState = false;
		this.swapPending = false;
	}
	
	/**
	 * Writes only the slot not being read; several sets before a get keep just the last value.
	 */
	public void set(T milestone)
	{
		synchronized(syncLock)
		{
			this.swapPending = true;

			if (this.swapState)
			{ this.thing1 = milestone; }
			else
			{ this.thing2 = milestone; }
		}
	}
	
	public T get()
	{
		synchronized(syncLock)
		{
			T milestone;
			
			// Flipping on read drops the old value, so the next set goes into the freed slot.
			if (this.swapPending)
			{
				if (this.swapState)
				{ this.thing2 = null; }
				else
				{ this.thing1 = null; }
				
				this.swapState = !this.swapState;
				this.swapPending = false;
			}
			
			milestone = (this.swapState) ? this.thing2 : this.thing1;
			return milestone;
		}
	}
	
}
