/*
 * Writes logDPlugin results as delimited text: a header naming each column and one result line per
 * molecule. The column order matches in both: pH-profile values first, then reference-pH values.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/** Output for logDPlugin */
public class logDPluginOutput extends CalculatorPluginOutput {

  public logDPluginOutput() {
  }

  public String getHeader() {
    StringBuffer result = new StringBuffer();
    double lower = 0;
    double upper = 0;
    double step = 0;
    int size = 0;

    String pHStr = params.getProperty("pH");
    if (pHStr == null || pHStr.length() == 0) {
      pHStr = params.getProperty("ph");
    }
    // With a single pH, the header has one "logD[pH=...]" column, e.g. "logD[pH=7.4]".
    if (pHStr != null && pHStr.length() > 0) {
      lower = 2;
      upper = Double.parseDouble(pHStr) + 1;
      step = 0;
      size = 0;
      result.append("logD[pH=" + pHStr + "]");
    } else {
      // In profile mode, "step", "lower" and "upper" must all be present and numeric, because no
      // defaults are applied here.
      step = Double.parseDouble(params.getProperty("step"));
      lower = Double.parseDouble(params.getProperty("lower"));
      upper = Double.parseDouble(params.getProperty("upper"));
      // Column count is size+1; e.g. lower 0, upper 14, step 0.5 gives size 28 and 29 labels:
      // pH=0, pH=0.5, up to pH=14.
      size = (int)Math.round((upper - lower) / step);

      double curr = lower;
      for (int i = 0; i <= size; ++i, curr += step) {
        if (i > 0) {
          result.append(separator);
        }
        result.append("pH=" + plugin.format(curr));
      }
    }

    // Adds one column for each non-empty ref1 to ref4 property.
    for (int i = 1; i <= 4; ++i) {
      String refStr = params.getProperty("ref" + i);
      if (refStr != null && refStr.length() > 0) {
        result.append(separator);
        result.append("logD[pH=" + refStr + "]");
      }
    }
    return new String(result);
  }

  public String getResult(Molecule mol) throws PluginException {
    StringBuffer result = new StringBuffer();

    double[] zvals = ((logDPlugin)plugin).getlogDs();
    for (int i=0; i<zvals.length; ++i) {
      if (i > 0) {
        result.append(separator);
      }
      result.append(plugin.format(zvals[i]));
    }

    zvals = ((logDPlugin)plugin).getReflogDs();
    for (int i=0; i<zvals.length; ++i) {
      // Checks the buffer length so that no leading separator is written when the profile array is
      // empty.
      if (result.length() > 0) {
        result.append(separator);
      }
      result.append(plugin.format(zvals[i]));
    }

    return new String(result);
  }

  public double getSpecResult(Molecule mol, String type) throws PluginException {
    // Runs the plugin on the molecule first, then casts the typed result to Double.
    Calculator.runPlugin(plugin, mol);
    return ((Double)plugin.getResult(type)).doubleValue();
  }

}
