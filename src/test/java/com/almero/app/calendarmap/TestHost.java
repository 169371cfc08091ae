package com.almero.app.calendarmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.almero.app.calendarmap.mapactivity.CalendarMapActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.GeocodingServer;

/** What the tests share: the geocoding stand-in, the picker opened from its launcher, waiting. */
public final class TestHost {
    public static final String CITY_HALL_EN = "Seoul City Hall, 110 Sejong-daero, Jung-gu, Seoul, South Korea";

    private static GeocodingServer server;
    private static final List<Runnable> background = new ArrayList<Runnable>();

    /** Starts the geocoding stand-in once and points the app at it with the lbs.server setting. */
    public static void startServer() throws IOException {
        if (server == null) {
            server = new GeocodingServer(0, "stubs/geocoder/places.tsv");
            System.setProperty("lbs.server", server.url());
        }
    }

    public static ActivityController<CalendarMapActivity> open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.almero.app.calendarmap", CalendarMapActivity.class.getName());
        return Robolectric.buildActivity(CalendarMapActivity.class, launcher).setup();
    }

    /** Holds the AsyncTasks' background work until runBackground. */
    public static void holdBackground() {
        background.clear();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** Runs the held background work, then what it posted to the main looper. */
    public static void runBackground() {
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the first held background work alone, on a thread that must end within 10 s, then what it posted. */
    public static void runFirstBackground() throws InterruptedException {
        Thread work = new Thread(background.remove(0));
        work.start();
        work.join(10000);
        assertFalse("background work still running", work.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity finished with RESULT_OK and the place in its extras. */
    public static void assertHandedBack(Activity activity, String address, int latitudeE6, int longitudeE6) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(address, data.getStringExtra("address"));
        assertEquals(latitudeE6, data.getIntExtra("latitude", 0));
        assertEquals(longitudeE6, data.getIntExtra("longitude", 0));
    }

    /** Runs the main looper until done holds, while background work goes on (10 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
