package com.jalledor.golfgamealpha.utility;

import android.content.Context;
import android.graphics.Rect;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.opengl.ImagePosMatrix;
import com.jalledor.golfgamealpha.opengl.TextAtlas;

/**
 * A line of text whose characters have individual widths taken from the atlas cut positions.
 */
public class NonMonoLineOfText extends TextAtlas.LineOfText {
	// ONLY VALID ROBOTO CHARACTERS FROM 32 (space) to 126 (~)
	/*
	 0 " "
	 1 "!"
	 2 "\""
	 3 "#"
	 4 "$"
	 5 "%"
	 6 "&"
	 7 "'"
	 8 "("
	 9 ")"
	 10 "*"
	 11 "+"
	 12 ","
	 13 "-"
	 14 "."
	 15 "/"
	 16 "0"
	 17 "1"
	 18 "2"
	 19 "3"
	 20 "4"
	 21 "5"
	 22 "6"
	 23 "7"
	 24 "8"
	 25 "9"
	 26 ":"
	 27 ";"
	 28 "<"
	 29 "="
	 30 ">"
	 31 "?"
	 32 "@"
	 33 "A"
	 34 "B"
	 35 "C"
	 36 "D"
	 37 "E"
	 38 "F"
	 39 "G"
	 40 "H"
	 41 "I"
	 42 "J"
	 43 "K"
	 44 "L"
	 45 "M"
	 46 "N"
	 47 "O"
	 48 "P"
	 49 "Q"
	 50 "R"
	 51 "S"
	 52 "T"
	 53 "U"
	 54 "V"
	 55 "W"
	 56 "X"
	 57 "Y"
	 58 "Z"
	 59 "["
	 60 "\\"
	 61 "]"
	 62 "^"
	 63 "_"
	 64 "`"
	 65 "a"
	 66 "b"
	 67 "c"
	 68 "d"
	 69 "e"
	 70 "f"
	 71 "g"
	 72 "h"
	 73 "i"
	 74 "j"
	 75 "k"
	 76 "l"
	 77 "m"
	 78 "n"
	 79 "o"
	 80 "p"
	 81 "q"
	 82 "r"
	 83 "s"
	 84 "t"
	 85 "u"
	 86 "v"
	 87 "w"
	 88 "x"
	 89 "y"
	 90 "z"
	 91 "{"
	 92 "|"
	 93 "}"
	 94 "~"
	 */
	public static final float[] VERTEX_DATA_TEXT_ATLAS_ROBOTO = new float[24 * 95]; // symbols 32 to 126
	// right edge of each character in the atlas, in reference pixels
	public static final float[] ROBOTO_CUTS = new float[] {
		21, // 0 " "
		41, // 1 "!"
		67, // 2 "\""
		117, // 3 "#"
		161, // 4 "$"
		220, // 5 "%"
		270, // 6 "&"
		282, // 7 "'"
		310, // 8 "("
		338, // 9 ")"
		373, // 10 "*"
		417, // 11 "+"
		433, // 12 ","
		457, // 13 "-"
		474, // 14 "."
		511, // 15 "/"
		554, // 16 "0"
		595, // 17 "1"
		645, // 18 "2"
		688, // 19 "3"
		736, // 20 "4"
		781, // 21 "5"
		824, // 22 "6"
		869, // 23 "7"
		914, // 24 "8"
		959, // 25 "9"
		978, // 26 ":"
		995, // 27 ";"
		1036, // 28 "<"
		1080, // 29 "="
		1123, // 30 ">"
		1159, // 31 "?"
		1231, // 32 "@"
		1285, // 33 "A"
		1333, // 34 "B"
		1387, // 35 "C"
		1439, // 36 "D"
		1485, // 37 "E"
		1528, // 38 "F"
		1582, // 39 "G"
		1639, // 40 "H"
		1660, // 41 "I"
		1705, // 42 "J"
		1758, // 43 "K"
		1800, // 44 "L"
		1868, // 45 "M"
		1924, // 46 "N"
		1981, // 47 "O"
		2031, // 48 "P"
		2086, // 49 "Q"
		2135, // 50 "R"
		2182, // 51 "S"
		2231, // 52 "T"
		2281, // 53 "U"
		2333, // 54 "V"
		2404, // 55 "W"
		2453, // 56 "X"
		2502, // 57 "Y"
		2550, // 58 "Z"
		2572, // 59 "["
		2603, // 60 "\\"
		2625, // 61 "]"
		2657, // 62 "^"
		2695, // 63 "_"
		2720, // 64 "`"
		2763, // 65 "a"
		2808, // 66 "b"
		2850, // 67 "c"
		2894, // 68 "d"
		2938, // 69 "e"
		2966, // 70 "f"
		3008, // 71 "g"
		3053, // 72 "h"
		3069, // 73 "i"
		3092, // 74 "j"
		3133, // 75 "k"
		3150, // 76 "l"
		3221, // 77 "m"
		3266, // 78 "n"
		3311, // 79 "o"
		3356, // 80 "p"
		3401, // 81 "q"
		3431, // 82 "r"
		3468, // 83 "s"
		3498, // 84 "t"
		3538, // 85 "u"
		3579, // 86 "v"
		3639, // 87 "w"
		3678, // 88 "x"
		3718, // 89 "y"
		3756, // 90 "z"
		3786, // 91 "{"
		3800, // 92 "|"
		3831, // 93 "}"
		3884, // 94 "~"
	};
	static {
		// two triangles per character: x position and texture u for each vertex
		float rightMost = ROBOTO_CUTS[ROBOTO_CUTS.length - 1];
		
		// Clip-space x starts at the left edge, -1, and texture u starts at 0.
		float prevRight = -1f;
		float prevTexRight = 0f;
		// There are 95 characters at 24 floats each: 6 vertices of x, y, u, v.
		for (int i = 1; i <= 95; i++) {
			int V = 0;
			
			// Example: the first cut is 21 of 3884, so u is about 0.0054 and x is about -0.989.
			float texRight = ROBOTO_CUTS[i - 1] / rightMost;
			// Maps u from 0..1 onto x from -1..1.
			float right = texRight * 2f - 1f;
			
			{
				// pointing down
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = (prevRight + right) / 2f;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = 0f;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = (prevTexRight + texRight) / 2f;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = 0.5f;
				
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = right;
				// y of -1 pairs with v 1 and y of 1 with v 0 throughout.
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = -1f;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = texRight;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = 1f;
				
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = prevRight;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = -1f;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = prevTexRight;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = 1f;
			}
			{
				// pointing up
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = prevRight;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = 1f;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = prevTexRight;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = 0f;
				
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = right;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = 1f;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = texRight;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = 0f;
				
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = right;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = -1f;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = texRight;
				VERTEX_DATA_TEXT_ATLAS_ROBOTO[(i - 1) * 24 + V++] = 1f;
			}
			
			// Each character's left edge is the previous one's right edge, so the characters tile
			// the atlas with no gaps.
			prevRight = right;
			prevTexRight = texRight;
		}
	}
	
	static public TextAtlas getRoboto(Context context, int screenWidth, int screenHeight) {
		return new TextAtlas(context, R.drawable.roboto_atlas, screenWidth, screenHeight, VERTEX_DATA_TEXT_ATLAS_ROBOTO);
	}
	
	// atlas will present the info required to create the mips
	public NonMonoLineOfText(float[] atlasCuts, int atlasNativeHeight, String initialText, float charWidthAsWidthPct, int x, int y) {
		super(initialText, charWidthAsWidthPct, x, y, false);
		this.atlasCuts = atlasCuts;
		// The last cut is taken as the atlas width in reference pixels.
		atlasWidth = Math.round(atlasCuts[atlasCuts.length - 1]);
		atlasHeight = atlasNativeHeight;
		
		// Average over all 95 characters, not the width of any single one.
		avgCharWidthRefPixels = atlasWidth / 95f; // 95 characters defaulted
		atlasW2H = (float)atlasWidth / (float)atlasHeight;
		
		_update();  // need to update once before rendering!
	}
	
	// just width ratio between all
	@Override
	public float getCharW2H() {
		// Aspect ratio of an average-width character.
		return atlasW2H / 95f;
	}
	
	protected float[] atlasCuts;
	protected int atlasWidth, atlasHeight;  // in references pixels
	protected float avgCharWidthRefPixels;  // atlasWidth / number of chars in atlas
	protected float atlasW2H;
	
	// returns the native (non normalized) width of a character in reference pixels (amount of space required)
	protected int getNativeCharWidthPixels(char ch) {
		// ASCII 32 maps to 0 and 126 maps to 94.
		int chid = ((int)ch) - 32;  // 0 - 94
		if (chid < 0 || chid > 94) chid = 94;  // out-of-range characters fall back to the last atlas character
		float left = (chid == 0) ? 0f : atlasCuts[chid - 1];
		float right = (chid == 94) ? atlasWidth : atlasCuts[chid];
		// Example: "A" is id 33, so the width is 1285 - 1231 = 54 reference pixels.
		return Math.round(right - left);
	}
	
	@Override
	protected void _update() {
		// screen width of the whole atlas at the requested character width
		float screenAtlasWidthPx = (float)screenWidth * charWidthAsWidthPct * 95f;
		
		// The pending text, bbox and matrices are all built under this lock.
		synchronized (this) {
			float[] charWidthsRefPixels;
			
			// in Reference Pixels!
			float cumulativeWidth = 0f;
			// Empty text gives a zero-width bbox and no character matrices.
			charWidthsRefPixels = new float[pendingText.length()];
			for (int i = 0; i < pendingText.length(); i++) {
				charWidthsRefPixels[i] = getNativeCharWidthPixels(pendingText.charAt(i));
				cumulativeWidth += charWidthsRefPixels[i];
			}
			
			// scale reference pixels to screen pixels
			float ratio = screenAtlasWidthPx / atlasWidth;
			cumulativeWidth *= ratio;
			for (int i = 0; i < pendingText.length(); i++) {
				charWidthsRefPixels[i] *= ratio;
			}
			
			// Height keeps the atlas aspect ratio at the scaled width.
			float totalHeightPx = screenAtlasWidthPx / atlasW2H;
			
			// anchorX of 0.5 centres the line on x, and 0 puts its left edge at x.
			int adjX = x - Math.round(cumulativeWidth * anchorX);
			int adjY = y - Math.round(totalHeightPx * anchorY);
			
			bbox = new Rect(adjX, adjY, adjX + Math.round(cumulativeWidth), adjY + Math.round(totalHeightPx));
			
			// now that we have the total width/height, lets make images from/for the position of each
			pendingCharMtxs = new ImagePosMatrix[pendingText.length()];
			float pixelPenPos = 0;
			for (int i = 0; i < pendingText.length(); i++) {
				int charNum = ((int)pendingText.charAt(i)) - 32;
				if (charNum < 0 || charNum > 94) charNum = 94;  // out-of-range characters fall back to the last atlas character
				float imageLeft = (charNum == 0 ? 0 : atlasCuts[charNum - 1]);  // in reference pixels
				// shift the whole atlas so this character's left edge lands on the pen position
				float imageLeftHorizPen = pixelPenPos - (float)Math.round(imageLeft) / (float)atlasWidth * screenAtlasWidthPx;
				pixelPenPos += charWidthsRefPixels[i];

				// screenLeft is relative to the line's start, and adjX is added when placing.
				int screenLeft = Math.round(imageLeftHorizPen);
				int screenRight = screenLeft + Math.round(screenAtlasWidthPx);
				int screenTop = adjY;
				int screenBottom = adjY + Math.round(totalHeightPx);
				
				pendingCharMtxs[i] = new ImagePosMatrix(screenW2H);
				if (pendingCharMtxs != null && pendingCharMtxs[i] != null) {
					pendingCharMtxs[i].placeInBounds(adjX + screenLeft, screenTop, adjX + screenRight, screenBottom, false);
				}
			}
			
			// Marks the new bbox and matrices as ready for pickup.
			updatePending = true;
		}
	}
}
