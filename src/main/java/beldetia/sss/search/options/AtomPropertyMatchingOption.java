package beldetia.sss.search.options;

/**
 * How an atom property (charge, isotope, radical) of the query is matched.
 */
public enum AtomPropertyMatchingOption {
	DEFAULT("d"),
	EXACT("e"),
	IGNORE("i");

	// MUST be unique
	String optionString;

	AtomPropertyMatchingOption(String optionString) {
		this.optionString = optionString;
	}

	/**
	 * Yields the short option string, not the constant name: EXACT prints as "e".
	 */
	public String toString() {
		return optionString;
	}
}
