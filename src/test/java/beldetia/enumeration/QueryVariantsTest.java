package beldetia.enumeration;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The variants of a query that search expands it to: tautomers, resonance contributors and the
 * two readings of an aromatic ring.
 */
public class QueryVariantsTest {

    /**
     * Drains the enumerator after setMol. Each variant is written as unique SMILES, so comparisons
     * do not depend on atom order. Input with no variants gives an empty list.
     */
    private static List<String> variants(QueryMolEnumerator e, String smiles) throws Exception {
        e.setMol(MolImporter.importMol(smiles));
        List<String> l = new ArrayList<String>();
        while (e.hasMoreElements()) {
            l.add(MolExporter.exportToFormat(e.nextElement(), "smiles:u"));
        }
        return l;
    }

    private static String u(String smiles) throws Exception {
        return MolExporter.exportToFormat(MolImporter.importMol(smiles), "smiles:u");
    }

    @Test
    public void hydrogenMovesBetweenTheEndsOfThreeAtoms() throws Exception {
        // The input form comes first, then the two forms with the hydrogen moved, in this order.
        assertEquals(List.of(u("CC(N)=O"), u("C=C(N)O"), u("CC(=N)O")),
                variants(new TautomerEnumerator(), "CC(N)=O"));
        // 2-pyridone: the 1H-, 3H- and 5H-ones and both Kekule forms of the enol
        assertEquals(5, variants(new TautomerEnumerator(), "O=C1C=CC=CN1").size());
        // With no movable hydrogen the result is empty: the input itself is not returned.
        assertEquals(List.of(), variants(new TautomerEnumerator(), "CCC"));
    }

    @Test
    public void resonanceAndAromaticReadings() throws Exception {
        // The pentadienyl anion gives two resonance contributors.
        assertEquals(2, variants(new VagueBondEnumerator(), "C=CC=C[CH2-]").size());
        assertEquals(List.of(), variants(new VagueBondEnumerator(), "CCO"));
        // The Kekule reading comes before the aromatic one.
        assertEquals(List.of(u("C1=CC=CC=C1"), u("c1ccccc1")),
                variants(new AmbiguousAromaticEnumerator(), "C1=CC=CC=C1"));
    }
}
