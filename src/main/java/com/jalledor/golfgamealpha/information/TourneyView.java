package com.jalledor.golfgamealpha.information;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalledor.golfgamealpha.utility.GameSave;

/**
 * WebView that shows the tournament page.
 */
public class TourneyView extends WebView {
	
	/**
	 * Static, so every TourneyView instance shares these two values.
	 */
	public static GameSave.RoundStatus sRoundStatus;
	public static DailyTournament.TourneyThread sDT_Thread;
	
	public TourneyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Enable javascript:
		WebSettings webSettings = getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    
	    // include interface to call back to this view
	    addJavascriptInterface(this, "Android");
	    
	    // build html:
	    String html = "<html>";
			html += "<head>";
			html += "</head>";
			html += "<body>tourney view</body>";
			html += "</html>";
			
		// load our custom html into this View:
		loadDataWithBaseURL("file:///android_asset/",
				html,
				"text/html",
				"utf-8",
				null);
	}
	

}
