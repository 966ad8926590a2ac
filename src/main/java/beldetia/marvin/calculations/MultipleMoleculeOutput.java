/*
 * Writes the result molecules of a plugin. When the "format" parameter is given, setOutputStream
 * creates a MolExporter, and getResult writes every result structure through it and returns an
 * empty string. Without a format, getResult returns all structures joined into one dot-separated
 * SMILES or SMARTS string. TYPE_COUNT asks only for the number of records. setParameters has to
 * run before setOutputStream, since the exporter exists only once a format is known.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This class implements the standard output of multiple result molecules.
 */
public class MultipleMoleculeOutput extends CalculatorPluginOutput {
	
	public static int TYPE_COUNT = 0;
	/**
	 * Output type for the result structures.
	 */
	public static int TYPE_STRUCTURES = 1;
	
	protected MolExporter exporter = null;
	private String format = null;

	public void setParameters(Properties prop) throws PluginException {
		super.setParameters(prop);
		this.format = prop.getProperty("format");
	}

	public boolean isMolecular() {
		return format != null;
	}
	
	/**
	 * Sets the output stream.
	 * If <code>format</code> was given, opens a molecular output stream.
	 */
	public void setOutputStream(OutputStream os) throws IOException {
		if (format != null) {
			exporter = new MolExporter(os, format);
		}
	}
	
    /**
     * Closes the output stream.
     */
	public void close(int rcount) throws IOException {
		if (exporter != null) {
			exporter.close(rcount);
		}
	}
	
    /**
     * Exports a non-null molecule.
     */
	protected void exportMolecule(Molecule mol) throws PluginException {
		// Only structures with dimension 0 are cleaned, and only in 2D for an exporter that can
		// take cleaned coordinates.
		if (exporter.isCleanable() && mol.getDim() == 0) {
			// clean bare structure
			mol.clean(2, null);
		}
		try {
			exporter.write(mol);
		} catch (IOException ex) {
			throw new PluginException(ex);
		}
	}

    protected void exportMolecules(MDocSource mds) throws PluginException {
		try {
			for (MDocument mdoc = null; (mdoc = mds.nextDoc()) != null; ) {
				exportMolecule((Molecule) mdoc.getMainMoleculeGraph());
			}
		} catch (IOException ex) {
			throw new PluginException(ex);
		}
    }
    
    /**
     * Results "CCO" and "C" give "CCO.C"; query molecules are written as SMARTS and all others as
     * SMILES.
     */
    protected String exportConcatenatedSMILES(MDocSource mds) throws PluginException {
    	try {
    		StringBuffer sbuf = new StringBuffer();
			for (MDocument mdoc = null; (mdoc = mds.nextDoc()) != null; ) {
				Molecule mol = (Molecule) mdoc.getMainMoleculeGraph();
				if (sbuf.length() > 0) {
					sbuf.append(".");
				}
				sbuf.append(mol.isQuery() ? mol.toFormat("smarts") : mol.toFormat("smiles"));
			}
    		return new String(sbuf);
    		
    	} catch (IOException ex) {
			throw new PluginException(ex);
		}
    }
    
    /**
     * Uses the maximum record count of a newly requested result source.
     */
    protected String getCountString() throws PluginException {
		PluginMDocSource docSource = plugin.getResultSource();
		int total = docSource.getRecordCountMax();
    	return String.valueOf(total);
    }
    
    public String getResult(Molecule input, int type) throws PluginException {
    	// An unsuccessful calculation yields an empty string for every type.
    	if (!isOK()) {
    		return "";
    	}
    	
    	if (type == TYPE_COUNT) {
			return "" + this.getCountString();
		}
    	
		PluginMDocSource docSource = plugin.getResultSource();
			
		if (exporter != null) {
			this.exportMolecules(docSource);
			return "";
		} else {
			return exportConcatenatedSMILES(docSource);
		}
    }
}
