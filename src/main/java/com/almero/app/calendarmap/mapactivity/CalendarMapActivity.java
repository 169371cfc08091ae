package com.almero.app.calendarmap.mapactivity;

import android.app.ActionBar;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.almero.app.calendarmap.R;
import com.almero.app.calendarmap.mapdata.CalendarSearchData;
import com.almero.app.calendarmap.mapdata.CalendarSearchProvider;
import com.almero.app.calendarmap.mapdebug.DebugPrint;
import com.almero.app.calendarmap.mapoverlay.CalendarOverlay;
import com.almero.app.calendarmap.mapoverlay.CalendarSearchOverlay;
import com.almero.app.lbs.platform.parser.LbsParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 지도 Activity
 */

public class CalendarMapActivity extends MapActivity implements
		SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

	private final String TAG = CalendarMapActivity.class.getSimpleName();

	// Location Based Service Map
	private MapView mapView;
	// Map Controller
	private MapController mapCtr;
	// 내위치 버튼
	private ImageView mMyLocationButton;
	// 검색 결과를 표시할 Overlay
	private CalendarOverlay mOverlay;
	// 내위치 Overlay
	private MyLocationOverlay mMyLocationOverlay;
	// 현재 위치 정보 저장을 위한 Location Manager
	private LocationManager mLocationManager;
	// CPU 동작 유지를 위한 Wake Lock
	private PowerManager.WakeLock mWakeLock;

	// Action Bar의 돋보기 버튼 ID
	private final int MENU_SEARCH = 100;
	// Action Bar를 제어하기 위한 변수
	private ActionBar acBar = null;
	// 검색 View
	private SearchView mSearchView;
	// 검색바를 표시하기 위한 MenuItem
	private MenuItem mSearchMenu;

	private boolean bSearchMode = false;
	// 검색 결과 주소를 넘기위한 번들
	private Bundle mAddrBundle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Action Bar 사용을 위한 창 옵션 적용 및 Action Bar 생성
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		setContentView(R.layout.v01_lbs_calendar_activity);

		if (!isExistNativeLib()) {
			copyNativeLib(getApplicationContext());
		}

		initMapView();
		initMyLocation();

		findViewById(R.id.btn_cancel).setOnClickListener(mClickListener);
		findViewById(R.id.btn_done).setOnClickListener(mClickListener);

		ConnectivityManager mManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mMobile = mManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo mWifi = mManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (((mMobile == null) || (!mMobile.isConnectedOrConnecting()))
				&& ((mWifi == null) || (!mWifi.isConnectedOrConnecting()))) {
			Toast.makeText(CalendarMapActivity.this, R.string.connect_network,
					Toast.LENGTH_SHORT).show();
		}
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_cancel:
				setSearchStatus(false);
				break;

			case R.id.btn_done:
				sendData(mAddrBundle);
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		registerReciver();
	}

	@Override
	protected void onStop() {
		super.onStop();

		unregisterReciver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 내위치 Overlay가 열림 상태면 닫아줌
		if (mMyLocationOverlay != null) {
			mMyLocationOverlay.disableMyLocation();
			mapView.getOverlays().remove(mMyLocationOverlay);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Wake Lock을 이용모드로 바꿔줌
		mWakeLock.acquire();

		// 내위치 Overlay활성화
		if (mMyLocationOverlay == null) {
			mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		}
		mapView.getOverlays().add(mMyLocationOverlay);
		mMyLocationOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 내위치 Overlay가 열림 상태면 닫아줌
		if (mMyLocationOverlay != null) {
			mMyLocationOverlay.disableMyLocation();
			mapView.getOverlays().remove(mMyLocationOverlay);
		}

		// Wake Lock을 대기모드로 바꿔줌
		mWakeLock.release();
	}

	@Override
	protected boolean isRouteDisplayed() {

		return false;
	}

	/**
	 * Action Bar Menu(돋보기 버튼)을 생성해줌
	 * 
	 * @param menu
	 *            Menu를 인플레이션할 메뉴
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.search_menu, menu);
		mSearchMenu = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) mSearchMenu.getActionView();

		if (mSearchView != null) {
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			mSearchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			mSearchView.setQueryRefinementEnabled(false);
			mSearchView.setOnQueryTextListener(this);
			mSearchView.setOnSuggestionListener(this);
		}

		return true;
	}

	/**
	 * 뒤로가기 키를 누를경우 검색 모드를 해제하고 Activity를 종료함
	 * 
	 * @param keyCode
	 *            KeyCode[BackKey : 4]
	 * @param event
	 *            KeyEvent Object
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (bSearchMode || (mMyLocationOverlay != null)) {
				if (bSearchMode) {
					setSearchStatus(false);
				}

				// 내위치 Overlay가 열림 상태면 닫아줌
				if (mMyLocationOverlay != null) {
					mMyLocationOverlay.disableMyLocation();
					mMyLocationOverlay = null;
				}

				ZoomButtonsController zoomController = mapView
						.getZoomButtonsController();
				if (zoomController.isVisible()) {
					zoomController.setVisible(false);
				}
				finish();

				ret = true;
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	// MapView 초기화
	private void initMapView() {
		mapView = findViewById(R.id.lbs_map_view);
		mapView.setBuiltInZoomControls(true);
		mOverlay = new CalendarOverlay(this);
		mapView.getOverlays().add(mOverlay);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mapCtr = mapView.getController();
		mapCtr.setZoom(18);

		// 폰 Wake Lock을 생성함
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK,
				"PowerManager.PARTIAL_WAKE_LOCK");
	}

	/**
	 * 
	 * 내위치 버튼 클릭 리스너 및 내위치 초기화
	 * 
	 */
	private void initMyLocation() {
		mMyLocationButton = findViewById(R.id.my_location_btn);
		mMyLocationButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setMyLocationOverlay();
			}
		});

		mMyLocationOverlay = new MyLocationOverlay(this, mapView);
	}

	/**
	 * 내위치 활성화
	 */
	private void setMyLocationOverlay() {
		// 내위치 Overlay가 있으면 지도에서 제거함
		if (mMyLocationOverlay != null) {
			mapView.getOverlays().remove(mMyLocationOverlay);
		}

		if (mMyLocationOverlay == null) {
			mMyLocationOverlay = new MyLocationOverlay(this, mapView);
		}

		mMyLocationOverlay.enableMyLocation();
		mapView.getOverlays().add(mMyLocationOverlay);

		// 첫 위치가 잡히면 내위치로 지도를 이동함
		mMyLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				mapCtr.animateTo(mMyLocationOverlay.getMyLocation());
			}
		});
	}

	/**
	 * CalendarMapActivity가 BackGround로 동작중일 때의 검색 관련 데이터 표시
	 */
	private void MoveToSearchPoint() {
		CalendarSearchData data = new CalendarSearchData();

		int iSelectedGeocodingItem = CalendarSearchProvider.iSelectedGeocodingItem;

		if (CalendarSearchProvider.iGeocodingResult == LbsParser.GEOCODING_STATUS_CODE__OK) {
			data.lat = LbsParser.mLat[iSelectedGeocodingItem];
			data.lng = LbsParser.mLng[iSelectedGeocodingItem];
			data.strText = LbsParser.mAddr[iSelectedGeocodingItem];

			// 검색한 장소를 표시하기 위한 Drawable 이미지를 Resource에서 불러온 후 출력 영역을
			// 지정해줌
			Drawable place_pin = getResources().getDrawable(
					R.drawable.calendar_place_pin);
			place_pin.setBounds(0, 0, place_pin.getIntrinsicWidth(),
					place_pin.getIntrinsicHeight());

			// 검색 결과 Overlay를 초기화 시킴
			if (mOverlay.getSearchOverlay() != null) {
				mOverlay.getSearchOverlay().removePopup();
				mapView.getOverlays().remove(mOverlay.getSearchOverlay());
				mOverlay.setSearchOverlay(null);
			}

			// GeoPoint를 생성하여 OverlayItem에 설정한 뒤 Overlay와 Overlay Item을 추가 후
			// getController().animateTo(mPoint) 함수를 이용하여 검색 결과 Overlay의 좌표가 화면
			// 중앙에 올 수 있도록 이동한 뒤 화면을 새로 그림
			GeoPoint mPoint = new GeoPoint((int) (data.lat * 1E6),
					(int) (data.lng * 1E6));
			OverlayItem mItem = new OverlayItem(mPoint, data.strText, null);

			CalendarSearchOverlay mSearchOverlay = new CalendarSearchOverlay(this,
					place_pin, mapView, mItem, true);

			mAddrBundle = new Bundle();
			mAddrBundle.putString("address", mItem.getTitle());
			mAddrBundle.putInt("latitude", mItem.getPoint().getLatitudeE6());
			mAddrBundle.putInt("longitude", mItem.getPoint().getLongitudeE6());

			// 완료 바를 표시
			setSearchStatus(true);

			// 새 검색 결과 Overlay를 설정
			mOverlay.setSearchOverlay(mSearchOverlay);

			// Overlay가 추가되어야 열림.
			mapView.getOverlays().add(mOverlay.getSearchOverlay());
			mapView.getController().animateTo(mPoint);
			mapView.postInvalidate(); // 화면을 다시 그려줌.
		}
	}

	/** 
	 * 완료 버튼 입력시 bundle 값을 전해줌
	 * 
	 * @param bundle
	 *            Send할 주소 정보가 담긴 bundle
	 */
	
	public void sendData(Bundle bundle) {
		if (bundle != null) {
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * 검색 모드에 따라 완료 바를 표시하거나 숨김
	 *
	 * @param searchmode
	 *            검색Done 버튼을 화면에 띄울지 아닐지 결정하는 변수
	 */
	private void setSearchStatus(boolean searchmode) {
		bSearchMode = searchmode;

		if (bSearchMode) {
			findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.confirm_layout).setVisibility(View.GONE);
			// search_complete가 검색 결과 Overlay 없이 올 수 있으므로 있을 때만 제거함
			if (mOverlay.getSearchOverlay() != null) {
				mOverlay.getSearchOverlay().removePopup();
				mapView.getOverlays().remove(mOverlay.getSearchOverlay());
			}
		}
	}

	/**
	 * 현재 상태를 반환해줌
	 */
	private boolean getSearchStatus() {
		return bSearchMode;
	}

	/**
	 * Action Filter를 추가하고 Reciver를 등록함
	 */
	public void registerReciver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.almero.app.calendarmap.MoveToSearchPoint");
		intentFilter.addAction("com.almero.app.calendarmap.inputaddress");
		intentFilter.addAction("com.almero.app.calendarmap.search_complete");
		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Reciver를 제거함
	 */
	public void unregisterReciver() {
		unregisterReceiver(mReceiver);
	}

	/**
	 * Reciver[BroadCast Reciver]가 수신을 받으면 처리를 해줌
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"com.almero.app.calendarmap.MoveToSearchPoint")) {
				DebugPrint.println(TAG,
						"com.almero.app.calendarmap.MoveToSearchPoint");

				// 지도에서 검색한 위치로 이동
				MoveToSearchPoint();

			} else if (intent.getAction().equals(
					"com.almero.app.calendarmap.inputaddress")) {

				mAddrBundle = intent.getExtras();

				sendData(mAddrBundle);

			} else if (intent.getAction().equals(
					"com.almero.app.calendarmap.search_complete")) {

				mAddrBundle = intent.getExtras();

				String addr = mAddrBundle.getString("address");
				int lat = mAddrBundle.getInt("latitude");
				int lng = mAddrBundle.getInt("longitude");

				DebugPrint.println(TAG, addr);
				DebugPrint.println(TAG, Integer.toString(lat));
				DebugPrint.println(TAG, Integer.toString(lng));

				setSearchStatus(true);
			}
		}
	};

	/**
	 * /data/data/com.almero.app.calendarmap/lib/ 경로에 Native Library인
	 * libgooglemaps.so가 있는지 확인한다.
	 * 
	 * @return 존재하면 true 아니면 false
	 */
	private boolean isExistNativeLib() {
		File nativeLibFile = new File(
				"/data/data/com.almero.app.calendarmap/lib/libgooglemaps.so");
		return nativeLibFile.exists();
	}

	/**
	 * [ assets에 있는 Native Library 복사 ]
	 * 
	 * /data/data/com.almero.app.calendarmap/lib/ 경로에 Native Library인
	 * libgooglemaps.so를 복사하도록 한다.
	 * 
	 * @param context
	 *            assets를 읽어올 Context
	 * @return 성공시 true 실패시 false
	 */
	private boolean copyNativeLib(Context context) {
		InputStream is = null;
		OutputStream os = null;
		FileOutputStream output = null;
		boolean except = false;
		byte[] bytes = new byte[2048];

		try {
			File libDirectory = new File(
					"/data/data/com.almero.app.calendarmap/lib");
			libDirectory.delete();
			libDirectory.mkdir();
			File nativeLibFile = new File(
					"/data/data/com.almero.app.calendarmap/lib/libgooglemaps.so");

			is = context.getAssets().open("libgooglemaps.so");
			output = new FileOutputStream(nativeLibFile);
			os = new BufferedOutputStream(output);

			for (int i = is.read(bytes); i != -1; i = is.read(bytes)) {
				os.write(bytes, 0, i);
			}
		} catch (IOException e) {
			except = true;
		}

		if (is != null)
			try {
				is.close();
			} catch (IOException e) {
				except = true;
			}
		if (os != null)
			try {
				os.close();
			} catch (IOException e) {
				except = true;
			}
		if (output != null)
			try {
				output.close();
			} catch (IOException e) {
				except = true;
			}

		if (except)
			return false;

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		mSearchMenu.collapseActionView();
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo searchableInfo = searchManager
				.getSearchableInfo(getComponentName());
		Intent intent = new Intent(Intent.ACTION_SEARCH);

		intent.putExtra(SearchManager.QUERY, query);
		intent.setComponent(searchableInfo.getSearchActivity());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(intent);

		return true;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		mSearchMenu.collapseActionView();
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {

		return false;
	}
}
