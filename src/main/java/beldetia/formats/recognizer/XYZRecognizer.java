package beldetia.formats.recognizer;

/**
 * Recognizes the lines of XYZ files.
 */
public final class XYZRecognizer {

    private XYZRecognizer() {
    }

    /**
     * Tells if a line is an XYZ atom line: an element symbol or atomic
     * number followed by three coordinates (and optional further columns).
     * @param line the line
     * @return true for an atom line
     */
    public static boolean isXYZAtomLine(String line) {
        String[] f = line.trim().split("\\s+");
        // At least four fields, and the first is an element symbol of up to three letters or an
        // atomic number of up to three digits. "C 0 1.5 -2" passes, "C 0 1.5" fails.
        if (f.length < 4 || !f[0].matches("[A-Z][a-z]?[a-z]?|\\d{1,3}")) {
            return false;
        }
        try {
            for (int i = 1; i <= 3; i++) {
                // Double.parseDouble also accepts forms like "1e-3", "NaN" and "Infinity".
                Double.parseDouble(f[i]);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
