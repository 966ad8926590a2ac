/*
 * Checks pKa values and major microspecies from the ionizer, and the macrospecies and pH
 * distributions of protein ionization, on molecules imported from SMILES, comparing numbers or
 * exported SMILES.
 */
package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

public class IonizerTest {

    /**
     * A fresh Ionizer per call; the result is exported as SMILES so assertions compare text.
     */
    private static String major(String smiles, double pH) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        return MolExporter.exportToFormat(new Ionizer().getMajorMicroSpecies(pH, m), "smiles");
    }

    @Test
    public void glycinePKaAndMajorMicrospecies() throws Exception {
        Ionizer ion = new Ionizer();
        ion.setMolecule(MolImporter.importMol("NCC(O)=O"));
        ion.calculatepKa();
        // acetic acid 4.76 and methylamine 10.64, shifted by the charged partner and the carbonyl
        assertEquals(2.43, ion.getpKa(3, Ionizer.ACIDIC), 0.01);
        assertEquals(9.07, ion.getpKa(0, Ionizer.BASIC), 0.01);
        // At pH 7.4, between 2.43 and 9.07, both sites are ionized; at 1.0 only the amine is
        // protonated, and at 12.0 only the acid has lost its proton.
        assertEquals("[NH3+]CC([O-])=O", major("NCC(O)=O", 7.4));
        assertEquals("[NH3+]CC(O)=O", major("NCC(O)=O", 1.0));
        assertEquals("NCC([O-])=O", major("NCC(O)=O", 12.0));
        // pyridine (5.23) stays neutral at 7.4, guanidine (13.6) is protonated
        assertEquals("c1ccncc1", major("c1ccncc1", 7.4));
        // Only the presence of a positive charge is checked, not where it sits.
        assertTrue(major("NC(N)=N", 7.4).contains("+"));
    }

    @Test
    public void correctionLibraryOnWithoutALibrary() throws Exception {
        // no library set and none in the package: the pKa values stay uncorrected
        Ionizer ion = new Ionizer();
        ion.setMolecule(MolImporter.importMol("NCC(O)=O"));
        ion.useCorrectionLibrary(true);
        ion.calculatepKa();
        // The same values as a plain run, so turning the library on changes nothing here.
        assertEquals(2.43, ion.getpKa(3, Ionizer.ACIDIC), 0.01);
        assertEquals(9.07, ion.getpKa(0, Ionizer.BASIC), 0.01);
    }

    @Test
    public void microPKaOfAPyridinium() throws Exception {
        // the micro pKa calculation keeps the charge; the pyridinium NH+ has pyridine's basic pKa
        Ionizer ion = new Ionizer();
        ion.setmicropKaCalc(true);
        ion.setMolecule(MolImporter.importMol("c1cc[nH+]cc1"));
        ion.calculatepKa();
        // Atom 3 is the [nH+] of the SMILES.
        assertEquals(5.23, ion.getpKa(3, Ionizer.BASIC), 0.01);
    }

    @Test
    public void peptideChargeStatesByIndependentSites() throws Exception {
        // Lys-Asp: amino groups, side chain and terminal carboxyls titrate independently
        ProteinIonization p = new ProteinIonization();
        Molecule m = MolImporter.importMol("NCCCCC(N)C(=O)NC(CC(O)=O)C(O)=O");
        p.setMolecule(m);
        p.calcMacropKa();
        // Five macrospecies for four titrating sites, one for each charge from +2 down to -2.
        assertEquals(5, p.getMacroSpeciesCount());
        assertEquals(2, p.getMacroSpeciesCharge(0));
        assertEquals(-2, p.getMacroSpeciesCharge(4));
        p.calcMacroSpeciesDistribution();
        assertEquals(15, p.getpHPoints().length);
        // Index 0 is the lowest pH point, where the +2 species makes up over 95 percent, and index
        // 14 the highest, where the -2 species does.
        assertTrue(p.getMacroSpeciesDistribution(0)[0] > 95);
        assertTrue(p.getMacroSpeciesDistribution(4)[14] > 99);
        String major = MolExporter.exportToFormat(p.getMajorMicroSpecies(7.4, m), "smiles");
        // The number of pieces minus one counts the [O-] groups, so both carboxylates are ionized
        // at 7.4.
        assertEquals(2, major.split("\\[O-\\]").length - 1);
        assertTrue(major.startsWith("[NH3+]"));
    }
}
