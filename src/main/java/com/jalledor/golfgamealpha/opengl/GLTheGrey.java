/*
 * Draws the the_grey drawable as an image sized 2 by 2 at location 0,0.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;

import com.jalledor.golfgamealpha.R;

public class GLTheGrey extends ImageRenderer {

	public GLTheGrey(Context context) {
		super(context, R.drawable.the_grey, 0, 0);
		setWidth(2);
		setHeight(2);
		setLocation(0, 0);
	}

}
