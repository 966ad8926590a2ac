/*
 * Prepares a clone of a molecule for structure-to-name conversion. Superatom groups are contracted
 * or expanded; when none is kept contracted, cis/trans bond stereo is saved in a static weak map
 * and hydrogens are made implicit. The clone is then dearomatized and charge-separated forms are
 * neutralized. getStereo later reads the saved stereo back for atoms of submolecules, mapping them
 * to their original atoms first.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Functionality used during pre-processing molecules during S2N.
 */
public class Canonicalizer {

    /**
     * Keyed by the bonds of prepared clones; weak keys let an entry go once its bond is no longer
     * referenced elsewhere.
     */
    private static Map<MolBond, Integer> bondStereo = new WeakHashMap<MolBond, Integer>();

    /**
     * Returns the saved CIS or TRANS value for the bond between the original atoms, or 0 if none
     * was saved.
     */
    static int getStereo(MolAtom a1, MolAtom a2) {
        MolAtom oa1 = SubmoleculeBuilder.originalAtom(a1);
        MolAtom oa2 = SubmoleculeBuilder.originalAtom(a2);

        Object o = bondStereo.get(oa1.getBondTo(oa2));
        if (o == null) {
            return 0;
        }

        return ((Integer) o).intValue();
    }

    static Molecule prepareForS2N(Molecule mol) {
        mol = (Molecule) mol.clone();

        // When any group was kept contracted, both stereo recording and hydrogen implicitization
        // are skipped.
        boolean groups = handleGroups(mol);

        if (!groups) {
            for (int i = mol.getBondCount(); --i >= 0;) {
                MolBond b = mol.getBond(i);

                // remember stereo info
                int type = mol.getStereo2(mol.getBond(i)) & MolBond.CTUMASK;
                // Only CIS or TRANS are stored; other stereo bits are dropped.
                if (type != 0) {
                    if (type == MolBond.CIS
                            || type == MolBond.TRANS) {
                        bondStereo.put(b, type);
                    }
                }
            }

            // isotopic hydrogens (flag 1) stay: the namers cite them in the isotope descriptor
            mol.implicitizeHydrogens(160);
        }

        // Dearomatizing first gives findMesomers explicit single and double bonds to inspect.
        mol.dearomatize();
        findMesomers(mol);
        canonicalizeZwitterions(mol);
        return mol;
    }

    /**
     * Groups are visited from the last index down. A repeating unit throws UnsupportedError, and
     * other non-expandable groups are left alone. Expandable groups are contracted when keepGroup
     * allows it and ungrouped otherwise; the result is true if any group was contracted.
     */
    private static boolean handleGroups(Molecule mol) {
        boolean groupsChanged = false;
        for (int i = mol.getSgroupCount(); --i >= 0;) {
            Sgroup s = mol.getSgroup(i);
            if (!(s instanceof Expandable)) {
                if (forbiddenGroup(s)) {
                    throw new IUPACNamer.UnsupportedError("unsupported group: "
                            + s.getClass().getSimpleName());
                }

                continue;
            }

            Expandable e = (Expandable) s;
            if (keepGroup(s)) {
                e.contract(0);
                groupsChanged = true;
            } else {
                mol.ungroupSgroup(s);
            }
        }
        return groupsChanged;
    }

    /*
     * no further polymer processing
     */

    private static boolean forbiddenGroup(Sgroup group) {
        if (group instanceof RepeatingUnitSgroup) {
            return true;
        }
        return false;
    }

    /**
     * The symbol comparison is exact, so case matters.
     */
    static boolean isCoA(MolAtom a) {
        return a.getSymbol().equals("CoA");
    }

    /*
     * amino acid and CoA superatoms are kept contracted
     */

    private static boolean keepGroup(Sgroup group) {
        if (!(group instanceof SuperatomSgroup)) {
            return false;
        }
        SgroupAtom superAtom = ((SuperatomSgroup) group).getSuperAtom();
        if (AminoAcid.isAminoAcid(superAtom)) {
            return true;
        }
        if (isCoA(superAtom)) {
            return true;
        }
        return false;
    }

    /*
     * assuming that the mol is dearomatized, look for mesomers
     */
    private static void findMesomers(Molecule e) {
        // Each non-ring atom with charge +1 is paired with its first non-ring neighbour of charge
        // -1 over a single or double bond, excluding N–N single bonds and radicals. The bond type
        // is raised by one and both charges are cleared, e.g. a single [N+]–[O-] becomes N=O. Only
        // one neighbour per positive atom is changed.
        for (int i = e.getAtomCount(); --i >= 0;) {
            MolAtom a1 = e.getAtom(i);
            if (a1.getCharge() != +1) {
                continue;
            }
            if (Chem.isRingAtom(a1)) {
                continue;
            }
            for (int j = a1.getBondCount(); --j >= 0;) {
                MolAtom a2 = a1.getLigand(j);
                if (a2.getCharge() != -1) {
                    continue;
                }
                if (Chem.isRingAtom(a2)) {
                    continue;
                }
                MolBond b = a1.getBond(j);
                if (b.getType() != Chem.BT_S && b.getType() != Chem.BT_D) {
                    continue;
                }
                if (a1.getAtno() == Chem.ATNO_N && a2.getAtno() == Chem.ATNO_N
                        && b.getType() == Chem.BT_S) {
                    continue;
                }
                // radicals are left unchanged
                if (a1.getRadical() != 0 || a2.getRadical() != 0) {
                    continue;
                }
                b.setType(b.getType() + 1);
                a1.setCharge(0);
                a2.setCharge(0);
                e.valenceCheck();
                break;
            }
        }
    }

    /**
     * A terminal O+ double-bonded to an atom that also carries an O- ligand has both charges
     * cleared; bonds stay as they are and valenceCheck updates the molecule afterwards.
     */
    private static void canonicalizeZwitterions(Molecule e) {
        for (int i = e.getAtomCount(); --i >= 0;) {
            MolAtom a = e.getAtom(i);

            // look for a positive, doubly bonded terminal oxygen
            if (a.getAtno() != Chem.ATNO_O || a.getCharge() != +1
                    || a.getBondCount() != 1
                    || a.getBond(0).getType() != Chem.BT_D) {
                continue;
            }
            MolAtom b = a.getLigand(0);
            for (int j = b.getBondCount(); --j >= 0;) {
                MolAtom c = b.getLigand(j);
                if (c != a && c.getAtno() == Chem.ATNO_O
                        && c.getCharge() == -1) {
                    a.setCharge(0);
                    c.setCharge(0);
                    e.valenceCheck();
                    break;
                }
            }
        }
    }
}
