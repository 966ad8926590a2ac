package beldetia.enumeration;

import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Gives the tautomers of a query reached by moving a hydrogen between the ends of a
 * three-atom system, H-X-Y=Z to X=Y-Z-H, where one end is N, O or S and the other N, O, S or C
 * (keto-enol, imine-enamine, amide-imidic acid, ...) and X has single bonds only, repeated on the
 * results. The query is taken
 * in each of its Kekule forms; a query with no such tautomer gives nothing.
 */
public class TautomerEnumerator extends QueryMolEnumerator {

    private static final int MAX_TAUTOMERS = 50;

    private List<Molecule> forms = null;
    private int next = 0;

    public TautomerEnumerator() {
    }

    @Override
    public void setMol(Molecule mol) {
        next = 0;
        forms = null;
        // Work on a Kekule copy: shifts and flips need explicit single and double bonds, and the
        // caller's molecule stays unchanged.
        Molecule start = mol.cloneMolecule();
        start.dearomatize();
        List<Molecule> found = new ArrayList<Molecule>();
        HashSet<String> seen = new HashSet<String>();
        found.add(start);
        seen.add(key(start));
        // Forms added during the loop are expanded in turn, so shifts and flips chain; the start
        // form counts toward the cap.
        for (int i = 0; i < found.size() && found.size() < MAX_TAUTOMERS; i++) {
            List<Molecule> next = shifts(found.get(i));
            next.addAll(flips(found.get(i)));
            for (Molecule t : next) {
                // Checking the cap per form keeps the list at 50 at most; a form whose key was
                // already seen is dropped.
                if (found.size() < MAX_TAUTOMERS && seen.add(key(t))) {
                    found.add(t);
                }
            }
        }
        // Finding only the start form means there is no tautomer: forms stays null and not even
        // the query is given.
        if (found.size() > 1) {
            forms = found;
        }
    }

    private static String key(Molecule m) {
        try {
            return MolExporter.exportToFormat(m, "smiles:u");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean isHetero(MolAtom a) {
        int z = a.getAtno();
        return z == 7 || z == 8 || z == 16;
    }

    private static boolean hasMultipleBond(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() != 1) {
                return true;
            }
        }
        return false;
    }

    /** Every single 1,3-hydrogen shift of a structure whose hydrogen donor has single bonds only. */
    private static List<Molecule> shifts(Molecule m) {
        List<Molecule> result = new ArrayList<Molecule>();
        for (int xi = 0; xi < m.getAtomCount(); xi++) {
            MolAtom x = m.getAtom(xi);
            if (x.getImplicitHcount() == 0 || x.getCharge() != 0
                    || !(isHetero(x) || x.getAtno() == 6) || hasMultipleBond(x)) {
                continue;
            }
            for (int i = 0; i < x.getBondCount(); i++) {
                MolBond xy = x.getBond(i);
                MolAtom y = xy.getOtherAtom(x);
                if (xy.getType() != 1) {
                    continue;
                }
                for (int k = 0; k < y.getBondCount(); k++) {
                    MolBond yz = y.getBond(k);
                    MolAtom z = yz.getOtherAtom(y);
                    // At least one end must be N, O or S, so carbon-only shifts such as H-C-C=C
                    // are skipped.
                    if (z == x || yz.getType() != 2 || z.getCharge() != 0
                            || !(isHetero(x) || isHetero(z))
                            || !(isHetero(z) || z.getAtno() == 6)) {
                        continue;
                    }
                    Molecule t = m.cloneMolecule();
                    // Indexes from m are used on the clone, which must keep the bond order of m.
                    t.getBond(m.indexOf(xy)).setType(2);
                    t.getBond(m.indexOf(yz)).setType(1);
                    t.valenceCheck();
                    if (!t.hasValenceError()) {
                        result.add(t);
                    }
                }
            }
        }
        return result;
    }

    /** The other Kekule forms one step away: each ring whose bonds alternate single and double, flipped. */
    private static List<Molecule> flips(Molecule m) {
        List<Molecule> result = new ArrayList<Molecule>();
        for (int[] ring : m.getSSSRBonds()) {
            boolean alternating = ring.length % 2 == 0;
            for (int j = 0; j < ring.length && alternating; j++) {
                int t = m.getBond(ring[j]).getType();
                // The last bond is compared with the first, so the whole cycle must alternate.
                alternating = (t == 1 || t == 2) && t != m.getBond(ring[(j + 1) % ring.length]).getType();
            }
            if (alternating) {
                Molecule t = m.cloneMolecule();
                for (int b : ring) {
                    t.getBond(b).setType(3 - t.getBond(b).getType());
                }
                result.add(t);
            }
        }
        return result;
    }

    @Override
    public boolean hasMoreElements() {
        return forms != null && next < forms.size();
    }

    @Override
    public Molecule nextElement() {
        // Each call gives a fresh copy, so callers cannot alter the stored forms.
        return hasMoreElements() ? forms.get(next++).cloneMolecule() : null;
    }
}
