/*
 * Applies reaction schemas with MReactor and compares products as unique SMILES: mapped
 * esterification over several reactants, an unmapped schema mapped automatically, refused schemas,
 * new atoms bonded in the product, and a schema replaced by a later one.
 */
package beldetia.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A reaction schema applied by MReactor to reactants one after another, and the atom mapping
 * that the schema goes through.
 */
public class MReactorTest {

    /**
     * Drains react until it returns null; each product is rewritten through SMILES with its atom
     * maps cleared, so the unique SMILES compare independently of map numbers.
     */
    private static List<String> products(MReactor reactor, String smiles) throws Exception {
        reactor.setReactant(MolImporter.importMol(smiles));
        List<String> list = new ArrayList<String>();
        Molecule p;
        while ((p = reactor.react()) != null) {
            Molecule m = MolImporter.importMol(MolExporter.exportToFormat(p, "smiles"));
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setAtomMap(0);
            }
            list.add(MolExporter.exportToFormat(m, "smiles:u"));
        }
        return list;
    }

    /**
     * Canonicalises an expected SMILES the same way products does, so both sides compare as
     * strings.
     */
    private static String unique(String smiles) throws Exception {
        return MolExporter.exportToFormat(MolImporter.importMol(smiles), "smiles:u");
    }

    @Test
    public void esterifiesEachReactantInTurn() throws Exception {
        MReactor reactor = new MReactor();
        reactor.setSchema((RxnMolecule) MolImporter.importMol(
                "[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O:3]C"));
        assertEquals(List.of(unique("CC(=O)OC")), products(reactor, "CC(=O)O"));
        assertEquals(List.of(unique("COC(=O)c1ccccc1")), products(reactor, "OC(=O)c1ccccc1"));
        // malonic acid: each carboxyl gives its own monoester
        List<String> malonic = products(reactor, "OC(=O)CC(=O)O");
        // The two matches give equal unique SMILES because the acid is symmetric.
        assertEquals(2, malonic.size());
        assertEquals(unique("COC(=O)CC(=O)O"), malonic.get(0));
        assertEquals(malonic.get(0), malonic.get(1));
        // Ethanol has no carboxyl, so react returns null at once and the list is empty.
        assertEquals(List.of(), products(reactor, "CCO"));
    }

    @Test
    public void unmappedSchemaIsMappedAndLeavingAtomsGo() throws Exception {
        MReactor reactor = new MReactor();
        // no atom maps: the mapper pairs the atoms; the hydroxyl O leaves, chlorine comes
        reactor.setSchema((RxnMolecule) MolImporter.importMol("CO>>CCl"));
        assertEquals(List.of(unique("CCCl")), products(reactor, "CCO"));
        reactor.setReactant(MolImporter.importMol("CC"));
        // Ethane has no oxygen to match, so the first react already returns null.
        assertNull(reactor.react());
    }

    @Test
    public void badSchemasAreRefused() throws Exception {
        try {
            new MReactor().setSchema((RxnMolecule) MolImporter.importMol(
                    "[C:1][O:1]>>[C:1]"));
            fail("a map number twice on one side was accepted");
        } catch (IllegalArgumentException e) {
            // The same map number twice on the reactant side is refused, with the number in the
            // message.
            assertTrue(e.getMessage(), e.getMessage().contains("Atom map 1"));
        }
        try {
            new MReactor().setSchema(new RxnMolecule());
            fail("a schema without reactant was accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid reaction schema!", e.getMessage());
        }
    }

    @Test
    public void twoNewBondedAtomsGetOneBond() throws Exception {
        MReactor reactor = new MReactor();
        reactor.setSchema((RxnMolecule) MolImporter.importMol(
                "[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O:3]CC"));
        // Both added carbons are unmapped; they are joined to each other by one single bond and to
        // the mapped oxygen, giving ethyl acetate.
        assertEquals(List.of(unique("CCOC(C)=O")), products(reactor, "CC(=O)O"));
    }

    @Test
    public void aNewSchemaReplacesTheOldOne() throws Exception {
        MReactor reactor = new MReactor();
        reactor.setSchema((RxnMolecule) MolImporter.importMol("[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O:3]C"));
        reactor.setSchema((RxnMolecule) MolImporter.importMol("CO>>CCl"));
        // The product is the chloride, so the second setSchema replaced the first rather than
        // adding to it.
        assertEquals(List.of(unique("CCCl")), products(reactor, "CCO"));
    }
}
