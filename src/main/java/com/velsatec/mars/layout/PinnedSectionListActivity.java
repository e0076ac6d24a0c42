/*
 * Builds one flat list from R.array.CountryCodes. Each "code,ISO" entry becomes {name, code}, the
 * list is sorted by name, and a one-element header is inserted before each new initial letter. The
 * adapter draws headers and countries as two view types. A click on a country row finishes with
 * that row's name and code.
 */
package com.velsatec.mars.layout;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draletra.smart.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Country picker: the countries of R.array.CountryCodes by name under their initial letters. A pick
 * returns RESULT_OK with the extras "country" (the name) and "countryCode" (without "+").
 */
public class PinnedSectionListActivity extends ListActivity {
	/**
	 * Holds mixed rows: length 1 is a section header {letter} and length 2 is a country {display
	 * name, code}. The adapter and the click handler tell them apart only by length.
	 */
	private final List<String[]> mItems = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pinned_secton_list);
		List<String[]> countries = new ArrayList<String[]>();
		for (String entry : getResources().getStringArray(R.array.CountryCodes)) {
			String[] parts = entry.split(",");
			// Reordered to {name, code} so the name sorts and shows first.
			countries.add(new String[] { MyUtil.countryName(parts[1]), parts[0] });
		}
		// A Collator compares by the current locale's rules rather than raw char values, so
		// accented names sort beside their plain letters.
		final Collator collator = Collator.getInstance();
		Collections.sort(countries, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return collator.compare(a[0], b[0]);
			}
		});
		// Starts empty so the first country always opens a section. For example, Albania, Algeria
		// and Bahamas give [A], Albania, Algeria, [B], Bahamas.
		String section = "";
		for (String[] country : countries) {
			String initial = country[0].substring(0, 1).toUpperCase();
			if (!initial.equals(section)) {
				section = initial;
				mItems.add(new String[] { section });
			}
			mItems.add(country);
		}
		setListAdapter(new CountryAdapter());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String[] item = mItems.get(position);
		// A click on a header row finishes nothing.
		if (item.length == 2) {
			Intent data = new Intent();
			data.putExtra("country", item[0]);
			data.putExtra("countryCode", item[1]);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class CountryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Two view types keep recycled views apart, so a header's dark background and white text
		 * never reach a country row through convertView.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mItems.get(position).length == 1 ? 0 : 1;
		}

		/**
		 * Headers report themselves as disabled, so the list does not treat them as clickable
		 * rows.
		 */
		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			if (view == null) {
				view = (TextView) LayoutInflater.from(PinnedSectionListActivity.this)
						.inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			String[] item = mItems.get(position);
			if (item.length == 1) {
				view.setText(item[0]);
				view.setBackgroundColor(Color.DKGRAY);
				view.setTextColor(Color.WHITE);
			} else {
				view.setText(item[0] + "  +" + item[1]);
			}
			return view;
		}
	}
}
