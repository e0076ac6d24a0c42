/*
 * Drives a side menu for a paired band. It shows the band's name, battery, Bluetooth state and a
 * firmware/MAC/serial summary, and the host redraws these by calling update() or updateLevel().
 * The feature list opens FeaturesFragmentActivity for a chosen screen or starts a weather lookup.
 * The settings list starts a firmware update check or a factory-reset confirmation. Network,
 * download, weather and dialog results come back through the interface callbacks below, and the
 * weather lookup runs as a chain of worker threads posting to mHandler. progressDialog is shared
 * by the update check and the weather chain.
 */
package com.draletra.smart.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.net.CustomTextHttpResponseHandler;
import com.draletra.smart.net.NetErrorCodeUtils;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.CustomDialog;
import com.draletra.smart.view.CustomListview;
import com.draletra.smart.view.UpdateDialog;
import com.draletra.smart.view.UpgradePromptDialog;
import com.draletra.smart.view.adapters.CommonAdapter;
import com.draletra.smart.view.adapters.DeviceSettingsAdapter;
import com.draletra.smart.weather.BaiduLotion;
import com.draletra.smart.weather.Configration;
import com.draletra.smart.weather.GetWeather;
import com.draletra.smart.weather.Location;
import com.draletra.smart.weather.YahooWeather;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the listener for both lists and the callback target for RequestManager,
 * the upgrade prompt, GetWeather and both CustomDialogs, so the callback methods further down are
 * driven by those objects.
 */
public class LeftMenuFragment extends Fragment implements AdapterView.OnItemClickListener, NetResultCallback,
		CustomTextHttpResponseHandler.OnDownloadApkCallback, UpgradePromptDialog.UpgradePromptCallback,
		GetWeather.OnResult, CustomDialog.OnCallback {
	private static final String TAG = "LeftMenuFragment";
	/**
	 * Host activity set in onAttach; showAlertDialog casts it back to Activity, so the fragment
	 * must be attached to an Activity.
	 */
	private Context mContext;
	private CustomListview mListView;
	private CustomListview mDeviceSettingsListView;
	private TextView mTxtDeviceName;
	private ImageView mImgBluetooth;
	private TextView mTxtBatteryLevel;
	private ImageView mImgBattery;
	private BtManager mBtManager;
	private CommonAdapter adapter;
	private DeviceSettingsAdapter mDeviceSettingsAdapter;
	/**
	 * One icon set is passed to CommonAdapter with whichever title array bindWidgets picks.
	 */
	private int[] mResourceIds = { R.drawable.left_menu_disconnected,
			R.drawable.left_menu_flip, R.drawable.left_menu_brightness,
			R.drawable.left_menu_alarm, R.drawable.left_menu_date,
			R.drawable.left_menu_weather, R.drawable.left_menu_unlock, };
	private String[] mTitlesArray;
	private String[] mTitles1Array;

	/**
	 * Titles for the settings list: index 0 is the upgrade row and index 1 the reset row, matching
	 * the positions onItemClick checks. bindWidgets replaces this array, and update() replaces it
	 * again when a custom model name is known.
	 */
	private String[] mDeviceSettingsArray = new String[2];
	private int[] mDeviceSettingsIds = { R.drawable.left_menu_update,
			R.drawable.left_menu_reset };

	private BtManagerService mService;

	private RequestManager mRequestManager;

	private Dialog mAlertDialog;
	private String mStrUpdate;
	private String mStrResetFactory;
	private String mStrSerialNumber;

	private String mStrDialogTitle;
	private String mStrDialogMessage;
	private CustomDialog mDialog;

	/**
	 * Each ProgressDialog.show overwrites this reference, so the dismiss calls act on whichever
	 * dialog was shown last, by either flow.
	 */
	private ProgressDialog progressDialog = null;
	private String mStrResetTitle;
	private String mStrResetMsg;
	private CustomDialog mCustomDialog;

	private LocationThread mLocationThread;
	/**
	 * Written by LocationThread on its own thread and read on the handler's thread in
	 * GPS_COMPLETE.
	 */
	private String mStrLocation="";
	private String mStrWeather="";
	/**
	 * Format string with one placeholder, filled with the resolved location while weather is
	 * fetched.
	 */
	private String mStrMsg ="";

	private BaiduLotion mBaiduLotion;
	private Location mLocation;
	private GetWeather mGetWeather;
	/**
	 * Replaced with a new list by each GetYahooWeatherThread; onSuccess iterates it.
	 */
	private List<YahooWeather> mWeatherList ;

	private String mWoeid = "";
	/**
	 * Last known battery text, kept so update() can still draw it when the link is down and the
	 * band cannot be read.
	 */
	private String mCurBatteryLevel="";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment with this as OnResult, so the woeid and weather results arrive
		// at onWoeidSuccess, onSuccess and onFail.
		mGetWeather = new GetWeather(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBtManager = BtManager.getInstance();
		// Must run before bindWidgets, which reads the title arrays, and before mCustomDialog is
		// built from the reset title and message.
		loadMenuTitle();
		View view = inflater.inflate(R.layout.frame_left_menu, null);
		bindWidgets(view);
		mCustomDialog = new CustomDialog(mContext, mStrResetTitle,
				mStrResetMsg, this);
		// init fills the strings that createAlertDialog passes to mDialog, so this order is
		// required.
		init();
		createAlertDialog();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Nothing runs unless the SPP link is up. On the feature list, position 5 (weather) locates the
	 * phone, and the rest map to the "index" extra FeaturesFragmentActivity reads.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "onItemClick position: " + position);
		if (!mBtManager.isSppReady()) {
			Toast.makeText(mContext, R.string.toast_connect_band,
					Toast.LENGTH_SHORT).show();
		} else {
			if (parent == mListView) {

				Intent intent = new Intent(mContext,
						FeaturesFragmentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				if (position == 0) {
					intent.putExtra("index", Utils.FRAGMENT_BLUETOOTH_DISCONNECTED_REMINDER);
					mContext.startActivity(intent);
				} else if (position == 1) {
					intent.putExtra("index", Utils.FRAGMENT_FLIP_WRIST);
					mContext.startActivity(intent);
				} else if (position == 2) {
					intent.putExtra("index", Utils.FRAGMENT_BRIGHTNESS);
					mContext.startActivity(intent);

				} else if (position == 3) {
					intent.putExtra("index", Utils.FRAGMENT_TRANSACTION_ALARM);
					mContext.startActivity(intent);

				} else if (position == 4) {
					intent.putExtra("index", Utils.FRAGMENT_INDEX_TIME_AND_DATE);
					mContext.startActivity(intent);
				} else if (position == 5) {
					gps();
				} else if (position == 6) {
					intent.putExtra("index", Utils.FRAGMENT_INDEX_NOTIFICATION);
					mContext.startActivity(intent);

				} else if (position == 7) {
					intent.putExtra("index", Utils.FRAGMENT_SMART_LOCK);
					mContext.startActivity(intent);

				}
			}

			if (parent == mDeviceSettingsListView) {
				if (position == 0) {
					// If a local upgrade is already on hand, the user confirms it through mDialog,
					// whose confirm sends the LOCAL_UPGRADE broadcast. Otherwise the server is
					// asked for a newer firmware.
					if (mBtManager.isSppReady()
							&& mBtManager.hasLocalUpgrade()) {
						showAlertDialog();
					} else {
						requestCheckNewBand();
					}

				} else if (position == 1) {
					// Confirming this dialog sends the RESET_FACTORY broadcast in callback().
					mCustomDialog.show();
				}
			}
		}
	}

	private void requestCheckNewBand() {
		// the download state is stored under this id as preference key
		int bandId = Utils.NOTIFICATION_BAND_ID;

		String isDownloading = Utils.getValueFromSharedpreference(mContext,
				String.valueOf(bandId), "no");
		Log.d(TAG, " isDownloading == " + isDownloading);
		// Only the stored value "no" starts a check. Any other stored value shows the downloading
		// toast and sends no request.
		if (isDownloading.equals("no")) {
			progressDialog = ProgressDialog.show(mContext, "",
					getString(R.string.check_update));
			mRequestManager = RequestManager.getInstance();
			// Both callbacks are registered before the request is made, so the results reach
			// onDownloadResults and the onSuccess/onFailure overloads that close the progress
			// dialog.
			mRequestManager.registerCallback(this);
			mRequestManager.setDownloadApkCallback(this);
			mRequestManager.requestCheckNewBand(false);
		} else {
			Toast.makeText(mContext, getString(R.string.downloading),
					Toast.LENGTH_LONG).show();
		}
	}

	private void init() {
		Resources rs = mContext.getResources();
		mStrDialogTitle = rs.getString(R.string.local_upgrade_title);
		mStrDialogMessage = rs.getString(R.string.local_upgrade_message);

	}

	private void createAlertDialog() {
		mDialog = new CustomDialog(mContext, mStrDialogTitle, mStrDialogMessage,
				this);
	}

	private void showAlertDialog() {
		// Avoids opening a dialog window for an activity that is already finishing. The isShowing
		// check keeps repeated clicks from showing it twice.
		if (!((Activity) mContext).isFinishing()) {
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		}

	}

	/**
	 * Refreshes the header and the settings summary from the band. Each live value that is
	 * non-empty is saved to preferences, and each empty one is replaced by the last saved value,
	 * so the menu keeps showing the last known details while the band is disconnected.
	 */
	public void update() {
		adapter.notifyDataSetChanged();
		// The battery is read only over a ready link; otherwise mCurBatteryLevel keeps its
		// previous value.
		if (mBtManager.isSppReady()) {
			String batteryLevel = mBtManager.getDeviceBatteryLevel();
			Log.d(TAG, "batteryLevel: " + batteryLevel);
			mCurBatteryLevel = batteryLevel;
		}

		String customModel = mBtManager.getDeviceCustomModel();
		Log.d(TAG, "customModel: " + customModel);

		String serialNumber = mBtManager.getDeviceSerialNumber();
		// Key "serialumber" is used both to save and to read, so the two must stay identical.
		if (!TextUtils.isEmpty(serialNumber)) {
			Utils.mSerialNumber = serialNumber;
			Utils.saveValueToSharedpreference(mContext, "serialumber",
					serialNumber);
		} else {
			Utils.mSerialNumber = Utils.getValueFromSharedpreference(mContext,
					"serialumber", "");
		}
		Log.d(TAG, "serialNumber: " + serialNumber);

		// Without a custom model the settings titles are left as they were. With one, the upgrade
		// row's title becomes the model name, e.g. {model, reset text}.
		if (TextUtils.isEmpty(customModel)) {
			mTxtDeviceName.setText("X-Band");
		} else {
			mBtManager.getCustomerDeviceSerialNumber();
			mDeviceSettingsArray = new String[] { customModel, mStrResetFactory };

			mTxtDeviceName.setText(customModel);
		}

		// Sets the icon for any input, unknown if unparsable, but only writes the percentage text
		// when the level is non-empty.
		updateLevel(mCurBatteryLevel);
		if(!TextUtils.isEmpty(mCurBatteryLevel)){
			mTxtBatteryLevel.setText(mCurBatteryLevel + "%");
		}
		if (mBtManager.isSppReady()) {
			mImgBluetooth.setImageResource(R.drawable.settings_bt_connect);
		} else {
			mImgBluetooth.setImageResource(R.drawable.settings_bt_disconnect);
		}

		String version = mBtManager.getDeviceFirmwareVersion();
		Log.d(TAG, "version: " + version);

		String macAddress = mBtManager.getDeviceBtAddress();
		String address = cutBtAddress(macAddress);

		if (TextUtils.isEmpty(version)) {
			version = Utils.getValueFromSharedpreference(mContext,
					"firm_version", "");
		} else {
			Utils.saveValueToSharedpreference(mContext,
					"firm_version", version);
		}

		if (TextUtils.isEmpty(address)) {
			address = Utils.getValueFromSharedpreference(mContext, "mac",
					"");
		} else {
			Utils.saveValueToSharedpreference(mContext, "mac", address);
		}

		// Summary entries in order version, address, serial, handed to the adapter together with
		// the current titles.
		String[] summary = { version, address, Utils.mSerialNumber };
		mDeviceSettingsAdapter.update(mDeviceSettingsArray, summary);
	}

	/**
	 * Called from outside with a pushed battery value. The charging flag is only logged, and the
	 * level is stored so later update() calls reuse it.
	 */
	public void updateLevel(String level,boolean charging) {
		Log.d(TAG, "updateLevel level = " + level + " ,isCharging = "+charging);
		mCurBatteryLevel = level;
		updateLevel(level);
		if(!TextUtils.isEmpty(level)){
			mTxtBatteryLevel.setText(level + "%");
		}
		
	}

	/**
	 * Returns "" for null or empty input and keeps at most the first 17 characters, e.g. a
	 * 20-character string loses its last 3.
	 */
	private String cutBtAddress(String mac) {
		if (TextUtils.isEmpty(mac)) {
			return "";
		}
		if (mac.length() > 17) {
			return mac.substring(0, 17);
		}
		return mac;
	}

	/**
	 * Picks the icon for the first upper bound the level meets: "42" gives the 60 icon, "0" gives
	 * the 5 icon. Null or non-numeric text throws NumberFormatException and shows the unknown
	 * icon, and a value above 100 such as "120" matches no branch and leaves the icon unchanged.
	 */
	private void updateLevel(String strLevel) {
		try {
			int level = Integer.parseInt(strLevel);
			if (level <= 5) {
				mImgBattery.setImageResource(R.drawable.settings_battery_5);
			} else if (level <= 10) {
				mImgBattery.setImageResource(R.drawable.settings_battery_10);
			} else if (level <= 30) {
				mImgBattery.setImageResource(R.drawable.settings_battery_30);
			} else if (level <= 60) {
				mImgBattery.setImageResource(R.drawable.settings_battery_60);
			} else if (level <= 90) {
				mImgBattery.setImageResource(R.drawable.settings_battery_90);
			} else if (level <= 100) {
				mImgBattery.setImageResource(R.drawable.settings_battery_100);
			}
		} catch (Exception e) {
			mImgBattery.setImageResource(R.drawable.settings_battery_unknown);
		}

	}

	private void bindWidgets(View view) {

		mListView = (CustomListview) view.findViewById(R.id.features_lsitview);
		// On API 21 and later the list uses the second title array, the one shown when smart lock
		// is supported.
		if (supportSmartLock()) {
			adapter = new CommonAdapter(mContext, CommonAdapter.MODE_DEVICE, mTitles1Array,
					mResourceIds);
		} else {
			adapter = new CommonAdapter(mContext, CommonAdapter.MODE_DEVICE, mTitlesArray, mResourceIds);
		}

		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		mDeviceSettingsListView = (CustomListview) view
				.findViewById(R.id.device_settings_lsitview);

		// The initial upgrade title is formatted with the default name "X-Band" until update()
		// learns a model name.
		mStrUpdate = String.format(mContext.getResources().getString(
				R.string.update_device), "X-Band");
		mStrResetFactory = mContext.getResources().getString(
				R.string.reset_factory);
		mStrSerialNumber = mContext.getResources().getString(
				R.string.left_menu_serialnumber);
		mDeviceSettingsArray = new String[] { mStrUpdate, mStrResetFactory };

		mDeviceSettingsAdapter = new DeviceSettingsAdapter(mContext,
				mDeviceSettingsArray, mDeviceSettingsIds);
		mDeviceSettingsListView.setAdapter(mDeviceSettingsAdapter);
		mDeviceSettingsListView.setOnItemClickListener(this);

		mTxtDeviceName = (TextView) view.findViewById(R.id.device_name);
		mTxtBatteryLevel = (TextView) view.findViewById(R.id.battery_level);
		mImgBattery = (ImageView) view.findViewById(R.id.battery);
		mImgBluetooth = (ImageView) view.findViewById(R.id.bluetooth);

	}

	private void loadMenuTitle() {
		mTitlesArray = mContext.getResources().getStringArray(
				R.array.left_menu_feature_titles);
		mTitles1Array = mContext.getResources().getStringArray(
				R.array.left_menu_feature_titles1);
		mStrMsg = mContext.getResources().getString(R.string.weather_msg);
		mStrResetTitle = mContext.getResources().getString(
				R.string.reset_factory);
		mStrResetMsg = mContext.getResources().getString(
				R.string.reset_factory_msg);
	}

	@Override
	public void onDownloadResults(int mustUpgrade, long totalSize,
			String verno, String createComments, String request,
			String fileName, String filePath, String md5) {

		// Closes the "checking" dialog opened in requestCheckNewBand before any result is shown.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		String newVersion = verno.trim();
		if (mBtManager.isSppReady()) {
			String oldVersion = mBtManager.getDeviceFirmwareVersion();
			// Both versions are trimmed before comparing, so "1.2 " on the band and "1.2" from the
			// server count as the same, and the method stops with the already-newest message.
			if (!TextUtils.isEmpty(oldVersion) && oldVersion.trim().equals(newVersion)) {
				NetErrorCodeUtils.errorCodeMessage(R.string.is_already_new);
				return;
			}
		}

		Utils.mFirmVersion = newVersion;

		String firmVersion = Utils
				.getValueFromSharedpreference(mContext,
						"update_firm_version", "").trim();
		Log.d(TAG, "firmVersion: " + firmVersion);
		// If an upgrade file already exists and its saved version equals the server's, the user is
		// only prompted with the tag "b_check_newestband", which onUpgrade later matches, instead
		// of downloading again.
		if (Utils.isBandUpgradeExists() && !TextUtils.isEmpty(firmVersion)
				&& firmVersion.equals(newVersion)) {
			UpgradePromptDialog dialog = new UpgradePromptDialog(mContext,
					"b_check_newestband", this);
			dialog.show();

		} else {
			// mustUpgrade 1 starts the download at once, 0 lets the user decide in UpdateDialog,
			// and any other value does nothing.
			if (mustUpgrade == 1) {
				Toast.makeText(mContext, getString(R.string.must_upgrade),
						Toast.LENGTH_LONG).show();
				mRequestManager.requestDownloadFile(totalSize, request,
						fileName, filePath, md5, newVersion);
			} else if (mustUpgrade == 0) {
				UpdateDialog dialog = new UpdateDialog(mContext, totalSize,
						createComments, request, fileName, filePath, md5, newVersion);
				dialog.show();
			}
		}
	}

	@Override
	public void onPreExecute() {

	}

	/**
	 * This and the failure and cancel callbacks below only close the progress dialog; results
	 * themselves arrive in onDownloadResults.
	 */
	@Override
	public void onSuccess(String request) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

	}

	@Override
	public void onFailure() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

	}

	@Override
	public void onFailure(String errMessage) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onCancel() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onUpgrade(String request) {
		// Reacts only to the tag passed when the prompt was built in onDownloadResults and tells
		// the upgrade receiver to proceed through a USER_UPGRADE broadcast.
		if (request.equals("b_check_newestband")) {
			Intent intent = new Intent();
			intent.setAction("com.android.action.band.USER_UPGRADE");
			mContext.sendBroadcast(intent);
		}
	}

	private void sendLocalUpgradeReceiver() {
		Intent intent = new Intent();
		intent.setAction("com.android.action.band.LOCAL_UPGRADE");
		mContext.sendBroadcast(intent);
	}

	/**
	 * Polls once a second until BaiduLotion reports it has finished. Only when a coordinate is
	 * present does it resolve an address on this thread and post GPS_COMPLETE.
	 */
	private class LocationThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (!mBaiduLotion.getIsFinish()) {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if(null!=mBaiduLotion.mBdcoordinate){
				mStrLocation = mLocation.getAddress(mBaiduLotion.getLatValue()+"" ,
						mBaiduLotion.getLongValue()+"");
				Log.d(TAG, "mStrLocation: "+mStrLocation);
					mHandler.obtainMessage(Utils.GPS_COMPLETE).sendToTarget();
			}
		}
	}

	/**
	 * Handler() binds to the looper of the thread that builds the fragment. The worker threads and
	 * weather callbacks post here so that dialog work runs on that thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "msg.what: "+msg.what);
			switch (msg.what) {

			// Posted by onFail when the weather request fails.
			case -1:
				 dismissProgressDialog();
				break;
			case Utils.GPS_INIT:
				progressDialog = ProgressDialog.show(mContext, "",
						getString(R.string.gpsing));
				break;
			case Utils.GPS_COMPLETE:
				// An empty address ends the chain with the gps_fail message. Otherwise the
				// progress text shows the place and the woeid lookup starts. The dialog exists
				// here because GPS_INIT was queued to this same handler before the location thread
				// started.
				if (TextUtils.isEmpty(mStrLocation)) {
					dismissProgressDialog();
					NetErrorCodeUtils.errorCodeMessage(R.string.gps_fail);
				} else {
					progressDialog.setMessage(String.format(mStrMsg, mStrLocation));
					CityWoeidThread cityWoeidThread = new CityWoeidThread();
					cityWoeidThread.start();
				}
				break;
				
			// Posted by onWoeidSuccess once the city id is known.
			case Utils.GET_WEATHER:
				GetYahooWeatherThread yahooWeatherThread = new GetYahooWeatherThread();
				yahooWeatherThread.start();
				break;
			case Utils.GET_WEATHER_COMPLETE:
				dismissProgressDialog();
				break;


			default:
				break;
			}
		};
	};
	
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * release() first destroys any client left from an earlier lookup. Nothing starts, and no
	 * progress dialog opens, unless Configration reports the network as open.
	 */
	private void gps() {
		release();

		if (Configration.isNetOpen(mContext, true)) {
			mHandler.obtainMessage(Utils.GPS_INIT).sendToTarget();
			mBaiduLotion = new BaiduLotion(mContext);
			mLocation = new Location();
			// The client is started before LocationThread begins polling getIsFinish on it.
			mBaiduLotion.operateClient();
			mLocationThread = new LocationThread();
			mLocationThread.start();
		}
	}

	/**
	 * Clears mLocation along with the client, so a thread from an earlier lookup would read null
	 * fields after a new gps() call.
	 */
	private void release() {
		if (null != mBaiduLotion) {
			mBaiduLotion.destroyClient();
			mBaiduLotion = null;
			mLocation = null;
		}
	}

	@Override
	public void callback(CustomDialog dialog) {
		// The dialog is identified by object identity, since both CustomDialogs report to this one
		// callback.
		if(dialog == mCustomDialog){
			Intent intent = new Intent();
			intent.setAction("com.android.action.band.RESET_FACTORY");
			mContext.sendBroadcast(intent);
		}else if(dialog == mDialog){
			sendLocalUpgradeReceiver();
		}
		
	}
	
	/**
	 * Looks up the city id for the located coordinates; the result comes back through
	 * onWoeidSuccess.
	 */
	private class CityWoeidThread extends Thread{
		@Override
		public void run() {
			super.run();
			String lat = String.valueOf(mBaiduLotion.getLatValue());
			String longitude = String.valueOf(mBaiduLotion.getLongValue());
			mGetWeather.getCityWoeid(lat, longitude);
		}
	}
	
	/**
	 * Gives GetWeather a new list and the coordinates as a BDLocation; onSuccess then reads the
	 * filled list.
	 */
	private class GetYahooWeatherThread extends Thread{
		@Override
		public void run() {
			super.run();
			mWeatherList = new ArrayList<YahooWeather>();
			BDLocation location = new BDLocation();
			location.setLatitude(mBaiduLotion.getLatValue());
			location.setLongitude(mBaiduLotion.getLongValue());
			mGetWeather.getYahooWeather(mWeatherList, location);
		}
	}
	
	@Override
	public void onWoeidSuccess(String mWoeid) {
		this.mWoeid = mWoeid;
		mHandler.obtainMessage(Utils.GET_WEATHER).sendToTarget();
	}

	@Override
	public void onSuccess() {
		// The forecast entries are only logged; GET_WEATHER_COMPLETE then closes the progress
		// dialog.
		for(YahooWeather weather:mWeatherList){
			String code = weather.getCode();
			String date = weather.getDate();
			String text = weather.getText();
			Log.d(TAG, "code: " + code+" date= "+date+" text: "+text);
		}
		mHandler.obtainMessage(Utils.GET_WEATHER_COMPLETE).sendToTarget();
	}

	@Override
	public void onFail() {
		// -1 makes the handler close the progress dialog.
		mHandler.obtainMessage(-1).sendToTarget();
	}

	/**
	 * Smart lock needs Android 5.0 (API 21) or later.
	 */
	private boolean supportSmartLock() {
		Log.d(TAG, "supportSmartLock: "+(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP));
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

}
