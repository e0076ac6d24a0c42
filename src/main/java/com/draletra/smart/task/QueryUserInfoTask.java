/*
 * Copies the stored user profile into a UserInfo that the caller owns. Each row overwrites the
 * same fields, so when there are several rows the last one wins. Height and weight are loaded in
 * both their metric and imperial columns together with their unit-type columns, and no conversion
 * is done between them. When rows exist the result is the task id. When there are none, the result
 * is "query_user_info_fail" and the object is left unchanged.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.eventinfo.DBEventListener;

public class QueryUserInfoTask extends BaseAsyncTask {
    private static final String TAG = "QueryUserInfoTask";
    private String mTaskId;
    private DBAdapter mDB;
    /**
     * The caller's object is filled in place rather than replaced.
     */
    private UserInfo mInfo;

    public QueryUserInfoTask(Context context, String taskId, UserInfo info,
            DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mInfo = info;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        Cursor cursor = mDB.queryUserInfo();
        int count = cursor == null ? 0 : cursor.getCount();
        Log.d(TAG, "count: " + count);
        if (count != 0) {
            while (cursor.moveToNext()) {
                // The image bytes are passed to the profile exactly as stored, with no decoding.
                byte[] img = cursor.getBlob(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_IMAGE));
                String nickname = cursor.getString(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_NICK_NAME));
                int sex = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_SEX));
                int heightCm = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_CM));
                int heightFoot = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_FOOT));
                int heightInch = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_INCH));
                int heightType = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_TYPE));
                int weightKg = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_KG));
                int weightLb = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_LB));
                int weightType = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_TYPE));
                int year = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_YEAR));
                int month = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_MONTH));
                int day = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_DAY));
                int sportsTarget = cursor.getInt(
                        cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_SPORTS_TARGET));
                mInfo.setImg(img);
                mInfo.setNickName(nickname);
                mInfo.setSex(sex);
                // setHeight receives the centimetre column and setWeight receives the kilogram
                // column. The foot, inch and pound values are set separately.
                mInfo.setHeight(heightCm);
                mInfo.setFoot(heightFoot);
                mInfo.setInch(heightInch);
                mInfo.setHeightUnitType(heightType);
                mInfo.setWeight(weightKg);
                mInfo.setLb(weightLb);
                mInfo.setWeightUnitType(weightType);
                // The birth date is stored as separate year, month and day integers and copied as
                // three values.
                mInfo.setYear(year);
                mInfo.setMonth(month);
                mInfo.setDay(day);
                mInfo.setSportsTarget(sportsTarget);
            }
            // The cursor and the database are closed on both paths before the result is returned.
            cursor.close();
            mDB.close();
        } else {
            cursor.close();
            mDB.close();
            return "query_user_info_fail";
        }
        return mTaskId;
    }

}
