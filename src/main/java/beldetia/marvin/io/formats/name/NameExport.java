/*
 * Turns a molecule into one line of text by asking IUPACNamer.generateName for its name and
 * appending a newline. Options arrive as one string; open first resets the shared Options class
 * and the ignoreErrors flag, then hands the string to the superclass. parseOption matches one
 * option at the given index, writing static fields on Options or the instance fields here, and
 * returns the index after it. The Options fields are set through the class name, so every instance
 * in the process sees the same naming settings.
 */
package beldetia.marvin.io.formats.name;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.name.nameexport.IUPACNamer;
import beldetia.marvin.io.formats.name.nameexport.Options;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.List;

public class NameExport extends MolExportModule implements Licensable {

    /**
     * Ends every converted name, and is the whole output for an empty molecule or an ignored
     * failure, so there is always one output line per molecule.
     */
    public static final char nameSeparator = '\n';
    private String licenseEnvironment = "";
    /**
     * Passed unchanged to generateName; it changes only when a timeout= option parses as an
     * integer.
     */
    private int timeout = -1;
    private boolean ignoreErrors = false;

    @Override
    protected void getOptionDescriptors(String format,
                                        String extraOpts,
                                        List descs) {
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        int atomCount = mol.getAtomCount();
        // A molecule with no atoms gives just "\n", and the namer is never called.
        if (atomCount == 0)
            return "" + nameSeparator;

        String name = null;
        try {
            name = IUPACNamer.generateName(mol, timeout,true,licenseEnvironment);
        } catch (IUPACNamer.Error e) {
            // With ignoreErrors set, a naming failure gives an empty name, so the output is a bare
            // "\n".
            if(!ignoreErrors)
                throw e;
            name = "";
        }
        return name + nameSeparator;

    }

    @Override
    public Object open(String opts, MPropertyContainer input)
        throws MolExportException {
        Options.resetToDefault();
        ignoreErrors = false;
        return super.open(opts, input);
    }

    @Override
    protected int parseOption(String opts, int i)
            throws IllegalArgumentException {
            // Whole keywords are tested before the single-letter switches below: "all" starts with
            // 'a' and "ignoreErrors" with 'i', so testing the letters first would read them as the
            // a and i switches.
            String s = opts.substring(i);
            if (s.startsWith("+dict")) {
                Options.traditionalFullNames = true;
                return i + "+dict".length();
            }
            if (s.startsWith("-dict")) {
                Options.traditionalFullNames = false;
                return i + "-dict".length();
            }
            if (s.startsWith("common")) {
                Options.common = true;
                return i + "common".length();
            }
            if (s.startsWith("all")) {
                Options.all = true;
                return i + "all".length();
            }
            if (s.startsWith("ignoreErrors")) {
                ignoreErrors = true;
                return i + "ignoreErrors".length();
            }

            // The superclass returns i unchanged when it does not know the option; only then are
            // the single letters tried.
            int j = super.parseOption(opts, i);
            if (j != i) {
                return j;
            }

            char ch = opts.charAt(i);
            switch (ch) {
            case 't':
                // For opts "timeout=500,u" at i=0, comma is 11, "500" is parsed, and 11 is
                // returned, so the comma is left for the next step; a value that does not parse
                // returns i, so nothing is used up.
                if (opts.substring(i).startsWith("timeout=")) {
                    try {
                        int start = i;
                        int comma = opts.indexOf(',', start);
                        if (comma == -1) {
                            comma = opts.length();
                        }
                        timeout = Integer.parseInt(
                            opts.substring(start + "timeout=".length(), comma));
                        return comma;
                    } catch (Throwable e) {
                        return i;
                    }
                }
                // A 't' not followed by "timeout=" is the one-letter switch for traditional
                // naming.
                Options.traditional();
                return i + 1;
            case 'a':
                Options.unicode = false;
                return i + 1;
            case 'u':
                Options.unicode = true;
                return i + 1;
            case 'i':
                Options.IUPAC();
                return i + 1;
            default:
                // Returning i unchanged signals that nothing was recognized at this position.
                return i;
            }

    }

    @Override
    public boolean isCleanable() {
        return false;
    }


    @Override
    public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Structure to Name Plugin");
	}


    @Override
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }


}
