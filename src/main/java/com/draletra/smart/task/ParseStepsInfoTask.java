package com.draletra.smart.task;

import android.util.Log;

import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.util.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the "details" array of a JSON reply into StepsInfo entries appended to mInfos, then calls
 * onSuccess on every callback with mRequest.
 */
public class ParseStepsInfoTask extends BaseAsyncTask {

	private static final String TAG = "ParseStepsInfoTask";
	private JSONObject mJSONObject;
	private List<StepsInfo> mInfos;
	private List<NetResultCallback> mCallbacks;
	private String mRequest;

	public ParseStepsInfoTask(List<StepsInfo> mInfos, JSONObject mJSONObject, List<NetResultCallback> mCallbacks, String request, DBEventListener listener) {
		super(listener);
		this.mInfos = mInfos;
		this.mJSONObject = mJSONObject;
		this.mCallbacks = mCallbacks;
		this.mRequest = request;
	}

	@Override
	protected String doInBackground(Void... mVoid) {
		try {
			JSONArray mJSONArray = mJSONObject.getJSONArray("details");
			int length = mJSONArray == null ? 0: mJSONArray.length();
			Log.d(TAG, "length: " + length);
			// An empty array returns without calling any callback. Every path returns
			// "b_get_steps", so the result string alone does not tell success from failure.
			if (length == 0) {
				return "b_get_steps";
			} else {
				for (int i = 0; i < length; i ++) {
					JSONObject itemObject = mJSONArray.getJSONObject(i);
					// 运动日期
					StepsInfo mStepsInfo = new StepsInfo();
					String date = itemObject.getString("runDate");
					Log.d(TAG, "date: " + date);
					int stepsType = itemObject.getInt("statusNum");
					int index = itemObject.getInt("statusIndex");
					int sportsType = itemObject.getInt("runType");
					int startTime = itemObject.getInt("startTime");
					int endTime = itemObject.getInt("endTime");
					int steps = itemObject.getInt("steps");
					// runDate arrives as a string and is stored as the long produced by
					// Utils.getParseDate.
					long dateL = Utils.getParseDate(date);
					Log.d(TAG, "dateL: " + dateL);
					mStepsInfo.setDate(dateL);
					mStepsInfo.setStepsType(stepsType);
					mStepsInfo.setIndex(index);
					mStepsInfo.setSportsType(sportsType);
					mStepsInfo.setStartTime(startTime);
					mStepsInfo.setEndTime(endTime);
					mStepsInfo.setSteps(steps);
					// Every entry parsed here gets isAsync 1.
					mStepsInfo.setIsAsync(1);
					mInfos.add(mStepsInfo);
				}
				for (NetResultCallback mCallback: mCallbacks) {
					mCallback.onSuccess(mRequest);
				}
			}
		} catch (JSONException mJSONException) {
			// A missing key or wrong type in any item lands here. Entries added before the failing
			// item stay in mInfos, and each callback gets onFailure.
			for (NetResultCallback mCallback: mCallbacks) {
				mCallback.onFailure();
			}
			mJSONException.printStackTrace();
		}
		return "b_get_steps";
	}

}
