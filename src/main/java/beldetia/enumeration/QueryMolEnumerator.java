package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * The ancestor for the query specific enumerator classes.
 */
public abstract class QueryMolEnumerator implements Enumeration<Molecule>, Cloneable {

    /**
     * Shared by every query enumerator subclass, so log output is grouped under this base class
     * name.
     */
    protected static final Logger logger = Logger.getLogger(QueryMolEnumerator.class.getName());

    protected boolean markushSearch = false;
    protected boolean origNeeded = false;

    /**
     * Used for license checking.
     */
    protected String licenseEnvironment = "";
    
    /**
     * Key of the aromatization method property.
     */
    public static final String AROM_METH = "AROMATIZATION_METHOD";
    
	/**
	 * Sets the "Markush search" mode.
	 */
	public void setMarkushSearch(boolean markushSearch) {
		this.markushSearch = markushSearch;
	}

    /**
     * Returns the "Markush search" mode.
     */
    public boolean isMarkushSearch() {
        return markushSearch;
    }
	
    public void setOrigNeeded(boolean origNeeded) {
        this.origNeeded = origNeeded;
    }

    public boolean isOrigNeeded() {
        return origNeeded;
    }

    /**
     * Does nothing here; subclasses that take feature bits override it.
     */
    protected void setFeatures(int f) {
        // Override if applicable.
    }

	/**
	 * Sets the license environment.
	 */
	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
	}

	abstract public void setMol(Molecule mol);

	abstract public boolean hasMoreElements();

	abstract public Molecule nextElement();

    /**
     * Copies the mode flags and license environment so a clone enumerates under the same settings;
     * returns null if cloning fails.
     */
    public Object clone() {
        QueryMolEnumerator result = null;
        try {
            result = (QueryMolEnumerator)super.clone();
            result.licenseEnvironment = licenseEnvironment;
            result.origNeeded = origNeeded;
            result.markushSearch = markushSearch;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }
}
