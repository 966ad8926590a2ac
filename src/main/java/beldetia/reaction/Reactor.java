package beldetia.reaction;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies a mapped reaction to reactants. Each reactant of the reaction is found in the
 * reactant given for it; each product of the reaction is then built from its drawing, and the
 * parts of the given reactants that the reaction does not show are carried over to the product
 * atoms of the same atom map. A mapped stereo center whose reactant atom is marked to retain (2)
 * or invert (1) its configuration gets the configuration of the given reactant atom, kept or
 * inverted, as far as its neighbours are mapped on both sides.
 */
public class Reactor {

    private Reaction reaction;
    private Molecule[] reactants;

    /** @param reaction the reaction */
    public void setReaction(Reaction reaction) {
        this.reaction = reaction;
    }

    /** @param reactants the reactants, in the order of the reaction's reactants */
    public void setReactants(Molecule[] reactants) {
        this.reactants = reactants;
    }

    /**
     * Applies the reaction.
     * @return the products, in the order of the reaction's products
     * @throws ReactionException if the reactants don't fit the reaction
     */
    public Molecule[] react() throws ReactionException {
        RxnMolecule rxn = reaction.getReaction();
        // There must be exactly one given reactant for each reactant of the reaction.
        if (rxn == null || reactants == null || reactants.length != rxn.getReactantCount()) {
            throw new ReactionException("The reactants don't fit the reaction");
        }
        Map<Integer, MolAtom> byMap = new HashMap<Integer, MolAtom>();
        Map<Integer, Integer> stereoByMap = new HashMap<Integer, Integer>();
        Map<MolAtom, Boolean> matched = new IdentityHashMap<MolAtom, Boolean>();
        Map<MolAtom, Molecule> ownerOf = new IdentityHashMap<MolAtom, Molecule>();
        for (int i = 0; i < reactants.length; i++) {
            Molecule template = rxn.getReactant(i);
            Molecule real = reactants[i];
            SubstructureSearch search = new SubstructureSearch();
            search.setTarget(real);
            search.setQuery(template);
            // Only the first hit is used, and other matches are never tried.
            if (!search.findFirst()) {
                throw new ReactionException("Reactant " + (i + 1) + " does not fit the reaction");
            }
            int[] hit = search.getResult();
            for (int q = 0; q < hit.length; q++) {
                // A negative entry has no target atom and is skipped.
                if (hit[q] < 0) {
                    continue;
                }
                MolAtom ra = real.getAtom(hit[q]);
                // Matched atoms are the ones the product drawing stands for. Everything else in
                // the given reactants is carried over.
                matched.put(ra, Boolean.TRUE);
                int map = template.getAtom(q).getAtomMap();
                // Map 0 means unmapped. If a map occurs in two reactants, the later reactant's
                // atom is kept.
                if (map > 0) {
                    byMap.put(map, ra);
                    stereoByMap.put(map, template.getAtom(q).getReactionStereo());
                }
            }
            // Parity is read from the atom's own molecule, so every given atom's owner is
            // recorded.
            for (int k = 0; k < real.getAtomCount(); k++) {
                ownerOf.put(real.getAtom(k), real);
            }
        }
        Molecule[] products = new Molecule[rxn.getProductCount()];
        for (int p = 0; p < products.length; p++) {
            // The product is cloned so that the reaction itself is not changed.
            Molecule prod = rxn.getProduct(p).cloneMolecule();
            Map<Integer, MolAtom> prodByMap = new HashMap<Integer, MolAtom>();
            for (int k = 0; k < prod.getAtomCount(); k++) {
                int map = prod.getAtom(k).getAtomMap();
                if (map > 0) {
                    prodByMap.put(map, prod.getAtom(k));
                }
            }
            // Carry-over runs before the parity step, so the product neighbours seen there include
            // the copied atoms.
            carryOver(prod, prodByMap, byMap, matched);
            for (Map.Entry<Integer, MolAtom> e : prodByMap.entrySet()) {
                Integer flag = stereoByMap.get(e.getKey());
                MolAtom ra = byMap.get(e.getKey());
                // Only the invert (1) and retain (2) flags move a configuration.
                if (ra != null && flag != null && (flag == 1 || flag == 2)) {
                    transferParity(ownerOf.get(ra), ra, prod, e.getValue(), flag == 1);
                }
            }
            products[p] = prod;
        }
        return products;
    }

    /** Copies the unmatched parts of the reactants bonded to mapped atoms into a product. */
    private static void carryOver(Molecule prod, Map<Integer, MolAtom> prodByMap,
            Map<Integer, MolAtom> byMap, Map<MolAtom, Boolean> matched) {
        Map<MolAtom, MolAtom> copyOf = new IdentityHashMap<MolAtom, MolAtom>();
        for (Map.Entry<Integer, MolAtom> e : byMap.entrySet()) {
            MolAtom pa = prodByMap.get(e.getKey());
            if (pa == null) {
                continue;
            }
            MolAtom ra = e.getValue();
            for (int b = 0; b < ra.getBondCount(); b++) {
                MolAtom x = ra.getLigand(b);
                // Matched neighbours are already drawn in the product.
                if (matched.containsKey(x)) {
                    continue;
                }
                // The copies are shared over all mapped atoms, so a part bonded to two mapped
                // atoms is copied once and bonded to both.
                if (!copyOf.containsKey(x)) {
                    copyPart(prod, x, matched, copyOf);
                }
                // The new bond takes the flags of the reactant bond.
                MolBond nb = new MolBond(pa, copyOf.get(x), ra.getBond(b).getFlags());
                prod.add(nb);
                // the new bond takes the place of hydrogens of the drawn product atom
                pa.setImplicitHcount(Math.max(0, pa.getImplicitHcount() - Math.max(1, nb.getType())));
            }
        }
    }

    /** Copies the unmatched atoms reached from x, with the bonds between them. */
    private static void copyPart(Molecule prod, MolAtom x, Map<MolAtom, Boolean> matched,
            Map<MolAtom, MolAtom> copyOf) {
        Deque<MolAtom> todo = new ArrayDeque<MolAtom>();
        List<MolAtom> part = new ArrayList<MolAtom>();
        todo.add(x);
        // A null copy marks an atom as queued, so it is not queued twice before it is cloned.
        copyOf.put(x, null);
        while (!todo.isEmpty()) {
            MolAtom a = todo.poll();
            MolAtom c = (MolAtom) a.clone();
            copyOf.put(a, c);
            prod.add(c);
            part.add(a);
            for (int b = 0; b < a.getBondCount(); b++) {
                MolAtom n = a.getLigand(b);
                // The search stops at matched atoms, so only the part outside the matched atoms is
                // copied.
                if (!matched.containsKey(n) && !copyOf.containsKey(n)) {
                    copyOf.put(n, null);
                    todo.add(n);
                }
            }
        }
        for (MolAtom a : part) {
            for (int b = 0; b < a.getBondCount(); b++) {
                MolBond bond = a.getBond(b);
                MolAtom n = bond.getOtherAtom(a);
                // Each bond inside the part is added once, from its first atom. Bonds to matched
                // atoms are added by carryOver.
                if (bond.getAtom1() == a && copyOf.get(n) != null) {
                    prod.add(new MolBond(copyOf.get(a), copyOf.get(n), bond.getFlags()));
                }
            }
        }
    }

    /**
     * Gives a product atom the parity of its reactant atom, inverted if asked, when both have the
     * same mapped neighbours.
     */
    private static void transferParity(Molecule real, MolAtom ra, Molecule prod, MolAtom pa,
            boolean invert) {
        // Only the low two bits are read, and only parity 1 or 2 is moved.
        int parity = real.getParity(real.indexOf(ra)) & 3;
        if (parity != 1 && parity != 2) {
            return;
        }
        List<Integer> rn = neighbourMaps(real, ra);
        List<Integer> pn = neighbourMaps(prod, pa);
        // Both atoms must have the same mapped neighbours, no more and no fewer.
        if (rn == null || pn == null || rn.size() != pn.size()
                || !new java.util.HashSet<Integer>(rn).equals(new java.util.HashSet<Integer>(pn))) {
            return;
        }
        // parity of the permutation that turns the reactant order into the product order
        int swaps = 0;
        List<Integer> order = new ArrayList<Integer>(rn);
        for (int i = 0; i < order.size(); i++) {
            // Each swap brings the product's neighbour into place. For reactant [5, 7, 9] and
            // product [7, 5, 9] there is one swap, so the parity flips.
            int j = order.indexOf(pn.get(i));
            if (j != i) {
                Collections.swap(order, i, j);
                swaps++;
            }
        }
        // An odd permutation and an inversion cancel each other out. 3 - parity turns 1 into 2 and
        // 2 into 1.
        boolean flip = (swaps % 2 == 1) != invert;
        prod.setParity(prod.indexOf(pa), flip ? 3 - parity : parity);
    }

    /** The maps of the neighbours in index order, null if one of them is not mapped. */
    private static List<Integer> neighbourMaps(Molecule mol, MolAtom a) {
        List<int[]> list = new ArrayList<int[]>();
        for (int b = 0; b < a.getBondCount(); b++) {
            MolAtom n = a.getLigand(b);
            // One unmapped neighbour keeps the configuration from being moved.
            if (n.getAtomMap() == 0) {
                return null;
            }
            list.add(new int[] {mol.indexOf(n), n.getAtomMap()});
        }
        // Neighbours are ordered by atom index in their own molecule, the order the parity refers
        // to.
        list.sort((x, y) -> Integer.compare(x[0], y[0]));
        List<Integer> maps = new ArrayList<Integer>();
        for (int[] e : list) {
            maps.add(e[1]);
        }
        return maps;
    }
}
