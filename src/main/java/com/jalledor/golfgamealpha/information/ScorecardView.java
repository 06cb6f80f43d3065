/*
 * Renders the scorecard and the round's XP breakdown as an HTML page inside a WebView, built once
 * in the constructor. Its data comes only from the two static fields, which ScorecardAlert sets
 * just before creating its dialog, so they must hold the current round before this view is
 * constructed. Scores under par are coloured green and over par red, with even par left
 * uncoloured.
 */
package com.jalledor.golfgamealpha.information;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.WebView;

import com.jalledor.golfgamealpha.Scorecard;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.GameSave;

public class ScorecardView extends WebView {
	
	/**
	 * Must be non-null when the constructor runs, because it is dereferenced without a check.
	 */
	public static Scorecard sScorecard;
	/**
	 * May be null, in which case the XP section is omitted.
	 */
	public static GameSave.RoundStatus sRoundStatus;

	public ScorecardView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Tools.logD("Enter ScorecardView ctor");
		String htmlData;
		htmlData = "<html><head>";
		htmlData += "<style>td {border-bottom: 1px solid #bbbbbb;}</style>";
		htmlData += "</head><body>";
		htmlData += "<div style='height:500px' align=center>";
		htmlData += "<table style='border: 1px solid #bbbbbb;'>";
		htmlData += "<tr style='background-color:#bbbbbb;'><th>Hole</th><th>Par</th><th>Score</th><th>To Par</th></tr>";
		// Hole numbers shown start at 1 while the scorecard accessors take a zero-based index,
		// hence i - 1 in every call.
		for(int i=1; i<=sScorecard.length(); i++){
			String roundScoreStr = "";
			String roundParStr = "";
			// A hole score of 0 leaves both the Score and To Par cells empty, while their colours
			// still follow the to-par values.
			if(sScorecard.getHoleScore(i - 1) != 0){
				roundScoreStr = roundScoreStr + sScorecard.getHoleScore(i - 1);
				roundParStr = sScorecard.getRoundScoreToParStr(i - 1);
			}				
			htmlData += "<tr>";
			htmlData += "<td>" + (i) + "</td><td>" + sScorecard.getHolePar(i-1) + "</td><td";
			// The Score cell is coloured by that hole's own to-par; the To Par cell below uses
			// getRoundScoreToPar for the same index.
			if(sScorecard.getHoleScoreToPar(i-1) < 0){
				htmlData += " style='color: #090;'";
			}
			else if(sScorecard.getHoleScoreToPar(i-1) > 0){
				htmlData += " style='color: #a70000;'";
			}						
			htmlData += ">" +  roundScoreStr + "</td><td";
			if(sScorecard.getRoundScoreToPar(i-1) < 0){
				htmlData += " style='color: #090;'";
			}
			else if(sScorecard.getRoundScoreToPar(i-1) > 0){
				htmlData += " style='color: #a70000;'";
			}						
			htmlData += ">" + roundParStr + "</td></tr>";
		}
		// Totals row: both the score and to-par cells take their colour from the whole round's
		// to-par.
		htmlData += "<tr><td><b>Tot</b></td><td>" + sScorecard.getCoursePar() + "</td><td";
		
		int roundToPar = sScorecard.getRoundScoreToPar();
		int roundScore = sScorecard.getRoundScore();
		if (roundToPar < 0) htmlData += " style='color: #090;'";
		else if (roundToPar > 0) htmlData += " style='color: #a70000;'";

		htmlData += ">" + roundScore + "</td><td";
		if(roundToPar < 0) htmlData += " style='color: #090;'";
		else if (roundToPar > 0) htmlData += " style='color: #a70000;'";
		htmlData += ">" + sScorecard.getRoundScoreToParStr() + "</td></tr>";
		htmlData += "</table></div><br/>";

		//add xp gained info if appropriate, here
		if (sRoundStatus != null && !sRoundStatus.xpBreakdown.isEmpty()) {

			htmlData += "<div align=center><table>";
			htmlData += "<tr><th colspan='2'>XP Earned</th></tr>";

	        int roundsSoFarTtlXP=0;
			// Each entry becomes one row, and a label gets an xN suffix when awarded more than
			// once; for example, timesAwarded 3 with ttlXP 30 shows as the key plus x3 and 30 xp,
			// and adds 30 to the round total.
			for (String key : sRoundStatus.xpBreakdown.keySet()) {
				GameSave.RoundStatus.XPAwardage xpa = sRoundStatus.xpBreakdown.get(key);
				String label = key;
				if (xpa.timesAwarded > 1) label += " x" + xpa.timesAwarded;
				htmlData += "<tr><td>" + label + "</td><td>" + xpa.ttlXP + " xp</td></tr>";
				roundsSoFarTtlXP += xpa.ttlXP;
			}
			htmlData += "<tr>";
			htmlData += "<td><b>Total for round</b></td><td><b>" + roundsSoFarTtlXP + " xp</b></td>";
			htmlData += "</tr>";
			htmlData += "</table></div>";
		}
		else {
			Tools.logD("sRoundStatus = " + sRoundStatus);
			if (sRoundStatus != null) Tools.logD("xpBreakdown isEmpty = " + sRoundStatus.xpBreakdown.isEmpty());
		}
		htmlData += "</body></html>";

		Tools.logD("htmlData = " + htmlData);
		// Base64 encoding keeps characters such as the # in the colour codes from being read as
		// part of the data URL.
		this.loadData(Base64.encodeToString(htmlData.getBytes(), Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
		Tools.logD("ScorecardView constructor complete");
    }
}
