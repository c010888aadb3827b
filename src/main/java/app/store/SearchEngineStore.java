/*
 * Stores search engine entries through a content provider and reads them back as Reference
 * objects; each entry has a title, a url and the flags is_default, online, offline and is_deleted.
 * The seed methods fill the table from string-array resources: seedLocalEngines inserts
 * country-filtered online defaults and then calls seedDefaultEngines, which adds the offline
 * defaults. Entries added by insertEngine are online and not default. Deletion only sets a flag;
 * the online and offline lists skip flagged rows, but getOnlineDefaults does not filter on it.
 */
package app.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import model.Reference;

import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import com.fenvezo.android.wordweb.R;

import provider.SearchEngineUris;

import java.util.ArrayList;
import java.util.List;

public class SearchEngineStore
{
    private final Context context;

    public SearchEngineStore(final Context context)
    {
    	this.context = context;
    }

	public void seedDefaultEngines()
	{
		Resources resources = context.getResources();
		ContentResolver resolver = context.getContentResolver();
		// One ContentValues object is reused for every row and cleared after each insert.
		ContentValues values = new ContentValues();
		String[] titles = resources.getStringArray(R.array.defaultNames);
		// Titles and packages are read by a shared index, so the packages array must be at least
		// as long as the titles array.
		String[] urls = resources.getStringArray(R.array.defaultPackages);
		String myPackage = context.getPackageName();
		for (int n = 0; n < titles.length; ++n)
		{
			// The running app's own package is never inserted, and one particular package is also
			// left out while DictionaryDatabase.showCopyright is true.
			if (!urls[n].equals(myPackage))
			{
				if (DictionaryDatabase.showCopyright && urls[n].equals("com.fenvezo.android.wordweb"))
				{
					continue;
				}
				values.put("title", titles[n]);
				values.put("url", urls[n]);
				values.put("is_default", Integer.valueOf(1));
				values.put("online", Integer.valueOf(0));
				values.put("offline", Integer.valueOf(1));
				values.put("is_deleted", Integer.valueOf(0));
				resolver.insert(getUri(), values);
				values.clear();
			}
		}
	}

	public void clearEngines()
	{
		context.getContentResolver().delete(getUri(), null, null);
	}

	public void insertEngine(final Reference engine)
	{
		final ContentResolver resolver = context.getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("title", engine.getTitle());
		values.put("url", engine.getUrl());
		values.put("is_default", Integer.valueOf(0));
		values.put("online", Integer.valueOf(1));
		values.put("offline", Integer.valueOf(0));
		values.put("is_deleted", Integer.valueOf(0));
		resolver.insert(getUri(), values);
	}

	/**
	 * Returns an empty list if the query fails; if a failure happens partway through, the engines
	 * read so far are kept.
	 */
	public List<Reference> getOnlineEngines()
	{
		final List<Reference> engines = new ArrayList<Reference>();
		final Uri uri = getUri();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, null, "is_deleted=0 AND online=1", null, null);
			if (cursor.moveToFirst())
			{
				do
				{
					Reference engine = new Reference();
					engine.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					// Rows with a null title are skipped.
					if (engine.getTitle() != null)
					{
						String url = cursor.getString(cursor.getColumnIndex("url"));
						// One known stored URL is rewritten when it is read, and the stored row
						// itself stays unchanged.
						if (url.equals("https://www.shabdkosh.com/hi/translate?e="))
						{
							// replace the outdated translate URL
							url = "https://www.shabdkosh.com/search-dictionary?lc=hi&sl=en&tl=hi&e=";
						}
						engine.setUrl(url);
						engine.setDefault(cursor.getInt(cursor.getColumnIndex("is_default")) == 1);
						engine.setDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1);
						engine.setOnline(cursor.getInt(cursor.getColumnIndex("online")) == 1);
						engine.setOffline(cursor.getInt(cursor.getColumnIndex("offline")) == 1);
						engines.add(engine);
					}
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
		return engines;
	}

	public List<Reference> getOfflineEngines()
	{
		final List<Reference> engines = new ArrayList<Reference>();
		final Uri uri = getUri();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, null, "is_deleted=0 AND offline=1", null, null);
			if (cursor.moveToFirst())
			{
				do
				{
					Reference engine = new Reference();
					engine.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					engine.setUrl(cursor.getString(cursor.getColumnIndex("url")));
					engine.setDefault(cursor.getInt(cursor.getColumnIndex("is_default")) == 1);
					engine.setDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1);
					engine.setOnline(cursor.getInt(cursor.getColumnIndex("online")) == 1);
					engine.setOffline(cursor.getInt(cursor.getColumnIndex("offline")) == 1);
					engines.add(engine);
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
		return engines;
	}

	public int countDefaults()
	{
		int count = 0;
		Uri uri = getUri();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, null, "is_default=1", null, null);
			// The count is the number of rows the query returns, and 0 if the query fails.
			count = cursor.getCount();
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
		return count;
	}

	public void seedLocalEngines()
	{
		Resources resources = context.getResources();
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		String country = context.getResources().getConfiguration().locale.getCountry();
		// The country code gets a ";" prefix so it is matched as a prefixed code inside each
		// engine's countries string; for example, the key ";IN" is found in ";US;IN".
		country = ";" + country;
		String[] titles = resources.getStringArray(R.array.localNames);
		String[] urls = resources.getStringArray(R.array.localUrls);
		String[] countries = resources.getStringArray(R.array.localCountries);
		Uri uri = getUri();
		for (int n = 0; n < titles.length; ++n)
		{
			String engineCountries = countries[n];
			// A countries string shorter than two characters, such as an empty one, means the
			// engine is inserted for every country.
			if (engineCountries.length() >= 2 && !engineCountries.contains(country))
			{
				continue;
			}
			values.put("title", titles[n]);
			values.put("url", urls[n]);
			values.put("is_default", Integer.valueOf(1));
			values.put("online", Integer.valueOf(1));
			values.put("offline", Integer.valueOf(0));
			values.put("is_deleted", Integer.valueOf(0));
			resolver.insert(uri, values);
			values.clear();
		}
		// The local online engines are inserted before the default offline ones.
		seedDefaultEngines();
	}

	public int countDefaultOffline()
	{
		int count = 0;
		Uri uri = getUri();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, null, "is_default=1 and offline=1", null, null);
			count = cursor.getCount();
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
		return count;
	}

	public void deleteEngine(final Reference engine)
	{
		final ContentValues values = new ContentValues();
		final String title = engine.getTitle();
		values.put("is_deleted", Integer.valueOf(1));
		// Marks every row with this title as deleted instead of removing it; the title is escaped
		// and quoted to form the selection.
		context.getContentResolver().update(getUri(), values, "title='" + DictionaryDatabase.escapeSql(title) + "'", null);
	}

	public List<Reference> getOnlineDefaults()
	{
		final List<Reference> engines = new ArrayList<Reference>();
		final Uri uri = getUri();
		Cursor cursor = null;
		try
		{
			// Unlike the other list queries, this selection also returns rows that are flagged as
			// deleted.
			cursor = context.getContentResolver().query(uri, null, "is_default=1 AND online=1", null, null);
			if (cursor.moveToFirst())
			{
				do
				{
					final Reference engine = new Reference();
					engine.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					engine.setUrl(cursor.getString(cursor.getColumnIndex("url")));
					engine.setDefault(cursor.getInt(cursor.getColumnIndex("is_default")) == 1);
					engine.setDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1);
					engine.setOnline(cursor.getInt(cursor.getColumnIndex("online")) == 1);
					engine.setOffline(cursor.getInt(cursor.getColumnIndex("offline")) == 1);
					engines.add(engine);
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
		return engines;
	}

	/**
	 * The URI is built anew on every call from the contentAuthority string resource.
	 */
	private Uri getUri()
	{
		return SearchEngineUris.uriFor(context.getResources().getString(R.string.contentAuthority));
	}
}
