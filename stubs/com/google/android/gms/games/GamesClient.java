// Stand-in for Google Play Games (the games client): the game server can't be had here. It only
// keeps the view the game names for the server's pop-ups.
package com.google.android.gms.games;

import android.view.View;

import java.lang.ref.WeakReference;

public class GamesClient {
    private static volatile WeakReference<View> viewForPopups = new WeakReference<>(null);

    GamesClient() {}

    public void setViewForPopups(View view) {
        viewForPopups = new WeakReference<>(view);
    }
}
