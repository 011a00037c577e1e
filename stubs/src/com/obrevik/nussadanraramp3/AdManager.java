/*
 * Plain stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
 */
package com.obrevik.nussadanraramp3;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refreshAds() {
    }
}
