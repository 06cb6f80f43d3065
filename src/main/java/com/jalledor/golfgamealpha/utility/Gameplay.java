/*
 * Holds the sign-in session: a state code, the Google account, the gamertag and a saved-game
 * snapshot. reactToSignout returns the state to offline and clears the account and gamertag, but
 * it leaves the snapshot set.
 */
package com.jalledor.golfgamealpha.utility;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;

public class Gameplay {
	public static int STATE_OFFLINE     = 0;
	public static int STATE_SIGNED_IN   = 1;
	public static int STATE_NEED_UPDATE = 2;
	
	/**
	 * Starts as STATE_OFFLINE and changes only through setState and reactToSignout.
	 */
	private int mState;
	public Snapshot snapshot = null;

	private GoogleSignInAccount mAccount = null;

	public void setState(int m) {
		mState = m;
	}

	public int getState() {
		return mState;
	}

	public Gameplay() {
		mState = STATE_OFFLINE;
	}

	// account

	public void setAccount(GoogleSignInAccount a) {
		mAccount = a;
	}

	public GoogleSignInAccount getAccount() {
		return mAccount;
	}

	// gamertag

	private String gamertag = null;

	public void setGamertag(String t) {
		gamertag = t;
	}

	public String getGamertag() {
		return gamertag;
	}

	// Snapshot
	public void setSnapshot(Snapshot snapshot) {
		this.snapshot = snapshot;
	}

	public Snapshot getSnapshot() {
		return this.snapshot;
	}

	// utility
	public void initiateUpdateCheck(ResultCallback<Leaderboards.LeaderboardMetadataResult> callback) {}

	/**
	 * The snapshot is not cleared here, so getSnapshot still returns it after sign-out.
	 */
	public void reactToSignout() {
		mAccount = null;
		mState = STATE_OFFLINE;
		gamertag = null;
	}
}
