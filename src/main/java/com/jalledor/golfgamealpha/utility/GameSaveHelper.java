/*
 * Chooses between two XML save blobs, preferring higher total XP and then the later timestamp. The
 * winner is written to internal storage. safetySave first loads the remote save, resolves the
 * conflict inside the load callback, stores the winner locally and remotely, and calls the
 * listener once the remote save reports back.
 */
package com.jalledor.golfgamealpha.utility;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.jalledor.golfgamealpha.Tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class GameSaveHelper {

	/**
	 * Called from the remote-save callback whether or not that save succeeded.
	 */
	public interface OnSafetySaveListener{
		public void onSafetySaveComplete(); 
	}
	
	
	private String gameToSave = null;
	private GameSave bestExistingGS = null;
	
	public static void localSafetySave(GameSave plyGame, String gamertag, Context context) {
		
		// keep whichever of this game and the existing local save wins the conflict-resolution, and save it locally
		String thisGameSv = plyGame.to_xml();
		// If there is no local file, this is null. The conflict code then treats null as XP 0 and
		// as having no timestamp, so this game wins.
		String bestExistingSv = loadXmlFromInternalStorage(context, gamertag);
		
		// This game is passed first and the existing save second, so when timestamps are equal the
		// existing local save is kept.
		String betterSv = GameSaveHelper.resolveConflict(thisGameSv, bestExistingSv);

		GameSave.saveToInternalStorage(context, gamertag, betterSv);
	}
	
	public void safetySave(final GameSave plyGame, 
			final Context context, final GoogleApiClient mGameplayClient, final boolean disconnAfter,
			final OnSafetySaveListener listener) {
		
		// Load the existing remote save, resolve the conflict with the given plyGame, then save the winner
		// both to local storage and remotely.
		
		final String gameToSave = plyGame.to_xml();
		this.gameToSave = gameToSave;
		
		// Also held in fields, but the callback reads its own local copies, so a second call made
		// before the first completes does not affect it.
		final GameSave bestExistingGS = new GameSave();
		this.bestExistingGS = bestExistingGS;
		bestExistingGS.load(context, mGameplayClient, new GameSave.OnLoadListener() {

			@Override
			public void onGameLoad(boolean success) {
				// Runs whether or not the load succeeded. The order here is the reverse of
				// localSafetySave: the loaded save is first and this game is second, so on equal
				// timestamps this game wins.
				String newGsBlob = GameSaveHelper.resolveConflict(bestExistingGS.to_xml(), gameToSave);
				GameSave newGS = new GameSave();
				newGS.readXmlData(newGsBlob);
								
				// The local file is keyed by the signed-in player's display name, not by a
				// gamertag argument.
				newGS.saveToInternalStorage(context, Games.Players.getCurrentPlayer(mGameplayClient).getDisplayName());
				newGS.save(mGameplayClient, disconnAfter, new GameSave.OnSaveListener() {

					@Override
					public void onGameSave(boolean success) {
						listener.onSafetySaveComplete();
					}

				});
			}
		});
	}

	public static String loadXmlFromInternalStorage(Context context) {
		return loadXmlFromInternalStorage(context, null);
	}
	
	/**
	 * Reads the whole file line by line. readLine drops line breaks, so the lines are joined with
	 * no newlines. Any exception, such as a missing file, is logged and turns into null.
	 */
	public static String loadXmlFromInternalStorage(Context context, String gamertagToSave) {
		
		try {
		
			FileInputStream fis = context.openFileInput(GameSave.gamerTagToSaveFlnm(gamertagToSave));
			InputStreamReader isr = new InputStreamReader(fis);
		    BufferedReader bufferedReader = new BufferedReader(isr);
		    StringBuilder sb = new StringBuilder();
		    String line;
		    try {
		        while ((line = bufferedReader.readLine()) != null) {
		            sb.append(line);
		        }
		    } finally {
		        bufferedReader.close();
		    }
		    
		    return sb.toString();
			
		} catch(Exception e) {
			Tools.logW("failed to load internal save-game: " + e.getMessage());
			return null;
		}
		
	}
	
	public static String resolveConflict(String sv1, String sv2) {
		/*
		conflict-resolution:
		1) choose the one with higher XP.
		2) IF s.xp equal, choose the one with more-recent timestamp.  
		*/
		
		return resolveConflictHigherXP(sv1, sv2);
	}
	
	/**
	 * XP is the integer between the first <xp_ttl> and </xp_ttl>. A null blob, a missing tag or a
	 * non-integer leaves it at 0. Example: 120 against 95 returns sv1, and a tie falls through to
	 * the timestamp check.
	 */
	public static String resolveConflictHigherXP(String sv1, String sv2) {
		int p1XP = 0;
		int p2XP = 0;
		
		try{
			p1XP = Integer.parseInt( sv1.split("<xp_ttl>")[1].split("</xp_ttl>")[0] );
		} catch(Exception e) {
			Tools.logW("[resolveConflict] sv1 was malformed!");
		}
		
		try{
			p2XP = Integer.parseInt( sv2.split("<xp_ttl>")[1].split("</xp_ttl>")[0] );
		} catch(Exception e) {
			Tools.logW("[resolveConflict] sv2 was malformed!");
		}
		
		if(p1XP > p2XP) {
			return sv1;
		} else if (p2XP > p1XP) {
			return sv2;
		} else {
			return resolveConflictMostRecent(sv1, sv2);
		}
	}
	
	/**
	 * A missing timestamp in sv1 returns sv2, and one missing in sv2 returns sv1. Fields are
	 * compared in order: year, month, day, hour, minute, then whole seconds.
	 */
	public static String resolveConflictMostRecent(String sv1, String sv2) {
		Tools.logD("[resolveConflict] resolving conflict by most-recent");
		
		String t1str = null;
		String t2str = null;
		int y1, m1, d1, H1, M1, S1, y2, m2, d2, H2, M2,S2;
		
		try{
			t1str = sv1.split("<timestamp>")[1].split("</timestamp>")[0];
		} catch(Exception e) {
			Tools.logW("[resolveConflict] sv1 was mal-formed: " + sv1);
			return sv2;
		}
		
		try{
			t2str = sv2.split("<timestamp>")[1].split("</timestamp>")[0];
		} catch(Exception e) {
			Tools.logW("[resolveConflict] sv2 was mal-formed: " + sv2);
			return sv1;
		}

		try{
			// EXAMPLE:  2015-05-26T03:23:48.11  (with arbitrary decimal places)
			String ps1[] = t1str.split("-");
			String ps2[] = t2str.split("-");
			
			y1 = Integer.parseInt(ps1[0]);
			y2 = Integer.parseInt(ps2[0]);
			
			if(y1 > y2) return sv1;
			if(y2 > y1) return sv2;
			
			m1 = Integer.parseInt(ps1[1]);
			m2 = Integer.parseInt(ps2[1]);
			if(m1 > m2) return sv1;
			if(m2 > m1) return sv2;
			
			// Splitting "26T03:23:48.11" on T gives the day "26" and the time "03:23:48.11".
			String dsStr1[] = ps1[2].split("T");
			String dsStr2[] = ps2[2].split("T");
			
			d1 = Integer.parseInt(dsStr1[0]);
			d2 = Integer.parseInt(dsStr2[0]);
			
			if(d1 > d2) return sv1;
			if(d2 > d1) return sv2;
			
			ps1 = dsStr1[1].split(":");
			ps2 = dsStr2[1].split(":");
			
			H1 = Integer.parseInt(ps1[0]);
			H2 = Integer.parseInt(ps2[0]);
			
			if(H1 > H2) return sv1;
			if(H2 > H1) return sv2;
			
			M1 = Integer.parseInt(ps1[1]);
			M2 = Integer.parseInt(ps2[1]);
			
			if(M1 > M2) return sv1;
			if(M2 > M1) return sv2;

			// Only the first two characters are used, so "48.11" and "48.90" both become 48 and
			// the tie keeps sv2.
			S1 = Integer.parseInt(ps1[2].substring(0, 2));
			S2 = Integer.parseInt(ps2[2].substring(0, 2));			
			
			// if the timestamps are equal, keep sv2
			if(S1 > S2) return sv1;
			return sv2;
			
		} catch(Exception e) {
			Tools.logW("[resolveConflict] Something went wrong trying to parse the timestamps!");
			// If any part fails to parse, sv1 is kept.
			return sv1;
		}
	}
	
	/**
	 * Joins values with commas and trims the last comma. For example, [3, 7, 12] gives "3,7,12",
	 * and an empty list gives "".
	 */
	public static String intListToStr(List<Integer> lst) {
		String res = "";
		Iterator<Integer> it = lst.iterator();
		while(it.hasNext()) res += it.next().intValue() + ",";
		if(res.length() > 0) res = res.substring(0, res.length()-1);
		return res;
	}
	
}
