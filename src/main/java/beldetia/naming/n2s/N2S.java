/*
 * Entry point for converting names to structures. The static block registers five converters with
 * fixed priorities. Each public importName call installs per-thread State holding the Options and
 * sets prefix mode on every registered converter. It decodes HTML entities, splits the name on ';'
 * and converts each part by trying converters in turn, fusing the parts into one molecule. OCR
 * correction can retry with progressively corrected names.
 */
package beldetia.naming.n2s;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class N2S {

    public static final boolean fixSpelling = true;
    
    /**
     * Per-thread state, so concurrent imports on different threads do not share Options or flags.
     */
    private static final ThreadLocal<State> state = new ThreadLocal<>(); 
    
    private static SystematicNameConverter systematicNameConverter = new SystematicNameConverter();
    private static beldetia.marvin.io.formats.name.nameimport.SystematicNameConverter vieuxCon = IUPACNameReader.systematicNameConverter;

    static {
        NameConverters.add(Dictionary.getUserDict(), -100, true);
        NameConverters.add(new CASNumberConverter(), -150, true);
        NameConverters.add(Dictionary.getTraditionalDict(), -200, true);
        NameConverters.add(systematicNameConverter, -300, true);
        NameConverters.add(vieuxCon, -301, true);
    }

    public static class State {
        public boolean rel = false;
        public boolean approximate;
        
        public boolean structureMatches;
        public final Options options;
        public boolean optimizingPrefixes;
        
        public State(Options options) {
            this.options = options;
        }
    }
    
    /**
     * A thread that never called the public importName gets a State with default Options, created
     * on first access.
     */
    public static final State getState() {
        State s = state.get();
        if (s != null) {
            return s;
        }
        s = new State(new Options());
        state.set(s);
        return s;
    }
    
    public static final Options getOptions() {
        return getState().options;
    }

    /**
     * Get the structure
     *
     * @param name trivial or systematic name of the molecule
     * @return structure specified by name (Molecule)
     */
    public static Molecule importName(String name, Options options, String licenseCode) throws NameFormatException, LicenseException {
        checkLicense(licenseCode);

        // A fresh State per call keeps flags such as approximate from leaking between calls.
        // optimizingPrefixes is true only if every converter accepted prefix mode.
        state.set(new State(options));
        getState().optimizingPrefixes = setDataMiningMode(options.dataMining);
        Molecule ret;
        
        name = Standardize.decodeHTML(name);
        
        if (!getOptions().ocrCorrection) {
            return importName(name);
        }
        
        ret = importWithOcrCorrection(name);
        // The private importName names the molecule after the corrected string. When that differs
        // from the input, the corrected name moves to a property and the original name is
        // restored.
        if (!name.equals(ret.getName())) {
            //store OCR-corrected name
            ret.setProperty("CorrectedName", ret.getName());
            ret.setName(name);
        }
        return ret;
    }
    
    /**
     * First tries the stage-1 correction. On failure it tries stage 2 applied to that result, but
     * only if stage 2 changes it. It then tries stage 3 applied to the latest corrected name. If
     * stage 3 changes nothing, the last failure is rethrown; a stage-3 failure propagates
     * directly.
     */
    private static Molecule importWithOcrCorrection(String name) throws NameFormatException {
        String corr = OcrCorrector.correctOCRerrors(name);
        
        // try with corrected name
        try {
            return importName(corr);
        } catch (NameFormatException ex) {
            // try with stage2 name
            String corr2 = OcrCorrector.correctOCRerrorsStage2(corr);
            if (!corr2.equals(corr)) {
                corr = corr2;
                try {
                    return importName(corr);
                } catch (NameFormatException ex1) {
                    ex = ex1;   
                }
            }
            
            // try with stage3 name
            corr2 = OcrCorrector.correctOCRerrorsStage3(corr);
            if (!corr2.equals(corr)) {
                return importName(corr2);
            }
            
            throw ex;
        }
    }
    
    /**
     * Converts name to structure.
     * @param name systematic or trivial name of molecule
     * @return Molecule specified by name
     */
    private static Molecule importName(String name) throws NameFormatException {
        // For example, "water; ethanol" converts "water" and "ethanol" separately and fuses them
        // into one molecule named "water; ethanol". Empty parts are skipped.
        String names[] = name.split(";");
        final Molecule ret = Util.newMolecule();
        ret.setName(name);
        for (int i = 0; i < names.length; i++) {
            try {
                String _name = names[i].trim();
                if (!_name.equals("")) {
                    ret.fuse(importSingleName(_name));
                }
            } catch (RuntimeException ex) {
                // Runtime errors from a converter are wrapped, so callers only need to handle
                // NameFormatException.
                throw new NameFormatException(ex);
            }
        }
        if (getState().approximate) {
            ret.setProperty("Approximate", "true");
        }
        return ret;
    }

    /**
     * @param name single name without ';'
     * @return structure specified by name
     * @throws NameFormatException
     */
    static Molecule importSingleName(String name) throws NameFormatException {
        final Options options = getOptions();
        name = Standardize.get(name, false);
        NameFormatException best_ex = null;
        final ArrayList<NameConverter> nameConverters;
        // The systematic option limits the attempt to the two systematic converters. Even on the
        // general path, either one is skipped when its option is off.
        if (options.systematic) {
            nameConverters = new ArrayList<>();
            if (options.nextGen) { nameConverters.add(systematicNameConverter); }
            if (options.vieuxCon) { nameConverters.add(vieuxCon); }
        } else {
            nameConverters = Bridge.getNameConverters(true);
        }
        for (NameConverter converter : nameConverters) {
            if (!options.nextGen && converter == systematicNameConverter) {
                continue;
            }
            if (!options.vieuxCon && converter == vieuxCon) {
                continue;
            }
            try {
                // The first non-null result wins. Failures are merged, so the most informative one
                // is rethrown only if no converter succeeds.
                final Molecule ret = converter.convert(name);
                if (ret == null) {
                    continue;
                }
                return ret;
            } catch (NameFormatException ex) {
                best_ex = mostInformativeFailure(best_ex, ex);
            }
        }
        if (best_ex != null) {
            throw best_ex;
        }
        throw new NameFormatException("Name could not be converted to structure: " + name);
    }
    
    /**
     * Prefers a NamePrefixException over any other failure. Between two prefix failures, the
     * longer parsed prefix wins, and a tie keeps the earlier one. For example, parsed
     * "2-methylprop" (12 characters) beats "2-methyl" (8).
     */
    private static NameFormatException mostInformativeFailure(NameFormatException ex1, NameFormatException ex2) {
        if (ex1 == null) {
            return ex2;
        }
        if (ex2 instanceof NamePrefixException) {
            if (!(ex1 instanceof NamePrefixException)) {
                return ex2;
            }
            final NamePrefixException name_ex1 = (NamePrefixException)ex1;
            final NamePrefixException name_ex2 = (NamePrefixException)ex2;
            if (name_ex2.getParsed().length() > name_ex1.getParsed().length()) {
                return ex2;
            }
        }
        return ex1;
    }

    public static void setUserDefineDictionary(String path) {
        // The registered user dictionary is replaced by the one of the new path.
        for (NameConverter conv : new ArrayList<>(Bridge.getNameConverters(true))) {
            if (conv instanceof Dictionary && conv != Dictionary.getTraditionalDict()) {
                NameConverters.remove(conv);
            }
        }
        // getUserDict compares paths by reference, so a different String object creates a new
        // Dictionary even when the text is equal.
        NameConverters.add(Dictionary.getUserDict(path), -100, true);
    }

    public static void resetUserDefineDictionaryPath() {
        setUserDefineDictionary(Dictionary.USER_PATH);
    }

    public static void reloadUserDefineDictionary() {
        // Only drops the loaded map; the file is read again on the next lookup.
        Dictionary.getUserDict().reloadDict();
    }

    /**
     *
     * @param desiredLicense The name of the license to check.
     *    <code>null</code> checks if any license is present.
     * @throws LicenseException the license does not support
     * the use of this feature
     */
    static void checkLicense(String desiredLicense) throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Name to Structure", desiredLicense);
    }

    private static boolean setDataMiningMode(boolean prefixMode) {
        boolean ret;
        ret = true;
        for (NameConverter conv : Bridge.getNameConverters(true)) {
            // &= does not short-circuit, so every converter receives the mode even after one
            // returns false.
            ret &= conv.setPrefixMode(prefixMode);
        }
        return ret;
    }
}
