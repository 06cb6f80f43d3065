// Stand-in for Google Play Games (a server answer with its freshness flag): the game server can't
// be had here. The stand-in server always answers from its own store, so nothing is stale.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;
    private final boolean stale;

    public AnnotatedData(T data, boolean stale) {
        this.data = data;
        this.stale = stale;
    }

    public T get() {
        return data;
    }

    public boolean isStale() {
        return stale;
    }
}
