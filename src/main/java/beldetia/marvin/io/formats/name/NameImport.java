/*
 * Reads one chemical name per input line and turns it into a structure with N2S.importName. Extra
 * tab-separated columns become molecule properties, and the new structure is fused into the
 * caller's molecule together with its name and three diagnostic properties. setOptions sets the
 * naming flags, the field names and the dictionary path. initMolImport installs the user
 * dictionary only if a path is already set, so setOptions has to run before it for dict= to take
 * effect. The flags are instance state that lasts across reads, and importName can change them
 * while it runs.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Imports names.
 */
public class NameImport extends MolImportModule implements Licensable {

    private MolInputStream istream;
    private String licenseEnvironment = "";

    /**
     * The name of the field of the data line in the correct order.
     * Used for the import of the tab separated file, where only the molecule
     * name is read into the title of the molecule. The other fields are put
     * into the properties of the molecule.
     */
    private ArrayList<String> fieldNames = null;
    private String userDictPath = null;
    private boolean dataMining = false;
    private boolean ignoreErrors = false;
    private boolean ocrCorrection = false;
    private boolean nextGen = false;
    private boolean vieuxCon = true;
    private boolean systematic = false;

    /**
     * Property keys copied from the imported structure onto the caller's molecule after every
     * read.
     */
    public final static String CORRECTED_NAME = "CorrectedName";
    public final static String APPROXIMATE = "Approximate";
    public final static String EXCEPTION = "Exception";

    /**
     * Static, so one lock covers every NameImport instance; only limportName takes it.
     */
    private final static Object lock = new Object();

    @Override
    public void initMolImport(MolInputStream stream) throws IOException {
        istream = stream;
        if (userDictPath != null)
            N2S.setUserDefineDictionary(userDictPath);
    }


    @Override
    public boolean readMol(Molecule molecule) throws IOException {

        molecule.clearForImport("name");

        String line = istream.readLine();
        if (line == null)
            return false;

        // After this call, line holds only the first tab-separated column, the name itself.
        line = readData(line, molecule);

        Molecule mol;
        try {
            mol = importName(line);
        } catch (MolFormatException e) {
            // While the system property beldetia.marvin.View.running is "true", errors are always
            // ignored. This sets ignoreErrors for later reads as well.
            ignoreErrors = ("true".equals(System.getProperty("beldetia.marvin.View.running")) ||
                            ignoreErrors);
            if (ignoreErrors) {
                // When errors are ignored, an empty placeholder carries the name and the exception
                // text, so the read still succeeds and returns true.
                mol = new Molecule();
                mol.setName(line);
                mol.setProperty(EXCEPTION, e.toString());
            } else {
                throw e;
            }
        }

        molecule.setDim(0);
        molecule.setName(mol.getName());
        // These three properties are copied onto the caller's molecule before fuse, so it carries
        // them after the merge.
        molecule.setProperty(CORRECTED_NAME, mol.getProperty(CORRECTED_NAME));
        molecule.setProperty(APPROXIMATE, mol.getProperty(APPROXIMATE));
        molecule.setProperty(EXCEPTION, mol.getProperty(EXCEPTION));
        molecule.fuse(mol);
        return true;
    }



    public Molecule limportName(String name) throws MolFormatException
    {
        Molecule mol;
        synchronized (lock)
        {
            // Same as importName, but callers going through this method never run it at the same
            // time, on this instance or any other.
            mol = importName(name);
        }
        return mol;
    }


    public Molecule importName(String name) throws MolFormatException
    {
        // For "ethanol NG", the name becomes "ethanol" and systematic, nextGen and vieuxCon are
        // switched for next-generation parsing. These flags stay set for later names: setOptions
        // resets nextGen and vieuxCon but never systematic.
        if (name.endsWith(" NG"))
        {
            nextGen = true;
            vieuxCon = false;
            systematic = true;
            name = name.substring(0, name.length() - 3);
        }
        try
        {
            return N2S.importName(name, new Options(systematic, ocrCorrection, nextGen, vieuxCon, dataMining),licenseEnvironment);
        }
        catch (MolFormatException e)
        {
            throw e;
        }
        catch (LicenseException e) {
            throw e;
        }
        catch (Exception e)
        {
            // MolFormatException and LicenseException pass through unchanged; any other failure is
            // wrapped in a MolFormatException that starts with the name.
            throw new MolFormatException(name + " : error in molecule file: " + e);
        }
    }




    private String readData(String line, Molecule mol) {

        if (line.indexOf('\t') == -1) {
            // A line without a tab is taken whole as the name.
            return line;
        }

        // With fieldNames ["id"], "aspirin\t123\tX" returns "aspirin" and sets id=123 and
        // field_2=X. String.split drops empty trailing columns, so "a\t\t" sets no properties.
        String[] field = line.split("\t");
        for (int i = 1; i < field.length; ++i) {
            String fieldName;
            if (fieldNames == null || fieldNames.size() < i) {
                fieldName = "field_" + i;
            } else {
                fieldName = fieldNames.get(i - 1);
            }
            mol.setProperty(fieldName, field[i]);
        }

        return field[0];
    }


    @Override
    public Molecule createMol() {
        return new Molecule();
    }


    @Override
    public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Name to Structure",licenseEnvironment);
	}


    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }


    @Override
    public void setOptions(String opts) {
        // Only fieldNames, ocrCorrection, nextGen and vieuxCon are reset here. dataMining,
        // ignoreErrors, systematic, userDictPath and licenseEnvironment keep earlier values.
        fieldNames = null;

        ocrCorrection = false;
        nextGen = true;
        vieuxCon = (!nextGen);

        if (opts == null)
            return;
        // Each keyword branch consumes text up to, but not including, the next comma; the comma
        // itself is removed by the ',' case on the next pass.
        while (opts.length() > 0) {
            if (opts.startsWith("licenseEnvironment=")) {
                int coma = opts.indexOf(',');
                if (coma == -1) {
                    coma = opts.length();
                }
                licenseEnvironment = opts.substring(opts.indexOf('=') + 1, coma);
                opts = opts.substring(coma);
            } else if (opts.startsWith("dict=")) {
                int coma = opts.indexOf(',');
                if (coma == -1) {
                    coma = opts.length();
                }
                userDictPath = opts.substring(opts.indexOf('=') + 1, coma);
                opts = opts.substring(coma);
            } else if (opts.regionMatches(true, 0, "dataMining", 0, "dataMining".length())) {
                int coma = opts.indexOf(',');
                if (coma == -1) {
                    coma = opts.length();
                }
                opts = opts.substring(coma);
                dataMining = true;
            } else if (opts.regionMatches(true, 0, "ignoreErrors", 0, "ignoreErrors".length())) {
                int coma = opts.indexOf(',');
                if (coma == -1) {
                    coma = opts.length();
                }
                opts = opts.substring(coma);
                ignoreErrors = true;
            }else if (opts.startsWith("systematic")) {
                int coma = opts.indexOf(',');
                if (coma == -1) {
                    coma = opts.length();
                }
                opts = opts.substring(coma);
                systematic = true;
            } else if (opts.startsWith("nextgen")) {
                int coma = opts.indexOf(',');
                if (coma == -1) {
                    coma = opts.length();
                }
                opts = opts.substring(coma);
                nextGen = true;
                vieuxCon = false;
            } else if (opts.startsWith("oldgen")) {
                int coma = opts.indexOf(',');
                if (coma == -1) {
                    coma = opts.length();
                }
                opts = opts.substring(coma);
                nextGen = false;
                vieuxCon = true;
            }else if (opts.startsWith("fusion")) {
                int coma = opts.indexOf(',');
                if (coma == -1) {
                    coma = opts.length();
                }
                opts = opts.substring(coma);
                nextGen = true;
                vieuxCon = true;
            } else if (opts.startsWith("ocr")) {
                int coma = opts.indexOf(',');
                if (coma == -1) {
                    coma = opts.length();
                }
                opts = opts.substring(coma);
                ocrCorrection = true;
            } else {
                char firstChar = opts.charAt(0);
                if (firstChar == ',') {
                    opts = opts.substring(1);
                } else if (firstChar == 'f') {
                    int coma = opts.indexOf(',');
                    if (coma < 0) {
                        coma = opts.length();
                    }
                    String fieldName = opts.substring(1, coma);
                    if (fieldNames == null) {
                        fieldNames = new ArrayList<String>();
                    }
                    fieldNames.add(fieldName);
                    opts = opts.substring(coma);
                } else {
                    if (opts.indexOf("license") != -1) { // license details stay out of the error message
                        opts = "";
                    }
                    throw new IllegalArgumentException(
                            "Unknow name import option: " + opts);
                }
            }
        }
    }

}
