package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * This class is a helper class for applying calculators to all molecules that may be available from a PluginSource.
 * Results are extracted immediately without preserving the originating plugin used
 * for the calculations.
 * <p>
 * Usage:
 * <ol>
 * <li> Create an instance of this class unless a suitable instance is found in a cache.
 * <li> Run the plugin obtained from <code>{@link PluginFactory}.createInstance</code> using a proper similar code:
 * <pre>
 * Object[] resultTypes = calculator.getResultTypes();
 * Object resultType = resultTypes[0];
 * boolean ok = calculator.run();
 * boolean shouldRemember = ok && calculator.getWarningMessage().length() == 0;
 * if (shouldRemember) {
 *     CalculatorResultAccess result = null;
 *     int resultDomain = calculator.getResultDomain(resultType);
 *     switch(resultDomain) {
 *     case CalculatorPlugin.ATOM: {
 *         int atomCount = calculator.getAtomCount();
 *         StringBuffer sb = new StringBuffer();
 *         for (int i = 0; i < atomCount; i++) {
 *             sb.append(",");// leading comma is good to select the first element.
 *             sb.append(calculator.getResultAsString(i));
 *         }
 *         result = new MoleculeCachedResults(sb.toString(), null, null, null, calculator.getWarningMessage().length() > 0, null, null);
 *     } break;
 *     case CalculatorPlugin.MOLECULE: {
 *         result = new MoleculeCachedResults(calculator.getResultAsString(), null, null, null, calculator.getWarningMessage().length() > 0, null, null);
 *     } break;
 *     case CalculatorPlugin.MOLECULES: {
 *         PluginMDocSource resultSrc = calculator.getResultSource();
 *         Molecule[] resultMols = resultSrc.getMolecules();
 *         result = new MoleculeCachedResults(resultMols, null, null, null, calculator.getWarningMessage().length() > 0, null, null);
 *     } break;
 * }
 * </pre>
 * </ol>
 */
public class CalculatorPluginCachedResults implements CalculatorResultAccess {

	/**
	 * Plain holder: each value is stored as given at construction and returned unchanged. The
	 * molecule arguments of the getters are ignored.
	 */
	private String header = null;
	private String resultString = null;
	private Molecule[] resultMols = null;
	private Molecule resultMol = null;
	private String resultMessage = null;
	private String remark = null;
	private Throwable throwable = null;
	private boolean ok = true;

	/**
	 * Creates a set of cached results to be used with a PluginSource.
	 * @see CalculatorResultAccess
	 */
	public CalculatorPluginCachedResults(String header, String resultString, Molecule[] resultMols, Molecule resultMol, String resultMessage, String remark, Throwable throwable, boolean ok) {
		this.header = header;
		this.resultString = resultString;
		this.resultMols = resultMols;
		this.resultMol = resultMol;
		this.resultMessage = resultMessage;
		this.remark = remark;
		this.throwable = throwable;
		this.ok = ok;
	}

	/**
	 * @return header of the results
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * @param mol input molecule
	 * @return result string
	 * @throws PluginException on error with developer message
	 */
	public String getResult(Molecule mol) throws PluginException {
		// The same cached string is returned for any molecule passed in, including null.
		return resultString;
	}

	/**
	 * This type of results used to provide directly the calculated molecules.
	 * @param mol input molecule
	 * @return result molecule array
	 * @throws PluginException on error with developer message
	 */
	public Molecule[] getResultMolecules(Molecule mol) throws PluginException {
		return resultMols;
	}

	/**
	 * This type of results convey the returning Molecule instance set by MolExporter initiated by Plugin.
	 * @param mol input molecule
	 * @return internal result molecule
	 * @throws PluginException on error with developer message
	 */
	public Molecule getResultMolecule(Molecule mol) throws PluginException {
		return resultMol;
	}

	/**
	 * @return warning or error message fetched at the time when this object is created or null
	 */
	public String getResultMessage() {
		return resultMessage;
	}

	/**
	 * @return remark string fetched at the time when this object is created or null
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @return error information fetched at the time when this object is created or null
	 */
	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * @return status indicating whether a result is a failed one
	 */
	public boolean isOK() {
		return ok;
	}
}
