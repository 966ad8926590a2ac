package beldetia.marvin.modelling.linalg.internals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The internal coordinates of a molecule over one shared array of its Cartesian coordinates
 * (x, y, z per atom): bond lengths, and, as enabled, bond angles (or their cosines), dihedral
 * angles and out-of-plane angles, each kept under a key of its type and atoms.
 */
public class InternalCoordinateSystem {

    private final Molecule mol;
    private double[] coords;
    private final List<InternalCoordinate> internals = new ArrayList<InternalCoordinate>();
    private final HashMap<String, InternalCoordinate> byKey = new HashMap<String, InternalCoordinate>();
    private boolean bondAngleEnabled = false;
    private boolean cosAngleEnabled = false;
    private boolean dihedralEnabled = false;
    private boolean outOfPlaneEnabled = false;

    /**
     * @param mol the molecule; its atom coordinates are copied into the shared array
     */
    public InternalCoordinateSystem(Molecule mol) {
        this.mol = mol;
        // Atom i occupies entries 3i, 3i+1 and 3i+2.
        coords = new double[mol.getAtomCount() * 3];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            coords[3 * i] = a.getX();
            coords[3 * i + 1] = a.getY();
            coords[3 * i + 2] = a.getZ();
        }
    }

    public void setBondAngleEnabled(boolean on) {
        bondAngleEnabled = on;
    }

    public void setCosAngleEnabled(boolean on) {
        cosAngleEnabled = on;
    }

    public void setDihedralEnabled(boolean on) {
        dihedralEnabled = on;
    }

    public void setOutOfPlaneEnabled(boolean on) {
        outOfPlaneEnabled = on;
    }

    /** @return the shared Cartesian coordinates that every internal coordinate reads */
    public double[] getCartesianCoordinates() {
        // Returns the live array; writing to it changes what every internal coordinate reads.
        return coords;
    }

    /** Makes every internal coordinate read the given Cartesian coordinates. */
    public void setCartesianCoordinates(double[] c) {
        // Stored without copying. Coordinates built later by run() also get this array, since run
        // reads the field.
        coords = c;
        for (InternalCoordinate ic : internals) {
            ic.setCartesianCoordinates(c);
        }
    }

    /**
     * Builds the internal coordinates from the bonds: every bond length; every angle i-j-k of
     * two bonds at j (a cosine angle instead where only cosines are enabled); every dihedral
     * i-j-k-l around a bond j-k whose ends are not the same atom; and for every atom with three
     * neighbours the three out-of-plane angles.
     */
    public void run() {
        int n = mol.getAtomCount();
        // ctab[i] lists the indices of atom i's neighbours in the atom's bond order.
        int[][] ctab = new int[n][];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            ctab[i] = new int[a.getBondCount()];
            for (int k = 0; k < ctab[i].length; k++) {
                ctab[i][k] = mol.indexOf(a.getBond(k).getOtherAtom(a));
            }
        }
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            addInternalCoordinate(new Internals.InternalBondLength(coords,
                    new int[] {mol.indexOf(bond.getAtom1()), mol.indexOf(bond.getAtom2())}));
        }
        if (bondAngleEnabled || cosAngleEnabled) {
            for (int j = 0; j < n; j++) {
                for (int x = 0; x < ctab[j].length; x++) {
                    // y > x takes each pair of neighbours once per centre atom j, which is always
                    // the middle index.
                    for (int y = x + 1; y < ctab[j].length; y++) {
                        int[] ind = {ctab[j][x], j, ctab[j][y]};
                        // When both switches are on, plain bond angles are built and cosine angles
                        // are not.
                        addInternalCoordinate(bondAngleEnabled
                                ? new Internals.InternalBondAngle(coords, ind)
                                : new Internals.InternalCosAngle(coords, ind));
                    }
                }
            }
        }
        if (dihedralEnabled) {
            for (int b = 0; b < mol.getBondCount(); b++) {
                // Each bond is walked in one direction only, so a dihedral and its reverse are not
                // both built.
                int j = mol.indexOf(mol.getBond(b).getAtom1());
                int k = mol.indexOf(mol.getBond(b).getAtom2());
                for (int i : ctab[j]) {
                    for (int l : ctab[k]) {
                        // i != k and l != j stop the path from turning back across the bond; i !=
                        // l drops paths closed by a three-membered ring.
                        if (i != k && l != j && i != l) {
                            addInternalCoordinate(new Internals.InternalDihedralAngle(coords,
                                    new int[] {i, j, k, l}));
                        }
                    }
                }
            }
        }
        if (outOfPlaneEnabled) {
            for (int j = 0; j < n; j++) {
                // Only atoms with exactly three neighbours get out-of-plane angles.
                if (ctab[j].length == 3) {
                    int[] nb = ctab[j];
                    for (int x = 0; x < 3; x++) {
                        // Indices are neighbour, centre, neighbour, and then the atom taken as out
                        // of plane; each neighbour takes the last place once.
                        addInternalCoordinate(new Internals.InternalOutOfPlaneAngle(coords,
                                new int[] {nb[(x + 1) % 3], j, nb[(x + 2) % 3], nb[x]}));
                    }
                }
            }
        }
    }

    /** Adds the coordinate; one with the same key replaces the earlier one in the key map. */
    public void addInternalCoordinate(InternalCoordinate ic) {
        // The list keeps both of two same-keyed coordinates; the map keeps only the last one.
        internals.add(ic);
        byKey.put(getKeyForInternalCoordinate(ic), ic);
    }

    /** Puts the new coordinate in the place of the old one. */
    public void replaceInternalCoordinate(InternalCoordinate old, InternalCoordinate ic) {
        // When old is not in the list, the new coordinate is appended instead.
        int i = internals.indexOf(old);
        if (i >= 0) {
            internals.set(i, ic);
        } else {
            internals.add(ic);
        }
        // Removing the old key before putting the new one keeps the entry when both keys are
        // equal.
        byKey.remove(getKeyForInternalCoordinate(old));
        byKey.put(getKeyForInternalCoordinate(ic), ic);
    }

    /** @return the coordinates by their keys */
    public HashMap<String, InternalCoordinate> getInternalCoordinateHashMap() {
        // Returns the live map, not a copy.
        return byKey;
    }

    /** @return the coordinates of the given type, in the order they were added */
    public InternalCoordinate[] getInternalsForType(int type) {
        List<InternalCoordinate> r = new ArrayList<InternalCoordinate>();
        for (InternalCoordinate ic : internals) {
            if (ic.getType() == type) {
                r.add(ic);
            }
        }
        return r.toArray(new InternalCoordinate[r.size()]);
    }

    /** @return every coordinate, in the order they were added */
    public InternalCoordinate[] getInternalCoordinates() {
        return internals.toArray(new InternalCoordinate[internals.size()]);
    }

    /**
     * @return the type and the atoms of the coordinate, the atoms read in the direction that
     *         puts the smaller end first (out-of-plane angles as they are)
     */
    public static String getKeyForInternalCoordinate(InternalCoordinate ic) {
        int[] ind = ic.getAtomIndeces();
        // Reversal gives i-j-k and k-j-i the same key, e.g. a bond angle on atoms {7, 2, 3} gives
        // its type followed by " 3 2 7". Equal ends are not reversed. Out-of-plane keys keep their
        // order because their last index has a role of its own.
        boolean reverse = ic.getType() != Internals.INTERNALTYPE_OUTOFPLANE && ind[0] > ind[ind.length - 1];
        StringBuffer sb = new StringBuffer().append(ic.getType());
        for (int i = 0; i < ind.length; i++) {
            sb.append(' ').append(ind[reverse ? ind.length - 1 - i : i]);
        }
        return sb.toString();
    }

    public String toString() {
        return "InternalCoordinateSystem of " + internals.size() + " coordinates";
    }
}
