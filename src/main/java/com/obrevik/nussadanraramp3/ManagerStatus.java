package com.obrevik.nussadanraramp3;

/** Status of the playlist manager, kept in shared preferences and sent with its broadcasts. */
public enum ManagerStatus {
    UNKNOWN, LOADING, ERROR_LOADING, CANCELLED_LOADING, STALE, NOT_FOUND, FRESH,
    EXPANDING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED, SAVING, SAVED, ERROR_SAVING
}
