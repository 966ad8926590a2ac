package beldetia.sss.screen.options;

/**
 * How strictly the atoms or bonds of a query are matched when it is screened: by their own
 * query properties (natural), or by topology alone.
 */
public enum MatchingStrictnessOption {
	NATURAL("n"),
	TOPOLOGY("t");

	// MUST be unique
	String optionString;

	MatchingStrictnessOption(String optionString) {
		this.optionString = optionString;
	}

	/**
	 * The one-letter code, not the constant name, is the text form of the option.
	 */
	public String toString() {
		return optionString;
	}
}
