/*
 * STAND-IN for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Only what this app calls. See README.md, "Stand-ins".
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Draws the device's position, taking fixes from the GPS and network providers while enabled. */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final MapView mapView;
    private final LocationManager locationManager;
    private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
    private Location lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.mapView = mapView;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts taking fixes; returns false when neither provider is enabled. */
    public boolean enableMyLocation() {
        boolean enabled = false;
        for (String provider : locationManager.getProviders(true)) {
            if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                enabled = true;
            }
        }
        return enabled;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    /** Runs the runnable now when there is a fix, else at the first fix. */
    public boolean runOnFirstFix(Runnable runnable) {
        if (lastFix != null) {
            runnable.run();
            return true;
        }
        firstFixRunnables.add(runnable);
        return false;
    }

    /** The last fix, or null before the first one. */
    public GeoPoint getMyLocation() {
        if (lastFix == null) {
            return null;
        }
        return new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
    }

    public void onLocationChanged(Location location) {
        lastFix = location;
        List<Runnable> waiting = new ArrayList<Runnable>(firstFixRunnables);
        firstFixRunnables.clear();
        for (Runnable runnable : waiting) {
            runnable.run();
        }
        mapView.postInvalidate();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint me = getMyLocation();
        if (shadow || me == null) {
            return;
        }
        Point p = mapView.getProjection().toPixels(me, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF1E64DC);
        canvas.drawCircle(p.x, p.y, 10, paint);
    }
}
