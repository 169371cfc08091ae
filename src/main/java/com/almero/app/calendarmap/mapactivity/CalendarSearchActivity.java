/*
 * Takes a search query from the launching intent and either reuses the geocoding results already
 * held in the static LbsParser arrays or geocodes the query in the background first. It tells the
 * map screen to move with the "MoveToSearchPoint" broadcast. The chosen item index and the
 * geocoding status pass through static fields of CalendarSearchProvider, which the map side reads
 * when the broadcast arrives. Queries that resolve are saved as recent suggestions.
 */
package com.almero.app.calendarmap.mapactivity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Window;
import android.widget.Toast;

import com.almero.app.calendarmap.R;
import com.almero.app.calendarmap.mapdata.CalendarSearchProvider;
import com.almero.app.lbs.platform.parser.LbsParser;
import com.almero.app.lbs.platform.util.LbsGeocoding;

/**
 * 검색 Activity
 */

public class CalendarSearchActivity extends Activity {
	private final String TAG = CalendarSearchActivity.class.getSimpleName();

	// Google Maps Geocoding API를 활용하여 검색 기능을 사용하기 위한 Geocoding Task
	private AsyncTaskGeocoding mAsyncthread = null;
	public LbsGeocoding lbsGd = null;
	public Context mContext = null;
	/**
	 * Shared with the background task; it may be replaced by the first stored address, so that
	 * address is what gets saved as a recent query.
	 */
	public String query = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		// Custom Title 대신 Title Bar를 Hide함
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		query = intent.getStringExtra(SearchManager.QUERY);

		if (intent.getAction().equals(Intent.ACTION_SEARCH)) {

			// Classifies the query's character set; the value is passed to the geocoder and later
			// picks the error message.
			int iTypeLanguage = CalendarSearchProvider.CheckHangul(query);
			// Stored results are reused only when LbsGeocoding.isResultOf matches them to this
			// query, which skips a network call.
			if (LbsParser.mAddr != null && LbsGeocoding.isResultOf(query)) {
				// The map activity reads LbsParser.mLat, mLng and mAddr at this index, so index 0
				// shows the first address.
				CalendarSearchProvider.iSelectedGeocodingItem = 0;

				query = LbsParser.mAddr[0];

				// The map activity registers for this action only between its onStart and onStop.
				Intent MapIntent = new Intent(
						"com.almero.app.calendarmap.MoveToSearchPoint");
				sendBroadcast(MapIntent);

				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						CalendarSearchActivity.this,
						"com.almero.app.calendarmap.CalendarSearchProvider",
						CalendarSearchProvider.MODE);
				suggestions.saveRecentQuery(query, null);

				finish();
			} else if (LbsParser.mAddr != null) {
				// The addresses left behind answer an earlier search: geocode this query first,
				// as a picked recent search is.
				CalendarSearchProvider.iSelectedGeocodingItem = 0;
				lbsGd = new LbsGeocoding(getApplicationContext());

				mAsyncthread = new AsyncTaskGeocoding();
				mAsyncthread.execute(new Integer(iTypeLanguage));
			} else {
				// This branch is reached only when mAddr is null. So any query not flagged as
				// incomplete Korean gets no_search_result.
				int msg = 0;
				if (iTypeLanguage == CalendarSearchProvider.INCOMPLETE_CHAR_SET_KOR) {
					msg = R.string.wrong_search_word;
				} else if (LbsParser.mAddr == null) {
					msg = R.string.no_search_result;
				}

				Toast.makeText(CalendarSearchActivity.this, msg,
						Toast.LENGTH_SHORT).show();
				finish();
			}

		} else if (intent.getAction().equals("android.intent.action.SUGESSTION")) {

			int iTypeLanguage = CalendarSearchProvider.CheckHangul(query);

			// OnlyHistory Result
			if (CalendarSearchProvider.bHistory == true) {
				lbsGd = new LbsGeocoding(getApplicationContext());

				mAsyncthread = new AsyncTaskGeocoding();
				mAsyncthread.execute(new Integer(iTypeLanguage));
			} else {
				Intent MapIntent = new Intent(
						"com.almero.app.calendarmap.MoveToSearchPoint");
				sendBroadcast(MapIntent);

				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						mContext, "com.almero.app.calendarmap.CalendarSearchProvider",
						CalendarSearchProvider.MODE);
				suggestions.saveRecentQuery(query, null);

				finish();

			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps onPostExecute from running after the activity is destroyed.
		if (mAsyncthread != null) {
			mAsyncthread.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * AsyncTask를 활용하여 Geocoding을 비동기로 수행하고, 결과가 있으면 지도 화면이
	 * 검색 위치로 이동하도록 알린다.
	 */
	private class AsyncTaskGeocoding extends AsyncTask<Integer, String, Boolean> {
		private Activity mActivity = null;
		int iTypeLanguage = 0;

		@Override
		protected Boolean doInBackground(Integer... params) {

			if (params.length > 0) {
				// With no parameter, the language type stays 0.
				iTypeLanguage = params[0];
			}

			// Connect to Google Maps Geocoding API.
			CalendarSearchProvider.iGeocodingResult = lbsGd.getGoogleGeocoding(
					query, iTypeLanguage);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (CalendarSearchProvider.iGeocodingResult == LbsParser.GEOCODING_STATUS_CODE__OK) {
				Intent MapIntent = new Intent(
						"com.almero.app.calendarmap.MoveToSearchPoint");
				sendBroadcast(MapIntent);

				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						mContext, "com.almero.app.calendarmap.CalendarSearchProvider",
						CalendarSearchProvider.MODE);
				suggestions.saveRecentQuery(query, null);
			} else if (CalendarSearchProvider.iGeocodingResult == LbsParser.GEOCODING_STATUS_CODE__ZERO_RESULTS) {
				// No result: the addresses of an earlier search don't answer this query either.
				LbsParser.initData();
				int msg = 0;
				if (iTypeLanguage == CalendarSearchProvider.INCOMPLETE_CHAR_SET_KOR
						|| iTypeLanguage == CalendarSearchProvider.OTHER_CHAR_SET) {
					msg = R.string.wrong_search_word;
				} else if (LbsParser.mAddr == null) {
					msg = R.string.no_search_result;
				}

				// A message of 0 means neither case matched, and no toast is shown.
				if (msg != 0) {
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				}
			}

			((Activity) mContext).finish();
			super.onPostExecute(result);
		}
	}
}
