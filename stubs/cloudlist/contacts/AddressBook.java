package cloudlist.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's address book, the legacy contacts provider (authority "contacts")
 * that a phone supplies and the host here lacks. People's e-mails and other contact methods
 * (content://contacts/contact_methods) and phone numbers (content://contacts/phones) live in an
 * in-memory SQLite database; a query runs the caller's projection and selection on the table
 * that the URI names, and insert fills it.
 */
public class AddressBook extends ContentProvider {

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("create table contact_methods (_id integer primary key autoincrement, "
				+ "person integer, kind integer, type integer, data text)");
		mDb.execSQL("create table phones (_id integer primary key autoincrement, "
				+ "person integer, number text, type integer)");
		return true;
	}

	private static String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		if (!table.equals("contact_methods") && !table.equals("phones"))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
