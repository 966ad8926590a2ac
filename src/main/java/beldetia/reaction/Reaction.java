package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mapped reaction: its reactants and products, whose atoms are paired by atom map numbers,
 * and the bonds that the reaction changes.
 */
public class Reaction {

    private RxnMolecule rxn;
    private int requiredData = 0;

    /**
     * Sets which data the reaction is prepared for (a code of the caller; the changing bond data
     * are always prepared).
     * @param data the code
     */
    public void setRequiredData(int data) {
        // The code is only stored.
        requiredData = data;
    }

    /**
     * Sets the reaction.
     * @param rxn the reaction
     * @throws ReactionException if it has no reactant or no product
     */
    public void setReaction(RxnMolecule rxn) throws ReactionException {
        setReaction(rxn, false, false, false);
    }

    /**
     * Sets the reaction.
     * @param mol the reaction
     * @param b1 not used by the data prepared here
     * @param b2 not used by the data prepared here
     * @param b3 not used by the data prepared here
     * @throws ReactionException if it is no reaction, or has no reactant or no product
     */
    public void setReaction(Molecule mol, boolean b1, boolean b2, boolean b3) throws ReactionException {
        if (!(mol instanceof RxnMolecule)) {
            throw new ReactionException("Not a reaction");
        }
        RxnMolecule r = (RxnMolecule) mol;
        // The three flags are ignored, and the reaction is kept only after both counts are
        // checked.
        if (r.getReactantCount() == 0 || r.getProductCount() == 0) {
            throw new ReactionException("A reaction needs reactants and products");
        }
        rxn = r;
    }

    /** @return the reaction */
    public RxnMolecule getReaction() {
        return rxn;
    }

    /**
     * Gets the bonds between mapped atoms that the reaction breaks, forms or changes. Each row is
     * {reactant bond, map of one end, map of the other end, product bond}, the bonds as indexes
     * in the reaction, -1 for a bond missing on that side.
     * @param unmapped not used: bonds of unmapped atoms are never listed
     * @return the rows
     */
    public int[][] getChangingBondData(boolean unmapped) {
        // Atoms are compared by identity, so equal but separate atom objects are not mixed up.
        Map<MolAtom, Boolean> reactantAtom = new IdentityHashMap<MolAtom, Boolean>();
        for (int i = 0; i < rxn.getReactantCount(); i++) {
            Molecule m = rxn.getReactant(i);
            for (int k = 0; k < m.getAtomCount(); k++) {
                reactantAtom.put(m.getAtom(k), Boolean.TRUE);
            }
        }
        Map<Long, Integer> productBonds = new java.util.HashMap<Long, Integer>();
        Map<Long, Integer> reactantBonds = new java.util.HashMap<Long, Integer>();
        for (int b = 0; b < rxn.getBondCount(); b++) {
            MolBond bond = rxn.getBond(b);
            int m1 = bond.getAtom1().getAtomMap();
            int m2 = bond.getAtom2().getAtomMap();
            // A bond with an unmapped end is never listed.
            if (m1 == 0 || m2 == 0) {
                continue;
            }
            // The key does not depend on the order of the ends: maps 3 and 12 give 300012. Keys
            // stay apart only while maps are below 100000.
            long key = Math.min(m1, m2) * 100000L + Math.max(m1, m2);
            // The side is decided by the first atom alone. A bond whose first atom is in no
            // reactant counts as a product bond.
            if (reactantAtom.containsKey(bond.getAtom1())) {
                // When two bonds on one side join the same pair of maps, the later one is kept.
                reactantBonds.put(key, b);
            } else {
                productBonds.put(key, b);
            }
        }
        List<int[]> rows = new ArrayList<int[]>();
        // Rows follow hash map order, not bond order.
        for (Map.Entry<Long, Integer> e : reactantBonds.entrySet()) {
            Integer pb = productBonds.get(e.getKey());
            int m1 = (int) (e.getKey() / 100000L);
            int m2 = (int) (e.getKey() % 100000L);
            if (pb == null) {
                // The bond is broken: it has no product bond.
                rows.add(new int[] {e.getValue(), m1, m2, -1});
            } else if (rxn.getBond(e.getValue()).getType() != rxn.getBond(pb).getType()) {
                rows.add(new int[] {e.getValue(), m1, m2, pb});
            }
        }
        for (Map.Entry<Long, Integer> e : productBonds.entrySet()) {
            if (!reactantBonds.containsKey(e.getKey())) {
                // The bond is formed: it has no reactant bond.
                rows.add(new int[] {-1, (int) (e.getKey() / 100000L), (int) (e.getKey() % 100000L), e.getValue()});
            }
        }
        return rows.toArray(new int[rows.size()][]);
    }
}
