/*
 * A list of arbitrary objects that also carries one text value and a latitude-longitude pair, all
 * public.
 */
package com.almero.app.calendarmap.mapdata;

import java.util.ArrayList;

public class CalendarSearchData extends ArrayList<Object>
{
    public String strText = null;   
    public double lat = 0.0;
    public double lng = 0.0;  
}
