/*
 * A TextItem whose verify accepts the field text only if it parses as a real or an integer number,
 * depending on type. The number must also lie within inclusive limits, which are parsed once from
 * range at construction.
 */
package beldetia.marvin.plugin.gui;

import java.util.StringTokenizer;

/**
 *  Used for parameters with integer and real number values.
 */
public class NumberItem extends TextItem {
	static int REAL = 0;
	static int INTEGER = 1;
	int type = REAL;
	String range = null;
	double[] limits = null;


	/**
	 *  @param type either <b>NumberItem.REAL</b> or <b>NumberItem.INTEGER</b>
	 */
	NumberItem(String name, int type, String label, String tooltip, String value, String range, String defaultValue) {
		super(name, label, tooltip, value, defaultValue);
		this.type = type;
		this.range = range;
		setLimits();
	}


	private void setLimits() {
		// Both bounds start open, so a null range, a missing token or an unparsable token leaves
		// that side unbounded.
		limits = new double[]{Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};

		if (range == null) {
			return;	//negative and positive infinity
		}

		// set min limit
		StringTokenizer st = new StringTokenizer(range, "[, \t]");

		// The characters '[', ']', ',', space and tab all split tokens, so "[0, 10]" gives "0" and
		// "10", and therefore limits {0.0, 10.0}.
		if (st.hasMoreTokens()) {
			String ln = st.nextToken();
			try {
				limits[0] = new Double(ln).doubleValue();
			} catch (NumberFormatException e) {
				limits[0] = Double.NEGATIVE_INFINITY;
			}
		}

		// set max limit
		if (st.hasMoreTokens()) {
			String ln = st.nextToken();
			try {
				limits[1] = new Double(ln).doubleValue();
			} catch (NumberFormatException e) {
				limits[1] = Double.POSITIVE_INFINITY;
			}
		}
	}


	/**
	 *  @see		ParameterItem#verify
	 */
	public String verify() {
		String value = textfield.getText();
		double number = 0;

		if (type == REAL) {
			try {
				number = Double.parseDouble(value);
			} catch (NumberFormatException e) {
				return label + ": not a real number : " + value;
			}
		} else {
			try {
				// The integer is widened to double before the limit test, and text such as "3.5"
				// fails here with the integer message.
				number = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return label + ": not an integer" +
					   (range != null ? " in range " + range : "") + " : " + value;
			}
		}
		// Limits are inclusive: with range "[0,10]", both 0 and 10 pass, while 10.5 gets the
		// out-of-range message.
		if (number < limits[0] || number > limits[1]) {
			return label + ": value out of range " + range + " : " + value;
		}

		return null;
	}
}
