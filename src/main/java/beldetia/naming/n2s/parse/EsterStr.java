/*
 * Joins an acid structure to one or more groups through the acid's esterification points. The last
 * substituent is taken out as the acid and the remaining ones are the ester groups, except that a
 * single ylene group bridges two copies of the acid instead. generate is overridden to do nothing.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class EsterStr extends Str {

    public EsterStr() {
        super();
        name = "ester";
    }

    @Override
    public Str cloneMe() {
        return null;
    }

    @Override
    public void generate() {
        return;
    }

    @Override
    public Molecule createParentMolecule() {
        // Removing the acid leaves only the ester groups for the loop below; the acid's own
        // substituents are set not space-separated.
        final Str acid = substituents.remove(substituents.size() - 1);
        if (acid.substituents != null) {
            for (final Str st : acid.substituents) {
                st.setSpaceSeparated(false);
            }
        }
        if (substituents.size() == 1 && substituents.get(0).isYlene()) {
            return yleneEster(acid, substituents.get(0));
        }
        Molecule result = acid.getCompleteStructure();
        MolAtom esterificationPoint;
        // Each group takes a new esterification point from the acid, which is then removed so the
        // next group gets a different one; a diacid with two groups uses two distinct points. When
        // the points run out, an exception names the acid. An oxygen point with charge -1 is made
        // neutral before the single bond to the group's radical atom is added.
        for (final Str substituent : substituents) {
            esterificationPoint = acid.getEsterificationPoint();
            if (esterificationPoint == null) {
                throw new RuntimeException("Cannot esterify " + acid);
            }
            acid.removeEsterificationPoint(esterificationPoint);
            if (esterificationPoint.getAtno() == 8 && esterificationPoint.getCharge() == -1) {
                esterificationPoint.setCharge(0);
            }
            Molecule substituentMol = substituent.getCompleteStructure();
            final MolAtom radical = getRadical(substituentMol);
            fuseCleared(result, substituentMol);
            addSimpleBond(result, esterificationPoint, radical, Molecule.BONDTYPE_SINGLE);
        }
        return result;
    }

    private Molecule yleneEster(final Str acid, final Str ylene) {
        // The clone supplies a second esterification point. The ylene's first atom bonds to the
        // original acid and its last atom to the clone, with everything fused into the original
        // acid's molecule.
        final Str acid2 = acid.clone();
        final Molecule acidMol = acid.getMolPublic();
        MolAtom esterificationPoint = acid.getEsterificationPoint();

        if (esterificationPoint == null) {
            throw new RuntimeException("Cannot esterify " + acid);
        }
        final Molecule acidMol2 = acid2.getMolPublic();
        MolAtom esterificationPoint2 = acid2.getEsterificationPoint();
        if (esterificationPoint2 == null) {
            throw new RuntimeException("Cannot esterify " + acid);
        }
        final Molecule yleneMol = ylene.getCompleteStructure();
        final MolAtom a1 = yleneMol.getAtom(0);
        final MolAtom a2 = yleneMol.getAtom(yleneMol.getAtomCount() - 1);
        fuseCleared(acidMol, yleneMol);
        addSimpleBond(acidMol, esterificationPoint, a1, Molecule.BONDTYPE_SINGLE);
        fuseCleared(acidMol, acidMol2);
        addSimpleBond(acidMol, esterificationPoint2, a2, Molecule.BONDTYPE_SINGLE);
        return acidMol;
    }
}
