/*
 * Enumerates a single query bond. init finds the first query bond between two selected atoms that
 * has no query string, and each nextElement returns a clone in which that bond is replaced by a
 * QueryBond of the next candidate type, tagged "NONAROMATIC". The replacement carries a query
 * string, so findBondList skips it in the output; another instance run on that output therefore
 * picks the next such bond.
 */
package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;

public class QueryBondListEnumerator extends QueryMolEnumerator {

    private static final int [][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    private Molecule mol     = null;
    /**
     * Index of the chosen bond. It is -1 when no bond qualifies, which makes hasMoreElements false
     * and leaves bondTypes null.
     */
    private int listBond     = -1;

    private int typeIndex    = -1;
    private int bondTypes [] = null;

    private static int findBondList (Molecule molP) {
        int count = molP.getBondCount();
        for (int i = 0;i < count;i++) {
            MolBond mb = molP.getBond(i);
            if (SelectionUtil.isSelected(mb.getAtom1()) && SelectionUtil.isSelected(mb.getAtom2()) && mb.isQuery() && mb.getQuerystr() == null) {
                return i;
            }
        }
        return -1;
    }

    public QueryBondListEnumerator() {

    }

    public QueryBondListEnumerator (Molecule molP) {
        setMol(molP);
    }

    public void setMol (Molecule molP) {
        mol = molP;
        init();
    }

    public Object clone() {
        QueryBondListEnumerator qble = (QueryBondListEnumerator)super.clone();
        qble.mol = mol;
        qble.listBond = listBond;
        qble.typeIndex = typeIndex;
        qble.bondTypes = bondTypes;
        return qble;
    }

    private void init() {
        listBond = findBondList(mol);

        if (listBond != -1) {
            bondTypes = getBondTypes(mol.getBond(listBond));
            typeIndex = 0;
        }
    }

    public boolean hasMoreElements() {
        return listBond != -1 && typeIndex < bondTypes.length;
    }

    public Molecule nextElement() {
        if (hasMoreElements()) {
            return generateOutMol();
        }

        return null;
    }

    private Molecule generateOutMol() {
        Molecule outmol = mol.cloneMolecule();
        // Valence checking is switched off here; QueryCombinationEnumerator re-enables it and runs
        // it before returning a finished result.
        outmol.setValenceCheckEnabled(false);

        // The post-increment uses the current type and advances to the next one, so
        // hasMoreElements turns false after the last entry.
        int select = typeIndex++;
        MolBond mb = outmol.getBond(listBond);
        QueryBond qb = new QueryBond(mb.getAtom1(), mb.getAtom2(), mb.getFlags());
        qb.setType(bondTypes[select]);
        qb.setQuerystr("NONAROMATIC");
        outmol.removeBond(mb);
        outmol.add(qb);

        return outmol;
    }

    private static int [] getBondTypes (MolBond bond) {
        int bondType = bond.getType();

        // A type 0 bond expands to these five fixed types. Any other type takes its row from
        // ExpansionUtil.BOND_TYPES, so bondType must be a valid row index there.
        if (bondType == 0) {
            return new int [] {1, 2, 3, 4, 9};
        }

        return BOND_TYPES[bondType];
    }

}
