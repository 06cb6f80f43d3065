/*
 * One page of a help chain, built as an AlertDialog from either an inflated layout or a plain
 * message. The HelpDialogChain it belongs to and its wrapper are set before showing. The chain
 * supplies navigation and the show-by-default flag, while the wrapper's links decide which of the
 * Previous and Next buttons appear. An optional checkbox inside the layout writes the inverse of
 * its checked state back to the chain, and ditchView recycles bitmaps from listed image views once
 * the view is no longer needed.
 */
package com.jalledor.golfgamealpha.information;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.jalledor.golfgamealpha.Tools;

import java.util.ArrayList;
import java.util.List;

public class HelpDialogFragment extends DialogFragment {
	
	// parent Fragment title
	// Message and/or View to inflate
	// Checkbox
	private String title;
	private String message;
	/**
	 * -1 means no layout, and the dialog shows message instead.
	 */
	private int viewID = -1;
	private int chkBoxID;
	CheckBox dontShowCB = null;
	private HelpDialogChain ctxt = null;
	private HelpDialogFragmentWrapper parent = null;
	private View view = null;
	
	/**
	 * -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so each dimension wraps its content unless it is
	 * set.
	 */
	private int width = -2;
	private int height = -2;
	
	/**
	 * IDs of ImageViews in the inflated layout whose bitmaps ditchView recycles.
	 */
	private List<Integer> imageIDs = new ArrayList<Integer>();
	
	public HelpDialogFragment()
	{
	}
	
	public void setTitle(String title) { this.title = title; }
	public void setMessage(String message) { this.message = message; }
	public void setViewID(int viewID) { this.viewID = viewID; }
	public void setChkBoxID(int chkBoxID) { this.chkBoxID = chkBoxID; }
	public void addImageID(int imageID) { imageIDs.add(imageID); }
	public void setWidth(int width) { this.width = width; }
	public void setHeight(int height) { this.height = height; }
	public void setContext(HelpDialogChain ctxt) { this.ctxt = ctxt; }
	public void setParent(HelpDialogFragmentWrapper parent) { this.parent = parent; }
	/**
	 * Goes through the chain so its current index moves to this page before the fragment is shown.
	 */
	public void show() { ctxt.show(parent); }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		
		b.setTitle(title);
		
		if (viewID != -1) {
			view = this.getActivity().getLayoutInflater().inflate(viewID, null);
			b.setView(view);
			dontShowCB = (CheckBox) view.findViewById(chkBoxID);
			if (dontShowCB != null) {
				// A checked box means the help is not shown by default, so the box always holds
				// the inverse of the chain's flag, and a toggle updates only the flag kept in
				// memory.
				dontShowCB.setChecked(!ctxt.isShownByDefault());
				dontShowCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						ctxt.setShowByDefault(!isChecked);
					}
				});
			}
		} else {
			b.setMessage(message);
		}
		
		// Closes the dialog without changing the chain's index.
		b.setNegativeButton("Return to game", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	// do nothing
            }
        });
		
		// The first page gets no Previous button and the last page gets no Next button, because
		// those wrapper links are null.
		if (parent.getPrev() != null) {
			b.setNeutralButton("Previous", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	ctxt.prev();
            }
        });
		}
		
		if (parent.getNext() != null) {
			b.setPositiveButton("Next", new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	ctxt.next();
	            }
	        });
		}
		
		return b.create();
	}
	
	/**
	 * A recycled bitmap can no longer be drawn, so this should run only after the view is off
	 * screen; the view reference is then dropped so that a second call does nothing.
	 */
	public void ditchView()
	{
		if (view != null) {
			for (int imageID : imageIDs) {
				ImageView iv = (ImageView) view.findViewById(imageID);
				if (iv == null) {
					Tools.logD("null image view for " + title + "!!!");
					continue;
				}
				Drawable d = iv.getDrawable();

				if (d instanceof BitmapDrawable) {
					Tools.logD("Recycling bitmap...");
				    BitmapDrawable bd = (BitmapDrawable) d;
				    bd.getBitmap().recycle(); 
				}
			}
			
			view = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The dialog window exists by onResume, so the width and height set on this fragment are
		// applied here each time it resumes.
		getDialog().getWindow().setLayout(width, height);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	/**
	 * These lifecycle overrides only log the event along with the title.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		Tools.logD("DialogFragment.onCancel " + title);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Tools.logD("DialogFragment.onDestroyView " + title);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		Tools.logD("DialogFragment.onDetach " + title);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		Tools.logD("DialogFragment.onDismiss " + title);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Tools.logD("DialogFragment.onStop " + title);
	}
}
