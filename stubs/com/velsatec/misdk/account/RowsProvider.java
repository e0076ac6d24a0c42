/* Stand-in for the content providers of the external account app com.velsatec.mi: rows kept in
 * memory, read by "_id=?" or "<column>=?" selections, deleted by content://.../<table>/<id> or by
 * selection. AccountProvider and UserProvider give the columns. */
package com.velsatec.misdk.account;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class RowsProvider extends ContentProvider {
	private final List<ContentValues> mRows = new ArrayList<ContentValues>();
	private long mNextId = 1;

	protected abstract String[] columns();

	@Override
	public boolean onCreate() {
		return true;
	}

	private boolean matches(ContentValues row, Uri uri, String selection, String[] args) {
		List<String> path = uri.getPathSegments();
		if (path.size() > 1 && !path.get(1).equals(row.getAsString("_id"))) {
			return false;
		}
		if (selection == null) {
			return true;
		}
		String column = selection.substring(0, selection.indexOf('=')).trim();
		return args != null && args[0].equals(row.getAsString(column));
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String[] columns = projection != null ? projection : columns();
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : mRows) {
			if (matches(row, uri, selection, args)) {
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					values[i] = row.get(columns[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (!row.containsKey("_id")) {
			row.put("_id", mNextId);
		}
		mNextId = Math.max(mNextId, row.getAsLong("_id")) + 1;
		mRows.add(row);
		return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		int count = 0;
		for (Iterator<ContentValues> it = mRows.iterator(); it.hasNext();) {
			if (matches(it.next(), uri, selection, args)) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
