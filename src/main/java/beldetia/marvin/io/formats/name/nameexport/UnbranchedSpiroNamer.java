/*
 * Names spiro compounds whose ring systems form an unbranched chain. computePartNames finds an end
 * of the chain, walks to the other end, and builds one name component per ring system holding its
 * spiro atoms. sortChain then picks the direction: first by comparing components from both ends,
 * then by spiro locants, then by heteroatoms. A full tie is settled in computeName by comparing
 * the two numberings. computeName writes spirobi/spiroter/dispiroter names when every component is
 * the same, and passes all other cases to the superclass.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

class UnbranchedSpiroNamer extends GeneralSpiroNamer {

	/**
	 * Set by sortChain only when component comparison, locants and heteroatoms all tie in both
	 * directions; computeName then calls chooseDirection.
	 */
	private boolean mustTryBothDirections = false;
	
	UnbranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(tree, m);
    }

    
    @Override
    void computePartNames() {
        // Starts from ring system 0, follows connections to an end of the chain, and names the
        // systems from that end.
        int start = findTerminal(
                0,
                tree.ringSystems,
                new boolean[tree.ringSystems.length]);
        getAllNames(start, new boolean[tree.ringSystems.length], -1);
        sortChain();
    }


    /**
     * A system with exactly one connection is an end. The search otherwise moves to the first
     * unvisited connected system; for a chain 1-0-2 it goes from 0 to 1 and returns 1. It throws
     * when no end is reached, which includes a lone system with no connections.
     */
    private int findTerminal(int root, RingSystem[] rings, boolean[] visited) {
        visited[root] = true;
        IntVector v = rings[root].connections;
        if (v.size() == 1)
            return root;
        for (int i = 0; i < v.size(); ++i) {
            if (!visited[v.get(i)])
                return findTerminal(v.get(i), rings, visited);
        }

        throw new IUPACNamer.Failure("Impossible, there must be a terminal ring system");
    }

    /**
     * Each component gets the spiro atom shared with the previous system first, then the one
     * shared with the next system. The break follows only the first unvisited connection, so the
     * end components hold one spiro atom and the inner ones hold two.
     */
    private void getAllNames(int root, boolean[] visited, int rootSpiroAtom) {
        visited[root] = true;
        RingSystem ring = tree.ringSystems[root];
        NameComponent component = nameRingSystem(root, ring);
        if (rootSpiroAtom != -1)
            component.addSpiroAtom(rootSpiroAtom);
        components.add(component);
        IntVector v = ring.connections;
        for (int i = 0; i < v.size(); ++i) {
            int ni = v.get(i);
            if (!visited[ni]) {
                int spiroAtom = ring.spiroAtoms.get(i);
                component.addSpiroAtom(spiroAtom);
                getAllNames(ni, visited, spiroAtom);
                break;
            }
        }
    }

    /**
     * mustReverse gives -1 to keep the order and 1 to reverse it. On a tie, heteroatoms are listed
     * under both numberings, and the list for the reversed order is compared with the list for the
     * original one: a positive result reverses back to the original order, a negative one keeps
     * the reversed order.
     */
    private void sortChain() {
        int dif = mustReverse();
        if (dif < 0) { return; }
        if (dif > 0) { reverse(); return; }

        /* check heteroatoms */
        computeNumbering();
        HeteroAnalyser.HeteroAtom[] ha = HeteroAnalyser.findHeteroAtoms(
                originalMolecule, numbering, primes);
        reverse();
        computeNumbering();
        HeteroAnalyser.HeteroAtom[] rha = HeteroAnalyser.findHeteroAtoms(
                originalMolecule, numbering, primes);
        dif = HeteroAnalyser.compareHeteroAtoms(rha, ha);

        if (dif > 0)
            reverse();
        else if (dif == 0) mustTryBothDirections = true;
    }

    /**
     * Component k moves to position size-1-k, so every prime reference is remapped the same way
     * (with 3 components, 0 becomes 2); -1 means no component. Each spiro atom list is also
     * reversed so its incoming and outgoing atoms swap.
     */
    private void reverse() {
        Collections.reverse(components);
        for (NameComponent component : (ArrayList<NameComponent>) components) {
            component.localSpiroAtoms.reverse();
        }
        for (int i = 0; i < primes.length; ++i) {
            if (primes[i] != -1)
                primes[i] = components.size() - primes[i] - 1;
        }
    }


    /**
     * First compares components in pairs from both ends inward; if the front component compares
     * greater, the chain is reversed. If all pairs are equal, the outer spiro locants of each pair
     * are compared, and the lower locant belongs at the front. An ambiguous locant (-1) counts as
     * the lowest.
     */
    private int mustReverse() {
        int len = components.size();
        for (int i = 0; i < len / 2; ++i) {
            int dif = ((NameComponent) components.get(i))
                    .compareTo((NameComponent) components.get(len - 1 - i));
            if (dif > 0) return 1;
            if (dif < 0) return -1;
        }
        for (int i = 0; i < (len + 1) / 2; ++i) {
            NameComponent front = (NameComponent) components.get(i);
            NameComponent back = (NameComponent) components.get(len - 1 - i);
            int fl1 = locant(front, 0);
            int bl1 = locant(back, back.localSpiroAtoms.size() - 1);
            if (fl1 < bl1) return -1;
            if (bl1 < fl1) return 1;
            int fl2 = locant(front, front.localSpiroAtoms.size() - 1);
            int bl2 = locant(back, 0);
            if (fl2 < bl2) return -1;
            if (bl2 < fl2) return 1;
        }
        return 0;
    }

    // Returns -1 if there is no local atom to locate
    int locant(NameComponent component, int pos) {
        if (pos >= component.localSpiroAtoms.size())
            return -1;
        int atom = component.localSpiroAtoms.get(pos);
        int[][][] results = component.results;
        int locant = results[0][1][atom];
        for (int i = 1; i < results.length; ++i) {
            if (results[i][1][atom] != locant)
                return -1; // We have alternative numberings
        }
        return locant;
    }

    @Override
    int getFirstSpiroLocant(int compos, IntVector localSpiroAtoms, int[] numbering) {
        return numbering[localSpiroAtoms.get(compos == 0 ? 0 : 1)];
    }

    @Override
    int getSecondSpiroLocant(int compos, IntVector localSpiroAtoms, int[] numbering) {
        return numbering[localSpiroAtoms.get(0)];
    }

    /**
     * True only for two or three components that all compare equal; with two, middle and back are
     * the same component.
     */
    private boolean spiroBiOrTer() {
        if (components.size() > 3) return false;
        // First ring
        NameComponent front = component(0);
        // Second ring
        NameComponent middle = component(1);
        // Last ring
        NameComponent back = component(components.size() - 1);
        if (front.compareTo(middle) != 0) return false;
        if (middle.compareTo(back) != 0) return false;
        return true;
    }

    /**
     * Compares the current numbering with the one for the reversed order, and goes back to the
     * original order when the comparison is negative. An exact tie is settled by a random choice.
     */
    private void chooseDirection() {
        int[] oldNumbering = numbering.clone();
        int[] oldPrimes = primes.clone();
        reverse();
        computeNumbering();
        int[] newNumbering = numbering;
        int[] newPrimes = primes;

        int cmp = modifiers.compare(oldNumbering, oldPrimes, newNumbering, newPrimes);
        if (cmp < 0 || (cmp == 0 && Util.randomBoolean())) {
            reverse();
            computeNumbering();
        }
    }

    // Names spirobi/spiroter compounds of identical components;
    // the superclass is used for all other cases
    @Override
    protected void computeName(StringBuffer name) {
        if (mustTryBothDirections) {
            chooseDirection();
        }
        final int len = components.size();
        if (!spiroBiOrTer()) {
            super.computeName(name);
            return;
        }

        // For two components, without MonoSpiroNamer, the loop writes locant x of the first
        // component with its prime and a comma, then locant y of the second followed by one
        // apostrophe and a dash. The apostrophes build up, so a third component gets two.
        modifiers.printPrefix(numbering, primes, name);
        HeteroAnalyser.nameHeteroAtoms(originalMolecule, numbering, primes, false, name);
        if (name.length() > 0) Util.appendDash(name);

        NameComponent component = null;
        int index = 0;
        String prime = "";
        // A mono-spiro namer writes one locant per component after the first and separates them
        // with commas; other namers use colons between components.
        boolean mono = this instanceof MonoSpiroNamer;
        for (Iterator i = components.iterator(); i.hasNext();) {
            component = (NameComponent) i.next();
            int[] numbering = component.getNumbering();
            if (index > 0) {
                prime += "'";
                name.append(getSecondSpiroLocant(index, component.localSpiroAtoms, numbering)).
                        append(prime).
                        append(i.hasNext() ? (mono ? ',' : ':') : '-');
            }

            if (i.hasNext() && (index == 0 || !mono)) {
                name.append(getFirstSpiroLocant(index, component.localSpiroAtoms, numbering))
                        .append(getFirstPrime(index, prime)).
                        append(',');
            }
            index++;
        }

        // Three components give spiroter when threeRingSpiroAtoms holds a single atom, and
        // dispiroter otherwise; two components give spirobi.
        if (len == 3) {

            if (tree.threeRingSpiroAtoms.size() == 1) {
                name.append("spiroter[");
            } else {
                name.append("dispiroter[");
            }
        } else {
            name.append("spirobi[");
        }
        // component is the last one left from the loop; since all components are equal, the prefix
        // from its numbering and the first component's name describe each repeated unit.
        component.part.namePrefix(component.getDescriptor(),
                component.getNumbering(), true, false, false, name);
        name.append(component(0).name).append(']');

        modifiers.printSuffix(numbering, primes, true, false, name);
    }

}
