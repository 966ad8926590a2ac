/*
 * Maps halt-on-error settings to one-letter codes. toString gives the code, and fromString
 * reverses it ignoring case, returning null when nothing matches.
 */
package beldetia.sss.search.options;

public enum HaltOnErrorOption {
	DEFAULT("d"),
	YES("y"),
	NO("n");

	// MUST be unique
	String optionString;

	HaltOnErrorOption(String optionString) {
		this.optionString = optionString;
	}

	public String toString() {
		return optionString;
	}

	public static HaltOnErrorOption fromString(String str) {
		for (HaltOnErrorOption option : values()) {
			if (option.optionString.equalsIgnoreCase(str)) {
				return option;
			}
		}
		return null;
	}
}
