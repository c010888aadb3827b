package provider;

import android.net.Uri;

public class RecentUris
{
	public static final String TABLE = "recents";

	public static Uri uriFor(String authority)
	{
		return Uri.parse("content://" + authority + "/" + TABLE);
	}
}
