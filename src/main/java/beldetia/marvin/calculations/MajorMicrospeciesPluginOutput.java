package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
        Provides the result of MajorMicrospeciesPlugin as string or molecule.
*/
public class MajorMicrospeciesPluginOutput extends CalculatorPluginOutput {
    
    
    private String format = null;
    private boolean msdistr = false;
    private String tag = null;
    

    /**
       Sets the optional features for microspecies result output.
       The following keys must be used in <code>Properties</code> object:<br>
       <table border=1>
          <tr bgcolor=#e0e0f0><td><b>key </b></td><td><b> Description </b></td></tr>
          <tr><td>format</td><td>Chemical format used for microspecies representation: e.g. "smiles".</td></tr>
          <tr><td>msdistr</td><td>"true" or "false".<br>Sets distribution display mode (<i>Default</i>: "false").</td></tr>
       </table>
    */
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        format = params.getProperty("format");
        msdistr = "true".equalsIgnoreCase(params.getProperty("msdistr"));
        String pHstr = params.getProperty("pH");
        if (pHstr == null || pHstr.length() == 0) {
            pHstr = params.getProperty("ph");
        }
        // The distribution needs a pH. An empty "pH" falls back to "ph", but an empty "ph" still
        // passes this check.
        if (msdistr && pHstr == null) {
            throw new PluginException("No pH is set for microspecies distribution.");
        }
        tag = params.getProperty("tag");
        if (msdistr && tag==null) {
            // The default tag embeds the raw pH text, for example pH "7.4" gives "DISTR[pH=7.4]".
            tag = "DISTR[pH="+pHstr+"]";
        }
    }
    
    
    public boolean isMolecular() {
        // When a format is set, results are molecules from getResultMolecules and getResult
        // returns an empty string. Otherwise the reverse holds.
        return format!=null;
    }
    
    
    public String getResult(Molecule mol) throws PluginException {
        if (format!=null) {
            return "";
        }
        MajorMicrospeciesPlugin plugin = 
            (MajorMicrospeciesPlugin)getPlugin();
        if (plugin.isOK()) {
            // Both msdistr and an unset pH list all microspecies as dot-joined SMILES, in
            // msdistr mode (which has a pH) sorted by their share.
            if (msdistr || Double.isNaN(plugin.getpH())) {
                int cnt = plugin.getMicrospeciesCount();
                StringBuffer sb = new StringBuffer();
                for (int i=0; i<cnt; i++) {
                    Molecule ms = msdistr ? plugin.getSortedMicrospecies(i) : plugin.getMicrospecies(i);
                    if (i>0) {
                        sb.append(".");
                    }
                    sb.append(ms.toFormat("smiles"));
                }
                return new String(sb);
                
            } else {
                return plugin.getResultAsString("major-ms", 0, plugin.getMajorMicrospecies());
            }
        }
        return "";
    }
    

    public Molecule[] getResultMolecules(Molecule mol) throws PluginException {
        if (format==null) {
            return null;
        }
        MajorMicrospeciesPlugin plugin =
            (MajorMicrospeciesPlugin)getPlugin();
        // With a pH and no distribution, only the major microspecies is returned.
        if (!msdistr && !Double.isNaN(plugin.getpH())) {
            return new Molecule[] {plugin.getMajorMicrospecies()};
        }
        Molecule[] results = new Molecule[plugin.getMicrospeciesCount()];
        
        if (msdistr) {
            for (int i=0; i<results.length; i++) {
                results[i] = plugin.getSortedMicrospecies(i);
                double msval = plugin.getSortedMsDistribution(i);
                // Each sorted microspecies carries its formatted distribution value under the tag
                // property.
                results[i].setProperty(tag, plugin.format(msval));
            }
        } else {
            for (int i=0; i<results.length; i++) {
                results[i] = plugin.getMicrospecies(i);
            }
        }
        return results;
    }
}
