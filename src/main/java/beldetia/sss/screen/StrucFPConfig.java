package beldetia.sss.screen;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolHandler;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class can be used to manage a set of SMARTS/Molfile strings representing
 * arbitrary chemical structures whose information is to be included in
 * fingerprints (similarity keys). This class was developed to be used in
 * custom, structure based <code>Fingerprint</code> definitions, this
 * configuration information can be saved in a string.
 * <p>
 * For more information on Fingerprints, refer to {@link Fingerprint}, for
 * information about how to use custom Fingerprint definitions, we suggest you
 * consult {@link FPConfig}.
 * 
 */
public final class StrucFPConfig {
    /**
     * A list of molecules whose substructures will be used in the
     * <code>Fingerprint</code>.
     * 
     */
    private List<Molecule> molecules = null;

    /**
     * A list of the SMARTS/Molfile strings, used to create
     * <code>Molecule</code> objects for substructure searching.
     * 
     */
    private List<String> molStrings = null;

    /**
     * This flag specifies whether to use the strings as SMARTS or Molfile
     * strings.
     * 
     */
    private boolean smartsMode;

    /** Separator string constant. */
    private static final String SEPARATOR = "<#*%*#>";

    /**
     * Returns the configuration as a list of <code>Molecule</code> objects.
     * 
     * @return the list of molecules.
     * 
     */
    public List<Molecule> getMolecules() {
        return molecules;
    }

    /**
     * Returns the configuration as a list of strings.
     * 
     * @return the list of molecule strings.
     * 
     */
    public List<String> getMolStrings() {
        return molStrings;
    }

    /**
     * Indicates whether the configuration consists of SMARTS or Molfile
     * strings.
     * 
     * @return <code>true</code> in SMARTS mode.
     * 
     */
    public boolean getSmartsMode() {
        return smartsMode;
    }

    /**
     * Parses the input String and initializes the list of molecules accordingly.
     * 
     * @param config
     *                 	the desired initialization string
     * 
     * @throws MolFormatException
     *                   	in case the input does not have a correct content.
     * 
     */
    public void parseConfig(final String config) throws MolFormatException {
        // empty the already set information
        molStrings = new ArrayList<String>();
        // Both lists are replaced before anything is parsed. If parsing fails partway, the object
        // keeps only the molecules read so far.
        molecules = new ArrayList<Molecule>();
        smartsMode = false;

        // A null config leaves empty lists and SMARTS mode off.
        if (config == null) {
            return;
        }

        // extract separate SMARTS/Molfile strings
        ArrayList<String> tokens = StringUtil.tokenize(config, SEPARATOR);

        // Token 0 holds the settings, in the form "key=value;key=value". Every later token is one
        // molecule string.
        String settings = tokens.get(0);
        StringTokenizer st = new StringTokenizer(settings, ";");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            StringTokenizer st2 = new StringTokenizer(token, "=");

            // Each setting needs both a key and a value. A pair without '=' makes nextToken throw
            // NoSuchElementException.
            String key = st2.nextToken();
            String value = st2.nextToken();

            // Every pair overwrites smartsMode, so only the last pair decides it. Any key other
            // than "smartsMode" switches the mode off.
            if (key.equals("smartsMode") && value.equals("true")) {
                smartsMode = true;
            } else {
                smartsMode = false;
            }
        }

        for (int x = 1; x < tokens.size(); x++) {
            String token = tokens.get(x);
            molStrings.add(token);
            // All strings are parsed in the single mode read from the settings. The list keeps the
            // original text, so getConfig reproduces it.
            MolHandler mh = new MolHandler(token, smartsMode);
            molecules.add(mh.getMolecule());
        }
    }

    /**
     * Returns a configuration string.
     * 
     * @return the configuration string.
     * 
     */
    public String getConfig() {
        // The output format matches what parseConfig reads: the settings first, then SEPARATOR
        // before each molecule string. Molecule strings must not contain SEPARATOR, or they will
        // be split on the way back in.
        StringBuffer result = new StringBuffer();

        result.append("smartsMode=");
        result.append(smartsMode);

        // Throws NullPointerException if no setter or parser has run, because molStrings starts
        // out null.
        for (int x = 0; x < molStrings.size(); x++) {
            result.append(SEPARATOR);
            result.append(molStrings.get(x));
        }
        return result.toString();
    }

    /**
     * Sets the list of molecules from a list of Mol string.
     * 
     * @param strings
     *                  	the list of Mol strings.
     * @param smartsMode
     *                    	whether the molecules are generated from SMARTS/Molfile string.
     * @throws MolFormatException
     *                    	if there are errors creating a molecule from the string.
     * 
     */
    public void setMolStrings(final List<String> strings, final boolean smartsMode)
            throws MolFormatException {
        molecules = new ArrayList<Molecule>();
        molStrings = new ArrayList<String>();
        this.smartsMode = smartsMode;

        // The molecule and string lists stay index-aligned. A parse failure stops the loop partway
        // and keeps the earlier entries.
        for (int x = 0; x < strings.size(); x++) {
            String molString = strings.get(x);
            Molecule mol = new MolHandler(molString, smartsMode).getMolecule();
            molecules.add(mol);
            molStrings.add(molString);
        }
    }

    /**
     * Reads SMARTS or Molfile strings from an input stream.
     * 
     * @param input
     *                 	the <code>InputStream</code>.
     * @param smartsMode
     *                    	whether the molecules are generated from SMARTS or Molfile string.
     * @throws IOException
     *                    	if there is an error reading the input.
     * 
     */
    public void readMolecules(final InputStream input, final boolean smartsMode)
            throws IOException {
        molecules = new ArrayList<Molecule>();
        molStrings = new ArrayList<String>();
        this.smartsMode = smartsMode;

        // Create the molecule input stream and importer.
        MolInputStream mis = new MolInputStream(input);
        MolImporter molimp = new MolImporter(mis);
        molimp.setQueryMode(smartsMode);
        // Grabbing keeps each record's source text, so molStrings can hold it next to the parsed
        // molecule.
        molimp.setGrabbingEnabled(true);

        // Read the molecules, and update the lists accordingly.
        for (;;) {
            // A fresh RgMolecule is used for each record, so the stored molecules never share one
            // instance.
            Molecule mol = new RgMolecule();

            if (!molimp.read(mol)) {
                break;
            }
            molecules.add(mol);
            molStrings.add(molimp.getGrabbedMoleculeString());
        }
        // Close the input stream.
        mis.close();
    }
    
    /**
     * Gets the number of different molecule keys in the configuration.
     * 
     * @return the number of keys.
     */
    public int getNumberOfKeys() {
    	// Throws NullPointerException before the first parse, set or read call, because molecules
    	// starts out null.
    	return molecules.size();
    }
    
    /**
     * Gets the number of integer values (4 bytes) required to keep the key information.
     * 
     * @return the number of integers
     */
    public int getNumberOfIntegersNeeded() {
    	int count = getNumberOfKeys();
    	// One int holds 32 keys, rounded up. For example, 33 keys need 2 ints, and 0 keys need 0.
    	return (int) Math.ceil(count / 32.0);
    }
}
