/*
 * Writes property objects to their molfile text and parses them back by type name through
 * MPropFactory.createScalar. Round trips of a class-named property and byte-array data must keep
 * the class or the value. A type name outside the property classes, or an object property wrapping
 * some other value, must fail with MolFormatException.
 */
package beldetia.struc.prop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolFormatException;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.MProp;

import java.util.Date;

import org.junit.Test;

/**
 * Typed property values read back from their text form.
 */
public class MPropFactoryTest {

    /** Reads a property back from the type and text a molfile export writes of it. */
    private static MProp readBack(MProp p) throws Exception {
        // The type name and text together are all that createScalar needs to rebuild the value.
        return MPropFactory.createScalar(p.getPropType(), p.convertToString("mol", 0));
    }

    @Test
    public void classNamedTypesAreReadOnlyAsProperties() throws Exception {
        assertTrue(readBack(new VolumetricData()) instanceof VolumetricData);
        try {
            // The class name exists but is not a property type, so it must be refused.
            MPropFactory.createScalar("java.lang.StringBuilder", "abc");
            fail("not a property class");
        } catch (MolFormatException e) {
        }
    }

    @Test
    public void objectPropertiesReadOnlyPlainValues() throws Exception {
        // The bytes must come back equal by content.
        MProp data = readBack(new MObjectProp(new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) data.getPropValue());
        try {
            // A Date is wrapped as an object property but cannot be read back. The empty catch
            // marks the expected failure as a pass.
            readBack(new MObjectProp(new Date(0L)));
            fail("not a value an object property holds");
        } catch (MolFormatException e) {
        }
    }
}
