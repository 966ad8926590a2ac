package beldetia.marvin.io.formats.name.nameexport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.lang.ref.WeakReference;

import org.junit.Test;

/**
 * The amino acid residues and coenzyme A groups that the namer finds are held only while their
 * structure is in use.
 */
public class SpecialPartTest {

    @Test
    public void foundResidueIsReleasedWithItsStructure() throws Exception {
        Molecule m = new Molecule();
        MolAtom ala = new MolAtom(MolAtom.PSEUDO);
        ala.setAliasstr("Ala");
        m.add(ala);
        SpecialPart.find(m);
        assertNotNull(SpecialPart.get(ala));
        WeakReference<MolAtom> ref = new WeakReference<MolAtom>(ala);
        m = null;
        ala = null;
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(ref.get());
    }
}
