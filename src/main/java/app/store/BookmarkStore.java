/*
 * Keeps a list of bookmark texts in a content provider whose authority comes from a string
 * resource, with one text per row in the bookmark_text column. The read methods swallow failures
 * and return zero, false or an empty list, while the write methods call the resolver directly.
 * addBookmark checks hasBookmark before it inserts. sortBookmarks and replaceBookmarks rebuild the
 * whole table by clearing it and bulk inserting a list.
 */
package app.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.dictionary.SearchFilters;

import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import com.fenvezo.android.wordweb.R;

import provider.BookmarkUris;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class BookmarkStore
{
	private final Uri uri;
	protected final Context context;

	public BookmarkStore(final Context context)
	{
		this.context = context;
		this.uri = BookmarkUris.uriFor(context.getResources().getString(R.string.contentAuthority));
	}

	/**
	 * Any failure, including a failed query, leaves the result at 0.
	 */
	public int countBookmarks()
	{
		int count = 0;
		try
		{
			Cursor cursor = context.getContentResolver().query(uri, new String[] {"count(*) as count"}, null, null, null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		catch (Exception e)
		{
			// nothing to do
		}
		return count;
	}

	public List<String> getBookmarks()
	{
		List<String> items = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor.moveToFirst())
			{
				// The column index is looked up once, because every row has the same layout.
				int columnIndex = cursor.getColumnIndex("bookmark_text");
				do
				{
					items.add(cursor.getString(columnIndex));
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			// nothing to do
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return items;
	}

	public boolean hasBookmark(String text)
	{
		boolean result = false;
		Cursor cursor = null;
		try
		{
			// The text is escaped and wrapped in single quotes to build the selection.
			cursor = context.getContentResolver().query(uri, null, "bookmark_text='" + DictionaryDatabase.escapeSql(text) + "'", null, null);
			if (cursor.moveToFirst())
			{
				String bookmarkText = cursor.getString(cursor.getColumnIndex("bookmark_text"));
				// A matching row counts only when its stored text is non-null.
				result = (bookmarkText != null);
			}
			else
			{
				result = false;
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * When removeIfExists is set, this works as a toggle. It returns true only when a new row was
	 * inserted, and false both when an existing bookmark was removed and when it was left as it
	 * was.
	 */
	public boolean addBookmark(String text, boolean removeIfExists)
	{
		boolean result = false;
		if (!hasBookmark(text))
		{
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("bookmark_text", text);
			resolver.insert(uri, values);
			result = true;
		}
		else if (removeIfExists)
		{
			removeBookmark(text);
			result = false;
		}
		return result;
	}

	public void removeBookmark(String text)
	{
		context.getContentResolver().delete(uri, "bookmark_text='" + DictionaryDatabase.escapeSql(text) + "'", null);
	}
	
	public void clearBookmarks()
	{
		context.getContentResolver().delete(uri, null, null);
	}

	public String getRandomBookmark()
	{
		String result = null;
		List<String> bookmarks = getBookmarks();
		if (bookmarks.size() == 0)
		{
			result = null;
		}
		else
		{
			// nextInt(size) gives an index from 0 to size-1, so with three bookmarks it picks
			// index 0, 1 or 2.
			Random rng = new Random();
			result = bookmarks.get(rng.nextInt(bookmarks.size()));
		}
		return result;
	}

	public void replaceBookmarks(List<String> list)
	{
		// Clearing first means the table ends up holding exactly the given list, duplicates
		// included, inserted in the list's order.
		clearBookmarks();
		addBookmarks(list);
	}

	public void addBookmarks(List<String> list)
	{
		ContentResolver resolver = context.getContentResolver();
		ContentValues [] values = new ContentValues[list.size()];
		int n = 0;
		for (String item : list)
		{
			values[n] = new ContentValues();
			values[n++].put("bookmark_text", item);
		}
		// A single bulkInsert call writes all the items, and nothing here checks them against
		// existing bookmarks.
		resolver.bulkInsert(uri, values);
	}

	public void sortBookmarks()
	{
		List<String> list = getBookmarks();
		Collections.sort(list, new Comparator<String>() {

			@Override
			public int compare(String one, String two)
			{
				int result = 0;
				// The result is the reverse of compareStrings, so the string it ranks higher sorts
				// first: if compareStrings(a, b) is positive, a is placed before b.
				if (SearchFilters.compareStrings(one, two) > 0)
				{
					result = -1;
				}
				else if (SearchFilters.compareStrings(one, two) < 0)
				{
					result = 1;
				}
				return result;
			}

		});
		// getBookmarks passes no sort order, so the sorted list is written back by replacing every
		// row.
		replaceBookmarks(list);
	}
}
