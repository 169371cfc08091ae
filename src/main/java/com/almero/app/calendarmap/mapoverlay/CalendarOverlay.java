/*
 * Map overlay that turns a long press into a reverse-geocoded place pin. onTouchEvent saves the
 * map point under each touch-down and feeds the gesture detector. onLongPress converts that point
 * to degrees and starts getAddrTask, which swaps any previous pin for a loading pin, retries the
 * address lookup in the background, then either drops the pin with a toast or fills in the address
 * and marks it complete. mSearchOverlay is the single current pin, readable and replaceable from
 * outside. A touch-down must precede the long press, since mTouchPosition and mMapView are set
 * there.
 */
package com.almero.app.calendarmap.mapoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.almero.app.calendarmap.R;
import com.almero.app.calendarmap.mapdata.CalendarSearchProvider;
import com.almero.app.calendarmap.mapdebug.DebugPrint;
import com.almero.app.lbs.platform.parser.LbsParser;
import com.almero.app.lbs.platform.util.LbsGeocoding;

public class CalendarOverlay extends Overlay implements GestureDetector.OnGestureListener
{
    private static final String TAG = "CalendarOverlay";
    private Context mContext;
    private MapView mMapView = null;
    private CalendarSearchOverlay mSearchOverlay = null;
    private GeoPoint mTouchPosition = null;
    private LbsGeocoding lbsGd = null;
    /**
     * Receives every touch from onTouchEvent and calls back onLongPress and the other gesture
     * methods of this class.
     */
    private GestureDetector mGestureDetector;
    private Drawable place_pin;
    boolean bSearched = false;
    /**
     * Press point in degrees, copied into each task when it is created.
     */
    private double mLat, mLng;
    
    public CalendarOverlay(Context context) {
        mContext = context;
        mGestureDetector = new GestureDetector(this);
        this.place_pin = mContext.getResources().getDrawable(R.drawable.calendar_place_pin);
        // Bounds at half the intrinsic size, so a 64x80 image draws as 32x40.
        place_pin.setBounds(0, 0, this.place_pin.getIntrinsicWidth()/2, this.place_pin.getIntrinsicHeight()/2);
    }    
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        super.draw(canvas, mapView, shadow);
        // Keeps the latest map view, which the long-press task uses to add and remove pins.
        mMapView = mapView;
    }    
    
    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) 
    { 
        mMapView = mapView;
        switch (e.getAction()) {                                // action determines the finger behavior 
        case MotionEvent.ACTION_DOWN:
            mMapView.getProjection();
            // Screen pixels become a map point at touch-down; onLongPress reads it later, so a
            // long press with no prior down would find it null.
            mTouchPosition = mMapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
            DebugPrint.println(TAG, mTouchPosition.toString());
            break;
        }
        // The detector needs the full event stream, down through up, to time a long press.
        return mGestureDetector.onTouchEvent(e);
    }
    
    @Override
    public boolean onDown(MotionEvent e) 
    {
        DebugPrint.println(TAG, "onDown() called!!!");
        DebugPrint.println(TAG, "onDown() ended!!!");
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
    {
        DebugPrint.println(TAG, "onFling() called!!!");
        DebugPrint.println(TAG, "onFling() ended!!!");
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) 
    {
        DebugPrint.println(TAG, "onLongPress() called!!!");
        // A new geocoder for each press, picked up by the task created below.
        lbsGd = new LbsGeocoding(mContext.getApplicationContext());
        // E6 microdegrees to degrees: 37566500 becomes 37.5665.
        mLat = mTouchPosition.getLatitudeE6() / 1E6;
        mLng = mTouchPosition.getLongitudeE6() / 1E6;
        
        // The task's fields capture mTouchPosition, mLat, mLng and lbsGd when it is constructed
        // here, before execute.
        new getAddrTask().execute(Integer.valueOf(100));
        DebugPrint.println(TAG, "onLongPress() ended!!!");
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e){}

    @Override
    public boolean onSingleTapUp(MotionEvent e){
        return false;
    }
  
    /**
     * The current pin, or null when none has been made or it was cleared through setSearchOverlay.
     */
    public CalendarSearchOverlay getSearchOverlay()
    {
        if(mSearchOverlay != null )
            return mSearchOverlay;
        else
            return null;
    }
    
    /**
     * Replacing or clearing the pin here changes which overlay a running task updates in
     * onPostExecute.
     */
    public void setSearchOverlay(CalendarSearchOverlay overlay)
    {
        this.mSearchOverlay = overlay;
    }
    
    /* Thread Line : getAddrTask */
    class getAddrTask extends AsyncTask<Integer, Integer, Integer>
    {
        // This press's own point, geocoder, overlay and address: a later long press replaces the
        // outer ones while this task still runs.
        private final GeoPoint point = mTouchPosition;
        private final double lat = mLat, lng = mLng;
        private final LbsGeocoding geocoder = lbsGd;
        /**
         * The loading pin this task made, kept apart from mSearchOverlay so onPostExecute can tell
         * whether it is still on the map.
         */
        private CalendarSearchOverlay overlay;
        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs on the UI
         * thread after doInBackground returns.
         */
        private String address;
        
        @Override
        protected void onPreExecute() {
            DebugPrint.println(TAG, "onPreExecute() called!!!");
            super.onPreExecute();
            
            // create loading overlay
            if(mSearchOverlay != null)
            {
                // Only one search pin exists at a time: the old pin's popup view and overlay both
                // go before the new one is made.
                mSearchOverlay.removePopup();
                mMapView.getOverlays().remove(mSearchOverlay);
                mSearchOverlay = null;
            }
            
            String title = mContext.getResources().getText(R.string.loading).toString(); 
            
            OverlayItem mItem = new OverlayItem(mTouchPosition, title, null);
            // Built not complete, so taps on the loading popup send nothing; the constructor also
            // shows the popup and may toast when there is no network.
            mSearchOverlay = new CalendarSearchOverlay(mContext, place_pin, mMapView, mItem, false);
            overlay = mSearchOverlay;
            
            mMapView.getOverlays().add(mSearchOverlay);
            // Centres the map on the press point.
            mMapView.getController().animateTo(mTouchPosition);
            mMapView.postInvalidate();
            
            DebugPrint.println(TAG, "onPreExecute() ended!!!");
        }
        
        @Override
        protected Integer doInBackground(Integer... update_code) {
            DebugPrint.println(TAG, "doInBackground() called!!!");
            // Tries at most three times, a second apart, and stops early on success or when the
            // task is cancelled.
            for(int i = 0; i < 3 && !isCancelled(); i++)
            {
                if(i > 0) {
                    // One-second pause before each retry, none before the first try.
                    SystemClock.sleep(1000);
                }
                // Also published in the provider's shared status field.
                CalendarSearchProvider.iGeocodingResult = geocoder.getGoogleRevGeocoding(lat, lng);
                
                // retry until reverse geocoding succeeds
                if(CalendarSearchProvider.iGeocodingResult == LbsParser.GEOCODING_STATUS_CODE__OK)   {
                    break;
                }
            }
            // Read even after failed tries; onPostExecute discards it unless the status is OK.
            address = geocoder.getRevAddress();
            
            DebugPrint.println(TAG, "doInBackground() ended!!!");
            return CalendarSearchProvider.iGeocodingResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
            DebugPrint.println(TAG, "onPostExecute() called!!!");
            
            super.onPostExecute(result);

            // A later long press, a search or Cancel took this task's pin off the map: the address
            // is no longer wanted.
            if(!mMapView.getOverlays().contains(overlay))
            {
                return;
            }
            // No address after the last try: the loading pin goes and a toast says so.
            if(result != LbsParser.GEOCODING_STATUS_CODE__OK)
            {
                overlay.removePopup();
                mMapView.getOverlays().remove(overlay);
                Toast.makeText(mContext, R.string.no_search_result, Toast.LENGTH_SHORT).show();
                return;
            }

            // mSearchOverlay is null here only if setSearchOverlay(null) cleared it, since this
            // class reassigns it right after nulling it in onPreExecute; then a fresh completed
            // pin is built at this press's point.
            if(mSearchOverlay != null)
            {
                DebugPrint.println(TAG, "popup text set");
                mSearchOverlay.setPopUpText(address, null);
            }
            else
            {
                OverlayItem mItem = new OverlayItem(point, address, null);
                // Built complete, and its constructor sets the popup text, so mAddr already holds
                // the address before setComplete.
                mSearchOverlay = new CalendarSearchOverlay(mContext, place_pin, mMapView, mItem, true);
                mMapView.getOverlays().add(mSearchOverlay);
            }
            
            // Broadcasts the address and coordinates now that the popup text holds the address.
            mSearchOverlay.setComplete(true);
            // Redraws so the updated pin appears.
            mMapView.postInvalidate();
            
            DebugPrint.println(TAG, "getAddr success");
            DebugPrint.println(TAG, "onPostExecute() ended!!!");
        }
    };
}
