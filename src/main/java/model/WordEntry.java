/*
 * A mutable word record with an int type code and an int flags value, each set through a setter.
 */
package model;

public class WordEntry
{
	private String word;
	private int type;
	private int flags;

	public String getWord()
	{
		return word;
	}

	public void setWord(String word)
	{
		this.word = word;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
}
