/*
 * Drives a paged help dialog drawn on a transparent GL layer and remembers the user's "don't show
 * again" and auto-prompt choices. The constructor loads the persisted flags through
 * HelpDialogChain. updateDialog swaps the single current GLHelpDialog into the layer's delegate
 * renderers, and next, prev and doAutoPrompt all route through it. onTouch turns the dialog's
 * touch codes into navigation, closing or toggling, and onExit writes the flags back. A page must
 * be shown through updateDialog before onTouch is called, because onTouch reads curDialog
 * directly.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.information.CreditsAlert;
import com.jalledor.golfgamealpha.information.HelpDialogChain;

import java.util.HashMap;
import java.util.Map;

public class GLHelpDialogChain {

	//Chain IDs for the two help dialog chains.
	public static final String CHAIN_ID_IN_GAME = "IN_GAME";
	public static final String CHAIN_ID_BROWSE  = "BROWSE";

	/**
	 * Chooses which page set getDialog builds; only CHAIN_ID_IN_GAME and CHAIN_ID_BROWSE produce
	 * pages.
	 */
	private String chainID;
	/**
	 * Current page within the chain; it is changed by next, prev, setIndex and doAutoPrompt and
	 * read only when updateDialog rebuilds the page.
	 */
	private int    idx;
	/**
	 * Key under which the "don't show again" flag is persisted; when null, the flag lives only in
	 * memory and onExit skips saving it.
	 */
	private String sbdStateID;
	/**
	 * Holds the inverse of the persisted value, which records whether the chain should still be
	 * shown.
	 */
	private boolean dontShow;
	
	private Context      ctxt;
	private TransparentGLSurfaceView glLayerCtxt;
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * The one page currently registered with the GL layer, or null when none is shown.
	 */
	private GLHelpDialog curDialog;
	
	/**
	 * Keyed by prompt code; the map is only filled for the in-game chain, so lookups on a browse
	 * chain find nothing.
	 */
	protected Map<String, AutoPrompt> autoPrompts;
	
	public GLHelpDialogChain(Context context, TransparentGLSurfaceView glLayerCtxt, String chainID, String sbdStateID,int screenWidth, int screenHeight) {
		ctxt	= context;
		this.glLayerCtxt = glLayerCtxt;
		this.chainID  = chainID;
		this.screenWidth = screenWidth;
		this.screenHeight= screenHeight;
		idx = 0;
		
		this.sbdStateID=sbdStateID;
		
		//If an identifier string is provided, the SBD value is read and put into the internal "don't show again" state.
		//otherwise this is always false.
		if(this.sbdStateID != null)
		{
			// The stored value means "show", so it is inverted; a stored true gives dontShow
			// false.
			dontShow = !HelpDialogChain.loadSBD_State(context, this.sbdStateID);
		}
		else
		{
			dontShow =false;
		}
		
		autoPrompts=new HashMap<String,AutoPrompt>();
		
		// The browse chain gets no auto prompts, so isAutoPromptApplicable always returns false
		// for it.
		if(CHAIN_ID_IN_GAME.equals(chainID))
		{
			autoPrompts.put(AutoPrompt.SHOT_SHAPE, AutoPrompt.shotShapePrompt());
			autoPrompts.put(AutoPrompt.PUTTING,    AutoPrompt.puttingPrompt());
		}
		
		// Each prompt's stored value means "still to be prompted", so it is inverted into burnt,
		// matching the inversion onExit applies when saving.
		for (String apCode : autoPrompts.keySet()) {
			//Inverted state, load burnt instead of "autoPrompted" state.
			autoPrompts.get(apCode).burnt = !(HelpDialogChain.loadSBD_State(context, apCode));
			Tools.logD("[AP] "+apCode+" loaded burnt="+autoPrompts.get(apCode).burnt);
		}
		
	}
	
	public GLHelpDialogChain(Context context, TransparentGLSurfaceView glLayerCtxt, String chainID, int screenWidth, int screenHeight)
	{
		//Create a HelpDialogChain with the SBD key set to null.
		//This is used to disable saving the user settings of the "don't show again" to SBD.
		this(context, glLayerCtxt,chainID,null, screenWidth, screenHeight);
	}
	
	public void setDontShow(boolean nVal) {
		dontShow = nVal;
	}
	
	public boolean getDontShow() {
		return dontShow;
	}
	
	/**
	 * Also pushes the new value to the visible page so its checkbox graphic updates immediately.
	 */
	public void flipDontShow() {
		dontShow = !dontShow;
		
		if(curDialog!=null){curDialog.setDontShow(dontShow);}
	}
	
	
	/**
	 * Saves the chain flag only when a key was given, but always saves every auto prompt under its
	 * own code. It always returns 0.
	 */
	public int onExit() {
		if(sbdStateID!=null)
		{
			HelpDialogChain.saveSBD_State(ctxt, sbdStateID, !dontShow);
		}
		
		for (AutoPrompt ap : autoPrompts.values()) {
			HelpDialogChain.saveSBD_State(ctxt, ap.code, !ap.burnt);
		}
		
		return 0;
	}
	
	public void setIndex(int val) {
		idx = val;
	}
	
	/**
	 * The checkbox graphic and the dialog are removed from the layer's delegates before they are
	 * banished and their texture is released. This keeps the layer from still holding a dialog
	 * whose texture is gone. Calling it with no current dialog does nothing.
	 */
	public void clearDialog() {
		if (curDialog != null) {
			
			if (curDialog.getDontShowGraphic() != null)  {
				glLayerCtxt.removeDelegate(curDialog.getDontShowGraphic());
				curDialog.getDontShowGraphic().banish();
			}
			
			
			glLayerCtxt.removeDelegate(curDialog);
			curDialog.banish();
			TextureHelper.releaseTexture(curDialog.getResID());
			curDialog = null;
		}
	}
	
	/**
	 * Clears the old page first so only one dialog and one checkbox are registered at a time. It
	 * then builds the page for chainID and idx and syncs its checkbox with dontShow.
	 */
	public void updateDialog(){
		clearDialog();							//Get rid of old dialog, if present
		curDialog = getDialog(chainID, idx);	//Generate new one
		Tools.logD("[GL Help] Adding GLHelpDialog "+curDialog+" to the rendering");
		glLayerCtxt.postAddDelegateRenderer(curDialog);
		
		if (curDialog.getDontShowGraphic() != null) {
			Tools.logD("[GL Help] Adding HelpDialog renderer "+curDialog);
			glLayerCtxt.postAddDelegateRenderer(curDialog.getDontShowGraphic());
			curDialog.setDontShow(dontShow);
			
		}
		
	}
	
	/**
	 * idx is not range-checked here. The first in-game page sets no previous-button bounds and the
	 * last sets no next-button bounds.
	 */
	public void next(){
		idx++;
		updateDialog();
	}
	
	public void prev() {
		idx--;
		updateDialog();
	}
	
	/**
	 * Example: with dontShow false and PUTTING loaded as not burnt, this returns true. An unknown
	 * code or a disabled chain returns false.
	 */
	public boolean isAutoPromptApplicable(String apCode) {
		if (dontShow) {
			return false; //this chain has been disabled, no auto promts.
		}
		//check if the prompt has been burnt or not
		if (!autoPrompts.containsKey(apCode)) {return false;}
		return !autoPrompts.get(apCode).burnt;
	}
	
	/**
	 * Jumps straight to the prompt's slide; for PUTTING, idx becomes 12, the putting page. It does
	 * not burn the prompt, so the caller must call burnAutoPrompt to stop it recurring.
	 */
	public boolean doAutoPrompt(String apCode) {
		if(!isAutoPromptApplicable(apCode)){return false;}
		
		idx=autoPrompts.get(apCode).slideIndex;
		updateDialog();
		
		return true;
	}
	
	/**
	 * Unknown codes are ignored. The burnt flag reaches storage only when onExit runs.
	 */
	public void burnAutoPrompt(String apCode) {
		if (!autoPrompts.containsKey(apCode)) {return;}
		autoPrompts.get(apCode).burnt = true;
	}
	
	/**
	 * Code -1 is a tap outside, 0 is cancel, 4 is credits, 1 is previous, 2 is next and 3 toggles
	 * "don't show". On closing, the renderer's draw class is set to 1 for the browse chain and to
	 * 0 otherwise. Any code not listed leaves the dialog unchanged and returns true.
	 */
	public boolean onTouch(MotionEvent event) {//Returns false if the dialog was closed, true otherwise
		int evtCode = curDialog.getTouchCode(event);
		if (evtCode==-1) {
			//Ignore outside tap.
			return true;
		} else if ((evtCode==0)||(evtCode==4)) {
			//return {back, credits} codes both close the dialog
			clearDialog();
			if (CHAIN_ID_BROWSE.equals(chainID)) {
				glLayerCtxt.getRenderer().setDrawClass(1);
			} else {
				glLayerCtxt.getRenderer().setDrawClass(0);
			}
			
			if (evtCode==4) {
				//if credits, do credits here. Return false.
				Tools.logD("TODO: bring up credits dialog");
				CreditsAlert.doCreditsAlert(ctxt);
				return false;
			} else {
				return false;
			}
		} else if (evtCode==2) {
			next();
		} else if (evtCode==1) {
			prev();
		} else if (evtCode==3) {
			flipDontShow();
		}
		
		return true;
	}
	
	/**
	 * These counts must match the switch cases: in-game pages 0 to 13 make 14, and browse pages 0
	 * to 3 make 4. Any other chain gives 0.
	 */
	public static int chainSize(String chainID) {
		if (chainID.equals(CHAIN_ID_IN_GAME)) {
			return 14;
		} else if (chainID.equals(CHAIN_ID_BROWSE)) {
			return 4;
		}
		
		return 0;
	}
	
	/**
	 * Returns null for an unrecognised chain ID.
	 */
	public GLHelpDialog getDialog(String chainID, int index) {
		//Dispatches to the getInGameDialog / getBrowseDialog methods
		//depending on the chain ID.
		if (CHAIN_ID_IN_GAME.equals(chainID)) {
			return getInGameDialog(index);
		} else if (CHAIN_ID_BROWSE.equals(chainID)) {
			return getBrowseDialog(index);
		}
		
		return null;
	}
	
	/**
	 * Each case loads one page image and gives its full source size in image pixels. Every widget
	 * rectangle is given in that same pixel space and converted by getWidgetBounds. For example,
	 * page 0 is 1203 by 1041: cancel covers x from 0 to 750 and next covers 750 to 1203, both
	 * along the bottom strip from y 850 to 1041.
	 */
	public GLHelpDialog getInGameDialog(int index) {
		GLHelpDialog dialog;
		
		switch(index) {
		// As the first page, this one defines no previous button.
		case 0: dialog = new GLHelpDialog(ctxt, R.drawable.in_game1,  screenWidth, screenHeight, 1203, 1041);
				dialog.setDontShowBounds(dialog.getWidgetBounds(454, 713, 533, 792));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,850,750, 1041));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(750,850,1203,1041));
				break;
		case 1: dialog = new GLHelpDialog(ctxt, R.drawable.in_game2,  screenWidth, screenHeight, 1309, 1731);
				dialog.setDontShowBounds(dialog.getWidgetBounds(561, 1405, 636, 1480));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1538,578,1731));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(578,1538,979,1731));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(979,1538,1309,1731));
				break;
		case 2: dialog = new GLHelpDialog(ctxt, R.drawable.in_game3,  screenWidth, screenHeight, 1308, 1731);
				dialog.setDontShowBounds(dialog.getWidgetBounds(561, 1405, 636, 1480));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1538,578,1731));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(578,1538,979,1731));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(979,1538,1308,1731));
				break;
		case 3: dialog = new GLHelpDialog(ctxt, R.drawable.in_game4,  screenWidth, screenHeight, 1306, 1731);
				dialog.setDontShowBounds(dialog.getWidgetBounds(559, 1401, 636, 1478));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1538,576,1731));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(576,1538,976,1731));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(976,1538,1306,1731));
				break;
		case 4: dialog = new GLHelpDialog(ctxt, R.drawable.in_game5,  screenWidth, screenHeight, 1305, 1730);
				dialog.setDontShowBounds(dialog.getWidgetBounds(560, 1404, 633, 1477));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1537,575,1730));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(575,1537,976,1730));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(976,1537,1305,1730));
				break;
		case 5: dialog = new GLHelpDialog(ctxt, R.drawable.in_game6,  screenWidth, screenHeight, 1307, 1736);
				dialog.setDontShowBounds(dialog.getWidgetBounds(560, 1405, 635, 1478));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1540,575,1736));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(575,1540,977,1736));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(977,1540,1307,1736));
				break;
		// Page 6 is the slide that the shot-shape auto prompt opens.
		case 6: dialog = new GLHelpDialog(ctxt, R.drawable.in_game7,  screenWidth, screenHeight, 1308, 1732);
				dialog.setDontShowBounds(dialog.getWidgetBounds(561, 1404, 638, 1479));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1536,578,1732));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(578,1536,981,1732));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(981,1536,1308,1732));
				break;
		case 7: dialog = new GLHelpDialog(ctxt, R.drawable.in_game8,  screenWidth, screenHeight, 1307, 1730);
				dialog.setDontShowBounds(dialog.getWidgetBounds(560, 1403, 635, 1479));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1537,578,1730));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(578,1537,978,1730));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(978,1537,1307,1730));
				break;
		case 8: dialog = new GLHelpDialog(ctxt, R.drawable.in_game9,  screenWidth, screenHeight, 1310, 1730);
				dialog.setDontShowBounds(dialog.getWidgetBounds(558, 1402, 638, 1482));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1539,578,1730));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(578,1539,980,1730));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(980,1539,1310,1730));
				break;
		case 9: dialog = new GLHelpDialog(ctxt, R.drawable.in_game10, screenWidth, screenHeight, 1310, 1734);
				dialog.setDontShowBounds(dialog.getWidgetBounds(560, 1403, 639, 1482));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1537,575,1734));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(575,1537,976,1734));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(976,1537,1310,1734));
				break;
		case 10:dialog = new GLHelpDialog(ctxt, R.drawable.in_game11, screenWidth, screenHeight, 1312, 1734);
				dialog.setDontShowBounds(dialog.getWidgetBounds(562, 1403, 641, 1485));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1538,579,1734));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(579,1538,980,1734));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(980,1538,1312,1734));
				break;
		case 11:dialog = new GLHelpDialog(ctxt, R.drawable.in_game12, screenWidth, screenHeight, 1309, 1734);
				dialog.setDontShowBounds(dialog.getWidgetBounds(560, 1401, 639, 1482));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1540,577,1734));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(577,1540,978,1734));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(978,1540,1309,1734));
				break;
		// Page 12 is the putting slide that the putting auto prompt opens.
		case 12:dialog = new GLHelpDialog(ctxt, R.drawable.in_game_putting, screenWidth, screenHeight, 1207, 1733);
				dialog.setDontShowBounds(dialog.getWidgetBounds(513, 1425, 593, 1505));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1550,533,1733));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(533,1550,904,1733));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(904,1550,1207,1733));
				break;
		// As the last page, this one has no next button, and its previous button stretches from x
		// 699 to the right edge at 1207.
		case 13:dialog = new GLHelpDialog(ctxt, R.drawable.in_game13, screenWidth, screenHeight, 1207, 1733);
				dialog.setDontShowBounds(dialog.getWidgetBounds(456, 1400, 536, 1483));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1537,699,1733));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(699,1537,1207,1733));
				break;

				
		default: dialog = null; break;
		}
		
		// Each new page starts with the chain's current "don't show" state, so the checkbox does
		// not reset when paging.
		dialog.setDontShow(dontShow);
		
		return dialog;
	}
	
	public GLHelpDialog getBrowseDialog(int index) {
		Tools.logD("getting browse page @ index "+index);
		GLHelpDialog dialog;
		
		switch(index) {
		// All browse pages share one 1207 by 1733 image size and the same checkbox rectangle. The
		// first page has no previous button.
		case 0: dialog = new GLHelpDialog(ctxt, R.drawable.browse_mode_1,  screenWidth, screenHeight, 1207, 1733);
				dialog.setDontShowBounds(dialog.getWidgetBounds(519, 1433, 587, 1500));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1546,754,1733));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(754,1546,1207,1733));
				break;
		case 1: dialog = new GLHelpDialog(ctxt, R.drawable.browse_mode_2,  screenWidth, screenHeight, 1207, 1733);
				dialog.setDontShowBounds(dialog.getWidgetBounds(519, 1433, 587, 1500));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1553,587,1733));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(587,1553,904,1733));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(904,1553,1207,1733));
				break;
		case 2: dialog = new GLHelpDialog(ctxt, R.drawable.browse_mode_3,  screenWidth, screenHeight, 1207, 1733);
				dialog.setDontShowBounds(dialog.getWidgetBounds(519, 1433, 587, 1500));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1553,587,1733));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(587,1553,904,1733));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(904,1553,1207,1733));
				break;
		// The final browse page is built as the LastBrowseDialog subclass, though its widget
		// bounds match pages 1 and 2.
		case 3: dialog = new GLHelpDialog.LastBrowseDialog(ctxt, R.drawable.browse_mode_4,  screenWidth, screenHeight, 1207, 1733);
				dialog.setDontShowBounds(dialog.getWidgetBounds(519, 1433, 587, 1500));
				dialog.setCancelBtnBounds(dialog.getWidgetBounds(0,1553,587,1733));
				dialog.setPrevBtnBounds(dialog.getWidgetBounds(587,1553,904,1733));
				dialog.setNextBtnBounds(dialog.getWidgetBounds(904,1553,1207,1733));
				break;
		
		default: dialog = null; break;
		}
		
		// This carries the chain's "don't show" state onto the browse page, as in the in-game
		// builder.
		dialog.setDontShow(dontShow);
		
		return dialog;
	}
	
	/**
	 * A one-time jump to a specific in-game slide. Once burnt, isAutoPromptApplicable stops
	 * offering it.
	 */
	public static class AutoPrompt {
		public String code;
		public boolean burnt;
		public int slideIndex;	//index of the help slide which will be shown automatically by this prompt.
		
		public static final String SHOT_SHAPE="AP_SHOT_SHAPE";
		public static final String PUTTING   ="AP_PUTTING";
		
		/**
		 * A new prompt starts unburnt; the constructor of the chain then overwrites burnt from
		 * storage.
		 */
		public AutoPrompt() {
			
			burnt=false;
			
		}
		
		public static AutoPrompt shotShapePrompt() {
			AutoPrompt prompt = new AutoPrompt();
			prompt.code=SHOT_SHAPE;
			// This points at in-game page 6.
			prompt.slideIndex=6;
			return prompt;
		}
		
		public static AutoPrompt puttingPrompt() {
			AutoPrompt prompt = new AutoPrompt();
			prompt.code = PUTTING;
			// This points at in-game page 12, the in_game_putting image.
			prompt.slideIndex=12;
			return prompt;
		}
		
	}
	
}
