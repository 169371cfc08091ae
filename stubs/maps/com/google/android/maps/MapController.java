/*
 * STAND-IN for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Only what this app calls. See README.md, "Stand-ins".
 */
package com.google.android.maps;

/** Moves and zooms a MapView. Moves happen at once, without animation. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Sets the zoom level as given and returns it. */
    public int setZoom(int zoomLevel) {
        mapView.moveTo(mapView.getMapCenter(), zoomLevel);
        return zoomLevel;
    }

    public void setCenter(GeoPoint point) {
        mapView.moveTo(point, mapView.getZoomLevel());
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }
}
