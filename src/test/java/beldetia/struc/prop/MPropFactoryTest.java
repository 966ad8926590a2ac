package beldetia.struc.prop;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolFormatException;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.MProp;

import org.junit.Test;

/**
 * Typed property values read back from their text form.
 */
public class MPropFactoryTest {

    /** Reads a property back from the type and text a molfile export writes of it. */
    private static MProp readBack(MProp p) throws Exception {
        return MPropFactory.createScalar(p.getPropType(), p.convertToString("mol", 0));
    }

    @Test
    public void classNamedTypesAreReadOnlyAsProperties() throws Exception {
        assertTrue(readBack(new VolumetricData()) instanceof VolumetricData);
        try {
            MPropFactory.createScalar("java.lang.StringBuilder", "abc");
            fail("not a property class");
        } catch (MolFormatException e) {
        }
    }
}
