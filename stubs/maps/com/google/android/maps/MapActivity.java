/*
 * STAND-IN for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Only what this app calls. See README.md, "Stand-ins".
 */
package com.google.android.maps;

import android.app.Activity;

/** The activity that holds a MapView. */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
