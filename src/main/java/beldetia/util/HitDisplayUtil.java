package beldetia.util;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Shows search hits: colors the hit atoms and bonds of a target, and orients an enumerated
 * structure like the scaffold it came from. The hit atoms and the bonds between them go to set
 * {@link #HIT_SET}, the rest to set {@link #NON_HIT_SET}; the document of the target gets the
 * colors of the two sets.
 */
public class HitDisplayUtil {

    /** The atom and bond set of the hit. */
    public static final int HIT_SET = 1;

    /** The atom and bond set of the rest. */
    public static final int NON_HIT_SET = 2;

    /**
     * This atom query property holds an atom's scaffold index in an enumerated structure.
     */
    private static final String ALIGN_HIT = "alignHit";

    /**
     * Colors a hit in a target, if the options ask for coloring.
     * @param query the query
     * @param target the target
     * @param hit the target atom index of each query atom, negative for none
     * @param options the colors
     */
    public static void color(Molecule query, Molecule target, int[] hit,
            HitColoringAndAlignmentOptions options) {
        if (!options.isColoringEnabled()) {
            return;
        }
        int n = target.getAtomCount();
        boolean[] inHit = new boolean[n];
        for (int i = 0; i < hit.length; i++) {
            // Indices that are negative or past the target's atoms are ignored, so an unmatched
            // query atom (-1) marks nothing.
            if (hit[i] >= 0 && hit[i] < n) {
                inHit[hit[i]] = true;
            }
        }
        for (int i = 0; i < n; i++) {
            // Every atom gets a set, so atoms left over from an earlier coloring are reset as
            // well.
            target.getAtom(i).setSetSeq(inHit[i] ? HIT_SET : NON_HIT_SET);
        }
        for (int i = 0; i < target.getBondCount(); i++) {
            MolBond b = target.getBond(i);
            // A bond is a hit only when both of its ends are hit atoms; a bond from a hit atom to
            // the rest goes to the non-hit set.
            boolean h = inHit[target.indexOf(b.getAtom1())] && inHit[target.indexOf(b.getAtom2())];
            b.setSetSeq(h ? HIT_SET : NON_HIT_SET);
        }
        MDocument doc = target.getDocument();
        if (doc == null) {
            doc = new MDocument(target);
        }
        doc.setAtomSetRGB(HIT_SET, options.getHitColor().getRGB());
        // The rest takes the 3D color when the target has 3D coordinates. Atoms and bonds share
        // the two colors.
        int nonHit = (target.getDim() == 3 ? options.getNonHitColor3D() : options.getNonHitColor()).getRGB();
        doc.setAtomSetRGB(NON_HIT_SET, nonHit);
        doc.setBondSetRGB(HIT_SET, options.getHitColor().getRGB());
        doc.setBondSetRGB(NON_HIT_SET, nonHit);
    }

    /**
     * Colors the atoms of an enumerated structure that came from its scaffold.
     * @param scaffold the scaffold
     * @param mol the enumerated structure, its scaffold atoms marked with their scaffold index
     * @param options the colors
     */
    public static void color(Molecule scaffold, Molecule mol, HitColoringAndAlignmentOptions options) {
        color(scaffold, mol, scaffoldHit(scaffold, mol), options);
    }

    /**
     * Turns and moves an enumerated structure so that its scaffold atoms lie on the scaffold.
     * @param scaffold the scaffold
     * @param mol the enumerated structure, its scaffold atoms marked with their scaffold index
     * @return the structure
     */
    public static Molecule getScaffoldOrientatedHit(Molecule scaffold, Molecule mol) {
        // mol is moved in place while the scaffold stays where it is.
        new MolHandler(scaffold).align(mol, scaffoldHit(scaffold, mol));
        return mol;
    }

    private static int[] scaffoldHit(Molecule scaffold, Molecule mol) {
        // There is one place per scaffold atom, holding -1 where no atom of mol carries that
        // index. If two atoms carry the same index, the later one wins.
        int[] hit = new int[scaffold.getAtomCount()];
        java.util.Arrays.fill(hit, -1);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int s = a.getQPropAsInt(ALIGN_HIT);
            // Marks outside the scaffold's atom range are skipped.
            if (s >= 0 && s < hit.length) {
                hit[s] = i;
            }
        }
        return hit;
    }
}
