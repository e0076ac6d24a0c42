/*
 * Fills device_settings_listview_item rows from titles and icon ids given at construction and
 * summaries that only update() supplies. update() swaps titles and summaries together and notifies
 * the list, so every visible row is bound again with the new texts.
 */
package com.draletra.smart.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draletra.smart.R;

/**
 * Rows of the device settings: an icon, a title and, once update() gives them, a summary under
 * the title (row i shows summary i; an empty one hides the line).
 */
public class DeviceSettingsAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mTitles;
    private String[] mSummaries;
    private int[] mResourceIds;

    public DeviceSettingsAdapter(Context context, String[] titles, int[] resourceIds) {
        mContext = context;
        mTitles = titles;
        mResourceIds = resourceIds;
    }

    /**
     * Titles and summaries pair by index. A shorter summaries array leaves the later rows without
     * a summary, and null clears every summary.
     */
    public void update(String[] titles, String[] summaries) {
        mTitles = titles;
        mSummaries = summaries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // After update() the count follows the new titles, whatever the length of the summaries.
        return mTitles == null ? 0 : mTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.device_settings_listview_item,
                    parent, false);
        }
        if (mResourceIds != null && position < mResourceIds.length) {
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(mResourceIds[position]);
        }
        ((TextView) view.findViewById(R.id.text)).setText(mTitles[position]);
        TextView summary = (TextView) view.findViewById(R.id.summary);
        // Null when no summary exists for the row. For example, before the first update(), or for
        // row 3 when summaries holds 3 entries.
        String text = mSummaries != null && position < mSummaries.length ? mSummaries[position]
                : null;
        // Text and visibility are both set on every bind, so a recycled row that showed a summary
        // drops it when the new row has none. An empty string hides the line just as null does.
        summary.setText(text);
        summary.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return view;
    }
}
