/*
 * Drives the whole app from one activity. It signs the player in to Play Games, silently first and
 * then with a visible prompt, and checks a minimum-version number read from a leaderboard name. It
 * loads the cloud or on-device save, then builds the map, GL layers and buttons once three
 * asynchronous readiness signals have arrived. The map callback, the graphic layer's first layout
 * and the save load each report through mapAndGraphicsAndGameLoadInitCallback, which finishes
 * setup only when all three flags are set. After that the activity alternates between browse mode,
 * where markers and a spinner select and zoom to a course, and playing mode, where a GolfRound
 * runs; gameState, gameSave and the static gameplay object carry state between these paths.
 */
package com.jalledor.golfgamealpha;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.jalledor.golfgamealpha.environment.SoundManager;
import com.jalledor.golfgamealpha.information.DailyTournament;
import com.jalledor.golfgamealpha.information.EnterTourneyAlert;
import com.jalledor.golfgamealpha.information.HelpDialogChain;
import com.jalledor.golfgamealpha.information.MultiLineSnippet;
import com.jalledor.golfgamealpha.information.ReviewAlert;
import com.jalledor.golfgamealpha.information.SavedRoundAlert;
import com.jalledor.golfgamealpha.information.ScorecardAlert;
import com.jalledor.golfgamealpha.information.UpdateAlert;
import com.jalledor.golfgamealpha.opengl.DisplayProfile;
import com.jalledor.golfgamealpha.opengl.DissolvingNotification;
import com.jalledor.golfgamealpha.opengl.GLBallAnimator;
import com.jalledor.golfgamealpha.opengl.GLCourseSpinner;
import com.jalledor.golfgamealpha.opengl.GLFadingTree;
import com.jalledor.golfgamealpha.opengl.GLLoadScreen;
import com.jalledor.golfgamealpha.opengl.GLUserSwing;
import com.jalledor.golfgamealpha.opengl.HelpButton;
import com.jalledor.golfgamealpha.opengl.ShotFeedback;
import com.jalledor.golfgamealpha.opengl.SignInButton;
import com.jalledor.golfgamealpha.opengl.StatsButton;
import com.jalledor.golfgamealpha.opengl.TextureHelper;
import com.jalledor.golfgamealpha.opengl.TourneyButton;
import com.jalledor.golfgamealpha.opengl.TransparentGLSurfaceView;
import com.jalledor.golfgamealpha.opengl.WindGraphics;
import com.jalledor.golfgamealpha.utility.CourseEditor;
import com.jalledor.golfgamealpha.utility.CourseInfo;
import com.jalledor.golfgamealpha.utility.DispRange;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;
import com.jalledor.golfgamealpha.utility.GameSave;
import com.jalledor.golfgamealpha.utility.Gameplay;
import com.jalledor.golfgamealpha.utility.RoundLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main 'workhorse' class.  Handles everything from initialization to
 * Google Play login to navigation UI elements to actual golf gameplay.
 */
public class MainActivity extends Activity implements
		GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback,
		GoogleMap.OnMarkerClickListener, AdapterView.OnItemSelectedListener,
		GameSave.OnLoadListener, SavedRoundAlert.SAR_Callbacks,
		EnterTourneyAlert.ETA_Callbacks, UpdateAlert.UA_Callbacks,
		ReviewAlert.ReviewPrompt_Callbacks,
		ResultCallback<Leaderboards.LeaderboardMetadataResult> {
	/**
	 * Upper bound on the zoom stored as the camera position to return to after a course is
	 * deselected; selectCourse clamps any higher zoom down to this value.
	 */
	public static final float MAX_PRE_MARKER_CLICK_ZOOM = 7f;
	/**
	 * Request code given to startActivityForResult by signInLoudly and matched in onActivityResult
	 * to route the result to handleSignInResult.
	 */
	public static final int RC_SIGN_IN = 9371107;
	public static final int RC_GAMES_LITE_SCOPE = 9371108;

	/**
	 * Start-up camera positions; the completed init picks GBR when nextDouble is above 0.8, about
	 * one time in five, and MURRICA otherwise.
	 */
	public static final CameraPosition MURRICA = new CameraPosition(new LatLng(
			38.78, -95.5), 2.7f, 0, 0), GBR = new CameraPosition(new LatLng(
			50.6, -4.3), 3.5f, 0, 0);
	/**
	 * Codes passed to mapAndGraphicsAndGameLoadInitCallback, one per asynchronous readiness
	 * signal; any other value is ignored there.
	 */
	public static final int CB_CODE_MAP_INIT = 0, CB_CODE_GRAPHICS_INIT = 1,
			CB_CODE_GAME_LOAD_INIT = 2;
	/**
	 * Preferred marker icon width, passed with ICON_WIDTH_RNG to
	 * DisplayProfile.constrainedWidthInches in startNavMode before being turned into pixels.
	 */
	public static final float ICON_WIDTH_INCHES = 0.23f;
	public static final DispRange ICON_WIDTH_RNG = new DispRange()
			.setPctRange(0.06f, 0.11f);
	/**
	 * Written by every lifecycle override with its own name and the FluxCapacitor time, so other
	 * code can see the latest lifecycle step.
	 */
	public static String lastLifecycleMethod = null;
	public static long lastLifecycleCall = 0;
	/**
	 * Static, so the sign-in state, account, gamertag and open snapshot it holds are shared across
	 * activity instances; onCreate replaces it with a fresh Gameplay.
	 */
	public static Gameplay gameplay;
	public static HelpDialogChain sInGameTutorial = null, sBrowseTutorial = null;
	private static Typeface brownBagTypeface, rationalIntegerTypeface;
	public static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
	/**
	 * Values of gameState: INIT until startNavMode first runs, BROWSING while the marker map is
	 * shown, PLAYING from startRound until back returns to browse. onStart compares against the
	 * literals -1 and 0.
	 */
	public static final int GAME_STATE_INIT = -1, GAME_STATE_BROWSING = 0,
			GAME_STATE_PLAYING = 1;
	/**
	 * Average of the display's x and y DPI, set in startGame and -1 before that; displayWidth and
	 * displayHeight come from the graphic layer's measured size once init completes.
	 */
	public static float displayDPI = -1;
	public static int displayHeight, displayWidth;

	public LatLng tee1Coords = new LatLng(35.188944, -79.461921), targ1Coords = new LatLng(
			35.190784, -79.46237);
	public Projection initProj;
	public Point ballProj = null;
	public GolfRound golfRound = null;
	private DailyTournament.TourneyThread tourneyThread;
	/**
	 * Cap on how many conflict-resolution results _gameLoadPhase3 hands back to _processSnapDOC
	 * before giving up and using the fallback load.
	 */
	public static int MAX_CONFLICT_RESOLUTION_ATTEMPTS = 8;
	/**
	 * Set just before an automatic loud sign-in so the next onResume skips one silent sign-in;
	 * both onStart and onResume clear it.
	 */
	protected boolean blockSilentSignIn;
	Marker selectedMarker;
	CourseInfo selectedCourse;
	/**
	 * Captured when a course is first selected from the unselected state; non-null means a course
	 * view is active and back or 'Select Course' may return to this view.
	 */
	CameraPosition preMarkerClickCamPos = null;
	ExecutorService cachedPool;
	private GameSave gameSave = null;

	private StatsButton statsButton;
	private GoogleSignInAccount mGoogleAccount;
	private SignInButton signInButton;
	private TourneyButton tourneyButton;
	private GoogleSignInClient mGoogleSignInClient;
	private FirebaseAuth mAuth;
	private int gameState;
	private MapView mapView = null;
	private GoogleMap map;
	private TransparentGLSurfaceView glLayer;
	private WindGraphics wg;
	private GLLoadScreen loadScreen;
	private Spinner clubSelector, courseSelector;
	private RelativeLayout csDiv = null;
	private Course.CourseDrawerThread courseDrawerThread;
	private CameraManager camManager;
	private GraphicLayer graphicLayer;
	private Bundle savedInstanceState;
	private SwappableOnTouchListener.BrowseModeUI touchListenerForBrowse = null;
	private SwappableOnTouchListener.TourneyDialogUI touchListenerForTourneyForm;
	/**
	 * Readiness flags for the three init signals; startGame clears them and
	 * mapAndGraphicsAndGameLoadInitCallback sets them.
	 */
	private boolean mapLoaded, graphicLayerLoaded, gameLoaded;

	ArrayList<String> courseNames; // used to populate the course selector
	/**
	 * Keyed by course name in file order (LinkedHashMap); marker titles are course names, so
	 * courses.get(marker.getTitle()) maps a marker back to its course.
	 */
	Map<String, CourseInfo> courses;
	List<Marker> courseMarkers;
	/**
	 * Both directions of the marker/course link, rebuilt together with courseMarkers on every
	 * startNavMode call.
	 */
	Map<Marker, CourseInfo> marker2CI;
	Map<CourseInfo, Marker> CI2Marker;
	private GLCourseSpinner glCourseSelector; // takes the place of the course spinner

	// for Google Play Games Services:
	//
	private SharedPreferences sPrefs = null;
	private HelpButton browseHelpButton;
	/**
	 * savingGame gates the call to nukeEverything in onDestroy; zombie is set once onDestroy has
	 * released everything.
	 */
	private boolean savingGame = false, zombie = false;
	private Object graphicLoadInitLock = new Object();

	/**
	 * Runs on the UI thread on each global layout of the graphic layer until init completes and
	 * removes it; repeated calls only set the graphics flag again.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Tools.logW("[" + System.currentTimeMillis()
					+ "] layoutListener should be ready now");
			mapAndGraphicsAndGameLoadInitCallback(CB_CODE_GRAPHICS_INIT);
		}
	};

	/**
	 * @return the Gameplay object.  It's responsible for tracking all the stuff you
	 *          might need to know about the user's current game state.
	 */
	public Gameplay getGameplay() {
		return gameplay;
	}

	public GoogleSignInAccount getGoogleAccount() {
		return mGoogleAccount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lastLifecycleMethod = "onCreate";
		lastLifecycleCall = FluxCapacitor.currentTimeMillis();

		Tools.logD("[LC] onCreate");

		// Only lightweight setup happens here, and failures are only logged; views, map and GL
		// layers are built in startGame, which onStart calls while gameState is still INIT.
		try {

			GoogleSignInOptions gso = new GoogleSignInOptions.Builder().build();
			mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
			Tools.logW("built GSI client " + mGoogleSignInClient);

			this.savedInstanceState = savedInstanceState;

			gameState = GAME_STATE_INIT;

			// Shared pool for the course drawer, tournament thread, delayed UI posts and round
			// work; onDestroy shuts it down.
			cachedPool = Executors.newCachedThreadPool();
			gameplay = new Gameplay();

		} catch (Exception e) {
			Tools.logW("onCreate failed: " + e.getMessage());
		}

		mAuth = FirebaseAuth.getInstance();

	}

	public void startGame() {

		// Clearing the done flag and the three readiness flags restarts the init handshake, so
		// full setup runs again once the map, layout and save signals all arrive.
		_initCallbacksDone = false;
		graphicLayerLoaded = mapLoaded = gameLoaded = false;

		TextureHelper.TextureCache.dtor();

		Tools.showHeapSize("setting content view");
		setContentView(R.layout.activity_main); /* corresponds to a UI-layout XML file */

		Tools.showHeapSize("finding map view");

		this.mapView = (MapView) findViewById(R.id.map_view);
		Tools.showHeapSize("calling mapView.onCreate");
		// The MapView gets the saved bundle before getMapAsync; later lifecycle calls are
		// forwarded to it from onResume, onPause, onDestroy and onLowMemory.
		this.mapView.onCreate(this.savedInstanceState);
		Tools.logD("getting Display instance");
		Display d = getWindowManager().getDefaultDisplay();

		Point p = new Point();
		d.getSize(p);

		Tools.logD("getting display metrics");
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For example xdpi 400 and ydpi 420 give displayDPI 410.
		displayDPI = (metrics.xdpi + metrics.ydpi) / 2f;

		Tools.logD("display DPI calculated as " + displayDPI);

		Tools.showHeapSize("finding graphicLayer");
		this.graphicLayer = (GraphicLayer) findViewById(R.id.graphic_layer);
		graphicLayer.link(this);

		ViewTreeObserver vto = graphicLayer.getViewTreeObserver();
		// A dead tree observer will deliver no layout callback, so the graphics flag is set
		// directly to keep the three-way handshake completable.
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(this.layoutListener);
		} else {
			Tools.logD("ViewTreeObserver is NOT alive!?!?!?");
			graphicLayerLoaded = true;
		}

		Tools.logD("[" + System.currentTimeMillis() + "] getting map...");
		// onMapReady arrives later and reports CB_CODE_MAP_INIT through the UI-thread post.
		this.mapView.getMapAsync(this);

		this.glLayer = new TransparentGLSurfaceView(this);
		Tools.logD("constructed a TransparentGLSurfaceView");
		// Draw class 2 here; startNavMode switches to 1, onCameraReadyForRound to 0, and
		// launchRound sets 2 again.
		glLayer.getRenderer().setDrawClass(2);
		Tools.logD("set draw class");
		loadScreen = new GLLoadScreen(this);

		Tools.logD("constructed a GLLoadScreen");

		// repeat this three-layer workflow for add/remove on the graphicsLayer?
		loadScreen.addToSurface(glLayer);

		Tools.logD("added glLayer to loadScreen");

		graphicLayer.swingImpl = new GLUserSwing(graphicLayer);

		Tools.logD("constructed a GLUserSwing");

		// The GL surface is added as a child of the MapView, after the map's own views, so it
		// draws over the map.
		mapView.addView(glLayer);

		Tools.logD("added glLayer to mapView");

		// TODO: eventually replace the following with the "shuffle-board"
		this.clubSelector = (Spinner) findViewById(R.id.club_select);
		// The platform spinners stay invisible; glCourseSelector is the drawn control and is
		// linked to courseSelector through setActualSpinner.
		clubSelector.setVisibility(View.INVISIBLE);

		Tools.logD("constructed the clubSelector");

		this.courseSelector = (Spinner) findViewById(R.id.course_select);
		this.courseSelector.setVisibility(View.INVISIBLE);
		setCourseSelectorVis(View.INVISIBLE);

		// TODO: turn this into a resizable div with a highlight colors (like a
		// AlertDialog)... and consider turning the 'cancel' option into a
		// voice-command
		this.csDiv = (RelativeLayout) findViewById(R.id.course_menu_div);
		this.csDiv.setAlpha(0f);

		Tools.logD("constructed the courseSelector");

		Tests.testBounce();

		/*******************************************************************
		 * Some test code for day-of-week functionality:
		 */

		Tools.logD("PST time: " + DailyTournament.getTimePST().toString());

		Tools.logD("completed tourneys since version start: "
				+ DailyTournament.getCompletedTourneyDaysSinceVersionStart());
	}

	/**
	 * Lazily fetches this activity's private preferences; getDeviceInt and setDeviceInt use them
	 * for sign-in attempt counts, update denials and the backend version.
	 */
	private SharedPreferences _getPrefs() {
		if (sPrefs == null) {
			sPrefs = getPreferences(Context.MODE_PRIVATE);
		}
		return sPrefs;
	}

	public int getDeviceInt(String key, int defaultVal) {
		return _getPrefs().getInt(key, defaultVal);
	}

	public void setDeviceInt(String key, int val) {
		SharedPreferences.Editor ed = _getPrefs().edit();
		ed.putInt(key, val);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a following getDeviceInt sees the new value.
		ed.apply();
	}

	@Override
	public void onMapReady(GoogleMap gm) {

		// Keeps the map, switches to satellite tiles, shares it with the graphic layer and
		// installs MultiLineSnippet as info window adapter, through which zoomToCourse's
		// newline-separated snippets are shown; then reports the map signal.
		this.map = gm;
		this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		graphicLayer.setMap(this.map);
		this.map.setInfoWindowAdapter(new MultiLineSnippet(this));

		postMapAndGraphicsAndGameLoadInitCallback(CB_CODE_MAP_INIT);
		Tools.logD("[" + System.currentTimeMillis() + "] got map");
	}

	// TODO: change this string scraping to
	// Integer.valueOf(metadata.getBackgrondImageUri)
	@Override
	public void onResult(Leaderboards.LeaderboardMetadataResult r) {
		/*
		 * the backend's minimum version is encoded at the end of the first
		 * leaderboard's display name, after a "v"
		 */

		LeaderboardBuffer lb = r.getLeaderboards();
		// Takes the number after the first 'v' in the first leaderboard's display name: a name
		// ending in 'v32' yields 32, and since 31 < 32 the update prompt is shown; 31 or less goes
		// straight to reEntrantOnGameLoad.
		Leaderboard l = lb.get(0);
		String s = l.getDisplayName();
		int pos = s.indexOf("v");
		String numStr = s.substring(pos + 1);

		int backendMinV = Integer.parseInt(numStr);

		Tools.logD("backend version: " + backendMinV);
		Tools.logD("frontend version: " + 31);

		// The buffer is released once the name has been read, before either branch runs.
		lb.release();

		if (31 < backendMinV) {
			gameplay.setState(Gameplay.STATE_NEED_UPDATE);
			UpdateAlert.doUpdateAlert(this, this); /*
													 * Asks the user if they
													 * want to update.
													 * PositiveButton calls
													 * updateAlertYes;
													 * NegativeButton calls
													 * updateAlertNo
													 */
		} else {
			/* jump straight to loading the game-save: */
			reEntrantOnGameLoad();
		}
	}

	@Override
	public void updateAlertNo() {

		// Counts one more refusal; checkForUpdate stops prompting once this reaches 2 for the same
		// backend version. Play then continues offline with GameSave(30, 30) and the save signal
		// is posted.
		int nDenials = getDeviceInt("updateDenials", 0);
		setDeviceInt("updateDenials", nDenials + 1);

		gameplay.setState(Gameplay.STATE_OFFLINE);
		gameSave = new GameSave(30, 30);
		postMapAndGraphicsAndGameLoadInitCallback(CB_CODE_GAME_LOAD_INIT);

	}

	public void goToPlayStore() {
		final String appPackageName = getPackageName();
		Tools.logD("attempting to update " + appPackageName
				+ " from the play store...");
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			Tools.logD("The market:// link didn't work :(");
		}
	}

	@Override
	public void updateAlertYes() {
		// The activity finishes right after starting the store intent, whether or not an update
		// follows.
		goToPlayStore();
		finish();
		return;
	}

	public void reEntrantOnGameLoad() {
		// A pending update replaces the save with GameSave(30, 30), and with no save at all a
		// default one is created. The save signal is posted only while gameState is INIT, so later
		// calls just refresh gameSave.
		if (gameplay.getState() == Gameplay.STATE_NEED_UPDATE) {
			gameSave = new GameSave(30, 30);
		}

		if (gameSave == null) {
			gameSave = new GameSave();
		}

		if (gameSave.getRoundStatus() != null) {
			Tools.logD("loaded a GameSave where the user was playing at "
					+ gameSave.getRoundStatus().courseName);
		}

		if (gameState == GAME_STATE_INIT) { // if entered from startGame only...
			postMapAndGraphicsAndGameLoadInitCallback(CB_CODE_GAME_LOAD_INIT);
		}

	}

	@Override
	public void onGameLoad(boolean success) {
		Tools.logD("game-load callback. success = " + success);
		/*
		 * this code is for processing after the load:
		 *  1) check minimum frontend version (aka "client") 2) run
		 * reEntrantOnGameLoad to set game-save and check round status
		 */

		/* If we're offline, skip the update-check and go straight to loading: */
		if (gameplay.getState() == Gameplay.STATE_SIGNED_IN) {
			gameplay.initiateUpdateCheck(this);
			/* ^causes a callback to MainActivity to be instigated */
		} else {
			this.gameSave = new GameSave(30, 30);
			reEntrantOnGameLoad();
		}
	}

	public void postMapAndGraphicsAndGameLoadInitCallback(final int cbCode) {
		// Posts to the UI thread so flag updates and the final setup, which touch views and the
		// map, run on one thread whichever thread reported.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mapAndGraphicsAndGameLoadInitCallback(cbCode);
				return;
			}
		});
	}

	private boolean _initCallbacksDone = false;

	/**
	 * Initialization callbacks: GameSaveLoad executes async, and needs to be
	 * synchronized with layout changes (necessary for graphic initialization).
	 */
	public void mapAndGraphicsAndGameLoadInitCallback(int cbCode) {
		/*
		 * The worst thing that could happen is for the flags to be set to false
		 * after the evaluations in the if-statement, but before the calls to
		 * the finalization methods, thus resulting in no callback
		 */
		if (_initCallbacksDone) {
			// Once setup is done only a later game-load signal matters: it hands the new gameSave
			// to the browse and tournament touch listeners; map and layout signals are dropped.
			if (cbCode == CB_CODE_GAME_LOAD_INIT) {
				if (touchListenerForBrowse != null) {
					touchListenerForBrowse.setGameSave(gameSave);
				}
				if (touchListenerForTourneyForm != null) {
					touchListenerForTourneyForm.setGameSave(gameSave);
				}
			}
			return;
		}
		Tools.logW("init CB code: " + cbCode);
		// Each code sets its own flag, so signals may arrive in any order and repeats are
		// harmless. Example: map, then game load, then layout; setup runs on the layout call.
		if (cbCode == CB_CODE_MAP_INIT) {
			mapLoaded = true;
		} else if (cbCode == CB_CODE_GRAPHICS_INIT) {
			graphicLayerLoaded = true;
		} else if (cbCode == CB_CODE_GAME_LOAD_INIT) {
			gameLoaded = true;
			Tools.logD("player num rounds = " + gameSave.getTotalRoundsPlayed()
					+ ", avg = " + gameSave.getAverageScore());
		} else {
			return;
		}

		Tools.logW("INIT STATUS " + mapLoaded + " " + graphicLayerLoaded + " "
				+ gameLoaded);
		// Setup needs all three: the map for markers and camera, the laid-out graphic layer for
		// its size, and gameSave for the browse listener and played-course icons.
		if (mapLoaded && graphicLayerLoaded && gameLoaded) {
			Tools.logW("the last init-related CB code was " + cbCode);

			// the layout listener is no longer needed once everything is loaded
			graphicLayer.getViewTreeObserver().removeOnGlobalLayoutListener(
					this.layoutListener);

			Tools.logD("[" + System.currentTimeMillis()
					+ "] loading sound files...");
			SoundManager.init(this);

			Tools.logD("[" + System.currentTimeMillis()
					+ "] sound files loaded");

			// Screen dimensions are read from the graphic layer after layout, which is why its
			// layout signal is awaited; DisplayProfile and every GL widget below are sized from
			// them.
			displayWidth = graphicLayer.getWidth();
			displayHeight = graphicLayer.getHeight();

			Tools.logW("reported dimensions from graphicLayer: " + displayWidth
					+ "x" + displayHeight);
			DisplayProfile.init(this, displayWidth, displayHeight);

			wg = new WindGraphics(this, glLayer, displayWidth, displayHeight);

			wg.setVisible(true);

			graphicLayer.setWindGraphics(wg);

			// wg is attached to the graphic layer before initGLcontent and gets the layer as its
			// canvas context right after.
			graphicLayer.initGLcontent();

			wg.setCanvasCtxt(graphicLayer); /* graphicLayer as wg's canvasCtxt */

			CameraManager.HeadingNotifier.addListener(wg);
			// believe it or not this might actually need to be invoked on
			// map-display change (map-shade, etc)

			graphicLayer.setShotFeedback(new ShotFeedback(this));

			glLayer.postAddDelegateRenderer(graphicLayer.getShotFeedback());

			DissolvingNotification.OB_Notification.getInst(this, displayWidth, displayHeight)
					.addToSurface(glLayer);

			// Buttons and the drawn course selector become delegate renderers of the GL surface;
			// the help button is given draw class 1, the class startNavMode sets for browsing.
			this.statsButton = new StatsButton(this, displayWidth, displayHeight);
			this.signInButton = new SignInButton(this, displayWidth,
					displayHeight);
			this.tourneyButton = new TourneyButton(this, displayWidth, displayHeight);
			glCourseSelector = GLCourseSpinner.fromDefaultPlacement(this);
			glCourseSelector.setText("Select Course"); // TODO: migrate to
														// CharSequence ASAP
			glCourseSelector.setActualSpinner(courseSelector);

			glLayer.postAddDelegateRenderer(this.statsButton);
			glLayer.postAddDelegateRenderer(this.signInButton);
			glLayer.postAddDelegateRenderer(this.tourneyButton);
			glLayer.postAddDelegateRenderer(glCourseSelector);

			this.browseHelpButton = new HelpButton(this, displayWidth,
					displayHeight);
			browseHelpButton.setDrawClass(1);

			glLayer.postAddDelegateRenderer(browseHelpButton);

			
			// The browse listener needs gameSave, so it can only be created here;
			// updateUIforSignInState does nothing until it exists.
			touchListenerForBrowse = new SwappableOnTouchListener.BrowseModeUI(this, this,
					graphicLayer, gameSave);
			touchListenerForBrowse.setHelpButton(browseHelpButton);
			
			updateUIforSignInState();

			// TODO: add a "shotFeedback.updateAttributes" thing to
			// wg.updateAttributes (?)
			CameraPosition cp = MURRICA;
			// nextDouble is in [0, 1), so values above 0.8 pick GBR about one time in five.
			if (new Random().nextDouble() > 0.8) {
				cp = GBR;
			}

			this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
			startNavMode(); // also calls graphicLayer.setSwappableOnTouchListener

			// give the animations a head-start:
			if (!graphicLayer.getBrowseModeHelp().getDontShow()) {
				// When browse help is not suppressed the UI thread sleeps 1.5 s before showing it;
				// an interrupt just ends the wait early.
				try {
					Thread.sleep(1500);
				} catch (InterruptedException ie) {
				}
				graphicLayer.showBrowseHelp(touchListenerForBrowse);
			}

			// initialization is complete; later callbacks only refresh the game-save
			_initCallbacksDone = true;
		}
	}

	public DailyTournament.TourneyThread getTourneyThread() {
		return this.tourneyThread;
	}

	public void startNavMode() {
		// Rebuilds browse mode each call: map cleared, a new course drawer thread, fresh markers,
		// lookup maps and spinner adapter. It runs at the end of init and again when back ends a
		// round.
		this.gameState = GAME_STATE_BROWSING;
		map.clear();

		// The old drawer is asked to stop and dropped before a new one is submitted, so the old
		// thread stops drawing before the new one takes over.
		if (this.courseDrawerThread != null) { // constructed once, but may need
												// to be stopped and or
												// restarted
			this.courseDrawerThread.requestStop();
			this.courseDrawerThread = null;
		}

		this.courseDrawerThread = new Course.CourseDrawerThread(this, this);
		this.courseDrawerThread.setMap(map);

		cachedPool.submit(this.courseDrawerThread);

		// A course chosen before the rebuild is requested again so its outline reappears.
		if (this.selectedCourse != null) {
			this.courseDrawerThread.requestCourse(this.selectedCourse);
		}

		graphicLayer.setGraphicState(GraphicLayer.STATE_INACTIVE);
		graphicLayer.setSwappableOnTouchListener(touchListenerForBrowse);
		graphicLayer.activateClubSelector(false);
		this.glLayer.getRenderer().setDrawClass(1);

		Tools.logD("glLayer renderer isActive() returns: "
				+ glLayer.getRenderer().isActive());

		MapsInitializer.initialize(this);

		// The course list is re-read from assets on every call, so the CourseInfo objects are new
		// each time.
		List<CourseInfo> courseInfo = CourseInfo.parseCoursesFileFromAssets(
				this, getAssets());

		courses = new LinkedHashMap<String, CourseInfo>();// insertion order
															// undisturbed

		Bitmap bmOrig = BitmapFactory.decodeResource(getResources(),
				R.drawable.map_marker_yellow_orange);
		Bitmap bmPlayed = BitmapFactory.decodeResource(getResources(),
				R.drawable.map_marker_blue_lt_blue);

		DisplayProfile dspProf = DisplayProfile.get();

		float markerWidth = dspProf.constrainedWidthInches(ICON_WIDTH_INCHES,
				ICON_WIDTH_RNG);
		// Icon size in pixels: 0.23 inch at 410 dpi gives 94.3, rounded to 94, when the constraint
		// keeps the 0.23 width.
		int pixDim = Math.round(markerWidth * dspProf.getDpiX());

		Tools.logD("icon dimension = " + pixDim);

		bmOrig = Bitmap.createScaledBitmap(bmOrig, pixDim, pixDim, true);
		bmPlayed = Bitmap.createScaledBitmap(bmPlayed, pixDim, pixDim, true);

		BitmapDescriptor markerOrig = BitmapDescriptorFactory.fromBitmap(bmOrig);
		BitmapDescriptor markerPlayed = BitmapDescriptorFactory
				.fromBitmap(bmPlayed);

		courseMarkers = new ArrayList<Marker>();
		marker2CI = new HashMap<Marker, CourseInfo>();
		CI2Marker = new HashMap<CourseInfo, Marker>();

		Marker newMarker;
		int i = 0;
		for (CourseInfo info : courseInfo) {
			boolean playedHole = false;
			// Courses with a played round in the save get the second icon; with no save every
			// marker uses the first.
			if (gameSave != null) {
				playedHole = gameSave.playedRound(info.name);
			}

			// contextPosition is the course's index in file order, and its spinner index is
			// contextPosition + 1 because index 0 is 'Select Course'; the third course sits at
			// spinner index 3.
			info.contextPosition = i++;
			newMarker = map.addMarker(new MarkerOptions().position(info.loc)
					.title(info.name).snippet("Tap here to play!")
					.icon(playedHole ? markerPlayed : markerOrig));

			courses.put(info.name, info);
			Tools.logD("LEADERBOARD: " + info.name + ": " + info.leaderboardID);

			courseMarkers.add(newMarker);
			marker2CI.put(newMarker, info);
			CI2Marker.put(info, newMarker);

			// The CourseInfo objects are fresh, so a prior selection is matched by name and the
			// field is pointed at the new object and its new marker.
			if (selectedCourse != null) {
				if (selectedCourse.name.equals(info.name)) {
					selectedCourse = info;
					Tools.logD("set selectedCourse to " + selectedCourse
							+ " (as ref update in startNavMode)");

					selectedMarker = newMarker;
					courseDrawerThread.setActiveMarker(newMarker);
				}
			}

			// need to create a better list at some point, like a grid view on
			// the side
			// would be nice for maximal course visibility
		}

		map.setOnMarkerClickListener(this);
		map.setOnInfoWindowClickListener(this);

		courseNames = new ArrayList<String>();
		// Spinner rows are 'Select Course' followed by names in the same order as courseMarkers,
		// so onItemSelected maps spinner index n to courseMarkers.get(n - 1).
		courseNames.add("Select Course");
		for (CourseInfo info : courseInfo) {
			courseNames.add(info.name);
		}

		ArrayAdapter<String> clubAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_textview, courseNames);
		clubAdapter.setDropDownViewResource(R.layout.spinner_textview);
		courseSelector.setAdapter(clubAdapter);
		courseSelector.setOnItemSelectedListener(this);

		csDiv = (RelativeLayout) findViewById(R.id.course_menu_div);
		csDiv.setAlpha(0f);

		Tools.logD("[csDiv] csDiv = " + csDiv);

		touchListenerForBrowse.setCourseSelectButton(glCourseSelector);
		// Signed-in players get a tournament thread over the alphabetically sorted courses, run on
		// the pool, plus a tournament dialog listener wired to the tourney button.
		if (gameplay.getState() == Gameplay.STATE_SIGNED_IN) {
			List<CourseInfo> courseList = CourseInfo.getAlphaSortedCIs(courses);
			tourneyThread = new DailyTournament.TourneyThread(mGoogleAccount, this, courseList);
			if (DailyTournament.isItHashtagDoubleXpSaturday()) {
				Tools.logD("it's #DoubleXpSaturday");
			} else {
				Tools.logD("today's venue is " + tourneyThread.getDailyTournament().course.name);
			}
			tourneyThread.addUpdatesListener(new DailyTournament.TUL_Debug());
			cachedPool.submit(tourneyThread);
			touchListenerForTourneyForm = new SwappableOnTouchListener.TourneyDialogUI(tourneyThread, graphicLayer, touchListenerForBrowse, gameSave);
			touchListenerForBrowse.setTourneyButton(tourneyButton, touchListenerForTourneyForm);
		}

	}

	/**
	 * Waits on a pool thread, not the UI thread, then posts r to the UI thread; if the sleep is
	 * interrupted r is posted at once.
	 */
	public void postDelayedRunnableToUIT(final Runnable r, final int millis) {
		cachedPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(millis);
				} catch (Exception ie) {
				}
				MainActivity.this.runOnUiThread(r);
				return;
			}
		});

		return;
	}

	/**
	 * Replays a marker click through onMarkerClick after the given delay.
	 */
	public void postMarkerClick(final Marker m, int millis) {

		postDelayedRunnableToUIT(new Runnable() {
			@Override
			public void run() {
				onMarkerClick(m);
			}
		}, millis);

	}

	@Override
	public boolean onMarkerClick(Marker m) {
		// zoom to course and display points-feature
		// if sufficiently close, then initialize the round
		Tools.logD(m.getTitle() + " marker clicked");
		Tools.logD("current = " + selectedMarker + ", selected = " + m);

		// A click on the already selected marker (same title) starts play: with no saved round it
		// offers the tournament prompt or launches; with a saved round it asks whether to resume
		// or ditch it. Any other marker only moves the spinner, whose listener selects and zooms.
		if (markerEquality(selectedMarker, m)) {
			Tools.logD("subsequent marker click, launching round...");
			if (gameSave.getRoundStatus() == null) {
				if (this.isTourneyMarker(selectedMarker) && tourneyEligible()) {
					// Bring-up the prompt
					EnterTourneyAlert.doEnterTourneyAlert(this, this);
				} else {
					launchRound(m, true);
				}
			} else {
				SavedRoundAlert.doSavedRoundAlert(this, this, gameSave
						.getRoundStatus().courseName, selectedCourse.name);
			}
		} else {
			// update the course spinner
			courseSelector.setSelection(marker2CI.get(m).contextPosition + 1);
		}

		// Returning true tells the map the click was handled, so its default camera move and info
		// window are not applied.
		return true;
	}

	public Spinner getCourseSelector() {
		return courseSelector;
	}

	/**
	 * Null on either side counts as unequal, so the first click when nothing is selected always
	 * takes the selection path.
	 */
	public boolean markerEquality(Marker m1, Marker m2) {
		// null-safe substitute for m1.equals(m2), comparing by title
		if (m1 == null)
			return false;
		else if (m2 == null)
			return false;

		return m1.getTitle().equals(m2.getTitle());
	}

	public void setCourseSelectorVis(int vis) {
		// csDiv may not be bound yet when this is called early, so it is looked up again before
		// use.
		if (csDiv == null) {
			Tools.logD("[csDiv] WTF csDiv was null");
			csDiv = (RelativeLayout) findViewById(R.id.course_menu_div);
		}

		csDiv.setVisibility(vis); /*
								 * TODO: the ViewOverlay looks like another
								 * possible way to toggle hiding/showing
								 */
		this.csDiv.invalidate();
	}

	public void selectCourse(int index) {
		Tools.logD("selecting course at index " + index);
		// index is a position in courseMarkers, which is the spinner index minus one.
		selectCourse(this.courseMarkers.get(index));
	}

	public void selectCourse(Marker m) {
		// Looks the course up by the marker's title, updates the drawn label and the drawer,
		// remembers the marker, then zooms in.
		this.selectedCourse = courses.get(m.getTitle());
		Tools.logD("set selectedCourse to " + selectedCourse
				+ " (in selectCourse)");
		if (this.glCourseSelector != null) {
			this.glCourseSelector.setText(selectedCourse.name);
		}
		this.courseDrawerThread.requestCourse(selectedCourse);
		this.selectedMarker = m;
		// The return view is captured only on the first selection, so moving between courses keeps
		// the original wide view. Example: selecting at zoom 12 stores zoom 7 with the same
		// target, tilt and bearing.
		if (preMarkerClickCamPos == null) {
			preMarkerClickCamPos = map.getCameraPosition();
			if (preMarkerClickCamPos.zoom > MAX_PRE_MARKER_CLICK_ZOOM) {
				preMarkerClickCamPos = new CameraPosition(
						preMarkerClickCamPos.target, MAX_PRE_MARKER_CLICK_ZOOM,
						preMarkerClickCamPos.tilt, preMarkerClickCamPos.bearing);
			}

		}

		zoomToCourse(this.selectedCourse);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int index,
			long l) {

		// adapterView is the courseSelector
		Tools.logW("onItemSelected CB entrypoint for course selector");

		// Index 0 is 'Select Course': it deselects only when a view was stored and the camera is
		// at least as zoomed in as that view; the label is reset either way.
		if (index == 0) {
			if (preMarkerClickCamPos != null) {
				// may prove overzealous and incite bugs
				// another possibility would be to *always* de-select the course
				// upon item selection of "Select Course"
				if (map.getCameraPosition().zoom >= preMarkerClickCamPos.zoom) {
					Tools.logD("selection of 0, de-selecting course...");
					deselectCourse();
				}
			}

			if (this.glCourseSelector != null) {
				this.glCourseSelector.setText("Select Course");
			}
			return;
		}

		// Other rows are shifted down by one to index courseMarkers.
		selectCourse(index - 1);
		return;
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		return;
	}

	@Override
	public void onInfoWindowClick(Marker m) {
		Tools.logD(m.getTitle() + " snippet clicked");
		// A round may hold a newer save than the activity; whoHasMoreProgress picks between the
		// two before the launch decision.
		if (this.golfRound != null) {
			if (!gameSave.equals(golfRound.getGameSave())){
				gameSave = GameSave.whoHasMoreProgress(gameSave,golfRound.getGameSave());
			}
		}
			

		// Offline play always launches directly; signed-in play checks for a saved round and
		// tournament eligibility first, as in onMarkerClick.
		if (gameplay.getState() == Gameplay.STATE_OFFLINE) {
			launchRound(m, true);
		} else { // signed-in
			if (gameSave.getRoundStatus() == null) {
				if (isTourneyMarker(selectedMarker) && tourneyEligible()) {
					// Bring-up the prompt
					EnterTourneyAlert.doEnterTourneyAlert(this, this);
				} else {
					launchRound(m, true);
				}
			} else {
				// Bring-up the prompt
				SavedRoundAlert.doSavedRoundAlert(this, this, gameSave
						.getRoundStatus().courseName, selectedCourse.name);
			}
		}
	}

	public void launchRound(final Marker m, boolean setSelectedCourse) {
		// Switches the GL renderer to draw class 2, then runs RoundLauncher with the course file
		// on AsyncTask's thread pool. With setSelectedCourse false the course already in
		// selectedCourse is loaded, whichever course m belongs to.
		this.glLayer.getRenderer().setDrawClass(2);

		if (setSelectedCourse) {
			this.selectedCourse = this.courses.get(m.getTitle());
			Tools.logD("set selectedCourse to " + selectedCourse
					+ " (in launchRound)");
		}
		// Hiding and reshowing the info window makes it redraw with the 'Loading...' snippet.
		m.hideInfoWindow();
		m.setSnippet("Loading...");
		m.showInfoWindow();

		RoundLauncher rl = new RoundLauncher(this, selectedCourse.filename);
		rl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	public void savedRoundAlertCancel() {
		Tools.logD("SAR-cancel CB");
		return;
	}

	@Override
	public void savedRoundAlertResume() {
		Tools.logD("SAR-resume CB");
		// Resumes the course named in the saved round status; a missing save or status returns
		// without launching. Afterwards the selected marker is switched to that course's marker.
		if (gameSave == null) {
			return;
		} else {
			try {
				this.selectedCourse = this.courses.get(gameSave.getRoundStatus().courseName);
			} catch (NullPointerException npe) {
				return;
			}
		}
		launchRound(this.selectedMarker, false);
		this.selectedMarker = CI2Marker.get(selectedCourse);
	}

	@Override
	public void savedRoundAlertDitch() {

		Tools.logD("SAR-ditch CB");
		// Ditching clears the saved round; if it was a tournament round the entry is marked
		// withdrawn and posted, and the posted flag is what tourneyEligible checks.
		this.gameSave.setStatus(null);
		Tools.logD("GameSave " + gameSave.hashCode() + " roundStatus set to null");
		this.gameSave.updateTourneyInfo();
		if (gameSave.getTourneyInfo() == null) {
			// do nothing
		} else if (gameSave.getTourneyInfo().playingTourneyRound == true) {
			Tools.logD("Withdrawing from tournament");
			gameSave.getTourneyInfo().posted = true; // posted preemptively
			gameSave.getTourneyInfo().playingTourneyRound = false;
			gameSave.getTourneyInfo().withdrew = true;
		}

		// After ditching, the same choice as a fresh click follows: tournament prompt when
		// eligible on the tournament course, otherwise a launch.
		if (this.isTourneyMarker(selectedMarker) && this.tourneyEligible()) {
			Tools.logD("doing tourney alert...");
			EnterTourneyAlert.doEnterTourneyAlert(this, this);
		} else {
			launchRound(this.selectedMarker, true);
		}
	}

	public boolean isTourneyMarker(Marker m) {
		// True only when a tournament thread exists, it holds a daily tournament, and that
		// tournament's course name equals the course found under m's title.
		if (tourneyThread != null) {
			Tools.logD("[ETA] tourney thread is not null");
			DailyTournament dt = tourneyThread.getDailyTournament();
			if (dt != null) {
				return dt.course.name.equals(courses.get(m.getTitle()).name);
			}
			return false;
		}
		return false;
	}

	public boolean tourneyEligible() {
		// you can be eligible to post yet be launching a non-tourney round
		this.gameSave.updateTourneyInfo();
		// Refreshed info above; eligible means info exists and the player has neither posted a
		// score nor started the tournament round. Example: posted false and playingTourneyRound
		// false give true.
		GameSave.TourneyInfo ti = gameSave.getTourneyInfo();
		if (ti == null) {
			return false;
		}

		if (gameSave.getTourneyInfo().posted
				|| gameSave.getTourneyInfo().playingTourneyRound) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void enterTourneyAlertCancel() {
	}

	@Override
	public void enterTourneyAlertYes() {
		/*
		 * post the info to the user's game save that he/she is playing, then
		 * begin a launchRound. The CBs for round-completion should handle all
		 * the GamePlay-based stuff for posting, and always mark the round as
		 * complete.
		 */
		Tools.logD("User wants tourney round");
		// The playing flag is set only when the selected marker is the tournament course;
		// startRound reads it to decide whether the course loads as a tournament round.
		if (this.isTourneyMarker(selectedMarker)) {

			gameSave.updateTourneyInfo();
			if (gameSave.getTourneyInfo() != null) {
				gameSave.getTourneyInfo().playingTourneyRound = true;
			}
		}
		launchRound(this.selectedMarker, true);
	}

	@Override
	public void enterTourneyAlertPractice() {
		Tools.logD("User wants practice round");
		launchRound(this.selectedMarker, true);
	}

	public void zoomToCourse(CourseInfo ci) {
		//
		// integrate the Leaderboards service, to display top score
		//

		if (ci.leaderboardID != null) {

			// The top score is fetched only for signed-in players on courses with a leaderboard
			// ID; the camera zoom below happens regardless.
			if (gameplay.getState() == Gameplay.STATE_SIGNED_IN) {

				LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(this,
						mGoogleAccount);

				// Requests one public all-time score; the listener is bound to this activity and
				// runs on the UI thread.
				leaderboardsClient
						.loadTopScores(ci.leaderboardID, LeaderboardVariant.TIME_SPAN_ALL_TIME,
								LeaderboardVariant.COLLECTION_PUBLIC, 1).addOnCompleteListener(
								this,
								new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
									@Override
									public void onComplete(
											Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
										if (task.isSuccessful()) {
											AnnotatedData<LeaderboardsClient.LeaderboardScores> d = task
													.getResult();
											LeaderboardScoreBuffer b = d.get().getScores();
											LeaderboardScore ls = null;
											// Only the first entry is read, which is the top score
											// since a single score was requested.
											for (LeaderboardScore ls2 : b) {
												ls = ls2;
												break;
											}
											if (ls != null) {
												if (selectedMarker != null) {
													// The snippet is rewritten only while a marker is
													// selected and no round is being played, since the
													// request can complete after either has changed.
													if (gameState != GAME_STATE_PLAYING) {
														int currentTopScore = (int) ls.getRawScore();
														String currentHolder = ls
																.getScoreHolderDisplayName();
														Tools.logD("course record is "
																+ currentTopScore + "\n("
																+ currentHolder + ")");
														selectedMarker.setSnippet("Course Record: "
																+ currentTopScore + "\nHeld By: "
																+ currentHolder
																+ "\n\nTap here to play!");
														// An open info window keeps its old text until it is
														// hidden and shown again.
														if (selectedMarker.isInfoWindowShown()) {
															selectedMarker.hideInfoWindow();
															selectedMarker.showInfoWindow();
														}
													}
												}
											}
											// The score buffer is released after use whether or
											// not a score was found.
											b.release();
										} else {
											// fail quietly
										}
									}
								});

			}
		}

		// Fits the course bounds with 30 px padding; finishing or cancelling both open the
		// selected marker's window and mark it active in the drawer.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(ci.bounds, 30),
				new GoogleMap.CancelableCallback() {
					@Override
					public void onCancel() {
						Tools.logD("zoomToCourse cancelled");
						// ^remember: all these callback methods execute on the
						// UIT
						selectedMarker.showInfoWindow();
						courseDrawerThread.setActiveMarker(selectedMarker);
					}

					@Override
					public void onFinish() {
						Tools.logD("zoomToCourse finished");
						selectedMarker.showInfoWindow();
						courseDrawerThread.setActiveMarker(selectedMarker);
					}
				});

	}

	@Override
	public void onBackPressed() {
		// In play, back first leaves any in-game sub-UI, then asks the round; only if the round
		// agrees does it merge saves and return to browse mode.
		if (gameState == GAME_STATE_PLAYING) {
			if (graphicLayer.isInUI_subMode()) {
				Tools.logD("backing out of an in-game sub-UI mode... ("
						+ graphicLayer + " != " + graphicLayer.getUI_Mode()
						+ ")");
				graphicLayer.setSwappableOnTouchListener(graphicLayer);
				glLayer.getRenderer().setDrawClass(0);
				return;
			}

			// the round decides whether the back press ends it
			if (!golfRound.notifyBackPressed()) {
				return;
			}

			// The round's save is merged back so browse mode, with its marker icons and listeners,
			// sees the progress made.
			if (this.golfRound != null) {
				GameSave newerFromRound = this.golfRound.getGameSave();
				if (newerFromRound != null) {
					if (!newerFromRound.equals(this.gameSave)) {
						this.gameSave = GameSave.whoHasMoreProgress(this.gameSave,newerFromRound);
					}
				}
				
			}
			
			// Round obstruction graphics are removed before startNavMode clears and repopulates
			// the map; the spinner is then reset to 'Select Course'.
			golfRound.unregisterObstructionGLs();
			startNavMode();
			Tools.logD("the last selected course is " + selectedCourse);
			this.courseSelector.setSelection(0);
			graphicLayer.setGraphicState(GraphicLayer.STATE_INACTIVE);
			graphicLayer.postInvalidate();
			return;
		}

		// Before init builds the browse listener, back behaves as the platform default.
		if (this.touchListenerForBrowse == null) {
			super.onBackPressed();
			return;
		}

		// A browse sub-UI is left first by restoring the browse listener and draw class 1.
		if (!this.touchListenerForBrowse.equals(graphicLayer.getUI_Mode())) {
			Tools.logD("backing out of an out-game sub-UI mode... ("
					+ this.touchListenerForBrowse + " != "
					+ graphicLayer.getUI_Mode() + ")");
			graphicLayer
					.setSwappableOnTouchListener(this.touchListenerForBrowse);
			glLayer.getRenderer().setDrawClass(1);

			return;
		}

		// With a course view stored, back deselects if the camera is at or above the stored zoom
		// and otherwise falls through to the default. Example: stored 7 and current 15 deselects;
		// current 5 exits.
		if (preMarkerClickCamPos == null) {
			// camera has not been moved
			super.onBackPressed();
		} else {
			// de-select the course instead
			if (map.getCameraPosition().zoom < preMarkerClickCamPos.zoom) {
				// revert back to regular procedure
				super.onBackPressed();
			} else {
				deselectCourse();
				Tools.logD("course deselected, selectedCourse="
						+ selectedCourse);
			}
		}

	}

	public void deselectCourse() {
		// Expects a stored view and a selected marker, as set by selectCourse. A drawer is created
		// if none exists, since onStop may have dropped it, and is then asked to draw no course.
		if (this.courseDrawerThread == null) {
			courseDrawerThread = new Course.CourseDrawerThread(this, this);
			courseDrawerThread.setMap(map);
			cachedPool.submit(this.courseDrawerThread);
		}

		this.courseDrawerThread.requestCourse(null);

		map.animateCamera(CameraUpdateFactory
				.newCameraPosition(preMarkerClickCamPos));
		preMarkerClickCamPos = null;
		this.selectedMarker.hideInfoWindow();
		this.courseDrawerThread.setActiveMarker(null);
		// Clearing the stored view first means the spinner reset below triggers onItemSelected(0),
		// which finds no stored view and only resets the label.
		this.selectedCourse = null;
		this.selectedMarker = null;

		// de-select button in LH corner
		this.courseSelector.setSelection(0);
		return;
	}

	/**
	 * Preview edits forward to the drawer thread and do nothing when no drawer exists.
	 */
	public void shiftCurrentPreviewCourse(double latShift, double lngShift) {
		if (this.courseDrawerThread != null) {
			this.courseDrawerThread.postShiftCourse(latShift, lngShift);
		}
	}

	public void editPreviewCourse() {
		if (this.courseDrawerThread != null) {
			this.courseDrawerThread.postEditCourse();
		}
	}

	/**
	 * Builds an editor from the drawer's current course and file, then has the drawer remove its
	 * polygons; returns null without a drawer.
	 */
	public CourseEditor getCourseEditUI() {
		if (this.courseDrawerThread != null) {
			CourseEditor ce = new CourseEditor(this.map,
					this.courseDrawerThread.getCurrentCourse(),
					this.courseDrawerThread.getCurrentCourseInfo().filename,
					this.graphicLayer, this.touchListenerForBrowse);
			ce.setHelpButton(this.browseHelpButton);
			this.courseDrawerThread.removeCurrentPolygons();
			return ce;
		}

		return null;
	}

	public void writeCurrentPreviewCourseShifted(double latDelta, double lngDelta) {
		if (this.courseDrawerThread != null) {
			this.courseDrawerThread.writeShiftedCourse(this, latDelta, lngDelta);
		}
	}

	public void startRound(String courseFilename) {
		// Switches to playing: hides the spinner, detaches its listener, stops the course drawer
		// and tournament thread, and turns off map buttons before building the round's camera.
		this.gameState = GAME_STATE_PLAYING;

		this.courseSelector.setVisibility(View.INVISIBLE);
		this.courseSelector.setOnItemSelectedListener(null);
		this.courseDrawerThread.setActiveMarker(null);
		this.courseDrawerThread.requestStop();
		this.courseDrawerThread.removeCurrentPolygons();
		if (this.tourneyThread != null) {
			this.tourneyThread.stop();
			this.touchListenerForBrowse.setTourneyButton(null, null);
		}

		UiSettings ui = this.map.getUiSettings();
		ui.setMyLocationButtonEnabled(false);
		map.getUiSettings().setCompassEnabled(false);

		/* Test code associated with drawing shuffle-board places etc: */
		Tests.testFPP(displayWidth, displayHeight, this.map, 19.7f, 67.5f);
		Tools.logD("graphicLayer dims = " + graphicLayer.getWidth() + "x"
				+ graphicLayer.getHeight());
		camManager = new CameraManager(this.map, displayHeight, displayWidth);
		
		//if gameSave has SavedRoundStatus, key the random seed to its seed value
		long seed = new Random().nextLong();
		// A saved round keeps its seed, so resuming replays the same random round; a new round
		// draws a fresh seed.
		if (gameSave.getRoundStatus() != null) {
			seed = gameSave.getRoundStatus().randoSeed;
		}
		
		//the tourney status of the gameSave decides whether this is a tourney round
		boolean serveUp = (this.gameSave.getTourneyInfo() != null) ? this.gameSave.getTourneyInfo().playingTourneyRound : false;

		// Tournament rounds load the course with serveUp true, taken from playingTourneyRound.
		Course course = Course.loadCourseWithTopo(this, courseFilename, serveUp, seed);
		// One GolfRound is kept across rounds: the first time it is built with a player, ball
		// animator and pool; later calls reinitialise it with the new camera, seed, player ranks
		// and course.
		if (golfRound == null) {
			Player player = new Player(this);
			player.updateAttributes(
					gameSave.getStrengthAttr().getRank(), 
					gameSave.getAccuracyAttr().getRank()
			);

			golfRound = new GolfRound(player, this.map, this.gameSave, camManager,
					this.graphicLayer, course, this.cachedPool);
			golfRound.setRandoSeed(seed);
			golfRound.setGLBallAnim(new GLBallAnimator(this, glLayer,
					displayWidth, displayHeight));
		} else {
			Tools.logD("re-initializing round...");
			
			golfRound.setCameraManager(camManager);
			golfRound.setRandoSeed(seed);
			golfRound.getPlayer().updateAttributes(
					gameSave.getStrengthAttr().getRank(), 
					gameSave.getAccuracyAttr().getRank()
			);
			
			golfRound.reinitialize(course);
		}
		
		// The round must work on the same GameSave as the activity, so a different one is
		// replaced.
		if (!this.gameSave.equals(golfRound.getGameSave())) {
			Tools.logD("WHY IS THE GolfRound's gameSave DIFFERENT FROM MainActivity's????????");
			Tools.logD("SRSLY WHY????????????????????????????????????????");
			golfRound.setGameSave(this.gameSave);
		}

		// Wind samples feed the wind graphics, and the camera lookup is set from the round's
		// reference point before the round starts.
		golfRound.getEnvironment().getWind().addOnNewSampleListener(this.wg);
		camManager.setNominalSetupLUT(golfRound.getReferencePt());

		golfRound.startRound();

		onCameraReadyForRound();
		graphicLayer.showInGameHelpIfSBD();
	}

	/**
	 * Switches the GL renderer to draw class 0 for play and puts the graphic layer into its
	 * pre-swing state.
	 */
	private void onCameraReadyForRound() {
		// we're playing golf:

		glLayer.getRenderer().setDrawClass(0);

		graphicLayer.onMapLoaded();
		graphicLayer.setGraphicState(GraphicLayer.STATE_PRE_SWING);
	}

	public Spinner getClubSelector() {
		return this.clubSelector;
	}

	public TransparentGLSurfaceView getGLLayer() {
		return this.glLayer;
	}

	/**
	 * Each font is loaded from assets once and cached in a static field shared by all instances.
	 */
	public Typeface getBrownBagTypeface() {
		if (brownBagTypeface == null) {
			brownBagTypeface = Typeface.createFromAsset(getAssets(),
					"BrownBagLunch.ttf");
		}

		return brownBagTypeface;
	}

	/**
	 * Trying this out as a font for numbers in GL scenes
	 * 
	 * @return the lazily loaded RationalInteger typeface
	 */
	public Typeface getRationalIntegerTypeface() {

		if (rationalIntegerTypeface == null) {
			rationalIntegerTypeface = Typeface.createFromAsset(getAssets(),
					"RationalInteger.ttf");
		}

		return rationalIntegerTypeface;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	//
	// below is the code required to run the Google Play Games Services
	// authentication workflow BEFORE the game starts
	//
	// the Google Play Games Services calls need to happen on the UI thread
	//

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		Tools.logW("onActivityResult(" + requestCode + "," + resultCode + ","
				+ "data");
		super.onActivityResult(requestCode, resultCode, data);

		Tools.logW("proceeding with onActivityResult");

		// Result code 10001 logs the player out first; handling then continues with the checks
		// below.
		if (resultCode == 10001) {
			Tools.logW("reconnect required!");
			onLogOut();
		}

		// Failed results for other requests stop here; a failed sign-in still reaches
		// handleSignInResult so it can fall back to offline mode.
		if (resultCode != RESULT_OK) {
			Tools.logW("Something went wrong with the activity request "
					+ requestCode + "\nresult code = " + resultCode);

			if (requestCode != RC_SIGN_IN) {
				return;
			}
		}

		if (requestCode == RC_SIGN_IN) {
			Tools.logW("Handling a sign-in intent");
			Task<GoogleSignInAccount> task = GoogleSignIn
					.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		} else if (requestCode == RC_GAMES_LITE_SCOPE) {
			// this is never executed
			Tools.logW("Wait you shouldn't see this anymore");
			testPlayerId();
		} else if (requestCode == ScorecardAlert.RC_LEADERBOARD_UI) {
			// no action taken
		} else if (requestCode == ScorecardAlert.RC_LEADERBOARD_THEN_REVIEW) {
			// After the leaderboard screen opened with this code closes, the review prompt
			// follows.
			ReviewAlert.doReviewAlert(this, this);
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {

		// getResult throws ApiException when sign-in failed; that, or a null account, leads to
		// offline mode with GameSave(30, 30) and an immediate save signal. Success records the
		// account, resets the auto sign-in counter, starts Firebase sign-in and runs the version
		// check that leads to the save load.
		boolean success = false;

		try {
			this.mGoogleAccount = completedTask.getResult(ApiException.class);
			if (this.mGoogleAccount != null) {
				success = true;
				Tools.logW("Successful SignIn from intent");
				gameplay.setAccount(mGoogleAccount);
				gameplay.setState(Gameplay.STATE_SIGNED_IN);
				setDeviceInt("nAutoSignInAttempts", 0); // reset the silent
														// sign-in (auto)
														// counter

				updateUIforSignInState();

				// Play Games popups are shown over the graphic layer.
				Games.getGamesClient(MainActivity.this, mGoogleAccount)
						.setViewForPopups(graphicLayer);

				firebaseAuthWithGoogle();
				checkForUpdate(); // this will end-up calling
									// _gameLoadPhase1

			} else {
				Tools.logW("the user elected not to sign in.  offline mode it is, then");
			}
		} catch (ApiException apiException) {
			Tools.logW("signInResult:failed code=" + apiException.getStatusCode());
			Tools.logW(apiException.getMessage());

			success = false;
		}

		if (!success) {
			Tools.logW("sign-in a no-go. proceeding in offline mode...");
			this.mGoogleAccount = null;
			gameplay.setAccount(null);
			gameplay.setState(Gameplay.STATE_OFFLINE);

			gameSave = new GameSave(30, 30);
			
			
			postMapAndGraphicsAndGameLoadInitCallback(CB_CODE_GAME_LOAD_INIT);
		}

	}

	/**
	 * Only logs the current player or the failure.
	 */
	private void getPlayerInfo() {

		PlayersClient pc = Games.getPlayersClient(this, mGoogleAccount);
		pc.getCurrentPlayer().addOnCompleteListener(this,
				new OnCompleteListener<com.google.android.gms.games.Player>() {
					@Override
					public void onComplete(Task<com.google.android.gms.games.Player> task) {
						if (task.isSuccessful()) {
							com.google.android.gms.games.Player p = task.getResult();

							Tools.logW("obtained Player '" + p + "'");
							Tools.logW("whose gamertag is '" + p.getDisplayName()
									+ "'");
						} else {

							Tools.logW("Unable to retrieve the current Player");
						}
					}

				});
	}

	/**
	 * Reads the minimum version from a leaderboard's display name, forcing a fresh load. Not
	 * required: load the save. Required and refused fewer than twice for that version: prompt and
	 * wait. Required and refused twice: continue offline.
	 */
	private void checkForUpdate() {
		LeaderboardsClient lc = Games.getLeaderboardsClient(MainActivity.this,
				mGoogleAccount);
		String updateLB = "YOUR_VERSION_LEADERBOARD_ID";

		lc.loadLeaderboardMetadata(updateLB, true).addOnCompleteListener(this,
				new OnCompleteListener<AnnotatedData<Leaderboard>>() {
					@Override
					public void onComplete(
							Task<AnnotatedData<Leaderboard>> task) {
						int backendMinV;
						boolean isUpdateRequired = false;
						boolean isDenialCountExceeded = false;
						boolean proceed = true;

						// A failed lookup leaves proceed true and isUpdateRequired false, so the
						// save still loads.
						if (!task.isSuccessful()) {
							Tools.logW("The leaderboard task, the one for "
									+ "determining the backend version, was not "
									+ "successful");
						} else {

							AnnotatedData<Leaderboard> ad = task.getResult();
							Leaderboard l = ad.get();
							String s = l.getDisplayName();
							int pos = s.indexOf("v");
							String numStr = s.substring(pos + 1);

							backendMinV = Integer.parseInt(numStr);
							setDeviceInt("backendMinV", backendMinV);

							isUpdateRequired = (31 < backendMinV);
							if (isUpdateRequired) {
								int denialVersion = getDeviceInt(
										"deniedVersion", -1);
								int nDenials = getDeviceInt("updateDenials", 0);
								// A higher required version resets the count. Example:
								// deniedVersion 32 and backend 33 store 33 and count 0, then
								// prompt; after two refusals of 33, nDenials is 2 and play
								// continues offline without a prompt.
								if (denialVersion < backendMinV) {
									setDeviceInt("deniedVersion", backendMinV); // record the latest denied version
									setDeviceInt("updateDenials", 0); // reset
																		// denial
																		// count
									nDenials = 0;
								}

								isDenialCountExceeded = nDenials >= 2;

								if (isDenialCountExceeded) {
									proceed = true; // always proceed with user
													// already denied
								} else {
									proceed = false; // no sign-in handling
														// yet, waiting on user
														// updating or not
														// updating
									UpdateAlert.doUpdateAlert(
											MainActivity.this,
											MainActivity.this);
								}
							}

						}

						if (proceed) {
							if (!isUpdateRequired) {
								_gameLoadPhase1();
							} else {
								gameSave = new GameSave(30, 30);

								gameplay.setState(Gameplay.STATE_OFFLINE);
								postMapAndGraphicsAndGameLoadInitCallback(CB_CODE_GAME_LOAD_INIT);
							}
						}
						return;
					}

				});
	}

	/**
	 * Tells gameplay about the sign-out, updates the buttons, and swaps in GameSave(30, 30) with
	 * no account.
	 */
	public void onLogOut() {
		Tools.logD("we think the user just logged out");

		gameplay.reactToSignout();

		this.updateUIforSignInState();

		mGoogleAccount = null;
		gameSave = new GameSave(30, 30);
	}

	@Override
	protected void onResume() {
		Tools.logW("[LC] onResume");
		lastLifecycleMethod = "onResume";
		lastLifecycleCall = FluxCapacitor.currentTimeMillis();

		try {

			// The map view gets onResume first; then either the block flag is consumed or a silent
			// sign-in is attempted.
			if (this.mapView != null) {
				this.mapView.onResume();
			}

			GLFadingTree.onResume();
			super.onResume();

			if (this.blockSilentSignIn) {
				this.blockSilentSignIn = false;
			} else {
				getDeviceInt("sign_in_pref", 0);
				signInSilently();
			}

			if (this.courseSelector != null) {
				this.courseSelector.setVisibility(View.INVISIBLE);
				this.setCourseSelectorVis(View.INVISIBLE);
			}
		} catch (Exception e) {
			Tools.logW("onResume failed: " + e.getMessage());
		}
	}

	/**
	 * Requests the Games Lite and Drive app-folder scopes plus a server auth code, which
	 * firebaseAuthWithGoogle needs. On success it signs in to Firebase, marks the player signed in
	 * and runs the version check.
	 */
	private void signInSilently() {
		GoogleSignInOptions opts;
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder();
		builder.requestScopes(Games.SCOPE_GAMES_LITE, Drive.SCOPE_APPFOLDER); // scopes
																				// for
																				// players
																				// and
																				// Firebase
		opts = builder.requestServerAuthCode(WEB_CLIENT_ID).build();

		GoogleSignInClient signInClient = GoogleSignIn.getClient(this, opts);
		Task<GoogleSignInAccount> task = signInClient.silentSignIn();

		task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
					@Override
					public void onComplete(
							@NonNull Task<GoogleSignInAccount> task) {
						if (task.isSuccessful()) {
							Tools.logW("silent sign-in successful.");

							mGoogleAccount = task.getResult();
							firebaseAuthWithGoogle();
							gameplay.setAccount(mGoogleAccount);
							gameplay.setState(Gameplay.STATE_SIGNED_IN);
							setDeviceInt("nAutoSignInAttempts", 0); // reset
																	// the
																	// silent
																	// sign-in
																	// (auto)
																	// counter

							updateUIforSignInState();

							Games.getGamesClient(MainActivity.this,
									mGoogleAccount)
									.setViewForPopups(graphicLayer);
							checkForUpdate();

						} else {
							// player will need to sign-in explicitly using via
							// UI

							Tools.logW("silent sign-in NOT successful");
							mGoogleAccount = null;
							gameplay.setAccount(mGoogleAccount);
							gameplay.setState(Gameplay.STATE_OFFLINE);
							int nAttempts = getDeviceInt("nAutoSignInAttempts",
									0);

							// Counter trace: failures at 0 and 1 each bump it and open the sign-in
							// screen; at 2 the screen is skipped and the game loads offline. Any
							// successful sign-in resets it to 0.
							if (nAttempts > 1) {
								Tools.logW("skipping auto sign-in attempt, "
										+ "as we are at " + nAttempts);
								gameSave = new GameSave(30, 30);

								postMapAndGraphicsAndGameLoadInitCallback(CB_CODE_GAME_LOAD_INIT);
							} else {
								setDeviceInt("nAutoSignInAttempts",
										nAttempts + 1);

								Tools.logW("Attempting a 'loud' sign-in");
								blockSilentSignIn = true; // reset in onResume,
															// if it gets there
								signInLoudly();

							}
						}
					}
				});
	}

	/**
	 * Same options as the silent path but shows the sign-in screen; the result returns through
	 * onActivityResult with RC_SIGN_IN.
	 */
	private void signInLoudly() {

		GoogleSignInOptions opts;
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder();
		builder.requestScopes(Games.SCOPE_GAMES_LITE, Drive.SCOPE_APPFOLDER); // scopes
																				// for
																				// players
																				// and
																				// Firebase
		opts = builder.requestServerAuthCode(WEB_CLIENT_ID).build();

		GoogleSignInClient signInClient = GoogleSignIn.getClient(this, opts);
		Intent intent = signInClient.getSignInIntent();
		startActivityForResult(intent, RC_SIGN_IN);
		
		
	}

	/**
	 * Exchanges the account's server auth code for a Play Games Firebase credential; the outcome
	 * is only logged and does not affect the save load.
	 */
	private void firebaseAuthWithGoogle() {

		String authCode = mGoogleAccount.getServerAuthCode();
		AuthCredential credential = PlayGamesAuthProvider
				.getCredential(authCode);

		mAuth.signInWithCredential(credential).addOnCompleteListener(this,
				new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(@NonNull Task<AuthResult> task) {
						if (task.isSuccessful()) {
							Tools.logW("signInWithCredential:success");
							mAuth.getCurrentUser();
						} else {
							Tools.logW("signInWithCredential:failure",
									task.getException());
						}
					}
				});
	}

	/**
	 * Load chain: phase 1 fetches the gamertag, which names the device copy; phase 2 opens the
	 * cloud snapshot; _processSnapDOC reads it or resolves a conflict through phase 3. Any failure
	 * goes to _gameLoadFail, and every ending posts the save signal.
	 */
	private void _gameLoadPhase1() {
		/*
		 * there's an OpenSnapshot.isDataValid() method,
		 * BTW
		 */
		if (mGoogleAccount == null) {
			// should not be here
			Tools.logW("mGoogleAccount is null, WTF!?!?!?!?!?!?");
			_gameLoadFail();
		} else {

			// grab the gamertag to name the file:
			PlayersClient pc = Games.getPlayersClient(this, mGoogleAccount);
			pc.getCurrentPlayer().addOnCompleteListener(this,
					new OnCompleteListener<com.google.android.gms.games.Player>() {
						@Override
						public void onComplete(Task<com.google.android.gms.games.Player> task) {
							if (task.isSuccessful()) {
								com.google.android.gms.games.Player p = task.getResult();
								Tools.logW("obtained Player '" + p + "'");
								Tools.logW("whose gamertag is '"
										+ p.getDisplayName() + "'");
								gameplay.setGamertag(p.getDisplayName());
								_gameLoadPhase2();
							} else {
								Tools.logW("Unable to retrieve the current Player");
								_gameLoadFail();
							}
						}
					});

		}
	}

	private void _gameLoadPhase2() {
		final Task<SnapshotsClient.DataOrConflict<Snapshot>> task;
		final String gameSaveName = "gameSave";

		if (mGoogleAccount == null) {
			// should not be here
			_gameLoadFail();
			return;
		}

		SnapshotsClient snapshotsClient = Games.getSnapshotsClient(this, mGoogleAccount);

		// open with false does not create a missing snapshot, so a first-time player ends in
		// _gameLoadFail and the device or default save.
		task = snapshotsClient.open(gameSaveName, false);

		task.addOnCompleteListener(this,
				new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
					@Override
					public void onComplete(
							Task<SnapshotsClient.DataOrConflict<Snapshot>> taskInResult) {

						if (taskInResult.isSuccessful()) {
							final SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = taskInResult.getResult();
							_processSnapDOC(dataOrConflict, 0);
						} else {
							Tools.logW("Unable to load a snapDOC!");
							_gameLoadFail();
						}
					}
				});
	}

	/**
	 * A conflict is resolved and the result fed back in with nAttempts raised; plain data is
	 * parsed as XML into a new GameSave, compared with the device copy, and the save signal is
	 * posted.
	 */
	private void _processSnapDOC(SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict,
			int nAttempts) {
		if (dataOrConflict.isConflict()) {

			SnapshotsClient.SnapshotConflict conflictFound = dataOrConflict.getConflict();
			String conflictId = conflictFound.getConflictId();
			Snapshot reader = null; /*
									 * Conflict resolution code assumes "two
									 * saves on the cloud in disagreement" */
			reader = resolveConflict(conflictFound);

			if (reader == null) {
				_gameLoadFail();
			} else {
				_gameLoadPhase3(conflictId, reader, nAttempts);
			}

		} else {
			Snapshot snap = dataOrConflict.getData();

			// The opened snapshot is kept so onPause and sign-out can write back into it.
			gameplay.setSnapshot(snap);

			try {
				byte[] bytes = snap.getSnapshotContents().readFully();
				GameSave gs = new GameSave();
				gs.readXmlData(new String(bytes));
				this.gameSave = gs;

				// compare the cloud save against the on-device save:
				try {
					// If comparing with the device copy throws, the cloud save is kept.
					gameSave = GameSave.pickCloudOrLocalSave(gameSave, this,
							gameplay.getGamertag());
				} catch (Exception e) {
					// use only loaded online save
				}

				postMapAndGraphicsAndGameLoadInitCallback(CB_CODE_GAME_LOAD_INIT);
			} catch (Exception e) {
				Tools.logW("Could not read snapshot contents!\n" + e.toString());
				_gameLoadFail();
			}
		}
	}

	/**
	 * localGS holds the conflicting snapshot's data and remoteGS the server snapshot's. If only
	 * one parses it wins; if neither, null. If both, the conflicting one wins only with strictly
	 * more XP: 1200 against 900 picks it, 900 against 900 picks the server snapshot.
	 */
	public Snapshot resolveConflict(SnapshotsClient.SnapshotConflict sc) {
		Snapshot local = null;
		Snapshot remote = sc.getConflictingSnapshot();
		Snapshot serverSide = sc.getSnapshot();

		GameSave localGS = new GameSave(), remoteGS = new GameSave();

		boolean isGS1legit = false, isGS2legit = false;

		try {
			localGS.readXmlData(new String(remote.getSnapshotContents()
					.readFully()));
			isGS1legit = true;
		} catch (Exception e) {
			Tools.logW("Could not read local snapshot (during conflict resolution)!\n"
					+ e.toString());
		}

		try {
			remoteGS.readXmlData(new String(serverSide.getSnapshotContents()
					.readFully()));
			isGS2legit = true;
		} catch (Exception e) {
			Tools.logW("Could not read remote snapshot (during conflict resolution)!\n"
					+ e.toString());
		}

		if (!(isGS1legit) && !(isGS2legit)) {
			Tools.logW("Could not either snapshot's contents (during conflict resolution)!");
			local = null;
		} else if (!isGS2legit) {
			local = remote;
		} else if (!isGS1legit) {
			local = serverSide;
		} else {
			// Both GameSave objects seem legit, keep the one with more XP:
			local = localGS.getEarnedXP() > remoteGS.getEarnedXP() ? remote
					: serverSide;
		}

		return local;
	}

	/**
	 * Submits the chosen snapshot for the conflict; a successful result goes back to
	 * _processSnapDOC only while nAttempts is 0 through 7, and at 8 the load fails over.
	 */
	private void _gameLoadPhase3(String conflictId, Snapshot local,
			int nAttempts) {
		if (mGoogleAccount == null) {
			_gameLoadFail();
			return;
		}
		SnapshotsClient snapshotsClient = Games.getSnapshotsClient(this, mGoogleAccount);

		snapshotsClient.resolveConflict(conflictId, local).addOnCompleteListener(this,
				new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
					@Override
					public void onComplete(
							Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
						SnapshotsClient.DataOrConflict<Snapshot> doc;
						if (task.isSuccessful()
								&& (nAttempts < MAX_CONFLICT_RESOLUTION_ATTEMPTS)) {
							doc = task.getResult();
							_processSnapDOC(doc, nAttempts + 1);
						} else {
							Tools.logW("Unable to load a snapDOC!");
							_gameLoadFail();
						}
					}
				});
	}

	/**
	 * Starts from a default GameSave and, when a gamertag is known, tries the device copy; either
	 * way the save signal is posted so init can finish.
	 */
	private void _gameLoadFail() {
		Tools.logW("Giving up on loading the game from the cloud.");

		this.gameSave = new GameSave();

		boolean usingLocal = false;

		try {
			if (gameplay != null) {
				if (gameplay.getGamertag() != null) {
					usingLocal = gameSave.loadFromInternalStorage(this,
							gameplay.getGamertag());
				}
			}
		} catch (Exception e) {
			Tools.logW("unable to execute a desperation-mode local-save-load");
		}

		if (usingLocal) {
			Tools.logW("found a local-save to use instead.");
		} else {
			Tools.logW("could not find a local-save either :(");
		}

		postMapAndGraphicsAndGameLoadInitCallback(CB_CODE_GAME_LOAD_INIT);
	}

	/**
	 * Opens the snapshot with creation allowed; on a conflict it writes into the server-side
	 * snapshot of that conflict.
	 */
	protected void _saveGamePhase1() {
		/* strategy: open a new snapshot, an eventuality we considered earlier */
		final Task<SnapshotsClient.DataOrConflict<Snapshot>> task;
		final String gameSaveName = "gameSave";

		if (mGoogleAccount == null) {
			// should not be here
			_saveGameFail();
			return;
		}

		SnapshotsClient snapshotsClient = Games.getSnapshotsClient(this, mGoogleAccount);

		task = snapshotsClient.open(gameSaveName, true);
		Tools.logW("Attempting to open a snapshot to write to");

		task.addOnCompleteListener(this,
				new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
					@Override
					public void onComplete(
							Task<SnapshotsClient.DataOrConflict<Snapshot>> taskInResult) {

						SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict;
						Snapshot snapshot = null;
						if (taskInResult.isSuccessful()) {
							dataOrConflict = taskInResult.getResult();
							if (dataOrConflict.isConflict()) {
								Tools.logW("There was a conflict whilst opening a snapshot to write to!");
								SnapshotsClient.SnapshotConflict conflictFound = dataOrConflict
										.getConflict();
								snapshot = conflictFound.getSnapshot();
							} else {
								Tools.logW("opened a usable snapshot to write to");
								snapshot = dataOrConflict.getData();
							}
							_saveGamePhase2(snapshot);
						} else {
							Tools.logW("Unable to open a snapshot to write to (task unsuccessful)");
							_saveGameFail();
						}
					}
				});
	}

	/**
	 * Writes the save's XML as bytes and commits with a description of total XP; the commit's
	 * result is not observed.
	 */
	private void _saveGamePhase2(final Snapshot snapshot) {
		/* execute in CB-method for task1 (open new snapshot, etc) */

		if (mGoogleAccount == null) {
			_saveGameFail();
			return;
		} else {
			Tools.logW("saving to cloud: " + this.gameSave.to_xml());
			snapshot.getSnapshotContents().writeBytes(
					this.gameSave.to_xml().getBytes());
			SnapshotMetadataChange metadata = new SnapshotMetadataChange.Builder()
					.setDescription(this.gameSave.getEarnedXP() + " total XP")
					.build();

			Games.getSnapshotsClient(this, mGoogleAccount).commitAndClose(snapshot, metadata);
			Tools.logW("Committed the gameSave to a snapshot.");
		}

	}

	private void _saveGameFail() {
		Tools.logW("Failed to save the game!!!");
		return;
	}

	/**
	 * First start runs startGame. A return to browse mode rebuilds the drawer and tournament
	 * threads that onStop dropped and re-requests the selected course.
	 */
	@Override
	protected void onStart() {
		Tools.logW("[LC] onStart (game state = " + this.gameState + ")");
		lastLifecycleMethod = "onStart";
		lastLifecycleCall = FluxCapacitor.currentTimeMillis();

		try {
			super.onStart();

			this.blockSilentSignIn = false;

			if (this.gameState == -1) {
				this.startGame();
			} else if (this.gameState == 0) {
				// re-load the course-drawer
				this.courseDrawerThread = new Course.CourseDrawerThread(this,
						this);
				if (this.map == null) {
					Tools.logE("returning to browse mode with a null map!?!?");
				}
				this.courseDrawerThread.setMap(this.map);
				this.cachedPool.submit(this.courseDrawerThread);
				Tools.logD("re-starting with selectedCourse = "
						+ this.selectedCourse);
				if (selectedCourse != null) {
					courseDrawerThread.requestCourse(selectedCourse);
				}

				if (gameplay.getState() == Gameplay.STATE_SIGNED_IN) {
					List<CourseInfo> courseList = CourseInfo.getAlphaSortedCIs(courses);
					tourneyThread = new DailyTournament.TourneyThread(mGoogleAccount, this, courseList);
					tourneyThread.addUpdatesListener(new DailyTournament.TUL_Debug());
					cachedPool.submit(tourneyThread);
					touchListenerForTourneyForm = new SwappableOnTouchListener.TourneyDialogUI(tourneyThread, graphicLayer, touchListenerForBrowse, gameSave);
					touchListenerForBrowse.setTourneyButton(tourneyButton, touchListenerForTourneyForm);
				}

			}

			if (this.courseSelector != null) {
				this.courseSelector.setVisibility(View.INVISIBLE);
				this.setCourseSelectorVis(View.INVISIBLE);
			}
		} catch (Exception e) {
			Tools.logW("onStart failed: " + e.getMessage());
		}
	}

	@Override
	protected void onPause() {

		Tools.logW("[LC] onPause (gameState = " + this.gameState);
		lastLifecycleMethod = "onPause";
		lastLifecycleCall = FluxCapacitor.currentTimeMillis();
		GameSave saveSample;

		// Order: pause the map, warn the round of a possible quit, merge the round's save, update
		// the device copy, then write to the cloud if signed in.
		if (this.mapView != null) {
			this.mapView.onPause();
		}

		// try to suspend the GLBallAnimator
		if (golfRound != null) {
			golfRound.notifyQuitAttempt();
		}

		// use as a general hook to attempt to save the game
		if (this.golfRound != null) {
			// If the activity and round hold different saves, the one with more progress is kept.
			saveSample = this.golfRound.getGameSave();
			if (this.gameSave == null) {
				this.gameSave = saveSample;
			} else if (!this.gameSave.equals(saveSample)){
				if (saveSample != null) {
					Tools.logW("MainActivity and GolfRound have different gameSave objects!!!");
					gameSave = GameSave.whoHasMoreProgress(gameSave, saveSample);
				}
			}
		}

		if ((this.gameSave == null)) {
			super.onPause();
			return;
		}

		// save the local/on-device mirror:
		if (gameplay.getGamertag() != null) {
			// The device copy is keyed by gamertag; a false return means the stored copy has more
			// progress, which is only logged.
			if (!GameSave.updateLocalSave(this.gameSave, this,
					gameplay.getGamertag())) {
				Tools.logW("The local-save appears to have more progress than the live one!!!");
			}
		}

		if (gameplay.getState() == Gameplay.STATE_SIGNED_IN) {
			Tools.logW("Attempting to save the game...");
			// Writing into the snapshot opened at load comes first; with no snapshot, or one
			// without contents, a new one is opened.
			if (gameplay.getSnapshot() != null) {
				Tools.logW("...from a saved snapshot");
				if (gameplay.getSnapshot().getSnapshotContents() == null) {
					Tools.logW("The saved snapshot had null contents! :(");
					_saveGamePhase1();
				} else {
					_saveGamePhase2(gameplay.getSnapshot());
				}
			} else {
				Tools.logW("...by opening a new snapshot, although this doesn't seem to work :(");
				_saveGamePhase1();
			}
		}

		super.onPause();

	}

	@Override
	protected void onStop() {
		Tools.logD("[LC] onStop");
		lastLifecycleMethod = "onStop";
		lastLifecycleCall = FluxCapacitor.currentTimeMillis();

		// Only in browse mode are the drawer and tournament thread stopped and dropped; onStart
		// recreates them.
		if (this.gameState == 0) {
			/* stop the course gen thread: */
			if (this.courseDrawerThread != null) {
				this.courseDrawerThread.requestStop();
				this.courseDrawerThread.removeCurrentPolygons();
				this.courseDrawerThread = null;
			}
			
			/* stop the tourney thread */
			if (tourneyThread != null) {
				tourneyThread.stop();
				tourneyThread = null;
			}

		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// The round is notified, the map view destroyed, the pool shut down and static resources
		// released, then references are cleared and zombie is set.
		Tools.logD("onDestroy");
		lastLifecycleMethod = "onDestroy";
		lastLifecycleCall = FluxCapacitor.currentTimeMillis();

		// try to suspend the GLBallAnimator
		if (this.golfRound != null) {
			Tools.logD("calling golfRound.notifyDestroy()");
			this.golfRound.notifyDestroy();
		}

		if (this.mapView != null) {
			this.mapView.onDestroy();
		}

		// shutdown the pool
		this.cachedPool.shutdown();

		CameraManager.HeadingNotifier.dtor();
		SoundManager.release();

		TextureHelper.releaseAllTextures();

		// null-most-things-out and hope for the best
		this.glLayer = null;

		if (this.graphicLayer != null) {
			this.graphicLayer.unlink();
		}

		this.graphicLayer = null;

		this.golfRound = null;

		this.courseDrawerThread = null;

		this.tourneyThread = null;

		this.map = null;
		this.mapView = null;

		Tools.logD("onDestroy finished.");
		this.zombie = true;

		if (!savingGame) {
			nukeEverything();
		}

		super.onDestroy();
	}

	private void nukeEverything() {
		Tools.logD("This should be the end of all things.  TODO: try to nuke everything");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Forwards the low-memory signal to the map view.
		this.mapView.onLowMemory();
	}

	public void doUserSignIn() {
		this.signInLoudly();
	}

	/**
	 * Writes the current save into the opened snapshot and the device copy before clearing the
	 * account.
	 */
	public void doUserSignOut() {
		
		if (gameplay.getSnapshot() != null) {
			this._saveGamePhase2(gameplay.getSnapshot());
		}

		if (gameplay.getGamertag() != null) {
			// save the local/on-device mirror:
			if (!GameSave.updateLocalSave(this.gameSave, this,
					gameplay.getGamertag())) {
				Tools.logW("The local-save appears to have more progress than the live one!!!");
			}
		}

		this.onLogOut();

	}

	/**
	 * Swaps the sign-in button for stats and tournament buttons and registers them with the browse
	 * listener. Before courses exist the tournament thread is left to startNavMode; otherwise one
	 * is created only if missing.
	 */
	private void updateUIforSignInState() {
		if (this.touchListenerForBrowse != null) {
			if (gameplay.getState() == Gameplay.STATE_SIGNED_IN) {
				this.signInButton.setVisible(false);
				this.touchListenerForBrowse.setSignInButton(null);
				this.statsButton.setVisible(true);
				this.touchListenerForBrowse.setStatsButton(statsButton);
				this.tourneyButton.setVisible(true);
				Tools.logW("setting tournament button " + tourneyButton + " to visible");
				if (courses == null) {
					return;
				}
				if (tourneyThread == null) {
					List<CourseInfo> alphaSortedCIs = CourseInfo.getAlphaSortedCIs(courses);
					tourneyThread = new DailyTournament.TourneyThread(mGoogleAccount, this, alphaSortedCIs);
					tourneyThread.addUpdatesListener(new DailyTournament.TUL_Debug());
					cachedPool.submit(tourneyThread);
				}
				if (touchListenerForTourneyForm == null) {
					touchListenerForTourneyForm = new SwappableOnTouchListener.TourneyDialogUI(tourneyThread, graphicLayer, touchListenerForBrowse, gameSave);
				}
				this.touchListenerForBrowse.setTourneyButton(tourneyButton, touchListenerForTourneyForm);
			} else {
				Tools.logW("Setting tourneyButton " + tourneyButton + " to invisible");
				tourneyButton.setVisible(false);
				touchListenerForBrowse.setTourneyButton(null, null);
				this.statsButton.setVisible(false);
				this.touchListenerForBrowse.setStatsButton(null);
				this.signInButton.setVisible(true);
				this.touchListenerForBrowse.setSignInButton(this.signInButton);
			}
		} else {
			Tools.logW("No UI to update!");
		}

	}

	/**
	 * Never and yes share the same reaction; yes also opens the store page.
	 */
	@Override
	public void reviewAlertNever() {
		ReviewAlert.reactToNoOrYes(this);
		return;
	}

	@Override
	public void reviewAlertNotNow() {
		ReviewAlert.reactToNotNow(this);
	}

	@Override
	public void reviewAlertYes() {

		ReviewAlert.reactToNoOrYes(this);
		goToPlayStore();
		return;
	}
	public GoogleMap getMap() {
		return this.map;
	}

	/**
	 * Fetches the current player and stores the display name as the gamertag.
	 */
	private void testPlayerId() {
		PlayersClient pc = Games.getPlayersClient(this, mGoogleAccount);

		pc.getCurrentPlayer().addOnCompleteListener(this,
				new OnCompleteListener<com.google.android.gms.games.Player>() {
					@Override
					public void onComplete(Task<com.google.android.gms.games.Player> task) {

						if (task.isSuccessful()) {
							com.google.android.gms.games.Player p = task.getResult();
							String gamertag = p.getDisplayName();
							gameplay.setGamertag(gamertag);
							Tools.logW("Retrieved player! ID = '" + gamertag + "'");
						} else {
							Tools.logE("Could not retrieve the player object!");
						}
					}
				});
	}

	private void saveAndQuit() {
		
	}
}
