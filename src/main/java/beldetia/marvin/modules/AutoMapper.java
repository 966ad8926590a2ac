package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the atoms of the reactants of a reaction to the atoms of its products by atom map
 * numbers. Atoms that stand on both sides are paired by element, growing out from the pairs
 * already mapped: an unmapped product atom goes with the unmapped reactant atom of its element
 * that shares the most mapped neighbours with it. Product atoms left without a partner are made
 * by the reaction and, but with {@link #COMPLETE}, get map numbers of their own; reactant atoms
 * left without one are lost.
 */
public class AutoMapper {

    /** Removes all atom maps. */
    public static final int DISCARD = 0;
    /** Maps all atoms anew; atoms that find no partner stay unmapped. */
    public static final int COMPLETE = 1;
    /**
     * Keeps the maps given, maps the further atoms that stand on both sides and numbers the
     * product atoms that the reaction makes.
     */
    public static final int MATCHING = 2;

    private int mappingStyle = MATCHING;

    /**
     * @param style {@link #DISCARD}, {@link #COMPLETE} or {@link #MATCHING}
     */
    public void setMappingStyle(int style) {
        mappingStyle = style;
    }

    /**
     * Maps the atoms of a reaction.
     * @param rxn the reaction; its atom map numbers are set
     * @throws AutoMapperException if a map number stands twice on one side
     */
    public void map(RxnMolecule rxn) throws AutoMapperException {
        List<MolAtom> reactants = atoms(rxn, true);
        List<MolAtom> products = atoms(rxn, false);
        // DISCARD and COMPLETE clear every map first; only MATCHING keeps the maps given.
        if (mappingStyle != MATCHING) {
            for (MolAtom a : reactants) {
                a.setAtomMap(0);
            }
            for (MolAtom a : products) {
                a.setAtomMap(0);
            }
            if (mappingStyle == DISCARD) {
                return;
            }
        }
        // New numbers start above every number in use on either side, so none collides; maxima 5
        // and 7 give 8. A duplicate on either side throws before anything is changed.
        int next = Math.max(checkUnique(reactants), checkUnique(products)) + 1;
        boolean seeded = hasMapped(products);
        while (true) {
            MolAtom bestP = null, bestR = null;
            int best = -1;
            for (MolAtom p : products) {
                if (p.getAtomMap() != 0) {
                    continue;
                }
                for (MolAtom r : reactants) {
                    if (r.getAtomMap() != 0 || r.getAtno() != p.getAtno()) {
                        continue;
                    }
                    // A shared mapped neighbour weighs 4, more than the 1 for equal bond counts,
                    // so one shared neighbour outweighs matching bond counts.
                    int score = sharedMappedNeighbours(p, r) * 4
                            + (r.getBondCount() == p.getBondCount() ? 1 : 0);
                    // Strict comparison: of equal scores the first pair in list order wins.
                    if (score > best) {
                        best = score;
                        bestP = p;
                        bestR = r;
                    }
                }
            }
            // with maps to start from, only atoms next to mapped ones are paired
            if (bestP == null || (seeded && best < 4)) {
                break;
            }
            bestP.setAtomMap(next);
            bestR.setAtomMap(next);
            next++;
            // After the first pair, every later pair must share a mapped neighbour, so a part not
            // bonded to mapped atoms stays unmapped.
            seeded = true;
        }
        // product atoms without a partner are made by the reaction: unless the style is COMPLETE,
        // they get numbers of their own
        for (MolAtom p : products) {
            if (p.getAtomMap() == 0 && mappingStyle != COMPLETE) {
                p.setAtomMap(next++);
            }
        }
    }

    private static List<MolAtom> atoms(RxnMolecule rxn, boolean reactants) {
        List<MolAtom> list = new ArrayList<MolAtom>();
        int n = reactants ? rxn.getReactantCount() : rxn.getProductCount();
        for (int i = 0; i < n; i++) {
            Molecule m = reactants ? rxn.getReactant(i) : rxn.getProduct(i);
            for (int k = 0; k < m.getAtomCount(); k++) {
                list.add(m.getAtom(k));
            }
        }
        return list;
    }

    /**
     * Returns the largest map number, 0 if no atom is mapped.
     */
    private static int checkUnique(List<MolAtom> atoms) throws AutoMapperException {
        int max = 0;
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        for (MolAtom a : atoms) {
            int m = a.getAtomMap();
            // Map number 0 means unmapped and may stand any number of times.
            if (m != 0 && !seen.add(m)) {
                throw new AutoMapperException("Atom map " + m + " stands twice on one side");
            }
            max = Math.max(max, m);
        }
        return max;
    }

    private static boolean hasMapped(List<MolAtom> atoms) {
        for (MolAtom a : atoms) {
            if (a.getAtomMap() != 0) {
                return true;
            }
        }
        return false;
    }

    private static int sharedMappedNeighbours(MolAtom p, MolAtom r) {
        int n = 0;
        // Each mapped product neighbour counts at most once, if a reactant neighbour has the same
        // map number.
        for (int i = 0; i < p.getLigandCount(); i++) {
            int m = p.getLigand(i).getAtomMap();
            if (m == 0) {
                continue;
            }
            for (int k = 0; k < r.getLigandCount(); k++) {
                if (r.getLigand(k).getAtomMap() == m) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }
}
