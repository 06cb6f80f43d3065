/*
 * Single-method callback that receives a Club whenever a change is announced.
 */
package com.jalledor.golfgamealpha;

public interface ClubChangeObserver
{
	public void notifyClubChange(Club ch);
}
