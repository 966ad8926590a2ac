package beldetia.enumeration;

import beldetia.calculations.Tautomerization;
import beldetia.struc.Molecule;

/**
 * Gives the resonance contributors of a query ({@link Tautomerization}), whose bonds differ in
 * order where the electrons are delocalized, so that a search matches those bonds vaguely. A
 * query with no other contributor gives nothing.
 */
public class VagueBondEnumerator extends QueryMolEnumerator {

    private static final int MAX_CONTRIBUTORS = 50;

    private Molecule[] forms = null;
    private int next = 0;

    public VagueBondEnumerator() {
    }

    @Override
    public void setMol(Molecule mol) {
        next = 0;
        forms = null;
        Tautomerization t = new Tautomerization();
        t.setMolecule(mol);
        t.setResonantCalc(true);
        t.setMaxSpeciesCount(MAX_CONTRIBUTORS);
        t.createDACouples();
        // A critical error or a lone contributor leaves forms null, so the query gives nothing.
        if (t.getCriticalErrorFlag() || t.getTCount() < 2) {
            return;
        }
        // Contributors are taken once here; the Tautomerization object is not kept.
        forms = new Molecule[t.getTCount()];
        for (int i = 0; i < forms.length; i++) {
            forms[i] = t.getTMolecule(i);
        }
    }

    @Override
    public boolean hasMoreElements() {
        return forms != null && next < forms.length;
    }

    @Override
    public Molecule nextElement() {
        // A copy is given each time, so the stored contributors stay as computed.
        return hasMoreElements() ? forms[next++].cloneMolecule() : null;
    }
}
