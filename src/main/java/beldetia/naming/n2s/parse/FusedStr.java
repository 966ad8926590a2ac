/*
 * Builds the molecule of a fused ring system from a left and a right component plus a list of
 * fused locants that say which left atoms meet which right-side bond. createParentMolecule first
 * moves hydrogens and non-hetero substituents from the left component up to this node and sets
 * aside default hydrogens. It then fuses both molecules by merging atom pairs, renumbers the
 * result through NamingCentral, and adds default stereo when needed. The fusion atoms live in
 * fields, so getFusedAtoms must run for a locant before createFusedSystem or fuseAtoms reads them.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.NamingCentral;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.FusedLocant;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class FusedStr extends Str {

    Str leftStructure;
    Str rightStructure;
    LocantList numbering;

    /**
     * Set by getFusedAtoms for the current fused locant: the left atoms come from its first and
     * second numbers, and the right atoms from its letter.
     */
    MolAtom fusionLeft1, fusionLeft2, fusionRight1, fusionRight2;
    Molecule leftMolecule, rightMolecule;
    /**
     * Holds a multi-entry locant list taken over by getLocantInParent; getSubstructureSubstituents
     * hands these out one at a time to moved substituents.
     */
    LocantList tmpLocants;

    /**
     * Default hydrogens taken from each component by storeDefaultHydrogens and passed on by
     * restoreDefaultHydrogens.
     */
    ArrayList<Hydro> leftHydro;
    ArrayList<Hydro> rightHydro;

    public FusedStr(final Str leftStructure, final Str rightStructure, final LocantList numbering) {
        super();
        name = "FusedStr";
        this.leftStructure = leftStructure;
        this.rightStructure = rightStructure;
        this.numbering = numbering;
        // Both components get this node as parent, which Cycle checks when it chooses its bond
        // type.
        this.leftStructure.setParent(this);
        this.rightStructure.setParent(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * create a copy of LocantList
     *
     * @param ll list to be copied
     * @return the copy of the list
     */
    private LocantList cloneList(final LocantList ll) {
        // Every entry must be a FusedLocant or the cast fails; each copy is rebuilt from first,
        // second and value.
        final LocantList ret = new LocantList();
        for (int i = 0; i < ll.size(); i++) {
            final FusedLocant locant = (FusedLocant) ll.getLocant(i);
            ret.addLocant(new FusedLocant(locant.getFirst(), locant.getSecond(), locant.getValue()));
        }
        return ret;
    }

    @Override
    public Molecule createParentMolecule() {
        // Order matters here: if hydrogens were moved to this node, storeDefaultHydrogens keeps
        // the components' defaults (dropping the left one for inden or pyrazol) instead of setting
        // them aside.
        getSubstructureHydrogens(leftStructure);
        getSubstructureSubstituents(leftStructure);

        storeDefaultHydrogens();

        if (leftMolecule == null) {
            leftMolecule = leftStructure.getMolPublic();
        }
        if (rightMolecule == null) {
            rightMolecule = rightStructure.getMolPublic();
        }

        //preparing for the merge
        getFusedAtoms(0);

        // The first fused locant, resolved just above, builds the system with two merges. Each
        // later locant merges only its second left atom with its second right atom.
        Molecule result = createFusedSystem();
        for (int i = 1; i < numbering.size(); i++) {
            getFusedAtoms(i);
            fuseAtoms(result);
        }
        dbg(result.toFormat("cxsmiles"));

        // Atom i gets the locant label for atomMap[i]; a null map leaves the labels unchanged.
        setAtomMap(result, NamingCentral.getNumbering(result, true));
        dbg(result.toFormat("cxsmiles"));
        restoreDefaultHydrogens(result);
        if (stereoDataNeedToAdd(leftStructure)) {
            addDefaultStereoData(result);
        }
        return result;
    }

    @Override
    public LocantList getLocantInParent() {
        // With more than one locant, the list moves to tmpLocants and is replaced by an empty one,
        // so super sees an empty list.
        if (locantInParent != null && locantInParent.size() > 1) {
            tmpLocants = locantInParent;
            locantInParent = new LocantList();
        }
        return super.getLocantInParent();
    }

    private void getFusedAtoms(final char ch, final Str rightStructure) {
        // The letter becomes an index ('a' gives 0) into the sorted right locants, and the second
        // atom is the next locant in that order, wrapping around. With 6 locants, 'f' gives
        // positions 5 and 0.
        final int index = ch - 'a';
        final ArrayList<Locant> order = getRelevantLocants(rightStructure);
        int index2;
        if (index < order.size() - 1) {
            index2 = index + 1;
        } else {
            index2 = 0;
        }
        fusionRight1 = rightStructure.getAtom(order.get(index));
        fusionRight2 = rightStructure.getAtom(order.get(index2));
    }

    private ArrayList<Locant> getRelevantLocants(final Str right) {
        final ArrayList<Locant> ll = new ArrayList<Locant>();
        // Each right atom's locant label is cut at its first comma before parsing, and the sorted
        // result gives the order that fusion letters index.
        for (final MolAtom ma : right.getParentMol().getAtomArray()) {
            String loc = getLocant(ma);
            if (loc.contains(",")) {
                loc = loc.substring(0, loc.indexOf(','));
            }
            ll.add(StructureToken.parseLocant(loc));
        }
        LocantList.sort(ll);
        return ll;
    }

    private Molecule createFusedSystem() {
        Molecule mol = Util.newMolecule();
        fuseCleared(mol, leftMolecule);
        fuseCleared(mol, rightMolecule);
        dbg(mol.toFormat("cxsmiles"));
        // The right bond between the fusion atoms is removed before each left fusion atom is
        // merged with its right counterpart. If these atoms are not bonded, the numbering is
        // rejected with NameImportException.
        if (fusionRight1.isBoundTo(fusionRight2)) {
            mol.removeBond(fusionRight1.getBondTo(fusionRight2));
            dbg(mol.toFormat("cxsmiles"));
            mol.mergeAtoms(fusionLeft1, fusionRight1);
            dbg(mol.toFormat("cxsmiles"));
            mol.mergeAtoms(fusionLeft2, fusionRight2);
            dbg(mol.toFormat("cxsmiles"));
        } else {
            throw new NameImportException("Invalid fused numbering: " + numbering);
        }
        return mol;
    }

    private void fuseAtoms(final Molecule result) {
        result.mergeAtoms(fusionLeft2, fusionRight2);
    }

    private void getFusedAtoms(final int i) {
        // The locant's value is read as a char and used as the right-side fusion letter.
        final FusedLocant locant = (FusedLocant) numbering.getLocant(i);
        fusionLeft1 = leftStructure.getAtom(new SimpleLocant(locant.getFirst()));
        fusionLeft2 = leftStructure.getAtom(new SimpleLocant(locant.getSecond()));
        getFusedAtoms((char) locant.getValue(), rightStructure);
    }

    private void setAtomMap(final Molecule mol, final int[] atomMap) {
        if (atomMap == null) {
            return;
        }
        for (int i = 0; i < atomMap.length; i++) {
            setLocant(mol.getAtom(i), beldetia.marvin.io.formats.name.nameexport.Util.locant(atomMap[i]));
        }
    }

    private int getLocant(final int loc) {
        if (loc > 100) {
            final int l1 = loc / 100 % 10;
            int l2 = loc / 10000;
            if (l1 == 0) {
                l2 = l2 / 100;
            }
            return l1 + l2;
        } else {
            return loc;
        }
    }

    private void getSubstructureHydrogens(final Str substructure) {
        // Moves hydroCount minus the default count entries to this node, each taken from the front
        // of the list; for example, 3 hydrogens with 1 default moves two.
        final int hCount = substructure.hydroCount();
        int i = substructure.defaultHydro == null ? 0 : substructure.defaultHydro.size();
        for (; i < hCount; i++) {
            addHydro(substructure.getHydro(0));
            substructure.removeHydro(0);
        }
    }

    private void getSubstructureSubstituents(final Str substructure) {
        boolean locantTaken = false;
        // Only non-hetero substituents move; i-- makes up for the removal so the next entry is not
        // skipped. A moved substituent without a locant takes the next tmpLocants entry.
        // Otherwise, only while no tmpLocants entry has been used, it takes this node's first
        // locant, which is then removed. Calling the overridden getLocantInParent can itself fill
        // tmpLocants.
        for (int i = 0; i < substructure.substituentCount(); i++) {
            final Str sub = substructure.substituents.get(i);
            if (!UtilLegacy.isHetero(sub)) {
                addSubstituent(sub);
                sub.setParent(this);
                substructure.removeSubstituent(i);
                if (sub.getLocantInParent() == null) {
                    if (tmpLocants != null && tmpLocants.size() > 0) {
                        sub.setLocantInParent(tmpLocants.getLocant(0));
                        tmpLocants.removeLocant(0);
                        locantTaken = true;
                    } else if (getLocantInParent() != null && !locantTaken) {
                        sub.setLocantInParent(getLocantInParent().getLocant(0));
                        removeLocant(0);
                    }
                }
                i--;
            }
        }
    }

    private void prepareChromene(final StructureToken st) {
        if (st.getName().startsWith("chromen")) {
            if (st.defaultHydro == null) {
                st.defaultHydro = new ArrayList<Hydro>();
            }
            st.defaultHydro.add(new Hydro(1));
            st.setParent(this);
        }
    }

    private void storeDefaultHydrogens() {
        // If this node now has hydrogens, the components keep their defaults. Otherwise both lists
        // are saved in leftHydro and rightHydro and cleared on the components.
        if (hydros != null && hydros.size() > 0) {
            if (needToDeleteHydrogens(leftStructure)) {
                leftStructure.defaultHydro = null;
            }
            return;
        }
        leftHydro = leftStructure.defaultHydro;
        rightHydro = rightStructure.defaultHydro;
        leftStructure.defaultHydro = null;
        rightStructure.defaultHydro = null;
    }

    private boolean needToDeleteHydrogens(final Str st) {
        if (st.is("inden") || //before pyrazole (which a part of indenopyridazine)...
                st.is("pyrazol")) {
            return true;
        }
        return false;
    }

    private void restoreDefaultHydrogens(final Molecule mol) {
        restoreDefaultHydrogens(leftStructure, leftHydro, mol);
        restoreDefaultHydrogens(rightStructure, rightHydro, mol);
    }

    private void restoreDefaultHydrogens(Str str, ArrayList<Hydro> defHydro, final Molecule mol) {
        if (defHydro == null) {
            return;
        }
        ArrayList<MolAtom> protAtoms = new ArrayList<MolAtom>();
        for (int i = 0; i < defHydro.size(); i++) {
            protAtoms.add(str.getAtom(defHydro.get(i).getLocant()));
        }
    }

    /*
     * Aromatic von Baeyer systems whose atom count minus two is not divisible by four need default stereo data.
     */
    private boolean stereoDataNeedToAdd(final Str s) {
        if (!(s instanceof VonBaeyerStr)) {
            return false;
        }
        if (!((VonBaeyerStr) s).aromatic) {
            return false;
        }
        // An atom count of 10 gives 8 % 4 = 0, so no stereo is added; a count of 12 gives 10 % 4 =
        // 2, so stereo is added.
        if (((s.getAtomCountIfKnown() - 2) % 4) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Adds default stereo flags to double bonds where possible.
     *
     * @param m mol that needs 'cis-ize'
     */
    private void addDefaultStereoData(final Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            final MolBond ma = m.getBond(i);
            // For each double bond whose calcStereo2 returns 128, each end uses its first bond
            // other than this one (index 1 if bond 0 is this bond, else 0), and the flags are set
            // with those two neighbours.
            if (ma.getType() == 2) {
                if (ma.calcStereo2() == 128) {
                    final MolAtom ma1 = ma.getAtom1();
                    final MolAtom ma2 = ma.getAtom2();
                    final boolean b1 = (ma1.getBond(0) == ma) ? true : false;
                    final boolean b2 = (ma2.getBond(0) == ma) ? true : false;
                    ma.setStereo2Flags(ma1.getBond(b1 ? 1 : 0).getOtherAtom(ma1), ma2.getBond(b2 ? 1 : 0).getOtherAtom(ma2), 128);
                }
            }
        }
    }

    public boolean hasSubSystem(final Str sub) {
        // True only when sub equals the left or right component; null gives false.
        if (sub == null) {
            return false;
        }
        return (sub.equals(leftStructure) || sub.equals(rightStructure));
    }

    @Override
    public Str cloneMe() {
        return this.clone();
    }

    private void dbg(final String str) {}
}
