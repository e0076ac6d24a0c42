/*
 * Main screen: a home fragment in the centre, with left and right sliding menus opened by the
 * action bar's device and settings buttons, plus a dropdown popup under the action bar. onCreate
 * wires these up in a fixed order and starts the Bluetooth service. The home fragment later calls
 * back through OnFragmentUpddateCallback to refresh the device name, both menus and the battery
 * level. Whether the popup is open is tracked in mIsPopupWindowShow, which onClick toggles and the
 * popup's dismiss listener resets.
 */
package com.draletra.smart;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.fragment.HomeFragment;
import com.draletra.smart.fragment.LeftMenuFragment;
import com.draletra.smart.fragment.RightMenuFragment;
import com.draletra.smart.view.SlidingMenu;
import com.draletra.smart.view.app.SlidingFragmentActivity;

public class SmartWearMainActivity extends SlidingFragmentActivity implements
        View.OnClickListener, HomeFragment.OnFragmentUpddateCallback {
    private static final String TAG = "SmartWearMainActivity";
    private ImageView mImgDevice;
    private ImageView mImgSettings;
    private SlidingMenu mSlidingMenu;
    private ImageView mImgArrow;
    private PopupWindow mPopupWindow;
    /**
     * Popup size in pixels, read from integer resources in init.
     */
    private int mPopupWindowWidth;
    private int mPopupWindowHeight;
    /**
     * Open state of the popup; onClick and the dismiss listener keep it matched to the arrow icon.
     */
    private boolean mIsPopupWindowShow;
    private RightMenuFragment mRightMenuFragment;
    private HomeFragment mHomeFragment;
    private LeftMenuFragment mLeftFragment;
    private View mViewChooseNewDevice;
    private ActionBar mActionBar;
    private TextView mTxtDeviceName;
    private View mView;
    private BtManager mBtManager;
    private BtManagerService mService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_content);
        // The left menu frame is the layout behind the content; the right one is added in
        // setSlidingMenu.
        setBehindContentView(R.layout.frame_left_menu);

        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.actionbar);
        // This custom action bar view serves as the popup's anchor and as the width used to centre
        // it.
        mView = mActionBar.getCustomView();

        // Order matters: init must read the popup size before createPopupWindow uses it, and
        // setSlidingMenu must run before setFragment hands the menu to the home fragment.
        bindWidgets();
        init();
        setSlidingMenu();
        setFragment();
        createPopupWindow();

        // setPackage confines the action-based intent to this app, which newer Android versions
        // require before a service can be started.
        Intent intent = new Intent();
        intent.setAction("com.android.action.BLUETOOTH_SERVICE");
        intent.setPackage(getPackageName());
        startService(intent);

        // onLeftFragmentUpdate reads the device model from this manager.
        mBtManager = BtManager.getInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void bindWidgets() {
        mImgDevice = (ImageView) findViewById(R.id.device);
        mImgSettings = (ImageView) findViewById(R.id.settings);
        mImgDevice.setOnClickListener(this);
        mImgSettings.setOnClickListener(this);

        mImgArrow = (ImageView) findViewById(R.id.handle_down);
        mImgArrow.setOnClickListener(this);

        mTxtDeviceName = (TextView) findViewById(R.id.device_name);
    }

    private void init() {
        Resources rs = getResources();
        mPopupWindowWidth = rs.getInteger(R.integer.popup_window_width);
        mPopupWindowHeight = rs.getInteger(R.integer.popup_window_height);
    }

    private void setSlidingMenu() {
        mSlidingMenu = getSlidingMenu();
        // mode 2: a menu on each side
        mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        mSlidingMenu.setSecondaryMenu(R.layout.frame_right_menu);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // A fade of 0 keeps the menus fully visible while sliding, and full-screen touch mode lets
        // a swipe anywhere over the content open them.
        mSlidingMenu.setFadeDegree(0.0f);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }

    private void setFragment() {
        // The menu fragments inflate the frames' own layouts as their views: the frames give up
        // their copies, so each menu is shown once.
        ((ViewGroup) findViewById(R.id.left_menu)).removeAllViews();
        ((ViewGroup) findViewById(R.id.right_menu)).removeAllViews();
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        mRightMenuFragment = new RightMenuFragment();
        mHomeFragment = new HomeFragment();
        // The home fragment gets this activity as its update callback and the sliding menu before
        // it is added.
        mHomeFragment.setCallback(this);
        mHomeFragment.setSlidingMenu(mSlidingMenu);

        mLeftFragment = new LeftMenuFragment();
        transaction.replace(R.id.left_menu, mLeftFragment);
        transaction.replace(R.id.right_menu, mRightMenuFragment);
        transaction.replace(R.id.content, mHomeFragment);
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        // The device and settings buttons do nothing while sliding is disabled.
        switch (v.getId()) {
        case R.id.device:
            if (mSlidingMenu.isSlidingEnabled()) {
                // Device button: if the right menu is open it returns to the content; otherwise it
                // calls showMenu for the left menu.
                if (mSlidingMenu.isSecondaryMenuShowing()) {
                    mSlidingMenu.showContent();
                } else {
                    mSlidingMenu.showMenu();
                }
            }
            break;
        case R.id.settings:
            if (mSlidingMenu.isSlidingEnabled()) {
                // Settings button: closes the right menu if it is open, otherwise opens it.
                if (mSlidingMenu.isSecondaryMenuShowing()) {
                    mSlidingMenu.showContent();
                } else {
                    mSlidingMenu.showSecondaryMenu();
                }
            }
            break;
        case R.id.handle_down:
            // When the flag becomes true the popup is shown with the "look" arrow; when it becomes
            // false only the collapse icon is restored, with no dismiss call.
            mIsPopupWindowShow = !mIsPopupWindowShow;
            if (mIsPopupWindowShow) {
                showPopupWindow();
                mImgArrow
                        .setImageResource(R.drawable.main_btn_slidingdrawer_handle_look);
            } else {
                mImgArrow
                        .setImageResource(R.drawable.main_btn_slidingdrawer_handle_collapse);
            }
            break;
        case R.id.choose_new_device:
            // Only logged; no device selection happens here.
            Log.d(TAG, "choose new device.");
            break;
        default:
            break;
        }
    }

    private void createPopupWindow() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.popupwindow_view, null);
        mViewChooseNewDevice = view.findViewById(R.id.choose_new_device);
        mViewChooseNewDevice.setOnClickListener(this);

        // The final true makes the popup focusable, so it takes input and can be dismissed by a
        // back press or a touch outside it.
        mPopupWindow = new PopupWindow(view, mPopupWindowWidth,
                mPopupWindowHeight, true);
        // A background drawable is set; on older Android versions a popup needs one to be
        // dismissed by an outside touch.
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.popwindow_bg));

        mPopupWindow.setTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mIsPopupWindowShow = false;
                mImgArrow
                        .setImageResource(R.drawable.main_btn_slidingdrawer_handle_collapse);
            }
        });

        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    private void showPopupWindow() {
        // Centres the popup under the action bar view: with a 1080 px view and a 400 px popup, x =
        // 540 - 200 = 340.
        int x = mView.getMeasuredWidth() / 2 - mPopupWindowWidth / 2;
        // Zero y offset and gravity 0 place the popup directly below the anchor, shifted right by
        // x.
        mPopupWindow.showAsDropDown(mView, x, 0, 0);
    }

    @Override
    public void onLeftFragmentUpdate() {
        // TextUtils.isEmpty treats both null and empty as missing; in either case the fixed name
        // "X-Band" is shown.
        String deviceCustomModel = mBtManager.getDeviceCustomModel();
        if (TextUtils.isEmpty(deviceCustomModel)) {
            mTxtDeviceName.setText("X-Band");
        } else {
            mTxtDeviceName.setText(deviceCustomModel);
        }
        mLeftFragment.update();
    }

    @Override
    public void onRightFragmentUpdate() {
        mRightMenuFragment.update();
    }

    @Override
    public void onBatteryChanged(String level, boolean isCharging) {
        mLeftFragment.updateLevel(level, isCharging);
    }
}
