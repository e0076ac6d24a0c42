/*
 * Binds parallel arrays of titles and icon ids to rows of common_list_item. The row count comes
 * from the titles alone, so the icon array may be shorter.
 */
package com.draletra.smart.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;

/**
 * Rows of a side menu: an icon and a title. In the device menu (mode 0) the rows act on the band,
 * so they are dimmed while it is not connected; the user menu (mode 1) is always lit.
 */
public class CommonAdapter extends BaseAdapter {
    public static final int MODE_DEVICE = 0;
    public static final int MODE_USER = 1;
    private Context mContext;
    private int mMode;
    private String[] mTitles;
    private int[] mResourceIds;

    public CommonAdapter(Context context, int mode, String[] titles, int[] resourceIds) {
        mContext = context;
        mMode = mode;
        mTitles = titles;
        mResourceIds = resourceIds;
    }

    @Override
    public int getCount() {
        // A null title array gives an empty list, so getItem and getView are never asked for a
        // row.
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
            view = LayoutInflater.from(mContext).inflate(R.layout.common_list_item, parent, false);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // The bounds check lets icons run out before titles: with 5 titles and 3 ids, rows 3 and 4
        // get no icon. INVISIBLE keeps the icon's space, so their text stays in line.
        if (mResourceIds != null && position < mResourceIds.length) {
            icon.setImageResource(mResourceIds[position]);
            // Set again on each bind because a recycled row may arrive hidden from a position
            // without an icon.
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
        ((TextView) view.findViewById(R.id.text)).setText(mTitles[position]);
        // The link state is read at bind time, so the dimming only changes when the list binds its
        // rows again. Alpha is set in both cases because a recycled view may come back dimmed.
        boolean lit = mMode != MODE_DEVICE || BtManager.getInstance().isSppReady();
        view.setAlpha(lit ? 1f : 0.4f);
        return view;
    }
}
