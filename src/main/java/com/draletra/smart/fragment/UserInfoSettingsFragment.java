/*
 * Shows the user's profile (avatar, nickname, sex, height, weight and birthday), lets the user
 * edit it, and submits the result. Unless the flag is "isLogin", onCreateView starts a database
 * query, and its "query_user_info" result fills the widgets and the string fields from mInfo.
 * Clicks open dialogs whose callbacks write the chosen values back into those string fields. The
 * avatar goes from the camera or gallery to a crop activity and then into setImageToHeadView. The
 * done button builds mInfoUpdate and sends it through RequestManager; onSuccess stores metric
 * values, pushes them to the device and saves the record, and the save's task result then either
 * opens the features screen or finishes the activity.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.spp.protocol.policy.PersonInfo;
import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.BirthdayDialog;
import com.draletra.smart.view.HeightDialog;
import com.draletra.smart.view.WeightDialog;
import com.draletra.smart.wxapi.FinishActivityReceiver;
import com.draletra.smart.wxapi.ProgressDialogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Discription: This class used to show or edit user info.
 */
public class UserInfoSettingsFragment extends Fragment implements View.OnClickListener, HeightDialog.DialogDoneListener,
        WeightDialog.WeightDoneListener, BirthdayDialog.BirthdayDoneListener,
        DBEventListener, NetResultCallback, FinishActivityReceiver.FinishCallback {
    private final static String TAG = "UserInfoSettingsFragment";
    /**
     * Replaced on every getInstance call, so it refers only to the most recently created fragment.
     */
    private static UserInfoSettingsFragment mInstance;

    // Capture, select pictures from gallery and crop pictures request code
    private static final int CODE_GALLERY_REQUEST = 0xa0;
    /**
     * Each request code routes its result to one case of onActivityResult; the values only need to
     * differ from one another.
     */
    private static final int CODE_CAMERA_REQUEST = 0xa1;
    private static final int CODE_RESULT_REQUEST = 0xa2;
    /**
     * The camera writes into this file under the external storage root, and onActivityResult
     * rebuilds the same path to read it back.
     */
    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";

    // At most 30 characters for NickName
    private static final int NICK_NAME_MAX_LENGTH = 30;

    private EditText mEdtNickName;
    private ImageView mImgHeadportrait, mImgMale, mImgFemale;
    private View mHeightView, mWeightView, mBirthdayView;
    private TextView mTxtHeight, mTxtWeight, mTxtDate;
    private Button mBtnDone;

    private Context mContext;

    /**
     * Read from the edit text only inside update, which does this before isUpdate compares it.
     */
    private String mNickName;
    /**
     * Defaults apply until setTextContent copies the stored values in; update sends whatever these
     * hold.
     */
    private int mSexType = Utils.USER_INFO_SEX_MALE, mHeightType = Utils.HEIGHT_TYPE_CM, mWeightType = Utils.WEIGHT_TYPE_KG;
    /**
     * Heights are kept as decimal strings. mFoot and mInch stay null until feet data or a dialog
     * result arrives, so isUpdate checks for empty before parsing them.
     */
    private String mCm = "175", mFoot, mInch;
    private String mKg = "65", mLb;
    /**
     * Must stay parseable integers, because isUpdate, update and the birthday dialog all call
     * Integer.parseInt on them.
     */
    private String mYear = "2015", mMonth = "8", mDay = "1";

    private HeightDialog mHeightDialog;
    private WeightDialog mWeightDialog;
    private BirthdayDialog mBirthdayDialog;

    /**
     * Shown when the stored record has no image bytes.
     */
    private Bitmap mHeadBitmap;// default head bitmap
    /**
     * Non-null only after a crop succeeds, which marks the avatar as changed for isUpdate and
     * update.
     */
    private Bitmap mHeadNewBitmap;// current set a new head bitmap
    private String mWeightKgUnit;
    private String mWeightLbUnit;
    private String mHeightCmUnit;
    private String mHeightFtUnit;
    private String mAddPictureTitle;
    private String mBirthdayTitle;
    private String mHeightTitle;
    private String mWeightTitle;
    private String[] mAddPictureArray;

    // ActionBar
    private ActionBar mActionBar;

    /**
     * Filled by the database query and used as the baseline that isUpdate compares against.
     */
    private UserInfo mInfo = new UserInfo();
    /**
     * Built in update, then read by onSuccess and socketPersonInfo and saved to the database.
     */
    private UserInfo mInfoUpdate;

    private DBTaskUtils mDBTaskUtils;

    private String mCurrentValue1;
    private String mCurrentValue2;
    private String mCurrentValue3;

    private String mDefaultValue1;
    private String mDefaultValue2;
    private String mDefaultValue3;

    private ArrayList<String> mCurrentItemList;
    private Map<Integer, ArrayList<String>> mMaps;

    // Progress dialog shown while a request is running
    private ProgressDialogUtils mProgressDialog;

    // Width and height of the cut picture
    private int mCutoutWidth, mCutoutHeight;

    private RequestManager mRequestManager;

    private BtManager mBtManager;
    /**
     * "isLogin" skips the initial database query and, after a save, opens the features screen
     * instead of finishing the activity.
     */
    private String mFlag;
    private FinishActivityReceiver mReceiver;

    /**
     * Creates a new fragment on every call rather than reusing the previous one.
     */
    public static UserInfoSettingsFragment getInstance() {
        mInstance = new UserInfoSettingsFragment();
        return mInstance;
    }

    /**
     * Must be called before onCreateView to skip the initial query, since that check runs there.
     */
    public void setFlag(String flag) {
        this.mFlag = flag;
        Log.d(TAG, "mFlag: " + mFlag);
    }

    /**
     * The activity is kept as mContext here and used for every dialog, resource lookup, toast and
     * database task afterwards.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;

        mActionBar = activity.getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.user_info_actionbar);

        // Created here so that it already exists when onCreateView starts the query.
        mDBTaskUtils = new DBTaskUtils(mContext);

        // Registered here and unregistered in onDetach. Its two actions are handled by
        // onActivityFinish and onClearToken below.
        mReceiver = new FinishActivityReceiver();
        mReceiver.setCallback(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.action.ACTIVITY_FINISH");
        filter.addAction("com.android.action.CLEAR_TOKEN");
        mContext.registerReceiver(mReceiver, filter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Widgets are bound and resources cached before the dialogs are created. The query starts
     * last, so its callback finds every view ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mBtManager = BtManager.getInstance();
        View view = inflater.inflate(R.layout.user_info_settings, null);
        bindWidgets(view);

        mHeightDialog = new HeightDialog(mContext);
        mWeightDialog = new WeightDialog(mContext);
        mBirthdayDialog = new BirthdayDialog(mContext);

        mRequestManager = RequestManager.getInstance();

        mProgressDialog = new ProgressDialogUtils(mContext);
        // In the login flow, nothing is read from storage, so the fields keep their defaults (175
        // cm, 65 kg, 2015-8-1) and mInfo stays a fresh UserInfo.
        if (!"isLogin".equals(mFlag)) {
            mDBTaskUtils.queryUserInfo("query_user_info", mInfo, this);
        }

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

    /**
     * Unregisters the receiver registered in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Detaches this fragment from RequestManager while paused; onResume registers it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mRequestManager.removeCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        mRequestManager.registerCallback(this);
    }

    /**
     * Looks up each view, routes every clickable one to onClick, then calls init to cache
     * resources.
     */
    private void bindWidgets(View view) {
        // Initialization view
        mBtnDone = (Button) view.findViewById(R.id.btn_done);
        mBtnDone.setOnClickListener(this);

        mEdtNickName = (EditText) view.findViewById(R.id.edt_user_info);
        mImgHeadportrait = (ImageView) view.findViewById(R.id.img_head_portrait);
        mImgHeadportrait.setOnClickListener(this);

        mImgMale = (ImageView) view.findViewById(R.id.img_male);
        mImgFemale = (ImageView) view.findViewById(R.id.img_female);
        mImgMale.setOnClickListener(this);
        mImgFemale.setOnClickListener(this);

        mHeightView = view.findViewById(R.id.height_view);
        mHeightView.setOnClickListener(this);

        mWeightView = view.findViewById(R.id.weight_view);
        mWeightView.setOnClickListener(this);

        mBirthdayView = view.findViewById(R.id.birthday_view);
        mBirthdayView.setOnClickListener(this);

        mTxtHeight = (TextView) view.findViewById(R.id.txt_height);
        mTxtWeight = (TextView) view.findViewById(R.id.txt_weight);
        mTxtDate = (TextView) view.findViewById(R.id.txt_date);

        init();
    }

    /**
     * Caches localized titles and units, the crop size and the default avatar.
     */
    private void init() {
        Resources rs = mContext.getResources();
        mHeightTitle = rs.getString(R.string.height);
        mHeightCmUnit = rs.getString(R.string.height_cm_unit);
        mHeightFtUnit = rs.getString(R.string.height_ft_unit);

        mWeightKgUnit = rs.getString(R.string.weight_kg_unit);
        mWeightLbUnit = rs.getString(R.string.weight_lb_unit);
        mWeightTitle = rs.getString(R.string.weight);

        mBirthdayTitle = rs.getString(R.string.birthday);
        mAddPictureArray = rs.getStringArray(R.array.add_picture_items);
        mAddPictureTitle = rs.getString(R.string.add_picture);

        // getDimension returns pixels as a float, and the cast drops the fraction, so 120.7
        // becomes 120.
        mCutoutWidth = (int) rs.getDimension(R.dimen.cut_out_pictures_width);
        mCutoutHeight = (int) rs.getDimension(R.dimen.cut_out_pictures_height);

        mHeadBitmap = ((BitmapDrawable) rs.getDrawable(R.drawable.avatar_default)).getBitmap();

    }

    /**
     * Returns true at the first difference between the edited state and mInfo, checking in order:
     * avatar, name and sex, then height, weight and birthday. For example, in cm mode with mCm
     * "180" and a stored height of 175, it returns true at the cm check.
     */
    private boolean isUpdate() {
        if (mHeadNewBitmap != null || !mNickName.equals(mInfo.getNickName()) || mSexType != mInfo.getSex()) {
            return true;
        }
        // Sex already matches the stored value when this line runs, so the assignment leaves it
        // unchanged.
        mSexType = mInfo.getSex();

        if (mHeightType != mInfo.getHeightUnitType()) {
            return true;
        } else if (!TextUtils.isEmpty(mCm) && Integer.parseInt(mCm) != mInfo.getHeight() && mHeightType == Utils.HEIGHT_TYPE_CM) {
            return true;
        } else if (!TextUtils.isEmpty(mFoot) && mHeightType == Utils.HEIGHT_TYPE_FT && (Integer.parseInt(mFoot) != mInfo.getFoot()
                || TextUtils.isEmpty(mInch) || Integer.parseInt(mInch) != mInfo.getInch())) {
            return true;
        }

        if (mWeightType != mInfo.getWeightUnitType()) {
            return true;
        } else if (!TextUtils.isEmpty(mKg) && Integer.parseInt(mKg) != mInfo.getWeight() && mWeightType == Utils.WEIGHT_TYPE_KG) {
            return true;
        } else if (!TextUtils.isEmpty(mLb) && Integer.parseInt(mLb) != mInfo.getLb() && mWeightType == Utils.WEIGHT_TYPE_LB) {
            return true;
        }
        // Reached only when nothing earlier differs; all three date parts are parsed and compared.
        if (Integer.parseInt(mYear) != mInfo.getYear() || Integer.parseInt(mMonth) != mInfo.getMonth()
                || Integer.parseInt(mDay) != mInfo.getDay()) {
            return true;
        }

        return false;
    }

    /**
     * An empty name or an unchanged form stops with a toast. Otherwise a new UserInfo is built,
     * holding only the fields of the current height and weight units, and submitted.
     */
    private void update() {
        mNickName = mEdtNickName.getText().toString();

        // This check runs before isUpdate, so an empty name never reaches the comparison.
        if (TextUtils.isEmpty(mNickName)) {
            Toast.makeText(mContext, R.string.nick_name_empty_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isUpdate()) {
            Toast.makeText(mContext, R.string.user_info_not_change, Toast.LENGTH_SHORT).show();
            return;
        }

        mInfoUpdate = new UserInfo();

        // If did not select a new picture,now the value of mHeadNewBitmap is null
        if (mHeadNewBitmap != null) {
            // A new avatar is turned into bytes; otherwise the stored bytes are carried over, so
            // either way the request holds the current image.
            mInfoUpdate.setImg(Utils.getBytes(mHeadNewBitmap));
        } else {
            mInfoUpdate.setImg(mInfo.getImg());
        }
        mInfoUpdate.setNickName(mNickName);
        mInfoUpdate.setSex(mSexType);
        if (mHeightType == Utils.HEIGHT_TYPE_CM) {
            mInfoUpdate.setHeight(Integer.parseInt(mCm));
        } else {
            mInfoUpdate.setFoot(Integer.parseInt(mFoot));
            mInfoUpdate.setInch(Integer.parseInt(mInch));
        }
        mInfoUpdate.setHeightUnitType(mHeightType);

        if (mWeightType == Utils.WEIGHT_TYPE_KG) {
            mInfoUpdate.setWeight(Integer.parseInt(mKg));
        } else {
            mInfoUpdate.setLb(Integer.parseInt(mLb));
        }
        mInfoUpdate.setWeightUnitType(mWeightType);

        mInfoUpdate.setYear(Integer.parseInt(mYear));
        mInfoUpdate.setMonth(Integer.parseInt(mMonth));
        mInfoUpdate.setDay(Integer.parseInt(mDay));

        // The sports target is not edited on this screen and is copied so the request keeps it.
        mInfoUpdate.setSportsTarget(mInfo.getSportsTarget());
        // The following request updates user's personal info
        mRequestManager.requestCompletePersonalInfo(mInfoUpdate);
    }

    /**
     * Item 0 of the list starts the camera, and any other item opens the gallery.
     */
    private void createAddImagesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mAddPictureTitle);
        builder.setItems(mAddPictureArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                if (position == 0) { // capture mode
                    chooseHeadImageFromCameraCapture();
                } else {// gallery mode
                    chooseHeadImageFromGallery();
                }

            }
        });
        builder.show();
    }

    /**
     * Any image picker may answer; the Uri it returns is read from the result intent in
     * onActivityResult.
     */
    private void chooseHeadImageFromGallery() {
        Intent intentFromGallery = new Intent();
        // Start picture selection from gallery
        intentFromGallery.setType("image/*");
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }

    /**
     * EXTRA_OUTPUT is added only when an SD card is present; the result handler checks the same
     * condition before reading the file.
     */
    private void chooseHeadImageFromCameraCapture() {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Go directly to the camera to photograph
        if (Utils.hasSdcard()) {
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));

        }
        startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
    }

    /**
     * A cancelled result shows a toast and stops. A gallery or camera result goes to cropRawPhoto,
     * whose own result comes back here as CODE_RESULT_REQUEST and reaches setImageToHeadView.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = (Activity) this.mContext;
        if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this.mContext, android.R.string.cancel, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        switch (requestCode) {
        case CODE_GALLERY_REQUEST:
            // The gallery result carries the picked image's Uri, which is handed straight to the
            // crop activity.
            cropRawPhoto(data.getData());
            break;

        case CODE_CAMERA_REQUEST:
            // The path must match the one built in chooseHeadImageFromCameraCapture.
            if (Utils.hasSdcard()) {
                File tempFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
                cropRawPhoto(Uri.fromFile(tempFile));
            } else {
                Toast.makeText(this.mContext, R.string.no_sd_card, Toast.LENGTH_LONG).show();
            }
            break;

        case CODE_RESULT_REQUEST:
            // A crop result can arrive with no intent, and is then ignored.
            if (data != null) {
                setImageToHeadView(data);
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Invoke the system application to crop original pictures
    private void cropRawPhoto(Uri uri) {
        // Asks the system crop activity for a 1:1 crop at the configured pixel size. return-data
        // asks for the bitmap in the "data" extra, which setImageToHeadView reads first.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Set crop
        intent.putExtra("crop", "true");
        // Aspect ratio of cut box
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // The size of cut picture's
        intent.putExtra("outputX", mCutoutWidth);
        intent.putExtra("outputY", mCutoutHeight);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    // Show crop picture to image view
    private void setImageToHeadView(Intent picture) {
        // Prefers the bitmap in the "data" extra and falls back to loading the returned Uri. A
        // failed load is logged and leaves the bitmap null, so the avatar stays unchanged.
        Bundle bundle = picture.getExtras();
        Uri uri = picture.getData();
        Bitmap bitmap = null;

        if (bundle != null) {
            bitmap = bundle.getParcelable("data");
        }
        if (bitmap == null && uri != null) {
            // Get picture from gallery directly
            try {
                bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null) {
            // The crop is redrawn as a round bitmap at the cut-out size before it is shown.
            Bitmap roundBitmap = Utils.toRoundBitmap(bitmap, mCutoutWidth, mCutoutHeight);
            // Compress the picture into memory
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            roundBitmap.compress(Bitmap.CompressFormat.WEBP, 100, stream);
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Storing it here is what isUpdate and update treat as a new avatar.
            mHeadNewBitmap = roundBitmap;
            mImgHeadportrait.setImageBitmap(roundBitmap);

            // The decoded source is released once the rounded bitmap is on screen.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Dispatches on the clicked view's id; each dialog is prefilled and given this fragment as its
     * listener before it is shown.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.img_head_portrait:

            createAddImagesDialog();
            break;

        case R.id.img_male:
            // initSexImg clears both icons before the chosen one is highlighted; mSexType is the
            // value update sends.
            mSexType = Utils.USER_INFO_SEX_MALE;
            initSexImg();
            mImgMale.setImageResource(R.drawable.sns_male_selected);
            break;

        case R.id.img_female:
            mSexType = Utils.USER_INFO_SEX_FEMALE;
            initSexImg();
            mImgFemale.setImageResource(R.drawable.sns_female_selected);
            break;

        case R.id.height_view:
            // The dialog opens in the current unit with that unit's value; feet mode also passes
            // the inches.
            mHeightDialog.setHeightType(mHeightType);
            if (mHeightType == Utils.HEIGHT_TYPE_CM) {
                mHeightDialog.setDefaultHeight(mCm);
                mHeightDialog.setDefaultUnit(mHeightCmUnit);
            } else {
                mHeightDialog.setDefaultHeight(mFoot);
                mHeightDialog.setDefaultInches(mInch);
                mHeightDialog.setDefaultUnit(mHeightFtUnit);
            }
            mHeightDialog.setTitle(mHeightTitle);
            mHeightDialog.setListener(UserInfoSettingsFragment.this);
            mHeightDialog.show();
            break;

        case R.id.weight_view:
            // The weight dialog opens in the current unit with that unit's value.
            mWeightDialog.setType(mWeightType);
            if (mWeightType == Utils.WEIGHT_TYPE_KG) {
                mWeightDialog.setDefaultWeight(mKg);
                mWeightDialog.setDefaultUnit(mWeightKgUnit);
            } else {
                mWeightDialog.setDefaultWeight(mLb);
                mWeightDialog.setDefaultUnit(mWeightLbUnit);
            }

            mWeightDialog.setTitle(mWeightTitle);
            mWeightDialog.setListener(UserInfoSettingsFragment.this);
            mWeightDialog.show();
            break;

        case R.id.birthday_view:
            mBirthdayDialog.setTitle(mBirthdayTitle);
            mBirthdayDialog.setListener(UserInfoSettingsFragment.this);
            // The current birthday strings are parsed to prefill the date picker.
            mBirthdayDialog.setDate(Integer.parseInt(mYear), Integer.parseInt(mMonth), Integer.parseInt(mDay));
            mBirthdayDialog.show();
            break;

        case R.id.btn_done:
            update();
            break;
        default:
            break;
        }
    }

    /**
     * Resets both sex icons to their unselected images.
     */
    private void initSexImg() {
        mImgMale.setImageResource(R.drawable.sns_male_normal);
        mImgFemale.setImageResource(R.drawable.sns_female_normal);
    }

    /**
     * Copies mInfo into the widgets and string fields, so later edits and isUpdate start from the
     * loaded values. A null image falls back to the default avatar.
     */
    private void setTextContent() {
        if (mInfo != null) {
            if (mInfo.getImg() == null) {
                mImgHeadportrait.setImageBitmap(mHeadBitmap);
            } else {
                mImgHeadportrait.setImageBitmap(Utils.getBmp(mInfo.getImg()));
            }

            String userName = mInfo.getNickName();
            if (!TextUtils.isEmpty(userName)) {
                int length = userName.length();
                // Names longer than 30 characters are cut to their first 30, and the cursor is
                // placed at the end; a 35-character name shows its first 30.
                if (length > NICK_NAME_MAX_LENGTH) {
                    String cutName = userName.substring(0, NICK_NAME_MAX_LENGTH);
                    mEdtNickName.setText(cutName);
                    int cutLength = cutName.length();
                    mEdtNickName.setSelection(cutLength);
                } else {
                    mEdtNickName.setText(userName);
                    mEdtNickName.setSelection(length);
                }
            }

            mSexType = mInfo.getSex();
            // Any sex value other than male selects the female icon.
            if (mInfo.getSex() == Utils.USER_INFO_SEX_MALE) {
                initSexImg();
                mImgMale.setImageResource(R.drawable.sns_male_selected);
            } else {
                initSexImg();
                mImgFemale.setImageResource(R.drawable.sns_female_selected);
            }

            // Only the current unit's fields are refreshed; the other unit keeps its default or
            // earlier value.
            mHeightType = mInfo.getHeightUnitType();
            if (mInfo.getHeightUnitType() == Utils.HEIGHT_TYPE_CM) {
                mCm = String.valueOf(mInfo.getHeight());
                mTxtHeight.setText(mCm + mHeightCmUnit);
            } else {
                mFoot = String.valueOf(mInfo.getFoot());
                mInch = String.valueOf(mInfo.getInch());
                // Written as feet, an apostrophe, inches, a double quote and then the unit, so 5
                // and 10 show as 5'10" followed by the feet unit.
                mTxtHeight.setText(mFoot + "'" + mInch + '"' + mHeightFtUnit);
            }

            mWeightType = mInfo.getWeightUnitType();
            if (mInfo.getWeightUnitType() == Utils.WEIGHT_TYPE_KG) {
                mKg = String.valueOf(mInfo.getWeight());
                mTxtWeight.setText(mKg + mWeightKgUnit);
            } else {
                mLb = String.valueOf(mInfo.getLb());
                mTxtWeight.setText(mLb + mWeightLbUnit);
            }

            mYear = String.valueOf(mInfo.getYear());
            mMonth = String.valueOf(mInfo.getMonth());
            mDay = String.valueOf(mInfo.getDay());
            // The parts are not zero-padded: 2015, 8 and 1 show as "2015-8-1".
            mTxtDate.setText(mYear + "-" + mMonth + "-" + mDay);

        }
    }

    /**
     * The height dialog's feet callback stores feet and inches whatever the type, but switches the
     * unit and the label only for the feet type.
     */
    @Override
    public void onResult(String feet, String inches, int type) {

        mFoot = feet;
        mInch = inches;
        if (type == Utils.HEIGHT_TYPE_FT) {
            mHeightType = type;
            mCurrentValue3 = mHeightFtUnit;
            mTxtHeight.setText(feet + "'" + inches + '"' + mHeightFtUnit);
        }

    }

    /**
     * The height dialog's cm callback stores the value as mCm whatever the type; the unit and the
     * label change only for the cm type.
     */
    @Override
    public void onResult(String value, int type) {
        mCm = value;
        if (type == Utils.HEIGHT_TYPE_CM) {
            mHeightType = type;
            mCurrentValue3 = mHeightCmUnit;
            mTxtHeight.setText(value + mHeightCmUnit);
        }

    }

    /**
     * The type is stored as given, but only kg or lb updates a value and the label.
     */
    @Override
    public void onWeightResult(String value, int type) {
        Log.d(TAG, "value: " + value);
        Log.d(TAG, "type: " + type);
        mWeightType = type;
        if (type == Utils.WEIGHT_TYPE_KG) {
            mKg = value;
            mTxtWeight.setText(value + mWeightKgUnit);
        } else if (type == Utils.WEIGHT_TYPE_LB) {
            mLb = value;
            mTxtWeight.setText(value + mWeightLbUnit);
        }

    }

    /**
     * Stored as given; later parseInt calls need them to be integer strings.
     */
    @Override
    public void onBirthdayResult(String year, String month, String day) {
        mYear = year;
        mMonth = month;
        mDay = day;
        mTxtDate.setText(year + "-" + month + "-" + day);

    }

    @Override
    public void onTaskPrepare() {

    }

    /**
     * Database task ids arrive here. The two failure ids only dismiss the dialog,
     * "query_user_info" fills the form, and any other id, such as "insert_user_info" after a save,
     * completes the flow.
     */
    @Override
    public void onTaskResult(String taskId) {
        Log.d(TAG, "taskId: " + taskId);
        mProgressDialog.dismiss();
        if (taskId.equals("fail") || taskId.equals("query_user_info_fail")) {
            // Nothing to do on failure
        } else if (taskId.equals("query_user_info")) {
            setTextContent();
        } else {
            // In the login flow this opens the features screen at the settings target; otherwise
            // it sets Utils.mIsUserInfoUpdate and finishes the host activity.
            if ("isLogin".equals(mFlag)) {
                Intent intent = new Intent(mContext, FeaturesFragmentActivity.class);
                intent.putExtra("index", Utils.FRAGMENT_SETTINGS_TARGET);
                intent.putExtra("flag", "isLogin");
                startActivity(intent);
            } else {
                Utils.mIsUserInfoUpdate = true;
                Activity activity = (Activity) this.mContext;
                activity.finish();
            }

        }
    }

    /**
     * The progress dialog stays up through onSuccess and is dismissed by onTaskResult or either
     * onFailure.
     */
    @Override
    public void onPreExecute() {
        mProgressDialog.show(mContext.getResources().getString(R.string.wait));
    }

    /**
     * Does nothing before update has built mInfoUpdate, and the send is skipped when SPP is not
     * ready.
     */
    private void socketPersonInfo(int height, int weight) {
        // Send person info to the device when SPP is ready.
        if (mInfoUpdate != null) {
            if (mBtManager.isSppReady()) {
                PersonInfo info = new PersonInfo();
                info.setHeight(height);
                info.setWeight(weight);
                mBtManager.socketRequestSetPersonInfo(info);
            }
        }
    }

    /**
     * Only the "b_input_personal_info" request is handled; its success leads to the device push
     * and the database save.
     */
    @Override
    public void onSuccess(String request) {
        if (request.equals("b_input_personal_info")) {
            // save already complete info to sharerence.
            Utils.saveValueToSharedpreference(mContext, "logged", 1);
            // In feet or pound mode the metric values are worked out from the ones entered.
            Utils.mHeight = mHeightType == Utils.HEIGHT_TYPE_FT ? Utils.getCM(mInfoUpdate.getFoot(), mInfoUpdate.getInch()) : mInfoUpdate.getHeight();
            // Utils.getWeightKg converts the entered pounds to kilograms.
            Utils.mWeight = mWeightType == Utils.WEIGHT_TYPE_LB ? Utils.getWeightKg(mInfoUpdate.getLb()) : mInfoUpdate.getWeight();
            socketPersonInfo(Utils.mHeight, Utils.mWeight);
            // When this insert finishes, onTaskResult receives "insert_user_info" and runs its
            // final branch.
            mDBTaskUtils.insertUserInfo("insert_user_info", mInfoUpdate, this);
        }
    }

    /**
     * Only the dialog is closed, so the form stays editable for another try.
     */
    @Override
    public void onFailure() {
        mProgressDialog.dismiss();

    }

    @Override
    public void onCancel() {

    }

    /**
     * Only the dialog is closed, so the form stays editable for another try.
     */
    @Override
    public void onFailure(String errMessage) {
        mProgressDialog.dismiss();

    }

    /**
     * Called by the receiver for the ACTIVITY_FINISH broadcast, and closes the host activity.
     */
    @Override
    public void onActivityFinish() {
        Activity activity = (Activity) this.mContext;
        activity.finish();
    }

    @Override
    public void onClearToken() {
        // don't care.

    }

}
