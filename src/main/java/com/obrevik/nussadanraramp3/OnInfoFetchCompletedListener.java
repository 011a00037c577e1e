package com.obrevik.nussadanraramp3;

/** Receives the result of a {@link TrackInfoTask} on the main thread. */
public interface OnInfoFetchCompletedListener {
    void onInfoFetchCompleted(ShoutcastInfo info);
}
