/*
 * Shows the About screen: a list built from a string-array resource plus the app's version name.
 * Tapping the first item starts an update check through RequestManager, with this fragment
 * registered as both the network and the download callback. The server reply arrives in
 * onDownloadResults, which compares versions and then shows a toast, offers to install a package
 * already on disk, starts a download or shows an update dialog. The progress dialog and request
 * manager set up on tap are shared with those later callbacks, so the tap must come before them.
 * The second item opens the help view in another activity.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.net.CustomTextHttpResponseHandler;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.update.OpenWiFiSettingsDialog;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.UpdateDialog;
import com.draletra.smart.view.UpgradePromptDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * About settings.
 */
public class AboutFragment extends Fragment implements  AdapterView.OnItemClickListener, NetResultCallback, OpenWiFiSettingsDialog.OpenWiFiSettingsListener,CustomTextHttpResponseHandler.OnDownloadApkCallback, UpgradePromptDialog.UpgradePromptCallback{
    private static final String TAG = "AboutFragment";
    private Context mContext;
    private ActionBar mActionBar;
    private String[] mListStr;
    private ListView mListView = null;
    ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    private RequestManager mRequestManager;
    private ProgressDialog progressDialog = null;

    //WiFi连接提示框
    private OpenWiFiSettingsDialog mOpenWiFiSettingsDialog;

    /**
     * Each getInstance call builds a new fragment and overwrites this field, so it holds the most
     * recently created instance.
     */
    private static AboutFragment mInstance = null;
    private IntentFilter iFilter;
    public AboutFragment() {
    }
    public static AboutFragment getInstance(){
        mInstance = new AboutFragment();
        return mInstance;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ActionBar actionBar = activity.getActionBar();
        // setDisplayOptions replaces the whole flag set, so only the custom view stays visible and
        // the default title and home items are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.about_actionbar);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Copies the raw instructions resource to Utils.filePath in 1024-byte chunks; a missing or
     * unwritable target shows a toast asking the user to check the sdcard.
     */
    private void copyFileToSdcard(){
        InputStream is = getResources().openRawResource(R.raw.instructions);
        byte[] buff = new byte[1024];
        int count = 0;
        try {
            File fileDes = new File(Utils.filePath);
            FileOutputStream fos = new FileOutputStream(fileDes);
            while (true) {
                count = is.read(buff);
                // read returns -1 at end of stream, so the loop stops there without writing
                // anything more.
                if(count <= 0){
                    break;
                }
                fos.write(buff, 0, count);
            }
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Check your sdcard", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.about_settings, null);
        bindWidgets(view);
        // Until onCreateView has run this field is null, so showWiFiSettingsDialog needs the view
        // to exist first.
        mOpenWiFiSettingsDialog = new OpenWiFiSettingsDialog(mContext);
        init();
        return view;
    }

    private void bindWidgets(View view){
        mListView = (ListView) view.findViewById(R.id.about_content);
        TextView txtVersion = (TextView) view.findViewById(R.id.txt_version);
        String version = Utils.getVersionName(mContext);
        txtVersion.setText(version);
    }

    private void init(){
        iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mListStr = getResources().getStringArray(R.array.about_item);
        int len = mListStr.length;
        mData.clear();
        for (int i = 0; i < len; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            // These keys must match the "from" array given to the SimpleAdapter below, which maps
            // them to R.id.text and R.id.image.
            map.put("text", mListStr[i]);
            map.put("image", R.drawable.about_btn_bg);
            mData.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(mContext, mData,
                R.layout.about_list, new String[] {
                        "text", "image" },
                new int[] { R.id.text, R.id.image });
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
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
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    	switch (position) {
		case 0:
			int appId = Utils.NOTIFICATION_APP_ID;
			// 判读是否有下载任务
	        String isDownloading = Utils.getValueFromSharedpreference(mContext, String.valueOf(appId), "no");
            Log.d(TAG, " isDownloading == " + isDownloading);
	        // The preference key is the notification app id, and any stored value other than the
	        // default "no" counts as a running download, so no second check is started.
	        if (!isDownloading.equals("no")) {
	        	Toast.makeText(mContext, getString(R.string.downloading), Toast.LENGTH_LONG).show();
	        	break;
	        }
	        // Dismissed again in onFailure(), onCancel() or onDownloadResults().
	        progressDialog =  ProgressDialog.show(mContext, "", getString(R.string.check_update));
			mRequestManager = RequestManager.getInstance();
			// The manager is stored in a field because onDownloadResults later calls
			// requestDownloadFile on it, and that callback only runs after this tap.
			mRequestManager.registerCallback(this);
			mRequestManager.setDownloadApkCallback(this);
			mRequestManager.requestCheckNewApk(false);
			break;
		case 1:
			Intent intent = new Intent(getActivity(), FeaturesFragmentActivity.class);
			intent.putExtra("index", Utils.FRAGMENT_HELP_VIEW);
			startActivity(intent);
			break;
		default:
			break;
		}

    }

    /**
     * 当网络访问的时候，访问之前就会回调该函数
     */
    @Override
    public void onPreExecute() {


    }
    @Override
    public void onFailure() {
        if (null != progressDialog){
            progressDialog.dismiss();
        }

    }
    @Override
    public void onSuccess(String request) {

    }

    @Override
    public void onFailure(String errMessage) {
        if (null != progressDialog){
            progressDialog.dismiss();
        }
    }


    /**
     * Shows the dialog prompting the user to open Wi-Fi settings.
     */
    public void showWiFiSettingsDialog() {
    	mOpenWiFiSettingsDialog.setListener(this);
        mOpenWiFiSettingsDialog.show();
    }

    @Override
    public void OpenWiFi() {
        // Opens the general system settings screen, not a Wi-Fi-specific one.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

	@Override
	public void NotOpenWiFi() {

	}
	@Override
	public void onDownloadResults(int mustUpgrade, long totalSize, String verno,
			String createComments, String request, String fileName,
			String filePath, String md5) {
	    Log.d(TAG, " mustUpgrade = " + mustUpgrade);
	    Log.d(TAG, " totalSize = " + totalSize);
	    Log.d(TAG, " verno = " + verno);
	    Log.d(TAG, " createComments = " + createComments);
	    Log.d(TAG, " request = " + request);
	    Log.d(TAG, " fileName = " + fileName);
	    Log.d(TAG, " filePath = " + filePath);
	    Log.d(TAG, " md5 = " + md5);
		// verno is trimmed before the comparisons below, so a server value such as " 1.3 " matches
		// an installed "1.3"; a null verno would throw here.
		verno = verno.trim();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		String versionName = Utils.getVersionName(mContext);
		
		String apkFileVersionName = Utils.getApkFileVersionName(mContext);
		Log.d(TAG, "versionName: " + versionName);
		Log.d(TAG, "apkFileVersionName: " + apkFileVersionName);
		// The match is an exact string comparison; for example, "1.2" installed against "1.3" from
		// the server falls through to the download checks.
		if (versionName.equals(verno)) {
			 Toast.makeText(mContext, R.string.is_already_new, Toast.LENGTH_SHORT).show();
		 }
		else {
			boolean isApkFileExist = false;
			// A null or empty version from the stored package means nothing usable has been
			// downloaded yet.
			if (TextUtils.isEmpty(apkFileVersionName)) {
				isApkFileExist = false;
			}
			else {
				if (apkFileVersionName.equals(verno)) {
					isApkFileExist = true;
				}
			}
			if (isApkFileExist) {
				// The tag "b_check_newestapk" is passed back to onUpgrade, which only goes to the
				// install screen when it sees this exact tag.
				UpgradePromptDialog upgradePromptDialog = new UpgradePromptDialog(mContext, "b_check_newestapk", this);
				upgradePromptDialog.show();
			}
			else {
				// A mustUpgrade value other than 1 or 0 leaves this branch without any download or
				// dialog, though the progress dialog has already been dismissed.
				if (mustUpgrade == 1) { // 强制升级
					mRequestManager.requestDownloadFile(totalSize, request, fileName, filePath, md5, verno);
				}
				else if (mustUpgrade == 0) { // 非强制升级
					UpdateDialog updateDialog = new UpdateDialog(mContext, totalSize, createComments, request, fileName, filePath, md5, verno);

					updateDialog.show();
				}
			}
		}
	}

	
	@Override
	public void onCancel() {
		// Unlike the two onFailure overloads, this also checks isShowing before dismissing.
		if (null != progressDialog && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
	}
	@Override
	public void onUpgrade(String request) {
		if (request.equals("b_check_newestapk")) {
			Utils.jumpToInstallUI(mContext);
		}
	}
}
