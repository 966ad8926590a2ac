/*
 * Checks the SubstructureSearch, MCS and MCES modules on molecules read from SMILES by the smiles
 * helper. Search objects are reused across setTarget, setQuery and excludeQueryAtom calls within a
 * test, so several tests also check that a later search starts afresh. Results are arrays indexed
 * by query atom that hold target atom indices, with -1 for a query atom left without a partner.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import org.junit.Test;

/**
 * The substructure search and maximum common substructure modules on small molecules.
 */
public class SearchModulesTest {

    /**
     * The expected result arrays are written against atom indices in SMILES order: in CC(=O)OCC
     * the atoms are C0, C1, O2, O3, C4, C5.
     */
    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    @Test
    public void substructureSearchFindsEachEmbedding() throws Exception {
        SubstructureSearch search = SubstructureSearch.initSSS();
        search.setTarget(smiles("CC(=O)OCC"));
        search.setQuery(smiles("C(=O)O"));
        assertTrue(search.findFirst());
        // Query atoms C, =O and O map to target atoms 1, 2 and 3: the carbonyl carbon, its
        // double-bonded O and the ester O.
        assertArrayEquals(new int[] {1, 2, 3}, search.getResult());
        // No second embedding is expected: the single-bonded and double-bonded O of the query
        // cannot swap places.
        assertFalse(search.findNext());

        search.setTarget(smiles("CCOCC"));
        search.setQuery(smiles("C=O"));
        // Diethyl ether has no C=O, so the same object with a new target and query must report no
        // hit.
        assertFalse(search.findFirst());
    }

    @Test
    public void substructureSearchMapsQueryPartsApart() throws Exception {
        // the second part of the query need not lie next to the first
        SubstructureSearch search = SubstructureSearch.initSSS();
        search.setTarget(smiles("CC(=O)OCC"));
        search.setQuery(smiles("C=O.CO"));
        assertTrue(search.findFirst());
    }

    @Test
    public void substructureSearchMapsNoMoreHydrogensThanTheAtomHas() throws Exception {
        // atom 1 has one H atom and one implicit H: the two query H never both take the implicit one
        SubstructureSearch search = SubstructureSearch.initSSS();
        search.setTarget(smiles("[H]C(C)C"));
        search.setQuery(smiles("[H]C([H])C"));
        // search() gathers every hit; each is checked that query atoms 0 and 2, the two H, are not
        // both -3.
        assertTrue(search.search());
        for (int i = 0; i < search.getResultCount(); i++) {
            assertFalse(search.getResult(i)[0] == -3 && search.getResult(i)[2] == -3);
        }
    }

    @Test
    public void substructureSearchLeavesAnExcludedQueryAtomUnmapped() throws Exception {
        // the excluded N needs no partner, and none is given to it
        SubstructureSearch search = SubstructureSearch.initSSS();
        search.setTarget(smiles("CC=O"));
        search.setQuery(smiles("O=CN"));
        // Query atom 2 is the N of O=CN; the target CC=O has no N, so without the exclusion there
        // would be no hit.
        search.excludeQueryAtom(2);
        assertTrue(search.findFirst());
        // O goes to target 2, C to target 1 and the excluded N to -1.
        assertArrayEquals(new int[] {2, 1, -1}, search.getResult());
    }

    @Test
    public void substructureSearchStartsFromAnAllowedAtomAfterALaterExclusion() throws Exception {
        SubstructureSearch search = SubstructureSearch.initSSS();
        search.setTarget(smiles("CCN"));
        search.setQuery(smiles("O=CN"));
        // While the O is still in the query, CCN has nothing to match it.
        assertFalse(search.findFirst());
        search.excludeQueryAtom(0);
        // After atom 0, the O, is excluded, the same object must map C and N onto target atoms 1
        // and 2, so the atom the search starts from is chosen again rather than kept from the
        // failed search.
        assertTrue(search.findFirst());
        assertArrayEquals(new int[] {-1, 1, 2}, search.getResult());
    }

    @Test
    public void mcsOfTwoMolecules() throws Exception {
        MCS mcs = new MCS();
        mcs.setMolecules(smiles("c1ccccc1CCO"), smiles("Oc1ccccc1CC"));
        // Hits of fewer than three atoms are not reported.
        mcs.setMinimumCommonSize(3);
        assertTrue(mcs.findFirst());
        // The expected 8 atoms are the benzene ring and the two-carbon chain; the O sits at the
        // chain end in one molecule and on the ring in the other, so it stays out.
        assertEquals(8, mcs.getResultSize());
    }

    @Test
    public void mcsTriesEveryStartingAtomAgainForANewTarget() throws Exception {
        // the first hit covers the whole query; the next target still has its own hit
        MCS mcs = new MCS();
        mcs.setMolecules(smiles("CCO"), smiles("OCC"));
        mcs.setMinimumCommonSize(2);
        // The first target is searched before setTarget, so the second search must start over; the
        // expected 2 is the C-C of ethane.
        assertTrue(mcs.search());
        mcs.setTarget(smiles("CC"));
        assertTrue(mcs.search());
        assertEquals(2, mcs.getResultSize());
    }

    @Test
    public void mcsListsTheBorderAtomsOfASmallHit() throws Exception {
        // both hit atoms have unmapped target neighbours: five border entries for a two-atom hit
        MCS mcs = new MCS();
        mcs.setMolecules(smiles("CN"), smiles("N(C(C)(C)C)(C(C)(C)C)C(C)(C)C"));
        mcs.setMinimumCommonSize(2);
        assertTrue(mcs.findFirst());
        // The hit maps C-N onto a tert-butyl carbon and the N: the N keeps two unmapped carbon
        // neighbours and that carbon three methyls, so 2 + 3 = 5 entries.
        assertEquals(5, mcs.getRGroupAtoms().length);
    }

    @Test
    public void mcsKeepsTheBondsBetweenMappedAtoms() throws Exception {
        // five atoms of the bicycle would need a bond that cyclohexane lacks
        MCS mcs = new MCS();
        mcs.setMolecules(smiles("C1CC2CC1C2"), smiles("C1CCCCC1"));
        // With ring bonds allowed to break, parts of rings can be hit; the expected size 4 holds
        // only if every bond between mapped atoms exists in both molecules.
        mcs.setDontBreakRingBonds(false);
        mcs.setMinimumCommonSize(2);
        assertTrue(mcs.search());
        assertEquals(4, mcs.getResultSize());
    }

    @Test
    public void mcsKeepsTheBondsBetweenMappedAtomsWhenBondTypesAreIgnored() throws Exception {
        MCS mcs = new MCS();
        mcs.setMolecules(smiles("C1CC2CC1C2"), smiles("C1CCCCC1"));
        mcs.setDontBreakRingBonds(false);
        // The same limit of 4 atoms must hold when bond orders are not compared.
        mcs.setIgnoreBondType(true);
        mcs.setMinimumCommonSize(2);
        assertTrue(mcs.search());
        assertEquals(4, mcs.getResultSize());
    }

    @Test
    public void mcsMapsFusedRingsWhole() throws Exception {
        MCS mcs = new MCS();
        mcs.setMolecules(smiles("C1CCC2CCCCC2C1"), smiles("C1CCC2CC3CCCCC3CC2C1"));
        mcs.setMinimumCommonSize(2);
        assertTrue(mcs.search());
        // Decalin's ten atoms are expected to map whole into the tricyclic target.
        assertEquals(10, mcs.getResultSize());
    }

    @Test
    public void mcesMapsTheCommonBonds() throws Exception {
        MCES mces = new MCES();
        mces.setMolecules(smiles("c1ccccc1CCO"), smiles("Oc1ccccc1CC"));
        mces.setMinComponentSize(1);
        assertTrue(mces.search());
        // Eight common bonds, six in the ring plus ring-C and C-C, form one connected component;
        // atom 8 of c1ccccc1CCO is its O.
        assertEquals(8, mces.getBondCount());
        assertEquals(1, mces.getComponentCount());
        assertEquals(-1, mces.getAtomMapping()[8]); // the hydroxyl O has no partner
    }
}
