package provider;

import android.net.Uri;

public class BookmarkUris
{
	public static final String TABLE = "bookmarks";

	public static Uri uriFor(String authority)
	{
		return Uri.parse("content://" + authority + "/" + TABLE);
	}
}
