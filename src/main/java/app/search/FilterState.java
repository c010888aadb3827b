/*
 * Holds one int of category flags set by setFlags; each has method tests one bit, from value 1 up
 * to value 16. Example: flags 5 makes the first and third true.
 */
package app.search;

/**
 * The word categories (flag bits 0..4) found among search results.
 */
public class FilterState {

	private int flags;

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean hasFirstCategory() {
		return (flags & 1) != 0;
	}

	public boolean hasSecondCategory() {
		return (flags & 2) != 0;
	}

	public boolean hasThirdCategory() {
		return (flags & 4) != 0;
	}

	public boolean hasFourthCategory() {
		return (flags & 8) != 0;
	}

	public boolean hasFifthCategory() {
		return (flags & 16) != 0;
	}

}
