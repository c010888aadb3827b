/*
 * Holds a pronunciation string with UK and US sound file ids, and shifts each nonzero id down by a
 * fixed offset.
 */
package app.dictionary;

public class Pronunciation {

	private String pronunciation;

	private int ukId;

	private int usId;

	/**
	 * Arguments come as US id and then UK id, the reverse of the field order.
	 */
	public Pronunciation(String pronunciation, int usId, int ukId) {
		this.pronunciation = pronunciation;
		// Zero means no sound file; other ids are stored with an offset
		if (ukId != 0) {
			ukId -= 143568;
		}
		if (usId != 0) {
			usId -= 143568;
		}
		this.ukId = ukId;
		this.usId = usId;
	}

	public int getUkId() {
		return ukId;
	}

	public int getUsId() {
		return usId;
	}

	public String getPronunciation() {
		return pronunciation;
	}

	@Override
	public String toString() {
		return "Pronunciation: [" + "pronunciation= " + pronunciation + ", idUs = " + usId + ", idUK = " + ukId + "]";
	}

}
