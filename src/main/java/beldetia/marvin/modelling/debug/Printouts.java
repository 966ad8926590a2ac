package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.util.CallbackIface;

/**
 * Places structures into the HTML debug output of 3D cleaning: the structure (or the file names
 * that a callback writes) with its display directives. Nothing is printed when debugging is off.
 */
public class Printouts {

    private static debugPrintout out() {
        debugPrintout d = CleanArgs.getDebug();
        // Null means nothing will be printed, either because there is no debug output or because
        // it will not print.
        return d != null && d.getWillPrint() ? d : null;
    }

    /**
     * Shows the molecule that the callback gives, as SMILES, with its directives.
     * @param molGetter gives the molecule
     * @param directives display directives, or null
     * @param ringDirectives ring display directives, or null
     */
    public static void placeJpegs(CallbackIface molGetter, String[] directives,
                                  String[] ringDirectives) {
        debugPrintout d = out();
        if (d == null) {
            return;
        }
        // The callback runs only when printing, so building the molecule costs nothing when
        // debugging is off.
        Object m = molGetter.callback("get", null);
        String s = m instanceof beldetia.struc.Molecule
                ? ((beldetia.struc.Molecule) m).toFormat("smiles") : String.valueOf(m);
        d.println("Structure: " + s + join(" directives: ", directives)
                  + join(" rings: ", ringDirectives));
    }

    /**
     * Shows a link to the structure file that the callback writes.
     */
    public static void placeApplet(CallbackIface fileGetter, String directive,
                                   String[] atomDirectives, String[] directives, int count,
                                   String label) {
        placeApplets(fileGetter, directive, atomDirectives, directives, count, label);
    }

    /**
     * Shows links to the structure files that the callback writes (a file name or an array of
     * them).
     */
    public static void placeApplets(CallbackIface fileGetter, String directive,
                                    String[] atomDirectives, String[] directives, int count,
                                    String label) {
        debugPrintout d = out();
        if (d == null) {
            return;
        }
        Object r = fileGetter.callback("get", null);
        // Any non-array result, null included, is shown as a single name.
        String[] files = r instanceof String[] ? (String[]) r : new String[] {String.valueOf(r)};
        // At least one link is shown even when count is below 1, and never more than the files
        // given. With 3 files, count 0 gives 1 link and count 5 gives 3.
        for (int i = 0; i < files.length && i < Math.max(count, 1); i++) {
            d.println("<A HREF=\"../struc/" + files[i] + "\">" + label + " " + i + "</A>"
                      + join(" ", directives) + join(" atoms: ", atomDirectives));
        }
    }

    private static String join(String prefix, String[] a) {
        // A null array adds nothing, not even the prefix. Each element is followed by a space.
        if (a == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(prefix);
        for (String s : a) {
            sb.append(s).append(' ');
        }
        return sb.toString();
    }
}
