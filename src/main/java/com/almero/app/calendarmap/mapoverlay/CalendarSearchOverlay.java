/*
 * Single-item map overlay that draws one marker and a popup balloon anchored above it. The
 * constructor populates the item, inflates the popup with the item's title, centres the map on it
 * and warns by toast when neither mobile nor Wi-Fi is up. The popup text doubles as the address:
 * setComplete(true) broadcasts it with the point's E6 coordinates, and once complete a tap on the
 * popup broadcasts them again under a second action. draw pulls zoom 21 back to 20 and anything
 * under 3 up to 3.
 */
package com.almero.app.calendarmap.mapoverlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.almero.app.calendarmap.R;
import com.almero.app.calendarmap.mapdebug.DebugPrint;

public class CalendarSearchOverlay extends  ItemizedOverlay
{
    /**
     * Static: each constructor overwrites it, and DrawMarkerPopUp sizes the popup offset from it.
     */
    private static Drawable draw_search_marker = null;
    private Context mContext = null;
    private MapView mMapView = null;
    private View mPopUp = null;
    private OverlayItem mItem;
    private int mLatitudeSpan = 0;
    private int mLongitudeSpan = 0;
    private boolean bComplete = false;
    /**
     * Zoom level last seen by draw; the span fields are refreshed whenever it changes.
     */
    public int mZoomLevel = 0;
    public boolean isTabviewHide = false;
    private String mAddr;
    
    private String TAG = "CalendarSearchOverlay";

    public CalendarSearchOverlay(Context context, Drawable marker, MapView mapview, OverlayItem item, boolean complete)
    {
        // Anchors the marker's bottom centre on the item's point.
        super(ItemizedOverlay.boundCenterBottom(marker));  
        
        mMapView = mapview;
        mContext = context;
        mItem = item;
        draw_search_marker = marker;
        bComplete = complete;
        
        // populate reads size() and createItem so the overlay has its one item before it draws.
        populate();
        // Needs mMapView, mContext and mItem, all set above.
        DrawMarkerPopUp();

        // Check Network States
        ConnectivityManager mManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
         
        NetworkInfo mMobile = mManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
        NetworkInfo mWifi = mManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
            
        // The toast shows when neither mobile nor Wi-Fi is connected or connecting. A missing
        // network type (null info) counts as not connected.
        if ( (mMobile == null || mMobile.isConnectedOrConnecting() == false) &&
          (mWifi == null || mWifi.isConnectedOrConnecting() == false) ) {
            Toast.makeText(mContext, R.string.connect_network, Toast.LENGTH_SHORT).show();
        }        
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Only the non-shadow pass records spans, once per zoom change.
        if(mZoomLevel != mMapView.getZoomLevel() && shadow == false) {
            mZoomLevel = mMapView.getZoomLevel();
            mLatitudeSpan = mMapView.getLatitudeSpan();
            mLongitudeSpan = mMapView.getLongitudeSpan();
        }
        
        // Zoom 21 is pulled back to 20 with a toast.
        if (mMapView.getZoomLevel() == 21) {
            mMapView.getController().setZoom(20);
            Toast.makeText(mContext, R.string.max_zoom_lev, Toast.LENGTH_SHORT).show();
        }
        if (mMapView.getZoomLevel() < 3) {
            // Below zoom 3 the map resets to zoom 3 centred at latitude -10, longitude 20, since
            // GeoPoint takes microdegrees.
            GeoPoint gp = new GeoPoint(-10000000, 20000000);
            mMapView.getController().setZoom(3);
            mMapView.getController().setCenter(gp);
            Toast.makeText(mContext, R.string.min_zoom_lev, Toast.LENGTH_SHORT).show();
        }
        // The shadow pass is skipped, so the marker draws without a shadow.
        if (shadow == false)
            super.draw(canvas, mapView, shadow);
    }
    
    /**
     * A second call does nothing, since mPopUp is null after the first.
     */
    public void removePopup()
    {
        if(mPopUp != null)
        {
            mMapView.removeView(mPopUp);
            mPopUp = null;
        }
    }
    
    public void populateOverlay(){
        populate(); 
    }
    
    /**
     * Taps on the marker are consumed and do nothing.
     */
    protected boolean onTap(int i) {
        return true;
    }   
    
    private void DrawMarkerPopUp() {
        GeoPoint pt = mItem.getPoint();
        
        // Drops any earlier popup so only one is attached.
        if(mPopUp != null)
        {
            mMapView.removeView(mPopUp);
            mPopUp = null;
        }
        
        LayoutInflater lf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false; the view is added below with MapView layout params instead.
        mPopUp = lf.inflate(R.layout.v01_lbs_calendar_popup_overlay, mMapView, false);

        mPopUp.setOnClickListener(mPopUpTouch);

        // Offsets from the point are x = -width/2 + 37 and y = -height + 5, so a 64x80 marker
        // gives (5, -75), lifting the balloon above the marker.
        MapView.LayoutParams params = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, pt, -draw_search_marker.getIntrinsicWidth()/2+37,
                -draw_search_marker.getIntrinsicHeight()+5, MapView.LayoutParams.BOTTOM_CENTER);
        
        // Map mode keeps the popup tied to the geographic point while the map pans.
        params.mode = MapView.LayoutParams.MODE_MAP;
        mMapView.addView(mPopUp, params);
        mPopUp.setVisibility(View.VISIBLE);
 
        // Also sets mAddr, so it starts as the item title.
        setPopUpText( mItem.getTitle(), null);
        
        mMapView.getController().animateTo(pt);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
        if(event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_DOWN
                && event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_POINTER_UP){
            event.getAction();
        }
        return super.onTouchEvent(event, mapView);
    }    
    
    /**
     * Only true sends anything; false just clears the flag.
     */
    public void setComplete(boolean complete)
    {
        bComplete = complete;
        
        //complete 되면 입력값을 Input로 보냄
        if (bComplete) {
            Bundle b = new Bundle();
            b.putString("address", mAddr);
            DebugPrint.println(TAG, mAddr);
            // Coordinates go out as E6 integers, e.g. 37.5665 degrees as 37566500.
            b.putInt("latitude", mItem.getPoint().getLatitudeE6());
            b.putInt("longitude", mItem.getPoint().getLongitudeE6());
            
            Intent i = new Intent("com.almero.app.calendarmap.search_complete");
            i.putExtras(b);
            
            DebugPrint.println(TAG, "search complete");
            
            // Sent on every call with true, so repeated calls broadcast repeatedly.
            mContext.sendBroadcast(i);
        }
    }
    
    /**
     * Popup taps do nothing until complete, then broadcast the address under the input-address
     * action.
     */
    public View.OnClickListener mPopUpTouch = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(bComplete) {
                Bundle b = new Bundle();
                b.putString("address", mAddr);
                b.putInt("latitude", mItem.getPoint().getLatitudeE6());
                b.putInt("longitude", mItem.getPoint().getLongitudeE6());
                Intent i = new Intent("com.almero.app.calendarmap.inputaddress");
                i.putExtras(b);
                mContext.sendBroadcast(i);
            }
        }
    };
    
    public void setPopUpText(String t, String d)
    {
        // Requires the popup to exist; after removePopup mPopUp is null.
        TextView title = mPopUp.findViewById(R.id.balloon_item_title);
        
        // The text shown is what both broadcasts send as the address.
        mAddr = t;
        title.setText(mAddr);
    }
    
    /**
     * Every index yields the one item, matching size() of 1.
     */
    protected OverlayItem createItem(int i){
        return mItem;
    }
    
    public int size(){
        return 1;
    }    
}
