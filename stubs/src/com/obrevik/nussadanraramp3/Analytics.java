/*
 * Plain stand-in for the analytics service, which is not rebuilt here: it sends nothing.
 */
package com.obrevik.nussadanraramp3;

public class Analytics {

    public static void trackEvent(String category, String action, String label) {
    }
}
