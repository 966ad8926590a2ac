package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;

/**
 * The MMFF94 properties of the atom types, read from the "prop" entries of the parameter file:
 * coordination (crd), valence (val), whether a lone pair can take part in a pi system (pilp),
 * multiple bond kind (mltb: 1 aromatic-like, 2 double, 3 triple), aromaticity (arom), linearity
 * (lin) and whether single bonds to it can be of bond type 1 (sbmb).
 */
public class AtomTypeProperties {

    private final HashMap<Integer, int[]> props = new HashMap<Integer, int[]>();

    /**
     * The empirical torsion parameters U and V of the central atoms of a torsion, by element
     * (MMFF94: U is 2.0 in the first row and 1.25 in the second; V per element).
     */
    private static final HashMap<Integer, double[]> EMP_TORS = new HashMap<Integer, double[]>();

    static {
        EMP_TORS.put(6, new double[] {2.0, 2.12});
        EMP_TORS.put(7, new double[] {2.0, 1.5});
        EMP_TORS.put(8, new double[] {2.0, 0.2});
        EMP_TORS.put(14, new double[] {1.25, 1.22});
        EMP_TORS.put(15, new double[] {1.25, 2.4});
        EMP_TORS.put(16, new double[] {1.25, 0.49});
    }

    public AtomTypeProperties(XMLParser xmlp) {
        NodeList nl = xmlp.readParameters("prop");
        // This order sets the index each getter reads: crd 0 through sbmb 6.
        String[] names = {"crd", "val", "pilp", "mltb", "arom", "lin", "sbmb"};
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            int[] v = new int[names.length];
            for (int k = 0; k < names.length; k++) {
                // A missing or non-integer attribute makes parseInt throw and the whole
                // construction fail.
                v[k] = Integer.parseInt(e.getAttribute(names[k]));
            }
            // A type listed twice keeps its later entry.
            props.put(Integer.parseInt(e.getAttribute("type")), v);
        }
    }

    /** @return whether the type has properties in the parameter file */
    public boolean isKnown(int type) {
        return props.containsKey(type);
    }

    private int get(int type, int k) {
        int[] v = props.get(type);
        // An unknown type reads 0 for every property, which the angle rule takes as tetrahedral.
        return v == null ? 0 : v[k];
    }

    public int getCrd(int type) {
        return get(type, 0);
    }

    public int getVal(int type) {
        return get(type, 1);
    }

    public int getPilp(int type) {
        return get(type, 2);
    }

    public int getMltb(int type) {
        return get(type, 3);
    }

    public int getArom(int type) {
        return get(type, 4);
    }

    public int getLin(int type) {
        return get(type, 5);
    }

    public int getSbmb(int type) {
        return get(type, 6);
    }

    /**
     * @return U and V of the element; elements outside the two first rows get those of carbon
     */
    public static double[] getEmpTorsPar(int atno) {
        double[] r = EMP_TORS.get(atno);
        // The stored array itself is returned, so callers must not change it; hydrogen and
        // unlisted elements get carbon's 2.0 and 2.12.
        return r != null ? r : EMP_TORS.get(6);
    }
}
