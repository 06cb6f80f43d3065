/*
 * Holds an ordered list of help dialog wrappers, links each to its neighbours, and shows them one
 * at a time through a FragmentManager. Dialogs move through next, prev and show, all of which
 * update curDialogIdx and then display the wrapper at that index. Static helpers save and load the
 * show-by-default flag as a one-byte private file named after the dialog group.
 */
package com.jalledor.golfgamealpha.information;

import android.app.FragmentManager;
import android.content.Context;

import com.jalledor.golfgamealpha.Tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class HelpDialogChain {
	/**
	 * Index into dialogWrappers of the dialog that show() displays.
	 */
	private int curDialogIdx;
	private List<HelpDialogFragmentWrapper> dialogWrappers;
	private FragmentManager fragmentMgr;
	private boolean showByDefault;
	
	public HelpDialogChain(FragmentManager fragmentMgr,
			List<HelpDialogFragmentWrapper> dialogWrappers, boolean showByDefault)
	{
		this.fragmentMgr = fragmentMgr;
		this.dialogWrappers = dialogWrappers;
		curDialogIdx = 0;
		this.showByDefault = showByDefault;
		
		// With an empty list nothing is linked, and a later show() would throw
		// IndexOutOfBoundsException.
		if (dialogWrappers.size() == 0) return;
		
		// The first wrapper has no prev and the last has no next; the fragment uses these links to
		// decide which of the Previous and Next buttons to add.
		dialogWrappers.get(0).setContext(this);
		for (int i=1; i<dialogWrappers.size(); i++) {
			dialogWrappers.get(i-1).setNext(dialogWrappers.get(i));
			dialogWrappers.get(i).setPrev(dialogWrappers.get(i-1));
			dialogWrappers.get(i).setContext(this);
		}
	}
	
	public void show()
	{
		// get() builds a new fragment on every call, tagged with its index, for example
		// "HelpDialog3".
		dialogWrappers.get(curDialogIdx).get().show(fragmentMgr, "HelpDialog" + curDialogIdx);
	}
	
	public void show(HelpDialogFragmentWrapper requestWrapper)
	{
		// indexOf uses equals, which the wrapper does not override, so the same wrapper object
		// must be passed; an unknown wrapper is ignored.
		int idx = dialogWrappers.indexOf(requestWrapper);
		if (idx == -1) return;
		curDialogIdx = idx;
		show();
	}
	
	/**
	 * next and prev do no bounds check of their own; they rely on the fragment offering those
	 * buttons only when a neighbour exists.
	 */
	public void next()
	{
		curDialogIdx++;
		show();
	}
	
	public void prev()
	{
		curDialogIdx--;
		show();
	}
	
	public void setDialogIndex(int idx) { curDialogIdx = idx; }
	public boolean isShownByDefault() { return showByDefault; }
	public void setShowByDefault(boolean showByDefault) { this.showByDefault = showByDefault; }

	public static HelpDialogChain makeInGameHelp(FragmentManager fragmentMgr, boolean showStartingHelp)
	{
		List<HelpDialogFragmentWrapper> wrappers = new ArrayList<HelpDialogFragmentWrapper>();
		// Builds 13 wrappers at positions 0 to 12, and the chain then starts at index 10.
		for (int d=0; d<13; d++) {
			wrappers.add(new HelpDialogFragmentWrapper(HelpDialogFragmentWrapper.IN_GAME_HELP, d));
		}
		
		HelpDialogChain chain = new HelpDialogChain(fragmentMgr, wrappers, showStartingHelp);
		chain.setDialogIndex(10);
		return chain;
	}
	
	public static HelpDialogChain makeBrowseHelp(FragmentManager fragmentMgr, boolean showStartingHelp)
	{
		List<HelpDialogFragmentWrapper> wrappers = new ArrayList<HelpDialogFragmentWrapper>();
		for (int d=0; d<1; d++) {
			wrappers.add(new HelpDialogFragmentWrapper(HelpDialogFragmentWrapper.BROWSE_HELP, d));
		}
		
		return new HelpDialogChain(fragmentMgr, wrappers, showStartingHelp);	
	}
	
	
	/**
	 * Writes one byte, 1 for true and 0 for false, to "<group>.bin" in private app storage; any
	 * failure is logged and the state is not saved.
	 */
	public static void saveSBD_State(Context context, String DIALOG_GROUP_NAME_STR, boolean mShowByDefault) {
		try {
			FileOutputStream fos;
			fos = context.openFileOutput((DIALOG_GROUP_NAME_STR + ".bin"), Context.MODE_PRIVATE);
			fos.write((mShowByDefault ? 0x01 : 0x00));
			fos.close();
		} catch (Exception e) {
			// just skip saving the show-by-default state
			Tools.logD("Could not save SBD state for " + DIALOG_GROUP_NAME_STR + ": " + e.toString());
		}
	}
	
	/**
	 * A missing file yields true, a stored byte above zero yields true, and a zero byte, an empty
	 * file or any other error yields false.
	 */
	public static boolean loadSBD_State(Context context, String DIALOG_GROUP_NAME_STR) {
		FileInputStream fis;
		boolean showByDefault = false;
		try {	
			fis = context.openFileInput((DIALOG_GROUP_NAME_STR + ".bin"));
			
			InputStreamReader ir = new InputStreamReader( fis );
			BufferedReader br = new BufferedReader( ir );
		    
	        int temp = br.read();
	        
	        if( temp > 0 ) { showByDefault = true; } // otherwise, will be false
	        
        	Tools.logD("SBD-state loaded for '" + DIALOG_GROUP_NAME_STR + "' as " + showByDefault);
			
			fis.close();
		} catch (FileNotFoundException e) {
			Tools.logD("SBD-state file '" + DIALOG_GROUP_NAME_STR + "' does not exist: SBD will be true");
			showByDefault = true;
		} catch (Exception e) {
			Tools.logW("failed to load internal save-game: " + e.getMessage());
		}
		
		return showByDefault;
	}
	
	
	
}
