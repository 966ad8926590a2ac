package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * <P>A specialized handler for exporting molecular outputs</p>
 */
public class StructuralFrameworksPluginOutput extends CalculatorPluginOutput {

    private String format = null;
    private MolExporter exporter = null;
    
    /**
     * Sets the parameters for this object.
     * Supported output formts are defined by MolExporter. Please refer to that
     * class for further details.
     *
     * @param parameters
     *  the parameters: "['format' -> $format]"
     *
     * @exception PluginException
     */
    @Override
	public void setParameters(Properties parameters)
    throws PluginException {
        super.setParameters(parameters);
        // A missing format falls back to SDF with a warning, so isMolecular is always true after
        // this call.
        format = parameters.getProperty("format");
        if (format == null) {
            format = "sdf";
            System.err.println("Warning! No format given, using " + format);
        }
    }
        
    /**
     * returns true if an output format is set
     */
    @Override
	public boolean isMolecular() {
    	return format != null;
    }
    
    /**
     * Sets the underlying OutputStream for this object.
     *
     * @param out
     *  the underlying OutputStream
     */
    @Override
	public void setOutputStream(OutputStream out)
        throws java.io.IOException {
        if (format != null) {
        	// The exporter exists only after this call; getResult called earlier hits a null
        	// exporter.
        	exporter = new MolExporter(out, format);
        }
        
    }

    @Override
	public void close(int status)
    throws java.io.IOException {
  		// Closing before an output stream was set does nothing.
  		if (exporter != null) {
  			exporter.close(status);
  		}
    }

    /**
     * Writes the result molecule of the calculation to the exporter.
     *
     * @param mol
     *  not used
     *
     * @return
     *  an empty string
     */
    @Override
	public String getResult(Molecule mol) throws PluginException {
        StructuralFrameworksPlugin plugin = (StructuralFrameworksPlugin)getPlugin();
        try {
        	// Writes the plugin's result molecule, not the argument, and returns an empty string
        	// because the output goes through the exporter.
        	this.exporter.write(plugin.getResultMolecule());
        	return "";
        } catch (IOException e) {
        	// I/O failures are wrapped so callers handle a single exception type.
        	throw new PluginException(e);
        }
    }
}
