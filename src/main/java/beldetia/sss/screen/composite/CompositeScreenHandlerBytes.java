/*
 * Adapts CompositeScreenGenerator to ScreenHandlerBytes: targets are described without options and
 * queries with their options. accept first checks descriptor lengths and then requires every query
 * fingerprint bit to be present in the target and each query count byte to be no greater than the
 * target's. intersect merges two descriptors with ScreenUtil, using intersectAnd over the
 * fingerprint bytes and intersectMin over the count bytes.
 */
package beldetia.sss.screen.composite;

import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.screen.util.ScreenUtil;
import beldetia.struc.Molecule;

public class CompositeScreenHandlerBytes implements ScreenHandlerBytes {

    @Override
    public byte[] generateTargetDescriptor(Molecule targetMol)
        throws UnsupportedMoleculeException {

        // Passing null options is accepted because the generator reads options only in query mode.
        return CompositeScreenGenerator.generateDescriptor(targetMol, false, null);
    }

    @Override
    public byte[] generateQueryDescriptor(Molecule queryMol, ScreenOptions screenOptions)
        throws UnsupportedMoleculeException {

        return CompositeScreenGenerator.generateDescriptor(queryMol, true, screenOptions);
    }

    @Override
    public boolean accept(byte[] queryDescr, byte[] targetDescr,
        ScreenOptions screenOptions) throws IllegalArgumentException {

        if (queryDescr.length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException(String.format(
                "Query descriptor length mismatch. Expected: %d, actual: %d",
                CompositeScreenGenerator.LENGTH_IN_BYTES, queryDescr.length));
        }
        
        if (targetDescr.length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException(String.format(
                "Target descriptor length mismatch. Expected: %d, actual: %d",
                CompositeScreenGenerator.LENGTH_IN_BYTES, targetDescr.length));
        }

        // The whole target array is the descriptor, so comparison starts at offset 0.
        return accept(queryDescr, targetDescr, 0, screenOptions);
    }

    /**
     * The target descriptor is the slice of targetDescrArray that starts at start; length must
     * equal LENGTH_IN_BYTES.
     */
    @Override
    public boolean accept(
        byte[] queryDescr, byte[] targetDescrArray, int start, int length,
        ScreenOptions screenOptions) throws IllegalArgumentException {

        if (queryDescr.length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException(String.format(
                "Query descriptor length mismatch. Expected: %d, actual: %d",
                CompositeScreenGenerator.LENGTH_IN_BYTES, queryDescr.length));
        }
        
        if (length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException(String.format(
                "Target descriptor length mismatch. Expected: %d, actual: %d",
                CompositeScreenGenerator.LENGTH_IN_BYTES, length));
        }
        
        return accept(queryDescr, targetDescrArray, start, screenOptions);
    }

    /**
     * Performs no length checks. The caller must supply a query of LENGTH_IN_BYTES bytes and
     * LENGTH_IN_BYTES target bytes from start. The first mismatch returns false.
     */
    public boolean accept(byte[] queryDescr, byte[] targetDescrArray,
        int start, ScreenOptions screenOptions) {
        
        int fpLength = CompositeScreenGenerator.FP_BYTE_COUNT;
        int totalLength = CompositeScreenGenerator.LENGTH_IN_BYTES;

        int qPos = 0;
        int tPos = start;

        while (qPos < fpLength) {            
            byte qByte = queryDescr[qPos];

            // Subset test: a query byte 0x21 (nitrogen) passes against a target byte 0xA1 because
            // 0xA1 & 0x21 = 0x21. It fails against 0x81 because 0x81 & 0x21 = 0x01. A zero query
            // byte, such as an ignored section, always passes.
            if ((targetDescrArray[tPos] & qByte) != qByte) {
                return false;
            }
            qPos++;
            tPos++;
        }

        while (qPos < totalLength) {            
            // The count bytes are compared as signed bytes; the generator clamps them to 0..127,
            // so the order is numeric.
            if (queryDescr[qPos] > targetDescrArray[tPos]) {
                return false;
            }
            qPos++;
            tPos++;
        }

        return true;
    }

    @Override
    public void intersect(byte[] descr1, byte[] descr2)
        throws UnsupportedOperationException, IllegalArgumentException {

        if (descr1.length != CompositeScreenGenerator.LENGTH_IN_BYTES
            || descr2.length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException("Descriptor length mismatch");
        }

        // The result is written into descr1; descr2 is passed as the second operand.
        ScreenUtil.intersectAnd(descr1, descr2, 
            0, CompositeScreenGenerator.FP_BYTE_COUNT);
        ScreenUtil.intersectMin(descr1, descr2,
            CompositeScreenGenerator.FP_BYTE_COUNT,
            CompositeScreenGenerator.STAT_BYTE_COUNT);
    }
}
