/*
 * Each test builds a MolSearch through search(), which sets the internal licence environment,
 * search options of a numeric type, the query and the target, and then calls findAll, findFirst,
 * isMatching or findAllHits. A hit is an array giving, for each query atom in order, the index of
 * its target atom. The comments beside the calls mark type 2 as substructure, 4 as full, 5 as
 * duplicate and 6 as superstructure. The last test leaves out the licence environment and expects
 * setQuery to throw.
 */
package beldetia.sss.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import org.junit.Test;

/**
 * The search API as the other parts call it: a query in a target by search type, with the target
 * atom of each query atom, behind the Structure Search licence that the internal search
 * environment is granted.
 */
public class MolSearchTest {

    private static MolSearch search(String query, String target, int type) throws Exception {
        MolSearch s = new MolSearch();
        // Without this environment setQuery throws LicenseException, as refusesWithoutLicence
        // shows.
        s.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        s.setSearchOptions(new MolSearchOptions(type));
        s.setQuery(MolImporter.importMol(query));
        s.setTarget(MolImporter.importMol(target));
        return s;
    }

    @Test
    public void substructureHitsGiveTheTargetAtomOfEachQueryAtom() throws Exception {
        // Worked trace: target atoms run C0 C1 O2(=) O3, then ring 4-9, then C10 O11 O12(=); the
        // query's carbon, double-bonded oxygen and single-bonded oxygen give {1,2,3} for the
        // acetyl group and {10,12,11} for the acid group.
        int[][] hits = search("C(=O)O", "CC(=O)Oc1ccccc1C(O)=O", 2).findAll();
        assertEquals(2, hits.length);
        assertArrayEquals(new int[] {1, 2, 3}, hits[0]);
        assertArrayEquals(new int[] {10, 12, 11}, hits[1]);
        // The ~ bond matches any bond, so in CCO the only carbon-oxygen pair is atoms 1 and 2;
        // findFirst returns null when nothing matches.
        assertArrayEquals(new int[] {1, 2}, search("[#6]~[#8]", "CCO", 2).findFirst());
        assertNull(search("CCN", "CCO", 2).findFirst());
    }

    @Test
    public void searchTypesDecideWhatMatches() throws Exception {
        assertTrue(search("CCO", "OCC", 4).isMatching());       // full
        assertFalse(search("CCO", "CCCO", 4).isMatching());
        assertTrue(search("CCO", "CCCO", 2).isMatching());      // substructure
        assertTrue(search("CC(=O)Oc1ccccc1C(O)=O", "c1ccccc1", 6).isMatching()); // superstructure
        assertFalse(search("c1ccccc1", "CC(=O)Oc1ccccc1C(O)=O", 6).isMatching());
        // The duplicate type compares stereo, so @ and @@ at the same center do not match.
        assertTrue(search("C[C@H](N)O", "C[C@H](N)O", 5).isMatching()); // duplicate
        assertFalse(search("C[C@H](N)O", "C[C@@H](N)O", 5).isMatching());
    }

    @Test
    public void duplicateSearchComparesTheMembersOfAtomLists() throws Exception {
        assertTrue(search("[C,N]O", "[N,C]O", 5).isMatching());
        assertFalse(search("[C,N]O", "[S,P]O", 5).isMatching());
    }

    @Test
    public void aFilterSetAfterASearchAppliesToTheNextOne() throws Exception {
        MolSearch s = search("CO", "CCO", 2);
        assertTrue(s.isMatching());
        // Changing the filter affects the next isMatching call: ethanol's mass is far below 1000,
        // so the same pair now fails.
        s.setFilter("mass() > 1000");
        assertFalse(s.isMatching());
    }

    @Test
    public void reactionSearchWithAnExcludedTargetAtom() throws Exception {
        MolSearch s = search("[C:1]O>>[C:1]Cl", "CCO", 2);
        // The int array marks target atom 0 as excluded; reactant C1 and O2 then pair with product
        // C4 and Cl5, giving {1, 2, 4, 5}.
        s.setTarget(MolImporter.importMol("C[CH2:1]O>>C[CH2:1]Cl"), new int[] {0});
        assertArrayEquals(new int[] {1, 2, 4, 5}, s.findFirst());
    }

    @Test
    public void twoUndefinedRAtomsDoNotTakeTheSameImplicitHydrogen() throws Exception {
        Molecule q = MolImporter.importMol("CC(C)C"); // atoms 2 and 3 become R atoms on atom 1
        for (int i = 2; i < 4; i++) {
            q.getAtom(i).setAtno(134);
            q.getAtom(i).setRgroup(i - 1);
        }
        MolSearch s = search("C", "CC(C)C", 2);
        MolSearchOptions o = new MolSearchOptions(2);
        o.setUndefinedRAtom(3);
        // Replacing the options drops nothing set earlier except the options, so the query set
        // next keeps the licensed search.
        s.setSearchOptions(o);
        s.setQuery(q);
        for (SearchHit h : s.findAllHits()) { // target atom 1 has one hydrogen
            int[][] g = h.getGroupHit();
            // A hit that puts query atom 1 on target atom 1 with both R atoms matching no target
            // atom would have both R atoms using its single hydrogen; no such hit may appear.
            assertFalse(g[1][0] == 1 && g[2].length == 0 && g[3].length == 0);
        }
    }

    @Test
    public void tautomerSearchFindsTheTautomersOfAnAromaticQuery() throws Exception {
        // Hydroxypyridine and pyridone differ only by where the hydrogen sits, so plain
        // substructure search fails until tautomer search is switched on.
        MolSearch s = search("Oc1ccccn1", "O=c1cccc[nH]1", 2);
        assertFalse(s.isMatching());
        MolSearchOptions o = new MolSearchOptions(2);
        o.setTautomerSearch(1);
        s.setSearchOptions(o);
        assertTrue(s.isMatching());
    }

    @Test
    public void refusesWithoutLicence() throws Exception {
        try {
            // No licence environment is set here, so setQuery is the call expected to throw.
            new MolSearch().setQuery(MolImporter.importMol("CCO"));
            fail("searched without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Structure Search"));
        }
    }
}
