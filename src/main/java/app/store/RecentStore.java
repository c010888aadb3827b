/*
 * Records looked-up words, each with a scroll position, in a content provider table, and keeps an
 * in-memory stack of entries that all instances share. addRecent removes any earlier row for the
 * same text and trims old rows before it inserts, so each text appears only once. getRecents lists
 * the stack entries ahead of the stored rows. flushHistory moves the stack into the table and then
 * zeroes every stored scroll position.
 */
package app.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import model.HistoryEntry;

import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import com.fenvezo.android.wordweb.R;

import provider.RecentUris;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class RecentStore
{
	/**
	 * This field is static, so entries pushed by any caller are seen by every RecentStore.
	 */
	public static final Stack<HistoryEntry> history = new Stack<HistoryEntry>();
	private final Uri uri;
    private final Context context;

    public RecentStore(final Context context)
    {
    	this.context = context;
    	this.uri = RecentUris.uriFor(context.getResources().getString(R.string.contentAuthority));
    }

	public void addRecent(final String text, final int scrollPosition)
	{
		// Deleting first moves a repeated word to the newest position instead of adding a second
		// row for it.
		context.getContentResolver().delete(uri, "recent_text='" + DictionaryDatabase.escapeSql(text) + "'", null);
		trimRecents();
		final ContentResolver resolver = context.getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("recent_text", text);
		values.put("scroll_position", Integer.valueOf(scrollPosition));
		resolver.insert(uri, values);
	}

	public void clearRecents()
	{
		context.getContentResolver().delete(uri, null, null);
		history.clear();
	}

	public void flushHistory()
	{
		while (!history.isEmpty())
		{
			// Entries are written with scroll position 0, and popping empties the stack as the
			// loop goes.
			addRecent(history.pop().getWord(), 0);
		}
		if (countRecents() > 0)
		{
			resetScrollPositions();
		}
	}

	public List<HistoryEntry> getRecents()
	{
		List<HistoryEntry> entries = queryRecents();
		if (entries == null)
		{
			entries = new ArrayList<HistoryEntry>();
		}
		for(HistoryEntry entry : history)
		{
			entries.add(0, entry);
		}
		return entries;
	}

	public List<HistoryEntry> queryRecents()
	{
		final List<HistoryEntry> items = new ArrayList<HistoryEntry>();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, null, null, null, "_id DESC");
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					final String text = cursor.getString(cursor.getColumnIndex("recent_text"));
					final int scrollPosition = cursor.getInt(cursor.getColumnIndex("scroll_position"));
					final HistoryEntry entry = new HistoryEntry();
					entry.setWord(text);
					entry.setScrollY(scrollPosition);
					items.add(entry);
				}
				while (cursor.moveToNext());
			}
		}
		catch (final Exception e)
		{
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

	public int countRecents()
	{
		int count = 0;
		try
		{
			final Cursor cursor = context.getContentResolver().query(uri, new String[] { "count(*) as count" }, null, null, null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		catch (final Exception e)
		{
		}
		return count;
	}

	public void removeRecent(final String text)
	{
		context.getContentResolver().delete(uri, "recent_text='" + DictionaryDatabase.escapeSql(text) + "'", null);
	}

	private void trimRecents()
	{
		// once the table is full, drop the oldest entries
		if (countRecents() >= 210)
		{
			Cursor cursor = null;
			try
			{
				cursor = context.getContentResolver().query(uri, null, null, null, "_id ASC");
				// With no rows the first id is -1, so the delete targets _id up to 9.
				final long firstId = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("_id")) : -1;
				final long lastId = firstId + 10;
				context.getContentResolver().delete(uri, "_id<= '" + lastId + "'", null);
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
		}
	}

	private void resetScrollPositions()
	{
		final ContentValues values = new ContentValues();
		values.put("scroll_position", Integer.valueOf(0));
		context.getContentResolver().update(uri, values, null, null);
	}
}
