/*
 * Runs one Robolectric JUnit test from a plain main method and prints what the picker screen
 * shows. main hands the Screen class to JUnitCore, prints each failure's stack trace to stderr and
 * exits with 0 on success or 1 otherwise. Screen.open starts the local geocoding server once
 * through TestHost and opens the map activity from its launcher intent. It then walks the decor
 * view depth first, printing visible views with an id or text, and ends with the latest toast if
 * one was shown.
 */
package com.almero.app.calendarmap;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almero.app.calendarmap.mapactivity.CalendarMapActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the place picker in Robolectric (the Android host here) from its launcher intent, with the
 * geocoding stand-in from stubs/ (both through TestHost), and prints what the screen shows.
 * Run with: mvn -q test-compile exec:exec@start
 */
public class StartPicker {
    /**
     * The exit code carries the test outcome, so a calling build step sees 1 when the screen
     * failed to open.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Robolectric needs its own runner to build the activity, so the work sits in a test class
     * that main runs.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void open() throws Exception {
            TestHost.startServer();
            CalendarMapActivity activity = TestHost.open().get();
            System.out.println("Screen of " + activity.getComponentName().getShortClassName()
                + " (title \"" + activity.getTitle() + "\"):");
            print(activity.getWindow().getDecorView(), "  ");
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        private static void print(View view, String indent) {
            // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Views without an id print an empty id instead of a resource lookup, which has no
            // entry name for NO_ID.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            // Plain containers with neither id nor text are not printed. Their children still are,
            // two spaces deeper than the container's indent.
            if (!id.isEmpty() || !text.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + " " + id + text
                    + " " + view.getWidth() + "x" + view.getHeight());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
