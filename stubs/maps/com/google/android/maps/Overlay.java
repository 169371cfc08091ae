/*
 * STAND-IN for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Only what this app calls. See README.md, "Stand-ins".
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something drawn over the map. The MapView draws each overlay and hands it its touch events. */
public abstract class Overlay {
    /** Called twice a frame: first with shadow true, then with shadow false. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the overlay consumed the event; later overlays then don't see it. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
