/*
 * Names one page of a help chain by chain name and position, and builds a new HelpDialogFragment
 * for it, wired back to its chain and to itself. The chain sets the neighbour links and context
 * that the fragment reads.
 */
package com.jalledor.golfgamealpha.information;

import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.R;

public class HelpDialogFragmentWrapper {
	public static String IN_GAME_HELP = "InGameHelp";
	public static String BROWSE_HELP = "BrowseHelp";
	
	private String chainName;
	/**
	 * Position within the named chain, which selects the page content.
	 */
	private int pos;
	private HelpDialogChain ctxt;
	private HelpDialogFragmentWrapper next, prev;
	
	public HelpDialogFragmentWrapper(String chainName, int pos)
	{
		this.chainName = chainName;
		this.pos = pos;
		this.next = this.prev = null;
	}
	
	public void setContext(HelpDialogChain ctxt) { this.ctxt = ctxt; }
	public void setNext(HelpDialogFragmentWrapper next) { this.next = next; }
	public void setPrev(HelpDialogFragmentWrapper prev) { this.prev = prev; }
	public HelpDialogFragmentWrapper getNext() { return next; }
	public HelpDialogFragmentWrapper getPrev() { return prev; }
	
	/**
	 * Only position 0 is defined, a layout-based page whose height is 45% of
	 * MainActivity.displayHeight; any other position returns null.
	 */
	public static HelpDialogFragment getBrowseHelp(int pos)
	{
		HelpDialogFragment hdf = new HelpDialogFragment();
		switch (pos) {
		case 0:
			hdf.setTitle("Welcome!");
			hdf.setViewID(R.layout.help_browsing);
			hdf.setHeight((int) (MainActivity.displayHeight*0.45));
			return hdf;
		default:
			return null;
		}
	}
	
	public HelpDialogFragment get()
	{
		HelpDialogFragment hdf = null;
		if (chainName.equals(IN_GAME_HELP)) {
			return null;
		} else if (chainName.equals(BROWSE_HELP)) {
			hdf = getBrowseHelp(pos);
		}
		hdf.setContext(ctxt);
		hdf.setParent(this);
		return hdf;
	}
}
