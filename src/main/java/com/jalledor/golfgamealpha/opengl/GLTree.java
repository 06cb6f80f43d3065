/*
 * Renders a tree image as a textured mesh. Static tables of keypoints and triangle indices are
 * adjusted once at class load, unrolled into a flat per-vertex array, and passed to ImageRenderer
 * to be drawn with GL_TRIANGLES. Two shared static trees are created through the init methods: a
 * base tree and a highlighted variant. GLTreeCopy instances are built from the base. highlight
 * moves the highlighted tree onto a copy's matrix and z value and hides that copy until
 * unhighlight shows it again.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Tools;

import javax.microedition.khronos.opengles.GL10;

public class GLTree extends ImageRenderer {	
	private static GLTree base = null;
	private static GLTree baseHighlighted = null;
	private static GLTreeCopy highlightee = null;
	
	/**
	 * Four floats per keypoint as the inline note says; index k in TRI_IDXS refers to floats 4k to
	 * 4k+3 here. The first static block below edits these values in place.
	 */
	private static final float[] TREE_KEYPOINTS = new float[] {
		/* x,y,map_x,map_y */
		-0.002923977f, -0.98245615f, 0.49723756f, 0.99122804f,
		-0.14327486f, -0.8538012f, 0.3646409f, 0.92690057f,
		-0.26608187f, -0.68421054f, 0.24861878f, 0.84210527f,
		-0.3128655f, -0.5906433f, 0.2044199f, 0.79532164f,
		-0.3128655f, -0.54385966f, 0.2044199f, 0.7719298f,
		-0.24853802f, -0.54385966f, 0.26519337f, 0.7719298f,
		-0.20175439f, -0.5497076f, 0.30939227f, 0.7748538f,
		-0.28362572f, -0.4502924f, 0.2320442f, 0.7251462f,
		-0.4239766f, -0.22222222f, 0.09944751f, 0.6111111f,
		-0.42982456f, -0.16959064f, 0.09392265f, 0.5847953f,
		-0.38304093f, -0.16374269f, 0.13812155f, 0.58187133f,
		-0.28947368f, -0.1871345f, 0.22651933f, 0.59356725f,
		-0.32456142f, -0.15204678f, 0.19337016f, 0.5760234f,
		-0.45321637f, -0.029239766f, 0.0718232f, 0.5146199f,
		-0.50584793f, 0.03508772f, 0.022099448f, 0.48245615f,
		-0.51754385f, 0.07017544f, 0.011049724f, 0.4649123f,
		-0.48245615f, 0.0877193f, 0.044198897f, 0.45614034f,
		-0.34795323f, 0.09356725f, 0.17127071f, 0.45321637f,
		-0.29532164f, 0.11111111f, 0.22099447f, 0.44444445f,
		-0.45321637f, 0.2631579f, 0.0718232f, 0.36842105f,
		-0.51754385f, 0.34502923f, 0.011049724f, 0.32748538f,
		-0.5116959f, 0.39181286f, 0.016574586f, 0.30409357f,
		-0.47076023f, 0.4093567f, 0.055248618f, 0.29532164f,
		-0.37134504f, 0.4269006f, 0.14917128f, 0.28654972f,
		-0.34210527f, 0.4619883f, 0.17679559f, 0.26900584f,
		-0.27192983f, 0.4619883f, 0.24309392f, 0.26900584f,
		-0.19590643f, 0.44444445f, 0.31491712f, 0.2777778f,
		-0.1374269f, 0.4502924f, 0.37016574f, 0.2748538f,
		-0.10818713f, 0.47368422f, 0.39779004f, 0.2631579f,
		-0.10818713f, 0.9239766f, 0.39779004f, 0.038011696f,
		-0.08479532f, 0.9532164f, 0.4198895f, 0.023391813f,
		0.06725146f, 0.9532164f, 0.5635359f, 0.023391813f,
		0.10233918f, 0.9239766f, 0.5966851f, 0.038011696f,
		0.10233918f, 0.45614034f, 0.5966851f, 0.27192983f,
		0.20175439f, 0.4853801f, 0.6906077f, 0.25730994f,
		0.33040935f, 0.4269006f, 0.8121547f, 0.28654972f,
		0.43567252f, 0.43274853f, 0.9116022f, 0.28362572f,
		0.50584793f, 0.39766082f, 0.97790056f, 0.3011696f,
		0.51754385f, 0.36842105f, 0.98895025f, 0.31578946f,
		0.40643275f, 0.21637426f, 0.8839779f, 0.39181286f,
		0.31871346f, 0.12280702f, 0.80110496f, 0.4385965f,
		0.40643275f, 0.09356725f, 0.8839779f, 0.45321637f,
		0.49415204f, 0.07602339f, 0.9668508f, 0.4619883f,
		0.49415204f, 0.058479533f, 0.9668508f, 0.47076023f,
		0.34795323f, -0.099415205f, 0.8287293f, 0.5497076f,
		0.24269006f, -0.19883041f, 0.7292818f, 0.5994152f,
		0.2602339f, -0.21637426f, 0.74585634f, 0.60818714f,
		0.34795323f, -0.1871345f, 0.8287293f, 0.59356725f,
		0.38304093f, -0.19298245f, 0.86187845f, 0.5964912f,
		0.39473686f, -0.22807017f, 0.8729282f, 0.61403507f,
		0.3011696f, -0.3859649f, 0.7845304f, 0.69298244f,
		0.21929824f, -0.5204678f, 0.70718235f, 0.76023394f,
		0.17836258f, -0.56725144f, 0.6685083f, 0.7836257f,
		0.2251462f, -0.56725144f, 0.71270716f, 0.7836257f,
		0.28362572f, -0.5555556f, 0.7679558f, 0.7777778f,
		0.28947368f, -0.5847953f, 0.77348065f, 0.7923977f,
		0.20760234f, -0.7368421f, 0.6961326f, 0.8684211f,
		0.08479532f, -0.9005848f, 0.5801105f, 0.9502924f,
		-0.002923977f, 0.69590646f, 0.49723756f, 0.15204678f,
	};
	
	/**
	 * Each group of three entries is one triangle of keypoint indices; every index must be below
	 * the keypoint count, or building TREE_MAP at class load throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] TRI_IDXS = new int[] {
			/* tri1: verts 0, 1, 57 */
			0,1,57,
			/* tri2: verts 1, 2, 57 */
			1,2,57,
			/* tri3: verts 57, 2, 56 */
			57,2,56,
			/* tri4: verts 2, 6, 56 */
			2,6,56,
			/* tri5: verts 2, 3, 6, */
			2,3,6,
			/* tri6: verts 3, 5, 6, */
			3,5,6,
			/* tri7: verts 3, 4, 5 */
			3,4,5,
			/* tri8: verts 56, 6, 52 */
			56,6,52,
			/* tri9: verts 56, 52, 53 */
			56,52,53,
			/* tri10: verts 56, 53, 55 */
			56,53,55,
			/* tri11: verts 55, 53, 54 */
			55,53,54,
			/* tri12: verts 6, 7, 52, */
			6,7,52,
			/* tri13: verts 52, 7, 51, */
			52,7,51,
			/* tri14: verts 51, 7, 45, */
			51,7,45,
			/* tri15: verts 7, 11, 45, */
			7,11,45,
			/* tri16: verts 7, 8, 11, */
			7,8,11,
			/* tri17: verts 11, 8, 10, */
			11,8,10,
			/* tri18: verts 8, 9, 10, */
			8,9,10,
			/* tri19: verts 51, 45, 50, */
			51,45,50,
			/* tri20: verts 50, 45, 46, */
			50,45,46,
			/* tri21: verts 50, 46, 49, */
			50,46,49,
			/* tri22: verts 49, 46, 47, */
			49,46,47,
			/* tri23: verts 49, 47, 48 */
			49,47,48,
			/* tri24: verts 11, 12, 45, */
			11,12,45,
			/* tri25: verts 45, 12, 44, */
			45,12,44,
			/* tri26: verts 12, 13, 44, */
			12,13,44,
			/* tri27: verts 13, 18, 44, */
			13,18,44,
			/* tri28: verts 13, 14, 18, */
			13,14,18,
			/* tri29: verts 14, 17, 18, */
			14,17,18,
			/* tri30: verts 14, 16, 17, */
			14,16,17,
			/* tri31: verts 14, 15, 16, */
			14,15,16,
			/* tri32: verts 44, 18, 40, */
			44,18,40,
			/* tri33: verts 44, 40, 41, */
			44,40,41,
			/* tri34: verts 44, 41, 43, */
			44,41,43,
			/* tri35: verts 43, 41, 42, */
			43,41,42,
			/* tri36: verts 18, 26, 40, */
			18,26,40,
			/* tri37: verts 18, 25, 26, */
			18,25,26,
			/* tri38: verts 18, 24, 25, */
			18,24,25,
			/* tri39: verts 18, 23, 24, */
			18,23,24,
			/* tri40: verts 18, 19, 23, */
			18,19,23,
			/* tri41: verts 19, 22, 23, */
			19,22,23,
			/* tri42: verts 19, 20, 22, */
			19,20,22,
			/* tri43: verts 20, 21, 22 */
			20,21,22,
			/* tri44: verts 40, 26, 27, */
			40,26,27,
			/* tri45: verts 40, 27, 28, */
			40,27,28,
			/* tri46: verts 40, 28, 33, */
			40,28,33,
			/* tri47: verts 40, 33, 34, */
			40,33,34,
			/* tri48: verts 40, 34, 35, */
			40,34,35,
			/* tri49: verts 40, 35, 36, */
			40,35,36,
			/* tri50: verts 40, 36, 39, */
			40,36,39,
			/* tri51: verts 39, 36, 38, */
			39,36,38,
			/* tri52: verts 38, 36, 37 */
			38,36,37,
			/* tri53: verts 33, 28, 58, */
			33,28,58,
			/* tri54: verts 28, 29, 58, */
			28,29,58,
			/* tri55: verts 58, 29, 30, */
			58,29,30,
			/* tri56: verts 58, 30, 31, */
			58,30,31,
			/* tri57: verts 58, 31, 32, */
			58,31,32,
			/* tri58: verts 33, 58, 32 */
			33,58,32
	};
	
	static {
		/* flip the y-coord because we're starting from top-left instead of bot-left and perform the conversion */
		for (int i = 1; i < TREE_KEYPOINTS.length; i += 4) {
			// Negates y and replaces map_y with 1 - map_y. For example, the first keypoint's y of
			// -0.98245615 becomes 0.98245615 and its map_y of 0.99122804 becomes about 0.00877196.
			// This block comes before the TREE_MAP block in the source, so the map is built from
			// the flipped values.
			TREE_KEYPOINTS[i] *= -1.0f;
			TREE_KEYPOINTS[i + 2] = 1.0f - TREE_KEYPOINTS[i + 2];
		}
	}
	
	/**
	 * One 4-float record per entry of TRI_IDXS, repeating shared keypoints, so GL_TRIANGLES can
	 * draw it without an index buffer.
	 */
	private static final float[] TREE_MAP;
	/* convert to flat texture-map */
	static {
		TREE_MAP = new float[4 * TRI_IDXS.length];
		for (int i = 0; i < TRI_IDXS.length; i++) {
			for (int c = 0; c < 4; c++) {
				// For i = 2 the index is 57, so TREE_MAP[8..11] receive TREE_KEYPOINTS[228..231].
				TREE_MAP[i * 4 + c] = TREE_KEYPOINTS[TRI_IDXS[i] * 4 + c];
			}
		}
	}
	
	/**
	 * Requires initBaseHighlighted to have run, since baseHighlighted is otherwise null and this
	 * throws. Calling it for a second copy replaces highlightee without making the earlier copy
	 * visible again.
	 */
	public static void highlight(GLTreeCopy clicked) {
		baseHighlighted.setMatrix(clicked.getMatrix());
		baseHighlighted.setZVal(clicked.getZVal());
		baseHighlighted.setVisible(true);
		highlightee = clicked;
		highlightee.setVisible(false);
	}
	
	/**
	 * Always shows the given copy again. It hides the highlighted tree only when that copy is the
	 * current highlightee, so unhighlighting a copy that was since replaced leaves the highlight
	 * on the newer one.
	 */
	public static void unhighlight(GLTreeCopy treeCopy) {
		treeCopy.setVisible(true);
		if (highlightee == treeCopy) {
			highlightee = null;
			baseHighlighted.setVisible(false);
		}
	}
	
	public static class GLTreeCopy extends CopiedImageRenderer {
		private GLTreeCopy(GLTree parent) {
			super(parent);
		}
		
		/**
		 * Creates the shared base on first use; width and height are ignored once base exists.
		 */
		public static GLTreeCopy get(Context context, int width, int height) {
			if (base == null)
				initBase(context, width, height);
			
			return new GLTreeCopy(GLTree.base);
		}
	}
	
	/**
	 * TREE_MAP takes the place of default vertex data, and GL_TRIANGLES makes every three records
	 * one triangle.
	 */
	public GLTree(Context context, int drawableId, int width, int height) {
		super(context, drawableId, width, height, TREE_MAP);
		drawType = GLES20.GL_TRIANGLES;		
	}
	
	/**
	 * Same mesh as GLTree, but logs the instance and its matrix on every frame before drawing.
	 */
	static public class GLTreeDebug extends GLTree {
		public GLTreeDebug(Context context, int drawableId, int width, int height) {
			super(context, drawableId, width, height);
		}
		
		@Override
		public void onDrawFrame(GL10 glUnused) {
			Tools.logD("drawing tree " + this + " at " + getMatrix().toString());
			super.onDrawFrame(glUnused);
		}
	}
	
	/**
	 * Null until initBase or GLTreeCopy.get has run.
	 */
	public static GLTree getBase() {
		return base;
	}
	
	/**
	 * Replaces base on each call; copies made earlier keep the GLTree they were constructed from.
	 */
	public static void initBase(Context context, int width, int height) {
		base = new GLTree(context, R.drawable.tree_clean_tall, width, height);
	}
	
	/**
	 * Must run before highlight; like initBase, it replaces any earlier instance.
	 */
	public static void initBaseHighlighted(Context context, int width, int height) {
		baseHighlighted = new GLTree(context, R.drawable.tree_clean_tall_highlighted, width, height);
	}
	
	public static GLTree getBaseHighlighted() {
		return baseHighlighted;
	}
}
