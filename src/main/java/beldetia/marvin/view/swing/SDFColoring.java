package beldetia.marvin.view.swing;

import beldetia.common.util.ColorParser;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/** 
 * SD file coloring utilitly class.
 * Sets atomset for the molecules in the spreadsheet
 * according the value of spc property.
 */
public class SDFColoring {

    private ViewPanel vpan;

    private String sdfColoringPropertyTag = null;
    private Properties sdfColoringProps = null;
    private ArrayList colorKeys = null;

    /** 
     * Creates a new sdf coloring object.
     *
     * @param vpan         the currently used view panel component
     * @param sdfColoringPropertyTag the name of the property holding the atom coloring values
     * @param sdfColoringProps the mapping of coloring values to colors
     */
    public SDFColoring(ViewPanel vpan, String sdfColoringPropertyTag, Properties sdfColoringProps) {
        this.vpan = vpan;
        this.sdfColoringPropertyTag = sdfColoringPropertyTag;
        this.sdfColoringProps = sdfColoringProps;
    }

    public void init() {
        if  ((sdfColoringPropertyTag == null) || (sdfColoringProps == null)) {
            return;
        }
        colorKeys = new ArrayList();
        Enumeration e = sdfColoringProps.keys();
        while (e.hasMoreElements()) {
            // Each key gets its own atom set color.
            String key = (String)e.nextElement();
            String colorStr = sdfColoringProps.getProperty(key);
            Color color;
            try {
                color = ColorParser.parseColor(colorStr);
            } catch (final IllegalArgumentException iae) {
                System.err.println("Unknown color string: \"" + colorStr + "\".");
                color = Color.black;
            }
            if (key.equals("other")) {
                // Set 63 is for values not in colorKeys. Set 0 is for atoms whose value is empty.
                vpan.setAtomSetColor(63, color);
            } else if (key.equals("empty")) {
                vpan.setAtomSetColor(0, color);
            } else {
                // Other keys get sets 1, 2, ... in enumeration order. The key's position in
                // colorKeys plus one is the set number perform uses.
                vpan.setAtomSetColor(colorKeys.size()+1, color);
                // Tokens are sorted so "b/a" and "a/b" map to the same set.
                colorKeys.add(orderTokens(key, "/"));
            }
        }
    }

    /** 
     * Assigns atom sets to the atoms of the molecule according to the coloring property.
     *
     * @param mdoc         the current molecule
     *
     * @return true if it has useable values
     *
     */
    public boolean perform(MDocument mdoc) {
        boolean used = false;
        // The property is read from the main molecule graph, but atom sets are written to the
        // primary molecule.
        Molecule mainMolGraph = (Molecule)(mdoc.getMainMoleculeGraph());
        Molecule currentMolFrame = mdoc.getPrimaryMolecule();
        if (sdfColoringPropertyTag != null) {
            Object spcStr = mainMolGraph.getProperty(sdfColoringPropertyTag);
            if (spcStr != null) {
                // Delimiters are returned as tokens so empty fields can be spotted. For example,
                // "a;;b;" gives a, "", b, "".
                StringTokenizer st = new StringTokenizer((String)spcStr, ";",
                        true);
                ArrayList spcTokens = new ArrayList();
                boolean lastWasDelimiter = true;
                while (st.hasMoreTokens()) {
                    String actualToken = st.nextToken();
                    if (actualToken.equals(";")) {
                        if (lastWasDelimiter) {
                            spcTokens.add(new String());
                        }
                        lastWasDelimiter = true;
                    } else {
                        lastWasDelimiter = false;
                        spcTokens.add(actualToken);
                    }
                }
                // A trailing ";" or an empty string adds a last empty field, so the field count is
                // the separator count plus one.
                if (lastWasDelimiter) {
                    spcTokens.add(new String());
                }
                // Values are applied only when there is exactly one field per atom. Otherwise
                // nothing is colored and false is returned.
                if (spcTokens.size() != currentMolFrame.getAtomCount()) {
                    System.err.println("Warning"
                            + " : Property count and molecule number mismatch.");
                } else {
                    for (int i = 0; i< spcTokens.size(); i++) {
                        String curstr = (String)spcTokens.get(i);
                        // Empty fields leave the atom's set untouched.
                        if (curstr.length() > 0) {
                           curstr = orderTokens(curstr, "/");
                           spcTokens.set(i, curstr);
                           int keyind = 0;
                           // init must have run with a tag and properties set; if colorKeys is
                           // null, this throws.
                           if ((keyind = colorKeys.indexOf(curstr)) != -1) {
                               currentMolFrame.getAtom(i).setSetSeq(keyind + 1);
                           } else {
                               currentMolFrame.getAtom(i).setSetSeq(63);
                           }
                           used = true;
                        }
                    }
                }
            }
        }
        return used;
    }

    /** 
     * Orders the elements of a string which are separated by a given delimiter. E.g.
     * It converts the string "c/b/a" to the string "a/b/c" if "/" is the given delimiter.
     *
     * @param str the string
     * @param delimiter the delimiter
     * @return the new string, where the elements are sorted
     *
     */
    private static String orderTokens(String str, String delimiter) {
        StringTokenizer st = null;
        if (delimiter == null) {
            return null;
        }
        if (delimiter.length() == 0) {
            return null;
        }
        // Only the first character of the delimiter splits the string, but the whole delimiter is
        // used when joining. Empty tokens are dropped, so "b//a" gives "a/b".
        st = new StringTokenizer(str, delimiter.substring(0,1));
        ArrayList tokList = new ArrayList();
        while (st.hasMoreTokens()) {
            tokList.add(st.nextToken());
        }
        // Sorting is lexical.
        Collections.sort(tokList);
        String result = "";
        for (int i = 0; i < tokList.size(); i++) {
            if (i > 0) {
                result += delimiter;
            }
            result += (String)tokList.get(i);
        }
        return result;
    }

}
