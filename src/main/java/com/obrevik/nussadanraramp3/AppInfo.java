package com.obrevik.nussadanraramp3;

import android.content.Context;

/** The app's title; the app has a single one. */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getDefaultTitleIndex(Context context) {
        return 0;
    }

    /**
     * The index is not used; every index gives the app name.
     */
    public static String getTitle(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
