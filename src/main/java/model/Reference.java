package model;

public class Reference
{
	/** Marks the place of the looked-up word in a reference URL. */
	private static final String WORD_PLACEHOLDER = "%s";

	private String title;
	private String url;
	private boolean isDefault;
	private boolean deleted;
	private boolean online;
	private boolean offline;

	/**
	 * Stored URLs end where the word goes (e.g. "...?q="): returns the URL with the
	 * placeholder "%s" at that place, unless it already holds one.
	 */
	public static String encodeUrl(String url)
	{
		// Null passes through unchanged. A URL that already contains %s does not get a second one.
		if (url == null || url.contains(WORD_PLACEHOLDER))
		{
			return url;
		}
		// For example, "...?q=" becomes "...?q=%s".
		return url + WORD_PLACEHOLDER;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	public void setOnline(boolean online)
	{
		this.online = online;
	}

	public boolean isOffline()
	{
		return offline;
	}

	public void setOffline(boolean offline)
	{
		this.offline = offline;
	}
}
