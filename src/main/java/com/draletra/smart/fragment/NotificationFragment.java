/*
 * Shows a switch for whether this app holds notification-listener access, above a letter-indexed
 * list of installed apps, each row with its own notification switch. Access is read from the
 * secure setting that lists enabled listeners. Flipping the top switch by hand opens the system
 * settings screen, while changes the code makes itself are masked by mIsDefault. Each onResume
 * re-reads access: with access it starts a DBTaskUtils query that fills mApps, and onTaskResult
 * sorts the list and hands it to the adapter; without access the list is emptied. The SideBar
 * scrolls the list to the first app whose sort letter matches the touched letter.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.datainfo.AppInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.view.ImageSwitch;
import com.draletra.smart.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationFragment extends Fragment implements DBEventListener,
        CompoundButton.OnCheckedChangeListener, SideBar.OnTouchingLetterChangedListener {
    private static final String TAG = "NotificationFragment";
    /**
     * System screen where the user grants or revokes notification-listener access.
     */
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS =
                                      "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Secure-settings key whose value is a colon-separated list of flattened component names.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    private Context mContext;
    private ListView mListView;
    private CustomItemAdapter mAdapter;
    private ImageSwitch mImageSwitch;
    /**
     * True only while the code sets the top switch itself, so that onCheckedChanged does not open
     * the settings screen.
     */
    private boolean mIsDefault;
    /**
     * Null until the first query; queryAppInfo replaces it with a new list each time.
     */
    private List<AppInfo> mApps;
    private SideBar mSideBar;
    private TextView mTxtContent;
    private TextView mTxtEmpty;
    private DBTaskUtils mDBTaskUtils;
    /**
     * One flag shared by all rows. It is true only while getView sets a recycled row's switch to
     * the item's stored state.
     */
    private boolean mIsResettingItem;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;

        // Replaces the host's action bar content with a custom layout as soon as the fragment is
        // attached.
        final ActionBar actionbar = activity.getActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(R.layout.notification_actionbar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification, null);

        mDBTaskUtils = new DBTaskUtils(mContext);
        bindWidgets(view);

        return view;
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isEnabled = isEnabled();
        // Syncs the top switch with the setting, because the user may have changed access in
        // system settings before returning.
        setDefaultEnabled();

        Log.d(TAG, "isEnabled: " + isEnabled);
        if (isEnabled) {
            // the list being queried is handed to the adapter only with the result
            mAdapter.addData(null);
            mAdapter.notifyDataSetChanged();
            // The empty-text view and side bar are shown while the query runs; onTaskResult hides
            // the empty text once the list arrives.
            mTxtEmpty.setVisibility(View.VISIBLE);
            mSideBar.setVisibility(View.VISIBLE);
            queryAppInfo();
        } else {
            // mApps is still null if access was never granted during this fragment's life.
            if (mApps != null) {
                mApps.clear();
            }
            mTxtEmpty.setVisibility(View.GONE);
            mSideBar.setVisibility(View.GONE);
            // The adapter gets either null or an empty list, and both give zero rows.
            mAdapter.addData(mApps);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void bindWidgets(View view) {
        mListView = (ListView) view.findViewById(R.id.listview);
        mAdapter = new CustomItemAdapter();
        mListView.setAdapter(mAdapter);

        mTxtEmpty = (TextView) view.findViewById(R.id.txt_empty);
        mTxtContent = (TextView) view.findViewById(R.id.txt_content);
        mSideBar = (SideBar) view.findViewById(R.id.sidebar);
        mSideBar.setTextView(mTxtContent);
        mSideBar.setOnTouchingLetterChangedListener(this);

        mImageSwitch = (ImageSwitch) view.findViewById(R.id.image_switch);
        mImageSwitch.setOnCheckedChangeListener(this);

        boolean isEnabled = isEnabled();
        // Guards the initial setChecked so that restoring the saved state does not launch the
        // settings screen.
        mIsDefault = true;
        mImageSwitch.setChecked(isEnabled);
        mImageSwitch.setOnCheckedChangeListener(this);
        mIsDefault = false;
    }

    private void setDefaultEnabled() {
        boolean isEnabled = isEnabled();
        mIsDefault = true;
        mImageSwitch.setChecked(isEnabled);
        mIsDefault = false;
    }

    /**
     * Splits the setting on colons, e.g. "pkgA/pkgA.Svc:pkgB/pkgB.Svc" gives two entries. It
     * returns true as soon as one entry's package equals this app's package. A null or empty
     * setting, or no match, gives false, and entries that do not parse into a ComponentName are
     * skipped.
     */
    private boolean isEnabled() {
        String pkgName = mContext.getPackageName();
        final String flat = Settings.Secure.getString(mContext.getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0, length = names.length; i < length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void openNotificationAccess() {
        startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    /**
     * The section number of a row is the character code of its sort letter, so sections need no
     * separate table.
     */
    private class CustomItemAdapter extends BaseAdapter implements SectionIndexer {
        private List<AppInfo> infos;

        /**
         * Stores the list reference itself; the caller must call notifyDataSetChanged afterwards.
         */
        public void addData(List<AppInfo> infos) {
            this.infos = infos;
        }

        @Override
        public int getCount() {
            return infos == null ? 0 : infos.size();
        }

        @Override
        public Object getItem(int position) {
            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.notification_item, null);
                viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
                viewHolder.appName = (TextView) view.findViewById(R.id.txt_appname);
                viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
                viewHolder.imgSwitch = (ImageSwitch) view.findViewById(R.id.image_switch);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.appName.setSelected(true);

            final AppInfo info = infos.get(position);
            // The letter header appears only on the first row of its section. For sort letters A,
            // A, B, row 1 hides it because section 'A' starts at row 0, and row 2 shows "B".
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                viewHolder.tvLetter.setVisibility(View.VISIBLE);
                viewHolder.tvLetter.setText(info.getSortLetters());
            } else {
                viewHolder.tvLetter.setVisibility(View.GONE);
            }

            viewHolder.icon.setImageDrawable(info.getDrawable());

            viewHolder.appName.setText(info.getAppName());

            // mIsResettingItem suppresses the listener while the recycled switch is being reset
            boolean isNotification = info.isNotification();
            mIsResettingItem = true;
            viewHolder.imgSwitch.setChecked(isNotification);
            // A new listener is attached on every bind so that a recycled switch acts on the
            // AppInfo of its current position.
            viewHolder.imgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!mIsResettingItem) {
                        Log.d(TAG, "onCheckedChanged package: " + info.getPackageName());
                        // The change is written through DBTaskUtils, with this fragment receiving
                        // the "update_notification" result.
                        mDBTaskUtils.updateNotification("update_notification", info,
                                NotificationFragment.this);
                        info.setNotification(isChecked);
                    }
                }
            });
            mIsResettingItem = false;
            return view;
        }

        @Override
        public int getPositionForSection(int section) {
            // Linear scan comparing the upper-cased first sort character with the section code,
            // e.g. section 67 matches the first entry starting with "C". It returns -1 when no
            // entry matches.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = infos.get(i).getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            return infos.get(position).getSortLetters().charAt(0);
        }

        @Override
        public Object[] getSections() {
            // No section labels are supplied; navigation comes from the SideBar through
            // onTouchingLetterChanged.
            return null;
        }
    }

    /**
     * Caches a row's child views in the view's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private ImageView icon;
        private TextView appName;
        private TextView tvLetter;
        private ImageSwitch imgSwitch;
    }

    private void queryAppInfo() {
        // a new list each time: the task fills it off the main thread
        mApps = new ArrayList<AppInfo>();
        // Passes this fragment as listener; completion arrives in onTaskResult under the
        // "query_install_apps" id.
        mDBTaskUtils.queryInstallApps("query_install_apps", mApps, this);
    }

    @Override
    public void onTaskPrepare() {
    }

    @Override
    public void onTaskResult(String taskId) {
        Log.d(TAG, "taskId: " + taskId);
        // Failure ids and the other task ids leave the UI unchanged.
        if (taskId.equals("query_install_apps_fail")
                || taskId.equals("query_notifications_fail")) {

        } else if (taskId.equals("query_install_apps")) {
            // Sorts mApps in place before handing it to the adapter, so section lookups see the
            // letters in order.
            Collections.sort(mApps, mSort);
            mTxtEmpty.setVisibility(View.GONE);
            mSideBar.setVisibility(View.VISIBLE);
            mAdapter.addData(mApps);
            mAdapter.notifyDataSetChanged();
        } else if (taskId.equals("query_notifications")) {

        } else if (taskId.equals("update_notification")) {

        }
    }

    @SuppressWarnings("rawtypes")
    private Comparator mSort = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            AppInfo info1 = (AppInfo) o1;
            AppInfo info2 = (AppInfo) o2;
            return info1.getSortLetters().compareToIgnoreCase(info2.getSortLetters());
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "onCheckedChanged.");
        // Both turning the switch on and turning it off open the settings screen, because access
        // can only be granted or revoked there.
        if (!mIsDefault) {
            openNotificationAccess();
        }
    }

    @Override
    public void onTouchingLetterChanged(String letter) {
        // Only the first character of the touched letter is used; -1 leaves the list where it is.
        int position = mAdapter.getPositionForSection(letter.charAt(0));
        if (position != -1) {
            mListView.setSelection(position);
        }
    }
}
