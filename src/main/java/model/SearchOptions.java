/*
 * Holds six search settings as plain fields. Each setter stores the new value unconditionally and
 * returns whether it differed from the old one.
 */
package model;

/**
 * The word search options, stored by SettingsStore. The setters return whether the value changed.
 */
public class SearchOptions
{
	private boolean multiWord;
	private boolean onlyCommonWords;
	private boolean caseSensitive;
	private boolean derivedForms;
	/**
	 * Both int options start at 0 and accept any int; no bounds are enforced.
	 */
	private int maxWordLength;
	private int wordListRowSize;

	public boolean isMultiWord()
	{
		return multiWord;
	}

	public boolean setMultiWord(boolean multiWord)
	{
		// The comparison must be taken before the assignment; done after it, the setter would
		// always report false.
		boolean changed = (this.multiWord != multiWord);
		this.multiWord = multiWord;
		return changed;
	}

	public boolean isOnlyCommonWords()
	{
		return onlyCommonWords;
	}

	public boolean setOnlyCommonWords(boolean onlyCommonWords)
	{
		boolean changed = (this.onlyCommonWords != onlyCommonWords);
		this.onlyCommonWords = onlyCommonWords;
		return changed;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public boolean setCaseSensitive(boolean caseSensitive)
	{
		boolean changed = (this.caseSensitive != caseSensitive);
		this.caseSensitive = caseSensitive;
		return changed;
	}

	public boolean isDerivedForms()
	{
		return derivedForms;
	}

	public boolean setDerivedForms(boolean derivedForms)
	{
		boolean changed = (this.derivedForms != derivedForms);
		this.derivedForms = derivedForms;
		return changed;
	}

	public int getMaxWordLength()
	{
		return maxWordLength;
	}

	public boolean setMaxWordLength(int maxWordLength)
	{
		// Example: with 20 stored, setting 20 returns false; setting 25 stores 25 and returns
		// true.
		boolean changed = (this.maxWordLength != maxWordLength);
		this.maxWordLength = maxWordLength;
		return changed;
	}

	public int getWordListRowSize()
	{
		return wordListRowSize;
	}

	public boolean setWordListRowSize(int wordListRowSize)
	{
		boolean changed = (this.wordListRowSize != wordListRowSize);
		this.wordListRowSize = wordListRowSize;
		return changed;
	}
}
