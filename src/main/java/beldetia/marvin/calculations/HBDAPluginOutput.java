/*
 * Writes the plugin's results as text rows, with a matching header line, joining columns with the
 * separator. Each type without the "ms" prefix fills one column. Each microspecies type spreads
 * over one column per pH point. The header reads the "lower", "upper" and "step" parameters
 * directly, so these must be set when microspecies types are requested.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Output of calculated H-bond donor/acceptor sites, donor/acceptor counts.
 *
 */
public class HBDAPluginOutput extends CalculatorPluginOutput {

	public String getHeader() {
		Object[] types = plugin.getResultTypes();
		StringBuffer buf = new StringBuffer();

		// one column per type, one column per pH value for microspecies types
		for (int i = 0; i < types.length; i++) {
			if (i > 0) {
				buf.append(separator);
			}
			String type = types[i].toString().toLowerCase();

			if (type.startsWith("ms")) {
				// The pH column count is round((upper-lower)/step)+1; for example, lower 0, upper
				// 14 and step 0.5 give n=28, which means 29 columns from pH=0 to pH=14.
				double step = Double.parseDouble(params
						.getProperty("step"));
				double lower = Double.parseDouble(params
						.getProperty("lower"));
				int n = (int) Math.round((Double.parseDouble(params
						.getProperty("upper")) - lower)
						/ step);

				double value = lower;
				for (int j = 0; j <= n; j++) {
					if (j > 0) {
						buf.append(separator);
					}
					buf.append("pH=" + plugin.format(value));
					value += step;
				}
			} else {
				buf.append(type);
			}
		}

		return new String(buf);
	}

	public String getResult(Molecule mol) throws PluginException {
		Object[] types = plugin.getResultTypes();
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < types.length; i++) {
			if (i > 0) {
				buf.append(separator);
			}
			Object type = types[i];
			if (type.toString().toLowerCase().startsWith("ms")) {
				// For "ms" types the result is {pHs, counts}; only the counts row is written, one
				// value per pH point, in header order.
				double[] counts = ((double[][]) plugin.getResult(type, 0))[1];

				for (int j = 0; j < counts.length; ++j) {
					if (j > 0) {
						buf.append(separator);
					}
					buf.append(plugin.format(counts[j]));
				}
			} else {
				buf.append(getResults(type));
			}
		}
		return new String(buf);
	}

}
