/*
 * Decides whether two molecules match in stages: formulas with hydrogen counts stripped must
 * agree, then canonical SMILES or SMARTS strings are compared, with InChI strings as a fallback.
 * The constructor or the chainable setters choose which differences are tolerated. eq applies the
 * matching normalizations one after another, reassigning both molecules each time, so later steps
 * work on already normalized input; it stops at the first comparison that succeeds. Every
 * comparison goes through cachedEq, which keeps the last pair and its result on the instance, so a
 * comparator carries state between calls.
 */
package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The aim of this class to compare molecules without 100 %
 * reliability. Stereo information and certain fragments
 * can be ignored.
 */
public class MoleculeComparator {

    private boolean ignoreDuplicateFragments;
    private boolean ignoreSmallFragments;
    private boolean printDifferences;
    private boolean ignoreCisTrans;
    private boolean ignoreRelativeStereoDifferences;
    private boolean ignoreStereo;
    private boolean neutralizeIons;
    private boolean anomerize;
    private boolean ignoreBondType;

    public MoleculeComparator() {
    }

    /**
     * Sets six of the options; ignoreSmallFragments, anomerize and ignoreBondType stay false and
     * can only be turned on with their setters.
     */
    public MoleculeComparator(boolean printDifferences, boolean ignoreCisTrans,
                              boolean ignoreRelativeStereoDifferences, boolean ignoreStereo,
                              boolean ignoreDuplicateFragments, boolean neutralizeIons) {
        this.printDifferences = printDifferences;
        this.ignoreCisTrans = ignoreCisTrans;
        this.ignoreRelativeStereoDifferences = ignoreRelativeStereoDifferences;
        this.ignoreStereo = ignoreStereo;
        this.ignoreDuplicateFragments = ignoreDuplicateFragments;
        this.neutralizeIons = neutralizeIons;
    }

    /**
     * Each setter turns one option on and returns this so calls chain, e.g. new
     * MoleculeComparator().ignoreStereo().printDifferences(); no setter turns an option off.
     */
    public MoleculeComparator ignoreDuplicateFragments() {
        this.ignoreDuplicateFragments = true;
        return this;
    }

    public MoleculeComparator ignoreSmallFragments() {
        this.ignoreSmallFragments = true;
        return this;
    }

    public MoleculeComparator printDifferences() {
        this.printDifferences = true;
        return this;
    }

    /**
     * The E/Z and cis/trans configuration of
     * double bonds will not be compared
     *
     * @return this
     */
    public MoleculeComparator ignoreCisTrans() {
        this.ignoreCisTrans = true;
        return this;
    }

    public MoleculeComparator ignoreRelativeStereoDifferences() {
        this.ignoreRelativeStereoDifferences = true;
        return this;
    }

    public MoleculeComparator ignoreStereo() {
        this.ignoreStereo = true;
        return this;
    }

    public MoleculeComparator neutralizeIons() {
        this.neutralizeIons = true;
        return this;
    }

    public MoleculeComparator anomerize() {
        this.anomerize = true;
        return this;
    }

    /**
     * The bond type will be ignored. Doubles and singles
     * will not be compared
     *
     * @return this
     */
    public MoleculeComparator ignoreBondType() {
        this.ignoreBondType = true;
        return this;
    }

    /**
     * Uses a fresh comparator with every option off, so only the first cachedEq call in eq runs
     * and no cache is shared between calls. removeDuplicateFragments relies on this for its
     * fragment checks.
     */
    public static boolean equal(Molecule m1, Molecule m2) {
        return new MoleculeComparator().eq(m1, m2);
    }

    public boolean eq(Molecule m1, Molecule m2) {
        if (m1 == null || m2 == null) {
            return m1 == m2;
        }
        // The untouched pair is tried first so the normalizations below run only when needed.
        if (cachedEq(m1, m2)) return true;

        // The first pass leaves single-atom fragments alone; the second also deduplicates them, so
        // a match found without touching lone atoms is reached first.
        if (ignoreDuplicateFragments) {
            m1 = removeDuplicateFragments(m1, false);
            m2 = removeDuplicateFragments(m2, false);
            if (cachedEq(m1, m2)) return true;
        }

        if (ignoreDuplicateFragments) {
            m1 = removeDuplicateFragments(m1, true);
            m2 = removeDuplicateFragments(m2, true);
            if (cachedEq(m1, m2)) return true;
        }

        if (ignoreSmallFragments) {
            m1 = removeSmallFragments(m1);
            m2 = removeSmallFragments(m2);
            if (cachedEq(m1, m2)) return true;
        }

        if (neutralizeIons) {
            m1 = neutralizeIons(m1);
            m2 = neutralizeIons(m2);
            if (cachedEq(m1, m2)) return true;
        }

        // Neutralizing can make fragments that differed only by charge identical, so duplicates
        // are removed once more on the neutralized molecules.
        if (ignoreDuplicateFragments && neutralizeIons) {
            m1 = removeDuplicateFragments(m1, true);
            m2 = removeDuplicateFragments(m2, true);
            if (cachedEq(m1, m2)) return true;
        }

        // Only m2 is rewritten, so a ring form in m2 can match an open form in m1 but not the
        // other way round.
        if (anomerize) {
            m2 = anomerize(m2);
            if (cachedEq(m1, m2)) return true;
        }

        // The single-bond copies are compared but not kept, since no step follows.
        if (ignoreBondType) {
            if (cachedEq(changeBondsToSingle(m1), changeBondsToSingle(m2))) {
                return true;
            }
        }

        return false;

    }

    /**
     * Cache of the last pair compared: the two references, their getGrinvCC values at that time,
     * and the result.
     */
    Molecule prevM1;
    Molecule prevM2;
    long prevGrinv1;
    long prevGrinv2;
    boolean prevRes;

    /**
     * Recomputes only when either reference differs from the stored one or either getGrinvCC value
     * changed. Repeated calls with the same unchanged objects therefore cost one comparison, and
     * any other pair replaces the cached one.
     */
    boolean cachedEq(Molecule m1, Molecule m2) {
        if (m1 != prevM1 || m2 != prevM2 || m1.getGrinvCC() != prevGrinv1 || m2.getGrinvCC() != prevGrinv2) {
            prevRes = eqImplementation(m1, m2);
            prevM1 = m1;
            prevM2 = m2;
            prevGrinv1 = m1.getGrinvCC();
            prevGrinv2 = m2.getGrinvCC();
        }
        return prevRes;
    }

    /**
     * Formulas without hydrogen counts must match first. After that, equal SMILES strings are
     * enough, and InChI is tried only when they differ.
     */
    private boolean eqImplementation(Molecule m1, Molecule m2) {
        String strFormula1 = getFormula(m1);
        String strFormula2 = getFormula(m2);
        if (!strFormula1.equals(strFormula2)) {
            if (printDifferences) {
                System.out.println(strFormula1 + " != " + strFormula2);
            }
            return false;
        }

        return eqSmiles(m1, m2) || eqInChI(m1, m2);
    }

    /**
     * Cuts the first 'H' and the digits after it. For example, C6H12O6 gives h = 2, the scan stops
     * at index 5 on 'O', and the result is C6O6. A formula without 'H' is returned as is.
     */
    private String getFormula(Molecule m1) {
        String strFormula1 = m1.getFormula();

        int h = strFormula1.indexOf('H');
        if (h != -1) {
            int l = strFormula1.length();
            int i = h + 1;
            for (; i < l; i++) {
                if (!Character.isDigit(strFormula1.charAt(i))) {
                    break;
                }
            }
            strFormula1 = strFormula1.substring(0, h) + strFormula1.substring(i);
        }
        return strFormula1;
    }

    public boolean eqInChI(Molecule m1, Molecule m2) {
        if (m1 == null || m2 == null) {
            return m1 == m2;
        }
        // A query and a non-query molecule never compare equal here.
        if (m1.isQuery() != m2.isQuery()) return false;

        // molecules differing in the absolute stereo flag are not equal
        if (!ignoreStereo && !ignoreRelativeStereoDifferences &&
                m1.isAbsStereo() != m2.isAbsStereo()) {
            return false;
        }

        String inchi1;
        String inchi2;
        // An export failure on either molecule counts as a mismatch, not an error.
        try {
            inchi1 = m1.exportToFormat("inchi:AuxNone");
            inchi2 = m2.exportToFormat("inchi:AuxNone");
        } catch (MolExportException e) {
            return false;
        }
        if (ignoreStereo) {
            inchi1 = removeInchiParts(inchi1, "btms"); // ignore stereo information
            inchi2 = removeInchiParts(inchi2, "btms");
        } else if (ignoreCisTrans) {
            inchi1 = removeInchiParts(inchi1, "b"); // ignore cis/trans information
            inchi2 = removeInchiParts(inchi2, "b");
        }
        if (inchi1.equals(inchi2)) {
            return true;
        } else {
            if (printDifferences) {
                System.out.println("   " + inchi1 + "\n!= " + inchi2);
            }
            return false;
        }
    }

    /**
     * For each letter in parts, cuts the first substring that starts with '/' plus that letter, up
     * to but not including the next '/' after it, or to the end. Example: "x/c1/b2-1/t3" with "b"
     * gives j = 4 and k = 9, returning "x/c1/t3". Absent letters leave s unchanged.
     */
    private static String removeInchiParts(String s, String parts) {
        for (int i = 0; i < parts.length(); i++) {
            int j = s.indexOf("/" + parts.charAt(i));
            if (j != -1) {
                int k = s.indexOf("/", j + 2);
                if (k == -1) {
                    k = s.length();
                }
                s = s.substring(0, j) + s.substring(k);
            }
        }
        return s;
    }

    /**
     * Both molecules must be queries, compared as cxsmarts, or both non-queries, compared as
     * cxsmiles. A mismatch in query status, or any exception while exporting, returns false.
     */
    boolean eqSmiles(Molecule mol, Molecule mol2) {
        if (mol == null || mol2 == null) {
            return mol == mol2;
        }

        // This and setAbsStereo below change copies, so the caller's molecules are left untouched.
        if (ignoreCisTrans || ignoreRelativeStereoDifferences) {
            mol = mol.cloneMolecule();
            mol2 = mol2.cloneMolecule();
        }
        if (ignoreCisTrans) {
            removeCisTransInfo(mol);
            removeCisTransInfo(mol2);
        }
        // Both flags are cleared only when they differ, so equal flags still show in the output.
        if (ignoreRelativeStereoDifferences && mol.isAbsStereo() != mol2.isAbsStereo()) {
            mol.setAbsStereo(false);
            mol2.setAbsStereo(false);
        }

        String strSmiles;
        String strSmiles2;
        try {
            if (mol.isQuery()) {
                if (!mol2.isQuery()) {
                    return false;
                }
                strSmiles = mol.toFormat("cxsmarts:u");
                strSmiles2 = mol2.toFormat("cxsmarts:u");
            } else {
                if (mol2.isQuery()) {
                    return false;
                }

                // The suffix depends only on ignoreStereo: ",0" when stereo is ignored, "+e"
                // otherwise; both molecules always use the same format.
                String format = "cxsmiles:ufRL-l";
                if (ignoreStereo) {
                    format += ",0";
                } else {
                    format += "+e";
                }

                strSmiles = mol.toFormat(format);
                strSmiles2 = mol2.toFormat(format);
            }
        } catch (Exception e) {
            return false;
        }
        if (strSmiles.equals(strSmiles2)) {
            return true;
        } else {
            if (printDifferences) {
                System.out.println("   " + strSmiles + "\n!= " + strSmiles2);
            }
            return false;
        }
    }

    /**
     * Changes the given molecule in place, which is why eqSmiles passes clones. It sets flags
     * under MolBond.CTUMASK on every bond of type 2 and leaves other bonds alone.
     */
    private static void removeCisTransInfo(Molecule mol) {
        for (int i = mol.getBondCount(); --i >= 0; ) {
            MolBond b = mol.getBond(i);
            if (b.getType() != 2) {
                continue;
            }
            b.setFlags(192, MolBond.CTUMASK);
        }
    }

    /**
     * Returns the input itself when no atom counts as an ion. Otherwise it returns a clone with
     * the charge of each such atom set to zero; charged atoms that isIon rejects keep their
     * charge.
     */
    static Molecule neutralizeIons(Molecule mol) {
        if (!hasIon(mol)) return mol;

        mol = mol.cloneMolecule();
        for (int j = mol.getAtomCount(); --j >= 0; ) {
            MolAtom a = mol.getAtom(j);
            if (isIon(a)) {
                a.setCharge(0);
            }
        }
        return mol;
    }

    static boolean hasIon(Molecule mol) {
        for (int i = mol.getAtomCount(); --i >= 0; ) {
            if (isIon(mol.getAtom(i))) return true;
        }
        return false;
    }

    /**
     * A charged atom counts as an ion when it is an oxygen with charge -1, has no bonds, or has as
     * many bonds as explicit hydrogens, i.e. it is bonded only to explicit hydrogens.
     */
    static boolean isIon(MolAtom a) {
        if (a.getCharge() == 0) return false;

        if (a.getAtno() == 8 && a.getCharge() == -1) return true;
        if (a.getBondCount() == 0) return true;

        return a.getBondCount() == a.getExplicitHcount();
    }

    /**
     * Fragments are compared with default settings. Single atoms are kept without a check unless
     * includeSingleAtoms is set. Returns the input itself when no duplicate is found; a rebuilt
     * molecule keeps the absolute stereo flag of the input.
     */
    static Molecule removeDuplicateFragments(Molecule mol, boolean includeSingleAtoms) {
        if (mol.getFragCount() == 1) return mol;

        // Fragments come from a clone, so fusing them into a new molecule leaves the input
        // untouched.
        Molecule[] frags = mol.cloneMolecule().findFrags(Molecule.class);

        List<Molecule> uniqueFrags = new ArrayList<Molecule>();
        boolean duplicatesFound = false;

        // Each fragment is compared against every kept one with default settings. The first of
        // each group of equal fragments is kept, in original order.
        for (Molecule frag : frags) {
            if (frag.getAtomCount() == 1 && !includeSingleAtoms) {
                uniqueFrags.add(frag);
                continue;
            }
            boolean hasDupe = false;
            for (Molecule unique : uniqueFrags) {
                if (MoleculeComparator.equal(unique, frag)) {
                    duplicatesFound = true;
                    hasDupe = true;
                    break;
                }
            }
            if (!hasDupe) {
                uniqueFrags.add(frag);
            }
        }

        if (!duplicatesFound) return mol;

        Molecule dupeFreeMol = new Molecule();
        for (Molecule frag : uniqueFrags) {
            dupeFreeMol.fuse(frag, false);
        }
        dupeFreeMol.setAbsStereo(mol.isAbsStereo());
        return dupeFreeMol;
    }

    /**
     * Heavy atoms are atoms minus explicit hydrogens. A fragment is dropped when it has at most
     * two heavy atoms and fewer than half, by integer division, of the largest fragment's count.
     * With a largest fragment of 10 the limit is 5, so a 2-atom counterion goes; with a largest of
     * 4 the limit is 2, so only 1-atom fragments go. The largest fragment always stays, and the
     * input is returned when nothing is dropped.
     */
    static Molecule removeSmallFragments(Molecule mol) {
        if (mol.getFragCount() == 1) return mol;

        boolean stereo = mol.isAbsStereo();

        Molecule[] frags = mol.cloneMolecule().findFrags(Molecule.class);

        int largestFragmentHeavyAtomCount = 0;
        for (Molecule frag : frags) {
            largestFragmentHeavyAtomCount =
                    Math.max(largestFragmentHeavyAtomCount, frag.getAtomCount() - frag.getExplicitHcount());
        }

        boolean smallFragmentsFound = false;
        Molecule largeFragMol = new Molecule();
        for (Molecule frag : frags) {
            int hc = frag.getAtomCount() - frag.getExplicitHcount();
            if (hc <= 2 && hc < largestFragmentHeavyAtomCount / 2) {
                smallFragmentsFound = true;
            } else {
                largeFragMol.fuse(frag, false);
            }
        }

        if (!smallFragmentsFound) return mol;

        largeFragMol.setAbsStereo(stereo);

        return largeFragMol;
    }

    /**
     * Works on a clone when a ring can be opened; when none can, the argument itself is returned.
     */
    Molecule anomerize(Molecule mol) {
        return anomerize(mol, true);
    }

    /**
     * Scans carbons with exactly three bonds and two oxygen neighbours. A carbon with a third
     * oxygen neighbour ends the whole scan and returns mol unchanged. Each oxygen of a pair is
     * tried as the terminal one, and the first successful rewrite is returned, so at most one
     * carbon changes per call.
     */
    private Molecule anomerize(Molecule mol, boolean clone) {
        for (MolAtom a : mol.getAtomArray()) {
            if (a.getAtno() != 6 || a.getBondCount() != 3) continue;
            MolAtom oxygen1 = null;
            MolAtom oxygen2 = null;
            for (MolAtom a2 : a.getLigands()) {
                if (a2.getAtno() == 8) {
                    if (oxygen1 == null) {
                        oxygen1 = a2;
                    } else if (oxygen2 == null) {
                        oxygen2 = a2;
                    } else {
                        return mol;
                    }
                }
            }
            if (oxygen2 == null) continue;
            MolBond bond1 = a.getBondTo(oxygen1);
            MolBond bond2 = a.getBondTo(oxygen2);
            Molecule anom = anomerize(mol, bond1, bond2, oxygen2, clone);
            if (anom != null) return anom;
            anom = anomerize(mol, bond2, bond1, oxygen1, clone);
            if (anom != null) return anom;
        }
        return mol;
    }

    /**
     * Succeeds only when oxygen has a single bond and ringBond lies in a ring. In clone mode it
     * restarts the search on a copy, because these bond and atom objects belong to the original.
     * Otherwise it deletes ringBond, opening the ring, and sets the bond to the terminal oxygen to
     * type 2.
     */
    private Molecule anomerize(Molecule mol, MolBond ringBond, MolBond restOfTheMoleculeBond, MolAtom oxygen, boolean clone) {
        if (oxygen.getBondCount() != 1) return null;

        if (!mol.isRingBond(mol.indexOf(ringBond))) return null;

        if (clone) {
            return anomerize(mol.cloneMolecule(), false);
        }

        mol.removeBond(ringBond);
        restOfTheMoleculeBond.setType(2);
        return mol;
    }

    /**
     * Demonstration that imports two SMILES strings and prints whether they match with stereo
     * ignored, printing any differences.
     */
    public static void main(String[] args) throws MolFormatException {
        String strSmiles = "CO[C@H]1[C@H](O)CC(=O)O[C@H](C)C\\C=C\\C=C\\[C@H](OC2CCC(N(C)C)C(C)O2)[C@H](C)C[C@H](CC=O)[C@@H]1OC1OC(C)C(OC2OC(C)C(O)C(C)(O)C2)C(N(C)C)C1O";
        String strSmiles2 = "CO[C@H]1[C@H](O)CC(=O)O[C@H](C)C\\C=C\\C=C\\[C@H](O[C@H]2CC[C@H](N(C)C)C(C)O2)[C@H](C)C[C@H](CC=O)[C@@H]1O[C@@H]1O[C@H](C)[C@@H](O[C@@H]2O[C@H](C)[C@H](O)C(C)(O)C2)C(N(C)C)C1C";
        Molecule m1 = MolImporter.importMol(strSmiles);
        Molecule m2 = MolImporter.importMol(strSmiles2);
        MoleculeComparator equality = new MoleculeComparator();
        equality.ignoreStereo();
        equality.printDifferences();
        System.out.println(equality.eq(m1, m2));
    }

    /**
     * Returns a copy with every bond set to type 1, so bond types no longer affect the comparison.
     */
    private Molecule changeBondsToSingle(Molecule m1) {
        m1 = m1.cloneMolecule();
        for (MolBond b : m1.getBondArray()) {
            b.setType(1);
        }
        return m1;
    }

}
