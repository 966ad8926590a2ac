/*
 * Builds a benzo-fused ring parent from a CXSMILES template chosen by the type constant, turns
 * template atoms into hetero atoms at their locants, and for the BENZOOLE type rearranges bonds
 * around an oxygen at locant 1 or 3. The constructor registers each hetero atom as a substituent
 * of a StructureToken and also keeps it in its own list. createParentMolecule later reads each
 * hetero atom's locant to change the matching token atom, then marks a default radical position.
 * Constructing an instance also sets structureMatches on the shared N2S state.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class BenzoFusedStr extends Str {
    private StructureToken basicStruc = null;
    private ArrayList<HeteroAtomStr> heteroAtoms = new ArrayList<HeteroAtomStr>();
    /**
     * Holds BENZOOLE, BENZOINE or BENZOEPINE; getSmiles throws for any other value, so
     * construction with an unknown type fails.
     */
    private int type;

    private final static String BENZO5 = "c12cccc1cccc2 |$7a;1;2;3;3a;4;5;6;7$|";
    private final static String BENZO6 = "c12ccccc1cccc2 |$8a;1;2;3;4;4a;5;6;7;8$|";
    private final static String BENZO7 = "c12cccccc1cccc2 |$9a;1;2;3;4;5;5a;6;7;8;9$|";

    public final static int BENZOOLE = 5;
    public final static int BENZOINE = 6;
    public final static int BENZOEPINE = 7;

    /**
     * Locants are read at the same index as heteroAtoms, so the locant list needs at least as many
     * entries as there are hetero atoms.
     */
    public BenzoFusedStr(final int type, final ArrayList<HeteroAtomStr> heteroAtoms, final LocantList locants) {
        super();
        N2S.getState().structureMatches = true;
        name = "BenzoFusedStr";
        this.type = type;
        basicStruc = new StructureToken("benzofused", getSmiles());
        for (int i = 0; i < heteroAtoms.size(); i++) {
            final HeteroAtomStr ha = heteroAtoms.get(i);
            basicStruc.addSubstituent(locants.getLocant(i), ha);
            this.heteroAtoms.add(ha);
            if (locants.getLocant(i) instanceof NonStdValenceLocant) {
                //TODO hidrogenek szama
            }
        }
    }

    private String getSmiles() {
        switch (type) {
            case BENZOOLE:
                return BENZO5;
            case BENZOEPINE:
                return BENZO7;
            case BENZOINE:
                return BENZO6;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Molecule createParentMolecule() {
        final Molecule mol = basicStruc.getParentMol(true);

        for (final HeteroAtomStr ha : heteroAtoms) {
            // Each hetero atom's locant in the parent is looked up among basicStruc's atoms, and
            // that atom is changed to the hetero atom's atomic number.
            changeAtom(basicStruc.getAtom(ha.getLocantInParent().getSimpleLocant()), ha.getAtno());
        }

        //to differentiate chromen
        if (type == BENZOOLE) {
            // single records whether the locant-1 branch ran, so that an oxygen at locant 3 does
            // not then re-set the bonds around locant 1. With oxygen at 1, the non-oxygen bonds at
            // 1 and 3 become single and the 2–3 bond double. With oxygen only at 3, the bonds at 3
            // and 1 become single and the 1–2 bond double.
            int single = -1;
            if (setBonds(mol, 1)) {
                setBondsType(mol, 3, Molecule.BONDTYPE_SINGLE);
                mol.getAtom(getAtomIndex(2)).getBondTo(mol.getAtom(getAtomIndex(3))).setType(Molecule.BONDTYPE_DOUBLE);
                single = 1;
            }
            if (setBonds(mol, 3)) {
                if (single < 0) {
                    setBondsType(mol, 1, Molecule.BONDTYPE_SINGLE);
                    mol.getAtom(getAtomIndex(1)).getBondTo(mol.getAtom(getAtomIndex(2))).setType(Molecule.BONDTYPE_DOUBLE);
                }
            }
        }
        // Locant 1 gets the "defaultRadical" marker if it still has implicit hydrogens after the
        // edits; otherwise locant 2 gets it if it has any. If neither has implicit hydrogens, no
        // marker is set.
        final MolAtom ma1 = basicStruc.getAtom(Locant.One);
        if (ma1.getImplicitHcount() != 0) {
            addLocant(ma1, "defaultRadical");
        } else {
            final MolAtom ma2 = basicStruc.getAtom(Locant.Two);
            if (ma2.getImplicitHcount() != 0) {
                addLocant(ma2, "defaultRadical");
            }
        }
        return mol;
    }

    /**
     * for chromen prefix
     *
     * @param mol the molecule
     * @param loc the locant of the atom to check
     * @return true if the atom is an oxygen and its bonds were set to single
     */
    private boolean setBonds(final Molecule mol, final int loc) {
        if (UtilLegacy.isOxygen(mol.getAtom(getAtomIndex(loc)))) {
            setBondsType(mol, loc, Molecule.BONDTYPE_SINGLE);
            return true;
        }
        return false;
    }

    /**
     * only for chromen prefix sets bond types, except for bonds to oxygen
     *
     * @param mol the molecule
     * @param ai o index
     * @param type type of bonds needed to be set
     */
    private void setBondsType(final Molecule mol, final int ai, final int type) {
        // ai is used directly as the atom index, the same value getAtomIndex passes through from a
        // locant.
        final MolAtom atom = mol.getAtom(ai);
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (!UtilLegacy.isOxygen(atom.getBond(i).getOtherAtom(atom))) {
                atom.getBond(i).setType(type);
            }
        }
    }

    private int getAtomIndex(final int loc) {
        return loc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Str cloneMe() {
        return (BenzoFusedStr) clone();
    }
}
