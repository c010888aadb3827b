/*
 * One recent word with an int scroll offset; RecentStore.queryRecents returns a list of these.
 */
package model;

public class HistoryEntry
{
	private String word;
	private int scrollY;

	public String getWord()
	{
		return word;
	}

	public void setWord(String word)
	{
		this.word = word;
	}

	public int getScrollY()
	{
		return scrollY;
	}

	public void setScrollY(int scrollY)
	{
		this.scrollY = scrollY;
	}
}
