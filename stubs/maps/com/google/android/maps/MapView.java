/*
 * STAND-IN for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Only what this app calls. See README.md, "Stand-ins".
 *
 * It draws no tiles: a plain background, the overlays and the child views. The pixel <-> point
 * math is Web Mercator with 256-pixel tiles, from the map's centre and zoom level.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a centre and zoom level that MapController changes through moveTo, and derives each
 * Projection, the spans and the child layout from them; unlike the add-on's MapView, it does not
 * clamp the zoom level to a range, and dragging never pans the map.
 */
public class MapView extends ViewGroup {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private ZoomButtonsController zoomButtons;
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8E4D8);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    GeoPoint getMapCenter() {
        return center;
    }

    void moveTo(GeoPoint point, int zoom) {
        center = point;
        zoomLevel = zoom;
        requestLayout();
        invalidate();
    }

    /** The latitude span from the top edge to the bottom edge, in microdegrees. */
    public int getLatitudeSpan() {
        Projection p = getProjection();
        return Math.abs(p.fromPixels(0, 0).getLatitudeE6() - p.fromPixels(0, getHeight()).getLatitudeE6());
    }

    /** The longitude span from the left edge to the right edge, in microdegrees. */
    public int getLongitudeSpan() {
        Projection p = getProjection();
        return Math.abs(p.fromPixels(getWidth(), 0).getLongitudeE6() - p.fromPixels(0, 0).getLongitudeE6());
    }

    /** Built-in zoom controls: their buttons change the zoom by one. */
    public void setBuiltInZoomControls(boolean on) {
        if (!on) {
            zoomButtons = null;
            return;
        }
        zoomButtons = new ZoomButtonsController(this);
        zoomButtons.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
            public void onVisibilityChanged(boolean visible) {
            }

            public void onZoom(boolean zoomIn) {
                controller.setZoom(zoomLevel + (zoomIn ? 1 : -1));
            }
        });
    }

    public ZoomButtonsController getZoomButtonsController() {
        return zoomButtons;
    }

    public Projection getProjection() {
        final double world = 256.0 * Math.pow(2, zoomLevel);
        final double cx = mercatorX(center.getLongitudeE6() / 1E6) * world;
        final double cy = mercatorY(center.getLatitudeE6() / 1E6) * world;
        final int halfW = getWidth() / 2;
        final int halfH = getHeight() / 2;
        return new Projection() {
            public GeoPoint fromPixels(int x, int y) {
                double mx = (cx + x - halfW) / world;
                double my = (cy + y - halfH) / world;
                double lng = mx * 360.0 - 180.0;
                double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
                return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
            }

            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) {
                    out = new Point();
                }
                out.x = (int) Math.round(mercatorX(in.getLongitudeE6() / 1E6) * world - cx) + halfW;
                out.y = (int) Math.round(mercatorY(in.getLatitudeE6() / 1E6) * world - cy) + halfH;
                return out;
            }
        };
    }

    private static double mercatorX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    private static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (boolean shadow : new boolean[] {true, false}) {
            for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
                overlay.draw(canvas, this, shadow);
            }
        }
    }

    /** Hands the event to the overlays, the last added first. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches only reach overlays here; the add-on's MapView also scrolls the map on a drag,
        // which this one never does.
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                break;
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Places each child with MapView.LayoutParams at its point (MODE_MAP) or pixel (MODE_VIEW). */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Projection projection = getProjection();
        Point p = new Point();
        Rect outRect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (!(child.getLayoutParams() instanceof LayoutParams)) {
                child.layout(0, 0, w, h);
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.mode == LayoutParams.MODE_MAP) {
                projection.toPixels(lp.point, p);
            } else {
                p.set(0, 0);
            }
            p.offset(lp.x, lp.y);
            Gravity.apply(lp.alignment, w, h, new Rect(p.x, p.y, p.x, p.y), outRect);
            child.layout(outRect.left, outRect.top, outRect.right, outRect.bottom);
        }
    }

    /** Where a child view stands: at a point on the map, or at a pixel of the view. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int MODE_MAP = 0;
        public static final int MODE_VIEW = 1;
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        /**
         * The add-on sets MODE_MAP when a GeoPoint is passed to the constructor, but here mode
         * stays MODE_VIEW, so onLayout ignores point until mode is set to MODE_MAP.
         */
        public int mode = MODE_VIEW;
        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
