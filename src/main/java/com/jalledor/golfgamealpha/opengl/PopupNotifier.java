package com.jalledor.golfgamealpha.opengl;

import android.content.Context;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;
import com.jalledor.golfgamealpha.utility.NonMonoLineOfText;
import com.jalledor.golfgamealpha.utility.WordWrap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A manager which sequences popups, stacking them in an orderly fashion
 * on subsequent rows. Add pups to this manager, then draw away.
 *
 */

public class PopupNotifier extends LayeredRenderer {
	public final static int MIN_LINE_WIDTH = 4;
	public final static int MAX_LINE_WIDTH = 11;
	public final static float OPT_LINE_WIDTH = 7.5f;
	/**
	 * Speeds are in inches per second and are converted to GL units in the constructor: swoop
	 * horizontally, melt vertically.
	 */
	public final static float SWOOP_SPEED_IPS = 2.0f;
	public final static float MELT_SPEED_IPS = 0.3f;
	public final static float PAUSE_TIME_S = 1.5f;
	public final static float MELT_TIME_S = 3.0f;
	protected float rAlignGL, yStartBottomGL;
	protected float swoopSpeedGLPS, meltSpeedGLPS;
	protected Queue<PopupNotification> pendingPups;
	protected List<DynamicPup> activePups;
	protected List<TextAtlas> fadedAtlases;
	
	public PopupNotifier( Context ctxt_, float rAlignGL_, float yStartBottomGL_) {
		super(100000f);
		rAlignGL = rAlignGL_;
		yStartBottomGL = yStartBottomGL_;
		
		DisplayProfile dp = DisplayProfile.get();
		swoopSpeedGLPS = dp.inchWidth2GL(SWOOP_SPEED_IPS);
		meltSpeedGLPS = dp.inchHeight2GL(MELT_SPEED_IPS);
		pendingPups = new ArrayDeque<PopupNotification>();
		activePups = new ArrayList<DynamicPup>();
		
		// ordered from fully opaque down to the most faded
		fadedAtlases = new ArrayList<TextAtlas>();
		// getAtlas indexes into this list in this order: index 0 is fully opaque and index 9 is
		// the 10% atlas.
		fadedAtlases.add( new TextAtlas(ctxt_,
				R.drawable.roboto_atlas, dp.getPixelWidth(), dp.getPixelHeight(), 
				NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO));
		fadedAtlases.add( new TextAtlas(ctxt_,
				R.drawable.roboto_atlas_90, dp.getPixelWidth(), dp.getPixelHeight(), 
				NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO));
		fadedAtlases.add( new TextAtlas(ctxt_,
				R.drawable.roboto_atlas_80, dp.getPixelWidth(), dp.getPixelHeight(), 
				NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO));
		fadedAtlases.add( new TextAtlas(ctxt_,
				R.drawable.roboto_atlas_70, dp.getPixelWidth(), dp.getPixelHeight(), 
				NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO));
		fadedAtlases.add( new TextAtlas(ctxt_,
				R.drawable.roboto_atlas_60, dp.getPixelWidth(), dp.getPixelHeight(), 
				NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO));
		fadedAtlases.add( new TextAtlas(ctxt_,
				R.drawable.roboto_atlas_50, dp.getPixelWidth(), dp.getPixelHeight(), 
				NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO));
		fadedAtlases.add( new TextAtlas(ctxt_,
				R.drawable.roboto_atlas_40, dp.getPixelWidth(), dp.getPixelHeight(), 
				NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO));
		fadedAtlases.add( new TextAtlas(ctxt_,
				R.drawable.roboto_atlas_30, dp.getPixelWidth(), dp.getPixelHeight(), 
				NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO));
		fadedAtlases.add( new TextAtlas(ctxt_,
				R.drawable.roboto_atlas_20, dp.getPixelWidth(), dp.getPixelHeight(), 
				NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO));
		fadedAtlases.add( new TextAtlas(ctxt_,
				R.drawable.roboto_atlas_10, dp.getPixelWidth(), dp.getPixelHeight(), 
				NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO));
		
		for( TextAtlas tx: fadedAtlases ) tx.setDoBlending(true);
	}
	
	// picks the atlas whose fade level is nearest to the given alpha (0..1)
	public TextAtlas getAtlas( float alphaPct_) {
		alphaPct_ = Math.min(1f, Math.max(0f,  alphaPct_));
		// For example, alpha 1 gives index 0 and alpha 0.5 gives index 5. Any alpha below 0.15,
		// including 0, stays on the 10% atlas.
		int qAlpha = Math.max(0, Math.round(alphaPct_ * 10f) - 1);
		return fadedAtlases.get(9 - qAlpha);
	}
	/**
	 * align a popup at the starting position and queue it for display
	 * @param newPup_
	 */
	public void addPup( PopupNotification newPup_)
	{
		// Pending pups are parked at the start row just past the right edge (GL x 1), so their
		// backgrTopGL is already valid for the start check in preDrawWork.
		newPup_.glAlignBottom(yStartBottomGL);
		newPup_.glAlignLeft(1.01f);
		pendingPups.add(newPup_);
	}
	
	public void addPup( List<String> lines )
	{
		addPup( new PopupNotification(lines) );
	}
	
	public void addPup( String lines_ )
	{
		WordWrap ww = new WordWrap(lines_, MIN_LINE_WIDTH, MAX_LINE_WIDTH);
		addPup(ww.wrap());
	}

	/**
	 * Lines are detached from the atlases first, because dropping the pups alone would leave their
	 * text in the atlases.
	 */
	public void clear() {
		//need to ensure we're not holding
		// references to gl rendering objects
		for( DynamicPup dp: activePups) dp.setAtlas(null);
		activePups.clear();
		pendingPups.clear();
	}
	
	/*
	 * This does all the work of animating the pups, which is just kinda convenient this way
	 */
	protected void preDrawWork() {
		// we need a current time
		//  we can use any function which is in units of millis
		//we'll use fluxcap for consistency
		long millis = FluxCapacitor.currentTimeMillis();
		
		//animate every active pup
		for( int x=activePups.size()-1; x>=0; --x) {
			// Walking backwards lets remove(x) run without skipping the next pup.
			DynamicPup p = activePups.get(x);
			PopupNotification pup_ = p.pup;
			int dt_ms = (int)(millis - p.birthMillis);
			float elapsedTimePopup = (float)dt_ms/1000f;
			
			float pupRightAlign, pupBottomAlign;
			float alphaPct = 1f;
			if( p.state == 0 ) {
				// pop starts out just off the right edge and swoops in
				// we can't clamp the swoop, since we have to animate properly from the
				//   moment we popped in in order to get proper timing
				pupRightAlign = 1.01f - elapsedTimePopup*swoopSpeedGLPS + (p.pup.backgrRightGL - p.pup.backgrLeftGL);
				// The right edge starts at 1.01 plus the box width and moves left from birth time.
				// For example, with width 0.4, speed 1.0 GL/s and rAlignGL 0.9, it starts at 1.41
				// and settles after 0.51 s. The clamp below stops any overshoot.
				if( pupRightAlign <= rAlignGL ) {
					p.state = 1;
					p.pauseStartAt = millis;
				}
				pupRightAlign = Math.max(rAlignGL, pupRightAlign);
				pupBottomAlign = yStartBottomGL;
			} else if( p.state == 1 ) {
				if( (int)(millis - p.pauseStartAt)/1000f > PAUSE_TIME_S) {
					p.state = 2;
					p.meltStartAt = millis;
				}
				pupRightAlign = rAlignGL;
				pupBottomAlign = yStartBottomGL;
			} else { // state must be 2
				// The melt lasts MELT_TIME_S while the box rises at MELT_SPEED_IPS and alpha falls
				// linearly. That is 0.9 inch of rise in total, with alpha at 0.5 after 1.5 s.
				float meltTimeS = (float)(int)(millis - p.meltStartAt)/1000f;
				if( meltTimeS >= MELT_TIME_S) {
					// must discard this one
					p.setAtlas(null);
					activePups.remove(x);
					continue;
				}
				pupRightAlign = rAlignGL;
				pupBottomAlign = yStartBottomGL + meltSpeedGLPS*meltTimeS; 
				alphaPct = 1f - meltTimeS/MELT_TIME_S;
			}
			//alphaPct delivers another dimension of animation - fade out over the last time period
			p.pup.setAlphaPct(alphaPct);
			p.setAtlas(getAtlas(alphaPct));
			
			p.pup.glAlignRight(pupRightAlign);
			p.pup.glAlignBottom(pupBottomAlign);
		}

		// if a pop is pending and the newest active pup has risen above its top, make it active
		if( !pendingPups.isEmpty()) {
			// The pending pup was aligned to the start row in addPup, so its top is where it will
			// appear. At most one pup starts per frame, and only once the newest has risen clear
			// of that top.
			float popTop = pendingPups.peek().backgrTopGL;
			boolean okToStart = activePups.isEmpty();
			if( !okToStart ) {
				// activePups.get(0) is the most recently started pup
				okToStart = activePups.get(0).pup.backgrBottomGL > popTop;
			}
			if( okToStart ) {
				DynamicPup thisPop = new DynamicPup(pendingPups.poll(), millis);
				thisPop.setAtlas(getAtlas(1f));
				// The pup's program is built on first activation, from within onDrawFrame where GL
				// calls are made.
				if( !thisPop.pup.isInited() ) thisPop.pup.onSurfaceCreated(null, null);
				// Index 0 always holds the newest pup, which the start check above reads.
				activePups.add(0, thisPop);
			}
		}
	}
	
	@Override
	public void onDrawFrame(GL10 unused) {
		preDrawWork();
		// Backgrounds are drawn before the atlases, so the text lands on top of its box.
		for( DynamicPup p: activePups) p.pup.onDrawFrame(unused);
		for( TextAtlas ta: fadedAtlases) ta.onDrawFrame(unused);
	}

	@Override
	public void onIndexChange(int newIndex_) {
		for( TextAtlas ta: fadedAtlases) ta.onIndexChange(newIndex_);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		for( TextAtlas ta: fadedAtlases) ta.onSurfaceChanged(unused, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		for( TextAtlas ta: fadedAtlases) ta.onSurfaceCreated(unused, config);
	}

	//internal helper class to keep track of each popup's animation state
	protected static class DynamicPup {
		public PopupNotification pup;
		public long birthMillis;
		//we need to keep track of state to know what to do next frame
		//state = 0, enter
		//        1, stable - waiting to complete stable period
		//        2, melt - rate of removal is linear wrt time
		public int state;
		//remember the atlas for the runtime animation
		//we init to null so the first setter will simply install the next atl as our own
		public TextAtlas curAtlas;
		public long meltStartAt, pauseStartAt;
		public DynamicPup( PopupNotification pup_, long startTimeMillis_) {
			pup = pup_;
			birthMillis = startTimeMillis_;
			state = 0;
			curAtlas = null;
		}
		/**
		 * Moves each line from the old atlas to the new one, and null only detaches. The identity
		 * check keeps the per-frame call from re-posting lines when the fade level is unchanged.
		 */
		public void setAtlas( TextAtlas newAtl_ ) {
			// nothing to do if the atlas is unchanged
			if( newAtl_ == curAtlas) return;
			for( TextAtlas.LineOfText lot: pup.getLOTs()) {
				if( curAtlas != null ) curAtlas.postRemoveLine(lot);
				if( newAtl_ != null )newAtl_.postAddLine(lot);
			}
			curAtlas = newAtl_;
		}
	}
}
