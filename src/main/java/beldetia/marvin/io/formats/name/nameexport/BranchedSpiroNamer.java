/*
 * Names spiro ring assemblies in which one ring system is joined to at least three others through
 * spiro atoms. create searches for such a centre and returns null if there is none.
 * computePartNames names the centre and each neighbour, keeps the neighbours sorted in components,
 * and inserts the centre after the leading run of identically named components. The prime and
 * locant methods use that centre position to tell on which side of the centre a component lies.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

public class BranchedSpiroNamer extends GeneralSpiroNamer {

    int center;
    private int centerLocation = -1;

    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule mol) {
        int c = findCenter(0, tree.ringSystems, new boolean[tree.ringSystems.length]);
        if (c != -1) {
            return new BranchedSpiroNamer(tree, mol, c);
        }

        return null;
    }

    /**
     * Depth-first search from ring system n over spiro connections, marking each visited system;
     * returns the first system with three or more connections, or -1.
     */
    static int findCenter(int n, RingSystem[] ringSystems, boolean[] marked) {
        marked[n] = true;
        IntVector connections = ringSystems[n].connections;
        if (connections.size() >= 3) {
            return n;
        }
        for (int i = 0; i < connections.size(); i++) {
            if (!marked[connections.get(i)]) {
                // Each unmarked neighbour is followed until a centre is found.
                int found = findCenter(connections.get(i), ringSystems, marked);
                if (found != -1) {
                    return found;
                }
            }
        }
        return -1;
    }

    BranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule mol, int center) {
        super(tree, mol);
        this.center = center;
    }

    protected void computePartNames() {
        getAllNames();
    }

    private void getAllNames() {
        RingSystem ringSystem = tree.ringSystems[center];
        // Each neighbour's component index is taken while only neighbours are in components,
        // before the centre is inserted.
        NameComponent c = nameRingSystem(center, ringSystem);
        IntVector connections = ringSystem.connections;
        for (int i = 0; i < connections.size(); i++) {
            int ani = connections.get(i);
            int spiroAtom = ringSystem.spiroAtoms.get(i);
            int rn = numbering[spiroAtom];
            NameComponent cc = nameRingSystem(ani, tree.ringSystems[ani]);
            int srn = numbering[spiroAtom];
            cc.addSpiroAtom(spiroAtom);
            insertSorted(cc);
            c.addSpiroAtom(spiroAtom, components.indexOf(cc));
        }

        c.getNumbering(true);
        findCenterLocation();
        components.add(centerLocation, c);
    }

    /**
     * Example: names A, A, B put the centre at index 2; if every component shares component 0's
     * name, it goes to index 0.
     */
    private void findCenterLocation() {
        int index = 0;
        String name = component(0).getFullName(true);
        while (component(index + 1).getFullName(true).equals(name)) {
            if (++index == components.size() - 1) {
                centerLocation = 0;
                return;
            }
        }
        centerLocation = index + 1;
    }

    @Override
    protected String getFirstPrime(int index, String p) {
        // Components before the centre keep their own primes; from the centre on, the primes for
        // centerLocation are used, and getSecondPrime below mirrors this.
        return index < centerLocation ? p : Util.primes(centerLocation);
    }

    @Override
    protected String getSecondPrime(int index, String p) {
        return index < centerLocation ? Util.primes(centerLocation) : p;
    }

    NameComponent getCenter() {
        return (NameComponent) components.get(centerLocation);
    }

    int getFirstSpiroLocant(int i, IntVector atoms, int[] r) {
        NameComponent center = getCenter();
        return i < centerLocation ? r[atoms.get(0)]
                : center.getNumbering()[center.localSpiroAtoms.get(i)];
    }

    /**
     * Because the centre itself sits at centerLocation, a component i at or before it pairs with
     * the centre's spiro atom i - 1.
     */
    int getSecondSpiroLocant(int i, IntVector atoms, int[] r) {
        NameComponent center = getCenter();
        return i <= centerLocation ? center.getNumbering()[
                center.localSpiroAtoms.get(i - 1)]
                : r[atoms.get(0)];
    }
}
