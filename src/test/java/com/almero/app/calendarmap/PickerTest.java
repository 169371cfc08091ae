/*
 * Drives CalendarMapActivity under Robolectric the way a user would: long presses on the map,
 * button clicks, the back key, location fixes and drawing. setUp starts the geocoding server and
 * queues every AsyncTask's background work in TestHost. Each test can then see the loading state
 * before running reverse geocoding with runBackground, or one task alone with runFirstBackground.
 * longPress centres the map on a point and holds a touch at the view centre past the long-press
 * timeout, returning the pinned balloon's title. confirmBar reports the visibility of the bar that
 * holds the done and cancel buttons.
 */
package com.almero.app.calendarmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.almero.app.calendarmap.mapactivity.CalendarMapActivity;
import com.almero.app.calendarmap.mapoverlay.CalendarOverlay;
import com.almero.app.calendarmap.mapoverlay.CalendarSearchOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The map screen as its user works it. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /**
     * Coordinates are in microdegrees: 37566535 is 37.566535°, the point GeocodingTest reverse
     * geocodes to the City Hall address.
     */
    private static final GeoPoint CITY_HALL = new GeoPoint(37566535, 126977969);
    private static final GeoPoint BUSAN_STATION = new GeoPoint(35115225, 129042243);

    /**
     * Set by open(), which each test calls only after any setup that must precede creation, such
     * as cutting the network.
     */
    private CalendarMapActivity activity;
    private MapView map;

    @Before
    public void setUp() throws IOException {
        TestHost.startServer();
        // Holding must start before the activity is opened, so that tasks it starts are queued
        // rather than run.
        TestHost.holdBackground();
    }

    private void open() {
        activity = TestHost.open().get();
        map = activity.findViewById(R.id.lbs_map_view);
    }

    private void idle() {
        // Runs the main looper's pending messages without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds a finger on the map's centre at the point until the long press fires. */
    private TextView longPress(GeoPoint point) {
        map.getController().setCenter(point);
        idle();
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent and never an UP, so the finger stays down until the long press
        // fires.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
            map.getWidth() / 2f, map.getHeight() / 2f, 0));
        // Advances the paused looper clock 100 ms past the long-press timeout. With a 500 ms
        // timeout, for example, it advances 600 ms, and the pending long-press callback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Null when no balloon is pinned.
        return map.findViewById(R.id.balloon_item_title);
    }

    private int confirmBar() {
        return activity.findViewById(R.id.confirm_layout).getVisibility();
    }

    @Test
    public void opensWithMapAtZoom18AndDoneBarHidden() {
        open();
        // The map opens at zoom 18 with the calendar overlay first, the location button shown and
        // no toast.
        assertEquals(18, map.getZoomLevel());
        assertNotNull(map.getZoomButtonsController());
        assertTrue(map.getOverlays().get(0) instanceof CalendarOverlay);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_location_btn).getVisibility());
        assertEquals(View.GONE, confirmBar());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void warnsWhenMobileAndWifiAreDown() {
        // Both networks are marked disconnected before open(), because the activity checks
        // connectivity as it starts.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        open();
        assertEquals(activity.getString(R.string.connect_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startReadsTheKeyLibraryFromAssets() throws IOException {
        open();
        // The expected bytes come from the native build output, which must exist before this test
        // runs.
        byte[] built = Files.readAllBytes(Paths.get("target/native/libgooglemaps.so"));
        assertArrayEquals(built, activity.getAssets().open("libgooglemaps.so").readAllBytes());
    }

    @Test
    public void longPressPinsTheReverseGeocodedAddress() {
        open();
        TextView title = longPress(CITY_HALL);
        // While the reverse geocoding is still queued, the pin shows the loading text and the bar
        // stays hidden.
        assertEquals(activity.getString(R.string.loading), title.getText().toString());
        assertEquals(View.GONE, confirmBar());

        TestHost.runBackground();
        assertEquals(TestHost.CITY_HALL_EN, title.getText().toString());
        assertEquals(View.VISIBLE, confirmBar());
    }

    @Test
    public void secondLongPressShowsOnlyItsOwnAddress() throws InterruptedException {
        open();
        longPress(CITY_HALL);
        // Each long press queues its own task. The first is run alone below so it finishes before
        // the second.
        TextView title = longPress(BUSAN_STATION);
        TestHost.runFirstBackground();
        // The first press's finished lookup must not fill the second pin, which still shows
        // loading.
        assertEquals(activity.getString(R.string.loading), title.getText().toString());
        assertEquals(View.GONE, confirmBar());

        // This runs the remaining queued task, the one for the second press.
        TestHost.runBackground();
        assertEquals("Busan Station, 206 Jungang-daero, Dong-gu, Busan, South Korea", title.getText().toString());
    }

    @Test
    public void longPressWhileTheServerIsDownEndsWithAToast() throws InterruptedException {
        open();
        String server = System.getProperty("lbs.server");
        // Pointing lbs.server at a /down path makes the lookup's request fail. The task must run
        // before the finally block, because the property is read when the request is sent.
        System.setProperty("lbs.server", server + "/down");
        try {
            longPress(CITY_HALL);
            TestHost.runFirstBackground();
        } finally {
            // Restored because TestHost.startServer sets the property only once per run, so later
            // tests would keep the broken address.
            System.setProperty("lbs.server", server);
        }
        // A failed lookup removes the pin, keeps the bar hidden and ends with the no-result toast.
        assertNull(map.findViewById(R.id.balloon_item_title));
        assertEquals(View.GONE, confirmBar());
        assertEquals(activity.getString(R.string.no_search_result), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doneHandsThePlaceBack() {
        open();
        longPress(CITY_HALL);
        TestHost.runBackground();
        activity.findViewById(R.id.btn_done).performClick();
        // The place is handed back with the pressed point's microdegree coordinates.
        TestHost.assertHandedBack(activity, TestHost.CITY_HALL_EN, CITY_HALL.getLatitudeE6(), CITY_HALL.getLongitudeE6());
    }

    @Test
    public void tapOnPopupHandsThePlaceBackOnlyOnceComplete() {
        open();
        longPress(CITY_HALL);
        View popup = map.findViewById(R.id.balloon_main_layout);
        // Tapping the popup while the address is still loading does not finish the activity.
        popup.performClick();
        idle();
        assertFalse(activity.isFinishing());

        TestHost.runBackground();
        popup.performClick();
        idle();
        TestHost.assertHandedBack(activity, TestHost.CITY_HALL_EN, CITY_HALL.getLatitudeE6(), CITY_HALL.getLongitudeE6());
    }

    @Test
    public void cancelHidesTheBarAndThePin() {
        open();
        longPress(CITY_HALL);
        TestHost.runBackground();
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.GONE, confirmBar());
        // Cancel removes the balloon child views and every CalendarSearchOverlay, yet keeps the
        // activity open.
        assertEquals(0, map.getChildCount());
        for (Object overlay : map.getOverlays()) {
            assertFalse(overlay instanceof CalendarSearchOverlay);
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelAfterSearchCompleteWithoutAPin() {
        open();
        // A search_complete broadcast with an address shows the bar without any pin, and cancel
        // must still hide it.
        activity.sendBroadcast(new Intent("com.almero.app.calendarmap.search_complete")
            .putExtra("address", TestHost.CITY_HALL_EN));
        idle();
        assertEquals(View.VISIBLE, confirmBar());
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.GONE, confirmBar());
    }

    @Test
    public void myLocationMovesTheMapToTheFirstFix() {
        open();
        activity.findViewById(R.id.my_location_btn).performClick();
        // The location button appends a MyLocationOverlay as the last overlay.
        assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof MyLocationOverlay);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.115225);
        fix.setLongitude(129.042243);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        idle();
        GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
        // A fix at Busan Station recentres the map there, within one microdegree of rounding in
        // the projection.
        assertEquals(35115225, centre.getLatitudeE6(), 1);
        assertEquals(129042243, centre.getLongitudeE6(), 1);
    }

    @Test
    public void backLeavesSearchModeAndFinishes() {
        open();
        longPress(CITY_HALL);
        TestHost.runBackground();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The search leaves location listeners registered, and back must remove them.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // The back key is consumed. It hides the bar and zoom buttons, drops the listeners and
        // finishes with RESULT_CANCELED.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, confirmBar());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(map.getZoomButtonsController().isVisible());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void drawingKeepsTheZoomBetween3And20() {
        open();
        longPress(CITY_HALL);
        TestHost.runBackground();
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));

        // A draw at zoom 21 pulls the zoom back to 20 and shows the maximum-zoom toast.
        map.getController().setZoom(21);
        map.draw(canvas);
        assertEquals(20, map.getZoomLevel());
        assertEquals(activity.getString(R.string.max_zoom_lev), ShadowToast.getTextOfLatestToast());

        // A draw at zoom 2 raises it to 3 and recentres at latitude -10° and longitude 20°
        // (-10000000 and 20000000 microdegrees), with the minimum-zoom toast.
        map.getController().setZoom(2);
        map.draw(canvas);
        assertEquals(3, map.getZoomLevel());
        GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
        assertEquals(-10000000, centre.getLatitudeE6(), 1);
        assertEquals(20000000, centre.getLongitudeE6(), 1);
        assertEquals(activity.getString(R.string.min_zoom_lev), ShadowToast.getTextOfLatestToast());
    }
}
