package provider;

import android.net.Uri;

public class SearchEngineUris
{
	public static final String TABLE = "search_engines";

	public static Uri uriFor(String authority)
	{
		return Uri.parse("content://" + authority + "/" + TABLE);
	}
}
