/*
 * Shows a daily golf tournament screen drawn with OpenGL: four corner trophy images, four colored
 * border strips, lines of text held in two text atlases, and buttons to enter today's tournament
 * or collect yesterday's winnings. reconfigure reads the tournament model and the save data and
 * stacks each line below the previous one's bounding box in screen pixels. It then centers the
 * whole block on screen and moves the trophies and borders to its corners in GL units. Listener
 * callbacks, onTouch and the 30th frame only set reconfigurePending, and onDrawFrame runs the
 * layout on the drawing thread. onDrawFrame also advances a countdown to midnight from a reference
 * reading that it resyncs after 3000 frames.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.GraphicLayer;
import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.information.DailyTournament;
import com.jalledor.golfgamealpha.opengl.TextAtlas.LineOfText;
import com.jalledor.golfgamealpha.utility.GameSave;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Both listener callbacks ignore their arguments and only post a reconfigure, because reconfigure
 * reads every figure it shows straight from the model and the save.
 */
public class GLTourneyForm extends GLForm implements DailyTournament.TourneyUpdateListener {
	/**
	 * Source of today's and yesterday's figures: venue, leaders, scores, entrants, rank and the
	 * user's earnings.
	 */
	private DailyTournament.TourneyThread model;
	private GameSave gameSave;
	private GraphicLayer graphicLayer;
	private int screenWidth;
	private int screenHeight;

	/**
	 * Owns the trophy texture. The four corner copies are built from it, and only this renderer
	 * receives the surface callbacks.
	 */
	private ImageRenderer smallTrophyRef;
	private CopiedImageRenderer ulTrophy;
	private CopiedImageRenderer urTrophy;
	private CopiedImageRenderer lrTrophy;
	private CopiedImageRenderer llTrophy;

	/**
	 * Opaque orange used for all four border strips.
	 */
	public static final int INNER_BORDER_COLOR = Color.argb(0xFF, 0xFF, 0xAD, 0x32);
	private BoilerplateGraphic innerBorderL; // actually InnerBorder subclass
	private BoilerplateGraphic innerBorderR;
	private BoilerplateGraphic innerBorderT;
	private BoilerplateGraphic innerBorderB;

	/**
	 * Every LineOfText the form writes comes from one of these two atlases. The gray atlas holds
	 * the secondary messages (no tournament today, check back later, withdrew, already collected).
	 */
	private TextAtlas glyph;
	private TextAtlas grayGlyph;
	private Textbox todayHdr;
	private LineOfText todayHdrLOT;
	public static final int SATURDAY_INFO_COLOR = Color.argb(0xFF, 0x3A, 0x3E, 0xE9);
	private Textbox saturdayMsg;
	private LineOfText saturdayMsgLOT;
	private Textbox saturdayInfo1;
	private LineOfText saturdayInfo1LOT;
	private Textbox saturdayInfo2;
	private LineOfText saturdayInfo2LOT;
	private Textbox saturdayInfo3;
	private LineOfText saturdayInfo3LOT;
	private LineOfText saturdayInfo4LOT;
	private Textbox nextTourneyLbl;
	private LineOfText nextTourneyLblLOT;
	private Textbox nextTourneyIn;
	private LineOfText nextTourneyInLOT;
	private Textbox todayVenue;
	private LineOfText todayVenueLOT;
	private Textbox todayLeader;
	private LineOfText todayLeaderLOT;
	private Textbox todayEntrants;
	private LineOfText todayEntrantsLOT;
	private Textbox todayUserScore;
	private LineOfText todayUserScoreLOT;
	private Textbox comeBackInfo1;
	private LineOfText comeBackInfo1LOT;
	private Textbox comeBackInfo2;
	private LineOfText comeBackInfo2LOT;
	private Textbox tourneyEndsLbl;
	private LineOfText tourneyEndsLblLOT;
	private Textbox tourneyEndsIn;
	private LineOfText tourneyEndsInLOT;
	private ImageRenderer glyph2;
	
	private ImageRenderer enterTourneyBtn; // for rendering the button to the screen
	private ImageRenderer collectXpBtn;

	/**
	 * Button width is a fraction of the screen width, and height comes from the image's native
	 * width-to-height ratio. On a 1080-pixel-wide screen the enter button is 540 wide and 540 /
	 * 4.85567 ≈ 111 tall.
	 */
	public static final double ENTER_TOURNEY_BTN_NATIVE_W2H = 4.85567;
	public static final double ENTER_TOURNEY_BTN_WIDTH_AS_WIDTH_PCT = 0.50;
	/**
	 * Same rule for the collect button: 1080 × 0.33121 ≈ 358 wide and 358 / 3.2165 ≈ 111 tall.
	 */
	public static final double COLLECT_XP_BTN_NATIVE_W2H = 3.2165;
	public static final double COLLECT_XP_BTN_WIDTH_AS_WIDTH_PCT = 0.331210;

	private Textbox yesterdayHdr;
	private LineOfText yesterdayHdrLOT;
	private Textbox yesterdayEntrants;
	private LineOfText yesterdayEntrantsLOT;
	private Textbox yesterdayWinScore;
	private LineOfText yesterdayWinScoreLOT;
	private Textbox yesterdayUserScore;
	private LineOfText yesterdayUserScoreLOT;
	private Textbox userXpEarned;
	private LineOfText userXpEarnedLOT;
	private LineOfText userXpAlreadyEarnedLOT;
	private LineOfText withdrewMsgLOT;
	
	/**
	 * Counts postInvalidate calls since the last layout. Zero forces one invalidate on the next
	 * frame.
	 */
	private int invalidates;
	/**
	 * Set by notifyMillisToMidnight when the countdown text changes, and consumed by onDrawFrame.
	 */
	private boolean invalidatePending;
	
	/**
	 * Values returned by onTouch. NO_EXIT keeps the form open, EXIT_CODE_NO_ACTION is a tap
	 * outside the form, and EXIT_CODE_TO_TOURNEY is a tap on the enter button.
	 */
	public static final int NO_EXIT = 0;
	public static final int EXIT_CODE_NO_ACTION = 1;
	public static final int EXIT_CODE_TO_TOURNEY = 2;

	/**
	 * Frames drawn since construction. When the count reaches FRAMES_TILL_INIT_RECONFIGURE, a
	 * second layout is forced once.
	 */
	private int framesSinceConstruction;
	public static final int FRAMES_TILL_INIT_RECONFIGURE = 30;
	
	public static final double HORZ_BUFFER_AS_WIDTH_PCT = 0.065;
	public static final double INNER_BORDER_WIDTH_AS_WIDTH_PCT = 0.020;
	public static final double INNER_BUFFER_AS_WIDTH_PCT = 0.040;
	/**
	 * Width-to-height ratio of the trophy image, used to derive trophy height from its 0.1 GL-unit
	 * width.
	 */
	public static final double TROPHY_IMG_NATIVE_W2H = 0.81604;
	public static final double TROPHY_IMG_WIDTH_AS_WIDTH_PCT = 0.050;
	
	/**
	 * refMTM is the milliseconds-to-midnight reading taken at refTime, and -1 marks it as not yet
	 * read. curMTM is the estimate for the current frame.
	 */
	private int refMTM;
	private long refTime;
	private int curMTM;
	
	/**
	 * Frames left before the next clockSync. onDrawFrame decrements it and syncs when it reaches
	 * zero.
	 */
	private int itersToClockSync;
	
	/**
	 * While true, onDrawFrame returns right after the base class draws. reconfigure clears it.
	 */
	private boolean switchingTourney;
	private boolean drawnMasterBkgrd;
	
	/**
	 * Consumed at the next onDrawFrame, and cleared by reconfigure once the layout is done.
	 */
	private boolean reconfigurePending;
	/**
	 * Padded, centered screen-pixel rectangle of the whole form. onTouch uses it to keep taps
	 * inside the form from closing it. It is null until the first layout finishes.
	 */
	Rect masterBounds = null;

	/**
	 * screenWidth and screenHeight are in pixels. Their ratio is passed to GLForm and used to
	 * convert GL widths into matching GL heights.
	 */
	public GLTourneyForm(DailyTournament.TourneyThread model, GraphicLayer graphicLayer, Context context,
			GameSave gameSave, int screenWidth, int screenHeight) {
		super((double) screenWidth / screenHeight);
		double w2h = (double) screenWidth / screenHeight;
		this.model = model;
		this.gameSave = gameSave;
		this.graphicLayer = graphicLayer;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		setDrawClass(4);

		// one trophy texture, drawn in each corner of the form (sizes and locations in GL units)
		smallTrophyRef = new ImageRenderer(context, R.drawable.trophy_icon_small, screenWidth, screenHeight);
		ulTrophy = new CopiedImageRenderer(smallTrophyRef);
		urTrophy = new CopiedImageRenderer(smallTrophyRef);
		lrTrophy = new CopiedImageRenderer(smallTrophyRef);
		llTrophy = new CopiedImageRenderer(smallTrophyRef);
		// Height in GL units keeps the image's proportions. Because GL y spans the screen height,
		// the width-based height is scaled by w2h. On 1080×1920, w2h = 0.5625 and height = 0.1 /
		// 0.81604 × 0.5625 ≈ 0.069.
		float trophyH = (float) (0.1f / TROPHY_IMG_NATIVE_W2H * w2h);
		ulTrophy.getMatrix().setWidth(0.1f);
		ulTrophy.getMatrix().setHeight(trophyH);
		urTrophy.getMatrix().setWidth(0.1f);
		urTrophy.getMatrix().setHeight(trophyH);
		lrTrophy.getMatrix().setWidth(0.1f);
		lrTrophy.getMatrix().setHeight(trophyH);
		llTrophy.getMatrix().setWidth(0.1f);
		llTrophy.getMatrix().setHeight(trophyH);
		// Vertical inset of the trophies from the top and bottom edges: 0.08 × 0.5625 = 0.045 on
		// 1080×1920, so topY = 0.955. These positions are provisional, and reconfigure moves
		// everything to the laid-out form's corners.
		float trophyOffsetY = (float) (0.08f * w2h);
		float topY = 1.0f - trophyOffsetY;
		float bottomY = trophyOffsetY - 1.0f;
		ulTrophy.getMatrix().setLocation(-0.92f, topY);
		urTrophy.getMatrix().setLocation(0.92f, topY);
		lrTrophy.getMatrix().setLocation(0.92f, bottomY);
		llTrophy.getMatrix().setLocation(-0.92f, bottomY);
		components.add(ulTrophy);
		components.add(urTrophy);
		components.add(lrTrophy);
		components.add(llTrophy);

		// vertical borders run between the trophies, horizontal ones span the inner width
		float borderInset = trophyOffsetY + trophyH;
		float borderTop = 1.0f - borderInset;
		float borderBottom = borderInset - 1.0f;
		innerBorderL = new InnerBorder((float) w2h, INNER_BORDER_COLOR, 0.02f, false, -0.92f, borderTop, borderBottom);
		innerBorderR = new InnerBorder((float) w2h, INNER_BORDER_COLOR, 0.02f, false, 0.92f, borderTop, borderBottom);
		innerBorderT = new InnerBorder((float) w2h, INNER_BORDER_COLOR, 0.02f, true, topY, -0.82f, 0.82f);
		innerBorderB = new InnerBorder((float) w2h, INNER_BORDER_COLOR, 0.02f, true, bottomY, -0.82f, 0.82f);
		components.add(innerBorderL);
		components.add(innerBorderR);
		components.add(innerBorderT);
		components.add(innerBorderB);

		// The first atlas uses TextAtlas's default texture, and the second uses the gray text
		// drawable.
		glyph = new TextAtlas(context, screenWidth, screenHeight);
		grayGlyph = new TextAtlas(context, R.drawable.text_atlas_large_gray, screenWidth, screenHeight);
		components.add(glyph);
		components.add(grayGlyph);

		todayHdr = new Textbox(context, screenWidth, screenHeight);
		// Every text line is reserved here, once. reconfigure and configureCountdownMsgLOT update,
		// relocate and wipe lines but do not reserve new ones.
		todayHdrLOT = glyph.postAddLine();
		saturdayMsg = new Textbox(context, screenWidth, screenHeight);
		saturdayMsgLOT = grayGlyph.postAddLine();
		saturdayInfo1 = new Textbox(context, screenWidth, screenHeight);
		saturdayInfo1LOT = glyph.postAddLine();
		saturdayInfo2 = new Textbox(context, screenWidth, screenHeight);
		saturdayInfo2LOT = glyph.postAddLine();
		saturdayInfo3 = new Textbox(context, screenWidth, screenHeight);
		saturdayInfo3LOT = glyph.postAddLine();
		saturdayInfo4LOT = glyph.postAddLine();
		nextTourneyLbl = new Textbox(context, screenWidth, screenHeight);
		nextTourneyLblLOT = glyph.postAddLine();
		nextTourneyIn = new Textbox(context, screenWidth, screenHeight);
		nextTourneyInLOT = glyph.postAddLine();
		todayVenue = new Textbox(context, screenWidth, screenHeight);
		todayVenueLOT = glyph.postAddLine();
		todayLeader = new Textbox(context, screenWidth, screenHeight);
		todayLeaderLOT = glyph.postAddLine();
		todayEntrants = new Textbox(context, screenWidth, screenHeight);
		todayEntrantsLOT = glyph.postAddLine();
		todayUserScore = new Textbox(context, screenWidth, screenHeight);
		todayUserScoreLOT = glyph.postAddLine();
		comeBackInfo1 = new Textbox(context, screenWidth, screenHeight);
		comeBackInfo1LOT = grayGlyph.postAddLine();
		comeBackInfo2 = new Textbox(context, screenWidth, screenHeight);
		comeBackInfo2LOT = grayGlyph.postAddLine();
		tourneyEndsLbl = new Textbox(context, screenWidth, screenHeight);
		tourneyEndsLblLOT = glyph.postAddLine();
		tourneyEndsIn = new Textbox(context, screenWidth, screenHeight);
		tourneyEndsInLOT = glyph.postAddLine();
		// The buttons are not added to components here. reconfigure adds each one only when its
		// condition holds, and isComponentVisible relies on that.
		enterTourneyBtn = new ImageRenderer(context, R.drawable.enter_tourney_btn, screenWidth, screenHeight,
				ImageRenderer.VERTEX_DATA_NON_MIRRORED);
		collectXpBtn = new ImageRenderer(context, R.drawable.collect_xp_btn, screenWidth, screenHeight,
				ImageRenderer.VERTEX_DATA_NON_MIRRORED);
		yesterdayHdr = new Textbox(context, screenWidth, screenHeight);
		yesterdayHdrLOT = glyph.postAddLine();
		yesterdayEntrants = new Textbox(context, screenWidth, screenHeight);
		yesterdayEntrantsLOT = glyph.postAddLine();
		yesterdayWinScore = new Textbox(context, screenWidth, screenHeight);
		yesterdayWinScoreLOT = glyph.postAddLine();
		yesterdayUserScore = new Textbox(context, screenWidth, screenHeight);
		yesterdayUserScoreLOT = glyph.postAddLine();
		userXpEarned = new Textbox(context, screenWidth, screenHeight);
		userXpEarnedLOT = glyph.postAddLine();
		userXpAlreadyEarnedLOT = grayGlyph.postAddLine();
		withdrewMsgLOT = grayGlyph.postAddLine();
		// The constructor lays the form out once now, and onDrawFrame forces a second layout at
		// frame 30.
		framesSinceConstruction = 0;
		reconfigure();
	}

	/**
	 * Only sets a flag. The layout itself runs at the next onDrawFrame that is not skipped by
	 * switchingTourney.
	 */
	public void postReconfigure() {
		reconfigurePending = true;
	}
	/**
	 * Rebuilds the whole form. It lays out today's section (the Saturday notice or the weekday
	 * details) and an optional yesterday section in screen pixels below a header, unioning each
	 * line's box into masterBounds. It then pads and centers that box, shifts the text and buttons
	 * by the same amount, and moves the trophies and borders to the box's corners in GL units.
	 */
	private void reconfigure() {
		Tools.logD("reconfiguring tourney UI...");
		Calendar tPST = DailyTournament.getTimePST();
		// 7 is Calendar.SATURDAY, checked on the calendar that getTimePST returns.
		boolean inactiveYearWeek = (tPST.get(Calendar.DAY_OF_WEEK) == 7);
		// as a special fanciful touch, mention double XP today if it's a Saturday

		// keep the trophies, inner borders and text atlases added in the constructor
		while (components.size() > 10){
			// The ten kept entries are the four trophies, four borders and two atlases, added
			// first in the constructor. Removing index 10 repeatedly drops the buttons, so a
			// button reappears only if its branch below adds it again.
			components.remove(10);
		}
		
		glyph.wipe();
		grayGlyph.wipe();
		
		// Resetting invalidates to zero makes the next frame post an invalidate for the new
		// layout.
		invalidatePending = false;
		invalidates = 0;
		switchingTourney = false;
		drawnMasterBkgrd = false;
		
		// move the enter button off screen until it is placed again
		enterTourneyBtn.getMatrix().placeInBounds(-1000, -1000, -900, -960, false);
		
		// the following ints will be used to track the layout position
		int x_orig = screenWidth / 2;
		int y_orig = (int) (screenHeight * 0.07f);

		masterBounds = null;
		todayHdrLOT.update("Today's Tournament",
				0.031f, 
				x_orig, y_orig);
		RectF bboxF = todayHdrLOT.getBboxF();
		// Every later line's box is unioned into this rectangle, and the result becomes the form's
		// background and touch area.
		masterBounds = new Rect(todayHdrLOT.getBbox());
		// Gaps are fractions of the header's height. With a header 60 pixels tall ending at y =
		// 194, the first line goes at 194 + 60 / 1.2 = 244.
		float constantTyping = 1.2f;
		float tempY = bboxF.bottom + bboxF.height() / constantTyping;
		Tools.logD("[tourney layout] first tempY = " + tempY);
		// Bottom pixel of today's section. The yesterday section starts screenHeight / 8 below it.
		float lastBottom;
		if (inactiveYearWeek) {
			saturdayMsgLOT.update("There is no tournament today",
				0.020f, 
				x_orig, (int) tempY);
			masterBounds.union(saturdayMsgLOT.getBbox());
			
			tempY = saturdayMsgLOT.getBbox().bottom + bboxF.height() / 1.05f;

			saturdayInfo1LOT.update("But, it's #DoubleXpSaturday!",
					0.021f, 
					x_orig, (int) tempY);
			masterBounds.union(saturdayInfo1LOT.getBbox());
			// The gap is 30% of the line's height. The next y is bottom + height + gap, so a
			// 40-pixel line leaves 40 + 12 = 52 pixels before the next line.
			float lineGap = saturdayInfo1LOT.getBbox().height() * 0.3f;
			tempY = saturdayInfo1LOT.getBbox().bottom + saturdayInfo1LOT.getBbox().height() + lineGap;

			saturdayInfo2LOT.update("You earn DOUBLE XP",
					0.020f, 
					x_orig, (int) tempY);
			masterBounds.union(saturdayInfo2LOT.getBbox());
			tempY = saturdayInfo2LOT.getBbox().bottom + lineGap * 1.5f;

			saturdayInfo3LOT.update("for all activity today,",
					0.020f, 
					x_orig, (int) tempY);
			masterBounds.union(saturdayInfo3LOT.getBbox());
			tempY = saturdayInfo3LOT.getBbox().bottom + lineGap * 1.5f;
			
			saturdayInfo4LOT.update("so get out there and practice!",
					0.020f, 
					x_orig, (int) tempY);
			masterBounds.union(saturdayInfo4LOT.getBbox());
			tempY = saturdayInfo4LOT.getBbox().bottom + bboxF.height() / 1.05f;
			
			// Places the label and reserves the countdown line after it. The digits are written
			// later by clockSync and notifyMillisToMidnight.
			configureCountdownMsgLOT(nextTourneyLblLOT,
					"Next tournament starts", 
					nextTourneyInLOT, 
					x_orig, (int) tempY,
					0.021f);

			masterBounds.union(nextTourneyLblLOT.getBbox());
			masterBounds.union(nextTourneyInLOT.getBbox());
			lastBottom = nextTourneyInLOT.getBbox().bottom;

		} else {
			// Weekday layout: venue, then leader and entrants if anyone has scored, then the
			// user's posted score, then the countdown to the end of the tournament and the enter
			// button or the withdrew note.
			todayVenueLOT.update("Venue: " + model.getDailyTournament().course.name,
					0.022f, 
					x_orig, (int) tempY);
			masterBounds.union(todayVenueLOT.getBbox());
			
			// Tracks the lowest line so far. Each optional block is placed below it.
			LineOfText last = todayVenueLOT;
			int topScore = model.getTopScoreToday();
			Tools.logW("topScore found to be " + topScore);
			
			// A top score of zero or less shows neither a leader nor an entrant count. A missing
			// leader name falls back to showing only the score.
			if (topScore > 0) {
				String vlb = model.getTodayLeader();
				String leaderTxt;
				if (vlb != null) {
					leaderTxt = "Leader: " + vlb + " (" + topScore + ")";
				} else {
					leaderTxt = "Leading Score: " + topScore;
				}
				Tools.logD("leaderTxt = '" + leaderTxt + "'");
				
				tempY = last.getBbox().bottom + bboxF.height() / 1.85f;
	
				todayLeaderLOT.update(leaderTxt, 
						0.022f, 
						x_orig, (int) tempY);
				
				masterBounds.union(todayLeaderLOT.getBbox());
				
				String entrantsTxt = "Entrants: " + model.getTodayEntrants();
			
				tempY = todayLeaderLOT.getBbox().bottom + bboxF.height() / 1.85f;
				
				todayEntrantsLOT.update(entrantsTxt,
						0.022f, 
						x_orig, (int) tempY);

				last = todayEntrantsLOT;
			}
			
			// Refreshes the save's tournament record before it is read here and again after the
			// countdown.
			gameSave.updateTourneyInfo();
			boolean withUserScore = 
				(gameSave != null && gameSave.getTourneyInfo() != null && gameSave.getTourneyInfo().posted);
			// A posted, positive score replaces the enter button with the score and a note to come
			// back for winnings.
			if (withUserScore && gameSave.getTourneyInfo().score > 0) {
				String userScoreTxt = "Your Score: " + gameSave.getTourneyInfo().score;
				tempY = last.getBbox().bottom + bboxF.height() / 1.85f;
	
				todayUserScoreLOT.update(userScoreTxt, 
						0.022f, 
						x_orig, (int) tempY);

				masterBounds.union(todayUserScoreLOT.getBbox());
				
				{	String c = "Check back when the tournament";
					String d = "is over to collect your winnings!";

					tempY = todayUserScoreLOT.getBbox().bottom + bboxF.height() / 1.3f;
					comeBackInfo1LOT.update(c,
							0.018f, 
							x_orig, (int) tempY);
					masterBounds.union(comeBackInfo1LOT.getBbox());
					tempY = comeBackInfo1LOT.getBbox().bottom + bboxF.height() / 3.1f;
					comeBackInfo2LOT.update(d, 
							0.018f, 
							x_orig, (int) tempY);
					masterBounds.union(comeBackInfo2LOT.getBbox());
				}

				last = comeBackInfo2LOT;
			}
			
			{
				// The countdown goes below whichever block was placed last: the venue, the
				// entrants or the come-back note.
				tempY = last.getBbox().bottom + bboxF.height() / constantTyping;
				configureCountdownMsgLOT(tourneyEndsLblLOT,
						"Tournament ends in", 
						tourneyEndsInLOT,
						x_orig, (int) tempY,
						0.022f);
				masterBounds.union(tourneyEndsLblLOT.getBbox());
				masterBounds.union(tourneyEndsInLOT.getBbox());
				lastBottom = tourneyEndsInLOT.getBbox().bottom;
				
				gameSave.updateTourneyInfo();
				// The enter button is offered only when the user has posted no score and has not
				// withdrawn.
				if (withUserScore == false &&
					gameSave.getTourneyInfo().withdrew == false) {
					
					// The button's top sits a third of its height below the countdown, and it is
					// centered by equal side margins. On 1080 pixels: 540 × 111, a 270-pixel
					// margin, x from 270 to 810, top 37 pixels below the countdown.
					float finalButtonWidth = (float) (screenWidth * ENTER_TOURNEY_BTN_WIDTH_AS_WIDTH_PCT);
					float finalButtonH = finalButtonWidth / (float) ENTER_TOURNEY_BTN_NATIVE_W2H;
					float minTop = tourneyEndsInLOT.getBbox().bottom + (finalButtonH / 3.0f);
					float leftMargin = (screenWidth - finalButtonWidth) / 2.0f;
					lastBottom = finalButtonH + minTop;
					
					enterTourneyBtn.getMatrix().placeInBounds(
							(int) leftMargin, (int) minTop,
							(int) (screenWidth - leftMargin), (int) lastBottom, false);
					
					components.add(enterTourneyBtn);
					masterBounds.union(enterTourneyBtn.getMatrix().getLastBoundsPlacement());
					
				} else if (gameSave.getTourneyInfo().withdrew) {
					String allProps_getTourneyWithdrewText = "You withdrew from the tournament";
					
					tempY = tourneyEndsInLOT.getBbox().bottom + bboxF.height() / 1.05f;
					withdrewMsgLOT.update(allProps_getTourneyWithdrewText,
							0.0156f, 
							x_orig, (int) tempY);
					masterBounds.union(withdrewMsgLOT.getBbox());
					lastBottom = withdrewMsgLOT.getBbox().bottom;
				}
				
			}
		}
		
		// The yesterday section appears for a positive top score or for the value -1, and is
		// skipped otherwise.
		int topScoreYesterday = model.getTopScoreYesterday(); 
		if (topScoreYesterday > 0 || topScoreYesterday == -1) {
			// Integer division: on a 1920-pixel screen the header sits 240 pixels below the last
			// thing placed.
			tempY = lastBottom + (screenHeight / 8);

			yesterdayHdrLOT.update("Yesterday's Tournament",
					0.031f, 
					x_orig, (int) tempY);
			
			masterBounds.union(yesterdayHdrLOT.getBbox());
			
			tempY = yesterdayHdrLOT.getBbox().bottom + yesterdayHdrLOT.getBbox().height() / constantTyping;
			
			int entrants = model.getYesterdayEntrants();
			// With no entrants, the entrants and winner lines are skipped and the rank line goes
			// right under the header.
			if (entrants > 0) {
				String entrantsTxt = "Entrants: " + entrants;
			
				yesterdayEntrantsLOT.update(entrantsTxt,
						0.022f, 
						x_orig, (int) tempY);
				masterBounds.union(yesterdayEntrantsLOT.getBbox());

				tempY = yesterdayEntrantsLOT.getBbox().bottom + yesterdayHdrLOT.getBbox().height() / 1.8f;
				
				int max = model.getTopScoreYesterday();
				String vlb = model.getYesterdayLeader();
				int tied = model.getTopTiedYesterday();
				String winnerTxt;
				
				// No leader name and fewer than two tied shows the bare score. A name with fewer
				// than two tied names the winner. Two or more tied shows the count, e.g. tied 3,
				// max 68 gives "Winner: 3 tied at 68".
				if (vlb == null && tied < 2) {
					winnerTxt = "Top Score: " + max;
				} else if (tied < 2) {
					winnerTxt = "Winner: " + vlb + " (" + max + ")";
				} else {
					winnerTxt = "Winner: " + tied + " tied at " + max;
				}
				
				yesterdayWinScoreLOT.update(winnerTxt,
						0.022f, 
						x_orig, (int) tempY);
				
				masterBounds.union(yesterdayWinScoreLOT.getBbox());
				
				tempY = yesterdayWinScoreLOT.getBbox().bottom + yesterdayHdrLOT.getBbox().height() / constantTyping;
			}
			{
				String allProps_getUserScoreRankedTxt = "You ranked:";
				String userScoreTxt;
				int ust = model.getUserScoreYesterday();
				// A score of zero or less shows N/A. A score without a rank from the model shows
				// the plain score instead of a ranking.
				if (ust <= 0) {
					userScoreTxt = allProps_getUserScoreRankedTxt + " " + "N/A";
				} else {
					String ranking = model.getRankYesterday(ust);
					if (ranking == null) {
						userScoreTxt = "Your score: " + ust;
					} else {
						userScoreTxt = allProps_getUserScoreRankedTxt + " " + ranking + " (" + ust + ")";
					}
				}
				yesterdayUserScoreLOT.update(userScoreTxt,
						0.022f, 
						x_orig, (int) tempY);

				masterBounds.union(yesterdayUserScoreLOT.getBbox());
				tempY = yesterdayUserScoreLOT.getBbox().bottom + yesterdayHdrLOT.getBbox().height() / 1.8f;

				// Winnings can be claimed when the user scored yesterday, the save's last
				// collection stamp is not today's, and the earnings are positive. If the user
				// already collected today, a gray notice shows instead of the button.
				if (ust > 0 && userCollectedToday(tPST) == false) {
					int xpToClaim = model.getUserEarningsFromYesterday();
					String userXpEarnedTxt = "Your Winnings: " + xpToClaim + " XP";
					if (xpToClaim > 0) {
						userXpEarnedLOT.update(userXpEarnedTxt,
								0.022f, 
								x_orig, (int) tempY);
						masterBounds.union(userXpEarnedLOT.getBbox());

						// The collect button's top is half a header height below the winnings
						// line. On 1080 pixels it is about 358 × 111 with 361-pixel side margins.
						float finalButtonWidth = (float) (screenWidth * COLLECT_XP_BTN_WIDTH_AS_WIDTH_PCT);
						float finalButtonH = finalButtonWidth / (float) COLLECT_XP_BTN_NATIVE_W2H;
						float minTop = userXpEarnedLOT.getBbox().bottom + yesterdayHdrLOT.getBbox().height() / 2.0f;
						float leftMargin = (screenWidth - finalButtonWidth) / 2.0f;
						
						collectXpBtn.getMatrix()
							.placeInBounds(
								(int) leftMargin, (int) minTop,
								(int) (screenWidth - leftMargin), (int) (minTop + finalButtonH), false);
						
						components.add(collectXpBtn);
						masterBounds.union(collectXpBtn.getMatrix().getLastBoundsPlacement());
					}
				} else if (ust > 0) {
					String pushed = "You collected your winnings";
					userXpAlreadyEarnedLOT.update(pushed,
							0.020f, 
							x_orig, (int) tempY);
					masterBounds.union(userXpAlreadyEarnedLOT.getBbox());
				}
			}
		}
		
		// -1 makes clockSync treat this as a first sync, so it pushes the countdown and resets
		// itersToClockSync even when the layout runs mid-countdown.
		refMTM = -1;
		clockSync(); // also pushes the first countdown text
		
		// 10% of the screen width is added on all four sides, top and bottom included: 108 pixels
		// on a 1080-pixel screen.
		int WIDTH_PAD = (int) ((float) screenWidth * 0.1);

		masterBounds.left -= WIDTH_PAD;
		masterBounds.right += WIDTH_PAD;
		masterBounds.top -= WIDTH_PAD;
		masterBounds.bottom += WIDTH_PAD;
		
		// center the whole form on the screen
		int cTB_X = (masterBounds.left + masterBounds.right) / 2;
		int cTB_Y = (masterBounds.top + masterBounds.bottom) / 2;
		int upAdjust_X = screenWidth/2 - cTB_X;
		int upAdjust_Y = screenHeight/2 - cTB_Y;

		masterBounds.left += upAdjust_X;
		masterBounds.right += upAdjust_X;
		masterBounds.top += upAdjust_Y;
		masterBounds.bottom += upAdjust_Y;

		bkgrd.update(masterBounds);
		
		Tools.logD("shifting the glyphs by " + upAdjust_X + ", " + upAdjust_Y);
		
		// The text was laid out before the centering offset was known, so the pending lines get
		// the same shift.
		glyph.shiftPendingLOTs(upAdjust_X, upAdjust_Y);
		grayGlyph.shiftPendingLOTs(upAdjust_X, upAdjust_Y);
		
		// onTouch hit-tests against getLastBoundsPlacement, so the button's stored rectangle has
		// to move with the rest of the form.
		if (enterTourneyBtn.getMatrix().getLastBoundsPlacement() != null) {
			Rect lastPlace = new Rect(enterTourneyBtn.getMatrix().getLastBoundsPlacement());
			lastPlace.left += upAdjust_X;
			lastPlace.right += upAdjust_X;
			lastPlace.top += upAdjust_Y;
			lastPlace.bottom += upAdjust_Y;

			enterTourneyBtn.getMatrix().placeInBounds(lastPlace.left, lastPlace.top, lastPlace.right, lastPlace.bottom, false);
		}
			
		if (collectXpBtn.getMatrix().getLastBoundsPlacement() != null) {
			Rect lastPlace = new Rect(collectXpBtn.getMatrix().getLastBoundsPlacement());
			lastPlace.left += upAdjust_X;
			lastPlace.right += upAdjust_X;
			lastPlace.top += upAdjust_Y;
			lastPlace.bottom += upAdjust_Y;
			
			collectXpBtn.getMatrix().placeInBounds(lastPlace.left, lastPlace.top, lastPlace.right, lastPlace.bottom, false);
		}

		// Same trophy offsets as the constructor. The borders are inset by trophy height plus
		// offset so they start clear of the trophies, and borderW 0.02 matches the constructor's
		// stroke.
		float w2h = (float) screenWidth / screenHeight;
		// trophy offsets from the form corners, in GL units
		float trophyOffsetY = (float) (0.08f * (double) w2h);
		float borderOffsetY = (float) (0.1f / TROPHY_IMG_NATIVE_W2H * w2h) + trophyOffsetY;
		float borderW = (float) INNER_BORDER_WIDTH_AS_WIDTH_PCT;
		
		// The corners are converted to GL units. The placements below treat glUL.y as the top,
		// subtracting to move down and adding to glLR.y to move up.
		PointF glUL = Tools.screenCoords2GL(new Point(masterBounds.left, masterBounds.top));
		PointF glLR = Tools.screenCoords2GL(new Point(masterBounds.right, masterBounds.bottom));
		
		{ // trophies
			// Trophies sit 0.08 GL units in from the left and right edges. Their vertical inset is
			// trophyOffsetY from the top and bottom.
			ulTrophy.getMatrix().setLocation(glUL.x + 0.08f, glUL.y - trophyOffsetY);
			urTrophy.getMatrix().setLocation(glLR.x - 0.08f, glUL.y - trophyOffsetY);
			lrTrophy.getMatrix().setLocation(glLR.x - 0.08f, glLR.y + trophyOffsetY);
			llTrophy.getMatrix().setLocation(glUL.x + 0.08f, glLR.y + trophyOffsetY);
		}
		
		{ // innerBorders (left, right, top and bottom):
			((InnerBorder) innerBorderL).updateLocations(w2h, borderW, false, glUL.x + 0.08f, glUL.y - borderOffsetY, glLR.y + borderOffsetY);
			((InnerBorder) innerBorderR).updateLocations(w2h, borderW, false, glLR.x - 0.08f, glUL.y - borderOffsetY, glLR.y + borderOffsetY);
			((InnerBorder) innerBorderT).updateLocations(w2h, borderW, true, glUL.y - trophyOffsetY, glUL.x + 0.18f, glLR.x - 0.18f);
			((InnerBorder) innerBorderB).updateLocations(w2h, borderW, true, glLR.y + trophyOffsetY, glUL.x + 0.18f, glLR.x - 0.18f);
		}
		
		// Re-enables the atlases, which onTouch disables before wiping them for a post-collection
		// layout.
		if (!glyph.isEnabled()) {
			glyph.postEnableState(true);
		}
		if (!grayGlyph.isEnabled()) {
			grayGlyph.postEnableState(true);
		}
		reconfigurePending = false;
	}

	/**
	 * Today's stamp from the given calendar. It uses the same format that onTouch stores through
	 * collectWinnings, so userCollectedToday can compare the two.
	 */
	public static String getDatestamp(Calendar tPST) {
		return 
			getDatestamp(tPST.get(Calendar.YEAR), tPST.get(Calendar.MONTH), tPST.get(Calendar.DAY_OF_MONTH)); 
	}
	/**
	 * Builds "year-MMDD" with a single dash. MONTH is Calendar's zero-based index, so month index
	 * 2 and date 5 give "-0205" after the year.
	 */
	public static String getDatestamp(int YEAR, int MONTH, int DATE) {
		String stamp = "";
		stamp += YEAR;
		stamp += "-";
		if (MONTH < 10) stamp += "0";
		stamp += MONTH;
		if (DATE < 10) stamp += "0";
		stamp += DATE;
		
		return stamp;
	}
	/**
	 * A missing stamp means nothing has been collected. Otherwise the stamp must equal today's
	 * exactly.
	 */
	public boolean userCollectedToday(Calendar tPST) {
		final String TAKEN = gameSave.getLastCollectionDay();
		if (TAKEN == null) {
			return false;
		}
		return TAKEN.equals(getDatestamp(tPST));
	}
	
	/**
	 * Reads the real time to midnight and makes it the new reference for onDrawFrame's estimate. A
	 * first call, or a reading not above the previous one (same midnight), refreshes the countdown
	 * text and schedules the next sync. A larger reading returns true and leaves the text and the
	 * counter as they are.
	 */
	private boolean clockSync() {
		refTime = System.currentTimeMillis();
		boolean firstCall = (refMTM < 0);
		int prevMTM = refMTM;
		refMTM = DailyTournament.millisToMidnight();
		curMTM = refMTM;
		if (firstCall || prevMTM >= curMTM) {
			// first sync, or still counting down to the same midnight: refresh the countdown
			notifyMillisToMidnight(refMTM);
			// Frames until the next resync, which is about 50 seconds at 60 frames per second.
			itersToClockSync = 3000;
			return false;
		}
		return true;
	}
	
	private void configureCountdownMsg (Textbox tb, String msg, Textbox offsetSource, int x1, int y1, float typePct) {
		
		tb.update(msg + ": 00:00:00", Color.BLACK, Color.WHITE, typePct, x1, y1);
				
		RectF f1 = new RectF(tb.getBounds());

		tb.update(msg + ": ");

		RectF f2 = new RectF(tb.getBounds());
		
		int x4 = x1 - (int) (0.5f + (f1.width() -f2.width())/2.0f);
		tb.move(x4, y1);
				
		offsetSource.update("        ",
				Color.BLACK, Color.WHITE, 0.042f, (int)f1.right - (x1 - x4), y1);
	}
	
	/**
	 * Treating line locations as centers, this centers label plus digits on x. If "msg: 00:00:00"
	 * is 400 wide and "msg: " is 250, the label moves 75 left (spanning x-200 to x+50) and the
	 * countdown is centered at x+125 (its 150-wide digits spanning x+50 to x+200).
	 */
	private void configureCountdownMsgLOT (
		LineOfText txtObj, String msg,
		LineOfText refForScale,
		int x, int y,
		float textHeight) {

		// measure the label with a full-width countdown, off screen
		txtObj.update(msg + ": 00:00:00", textHeight, 10000, 10000);
		
		RectF f1 = new RectF(txtObj.getBboxF());

		txtObj.setText(msg + ": ");

		float labelWidth = new RectF(txtObj.getBboxF()).width();
		
		txtObj.setLocation(x - (int) ((f1.width() - labelWidth) / 2.0f + 0.5f), y);
		
		// the countdown text sits right after the label
		refForScale.update("        ", textHeight, x + (int) (labelWidth / 2.0f + 0.5f), y);
	}
	
	private void clampForm() {
		Rect glb = glyph.getPendingBbox();
		if (glb == null) {
			Tools.logD("glyph.getBbox returned null!");
			return;
		}
		Rect gray_glb = grayGlyph.getPendingBbox();
		if (gray_glb != null) {
			glb.union(gray_glb);
		}
		Tools.logD("Clamping form to " + glb.toString());
		bkgrd.update(glb);
	}

	/**
	 * Visible means present in components. The buttons enter components only when reconfigure
	 * places them, so taps on a button that was not placed are ignored.
	 */
	public boolean isComponentVisible(LayeredRenderer lr) {
		if (lr != null && components.contains(lr))
			return true;
		return false;
	}

	private void drawTB_Bkgrd(Textbox textbox, Canvas canvas) {		
		if (isComponentVisible(textbox)) {
			textbox.drawCanvasContentBkgrd(canvas);
		}
	}
	
	private void drawTB_Text(Textbox textbox, Canvas canvas) {
		if (isComponentVisible(textbox) == false)
			return;
		
		textbox.drawCanvasContentText(canvas);
	}

	/**
	 * All backgrounds are drawn before any text, so no box's background covers another box's text.
	 * Only Textboxes present in components are drawn.
	 */
	public void drawCanvasContent(Canvas canvas) {
		drawTB_Bkgrd(todayHdr, canvas);
		drawTB_Bkgrd(todayVenue, canvas);
		drawTB_Bkgrd(todayLeader, canvas);
		drawTB_Bkgrd(todayUserScore, canvas);
		drawTB_Bkgrd(comeBackInfo1, canvas);
		drawTB_Bkgrd(comeBackInfo2, canvas);
		drawTB_Bkgrd(tourneyEndsLbl, canvas);
		drawTB_Bkgrd(tourneyEndsIn, canvas);
		drawTB_Bkgrd(saturdayMsg, canvas);
		drawTB_Bkgrd(nextTourneyLbl, canvas);
		drawTB_Bkgrd(saturdayInfo1, canvas);
		drawTB_Bkgrd(saturdayInfo2, canvas);
		drawTB_Bkgrd(saturdayInfo3, canvas);
		drawTB_Bkgrd(nextTourneyIn, canvas);
		drawTB_Bkgrd(yesterdayHdr, canvas);
		drawTB_Bkgrd(yesterdayEntrants, canvas);
		drawTB_Bkgrd(yesterdayWinScore, canvas);
		drawTB_Bkgrd(yesterdayUserScore, canvas);
		drawTB_Bkgrd(userXpEarned, canvas);
		drawTB_Text(todayHdr, canvas);
		drawTB_Text(todayVenue, canvas);
		drawTB_Text(todayLeader, canvas);
		drawTB_Text(todayUserScore, canvas);
		drawTB_Text(comeBackInfo1, canvas);
		drawTB_Text(comeBackInfo2, canvas);
		drawTB_Text(tourneyEndsLbl, canvas);
		drawTB_Text(tourneyEndsIn, canvas);
		drawTB_Text(saturdayMsg, canvas);
		drawTB_Text(nextTourneyLbl, canvas);
		drawTB_Text(saturdayInfo1, canvas);
		drawTB_Text(saturdayInfo2, canvas);
		drawTB_Text(saturdayInfo3, canvas);
		drawTB_Text(nextTourneyIn, canvas);
		drawTB_Text(yesterdayHdr, canvas);
		drawTB_Text(yesterdayEntrants, canvas);
		drawTB_Text(yesterdayWinScore, canvas);
		drawTB_Text(yesterdayUserScore, canvas);
		drawTB_Text(userXpEarned, canvas);
	}

	/**
	 * Checks, in order, the enter button, the collect button, then the form area. A tap anywhere
	 * else returns EXIT_CODE_NO_ACTION.
	 */
	public int onTouch(MotionEvent ev) {
		int action = NO_EXIT;
		if (isComponentVisible(enterTourneyBtn)
				&& enterTourneyBtn.getMatrix().getLastBoundsPlacement().contains((int)ev.getX(), (int)ev.getY())) {
			action = EXIT_CODE_TO_TOURNEY;
		} else if (isComponentVisible(collectXpBtn)
				&& collectXpBtn.getMatrix().getLastBoundsPlacement().contains((int)ev.getX(), (int)ev.getY())) {
			Tools.logD("dishing out xp reward to the user...");
			// The claim is stamped with today's datestamp. After the next layout,
			// userCollectedToday is true and the button is replaced by the already-collected
			// notice.
			int xpToClaim = model.getUserEarningsFromYesterday();
			
			Calendar tPST = DailyTournament.getTimePST();
			int YEAR = tPST.get(Calendar.YEAR);
			int MONTH = tPST.get(Calendar.MONTH);
			int DATE = tPST.get(Calendar.DAY_OF_MONTH);
			String datestamp = getDatestamp(YEAR, MONTH, DATE);

			Tools.logD("collecting winnings...");
			gameSave.collectWinnings(datestamp, xpToClaim);
			Tools.logD("collected winnings");
			
			// The atlases are disabled and wiped before the layout is posted. reconfigure
			// re-enables them at its end.
			glyph.blockingDisable(1000L);
			grayGlyph.blockingDisable(1000L);

			glyph.wipe();
			grayGlyph.wipe();
			postReconfigure();
		} else if (masterBounds != null && masterBounds.contains((int)ev.getX(), (int)ev.getY())) {
			// touches inside the form are consumed without leaving it
		} else {
			action = EXIT_CODE_NO_ACTION;
		}
		return action;
	}

	@Override
	public void onDayChange(DailyTournament model) {
		Tools.logD("GLTourneyForm receives day-change notification");
		postReconfigure();
	}

	@Override
	public void onScoresResolved(int topScore, int topTies,
			int entrantsTotal, int userScore, int userReward, int yesterdayDay, long winnerId) {
		postReconfigure();
	}

	/**
	 * Formats the time left as HH:MM:SS into both countdown lines. (mtm + 499) / 1000 rounds, with
	 * exact halves going down: 1500 gives 1 and 1501 gives 2. For 3723400 ms, secs = 3723, giving
	 * 1 h, 2 min, 3 s and the text "01:02:03". Zero or negative input shows 00:00:00, and hours
	 * from 10 up get no leading zero.
	 */
	public void notifyMillisToMidnight(int mtm) {
		if (tourneyEndsInLOT != null || nextTourneyInLOT != null) {
			int secs = 0;
			if (mtm > 0) {
				secs = (mtm + 499) / 1000; // rounded to the nearest second
			}

			int hours = secs / 3600;
			int minutes = (secs - hours * 3600) / 60;
			int seconds = secs % 60;

			String total = "" + seconds;
			total = minutes + ":" + (seconds < 10 ? "0" + total : total);
			total = hours + ":" + (minutes < 10 ? "0" + total : total);
			if (hours < 10) total = "0" + total;
			
			if (tourneyEndsInLOT != null) {
				tourneyEndsInLOT.setText(total);
			}
			if (nextTourneyInLOT != null) {
				nextTourneyInLOT.setText(total);
			}
			// Asks onDrawFrame to post an invalidate for the changed text.
			invalidatePending = true;
		}
	}

	/**
	 * Per-frame work after the base class draws: the one-time forced layout, any pending layout,
	 * the periodic clock resync, the countdown update and the invalidate.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
		if (switchingTourney) {
			return;
		}
		framesSinceConstruction++;
		// The equality test fires once, on the 30th frame, because the counter only grows.
		if (framesSinceConstruction == FRAMES_TILL_INIT_RECONFIGURE) {
			reconfigurePending = true;
		}
		if (reconfigurePending) {
			reconfigure();
		}
		itersToClockSync--;
		if (itersToClockSync == 0) {
			clockSync();
		}
		// Estimates the time left from the last sync instead of reading the clock source every
		// frame.
		long elapsed = System.currentTimeMillis() - refTime;
		int prevMTM = curMTM;
		curMTM = refMTM - (int) elapsed;
		// refresh the countdown whenever a whole second has passed
		if (prevMTM / 1000 > curMTM / 1000) {
			notifyMillisToMidnight(curMTM);
		}
		// Invalidates on the first frame after each layout and after each countdown change.
		if (invalidatePending || invalidates == 0) {
			graphicLayer.postInvalidate();
			invalidates++;
			invalidatePending = false;
		}
	}

	/**
	 * Forwarded only to renderers that own textures. The four trophy copies are built from
	 * smallTrophyRef, which gets the call on their behalf.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		smallTrophyRef.onSurfaceChanged(gl, width, height);
		if (enterTourneyBtn != null) {
			enterTourneyBtn.onSurfaceChanged(gl, width, height);
		}
		if (collectXpBtn != null) {
			collectXpBtn.onSurfaceChanged(gl, width, height);
		}
		if (glyph != null) {
			glyph.onSurfaceChanged(gl, width, height);
		}
		if (glyph2 != null) {
			glyph2.onSurfaceChanged(gl, width, height);
		}
		if (grayGlyph != null) {
			grayGlyph.onSurfaceChanged(gl, width, height);
		}
	}

	/**
	 * Same forwarding as onSurfaceChanged. The trophy copies rely on smallTrophyRef's texture.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		smallTrophyRef.onSurfaceCreated(gl, config);
		if (enterTourneyBtn != null) {
			enterTourneyBtn.onSurfaceCreated(gl, config);
		}
		if (collectXpBtn != null) {
			collectXpBtn.onSurfaceCreated(gl, config);
		}
		if (glyph != null) {
			glyph.onSurfaceCreated(gl, config);
		}
		if (glyph2 != null) {
			glyph2.onSurfaceCreated(gl, config);
		}
		if (grayGlyph != null) {
			grayGlyph.onSurfaceCreated(gl, config);
		}
	}

	/**
	 * A solid rectangle drawn as a four-vertex triangle strip. Each vertex holds 6 floats: x, y,
	 * then four color components.
	 */
	public static class InnerBorder extends BoilerplateGraphic {
		
		public InnerBorder(float w2h, int color, float strokeXw, boolean horizontal, float d, float idx0, float idx1) {
			super(4);
			
			final int vxPerMod = (2 + 3 + 1);
			final int vertices = 4;
			// 4 bytes per float × 6 floats × 4 vertices = 96 bytes, or 24 floats.
			allData = ByteBuffer.allocateDirect(4 * vxPerMod * vertices) // per vertex: xy, rgba
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			
			updateLocations(w2h, strokeXw, horizontal, d, idx0, idx1);
			for (int i = 0; i < vertices; i++) {
				// Channels are divided by 256, so 0xFF gives 0.996. For INNER_BORDER_COLOR this
				// gives red 0.996, green 173/256 ≈ 0.676 and blue 50/256 ≈ 0.195. They are written
				// at offsets 2 to 5 of each vertex, which updateLocations never touches.
				allData.put((i * vxPerMod) + 2, (float) android.graphics.Color.red(color) / 256.0f);
				allData.put((i * vxPerMod) + 2+1, (float) android.graphics.Color.green(color) / 256.0f);
				allData.put((i * vxPerMod) + 2+2, (float) android.graphics.Color.blue(color) / 256.0f);
				allData.put((i * vxPerMod) + 2+3, (float) android.graphics.Color.alpha(color) / 256.0f);
			}
		}
		
		// d is the x of a vertical border or the y of a horizontal one; idx0/idx1 are its extent
		public void updateLocations(float w2h, float strokeXw, boolean horizontal, float d, float idx0, float idx1) {
			// Positions are written at floats 0/1 (upper left), 6/7 (lower left), 12/13 (upper
			// right) and 18/19 (lower right). In that strip order the two triangles cover the
			// rectangle. m and w are the lower and upper ends of the extent.
			float m = Math.min(idx0, idx1);
			float w = Math.max(idx0, idx1);
			// The stroke is a width in GL x units, and multiplying by w2h gives the same on-screen
			// thickness in y units. With w2h 0.5625 and stroke 0.02, sw = 0.01125.
			float sw = w2h * strokeXw;
			float top = sw / 2f + d;
			float left;
			
			// Vertical case: x runs from d - 0.01 to d + 0.01 and y from the lower to the upper
			// extent. For d = -0.92 that is x from -0.93 to -0.91.
			if (horizontal == false) {
				left = d - strokeXw / 2f;
				top = w;
			} else {
				// Horizontal case: x spans the extent, and y is centered on d with thickness sw.
				// For d = 0.9, y runs from 0.894375 to 0.905625.
				left = m;
			}
			allData.put(0, left); allData.put(1, top);
			Tools.logD("inner-border UL " + left + "," + top);
			// m is reused as the bottom y of a horizontal strip.
			if (horizontal) m = top - sw;
			allData.put(6, left); allData.put(7, m);
			Tools.logD("inner-border LL " + left + "," + m);
			float right;
			if (horizontal) {
				right = w;
			} else {
				right = strokeXw + left;
			}
			allData.put(18, right); allData.put(19, m);
			Tools.logD("inner-border LR " + right + "," + m);
			// w is reused as the top y, bringing it back to the top value set above for the
			// upper-right vertex.
			if (horizontal) w = m + sw;
			allData.put(12, right); allData.put(13, w);
			Tools.logD("inner-border UR " + right + "," + w);
		}

		/**
		 * Draws the four vertices as one strip, which makes two triangles.
		 */
		@Override
		protected void draw(GL10 context) {
			GLES20.glDrawArrays(
				        GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}

		@Override
		protected void reactToNewShift() {
		}
	}
}
