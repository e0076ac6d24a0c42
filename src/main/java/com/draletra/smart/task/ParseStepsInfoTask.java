/*
 * Turns a server JSON response into StepsInfo records. Each element of the "details" array becomes
 * one record appended to mInfos and marked with setIsAsync(1); once all are added, every callback
 * receives onSuccess with mRequest. A JSONException at any point instead sends onFailure to every
 * callback. The task returns "b_get_steps" on every path, so the result string is the same for
 * success, an empty array and a parse error.
 */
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

public class ParseStepsInfoTask extends BaseAsyncTask {

	private static final String TAG = "ParseStepsInfoTask";
	private JSONObject mJSONObject;
	/**
	 * This list belongs to the caller and is filled in place. It is not cleared, so any earlier
	 * entries remain ahead of the new ones.
	 */
	private List<StepsInfo> mInfos;
	private List<NetResultCallback> mCallbacks;
	private String mRequest;

	public ParseStepsInfoTask(List<StepsInfo> infos, JSONObject jsonObject, List<NetResultCallback> callbacks, String request, DBEventListener listener) {
		super(listener);
		this.mInfos = infos;
		this.mJSONObject = jsonObject;
		this.mCallbacks = callbacks;
		this.mRequest = request;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONArray jsonArray = mJSONObject.getJSONArray("details");
			int length = jsonArray == null ? 0: jsonArray.length();
			Log.d(TAG, "length: " + length);
			// An empty array returns before either loop of callbacks runs, so neither onSuccess
			// nor onFailure is called.
			if (length == 0) {
				return "b_get_steps";
			} else {
				for (int i = 0; i < length; i ++) {
					JSONObject itemObject = jsonArray.getJSONObject(i);
					// 运动日期
					StepsInfo stepsInfo = new StepsInfo();
					String date = itemObject.getString("runDate");
					Log.d(TAG, "date: " + date);
					int stepsType = itemObject.getInt("statusNum");
					int index = itemObject.getInt("statusIndex");
					int sportsType = itemObject.getInt("runType");
					int startTime = itemObject.getInt("startTime");
					int endTime = itemObject.getInt("endTime");
					int steps = itemObject.getInt("steps");
					// The runDate text is converted by Utils.getParseDate and stored as a long
					// date. The remaining fields are copied as read.
					long dateL = Utils.getParseDate(date);
					Log.d(TAG, "dateL: " + dateL);
					stepsInfo.setDate(dateL);
					stepsInfo.setStepsType(stepsType);
					stepsInfo.setIndex(index);
					stepsInfo.setSportsType(sportsType);
					stepsInfo.setStartTime(startTime);
					stepsInfo.setEndTime(endTime);
					stepsInfo.setSteps(steps);
					stepsInfo.setIsAsync(1);
					// If a later element throws, the records added before it stay in mInfos even
					// though onFailure is reported.
					mInfos.add(stepsInfo);
				}
				// onSuccess is sent only after every element has been parsed and added, so
				// callbacks see the complete list.
				for (NetResultCallback callback: mCallbacks) {
					callback.onSuccess(mRequest);
				}
			}
		} catch (JSONException e) {
			for (NetResultCallback callback: mCallbacks) {
				callback.onFailure();
			}
			e.printStackTrace();
		}
		return "b_get_steps";
	}

}
