/*
 * Two Markush screening methods keyed by short codes. toString returns the code, and fromString
 * matches it ignoring case.
 */
package beldetia.sss.search.options;

public enum MarkushScreeningType {

	FINGERPRINT("fp"),
	ATOMSTAT("as");
	// MUST be unique
	String optionString;

	MarkushScreeningType(String optionString) {
		this.optionString = optionString;
	}

	@Override
	public String toString() {
		return optionString;
	}

	public static MarkushScreeningType fromString(String str) throws IllegalArgumentException {
		for (MarkushScreeningType option : values()) {
			if (option.optionString.equalsIgnoreCase(str)) {
				return option;
			}
		}
		// Unlike the other option parsers here, unknown or null input throws instead of returning
		// null.
		throw new IllegalArgumentException("Unrecognized markush screening option value");
	}
}
