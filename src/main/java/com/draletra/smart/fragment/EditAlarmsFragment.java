/*
 * Lets the user set an alarm's time on two wheels (hours 00–23, minutes 00–59), give it a name and
 * toggle seven repeat-day buttons, then sends it to a Bluetooth device before storing it in the
 * local database. In edit mode onCreate reads the stored alarm into mInfo; onCreateView binds
 * widgets, resets the day states and calls loadInfo, which sets the wheel values; onStart then
 * builds the wheel adapters from those values. Pressing ok or confirming delete only sends an
 * Alarm packet through BtManager and shows a progress dialog. The database write happens when
 * AlarmReceiver gets the completion broadcast, and onTaskResult then finishes the activity.
 * isAddAlarm tells the receiver whether a completed packet was a save or a delete.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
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

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.CustomDialog;
import com.draletra.smart.view.LoadingDialog;
import com.draletra.smart.view.OnWheelChangedListener;
import com.draletra.smart.view.OnWheelScrollListener;
import com.draletra.smart.view.WheelView;
import com.draletra.smart.view.adapters.WheelItemAdapter;
import com.draletra.smart.wxapi.ProgressDialogUtils;

import java.util.ArrayList;

public class EditAlarmsFragment extends Fragment implements View.OnClickListener,DBEventListener, CustomDialog.OnCallback{
	private static final String TAG = "EditAlarmsFragment";

	/**
	 * Number of repeat-day buttons, tagged "0" to "6". Index 0 maps to bit 6 of the packet's day
	 * mask and every other index i maps to bit i-1.
	 */
	private static final int  REPEAT_DAYS = 7;
	/**
	 * Highest minute on the right wheel. loadData includes the maximum, so the wheel gets 60
	 * entries.
	 */
	private static final int  RIGHT_WHEEL_VIEWS_VALUES = 59;
	/**
	 * Highest hour on the left wheel, which gives 24 entries from "00" to "23".
	 */
	private static final int  LEFT_WHEEL_VIEWS_VALUES = 23;
	private static final int  WHEEL_VIEWS_COUNT = 2;
	/**
	 * Replaced by a new instance on every getInstance call.
	 */
	private static EditAlarmsFragment mInstance;

	private Context mContext;
 
	private WheelView[]       mWheelView;
	private WheelItemAdapter[]    mAdapters;
	private ArrayList<String> mValueList1 = new ArrayList<String>();
	private ArrayList<String> mValueList2 = new ArrayList<String>();

	private CustomDialog  mDialog;
	private ImageView      mImgOk;
	private ImageView      mImgCancel;
	Button   deleteAlarm;
	private int                    mViewsCount = WHEEL_VIEWS_COUNT;

	private String               mDefaultValue1;
	private String               mDefaultValue2;

	private String               mCurrentValue1;
	private String               mCurrentValue2;

	private String               mSelectValue1;
	private String               mSelectValue2;

	/**
	 * Selected hour and minute as numbers. setText sets them from the stored time and the wheel
	 * listeners update them.
	 */
	private int                  currentValue1 = 0;
	private int                  currentValue2 = 0;
	/**
	 * Alarm time in minutes since midnight, hour*60+minute; for example 07:30 is 450.
	 */
	private int                     eventTime = 0;
	/**
	 * Time the alarm had when loaded. Update packets send it as the last hour and minute, and
	 * delete packets send it as the alarm time.
	 */
	private int                 lastEventTime = 0;
	private String                eventName = null;
	private boolean                 isCyclic = false;

	private int                     mMaxSize;
	private int                     mMinSize;

	private Button[]               mBtnRepeatDays;
	/**
	 * mInfo is the working copy that is saved. firstInfo is the snapshot loadInfo takes, and the
	 * delete path uses it.
	 */
	EventAlarmInfo           mInfo;
	EventAlarmInfo     firstInfo;
	private String[]         mRepeatDaysArray; 
	private String[]                mSelectedDays;
	/**
	 * One selection state per day, indexed like mBtnRepeatDays. saveInfo reads these states, not
	 * the buttons.
	 */
	private ArrayList<BtnState>     mRepeatDays=new ArrayList<BtnState>();
	private DBTaskUtils         mDBTaskUtils;
	EditText txtEventName;

	private DBAdapter          mDB;
	/**
	 * The "eventTime" argument in edit mode. It is the key for the database query and for the
	 * update.
	 */
	private int currentTimeTag=-1;
	/**
	 * List position from the arguments. It stays -1 when not editing, so alarmListIndex gives 0.
	 */
	private int position = -1;

	BtManager        mBtManager;

	LoadingDialog     dialog;
	private AlarmReceiver mReceiver;
	private ProgressDialogUtils mProgressDialog;
	private boolean isEditAlarm = false;
	/**
	 * Set on ok and cleared when validation fails or the result broadcast arrives. While it is
	 * false, a completed alarm packet is treated as a delete.
	 */
	private boolean isAddAlarm = false;

	private ActionBar actionbar;
	public EditAlarmsFragment() {
	}

	/**
	 * Each call creates a new fragment. The caller must set arguments containing "isedit" before
	 * it is attached.
	 */
	public static EditAlarmsFragment getInstance(){
		mInstance=new EditAlarmsFragment();
		return mInstance;
	}


	/**
	 * Runs before onCreate, so isEditAlarm is already known when onCreate decides whether to load
	 * a stored alarm. getArguments() must not be null.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;

		actionbar = activity.getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		isEditAlarm = getArguments().getBoolean("isedit");
		Log.d(TAG, "isEditAlarm =====  "+isEditAlarm);
		if(isEditAlarm){
			actionbar.setCustomView(R.layout.edit_alarm_actionbar);
		}else{
			actionbar.setCustomView(R.layout.add_alarm_actionbar);
		}

		bindActionBarWidgets(actionbar.getCustomView());
		// The action bar's custom view is inflated here, so the ok and cancel handlers exist
		// before the fragment's own view.
		mDBTaskUtils = new DBTaskUtils(mContext);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database stays open for the fragment's lifetime and is closed in onDestroy.
		mDB = new DBAdapter(mContext);
		mDB.open();

		mReceiver = new AlarmReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.draletra.smart.SPP_PACKET_COMPLETED");
		filter.addAction("com.draletra.smart.SPP_PACKET_FAILED");
		// Registered for the whole lifetime so a packet result that arrives after the view is
		// rebuilt is still handled. It is unregistered in onDestroy.
		mContext.registerReceiver(mReceiver, filter);

		dialog = new LoadingDialog((Activity) mContext);
		dialog.setCanceledOnTouchOutside(false);	
		mProgressDialog = new ProgressDialogUtils(mContext);

		mInfo = new EventAlarmInfo();

		String title = mContext.getResources().getString(R.string.delete_alarm);
		String msg = mContext.getResources().getString(R.string.delete_aram_msg);
		mDialog = new CustomDialog(mContext, title, msg, this);

		mBtManager = BtManager.getInstance();

		if(isEditAlarm){
			currentTimeTag =getArguments().getInt("eventTime");
			position = getArguments().getInt("position");

			Log.d(TAG, " currentTimeTag == "+currentTimeTag+" position === "+position);

			int listSize = 0;
			// A null cursor is treated like an empty result.
			Cursor cursor = mDB.queryEventAlarm(currentTimeTag);
			if (cursor != null) {
				listSize = cursor.getCount();
			}

			if (listSize != 0) {
				// If several rows match, the values of the last row win. lastEventTime keeps the
				// original time for later packets.
				while (cursor.moveToNext()) {
					eventTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME));
					lastEventTime = eventTime;
					eventName = cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME));
					String repeatDays = cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS));
					mInfo.setEventTime(eventTime);
					mInfo.setEventName(eventName);
					mInfo.setRepeatDays(repeatDays);
				}
				cursor.close();
			}else{
				if (cursor != null) {
					cursor.close();
				}
				// No stored alarm matched. mInfo keeps its defaults and the form opens with
				// whatever loadInfo reads from it.
				return;
			}	
		}
	}

	/**
	 * Returns position+1, so 0 means there is no list position. saveInfo sends state 1 for 0 and
	 * state 2 otherwise, and isExistEventAlarm compares the value with row order plus one.
	 */
	public int alarmListIndex(){
		return position+1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: bindWidgets finds the day buttons that init configures, and init rebuilds
		// mRepeatDays before loadInfo marks the stored days.
		View v = inflater.inflate(R.layout.edit_alarm_settings, null);
		bindWidgets(v); 
		init();
		loadInfo();
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDB.close();

		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void bindActionBarWidgets(View v){
		mImgOk     = (ImageView) v.findViewById(R.id.ok);
		mImgCancel = (ImageView) v.findViewById(R.id.cancel);

		mImgOk.setOnClickListener(this);
		mImgCancel.setOnClickListener(this);
	}


	private void bindWidgets(View v) {
		// Both arrays have two slots: 0 is the hour wheel and 1 is the minute wheel.
		mWheelView = new WheelView[mViewsCount];
		mAdapters = new WheelItemAdapter[mViewsCount];

		mWheelView[0] = (WheelView)v.findViewById(R.id.wheel1);
		mWheelView[1] = (WheelView)v.findViewById(R.id.wheel2);
		mValueList1   = loadData(LEFT_WHEEL_VIEWS_VALUES);
		mValueList2   = loadData(RIGHT_WHEEL_VIEWS_VALUES);

		txtEventName=(EditText)v.findViewById(R.id.event_name);
		deleteAlarm=(Button) v.findViewById(R.id.btn_detele_alarm);
		deleteAlarm.setOnClickListener(this);

		if(isEditAlarm){
			deleteAlarm.setVisibility(View.VISIBLE);
		}

		setListener();

		mBtnRepeatDays = new Button[REPEAT_DAYS];
		// Buttons are found by the tags "0" to "6", which match the indices stored in the
		// repeat-days string.
		for(int i = 0; i < REPEAT_DAYS; i++){
			mBtnRepeatDays[i] = (Button) v.findViewWithTag(i+"");
		}
	}

	/**
	 * Builds zero-padded labels from 0 to maxValue inclusive; for example, 9 becomes "09" and 23
	 * stays "23".
	 */
	private ArrayList loadData(int maxValue) {
		ArrayList<String> alarmTimeData=new ArrayList<String>();

		for(int i=0;i<=maxValue;i++){
			alarmTimeData.add(i<10?"0"+i:i+"");
		}
		return alarmTimeData;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after onCreateView, so currentValue1 and currentValue2 already hold the loaded
		// time. The adapters are rebuilt on every start.
		loadWheelView(mDefaultValue1,mDefaultValue2);		
	}		
	
	private void loadWheelView(String value1,String value2) {
		// Each wheel is positioned at the label whose number equals the current hour or minute.
		int index = 0;
		index=getIndex(currentValue1,mValueList1);	
		mAdapters[0]= new WheelItemAdapter(mContext, mValueList1, index,mMaxSize, mMinSize);
		initWheelView(mWheelView[0], mAdapters[0], index,0);
		
		index=getIndex(currentValue2,mValueList2);	
		mAdapters[1]= new WheelItemAdapter(mContext, mValueList2, index,mMaxSize, mMinSize);
		initWheelView(mWheelView[1], mAdapters[1], index,1);
	}

	/**
	 * Linear search comparing each label as an integer. It returns -1 for an empty list and
	 * returns list.size() when the value is absent, because the loop then runs to the end.
	 */
	private int getIndex(int currentValue,ArrayList<String> list) {
		int i=0;
		if(list.size()==0){
			i=-1;
		}else{
			for( i=0;i<list.size();i++){
				if(currentValue==Integer.valueOf(list.get(i))){
					break;
				}
			}
		}
		return i;
	}

	private void initWheelView(WheelView view, WheelItemAdapter adapter,
			int currentItem,int index){
		// Shows five rows. isCyclic is never set to true, so the wheels do not wrap.
		view.setVisibleItems(5);
		view.setViewAdapter(adapter);
		view.setCurrentItem(currentItem);
		view.setCyclic(isCyclic);
	}

	/**
	 * Set wheelView value change and scroll listener
	 */
	private void setListener() {

		// Listener index i matches mAdapters[i] and selects whether the hour or the minute is
		// updated.
		for (int i = 0; i < mViewsCount; i++) {
			mWheelView[i].addChangingListener(new CustomOnWheelChangedListener(i));
			mWheelView[i].addScrollingListener(new CustomOnWheelScrollListener(i));
		}
	}

	/**
	 * Reads the highlighted and normal text sizes and the day labels. It resets all seven day
	 * states to unselected and attaches toggle listeners. The repeat_days array needs at least
	 * seven entries.
	 */
	private void init() {
		Resources rs = mContext.getResources();
		mMaxSize = rs.getInteger(R.integer.dialog_max_text_size);
		mMinSize = rs.getInteger(R.integer.dialog_min_text_size);
		mRepeatDaysArray = rs.getStringArray(R.array.repeat_days);

		mRepeatDays.clear();
		for(int i=0; i<REPEAT_DAYS; i++){
			BtnState state = new BtnState();
			state.isSelected = false;
			state.text = mRepeatDaysArray[i];
			mRepeatDays.add(state);
			mBtnRepeatDays[i].setOnClickListener(new RepeatBtnOnClickListener(i));

			mBtnRepeatDays[i].setText(mRepeatDaysArray[i]);
		}
	}
	/**
	 * Puts the cursor after the loaded name. The time is split on ":" and used only when exactly
	 * two parts come back, as hour and minute.
	 */
	private void setText() {
		String name=mInfo.getEventName();
		if(!TextUtils.isEmpty(name)){
			txtEventName.setText(name);		
			int length=name.length();
			txtEventName.setSelection(length);
		}
		String[]  hourAndMinute=Utils.getGraduateTime(eventTime).split(":");
		if(hourAndMinute !=null && hourAndMinute.length==2){
			currentValue1=Integer.parseInt(hourAndMinute[0]);
			currentValue2=Integer.parseInt(hourAndMinute[1]);
		}
	}

	/**
	 * After scrolling stops, the label equal to the selected text gets the large size and accent
	 * colour, and every other label gets the small size and grey.
	 */
	private void setTextviewSize(String currentItemText, WheelItemAdapter adapter) {
		ArrayList<View> arrayList = adapter.getTextViews();
		int size = arrayList.size();
		TextView textView;
		for (int i = 0; i < size; i++) {
			textView = (TextView) arrayList.get(i);

			String currentText = textView.getText().toString();
			if (currentItemText.equals(currentText)) {
				textView.setTextSize(mMaxSize);
				textView.setTextColor(Color.argb(0xFF, 0x3b, 0xbb, 0xc1));
			} else {
				textView.setTextSize(mMinSize);
				textView.setTextColor(Color.argb(0xFF, 0xc0, 0xc0, 0xc0));
			}
		}
	}

	/**
	 * While the wheel is still moving, only the labels that are not selected are shrunk. The
	 * selected label is enlarged only by setTextviewSize when scrolling finishes.
	 */
	private void resetTextviewSize(String currentItemText, WheelItemAdapter adapter) {
		ArrayList<View> arrayList = adapter.getTextViews();
		int size = arrayList.size();
		TextView textView;
		for (int i = 0; i < size; i++) {
			textView = (TextView) arrayList.get(i);

			String currentText = textView.getText().toString();
			if (!currentItemText.equals(currentText)) {
				textView.setTextSize(mMinSize);
				textView.setTextColor(Color.argb(0xFF, 0xc0, 0xc0, 0xc0));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.cancel:
			((Activity) mContext).finish();
			break;

		case R.id.ok:
			if(!mBtManager.isSppReady()){
				Toast.makeText(mContext, R.string.toast_connect_band, Toast.LENGTH_SHORT).show();
				break;
			}

			// Set before saveInfo so the receiver treats the completion as a save. saveInfo clears
			// it again when it returns early.
			isAddAlarm=true;
			saveInfo();
			break;

		case R.id.btn_detele_alarm:		
			if(!mBtManager.isSppReady()){
				Toast.makeText(mContext, R.string.toast_connect_band, Toast.LENGTH_SHORT).show();		
				break;
			}

			// Confirming the dialog calls callback, which sends the delete packet.
			mDialog.show();		
			break;		
		}
	}

	@Override
	public void onTaskPrepare() {
	}

	@Override
	public void onTaskResult(String taskId) {
		Log.d(TAG, " EditAlarmsFragment taskId == "+taskId);
		if(taskId.equals("query_event_alarm")){
			loadInfo();
		}else if(taskId.equals("update_event_alarm")||
				taskId.equals("detele_event_alarm")||taskId.equals("insert_event_alarm")){
			((Activity) mContext).finish();		
		}
	}

	/**
	 * Copies mInfo into the fields, sets the wheel values through setText, and snapshots the
	 * loaded values into firstInfo for deletion.
	 */
	private void loadInfo() {
		String repeatDays="";
		eventTime   = mInfo.getEventTime();
		eventName   = mInfo.getEventName();
		setText();

		repeatDays = mInfo.getRepeatDays();

		firstInfo=new EventAlarmInfo();
		firstInfo.setEventName(eventName);
		firstInfo.setEventTime(eventTime);
		firstInfo.setRepeatDays(repeatDays);

		Log.d(TAG, "repeatDays ===  "+repeatDays);

		if(repeatDays != null){
			int size = 0;
			// Stored days are indices separated by ";". Empty pieces are skipped, so "1;3;"
			// selects buttons 1 and 3. A piece that is not a number throws NumberFormatException.
			mSelectedDays = repeatDays.split(";");
			if( mSelectedDays != null){
				size = mSelectedDays.length;
			}

			int num=mRepeatDays.size();
			for(int i = 0; i < num; i++){
				BtnState state=mRepeatDays.get(i);
				for ( int j = 0; j < size; j++ ) {
					if (!TextUtils.isEmpty(mSelectedDays[j]) 
							&& i == Integer.parseInt(mSelectedDays[j])) {
						// States are only ever set here, never cleared. This relies on init having
						// reset all of them just before.
						state.isSelected = true;
					}
				}
			}

			for(int i=0; i<num; i++){
				BtnState state=mRepeatDays.get(i);
				boolean isSelected=state.isSelected;
				setBtnState(mBtnRepeatDays[i], isSelected,i);		
			}
		}else{
			// With no stored days, every button is drawn unselected.
			for(int i = 0; i < REPEAT_DAYS; i++){
				setBtnState(mBtnRepeatDays[i], false,i);	
			}
		}
	}

	/**
	 * Builds the alarm from the form, rejects an empty name, checks for duplicates and sends the
	 * packet. Nothing is stored until AlarmReceiver sees the completion.
	 */
	private void saveInfo() {

		int alarmIndex = alarmListIndex();
		eventName=txtEventName.getText().toString().trim();
		if(eventName.isEmpty()){
			Toast.makeText(mContext, R.string.event_alarm_tip, Toast.LENGTH_LONG).show();
			isAddAlarm = false;
		}else{
			mInfo.setEventTime(eventTime);
			mInfo.setEventName(eventName);

			// A separator follows every selected index except 6; for example, days 1 and 3 give
			// "1;3;", and days 1 and 6 give "1;6". loadInfo reads both forms back.
			StringBuilder sb = new StringBuilder();
			int size = mRepeatDays == null? 0 : mRepeatDays.size();
			Log.d(TAG, "size: " + size);
			boolean [] days = new boolean[size];
			BtnState state;
			for(int i = 0; i < size; i++){
				state = mRepeatDays.get(i);
				days[i] = false;
				Log.i(TAG, "state.text: " + state.text);
				if(state.isSelected){
					Log.w(TAG, "state.text: " + state.text);
					sb.append(i);
					days[i] = true;
					if( i != size-1){
						sb.append(";");
					}
				}
			}
			Log.i(TAG, "sb.toString(): " + sb.toString());

			mInfo.setRepeatDays(sb.toString() );

			// Packs the days into a mask: index 0 sets bit 6 (64) and index i sets bit i-1; for
			// example, days 0 and 2 give 64|2 = 66.
			int repeatDays = 0;
			for( int i = 0 ; i < size  ; i++ ) {
				if ( days[i] ) {
					if ( i == 0 ) {
						repeatDays |= (0x01<<6);
					} else {
						repeatDays |= (0x01<<(i-1));
					}
				}
			}

			// A duplicate or unchanged alarm stops here before any packet is sent, and the flag is
			// reset.
			if(isExistEventAlarm(mInfo,alarmIndex)){
				isAddAlarm = false;
				return;
			}

			mProgressDialog.show(R.string.alarm_wait);

			Alarm alarm = new Alarm();
			// State 1 is used when there is no list position; otherwise state 2, together with the
			// previous time. With eventTime 450 the hour is 7 and the minute is 30.
			alarm.setState(  alarmIndex == 0 ? 1 : 2 );
			alarm.setHour( eventTime / 60 );
			alarm.setMin(  eventTime % 60 );
			if ( alarmIndex != 0 ) {
				alarm.setLastHour( lastEventTime / 60 );
				alarm.setLastMin(  lastEventTime % 60 );
			}
			alarm.setRepeatDay( repeatDays );			
			alarm.setTitle( eventName );

			mBtManager.socketRequestSetWorkAlarm( alarm );

		}
	}
	/**
	 * Builds the delete packet from the values loaded in loadInfo, not from the current form. The
	 * receiver then deletes firstInfo from the database.
	 */
	private void deleteInfo(){
		eventName = txtEventName.getText().toString().trim();
		StringBuilder sb = new StringBuilder();
		int size = mRepeatDays == null? 0 : mRepeatDays.size();
		Log.d(TAG, "deleteInfo size: " + size);
		boolean [] days = new boolean[size];
		BtnState state;
		for(int i = 0; i < size; i++){
			state = mRepeatDays.get(i);
			days[i] = false;
			Log.i(TAG, "deleteInfo state.text: " + state.text);
			// Wrapping the stored string in ";" matches whole indices only; for example, "0;2"
			// becomes ";0;2;" and matches days 0 and 2, giving mask 66. A null string becomes
			// ";null;" and matches nothing.
			if((";" + firstInfo.getRepeatDays() + ";").contains(";" + i + ";")){
				Log.w(TAG, "deleteInfo state.text: " + state.text);
				sb.append(i);
				days[i] = true;
				if( i != size-1){
					sb.append(";");
				}
			}
		}
		Log.i(TAG, "deleteInfo sb.toString(): " + sb.toString());
		int repeatDays = 0;
		for( int i = 0 ; i < size  ; i++ ) {
			if ( days[i] ) {
				if ( i == 0 ) {
					repeatDays |= (0x01<<6);
				} else {
					repeatDays |= (0x01<<(i-1));
				}
			}
		}

		Alarm alarm = new Alarm();
		// State 0 with the stored time and name. isAddAlarm stays false, so the receiver takes the
		// completion as a delete.
		alarm.setState( 0 );
		alarm.setHour( lastEventTime / 60 );
		alarm.setMin(  lastEventTime % 60 );
		alarm.setRepeatDay( repeatDays );			
		alarm.setTitle( firstInfo.getEventName() );
		mBtManager.socketRequestSetWorkAlarm( alarm );
	}

	/**
	 * Reads every stored alarm, and the first one with the same time decides the result. When
	 * adding, any time match counts as a duplicate. When editing, a match with the same name and
	 * days shows "without change". A match at the row whose position plus one equals index is the
	 * alarm being edited and is allowed. Any other match is a duplicate. If no time matches, it
	 * returns false.
	 */
	private boolean isExistEventAlarm(EventAlarmInfo newInfo,int index){
		Log.d(TAG, "[isExistEventAlarm] index: " + index);
		int listSize=0;
		EventAlarmInfo info;
		ArrayList<EventAlarmInfo> eventInfo=new ArrayList<EventAlarmInfo>();

		Cursor cursor = mDB.queryEventAlarmInfo();
		if (cursor == null) {
			listSize = 0;
		} else {
			listSize = cursor.getCount();
		}
		if (listSize == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return false;
		}else{
			while(cursor.moveToNext()){	
				info= new EventAlarmInfo();
				int time = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME));
				String name = cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME));
				String repeatDays = cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS));

				info.setEventTime(time);
				info.setEventName(name);
				info.setRepeatDays(repeatDays);
				eventInfo.add(info);
			}
			cursor.close();
			for(int i=0;i<eventInfo.size();i++){
				if(newInfo.getEventTime()==eventInfo.get(i).getEventTime()){
					Log.d(TAG, "[isExistEventAlarm] i: " + i);
					if (isEditAlarm) {
						if(newInfo.getEventName().equals(eventInfo.get(i).getEventName())
							&& newInfo.getRepeatDays().equals(eventInfo.get(i).getRepeatDays())){
							Toast.makeText(mContext, R.string.without_change, Toast.LENGTH_LONG).show();
						} else {
							if(index == i+1){
								return false;
							}
							Toast.makeText(mContext, R.string.exist_event_alarm, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(mContext, R.string.exist_event_alarm, Toast.LENGTH_LONG).show();
					}

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Button 0 and button 6 get end-piece drawables and the others get the middle one. Left and
	 * right drawables are swapped when the layout direction is RTL.
	 */
	private void setBtnState(Button button,boolean isSelected,int index){
		Log.d(TAG, "isSelected: " + isSelected);
		Configuration config = mContext.getResources().getConfiguration();
		boolean isLayoutRtl = false;
		if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
			isLayoutRtl = true;
		}
		if(isSelected){
			if(index==0){
				if (isLayoutRtl) {
					button.setBackgroundResource(R.drawable.settings_time_r_sel);
				} else {
					button.setBackgroundResource(R.drawable.settings_time_l_sel);
				}				
			}else if(index==6){
				if (isLayoutRtl) {
					button.setBackgroundResource(R.drawable.settings_time_l_sel);	
				} else {
					button.setBackgroundResource(R.drawable.settings_time_r_sel);
				}	
			}else{
				button.setBackgroundResource(R.drawable.settings_time_m_sel);
			}
		}else{
			if(index==0){
				if (isLayoutRtl) {
					button.setBackgroundResource(R.drawable.settings_time_r_normal);
				} else {
					button.setBackgroundResource(R.drawable.settings_time_l_normal);
				}				
			}else if(index==6){
				if (isLayoutRtl) {
					button.setBackgroundResource(R.drawable.settings_time_l_normal);	
				} else {
					button.setBackgroundResource(R.drawable.settings_time_r_normal);
				}	
			}else{
				button.setBackgroundResource(R.drawable.settings_time_m_normal);
			}
		}
	}

	/**
	 * Toggles the shared state in mRepeatDays, which saveInfo reads, and redraws the button. The
	 * isSelected field is only scratch space.
	 */
	private class RepeatBtnOnClickListener implements View.OnClickListener{
		private int  index = 0;
		private boolean isSelected;
		public RepeatBtnOnClickListener(int index){
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			Button button = (Button)v;
			Log.w(TAG,"mRepeatDays: "+mRepeatDays.size());
			BtnState state=mRepeatDays.get(index);
			isSelected=state.isSelected;

			isSelected = !isSelected;
			state.isSelected=isSelected;
			setBtnState(button, isSelected,index);
		}
	}

	/**
	 * Selection flag for one day button. text is only written to the log.
	 */
	private class BtnState{
		private boolean isSelected;
		private String  text;
	}

	private class CustomOnWheelChangedListener implements 
	OnWheelChangedListener {
		private int index ;

		public CustomOnWheelChangedListener(int index){
			this.index = index;
		}
		/**
		 * Reads the label now under the wheel, updates the hour or minute and recomputes
		 * eventTime; for example, 7 and 30 give 450.
		 */
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			String currentItemText = (String) mAdapters[index].getItemText( wheel.getCurrentItem() );

			if( !TextUtils.isEmpty(currentItemText) ){
				if( index == 0 ){
					mSelectValue1 = currentItemText;
					currentValue1=Integer.parseInt(mSelectValue1);
				}else if( index == 1 ){
					mSelectValue2 = currentItemText;
					currentValue2=Integer.parseInt(mSelectValue2);
				}

				eventTime=currentValue1*60+currentValue2;
				resetTextviewSize(currentItemText, mAdapters[index]);		
			}
		}
	}

	private class CustomOnWheelScrollListener implements OnWheelScrollListener{

		private int index ;

		public CustomOnWheelScrollListener(int index){
			this.index = index;
		}

		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Enlarges the final label once the wheel has settled.
			String currentItemText = (String) mAdapters[index].getItemText( wheel.getCurrentItem() );
			setTextviewSize(currentItemText, mAdapters[index]);
		}	
	}

	/**
	 * Finishes a save or delete only after the device reports the result of an "alarm" packet.
	 * Save goes to update (keyed by currentTimeTag) or insert, and delete removes firstInfo.
	 */
	public class AlarmReceiver extends BroadcastReceiver {
		private final static String TAG = "AlarmReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(TAG, "action: " + action);

			String message = intent.getStringExtra( "packet" );
			// Broadcasts for other packets, or with no "packet" extra, are ignored and leave the
			// progress dialog showing.
			if ( !"alarm".equals(message) ) {
				return;
			}
			mProgressDialog.dismiss();

			if ( action.equals("com.draletra.smart.SPP_PACKET_COMPLETED") ) {
				Log.d(TAG, "message ====  " + message);

				if ( message.equals("alarm") ) {
					if(isAddAlarm){
						if ( isEditAlarm ) {
							mDBTaskUtils.updateEventAlarmInfo("update_event_alarm",currentTimeTag,mInfo, EditAlarmsFragment.this);
						} else {
							mDBTaskUtils.insertEventAlarmInfo("insert_event_alarm",mInfo,EditAlarmsFragment.this);
						}	
						isAddAlarm = false;
					}else{
						// Any completed alarm packet that arrives while isAddAlarm is false is
						// handled as the delete sent from callback.
						mDBTaskUtils.deleteEventAlarmInfo("detele_event_alarm",firstInfo,EditAlarmsFragment.this);
					}

				} 			
			} else if ( action.equals("com.draletra.smart.SPP_PACKET_FAILED") ) { 
				// A failed save or delete only shows a toast. The flag is reset so a later
				// completion is not taken as a save.
				Toast.makeText(mContext, R.string.set_alarm_fail, Toast.LENGTH_LONG).show();
				isAddAlarm = false;
			}
		}
	}

	@Override
	public void callback(CustomDialog customDialog) {
		mProgressDialog.show(R.string.alarm_wait);
		deleteInfo();
	}
}
