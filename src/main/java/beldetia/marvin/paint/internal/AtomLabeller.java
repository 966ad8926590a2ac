/*
 * Builds the per-atom label providers a molecule painter uses and asks them for label text and
 * visibility. The constructor reads the display options from the shared MolPainterCommon, sizes an
 * array and adds labellers as enabled: atom properties, atom indexes, stereo groups, atom maps,
 * graph invariants and R/S chirality. Two of these are loaded as modules by name. setMol hands the
 * molecule to each added labeller, and ChiralityLabeller reads chirality only from it, so labels
 * requested before setMol show no R/S. getLabels joins the query label, each labeller's text, the
 * repetition range and the extra label into one "_{...}" string, and getLabelVisibility decides
 * whether the symbol, hydrogens and labels are drawn.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.modules.LonePairPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

public class AtomLabeller {
    public static final int SYMBOL_VISIBLE = 1;
    public static final int LABEL_VISIBLE = 2;
    public static final int H_VISIBLE = 4;
    /**
     * Number of filled slots in atomLabellers; setMol visits only these.
     */
    private int atomLabellerCount;
    private AtomLabelProp[] atomLabellers;
    private MolPainterCommon painterCommon;

    public AtomLabeller(MolPainterCommon painterCommon) {
        this.painterCommon = painterCommon; // backreference!
        int dispoptsExt = painterCommon.getDispoptsExt();
        int dispopts = painterCommon.getDispopts();
        // Starts at 1 for the AtomStereoGroupLabeller, which is always added; each enabled option
        // below adds one slot.
        int atomLabellersLen = 1;
        if ((dispoptsExt & DispOptConsts.ATPROP_FLAG)!=0) {
            atomLabellersLen++;
        }
        if ((dispopts & DispOptConsts.ATNUM_FLAG)!=0) {
            atomLabellersLen++;
        }
        if ((dispopts & DispOptConsts.GRINV_FLAG)!=0) {
            atomLabellersLen++;
        }
        if (painterCommon.isAtomMappingVisible()) {
            atomLabellersLen++;
        }
        // rs holds only the R/S field; ChiralityLabeller is added for any value other than RS_OFF
        // and is limited to selected atoms only for RS_SELECTED.
        int rs = dispopts & DispOptConsts.RS_MASK;
        if (rs != DispOptConsts.RS_OFF) {
            atomLabellersLen++;
        }
        atomLabellers = new AtomLabelProp[atomLabellersLen];
        if (painterCommon.isAtomPropertiesVisible()) {
            addLabeller(new AtomPropertyLabeller());
        }
        if ((dispopts & DispOptConsts.ATNUM_FLAG)!=0) {
            addLabeller("AtomIndexLabeller");
        }
        addLabeller(new AtomStereoGroupLabeller());
        if (painterCommon.isAtomMappingVisible()) {
            addLabeller(new AtomMapLabeller());
        }
        if ((dispopts & DispOptConsts.GRINV_FLAG)!=0) {
            addLabeller("AtomGrinvLabeller");
        }
        if (rs != DispOptConsts.RS_OFF) {
            addLabeller(new ChiralityLabeller(rs == DispOptConsts.RS_SELECTED));
        }
    }


    public void setMol(MoleculeGraph mol) {
        for (int i = 0; i < atomLabellerCount; ++i) {
            atomLabellers[i].setMol(mol);
        }
    }

    private void addLabeller(String name) {
        // MarvinModule.load is called with the class name and a null argument; a null result
        // becomes a RuntimeException, so a missing module makes construction fail.
        AtomLabelProp al = (AtomLabelProp)MarvinModule.load(name, null);
        if (al == null) {
            throw new RuntimeException("cannot load atom labeller module " + name);
        }
        addLabeller(al);
    }

    private void addLabeller(AtomLabelProp al) {
        // If more labellers are added than were counted, the array grows by one slot for each
        // extra labeller and a warning is printed, so adding never fails.
        if (atomLabellerCount >= atomLabellers.length) {
            // should never happen:
            AtomLabelProp[] newArray = new AtomLabelProp[atomLabellerCount + 1];
            System.arraycopy(atomLabellers, 0, newArray, 0, atomLabellerCount);
            atomLabellers = newArray;
            System.err.println("WARNING: atom labeller array size increased to "
                               + atomLabellerCount + " by " + al);
        }
        atomLabellers[atomLabellerCount++] = al;
    }

    public String getLabels(MolAtom a, int labelFlags) {
        StringBuffer sb;
        sb = new StringBuffer();
        sb.append("_{");
        String qlabel = a.getQueryLabel();
        if (!painterCommon.isValencePropertyVisible()) {
            // Strips valence properties v1 to v8 and repairs the list: "(s2,v3)" becomes "(s2,)"
            // and then "(s2)", while "(v3)" becomes "()" and is removed, together with a following
            // comma.
            qlabel = qlabel.replaceAll("v[1-8],{0,1}","").replaceAll("\\(,","\\(").replaceAll(",\\)","\\)").replaceAll("\\(\\),{0,1}","");
        }
        sb.append(qlabel);
        // The buffer already holds the two characters "_{", so a length above 2 means the query
        // label was not empty.
        if (sb.length()>2) {
            sb.append(';'); // separates the query label from the other labels
        }
        for (int i = 0; i < atomLabellers.length; ++i) {
            atomLabellers[i].appendLabel(sb, a, labelFlags);
        }

        if (a.getMaxRepetitions() != 1) {
            sb.append("(L");
            sb.append(a.getMinRepetitions());
            sb.append('-');
            sb.append(a.getMaxRepetitions());
            sb.append("),");
        }
        if (a.getExtraLabel() != null && !a.getExtraLabel().equals("")) {
            sb.append(a.getExtraLabel());
            sb.append(",");
        }
        int sblen = sb.length();
        // Drops one trailing ',' or ';' before closing, so "_{(R)," becomes "_{(R)}"; with nothing
        // after "_{" the result is the empty string.
        if (sblen > 2) { // something after the opening "_{"
            if (sb.charAt(sblen - 1) == ',' || sb.charAt(sblen - 1) == ';') {
                sb = new StringBuffer(sb.toString().substring(0, sblen - 1));
            }
            sb.append("}");
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * returns atomic symbol, hydrogen and letter label visibility
     * for the given atom
     * @return combination of SYMBOL_VISIBLE, LABEL_VISIBLE and H_VISIBLE
     */
    public int getLabelVisibility(MolAtom atom, int mode, int dim) {
        MolPainterCommon painter = painterCommon;
        int ret = 0;
        int renderingStyle = painter.getRenderingStyle();
        int numH = atom.getImplicitHcount() + atom.getExplicitHcount();
        boolean hVisible = false;
        if (renderingStyle <= DispOptConsts.STICKS) {
            hVisible = (isHvisible(atom) && numH != 0);
            if (hVisible) {
                ret |= H_VISIBLE;
            }
        }

        int atno = atom.getAtno();
        int dispopts = painter.getDispopts();
        boolean avErrorShown =
           ((painter.isValenceErrorVisible() && painter.isErrorVisible())
                || painter.isValenceErrorVisibleInView())
           && atom.hasValenceError();

        // Carbon and atno 0 atoms show their symbol only when something marks them: mode 0, a
        // visible charge, visible hydrogens, selection, a shown valence error, an alias or a mass
        // number. Visible hydrogens do not count when EXPLICITH_FLAG is set and the atom has no
        // implicit H. In 3D with symbols hidden none of these apply, but a radical still forces
        // the symbol because it sits outside that test.
        if (!(dim == 3 && !painter.isAtomSymbolsVisible3D()) && 
            ((atno != 6 && atno != 0) || mode == 0 ||
             (atom.getCharge() != 0 && LonePairPainter.isChargeVisible(atom)) ||
             (hVisible && ((dispopts & DispOptConsts.EXPLICITH_FLAG) == 0 || atom.getImplicitHcount() != 0)) ||
             atom.isSelected() ||
             avErrorShown ||
             atom.getAliasstr() != null ||
             atom.getMassno() != 0) ||
            atom.getRadical() != 0) {
            ret |= SYMBOL_VISIBLE;
        }
        // ok, atomic symbol is drawn, but what about those 'a=b' labels? (atom properties, extents...)
        if (isLabelVisible(atom)) {
            ret |= LABEL_VISIBLE;
        }
        return ret;
    }

    // returns true if any of the atom labellers or the atom's own labels are visible
    private boolean isLabelVisible(MolAtom a) {
        for (int i = 0; i < atomLabellers.length; i++) {
            if (atomLabellers[i].isVisible(a)) {
                return true;
            }
        }
        // With no labeller visible, the atom's own query label, any non-null extra label or a
        // repetition maximum other than 1 still makes labels visible.
        return !a.getQueryLabel().equals("") ||
                a.getExtraLabel() != null ||
                a.getMaxRepetitions() != 1;
    }


    /**
     * Labels the chiral atoms with their CIP chirality, "(R)" or "(S)": all of them, or only the
     * selected ones, as the R/S display option says.
     */
    private static class ChiralityLabeller extends AtomLabelProp {
        private final boolean selectedOnly;
        private MoleculeGraph mol;
        private int[] chirality;

        ChiralityLabeller(boolean selectedOnly) {
            this.selectedOnly = selectedOnly;
        }

        public void setMol(MoleculeGraph mol) {
            this.mol = mol;
            // Chirality is cached by atom index when the molecule is set, so later lookups use
            // indexOf to map an atom back to its slot.
            chirality = new int[mol.getAtomCount()];
            for (int i = 0; i < chirality.length; ++i) {
                chirality[i] = mol.getChirality(i);
            }
        }

        private int chirality(MolAtom atom) {
            int i = mol != null ? mol.indexOf(atom) : -1;
            // Yields 0, meaning no label, when no molecule was set, when the atom is not in the
            // molecule, or when only selected atoms are labelled and this one is not.
            return i >= 0 && (!selectedOnly || atom.isSelected()) ? chirality[i] : 0;
        }

        public boolean isVisible(MolAtom atom) {
            return chirality(atom) != 0;
        }

        public void appendLabel(StringBuffer buf, MolAtom atom, int atomidx) {
            int c = chirality(atom);
            if (c != 0) {
                // Any nonzero value other than CHIRALITY_R is written as "(S)"; the trailing comma
                // is the separator that getLabels trims at the end.
                buf.append(c == StereoConstants.CHIRALITY_R ? "(R)" : "(S)").append(',');
            }
        }
    }

    private boolean isHvisible(MolAtom a) {
        int atno = a.getAtno();
        // frees is the bond count minus the explicit H count; a carbon bonded to one other atom
        // and no explicit H gives 1, so IMPLICITH_HETEROTERM shows its hydrogens.
        int frees = a.getBondCount() - a.getExplicitHcount();
        int Hmode = painterCommon.getDispopts() & DispOptConsts.IMPLICITH_MASK;
        // Hetero, heteroterm and all each satisfy Hmode >= IMPLICITH_HETERO, so they show H on
        // non-carbon atoms and on charged, radical or isotope-labelled carbon; heteroterm adds
        // terminal atoms, and all shows H on every atom.
        return Hmode == DispOptConsts.IMPLICITH_ALL ||
            Hmode >= DispOptConsts.IMPLICITH_HETERO && (atno != 6 ||
                                     a.getCharge() != 0 ||
                                     a.getRadical() != 0 ||
                                     a.getMassno() != 0) ||
            (Hmode == DispOptConsts.IMPLICITH_HETEROTERM && frees <= 1);
    }
}
