/*
 * Adapts a logPPlugin to text output. It adjusts the parameters before the plugin sees them,
 * builds a header from the requested types, and writes one row per molecule, with the per-atom
 * values of a type joined by semicolons.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class logPPluginOutput 
    extends CalculatorPluginOutput {

    public Properties getPluginParameters() 
        throws PluginException {
        // Works on a copy; with increments=true the type may not hold both logPTrue and logPMicro,
        // and increments is appended when absent, e.g. logPTrue becomes logPTrue,increments.
        Properties p = (Properties) params.clone();
		
		if ("true".equalsIgnoreCase(params.getProperty("increments"))) {
			String type = params.getProperty("type");
			if (type.indexOf("logPTrue") != -1
				&& type.indexOf("logPMicro") != -1)
				throw new PluginException("Atomic values are defined for single type only.", 
										  3);
			
			if (type.indexOf("increments") == -1)
				p.put("type", type + "," + "increments");
		}
		
		return p;
    }

    public String getHeader() {

        StringBuffer header = new StringBuffer();
        // Uses the requested types, not the result types that run may expand logP into.
        Object[] types = ((logPPlugin) plugin).getUserTypes();
        
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                header.append(separator);
            }
            header.append(plugin.getTypeString(types[i]));
        }
        return new String(header);
    }
    
    public String getResult(Molecule m) 
      	throws PluginException {
   		
        StringBuffer sb = new StringBuffer();
        Object[] types = ((logPPlugin) plugin).getUserTypes();
        
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            Object type = types[i];
			int n = plugin.getResultCount(type);
			for (int j = 0; j < n; j++) {
                if (j > 0) sb.append(";");
                sb.append(plugin.getResultAsString(type, j, plugin.getResult(type, j)));
			}
        }
        return new String(sb);
    }

    public double getSpecResult(Molecule m, String type) 
        throws PluginException {
        // Returns logPTrue only, which stays NaN unless logPTrue was requested.
        Calculator.runPlugin(plugin, m);
        return ((logPPlugin) plugin).getlogPTrue();
    }
}
