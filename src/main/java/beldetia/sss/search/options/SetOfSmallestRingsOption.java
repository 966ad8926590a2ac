/*
 * Selects between two kinds of smallest-ring set by a one-letter code. fromString matches ignoring
 * case and returns null for unknown or null input.
 */
package beldetia.sss.search.options;

public enum SetOfSmallestRingsOption {
	SSSR("s"),
	CSSR("c");
	// MUST be unique
	String optionString;

	SetOfSmallestRingsOption(String optionString) {
		this.optionString = optionString;
	}

	public String toString() {
		return optionString;
	}

	public static SetOfSmallestRingsOption fromString(String str) {
		for (SetOfSmallestRingsOption option : values()) {
			if (option.optionString.equalsIgnoreCase(str)) {
				return option;
			}
		}
		return null;
	}
}
