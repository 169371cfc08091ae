/*
 * Parses a geocoding JSON reply from a stream into three static parallel arrays: formatted
 * addresses, latitudes and longitudes. It returns an int code taken from the reply's status field.
 * Callers reset the arrays with initData, call GoogleGeocoding_JSONParsing, and read the arrays
 * when the code is GEOCODING_STATUS_CODE__OK. The arrays are shared static state, so each parse
 * that finds results replaces what an earlier one left.
 */
package com.almero.app.lbs.platform.parser;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbsParser
{
	private static final String TAG = "LbsParser";
	
	
	public static final int PARSING_GEOCODING = 1;
	
	public static final int GEOCODING_STATUS_CODE__UNKNOWN_ERROR = 0; //( Unknown )
	public static final int GEOCODING_STATUS_CODE__OK = 1; //( Success )
	public static final int GEOCODING_STATUS_CODE__ZERO_RESULTS = 2; //( No result )
	public static final int GEOCODING_STATUS_CODE__OVER_QUERY_LIMIT = 3; //( Fail )
	public static final int GEOCODING_STATUS_CODE__REQUEST_DENIED = 4; //( Fail )
	public static final int GEOCODING_STATUS_CODE__INVALID_REQUEST = 5; //( Fail )
	public static final int JSON_PARSING__OK = 6;
	public static final int JSON_PARSING__EXCEPTION_ERROR = 7;
	
	
	/**
	 * Entry i of mAddr, mLat and mLng all come from results[i]; the arrays stay null until a reply
	 * with status OK and at least one result assigns them.
	 */
	public static String [] mAddr = null;
	public static double [] mLat = null;
	public static double [] mLng = null;
	
	
	public static void initData()
	{
		mAddr = null;
		mLat = null;
		mLng = null;
	}
	
	public static int GoogleGeocoding_JSONParsing(InputStream is, int parsingMethod)
	{
		int readCount = 0;
		byte [] buffer = null;
		String jString = null;
		
		int returnStatusCode = GEOCODING_STATUS_CODE__UNKNOWN_ERROR;
		
		try
		{
			// The buffer is sized from available(), so when that reports 0 the body is skipped and
			// the method returns GEOCODING_STATUS_CODE__UNKNOWN_ERROR.
			readCount = is.available();
			
			if ( readCount > 0 )
			{
				buffer = new byte [readCount];
				
				while ( true )
				{
					if ( is.read(buffer) == -1 )
					{
						break;
					}
				}
				jString = new String(buffer, "UTF-8");
				
				
				// Any parsingMethod other than PARSING_GEOCODING falls to default and returns
				// GEOCODING_STATUS_CODE__UNKNOWN_ERROR.
				switch ( parsingMethod )
				{
				
					case PARSING_GEOCODING:
					{
						JSONObject jObject = new JSONObject(jString);
						
						if ( jObject != null )
						{
							String jStatus = jObject.getString("status");
							
							if ( jStatus.equals("OK") == true )
							{
								JSONArray jArrayResults = new JSONArray(jObject.getString("results"));
								int results_length = jArrayResults.length();
								
								
								// With status OK but an empty results array, the static arrays
								// keep whatever they held before, and the code is still OK.
								if ( results_length == 0 )
								{
									
								}
								else
								{
									mAddr = new String [results_length];
									mLat = new double [results_length];
									mLng = new double [results_length];
									
									for ( int i = 0; i < results_length; i++ )
									{
										jObject = jArrayResults.getJSONObject(i);
										
										mAddr[i] = jObject.getString("formatted_address");
										
										{
											// The geometry and location members are fetched as
											// strings and parsed again as JSON objects before lat
											// and lng are read.
											String geometry = jObject.getString("geometry");
											JSONObject jObjectGeometry = new JSONObject(geometry);
											String location = jObjectGeometry.getString("location");
											
											JSONObject jObjectLocation = new JSONObject(location);
											String lat = jObjectLocation.getString("lat");
											String lng = jObjectLocation.getString("lng");
											
											// Double.valueOf turns the text into a number, so
											// "37.5" becomes 37.5.
											mLat[i] = Double.valueOf(lat);
											mLng[i] = Double.valueOf(lng);
											
										}
									}
								}
								returnStatusCode = LbsParser.GEOCODING_STATUS_CODE__OK;
								// These breaks leave the switch, so the fallback assignment below
								// runs only for an unmatched status.
								break;
							}
							else if ( jStatus.equals("ZERO_RESULTS") == true )
							{
								returnStatusCode = LbsParser.GEOCODING_STATUS_CODE__ZERO_RESULTS;
								break;
							}
							else if ( jStatus.equals("OVER_QUERY_LIMIT") == true )
							{
								returnStatusCode = LbsParser.GEOCODING_STATUS_CODE__OVER_QUERY_LIMIT;
								break;
							}
							else if ( jStatus.equals("REQUEST_DENIED") == true )
							{
								returnStatusCode = LbsParser.GEOCODING_STATUS_CODE__REQUEST_DENIED;
								break;
							}
							else if ( jStatus.equals("INVALID_REQUEST") == true )
							{
								returnStatusCode = LbsParser.GEOCODING_STATUS_CODE__INVALID_REQUEST;
								break;
							}
							
							returnStatusCode = LbsParser.GEOCODING_STATUS_CODE__UNKNOWN_ERROR;
							
							break;
						}
					}
					break;
					
					default:
					break;
				
				}
			}
		}
		catch ( Exception e )
		{
			// Any failure yields 7, such as a missing key, a non-numeric coordinate or a read
			// error. The arrays, once assigned, may then hold only the entries filled before the
			// failure.
			returnStatusCode = JSON_PARSING__EXCEPTION_ERROR;
		}
	 	
		return returnStatusCode;
	}
}
