/*
 * A plain bean of nineteen on/off switches and one font size, each with a getter and a setter and
 * no other logic; SettingsStore fills and reads it. A setter only assigns its field: nothing here
 * checks the value, saves it or tells anyone of the change.
 */
package model;

/**
 * The definition display settings, stored by SettingsStore.
 */
public class DefinitionSettings
{
	/**
	 * Java's defaults hold until a setter runs, so a new instance has every flag false.
	 */
	private boolean examples;
	private boolean synonyms;
	private boolean antonyms;
	private boolean similarWords;
	private boolean typeOf;
	private boolean types;
	private boolean partOf;
	private boolean parts;
	/**
	 * This derivedForms is a separate field from SearchOptions.derivedForms; the two are set
	 * independently.
	 */
	private boolean derivedForms;
	private boolean derivedWords;
	/**
	 * The four region flags are independent booleans: nothing here keeps at least one of them on,
	 * and nothing makes them exclusive.
	 */
	private boolean regionAmerican;
	private boolean regionAustralasian;
	private boolean regionBritish;
	private boolean regionCanadian;
	private boolean underlineLinkedWords;
	private boolean darkBackground;
	private boolean autoRotation;
	/**
	 * vulgarBlock and vulgarHideInSuggestions are stored separately, so either can be true without
	 * the other.
	 */
	private boolean vulgarBlock;
	private boolean vulgarHideInSuggestions;
	/**
	 * fontSize starts at 0 and setFontSize accepts any int, zero and negative values included; any
	 * range is left to the code that reads it.
	 */
	private int fontSize;

	public boolean isExamples()
	{
		return examples;
	}

	public void setExamples(boolean examples)
	{
		this.examples = examples;
	}

	public boolean isSynonyms()
	{
		return synonyms;
	}

	public void setSynonyms(boolean synonyms)
	{
		this.synonyms = synonyms;
	}

	public boolean isAntonyms()
	{
		return antonyms;
	}

	public void setAntonyms(boolean antonyms)
	{
		this.antonyms = antonyms;
	}

	public boolean isSimilarWords()
	{
		return similarWords;
	}

	public void setSimilarWords(boolean similarWords)
	{
		this.similarWords = similarWords;
	}

	public boolean isTypeOf()
	{
		return typeOf;
	}

	public void setTypeOf(boolean typeOf)
	{
		this.typeOf = typeOf;
	}

	public boolean isTypes()
	{
		return types;
	}

	public void setTypes(boolean types)
	{
		this.types = types;
	}

	public boolean isPartOf()
	{
		return partOf;
	}

	public void setPartOf(boolean partOf)
	{
		this.partOf = partOf;
	}

	public boolean isParts()
	{
		return parts;
	}

	public void setParts(boolean parts)
	{
		this.parts = parts;
	}

	public boolean isDerivedForms()
	{
		return derivedForms;
	}

	public void setDerivedForms(boolean derivedForms)
	{
		this.derivedForms = derivedForms;
	}

	public boolean isDerivedWords()
	{
		return derivedWords;
	}

	public void setDerivedWords(boolean derivedWords)
	{
		this.derivedWords = derivedWords;
	}

	public boolean isRegionAmerican()
	{
		return regionAmerican;
	}

	public void setRegionAmerican(boolean regionAmerican)
	{
		this.regionAmerican = regionAmerican;
	}

	public boolean isRegionAustralasian()
	{
		return regionAustralasian;
	}

	public void setRegionAustralasian(boolean regionAustralasian)
	{
		this.regionAustralasian = regionAustralasian;
	}

	public boolean isRegionBritish()
	{
		return regionBritish;
	}

	public void setRegionBritish(boolean regionBritish)
	{
		this.regionBritish = regionBritish;
	}

	public boolean isRegionCanadian()
	{
		return regionCanadian;
	}

	public void setRegionCanadian(boolean regionCanadian)
	{
		this.regionCanadian = regionCanadian;
	}

	public boolean isUnderlineLinkedWords()
	{
		return underlineLinkedWords;
	}

	public void setUnderlineLinkedWords(boolean underlineLinkedWords)
	{
		this.underlineLinkedWords = underlineLinkedWords;
	}

	public boolean isDarkBackground()
	{
		return darkBackground;
	}

	public void setDarkBackground(boolean darkBackground)
	{
		this.darkBackground = darkBackground;
	}

	public boolean isAutoRotation()
	{
		return autoRotation;
	}

	public void setAutoRotation(boolean autoRotation)
	{
		this.autoRotation = autoRotation;
	}

	public boolean isVulgarBlock()
	{
		return vulgarBlock;
	}

	public void setVulgarBlock(boolean vulgarBlock)
	{
		this.vulgarBlock = vulgarBlock;
	}

	public boolean isVulgarHideInSuggestions()
	{
		return vulgarHideInSuggestions;
	}

	public void setVulgarHideInSuggestions(boolean vulgarHideInSuggestions)
	{
		this.vulgarHideInSuggestions = vulgarHideInSuggestions;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}
}
