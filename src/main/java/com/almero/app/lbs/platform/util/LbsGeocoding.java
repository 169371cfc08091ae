package com.almero.app.lbs.platform.util;

import android.content.Context;

import com.almero.app.lbs.platform.GoogleMapsPremier.UrlSigner;
import com.almero.app.lbs.platform.http.LbsHttpRequest;
import com.almero.app.lbs.platform.parser.LbsParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * All request state and results are static, so each call on any instance overwrites the previous
 * call's data. Only httpRequest belongs to one instance.
 */
public class LbsGeocoding 
{
	/**
	 * Context passed in by the caller
	 * @see LbsGeocoding#LbsGeocoding
	 */
	private static Context mContext = null;

    public LbsHttpRequest httpRequest;
    
    /**
    * Creates a geocoding helper and keeps the given context.
    *
    * @param context : the caller's context
    */
	public LbsGeocoding(Context context)
	{		
		// mContext is static, so the context of the most recently constructed instance is the one
		// kept.
		mContext = context;			
	}
	
	private static String mLocationName = null;
	private static String mLatLng = null;
	private static String mResponseBody = null;
	
	private static String mOrgUrl = null;
	private static String mSignedUrl = null;
	
	private static URL mUrlObj = null;
	private static InputStream mIs = null;
	
	private static int mStatusCode = LbsParser.GEOCODING_STATUS_CODE__UNKNOWN_ERROR;
	
	// 0: geocoding, 1: reverse geocoding
	public static int mGeocodingType = 0;
	
	/**
	 * <ul> 
	 *  <li>Google Geocoding API</li>   
	 *  <li>This API accesses to the Google Map web-site using HTTPS with Google Map Premier authority.</li>
	 *  <li>return the location information(address, latitude and longitude) as the JSON type.</li>
	 *  <li>The response message is parsed through the LbsParser.GoogleGeocoding_JSONParsing() method. </li>
	 * </ul>
	 *   
	 * @param locationName
	 * @param iTypeLanguage
	 * <ul>
	 * 	<li>1: Korean</li>
	 * 	<li>2: OS Default</li>
	 * 	<li>3: English</li>
	 * 	<li>4: User Definition(Currently, This is same as OS Default)</li>
	 * 	<li>Other: English</li>
	 * </ul>
	 * 
	 * @return int : Geocoding response message code in <b>com.almero.app.lbs.platform.parser.LbsParser.java</b>
	 * @see LbsParser
	 * @see LbsGeocoding#requestGeocoding()
	 * @see LbsGeocoding#initGeocodingData()
	 */
	public int getGoogleGeocoding(CharSequence locationName, int iTypeLanguage)
	{
		mGeocodingType = 0;
		
		initGeocodingData();
		
		httpRequest = new LbsHttpRequest();
		
		String strParam_language = "&language=en";
		
		switch ( iTypeLanguage )
		{
			case 2:
			case 4:
			{
                // Locale.toString() gives the language plus the country, so "ko_KR" becomes
                // "&language=ko_KR".
                strParam_language = "&language=" + Locale.getDefault();
			}
			break;
			
			case 1:
			{
				strParam_language = "&language=ko";
			}
			break;
			case 3:
			{
				strParam_language = "&language=en";
			}
			break;
			// Any unlisted value keeps the English default.
			default: {} break;
		}	
		
		try
		{
			mLocationName = locationName.toString();
			// The URL must end with "&client=", because getSignedUrl appends the client id
			// directly and then signs the whole query.
			mOrgUrl = "https://maps.googleapis.com/maps/api/geocode/json"
				+ "?sensor=true"
				+ strParam_language
				+ "&address="
				+ URLEncoder.encode(mLocationName, "UTF-8")
				+ "&client=";
			
			requestGeocoding();			
		}
		catch (UnsupportedEncodingException e) 
		{
			// If encoding fails, no request is sent and mStatusCode stays UNKNOWN_ERROR (0) from
			// initGeocodingData().
			e.printStackTrace();
		}		
		
		return mStatusCode;
	}
	
	public int getGoogleRevGeocoding(double lat, double lng)
	{
		// Zoom 21 selects index 0, the first and most detailed result.
		return getGoogleRevGeocoding(lat, lng, 21);
	}
	
	/**
	 * <ul> 
	 *  <li>Google Reverse Geocoding In Info Layer</li> 
	 *  <li>This API accesses to the Google Map web-site using HTTPS with Google Map Premier authority.</li>
	 *  <li>return the location information(address, latitude and longitude) as the JSON type.</li>
	 *  <li>The response message is parsed through the LbsParser.GoogleGeocoding_JSONParsing() method. </li>
	 *  <li>This method only returns one candidate address for Reverse Geocoding.</li>
	 * </ul>   
	 * 
	 * @param lat
	 * @param lng
	 * @param zoomLevel map zoom level; lower levels pick coarser addresses
	 * 
	 * @return int : Geocoding response message code in <b>com.almero.app.lbs.platform.parser.LbsParser.java</b>
	 * @see LbsParser 
	 * @see LbsGeocoding#requestGeocoding()
	 * @see LbsGeocoding#initGeocodingData()
	 */
	public int getGoogleRevGeocoding(double lat, double lng, int zoomLevel)
	{
		mGeocodingType = 1;
		
		initGeocodingData();
		
		httpRequest = new LbsHttpRequest();
		
		String strParam_language = "&language=" + Locale.getDefault();
		
		// String.valueOf(double) always uses '.', for example "37.5,127.0", so this value is put
		// into the URL unencoded.
		mLatLng = String.valueOf(lat) + "," + String.valueOf(lng);
		
		mOrgUrl = "https://maps.googleapis.com/maps/api/geocode/json"
			+ "?sensor=true"
			+ strParam_language
			+ "&latlng="
			+ mLatLng
			+ "&client=";
		
		requestGeocoding();
		
		if ( mStatusCode == LbsParser.GEOCODING_STATUS_CODE__OK )
		{		
			int addrSize = LbsParser.mAddr.length;

			int cnt = 0;
			
			// Lower zoom levels count back from the end of the result list. With 6 results: zoom
			// 10 gives index 2, 8 gives 3, 6 gives 4, and 5 or less gives 5. With fewer results
			// the index is clamped to 0.
			if (zoomLevel > 11) {
				cnt = 0; // Locality, Road Name			
			} else if ((zoomLevel > 9) && (zoomLevel <= 11)) {
				cnt = addrSize - 4; // Neighborhood, Public Road (Admin)
				if (cnt < 0) { cnt = 0; }
			} else if ((zoomLevel > 7) && (zoomLevel <= 9)) {	
				cnt = addrSize - 3; // City(Subadmin)
				if (cnt < 0) { cnt = 0; }				
			} else if ((zoomLevel > 5) && (zoomLevel <= 7)) {				
				cnt = addrSize - 2;	// State(Admin)
				if (cnt < 0) { cnt = 0; }
			} else if ((zoomLevel <= 5)) {				
				cnt = addrSize - 1;	// Country(Admin)
				if (cnt < 0) { cnt = 0; }
			}
	
			mRevAddr = LbsParser.mAddr[cnt];
		}
		
		return mStatusCode;
	}

	/**
	 * <ul> 
	 *  <li>Google Reverse Geocoding In Favorite Layer</li> 
	 *  <li>This API accesses to the Google Map web-site using HTTPS with Google Map Premier authority.</li>
	 *  <li>return the location information(address, latitude and longitude) as the JSON type.</li>
	 *  <li>The response message is parsed through the LbsParser.GoogleGeocoding_JSONParsing() method. </li>
	 *  <li>This method only returns one candidate address for Reverse Geocoding.</li>
	 * </ul>
	 * 
	 * @param lat
	 * @param lng
	 * 
	 * @return int : Geocoding response message code in <b>com.almero.app.lbs.platform.parser.LbsParser.java</b>
	 * @see LbsParser 
	 * @see LbsGeocoding#requestGeocoding()
	 * @see LbsGeocoding#initGeocodingData() 
	 */
	public int getFavoriteGoogleRevGeocoding(double lat, double lng)
	{
		mGeocodingType = 1;
		
		initGeocodingData();
		
		httpRequest = new LbsHttpRequest();
		
		String strParam_language = "&language=" + Locale.getDefault();
		
		mLatLng = String.valueOf(lat) + "," + String.valueOf(lng);
		
		mOrgUrl = "https://maps.googleapis.com/maps/api/geocode/json"
			+ "?sensor=true"
			+ strParam_language
			+ "&latlng="
			+ mLatLng
			+ "&client=";
		
		requestGeocoding();
		
		if ( mStatusCode == LbsParser.GEOCODING_STATUS_CODE__OK )
		{		
			int addrSize = LbsParser.mAddr.length;

			int cnt = 0;
			
			// With more than two results, cnt is always 1 (the second result); otherwise the first
			// result is used.
			if (addrSize > 2) {
				cnt = addrSize - (addrSize - 1);
				if (cnt < 0) { cnt = 0; }
			}				
									
			mRevAddr = LbsParser.mAddr[cnt];
		}
		
		return mStatusCode;
	}
	
	/**
	 * InitGeocodingData 
	 * 
	 * @see LbsGeocoding#initGeocodingData()
	 */	
	public void initGeocodingData()
	{
		// Re-set data for Geocoding or Reverse Geocoding
		mRevAddr = null;
		mStatusCode = LbsParser.GEOCODING_STATUS_CODE__UNKNOWN_ERROR;
		
		mLocationName = null;
		mLatLng = null;
		mResponseBody = null;
		
		mOrgUrl = null;
		mSignedUrl = null;
		
		mUrlObj = null;
		mIs = null;
	}
	
	public static String mRevAddr = null;
	
	/**
	 * Whether the last request geocoded this name and succeeded, so that LbsParser's data answers it.
	 */
	public static boolean isResultOf(String locationName)
	{
		return mStatusCode == LbsParser.GEOCODING_STATUS_CODE__OK && locationName.equals(mLocationName);
	}
	
	/**
	 * getRevaddress string 
	 * @return String : the return value of revaddress, or null if it is empty
	 */
	public String getRevAddress()
	{		
        // An empty address is turned into null so that callers only need to check for null.
        if (mRevAddr != null && mRevAddr.length() == 0) {
        	mRevAddr = null;
        }
                
		return mRevAddr;
	}
		
	
	/**
	* requestGeocoding()
	* Signs the request URL, sends it with <b>LbsHttpRequest.request()</b> and parses the
	* JSON response with <b>GoogleGeocoding_JSONParsing()</b> in LbsParser.
	* The result code is stored in mStatusCode.
	*
	* @see LbsParser
	*/	
	public void requestGeocoding()
	{
	try
		{
			// Signing and request errors are only logged. mStatusCode then keeps the UNKNOWN_ERROR
			// value set by initGeocodingData().
			mSignedUrl = UrlSigner.getSignedUrl(mOrgUrl);
			
			mUrlObj = new URL(mSignedUrl);
			
			if ( mUrlObj != null )
			{
				mResponseBody = httpRequest.request(mUrlObj, "GET", null);
				
				// The body is re-encoded as UTF-8 in a ByteArrayInputStream so that the parser's
				// available() covers the whole body.
				mIs = new ByteArrayInputStream(mResponseBody.getBytes("UTF-8"));
				mStatusCode = LbsParser.GoogleGeocoding_JSONParsing(mIs, LbsParser.PARSING_GEOCODING);
			}
			
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
			
	}
}
