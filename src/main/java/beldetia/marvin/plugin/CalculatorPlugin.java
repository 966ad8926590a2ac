package beldetia.marvin.plugin;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Plugin base class for BeldeTia's chemical property and descriptor plugin development.
 * This is an abstract class and provides some properties and methods that space chemical properties
 * and descriptors have in common.A simple CalculatorPlugin implementation should override the following methods:
 * <ul>
 * <li>{@link #getProductName}: </li>
 * <li>{@link #setInputMolecule}: This method must set an input molecule for calculating on and run the required
 * input operations such as aromatization, Hcount calculation etc.</li>
 * <li>{@link #run}: This method varies according to the implementation and runs the main calculation steps. The
 * calculation results should be hold in instance variables of the CalculatorPlugin subclass.</li>
 * <li>{@link #getResultTypes}: This method must produce at least one entrance as a constant that specifically
 * identifies the associated calculated value.There are no trivially defined constants except for the most general
 * calculations, so a subclass should define the following public static final Object constant and use it on return
 * values and as type key:
 * <pre>
 * public static final Object SOME_TYPE = new Object();
 * </pre>
 * (The term {@code Object} is used instead of {@code Integer} to avoid overhead caused by wrapping
 * primitive {@code int} to {@code Integer}).
 * </li>
 * <li>{@link #getResultDomain(Object)}, {@link #getResultCount(Object)}: Override these methods so that it returns
 * proper values. There are three main possibility in case of chemical properties and descriptors:
 * <ol><li> {@link #ATOM}: atom-centered results: getResultCount() returns the number of atoms; getResultTypes()
 * holds the association between atom indices and values</li>
 * <li>{@link #MOLECULE}: molecule-level (single) result: getResultCount() returns 1; getResultTypes() returns the
 * result directly</li>
 * <li>{@link #MOLECULES}: results that are calculated for several molecules and stored in several (single) result
 * instance (e.g., {@code MoleculeAsString}): getResultCount() returns the number of CalculatorPlugin instances;
 * getResultTypes() returns the associated CalculatorPlugin instance</li>
 * </ol>
 * </li>
 * <li>{@link #getResult(Object type, String selection)}: Returns the calculated values. The default implementation
 * returns null, so a proper implementation should be added according the internal data
 * structure holding the result values.</li>
 * <li> {@link #handlesMultiFragmentMolecules}: Chemical properties and descriptors are calculated only on single
 * molecule. This method is used to get the necessary functionality on a molecule document.
 * There are three possibility: return false to used only the largest fragment, return true to used whole input
 * document but the plugin implementation itself must take care of the calculation results of multi-fragment
 * molecules, otherwise override {@link #createStandardizedMolecule(Molecule, boolean)}, which called in
 * {@link #setMolecule(Molecule, boolean, boolean)}. The substitute procedure like <code>MCalcPlugin</code> must
 * return a Molecule (zero or multi-fragment) and <code>setInputMolecule(Molecule)</code> will invoked with a single
 * fragment which will be originally the largest fragment.</li>
 * </ul>
 */

public abstract class CalculatorPlugin implements Licensable {
    /** Directory in resources for calculator plugin JARs */
    public static final String PLUGIN_DIR = "/xjars";

    /** Key for plugin class name in JAR manifest */
    public static final String PLUGIN_CLASS_KEY = "Plugin-Class";


    /** Hashtable of class loaders keyed by jar file URLs. */
    private static Hashtable pluginClassLoaderTable = new Hashtable();


    /** Error message in case of structural problems. */
    protected static final String CRITICAL_ERROR_MSG =
        "Inconsistent molecular structure.";

    /** Aromatic nitrogen atoms are not specified properly. */
    protected static final String INCORRECT_AROMATIC_NITROGEN_REMARK =
        "Aromatic nitrogen is not specified correctly.";

    /** Cyclic tautomeric forms are not correct. */
    protected static final String INSTABLE_TAUTOMERIC_FORM_REMARK =
        "Instable tautomeric form.";

    /** Covalent hydration is possible. */
    protected static final String COVALENT_HYDRATION_ERROR_REMARK =
        "Covalent hydration occurred.";


    protected String licenseEnvironment = "";

	/** @param licenseEnvironment licensing environment */
	public void setLicenseEnvironment(String licenseEnvironment) {
		this.licenseEnvironment = licenseEnvironment;
	}

	/**
	 * Checks if the license is valid for the product returned
	 * by {@link #getProductName}.
	 * @return true if the license is valid
	 */
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
	}

	/**
	 * @throws LicenseException if the plugin is unlicensed
	 */
	protected final void checkLicense() {
		LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
	}


	/**
	 * @return the name of the plugin as it appears in the license file
	 */
	public abstract String getProductName();


    /** Predefined result constants. */
    public static final int RED       = 0xFF0000;
    public static final int BLUE      = 0x0000FF;

    protected static final int CALCRGB_OFF = 0x20; // mark atoms with no calculation
    public static final int ATOM      = 1;  // individual atom property retultant domain
    public static final int MOLECULE  = 2;  // single molecule property retultant domain
    public static final int MOLECULES = 4;  // Vector of molecule properties retultant domain


    /** ID for 'no value'. */
    protected static final Double NAN = new Double(Double.NaN);
    /** Epsilon for double comparison. */
    public static final double EPSILON = 0.1;


    /** Plugin class loader: Null for embedded plugins. */
    private ClassLoader classLoader = null;

    private int dim = -1;
    private Molecule origmol = null;
    private Molecule calcmol = null;
    private boolean om = true;
    private boolean aromatic = false;

    /** Decimal format for number representation. */
    private DecimalFormat df = new DecimalFormat();
    /** Decimal precision: number of digits after comma. */
    private int precision = 2;

    private int[] atomIndexMap = null; // map from input atom to calcmol atom
    private int atomCount = 0; // original atom count


    /**
     * Returns a URL for a plugin related resource.
     * This URL can be used as a parameter of <code>Applet#getAudioClip#getAudioClip(java.net.URL)</code>,
     * <code>Applet#getImage#getImage(java.net.URL)</code>, etc.
     * <p>
     * If <code>Environment.APPLET</code> is set, the plugin resource URL is assumed at the <code>plugins</code> directory
     * under code base. This is not always true but this property can be used to indicate that the URL obtained
     * with this method might be need to override by the user.
     * <p>
     * If <code>Environment.APPLET</code> is not set, the resource is assumed in <code>plugins</code> directory under
     * the code base or under it's parent. If there is no such resource returns null.
     * @param resourceName resource object related to plugins
     * @return {@link java.net.URL} or null
     */
    public static URL getPluginResource(final String resourceName) {
    	String codeBaseDir = FindCodeBase.getCodeBaseDir();
		if (Environment.APPLET) {
			try {
				URL url = new URL(codeBaseDir);
				// In an applet the URL is built without checking that the resource exists.
				return new URL(url, "plugins/" + resourceName);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
        } else if (!Environment.JAVAWEBSTART && codeBaseDir != null && !(FindCodeBase.isURL(codeBaseDir))) {
            final File codeBaseDirFile = new File(codeBaseDir);
            File f = new File(codeBaseDirFile, "plugins/" + resourceName);
            if (!f.exists()) {
                final File parent = codeBaseDirFile.getParentFile();
                f = new File(parent, "plugins/" + resourceName);
            }
            if (!f.exists()) {
            	return null;
            }
			try {
				return f.toURL();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
        } else {
        	return null;
        }
    }


    /**
     * Returns the value of a manifest attribute in a Marvin plugin jar package.
     * @param attr attribute name
     * @param jarFile plugin package
     * @return attribute value.
     * @throws PluginException on IO problems.
     */
    public static String readAttribute(final String attr, final String jarFile) throws PluginException {
    	try {
    		// Throws NullPointerException when the resource is not found, since getPluginResource
    		// can return null.
    		final String jarName = getPluginResource(jarFile).getFile();
    		final JarFile jar = new JarFile(jarName);
    		final Manifest man = jar.getManifest();
    		final Attributes attrs = man.getMainAttributes();
    		return attrs.getValue(attr);
    	} catch (final IOException ex1) {
    		throw new PluginException(ex1);
    	}
    }

    /**
     * Creates an instance for the specified plugin.
     * The class can be found on the basis of it's name or by plugin JAR's main attribute.
     * In case of JAR file, the plugin class must be in the same jar or the plugin jar itself
     * must be in the class path.
     * @param className plugin class name
     * @param jarFile plugin package
     * @return calculator plugin.
     * @throws PluginException on IO problems or missing class/properties.
     */
    public static CalculatorPlugin create(String className, String jarFile) throws PluginException {
        // get plugin class name
        if (className == null) {
            if (jarFile == null) {
                throw new PluginException("No plugin class name and no plugin JAR specified.");
            }
            className = readAttribute(PLUGIN_CLASS_KEY, jarFile);
            if (className == null) {
                throw new PluginException("No plugin class name specified.");
            }
        }

        // create class
        Class pluginClass = null;
        ClassLoader cl = null;
        try {
        	// The default class path is tried first, so a class there takes precedence over the
        	// same name in the plugin JAR.
        	pluginClass = Class.forName(className);
		} catch (ClassNotFoundException ex) {
			if (jarFile != null) {
				URL u1 = getPluginResource(jarFile);
				if (u1 != null) {
					// One loader is kept per JAR URL, so classes from the same JAR share one
					// loader across instances. A new loader is cached only once it has actually
					// found the class.
					boolean isReused = pluginClassLoaderTable.containsKey(u1);
					if (isReused) {
						cl = (ClassLoader)pluginClassLoaderTable.get(u1);
					} else {
						cl = CalculatorPlugin.class.getClassLoader();
						cl = URLClassLoader.newInstance(new URL[]{u1}, cl);
					}
					try {
						pluginClass = cl.loadClass(className);
						if (!isReused) {
							pluginClassLoaderTable.put(u1, cl);
						}
					} catch (ClassNotFoundException ex1) {
						// plugin class not found
					}
				}
			}
		}
        if (pluginClass == null) {
            throw new PluginException("Plugin class not found: " + className);
        }

        // create plugin instance
        CalculatorPlugin plugin = null;
        Object pluginObj = null;
        try {
        	plugin = (CalculatorPlugin)pluginClass.newInstance();
        } catch (InstantiationException ex1) {
            throw new PluginException(ex1);
        } catch (IllegalAccessException ex2) {
            throw new PluginException(ex2);
        } catch (SecurityException ex3) {
			throw new PluginException(ex3);
        } catch (ClassCastException ccex) {
        	throw new PluginException(ccex);
        }
        // Null when the class came from the default path; loadClass then checks only the default
        // path.
        plugin.classLoader = cl;
		return plugin;
	}

    /** Loads class from this plugin's class loader. */
    public final Class loadClass(final String cls) throws PluginException {
        Class c;
        try {
            c = Class.forName(cls);
        } catch (ClassNotFoundException ex) {
            if (classLoader != null) {
                try {
                    c = classLoader.loadClass(cls);
                } catch (ClassNotFoundException ex1) {
                    c = null;
                }
            } else {
                c = null;
            }
        }
        return c;
    }

    /**
     * Tests if a molecule contains r-groups defined with 'R' atoms.
     * A molecule is r-grouped if contains 'R' atoms or r-groups defined by S-groups while
     * it's a RgMolecule instance. Note, that a molecule where all groups belong to zero, one or
     * multiple r-group sets returns with true value while calculation result for such
     * molecule might be ambiguous in many cases.
     * @param  mol input molecule
     * @throws NullPointerException on null input
     * @return boolean indicating that the molecule defines r-groups
     */
    protected static boolean isRgrouped(final Molecule mol) {
        if (mol instanceof RgMolecule) {
            final RgMolecule rgmol = (RgMolecule)mol;
            // check rgroups defined by sgroups
            if (rgmol.getRgroupCount() > 0) {
                return true;
            }
            // check rgroups defined by 'R' atoms
            for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                // Atom number 134 is used here for 'R' atoms. Only RgMolecule inputs are examined;
                // any other molecule gives false.
                if (rgmol.getAtom(i).getAtno() == 134) {// R
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests if a molecule contains pseudo atoms.
     * @param  mol input molecule
     * @throws NullPointerException on null input
     * @return boolean indicating pseudo atom presents
     */
    protected static boolean containsPseudoAtom(final Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).isPseudo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests if a molecule has multicenter S-group.
     * @param  mol input molecule
     * @throws NullPointerException on null input
     * @return boolean indicating multicenter S-group presents
     */
    protected static boolean containsMulticenterSgroup(final Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i).getType() == 14) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests if a molecule has structure repeating unit (SRU) S-group.
     * @param  mol input molecule
     * @throws NullPointerException on null input
     * @return boolean indicating SRU S-group presents
     */
    protected static boolean containsSRUSgroup(final Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i).getType() == 2) {
                return true;
            }
        }
        return false;
    }

	/**
     * Tests if a molecule contains coordinate bond.
     * @param  mol input molecule
     * @throws NullPointerException on null input
     * @return boolean indicating coordinate bond presents
     */
    protected static boolean containsCoordinateBond(final MoleculeGraph mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (mol.getBond(i).getType() == 9) {
                return true;
            }
        }
        return false;
    }

    /**
     * Performs dehydrogenize operation. Explicit hydrogens turn to implicit ones.
     * @param mol input molecule
     */
    protected static void dehydrogenize(final Molecule mol) {
        // Removes explicit hydrogens in place, using the flag value 511.
        mol.implicitizeHydrogens(511);
    }

    /**
     * Removes all whitespace characters (space, tab, newline, etc.) from input string.
     * @param token String with optional whitespace
     * @return String without any whitespace
     */
    protected static String removeWhitespace(final String token) {
        final StringBuffer sb = new StringBuffer();
        final int len = token.length();
        for (int i = 0; i < len; i++) {
            final char c = token.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return new String(sb);
    }

    /**
     * Checks that a result type is one of the types the plugin knows (ignoring case).
     * @param type the type requested
     * @param range the known types
     * @throws PluginException if the type is not known
     */
    protected static void checkType(final String type, final String[] range) throws PluginException {
        for (int i = 0; i < range.length; i++) {
            if (range[i].equalsIgnoreCase(type)) {
                return;
            }
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < range.length; i++) {
            sb.append(i > 0 ? ", " : "").append(range[i]);
        }
        throw new PluginException("Invalid type: " + type + "\nValid types: " + sb);
    }

    /**
     * Returns the document associated with a molecule or a new one with the molecule inside
     * if the document is absent.
     * @param molecule molecule
     * @return non-null document with the molecule inside
     * @throws NullPointerException on null input
     */
    public static MDocument getDocument(final Molecule molecule) {
        MDocument doc = molecule.getDocument();
        if ( doc != null ) {
            return doc;
        } else {
            return new MDocument(molecule);
        }
    }


    /** Default constructor sets double precision. */
    public CalculatorPlugin() {
        // setting the default precision.
        setDoublePrecision(this.precision);
    }

	/**
	 * @param type should be one of values returned by {@link #getResultTypes}
	 * @return human readable string representation of result types
	 */
    public String getTypeString(final Object type) {
    	return type.toString();
    }

    /**
     * Sets double precision (number of digits after comma).
     * The 'inf' string sets 10 optional decimal digits.
     * Default double precision is 2.
     * @param s string representation of the number of decimals
     */
    protected final void setDoublePrecision(final String s) {
        df.setGroupingUsed(false);
        try {
	        if (s != null) {
				// "inf" uses 10 optional digits, so trailing zeros are dropped. Text that does not
				// parse is reported and leaves the precision unchanged, while grouping is still
				// turned off.
				if (s.equals("inf")) { // infinite precision
					setDoublePrecision(10, false);
				} else {
					final int prec = Integer.parseInt(s);
					setDoublePrecision(prec, true);
				}
			}
        } catch (final NumberFormatException ex) {
			System.err.println(ex);
			ex.printStackTrace();
        }
    }
    /**
     * Sets double precision (number of digits after comma).
     * Default double precision is 2.
     * @param precision nonnegative number
     */
    public final void setDoublePrecision(final int precision) {
        setDoublePrecision(precision, true);
    }
    /**
     * Sets double precision (number of digits after comma).
     * Default double precision is 2.
     * @param precision nonnegative number
     * @param lastZeroDigit if true, ZERO digits are printed else NON ZERO DIGITS (#) are printed.
     */
    public final void setDoublePrecision(final int precision, final boolean lastZeroDigit) {
	    df.setGroupingUsed(false);
	    this.precision = precision;
	    // Example: precision 3 with zeros gives pattern "###0.000", so 1.5 prints as "1.500". With
	    // '#' it prints as "1.5". Zero or a negative value prints integers only.
	    if (precision > 0) {
	        final StringBuffer sb = new StringBuffer("###0.");
	        final int ch = (lastZeroDigit ? '0' : '#');
	        for (int i = 0; i < precision; i++) {
	            sb.append((char)ch);
	        }
	        df.applyPattern(new String(sb));
	    } else {
	        // non negative decimals need only the following
	        df.applyPattern("###0");
	    }
    }

    /**
     * Returns the double precision.
     * @return  nonnegative number indicating the value of decimals after decimal point
     */
    public final int getDoublePrecision() {
    	return precision;
    }

    /**
     * Formats a double as a string.
     * @param value input double value
     * @return formatted string or empty string in case of NaN input
     */
    public final String format(final double value) {
        // NaN becomes an empty string rather than "NaN".
        return (Double.isNaN(value)) ?
            "" :
            df.format(value);
    }

    /**
     * Formats a double as a string. The result is a set of string with equal length.
     * @param value input value
     * @param len output string length
     * @return formatted string or empty string in case of NaN input
     */
    public final String format(final double value, final int len) {
        final String result = format(value);
        // Left pads so that the decimal points line up: len is the column of the point. Example:
        // "12.34" with len 5 gets 3 spaces. A NaN value gives only the padding.
        int dotPos = result.indexOf(".");
        if (dotPos == -1) {
            dotPos = result.length();
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = dotPos; i < len; i++) {
             sb.append(' ');
        }
        sb.append(result);
        return new String(sb);
    }

    /**
     * Formats a double as a string buffer.
     * @param value input value
     * @param sb output string buffer
     * @return formatted string buffer or the given buffer in case of NaN input
     */
    public final StringBuffer format(final double value, final StringBuffer sb) {
        return (Double.isNaN(value)) ?
            sb :
            df.format(value, sb, new FieldPosition(0));
    }

    /**
     * Formats a set of double as a string.
     * @param param pairs of double sets (e.g.: index:value)
     * @param len common length of output rows
     * @return formatted string
     */
    public final String format(final double[][] param, final int len) {
        final StringBuffer sb = new StringBuffer();
        // param[0] and param[1] must be at least as long as param[0]. Each row holds one pair from
        // the two arrays.
        for (int i = 0; i < param[0].length; i++) {
            if (i > 0) sb.append("\n");
            sb.append(format(param[0][i], len) + "\t" + format(param[1][i], len));
        }
        return new String(sb);
    }


    /**
     * Sets the progress monitor of the plugin. This is implemented for GUI interrupts.
     * There is no default implementation so can be overriden in plugins.
     * @param pm progress monitor
     */
    public void setProgressMonitor(final MProgressMonitor pm) {}

    /**
     * Sets an input molecule for calculating on.
     * The calculated values will be cleared and the internal
     * representation of the molecule will be created.
     * @param mol input molecule
     * @return molecule the way it was actually set up (processed by subclasses)
     * @throws PluginException in case of configuration errors
     * @throws NullPointerException on null input
     */
    public final Molecule setMolecule(final Molecule mol) throws PluginException {
        return setMolecule(mol, true);
    }
    /**
     * Sets an input molecule for calculating on.
     * The calculated values will be cleared and the internal
     * representation of the molecule will be created. Though CalculatorPlugin uses the
     * given molecule as argument.
     * @param mol input molecule
     * @param copy if true then the copy of the input molecule is standardized
     * @return molecule the way it was actually set up (processed by subclasses)
     * @throws PluginException in case of configuration errors
     * @throws NullPointerException on null input
     */
	public Molecule setMolecule(final Molecule mol, final boolean copy) throws PluginException {
		return setMolecule(mol, copy, true);
	}

    /**
     * Sets an input molecule for calculating on.
     * The calculated values will be cleared and the internal
     * representation of the molecule will be created. Though CalculatorPlugin uses the
     * given molecule as argument.
     * @param mol input molecule
     * @param copy if true then the copy of the input molecule is standardized
     * @param orderedmol if true then respect atom order in MCalcPlugin-instance (used by atom related plugins
     * other than "ms"-methods (e.g: H plus))
     * @return molecule the way it was actually set up (processed by subclasses)
     * @throws PluginException in case of configuration errors
     * @throws NullPointerException on null input
     */
	public Molecule setMolecule(Molecule mol, boolean copy, boolean orderedmol) throws PluginException {
        final Molecule inputMol = mol;

        // check aromatic property
        aromatic = false;
        // Only the first aromatic bond matters; the loop stops as soon as one atom reports one.
        // The flag is taken from the caller's molecule before any cloning or standardization, so
        // it describes the input as given.
        for (int i = 0; !aromatic && i < mol.getAtomCount(); i++) {
            aromatic |= mol.getAtom(i).hasAromaticBond();
        }

        // not after if (copy) block
        mol = mol.cloneMoleculeWithDocument();
        
        // making an ordered list of atoms for later remapping
        int acnt = mol.getAtomCount();
        Vector atomList = null;
        // Snapshot of the clone's atoms in input order. Indices are recorded only after
        // standardization, because that step can drop fragments or remove hydrogens.
        if (orderedmol) {
	        atomList = new Vector(acnt);
	    	for (int i = 0; i < acnt; i++) {
	    		atomList.addElement(mol.getAtom(i));
	    	}
        }
        
		if (copy) {
        	mol = createStandardizedMolecule(mol);
        	mol.clearExtraLabels();
        	mol.setAtomSetSeqs(0);
        	mol.setBondSetSeqs(0);
		}

		// locate the mapping of atoms before and after standardization and ionization
		if (orderedmol) {
	        this.atomCount = acnt;
	        atomIndexMap = new int[acnt];
	        for (int i = 0; i < acnt; i++) {
	        	MolAtom a = (MolAtom)atomList.elementAt(i);
	        	atomIndexMap[i] = mol.indexOf(a);
	        }
		}
		// prepare it for calculation
        mol = createModifiedInputMolecule(mol);
        mol = getMainMolecule(mol);
        // Without ordering the atom count is taken from the final calculation molecule and indices
        // pass through unchanged. With ordering the count stays that of the input.
        if (!orderedmol) {
            this.atomCount = mol.getAtomCount();
            atomIndexMap = null;
        }
		// continue with plugin calculations
        setInputMolecule(mol);
        dim = mol.getDim();
        this.om = orderedmol;
        calcmol = mol;
        // With ordering the caller's own molecule is returned, so results line up with its atom
        // indices. Otherwise the processed molecule is returned.
        origmol = orderedmol ? inputMol : mol;
        return origmol;
    }

    /**
     * Creates another molecule instance that will be used for calculation. The sub-class
     * must provide all information needed for internal representation of the molecule (e.g. reaction centers,
     * atom properties, etc.).
     * @param mol molecule as is set for calculation.
     * @return molecule instance for calculation
     */
	protected Molecule createModifiedInputMolecule(final Molecule mol) throws PluginException {
		return mol;
	}

	/**
	 * Returns the dimensionality of the molecule. This is the original dimensionality that
	 * was set along with the input molecule. If input molecule dimensionality had changed
	 * the calculations should be run again to refresh this value.
	 * @return dimensionality of the molecule
	 */
	public int getInputMolDim() {
		return dim;
	}

	/**
	 * Returns the molecule that will be used for calculating the results.
	 * The molecule is cloned and processed from the input subject to standardization.
	 * This is return only for result atom rgb values in areas other than chemical structure panel
	 * (e.g: in structure info).
	 * @return molecule used for calculation
	 */
	public Molecule getCalcMolecule() {
		return calcmol;
	}

	/**
	 * This is a pair of {@link #createStandardizedMolecule(Molecule)}.
	 * This method is called on the invoked <code>mol</code> (and the returning object) if <code>copy</code> is true.
	 * invoked <code>mol</code> might be a fragment, and it may be modified (like atomsets etc.) while <code>copy</code> is true.
	 * The calculated results should be stored calculated on the returning molecule.
	 */
	protected Molecule createStandardizedMolecule(final Molecule mol, final boolean copy) throws PluginException {
		return createStandardizedMolecule(mol);
	}

    /**
     * This method is called in {@link #setMolecule(Molecule, boolean)}.
     * Creates the molecule instance that will be used for calculating the results. The sub-class
     * must provide all information needed for internal representation of the molecule (e.g. reaction centers,
     * atom properties, etc.).
     * @param mol molecule as it set for calculation.
     * @return molecule instance for calculation
     */
    protected Molecule createStandardizedMolecule(final Molecule mol) throws PluginException {
    	Molecule m = mol;
    	// Keeps only the fragment with the most atoms. On a tie the earliest fragment wins,
    	// because only a strictly larger count replaces it. Example: fragment sizes 4, 7, 7 select
    	// the second fragment.
    	if (!handlesMultiFragmentMolecules() && m.getFragCount() > 1) {
    		MoleculeGraph[] fragments = m.findFrags(m.getClass());
			m = (Molecule)fragments[0];
    		int largestFragAtomCount = m.getAtomCount();
    		for (int i = 1; i < fragments.length; i++) {
    			int currentFragAtomCount = fragments[i].getAtomCount();
    			if (currentFragAtomCount > largestFragAtomCount) {
    				m = (Molecule)fragments[i];
    				largestFragAtomCount = m.getAtomCount();
    			}
    		}
    	}
        // Standardizes the chosen molecule or fragment in place; see standardize.
        standardize(m);
    	return m;
    }

    /**
     * This method is called in setMolecule().
     * Using document structure for holding major-MICorJchem products. Otherwise this
     * method can be overriden in case of other issues. (see MCalcPlugin)
     * @param mol molecule as it received for calculation.
     * @return molecule instance for calculation
     */
    protected Molecule getMainMolecule(final Molecule mol) throws PluginException {
    	return mol;
    }

    /**
     * Returns the display structure. The caller always gets a clone of the display structure.
     * The following modifications are made on the molecule: dearomatization
     * @return molecule
     */
    protected Molecule getDisplayMolecule() throws PluginException {
    	// origmol is set only by setMolecule; calling this before then throws
    	// NullPointerException.
    	final Molecule mol = origmol.cloneMoleculeWithDocument();
        mol.clearProperties();
        // Dearomatization happens only when the molecule is unordered and the input had no
        // aromatic bond. With ordering, origmol is the caller's molecule and is displayed as
        // given.
        if (! (om || aromatic)) {
            mol.dearomatize();
        }
        return mol;
    }

    /**
     * Returns true if calculations are defined for multi-fragment molecules
     * as well, otherwise false for single fragment molecules. Default
     * value is false. If you override this method to return true, <code>createStandardizedMolecule(Molecule)</code>
     * won't find and replace the largest fragment for the single molecule instance (but you can do it explicitly).
     * @return true if multi-fragment molecules are accepted
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * Returns true if this is a mass spectrometry calculator plugin. Default is false.
     * @return true if ms calculator
     */
    protected boolean isMsCalc() {
    	return false;
    }

    /**
     * Sets the properties used with this plugin.
     * @param parameters plugin parameters
     * @throws PluginException in case of configuration errors
     */
    public void setParameters(final Properties parameters) throws PluginException {}

    /**
     * Returns the pH property of this plugin. Almost every plugin depends on tautomerization and
     * ionization thus every plugin handles pH.
     * @return pH value. Double.NaN means that the value is not set.
     */
    public double getpH() {
        return Double.NaN;
    }

    /**
     * Checks the molecule for the compatibility with this calculator plugin.
     * Many plugin has limits for some features of the input molecule. This method
     * does the checking and throws an exception in case of incompatibility of this
     * calculator to the given molecule. The following features of the molecule are checked:<br>
     * (sub-classes will decide which feature must be tested).
     * <ul>
     * <li> Query features
     * <li> Pseudo atoms
     * <li> SRU S-groups
     * <li> Multicenter S-groups
     * <li> Coordinate bonds
     * </ul>
     * @param mol molecule to check
     * @throws PluginException exception with message if
     * the molecule is not compatible with this calculator.
     * @throws NullPointerException on null input
     */
    public void checkMolecule(final Molecule mol) throws PluginException {
        if (mol.isQuery()) {
	        throw new PluginException(getQueryMoleculeErrorMessage(mol));
        }
        if (containsPseudoAtom(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
        }
        if (containsSRUSgroup(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");
        }
        if (containsMulticenterSgroup(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with multicenter S-groups.");
        }
        if (containsCoordinateBond(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with coordinate bonds.");
        }
    }

	/**
	 * Returns an error message to be displayed if query molecules are provided as input.
	 * @param molecule input molecule
	 * @return error message
	 */
	protected static String getQueryMoleculeErrorMessage(final Molecule molecule) {
	    String inputFormat = molecule.getInputFormat();
	    if ((inputFormat != null) && (inputFormat.equals("xyz"))) {
			return "Calculation result is not defined for XYZ input without bond information.";
	    }

		try {
			// Falls back to mrv if the SMARTS export rejects the molecule.
			return "Calculation result is not defined for query molecules: " + molecule.toFormat("cxsmarts:u");
		} catch (final IllegalArgumentException ex) {
			return "Calculation result is not defined for query molecules: " + molecule.toFormat("mrv");
		}
	}


    /**
     * This method is called in setMolecule().
     * Sets the calculations and some related properties. This method is called by the last one.
     * This method is defined as protected to prevent the user to set it without the invocation
     * setMolecule().
     * @param mol input molecule
     * @throws PluginException in case of configuration errors
     */
    protected abstract void setInputMolecule(final Molecule mol) throws PluginException;


    /** Launches calculations.
     * @return true on OK calculations
     * @throws PluginException in case of configuration errors
     */
    public abstract boolean run() throws PluginException;


    /** Returns the OK status of the plugin.
     * @return true if there are no warning or error messages
     */
    public boolean isOK() {
    	// OK means both messages are empty. Subclasses must return "" rather than null, or this
    	// throws.
    	return getErrorMessage().length() == 0 &&
    		getWarningMessage().length() == 0;
    }

    /** 
     * Returns the error message.
     * @return error message
     */
    public String getErrorMessage() {
        return "";
    }

    /**
     * Returns the warning message.
     * @return warning message
     */
    public String getWarningMessage() {
        return "";
    }

    /** 
     * Returns the result message.
     * @return error message, or the warning message if there is no error message
     */
    public final String getResultMessage() {
    	String msg = getErrorMessage();
    	if (msg.length() == 0) {
    		msg = getWarningMessage();
    	}
        return msg;
    }

    /**
     * Returns remarks upon the calculation (e.g. result might be incorrect
     * if molecule is tautomeric).
     * @return String
     */
    public String getRemark() {
        return null;
    }


    /**
     * Returns the result type(s). Possible values are <code>null</code>
     * (no value in case of illegal input) or a constant list.
     * If not null CalculatorPanel supposes aromatization flag set to true.
     * @return array of values identifying the result types
     */
    public Object[] getResultTypes() {
        return null;
    }

    /**
     * Returns the result domain. The result domain can be:
     * <ul>
     * <li> <code>ATOM<code>: atom-centered results: <code>getResultCount()</code> returns atom count
     * <li> <code>MOLECULE<code>: molecule-level (single) result: <code>getResultCount()</code> returns 1
     * <li> <code>MOLECULES<code>: results that are calculated for several molecules: <code>getResultCount()</code> returns the number of CalculatorPlugin instances
     * </ul>
     * @param type result type
     * @return domain of the result
     */
    public int getResultDomain(final Object type) {
        return MOLECULE;
    }

	/**
	 * Returns if atom set changes make sense.
	 * @return true if so
	 */
    public boolean canRepeat() {
    	// Goes through the first result type, so the getResultTypes precondition above applies.
    	return getResultDomain() != MOLECULES;
    }

    /**
     * Returns result count.
     * Note, that result count is the atom count in case of atom-centered results,
     * whereas it is one in case of molecule level results. Some properties
     * (e.g.: Aromatic molecule subgraph) might return several values, in this
     * case the implementation of this method should be overridden and return proper
     * value.
     * @param type result type
     * @return result number
     */
    public int getResultCount(final Object type) {
        return 1;
    }

    /**
     * Returns a result associated with a given index. This form is more suitable for
     * atom-centered and molecule-level results, where the resulted values are of primitive
     * types or String objects. Returning null means that the result is judged to be false.
     * @param type result type
     * @param index result index
     * @return result
     * @throws PluginException in case of configuration errors
     */
    public Object getResult(final Object type, final int index) throws PluginException {
        return null;
    }

    /** 
     * Returns a string representation of a given result. In case of multipart
     * results (e.g., Kekulizable aromatic ring set), the selection must
     * be given.
     * @param type result type
     * @param index result index
     * @param sel selection in multipart result
     * @return String
     * @throws PluginException in case of configuration errors
     */
    public String getResultAsString(final Object type, final int index, final Object sel) throws PluginException {
        return null;
    }

    /**
     * Returns a string representation of a given result. If the object represents a vector, all values are returned separated by ";"s.
     * @param type result type
     * @param index result index
     * @param sel selection in multipart result
     * @return String or null
     * @throws PluginException in case of configuration errors
     */
    public String getResultsAsString(final Object type, final int index, final Object sel) throws PluginException {
    	return getResultAsString(type, index, sel);
    }

	/**
	 * Returns the rgb value of the result.
	 * @param type result type
	 * @param index result index
	 * @param sel selection in multipart result
	 * @return rgb value
	 * @throws PluginException in case of configuration errors
	 */
    public int getResultAsRGB(final Object type, final int index, final Object sel) throws PluginException {
        return 0;
    }

	/**
	 * Returns the rgb value of the result. If the object represents a vector, {off_flag, rgb} values are returned in a long primitive with a bitshift operator.
	 * The rgb color must be shifted right by at least 32 bits and then take bitwise ANDs with the corresponding mask value for this color. (see: CPlugPro.addChColor())
	 * @param type result type
	 * @param index result index
	 * @param sel selection in multipart result
	 * @return rgb value
	 * @throws PluginException in case of configuration errors
	 */
    public long getResultsAsRGB(final Object type, final int index, final Object sel) throws PluginException {
        return getResultAsRGB(type, index, sel);
    }

	/**
	 * Returns if the given result is negligible.
	 * @param type result type
	 * @param index result index
	 * @param sel selection in multipart result
	 * @return true if so
	 * @throws PluginException in case of configuration errors
	 */
    public boolean isNegligibleResult(final Object type, final int index, final Object sel) throws PluginException {
    	return false;
    }

    /**
     * Returns a result associated with the above type and selection.
     * <code>selection</code> holds the index for atom-centered and molecule-level results,
     * in other cases it is the selector of the PluginResult object that references the invidual
     * results directly. In case of multiple molecule results the plugin instance that holds the
     * calculated value is returned.
     * @param type result type
     * @param selection atom index, molecule index, "info", etc.
     * @return result object
     * @throws PluginException in case of configuration errors
     */
    public Object getResult(final Object type, final String selection) throws PluginException {
        // A null selection means index 0. A non-numeric selection throws NumberFormatException
        // unless a subclass overrides this method.
        return getResult(type, (selection != null) ? Integer.parseInt(selection) : 0);
    }

    /**
     * Returns the resulted molecule, for those plugins that calculate additional molecules
     * (e.g., tautomerizing plugin that "moves" protons) or the result in BeldeTia Structure
     * Matching Query (query molecule with query and molecule level descriptors).
     * @return resulted molecule.
     * @throws PluginException in case of configuration errors
     */
    public Molecule getResultMolecule() throws PluginException {
        return null;
    }

    /**
     * Returns all molecules that may have been produced by this plugin (e.g., molecules with all the possible or prominent tautomers, etc.)
     * @return array of result molecules.
     * @throws PluginException in case of configuration errors
     */
    public Molecule[] getResultMolecules() throws PluginException {
    	return null;
    }


    /**
     * Returns the molecule file source that is resulted by this plugin (e.g., molecule file with all the possible or prominent tautomers, etc.)
     * @return source that contains a resulted molecule file or null
     * @throws PluginException in case of configuration errors
     */
    public PluginMDocSource getResultSource() throws PluginException {
        return null;
    }

    /** 
     * Returns the first result type.
     * @return result domain of the first result
     */
    public int getResultDomain() {
    	// Throws if getResultTypes returns null or an empty array; the base implementation returns
    	// null. The same holds for the other first-type shortcuts below.
    	return getResultDomain(getResultTypes()[0]);
    }

    /**
     * Returns the first result count.
     * @return result count of the first result type
     */
    public int getResultCount() {
    	return getResultCount(getResultTypes()[0]);
    }

    /** 
     * Returns the first result.
     * @param index result index
     * @return result object
     * @throws PluginException in case of configuration errors
     */
    public Object getResult(final int index) throws PluginException {
    	return getResult(getResultTypes()[0], index);
    }

    /**
     * Returns the first result type.
     * @param selection atom index, molecule index, "info", etc.
     * @return result object
     * @throws PluginException in case of configuration errors
     */
    public Object getResult(final String selection) throws PluginException {
    	return getResult(getResultTypes()[0], selection);
    }

	/**
	 * Returns the first result.
	 * @param index result index
	 * @param sel selection in multipart result
	 * @return value or null
	 * @throws PluginException in case of configuration errors
	 */
    public String getResultAsString(final int index, final Object sel) throws PluginException {
    	return getResultAsString(getResultTypes()[0], index, sel);
    }

	/**
	 * Returns the first result.
	 * @param index result index
	 * @param sel selection in multipart result
	 * @return String or null
	 * @throws PluginException in case of configuration errors
	 */
    public String getResultsAsString(final int index, final Object sel) throws PluginException {
    	return getResultAsString(index, sel);
    }

	/**
	 * Returns the first result.
	 * @param index result index
	 * @param sel selection in multipart result
	 * @return rgb value
	 * @throws PluginException in case of configuration errors
	 */
    public int getResultAsRGB(final int index, final Object sel) throws PluginException {
    	return getResultAsRGB(getResultTypes()[0], index, sel);
    }

	/**
	 * Returns the first result.
	 * @param index result index
	 * @param sel selection in multipart result
	 * @return rgb value
	 * @throws PluginException in case of configuration errors
	 */
    public long getResultsAsRGB(final int index, final Object sel) throws PluginException {
    	return getResultAsRGB(index, sel);
    }

    /**
     * Return the atom count in the molecule that has been actually used for
     * calculation (which may be different from the input molecule e.g. when
     * multi-fragment molecules were collapsed to their largest fragments).
     * @return the atom count
     */
    public final int getAtomCount() {
    	return atomCount;
    }

    /**
     * Retrun the atom index corresponding to the atom in the input molecule.
     * The method may return an incorrect (outside of atom count range) thus
     * it is suggested to use <code>getAtomCount()</code> as the index of atoms
     * in the molecule that has been used for calculation.
     * @param origInputAtomIndex the index of the atom in the original input molecule
     * @return the index of the corresponding atom in the molecule used for calculation
     */
    public final int getAtomIndex(final int origInputAtomIndex) {
    	// atomIndexMap exists only after an ordered setMolecule. An index outside the input atom
    	// range throws ArrayIndexOutOfBoundsException.
    	return atomIndexMap == null ? origInputAtomIndex : atomIndexMap[origInputAtomIndex];
    }

    public final boolean isInputMoleculeAromatized() {
    	return aromatic;
    }

	/**
     * Standardizes the given (cloned) molecule. This step includes dearomatization,
     * the neutralization of ionic N-O and S-O groups and aromatization.
	 * @param mol molecule to standardize
	 */
    public void standardize(final Molecule mol) {
    	// dearomatize before standardization
        mol.dearomatize();
        standardizeIonicGroups(mol);
        // aromatize after standardization
        mol.aromatize(1);
	}

    /**
     * Standardizes the ionic groups of the molecule.
     * @param mol molecule
     */
    protected static void standardizeIonicGroups(final Molecule mol) {
        // Runs from the end backwards because transformIonic can remove hydrogen atoms. Removing
        // atoms above i does not disturb the indices still to be visited.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            final MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 7 && atom.getCharge() == 1) {
                // Nitrogen with a single positive charge
                final int radical = atom.getRadical();
                // Positive N with one of these radical values is left unchanged.
                if (radical == 2 ||
                    radical == 6 ||
                    radical == 10) {
                    // radical, we can't change atom property
                } else {
                    for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                        final MolAtom a = atom.getLigand(j);
                        if (a.getAtno() == 8) {
                            // Oxygen
                            final MolBond b = atom.getBond(j);
                            if (b.getType() == 1 &&
                                a.getCharge() == -1) {
                                // single-bonded negatively charged O ligand found
                                transformIonic(mol, atom, a, b);
                                // Only one N-O pair is converted per nitrogen, since the charge is
                                // gone after the first one.
                                break;
                            }
                        }
                    }
                }
            } else if (atom.getAtno() == 16 && atom.getCharge() == 1) {
                // Sulf with a single positive charge
                int bondNum = 0;
                MolBond b2 = null;
                MolAtom a2 = null;
                for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                    final MolAtom a = atom.getLigand(j);
                    if (a.getAtno() == 8) {
                        // Oxygen
                        final MolBond b = atom.getBond(j);
                        if (b.getType() == 1 &&
                            a.getCharge() == -1) {
                            // single-bonded negatively charged O ligand found
                            b2 = b;
                            a2 = a;
                        }
                    } else if (a.getAtno() == 6) {
                        // Carbon
                        if (atom.getBond(j).getType() == 1 &&
                            a.getCharge() == 0) {
                            // single-bonded neutral C
                            bondNum ++;
                        }
                    }
                }
                // Positive S is converted only with at least two single-bonded neutral carbons.
                // The O used is the last matching one found in the backward scan.
                if (b2 != null && bondNum >= 2) {
                    // we can use b2 and a2
                    transformIonic(mol, atom, a2, b2);
                }
            }
        }
    }

    private static void transformIonic(final Molecule mol,
        final MolAtom a1, final MolAtom a2, final MolBond b2) {
        // a positively charged S or N ligand found
        MolAtom a = ((a1.getCharge() > 0) ? a1 : a2);
        int btype = 2;
        if (a.getImplicitHcount() > 0) {
            // there is at least one implicit hydrogen
            btype = 1;
        } else {
            // no implicit H's, we must remove
            // an explicit H connected to 'a'
            for (int k = a.getBondCount() - 1; k >= 0; k--) {
                final MolAtom pr = a.getLigand(k);
                if (pr.isImplicitizableH(0)) {
                    // H found, removing from molecule
                    mol.removeAtom(pr);
                    btype = 1;
                    break;
                }
            }
        }
        // making transformation
        b2.setType(btype);
        a1.setCharge(0);
        a2.setCharge(0);
        // Implicit hydrogen counts are recomputed after the charge and bond changes.
        a1.valenceCheck();
        a2.valenceCheck();
    }

    /**
     * Standardizes the explicit neutral groups of a given molecule.
     * @param mol molecule
     */
    protected static void standardizeNeutralGroups(final Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            final MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 7 && atom.getCharge() == 0) {
                // Nitrogen without charge
                for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                    final MolAtom a2 = atom.getLigand(j);
                    if (a2.getAtno() == 8 && a2.getCharge() == 0) {
                        // neutral Oxygen found
                        final MolBond b2 = atom.getBond(j);
                        final int btype = b2.getType();
                        if (btype == 1 ||
                        btype == 2) {
                            // transform neutral N->O to N(+)-O(-)
                            transformNeutral(mol, atom, a2, b2);
                        }
                        // The N loop stops at the first neutral O ligand, whatever its bond type,
                        // so at most one O per nitrogen is examined.
                        break;
                    }
                }
            } else if (atom.getAtno() == 16 && atom.getCharge() == 0) {
                // Sulf without charge
                int bondNum = 0;
                MolBond b2 = null;
                MolAtom a2 = null;
                for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                    final MolAtom a = atom.getLigand(j);
                    if (a.getAtno() == 8) {
                        // Oxygen
                        final MolBond b = atom.getBond(j);
                        if (b.getType() == 2 &&
                            a.getCharge() == 0) {
                            // doublebonded neutral O ligand found
                            b2 = b;
                            a2 = a;
                        }
                    } else if (a.getAtno() == 6) {
                        // Carbon
                        if (atom.getBond(j).getType() == 1 &&
                            a.getCharge() == 0) {
                            // single-bonded neutral C
                            bondNum ++;
                        }
                    }
                }
                // Same rule as the ionic S case: at least two single-bonded neutral carbons and a
                // double-bonded neutral O.
                if (b2 != null && bondNum >= 2) {
                    // we can use b2 and a2
                    transformNeutral(mol, atom, a2, b2);
                }
            }
        }
    }

    private static void transformNeutral(final Molecule mol,
        final MolAtom a1, final MolAtom a2, final MolBond b2) {
        // neutral S or N atom with an O ligand found
        if (b2.getType() == 1) {
            // removing an explicit H connected to 'a2'
            for (int k = a2.getBondCount() - 1; k >= 0; k--) {
                final MolAtom pr = a2.getLigand(k);
                if (pr.isImplicitizableH(0)) {
                    // H found, removing from molecule
                    mol.removeAtom(pr);
                    break;
                }
            }
        } else {
            b2.setType(1);
        }
        a1.setCharge(1);
        a2.setCharge(-1);
        a1.valenceCheck();
        a2.valenceCheck();
    }


    /**
     * Checks if the result calculator supports multi-thread calculation. This method returns true by default.  
     */
    public boolean isMultiThreadedRunEnabled() {
    	return true;
    }
}
