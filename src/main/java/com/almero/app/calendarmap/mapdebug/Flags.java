package com.almero.app.calendarmap.mapdebug;

/**
 * Compile-time switches that turn groups of debug code on or off. Both are off.
 */
public class Flags {
    //Enable or disable debug code as a group
    public static final boolean CALENDAR_MAP_ACTIVITY = false;
    
    public static final boolean CALENDAR_MAP_SEARCH = false;
}
