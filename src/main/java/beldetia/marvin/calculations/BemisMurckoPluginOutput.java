/*
 * Writes each StructuralFrameworksPlugin result molecule to an output stream through a
 * MolExporter. setParameters must run before setOutputStream, because the exporter is only created
 * when a format is already set. getResult writes the result and returns an empty string, and close
 * closes the exporter.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class BemisMurckoPluginOutput
  extends CalculatorPluginOutput
{
  private String format = null;
  private MolExporter exporter = null;

  public BemisMurckoPluginOutput() {
  }

  public void setParameters(Properties props)
    throws PluginException
  {
    super.setParameters(props);
    format = props.getProperty("format");
    // Fall back to SDF if no format is given
    if (format == null) {
      format = "sdf";
      System.err.println("Warning! No format given, using " + format);
    }
  }

  /**
   * After setParameters the format is never null, so this is then always true.
   */
  public boolean isMolecular() {
    return format != null;
  }

  public void setOutputStream(OutputStream os)
    throws IOException
  {
    if (format != null) {
      exporter = new MolExporter(os, format);
    }
  }

  public void close(int numPlugins)
    throws IOException
  {
    if (exporter != null) exporter.close(numPlugins);
  }

  public String getResult(Molecule mol)
    throws PluginException
  {
    // The mol argument is ignored and the plugin's current result is written instead. The cast
    // requires the plugin to be a StructuralFrameworksPlugin, and an IOException is wrapped in
    // PluginException.
    StructuralFrameworksPlugin plugin = (StructuralFrameworksPlugin) getPlugin();
    try {
      exporter.write(plugin.getResultMolecule());
      return "";
    } catch (IOException ioe) { throw new PluginException(ioe); }
  }
}
