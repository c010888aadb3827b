/*
 * Serves three tables in a private SQLite file. Each operation maps the URI's first path segment
 * to a table name and throws for anything else; an optional second segment is read as a row id and
 * ANDed into the selection. DatabaseHelper creates all three tables on first open. Queries use the
 * readable database and writes use the writable one.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's own data (bookmarks, recent words, references), kept apart from the dictionary.
 * The first segment of a URI's path names the table (see BookmarkUris, RecentUris, SearchEngineUris).
 */
public class WordWebProvider extends ContentProvider
{
	private static final String DATABASE_NAME = "wordweb_user.db";
	/**
	 * With version 1 and an empty onUpgrade, raising the version alone leaves the existing tables
	 * as they are.
	 */
	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + BookmarkUris.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookmark_text TEXT)");
			db.execSQL("CREATE TABLE " + RecentUris.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, recent_text TEXT,"
					+ " scroll_position INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE " + SearchEngineUris.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
					+ " is_default INTEGER DEFAULT 0, online INTEGER DEFAULT 0, offline INTEGER DEFAULT 0, is_deleted INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	@Override
	public boolean onCreate()
	{
		// Only the helper is built here; SQLiteOpenHelper opens the file and runs onCreate on the
		// first getReadableDatabase or getWritableDatabase call.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	private static String tableFor(Uri uri)
	{
		String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		if (BookmarkUris.TABLE.equals(table) || RecentUris.TABLE.equals(table) || SearchEngineUris.TABLE.equals(table))
		{
			return table;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** A row URI (the table path plus the id that insert returns) narrows the selection to that row. */
	private static String selectionFor(Uri uri, String selection)
	{
		if (uri.getPathSegments().size() < 2)
		{
			return selection;
		}
		// ContentUris.parseId reads the last segment. For .../recents/5 with selection
		// "recent_text=?" the result is "(recent_text=?) AND _id=5"; the parentheses keep an OR in
		// the caller's selection from escaping the row filter.
		String row = "_id=" + ContentUris.parseId(uri);
		return selection == null ? row : "(" + selection + ") AND " + row;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return helper.getReadableDatabase().query(tableFor(uri), projection, selectionFor(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = helper.getWritableDatabase().insert(tableFor(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes null; otherwise the new id is
		// appended, so .../bookmarks with id 12 gives .../bookmarks/12.
		return (id < 0) ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return helper.getWritableDatabase().update(tableFor(uri), values, selectionFor(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return helper.getWritableDatabase().delete(tableFor(uri), selectionFor(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri)
	{
		return "vnd.android.cursor.dir/vnd.com.fenvezo.android.wordweb." + tableFor(uri);
	}
}
