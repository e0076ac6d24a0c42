/*
 * Shows the right-hand menu: a header with the user's avatar, nickname and sex, a four-entry
 * settings list that opens FeaturesFragmentActivity, and a sign-out button. The header is filled
 * asynchronously. onResume or update() starts a DBTaskUtils query into mInfo, and onTaskResult
 * calls setContent() when the "query_user_info" task reports back. The static
 * Utils.mIsUserInfoUpdate flag decides whether onResume queries again, and onCreateView sets it so
 * the first resume always loads. Signing out first asks for confirmation in a CustomDialog, whose
 * callback logs out of the third-party login manager and finishes the host activity.
 */
package com.draletra.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.login.ThirdpartLoginManager;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.CustomDialog;
import com.draletra.smart.view.CustomDialog.OnCallback;
import com.draletra.smart.view.CustomListview;
import com.draletra.smart.view.adapters.CommonAdapter;

/**
 * implement logic for showing the 
 * right menu.
 */
public class RightMenuFragment extends Fragment implements OnItemClickListener, 
			DBEventListener, NetResultCallback, OnClickListener, OnCallback {

	private static final String TAG = "RightMenuFragment";
	
	private Context mContext;

	private String mDialogTitle;
	private String mDialogMessage;
	
	private CommonAdapter mUserSettingsAdapter;

	private CustomListview mUserSettingsListView;
	private String[] mUserSettingsTitleArray;
	/**
	 * Icons for the settings list, matched by position to the titles in user_settings_titles.
	 * Their order has to stay in step with the position checks in onItemClick.
	 */
	private int[] mUserSettingsResourceIds = new int[] {
			R.drawable.right_menu_userinfo,
			R.drawable.right_menu_target, R.drawable.right_menu_update,
			R.drawable.right_menu_help };

	private ImageView mImgHead;
	private TextView mTxtNickName, mTxtSex;
	/**
	 * The default avatar, used when the stored user info has no image.
	 */
	private Bitmap mHeadBitmap;
	private String mMale, mFemale;
	/**
	 * The same object is reused for every query: the database task fills it, and setContent()
	 * reads it.
	 */
	private UserInfo mInfo;
	private DBTaskUtils mDBTaskUtils;
	private CustomDialog mDialog;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		// Queries only when the user info has been flagged as changed. The flag is cleared at
		// once, so later resumes skip the query until something sets it again.
		if (Utils.mIsUserInfoUpdate) {
			mDBTaskUtils.queryUserInfo("query_user_info", mInfo, this);
			Utils.mIsUserInfoUpdate = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frame_right_menu, null);
		// init() must run before bindWidgets(), because the adapter built there takes the title
		// array init() loads. The dialog also needs the title and message that init() loads.
		init();
		bindWidgets(view);
		mDialog = new CustomDialog(mContext, mDialogTitle, mDialogMessage, this);

		// Setting the flag makes the first onResume after this view is created load the user info.
		// mInfo and mDBTaskUtils already exist by then, because onCreateView runs before onResume.
		Utils.mIsUserInfoUpdate = true;
		mInfo = new UserInfo();
		mDBTaskUtils = new DBTaskUtils(mContext);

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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, 
			int position, long id) {
		Log.d(TAG, "onItemClick position: " + position);
		Intent intent = null;

		// Handles clicks from the settings list only. Position 0 opens personal info, 1 the target
		// settings, 2 the about screen, and any higher position the help screen.
		if(parent == mUserSettingsListView) {
			intent = new Intent(mContext, FeaturesFragmentActivity.class);
			// If FeaturesFragmentActivity is already at the top of the task, it is reused instead
			// of a second copy being started.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (position == 0) {
				intent.putExtra("index", Utils.FRAGMENT_PERSONAL_INFO);
			} else if (position == 1) {
				// Click the goal
				intent.putExtra("index", Utils.FRAGMENT_SETTINGS_TARGET);
			} else if (position == 2) {
				// Click on the firmware upgrade
				intent.putExtra("index", Utils.FRAGMENT_ABOUT);
			} else {
				// Click on the equipment help
				intent.putExtra("index", Utils.FRAGMENT_HELP_VIEW);
			}
			
			mContext.startActivity(intent);
		}
	}

	/**
	 * Query user info again to refresh the ui.
	 */
	public void update() {
		// Lets callers refresh the header while this fragment stays resumed. The header updates
		// once onTaskResult receives the query's task id.
		mDBTaskUtils.queryUserInfo("query_user_info", mInfo, this);
	}
	
	/**
	 * initialize widgets.
	 */
	private void bindWidgets(View view) {
		mUserSettingsListView = (CustomListview) view.findViewById(R.id.user_settings_lsitview);
		mUserSettingsAdapter = new CommonAdapter(mContext, CommonAdapter.MODE_USER, mUserSettingsTitleArray,
				mUserSettingsResourceIds);
		mUserSettingsListView.setAdapter(mUserSettingsAdapter);
		mUserSettingsListView.setOnItemClickListener(this);

		mImgHead = (ImageView) view.findViewById(R.id.img_head);
		mTxtNickName = (TextView) view.findViewById(R.id.nick_name);
		mTxtSex = (TextView) view.findViewById(R.id.user_sex);
		Button btnSignOut = (Button) view.findViewById(R.id.sign_out);
		btnSignOut.setOnClickListener(this);
	}

	/**
	 * Retrieve some initialized data from resources.
	 */
	private void init() {
		Resources rs = mContext.getResources();
		mUserSettingsTitleArray = rs.getStringArray(R.array.user_settings_titles);
		// The default avatar is cast to BitmapDrawable, so that resource must be a bitmap
		// drawable.
		mHeadBitmap = ((BitmapDrawable) rs.getDrawable(
				R.drawable.avatar_default)).getBitmap();
		mMale = rs.getString(R.string.male);
		mFemale = rs.getString(R.string.female);
		
		mDialogTitle = rs.getString(R.string.signout);
		mDialogMessage = rs.getString(R.string.sign_out_msg);
	}
	
	/**
	 * set values for widgets on ui.
	 */
	private void setContent() {
		if (mInfo.getImg() == null) {
			mImgHead.setImageBitmap(mHeadBitmap);
		} else {
			// Stored image data is turned into a bitmap with Utils.getBmp.
			mImgHead.setImageBitmap(Utils.getBmp(mInfo.getImg()));
		}
		
		// sex: 0 is male, 1 is female; any other value shows no sex label
		mTxtNickName.setText(mInfo.getNickName());
		if (mInfo.getSex() == Utils.USER_INFO_SEX_MALE) {
			mTxtSex.setText(mMale);
		} else if (mInfo.getSex() == Utils.USER_INFO_SEX_FEMALE) {
			mTxtSex.setText(mFemale);
		} else{
			mTxtSex.setText("");
		}
		
		// Copies the height and weight into static Utils fields, so anything that reads
		// Utils.mHeight and Utils.mWeight sees the last loaded profile.
		Utils.mHeight = mInfo.getHeight();
		Utils.mWeight = mInfo.getWeight();
	}
	
	@Override
	public void onTaskPrepare() {
		
	}

	@Override
	public void onTaskResult(String taskId) {
		Log.d(TAG, "taskId: " + taskId);
		// The id "fail" leaves the header unchanged, and any task id other than the user-info
		// query is ignored.
		if (!taskId.equals("fail")) {
			if (taskId.equals("query_user_info")) {
				setContent();
			}
		}
	}

	@Override
	public void onPreExecute() {
		
	}

	@Override
	public void onSuccess(String request) {
		
	}

	@Override
	public void onFailure() {
		
	}

	@Override
	public void onFailure(String errMessage) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_out:
			mDialog.show();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	public void callback(CustomDialog dialog) {
		// mContext is the attaching activity, so the cast below holds. Logout and reset both run
		// before the activity is finished.
		ThirdpartLoginManager loginManager = ThirdpartLoginManager.getInstance(mContext);
		loginManager.logout();
		loginManager.reset();
		((Activity) mContext).finish();
	}
}
