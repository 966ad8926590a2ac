/*
 * Turns a molecule into a pharmacophore, a copy with lone-pair pseudo atoms placed on acceptor N
 * and O atoms, with only Dreiding type-1 hydrogens kept, plus one feature bitmask per atom. A
 * molecule that already carries a PHColors property is used as it is, and its colours are parsed
 * from that property. The private add...LonePairCrd helpers place each lone pair from its
 * neighbours' geometry, lpLength from its parent atom. The static is... tests and typeLabel read
 * the bit flags back.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Pharmacophore3D {

    private Molecule pharmacophore;
    /**
     * Each flag is a distinct power of two, so one colour can combine several with | and the is...
     * tests check a single bit.
     */
    public static int DONR = 1;
    public static int ACCP = 4;
    public static int AROMATIC_ATOM = 8;
    public static int HYDR = 16;
    public static int POS = 32;
    public static int NEG = 64;
    public static int LP = 128;
    public static int H = 256;
    public static int AROMATIC_RINGCENTER = 512;
    public static int ALIPHATIC_RINGCENTER = 1024;
    public static int SHAPE = 2048;
    /**
     * Distance of every placed lone pair from its parent atom; the 30-degree helpers split it into
     * 0.5 and about 0.866 of this length along two perpendicular unit vectors, which keeps the
     * total at 1.8.
     */
    private static double lpLength = 1.8;
    /**
     * Holds either the values parsed from PHColors or one computed bitmask per pharmacophore atom,
     * in atom index order.
     */
    private int[] colors;
    private double H_LENGTH = 1.1;

    public Pharmacophore3D() {
    }

    public Pharmacophore3D(Molecule molecule) throws AlignmentException {
        // The stored value is the colour values joined by underscores; for example "16_5_8" gives
        // colors {16, 5, 8}, and the molecule object itself becomes the pharmacophore.
        String colorLabel = molecule.getProperty("PHColors");
        if (colorLabel != null) {
            pharmacophore = molecule;
            String[] colorLevels = colorLabel.split("_");
            colors = new int[colorLevels.length];
            for (int i = 0; i < colorLevels.length; i++) {
                colors[i] = Integer.parseInt(colorLevels[i]);
            }
        } else {

            Dreiding dreiding = new Dreiding();
            dreiding.setAromatize(false);
            // All edits go to a clone of the input molecule; the input's Dreiding typing is done
            // with aromatisation switched off.
            Molecule pharma = molecule.cloneMolecule();
            try {
                // A failure of the gradient optimisation during hydrogen placement is rethrown as
                // AlignmentException.
                MolGeom.addHydrogens3D(pharma);
            } catch (GradientOptimization.GradientOptimizationException ex) {
                throw new AlignmentException(ex);
            }
            // atom number 130 marks lone pair pseudo atoms
            int aix = 0;
            // aix advances only when nothing was removed, because removeAtom shifts the later
            // atoms down into the current index.
            while (aix < pharma.getAtomCount()) {
                if (pharma.getAtom(aix).getAtno() == MolAtom.LONE_PAIR) {
                    pharma.removeAtom(aix);
                } else {
                    aix++;
                }
            }
            dreiding.calculateAtomTypes(pharma);
            // New lone pairs are appended to this clone while atom i, pat and the Dreiding types
            // all refer to pharma, so the loop relies on both molecules keeping the same order for
            // the original atoms.
            pharmacophore = pharma.cloneMolecule();
            // This table is taken before any lone pair exists, so pat lists only real neighbours,
            // and the loop bound below never visits the added pseudo atoms.
            int[][] pat = pharma.getCtab();
            // add pseudoatoms to the acceptors
            for (int i = 0; i < pharma.getAtomCount(); i++) {
                int addableLPCount = dreiding.addableLonePairCountOnOxNi(i);
                if (addableLPCount > 0) {
                    // Each lone pair is bonded to atom i first, and it gets coordinates only if
                    // one of the branches below matches its Dreiding type and lone-pair count.
                    MolAtom[] lps = new MolAtom[addableLPCount];
                    for (int j = 0; j < addableLPCount; j++) {
                        lps[j] = new MolAtom(MolAtom.LONE_PAIR);
                        pharmacophore.add(lps[j]);
                        MolBond acc2lpb = new MolBond(pharmacophore.getAtom(i), lps[j]);
                        pharmacophore.add(acc2lpb);
                    }
                    // sp2 (carbonyl) oxygen
                    if (addableLPCount == 2 && dreiding.getDreidingAtomTypeID(i) == 15) {
                        int neighbourIndex = -1;
                        int carbonIndex = -1;
                        boolean neighbourFound = false;
                        // The oxygen's first neighbour is taken as the carbon, and the check below
                        // throws only when that neighbour is a carbon without exactly three
                        // neighbours.
                        carbonIndex = pat[i][0];
                        if (pat[carbonIndex].length != 3 && pharma.getAtom(carbonIndex).getAtno() == 6) {
                            throw new UnsupportedOperationException("carbonyl carbons should have 3 neighboring bond.");
                        }
                        // Finds the carbon's first neighbour other than the oxygen; if the carbon
                        // is bonded only to this oxygen, none is found and an exception is thrown.
                        for (int j = 0; j < pat[carbonIndex].length && !neighbourFound; j++) {
                            neighbourIndex = pat[carbonIndex][j];
                            if (neighbourIndex != i) {
                                neighbourFound = true;
                            }
                        }
                        if (!neighbourFound) {
                            throw new UnsupportedOperationException("sp2 oxigen neighbour mismatch is this carbon monoxide?");
                        }
                        // Passing that third atom fixes the plane in which the two lone pairs are
                        // placed.
                        addCarboxiylLonePairCrd(carbonIndex, i, neighbourIndex, lps[0], lps[1]);
                    }
                    // OH oxygen
                    if ((addableLPCount == 2) && dreiding.getDreidingAtomTypeID(i) == 13) {
                        if (pat[i].length != 2) {
                            throw new UnsupportedOperationException("OH oxigens should have two neighbours.");
                        }
                        // Two lone pairs are placed on the oxygen and spread out of the plane of
                        // its two neighbours.
                        addOHLonePairCrd(pharmacophore.getAtom(i), pharmacophore.getAtom(pat[i][0]), pharmacophore.getAtom(pat[i][1]), lps[0], lps[1]);
                    }
                    // ring heteroatoms (N, O)
                    if ((addableLPCount == 1) && (dreiding.getDreidingAtomTypeID(i) == 14 || dreiding.getDreidingAtomTypeID(i) == 10)) {
                        if (pat[i].length != 2) {
                            throw new UnsupportedOperationException("Heteroatoms (N,O) should have two neighbours in the ring.");
                        }
                        // One lone pair is placed in the plane of the two ring neighbours,
                        // pointing away from both.
                        addArLonePairCrd(pharmacophore.getAtom(i), pharmacophore.getAtom(pat[i][0]), pharmacophore.getAtom(pat[i][1]), lps[0]);
                    }
                    // amine nitrogen
                    if ((addableLPCount == 1) && dreiding.getDreidingAtomTypeID(i) == 9) {
                        if (pat[i].length != 3) {
                            throw new UnsupportedOperationException("Amines should have 3 neighbours.");
                        }
                        // One lone pair is placed opposite the sum of the three bond directions,
                        // on the side away from all neighbours.
                        addAmineLonePairCrd(pharmacophore.getAtom(i), pharmacophore.getAtom(pat[i][0]), pharmacophore.getAtom(pat[i][1]), pharmacophore.getAtom(pat[i][2]), lps[0]);
                    }
                    // imine (methylidene amine) nitrogen
                    if ((addableLPCount == 1) && dreiding.getDreidingAtomTypeID(i) == 11) {
                        if (pat[i].length != 2) {
                            throw new UnsupportedOperationException("The N in methylidene amin like substructures should have 2 neighbours.");
                        }
                        // The imine lone pair is built in the same way as the ring case, opposite
                        // the bisector of the two bonds.
                        addMethilideneLonePairCrd(pharmacophore.getAtom(i), pharmacophore.getAtom(pat[i][0]), pharmacophore.getAtom(pat[i][1]), lps[0]);
                    }
                    // cyanide nitrogen
                    if ((addableLPCount == 1) && dreiding.getDreidingAtomTypeID(i) == 12) {
                        if (pat[i].length != 1) {
                            throw new UnsupportedOperationException("The N in cyanide should have 1 neighbour.");
                        }
                        // The cyanide lone pair continues the C-N axis beyond the nitrogen.
                        addCyanideLonePairCrd(pharmacophore.getAtom(i), pharmacophore.getAtom(pat[i][0]), lps[0]);
                    }
                }
            }
            //remove hydrogens without hetero neighbour
            for (int i = pharmacophore.getAtomCount() - 1; i >= 0; i--) {
                if (pharmacophore.getAtom(i).getAtno() == 1) {
                    if (dreiding.getDreidingAtomTypeID(i) != 1) {
                        pharmacophore.removeAtom(i);
                    }
                }
            }

            // The connection table and Dreiding types are recomputed on the trimmed molecule, so
            // the indices in the colour loop match its final atom list.
            pat = pharmacophore.getCtab();
            dreiding.calculateAtomTypes(pharmacophore);
            colors = new int[pharmacophore.getAtomCount()];
            // Bits come from the neighbours: a type-1 neighbour sets DONR, a lone-pair neighbour
            // sets ACCP and a bond of type 4 sets AROMATIC_ATOM. Then come the atom's own charge
            // sign, type 1 (H) and type 58 (LP). For example, an oxygen bonded to a type-1
            // hydrogen and two lone pairs gets 1|4 = 5, and an uncharged atom that gets no bit at
            // all is given HYDR = 16.
            for (int i = 0; i < colors.length; i++) {
                colors[i] = 0;
                for (int j = 0; j < pat[i].length; j++) {
                    if (dreiding.getDreidingAtomTypeID(pat[i][j]) == 1) {
                        colors[i] |= DONR;
                    }
                    if (pharmacophore.getAtom(pat[i][j]).getAtno() == MolAtom.LONE_PAIR) {
                        colors[i] |= ACCP;
                    }
                    if (pharmacophore.getBond(pharmacophore.getBondTable().getBondIndex(i, pat[i][j])).getType() == 4) {
                        colors[i] |= AROMATIC_ATOM;
                    }
                }
                int dreid = dreiding.getDreidingAtomTypeID(i);
                if (pharmacophore.getAtom(i).getCharge() > 0) {
                    colors[i] |= POS;
                }
                if (pharmacophore.getAtom(i).getCharge() < 0) {
                    colors[i] |= NEG;
                }

                if (dreid == 1) {
                    colors[i] |= H;
                }
                if (dreid == 58) {
                    colors[i] |= LP;
                }
                if (colors[i] == 0) {
                    colors[i] = HYDR;
                }
            }
            // Hydrogen positions are adjusted only after colouring, so moving them does not affect
            // the bitmasks.
            setHBondLength(pharmacophore, H_LENGTH);
        }
    }

    /**
     * Each hydrogen with at least one neighbour is moved along the line from its first neighbour
     * to distance l. For example, O at the origin and H at (0,0,1.0) with l = 1.1 gives H at
     * (0,0,1.1). Isolated hydrogens stay where they are, and the same molecule is returned.
     */
    private static Molecule setHBondLength(Molecule a, double l) {
        int[][] pat = a.getCtab();
        double[] atc = new double[3];
        double[] ngc = new double[3];
        for (int i = 0; i < a.getAtomCount(); i++) {
            MolAtom atom = a.getAtom(i);
            if (atom.getAtno() == 1) {
                atc[0] = atom.getX();
                atc[1] = atom.getY();
                atc[2] = atom.getZ();
                if (pat[i].length > 0) {
                    MolAtom neigh = a.getAtom(pat[i][0]);
                    ngc[0] = neigh.getX();
                    ngc[1] = neigh.getY();
                    ngc[2] = neigh.getZ();
                    MolGeom.minusVec(atc, ngc, atc);
                    MolGeom.mul(atc, l / MolGeom.getLength(atc));
                    MolGeom.plusVec(ngc, atc, atc);
                    atom.setXYZ(atc[0], atc[1], atc[2]);
                }
            }
        }
        return a;
    }

    /**
     * Tags are joined with ";" in the fixed order ARM, ACC, DON, NEG, POS, H, HYD, LP, but either
     * ring-centre bit replaces the whole label, aliphatic first. For example, 5 gives "ACC;DON",
     * 1032 gives "ALIPHRINGC" and 0 gives "". SHAPE has no tag.
     */
    public static String typeLabel(int typeNum) {
        String retVal = "";
        String sep = ";";
        if (isAromatic(typeNum)) {
            retVal += ("ARM");
        }
        if (isAcceptor(typeNum)) {
            if (!retVal.equals("")) {
                retVal += sep;
            }
            retVal += ("ACC");
        }
        if (isDonor(typeNum)) {
            if (!retVal.equals("")) {
                retVal += sep;
            }
            retVal += ("DON");
        }
        if (isNegative(typeNum)) {
            if (!retVal.equals("")) {
                retVal += sep;
            }
            retVal += ("NEG");
        }
        if (isPositive(typeNum)) {
            if (!retVal.equals("")) {
                retVal += sep;
            }
            retVal += ("POS");
        }
        if (isH(typeNum)) {
            if (!retVal.equals("")) {
                retVal += sep;
            }
            retVal += ("H");
        }
        if (isHydrophobic(typeNum)) {
            if (!retVal.equals("")) {
                retVal += sep;
            }
            retVal += ("HYD");
        }
        if (isLP(typeNum)) {
            if (!retVal.equals("")) {
                retVal += sep;
            }
            retVal += ("LP");
        }
        if (isAliphaticRC(typeNum)) {
            return "ALIPHRINGC";
        }
        if (isAromaticRC(typeNum)) {
            return "AROMRINGC";
        }
        return retVal.trim();
    }

    public Molecule getPharmacophore() {
        return pharmacophore;
    }

    /**
     * Returns a new array, so the helpers can overwrite their vectors without moving the atom.
     */
    private double[] getAtomCoords(MolAtom atom) {
        double[] retVal = new double[3];
        retVal[0] = atom.getX();
        retVal[1] = atom.getY();
        retVal[2] = atom.getZ();
        return retVal;
    }

    private void putAtomCoords(double[] atomCoordinates, MolAtom atom) {
        atom.setXYZ(atomCoordinates[0], atomCoordinates[1], atomCoordinates[2]);
    }

    /**
     * The unit vector from the neighbour to the centre, scaled by lpLength, is added to the
     * centre. For example, C at the origin and N at (1.16,0,0) put the lone pair at (2.96,0,0).
     */
    private void addCyanideLonePairCrd(MolAtom center, MolAtom neighbour1, MolAtom lonePair) {
        double[] centerCoords = getAtomCoords(center);
        double[] neighCoords = getAtomCoords(neighbour1);
        double[] helper = new double[3];
        MolGeom.minusVec(neighCoords, centerCoords, helper);
        V.normalize(helper);
        MolGeom.mul(helper, -1.0 * lpLength);
        MolGeom.plusVec(centerCoords, helper, helper);
        putAtomCoords(helper, lonePair);
    }

    /**
     * The two unit bond vectors are summed, normalised, and reversed to lpLength, so the lone pair
     * lies in the plane of the three atoms and bisects the outer angle.
     */
    private void addMethilideneLonePairCrd(MolAtom center, MolAtom neighbour1, MolAtom neighbour2, MolAtom lonePair) {
        double[] centerCoords = getAtomCoords(center);
        double[] neighCoords1 = getAtomCoords(neighbour1);
        double[] neighCoords2 = getAtomCoords(neighbour2);
        double[] helper1 = new double[3];
        double[] helper2 = new double[3];
        double[] helper3 = new double[3];
        MolGeom.minusVec(neighCoords1, centerCoords, helper1);
        MolGeom.minusVec(neighCoords2, centerCoords, helper2);
        V.normalize(helper1);
        V.normalize(helper2);
        MolGeom.plusVec(helper1, helper2, helper3);
        V.normalize(helper3);
        MolGeom.mul(helper3, -1.0 * lpLength);
        MolGeom.plusVec(centerCoords, helper3, helper3);
        putAtomCoords(helper3, lonePair);
    }

    /**
     * Summing the three unit bond vectors gives the direction toward the neighbours, and the
     * reversed, rescaled sum puts the lone pair on the opposite side.
     */
    private void addAmineLonePairCrd(MolAtom center, MolAtom neighbour1, MolAtom neighbour2, MolAtom neighbour3, MolAtom lonePair) {
        double[] centerCoords = getAtomCoords(center);
        double[] neighCoords1 = getAtomCoords(neighbour1);
        double[] neighCoords2 = getAtomCoords(neighbour2);
        double[] neighCoords3 = getAtomCoords(neighbour3);
        double[] helper1 = new double[3];
        double[] helper2 = new double[3];
        double[] helper3 = new double[3];
        double[] helper4 = new double[3];
        MolGeom.minusVec(neighCoords1, centerCoords, helper1);
        MolGeom.minusVec(neighCoords2, centerCoords, helper2);
        MolGeom.minusVec(neighCoords3, centerCoords, helper3);
        V.normalize(helper1);
        V.normalize(helper2);
        V.normalize(helper3);
        MolGeom.plusVec(helper1, helper2, helper4);
        MolGeom.plusVec(helper3, helper4, helper4);
        V.normalize(helper4);
        MolGeom.mul(helper4, -1.0 * lpLength);
        MolGeom.plusVec(centerCoords, helper4, helper4);
        putAtomCoords(helper4, lonePair);
    }

    /**
     * Despite the local names, neighCoords holds the centre atom, and both bond vectors start from
     * it. For example, a centre at the origin with neighbours along (1,0,0) and (-0.5,0.866,0)
     * puts the lone pair at about (-0.9,-1.56,0).
     */
    private void addArLonePairCrd(MolAtom center, MolAtom neighbour1, MolAtom neighbour2, MolAtom lonePair) {
        double[] centerCoords = getAtomCoords(neighbour2);
        double[] neighCoords = getAtomCoords(center);
        double[] in1 = getAtomCoords(neighbour1);
        double[] helper1 = new double[3];
        double[] helper2 = new double[3];
        double[] helper3 = new double[3];
        MolGeom.minusVec(in1, neighCoords, helper1);
        MolGeom.minusVec(centerCoords, neighCoords, helper2);
        V.normalize(helper1);
        V.normalize(helper2);
        MolGeom.plusVec(helper1, helper2, helper3);
        V.normalize(helper3);
        MolGeom.mul(helper3, -1.0 * lpLength);
        MolGeom.plusVec(neighCoords, helper3, helper3);
        putAtomCoords(helper3, lonePair);
    }

    /**
     * The oxygen (the center argument) is in neighCoords, and helper4 is the cross product of the
     * two bond vectors, normal to their plane. Each lone pair is 0.9 along the reversed bisector
     * plus or minus about 1.56 along that normal, which puts the two 120 degrees apart, symmetric
     * about the plane.
     */
    private void addOHLonePairCrd(MolAtom center, MolAtom neighbour1, MolAtom neighbour2, MolAtom lonePair1, MolAtom lonePair2) {
        double[] centerCoords = getAtomCoords(neighbour2);
        double[] neighCoords = getAtomCoords(center);
        double[] in1 = getAtomCoords(neighbour1);
        double[] helper1 = new double[3];
        double[] helper2 = new double[3];
        double[] helper3 = new double[3];
        double[] helper4 = new double[3];
        double[] helper5 = new double[3];
        double[] helper6 = new double[3];
        MolGeom.minusVec(in1, neighCoords, helper1);
        MolGeom.minusVec(centerCoords, neighCoords, helper2);
        MolGeom.getVector3D(helper1, helper2, helper4);
        V.normalize(helper1);
        V.normalize(helper2);
        MolGeom.plusVec(helper1, helper2, helper3);
        MolGeom.mul(helper3, -1.0);
        V.normalize(helper3);
        V.normalize(helper4);
        MolGeom.mul(helper3, Math.sin(Math.PI / 6.0) * lpLength);
        MolGeom.mul(helper4, Math.cos(Math.PI / 6.0) * lpLength);
        MolGeom.plusVec(helper3, helper4, helper5);
        MolGeom.plusVec(neighCoords, helper5, helper5);
        putAtomCoords(helper5, lonePair1);
        MolGeom.mul(helper4, -1.0);
        MolGeom.plusVec(helper3, helper4, helper6);
        MolGeom.plusVec(neighCoords, helper6, helper6);
        putAtomCoords(helper6, lonePair2);

    }

    /**
     * helper3 is normal to the plane of the neighbour, O and C, and helper4 is in that plane and
     * perpendicular to C-O. Each lone pair is 0.9 straight away from the carbon plus or minus
     * about 1.56 along helper4, which gives a C-O-LP angle of 120 degrees.
     */
    private void addCarboxiylLonePairCrd(int carbonIndex, int oxygenIndex, int neighbourIndex, MolAtom lonePair1, MolAtom lonePair2) {
        double[] carbonCoords = getAtomCoords(pharmacophore.getAtom(carbonIndex));
        double[] oxygenCoords = getAtomCoords(pharmacophore.getAtom(oxygenIndex));
        double[] neighbourCoords = null;
        if (neighbourIndex != -1) {
            neighbourCoords = getAtomCoords(pharmacophore.getAtom(neighbourIndex));
        } else {
            neighbourCoords = MolGeom.arrayCopy(carbonCoords);
            neighbourCoords[0] += 5.0;
            neighbourCoords[0] += 5.0;
            neighbourCoords[0] += 5.0;
        }

        double[] helper1 = new double[3];
        double[] helper2 = new double[3];
        double[] helper3 = new double[3];
        double[] helper4 = new double[3];
        double[] helper5 = new double[3];
        double[] helper6 = new double[3];

        MolGeom.minusVec(neighbourCoords, oxygenCoords, helper1);
        MolGeom.minusVec(carbonCoords, oxygenCoords, helper2);
        V.normalize(helper1);
        V.normalize(helper2);
        MolGeom.getVector3D(helper1, helper2, helper3);
        MolGeom.minusVec(carbonCoords, oxygenCoords, helper2);
        MolGeom.getVector3D(helper3, helper2, helper4);
        V.normalize(helper4);
        MolGeom.mul(helper2, -1.0);
        V.normalize(helper2);
        MolGeom.mul(helper2, Math.sin(Math.PI / 6.0) * lpLength);
        MolGeom.mul(helper4, Math.cos(Math.PI / 6.0) * lpLength);
        MolGeom.plusVec(helper2, helper4, helper5);
        MolGeom.plusVec(oxygenCoords, helper5, helper5);
        putAtomCoords(helper5, lonePair1);
        MolGeom.mul(helper4, -1.0);
        MolGeom.plusVec(helper2, helper4, helper6);
        MolGeom.plusVec(oxygenCoords, helper6, helper6);
        putAtomCoords(helper6, lonePair2);
    }

    public static boolean isDonor(int i) {
        return (i & DONR) == DONR;
    }

    public static boolean isAliphaticRC(int i) {
        return (i & ALIPHATIC_RINGCENTER) == ALIPHATIC_RINGCENTER;
    }

    public static boolean isAromaticRC(int i) {
        return (i & AROMATIC_RINGCENTER) == AROMATIC_RINGCENTER;
    }

    public static int labelWithShape(int i) {
        return (i | SHAPE);
    }

    public static boolean isShape(int i) {
        return (i & SHAPE) == SHAPE;
    }

    /**
     * OR-ing first ensures the XOR can only clear bits, never set them; for example,
     * withoutType(5, 4) and withoutType(1, 4) both give 1.
     */
    public static int withoutType(int i, int type) {
        return (i | type) ^ type;
    }

    public static boolean isAcceptor(int i) {
        return (i & ACCP) == ACCP;
    }

    public static boolean isAromatic(int i) {
        return (i & AROMATIC_ATOM) == AROMATIC_ATOM;
    }

    public static boolean isHydrophobic(int i) {
        return (i & HYDR) == HYDR;
    }

    public static boolean isPositive(int i) {
        return (i & POS) == POS;
    }

    public static boolean isNegative(int i) {
        return (i & NEG) == NEG;
    }

    public static boolean isH(int i) {
        return (i & H) == H;
    }

    public static boolean isLP(int i) {
        return (i & LP) == LP;
    }

    public int[] getColors() {
        return colors;
    }
}
