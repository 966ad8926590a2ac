/*
 * Builds fixed 37-byte screening descriptors for query and target molecules and decides whether a
 * target can pass a query. Both generators fill the same layout from MixedStatUtil: element-class
 * key bytes, 16 bytes from SimpleFpHandler, 15 connection counts and 2 ring bytes from
 * RingScreenHandlerBytes. Acceptance treats bytes 0 to 19 as bit sets that the target must cover
 * and bytes 20 to 36 as counts that the target must reach, so both descriptors must follow this
 * layout.
 */
package beldetia.sss.screen.composite.parts.mixedstat;

import beldetia.sss.screen.composite.parts.ring.RingScreenHandlerBytes;
import beldetia.sss.screen.composite.parts.simplefp.SimpleFpHandler;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.screen.util.ScreenUtil;
import beldetia.sss.search.options.AtomPropertyMatchingOption;
import beldetia.struc.Molecule;

public class MixedStatSHBytes implements ScreenHandlerBytes {

    public MixedStatSHBytes() {
    }

    @Override
    public byte[] generateQueryDescriptor(Molecule query, ScreenOptions screenOptions) throws IllegalArgumentException, UnsupportedMoleculeException {
        byte[] result = new byte[MixedStatUtil.DESC_LENGTH];
        if (screenOptions.getIsotopeMatchingOption() != AtomPropertyMatchingOption.IGNORE) {
            result[MixedStatUtil.ISOTOPE_BYTE] = MixedStatUtil.getIsotopeByte(query);
        }
        if (screenOptions.getChargeMatchingOption() != AtomPropertyMatchingOption.IGNORE) {
            result[MixedStatUtil.CHARGE_BYTE] = MixedStatUtil.getChargeByte(query);
        }
        if (screenOptions.getRadicalMatchingOption() != AtomPropertyMatchingOption.IGNORE) {
            result[MixedStatUtil.RADICAL_BYTE] = MixedStatUtil.getRadicalByte(query);
        }
        result[MixedStatUtil.NEIGHBOR_BYTE] = MixedStatUtil.getNeighborByte(query, true);
        System.arraycopy(
                MixedStatUtil.getConnectionBytes(query, true),
                0,
                result,
                MixedStatUtil.COMPARE_DATA_START,
                MixedStatUtil.CONNECTION_DATA_LENGTH);
        byte[] queryDescriptor = new RingScreenHandlerBytes().generateQueryDescriptor(query, screenOptions);
        // Only the first two ring bytes are kept, at positions 35 and 36 at the end of the count
        // region.
        System.arraycopy(queryDescriptor, 0, result, MixedStatUtil.RING_DATA_START, 2);
        SimpleFpHandler sfph = new SimpleFpHandler();
        byte[] compositeFp = sfph.generateQueryDescriptor(query, screenOptions);
        // The 16 fingerprint bytes fill positions 4 to 19, inside the region that accept compares
        // bit by bit.
        System.arraycopy(compositeFp, 0, result, MixedStatUtil.COMPOSITE_KEY_DATA_START, 16);
        return result;
    }

    @Override
    public byte[] generateTargetDescriptor(Molecule target) throws UnsupportedMoleculeException {
        byte[] result = new byte[MixedStatUtil.DESC_LENGTH];
        result[MixedStatUtil.ISOTOPE_BYTE] = MixedStatUtil.getIsotopeByte(target);
        result[MixedStatUtil.CHARGE_BYTE] = MixedStatUtil.getChargeByte(target);
        result[MixedStatUtil.RADICAL_BYTE] = MixedStatUtil.getRadicalByte(target);
        result[MixedStatUtil.NEIGHBOR_BYTE] = MixedStatUtil.getNeighborByte(target, false);
        System.arraycopy(
                MixedStatUtil.getConnectionBytes(target, false),
                0,
                result,
                MixedStatUtil.COMPARE_DATA_START,
                MixedStatUtil.CONNECTION_DATA_LENGTH);
        byte[] targetDescriptor = new RingScreenHandlerBytes().generateTargetDescriptor(target);
        System.arraycopy(targetDescriptor, 0, result, MixedStatUtil.RING_DATA_START, 2);
        SimpleFpHandler sfph = new SimpleFpHandler();
        byte[] compositeFp = sfph.generateTargetDescriptor(target);
        System.arraycopy(compositeFp, 0, result, MixedStatUtil.COMPOSITE_KEY_DATA_START, 16);
        return result;
    }

    @Override
    public boolean accept(byte[] queryDescr, byte[] targetDescr, ScreenOptions screenOptions) {
        return accept(queryDescr, targetDescr, 0, screenOptions);
    }

    /**
     * The query is read from index 0 and the target from arrayOffset, so target descriptors may
     * sit inside a larger array. Options take effect only through the query descriptor's contents.
     * Example: query key 0b0110 passes against target 0b0111 but fails against 0b0011, and a query
     * count of 3 fails against a target count of 2.
     */
    private boolean accept(byte[] queryDescr, byte[] targetDescr, int arrayOffset, ScreenOptions screenOptions) {
        // key bytes: every bit set in the query must be set in the target
        for (int i = 0; i < MixedStatUtil.COMPARE_DATA_START; i++) {
            if ((queryDescr[i] & targetDescr[arrayOffset + i]) != queryDescr[i]) {
                return false;
            }
        }
        // count bytes: the query may not exceed the target
        for (int i = MixedStatUtil.COMPARE_DATA_START; i < MixedStatUtil.COMPOSITE_COUNT_START; i++) {
            if (queryDescr[i] > targetDescr[arrayOffset + i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean accept(byte[] queryDescr, byte[] targetDescr, int arrayOffset, int descriptorLength, ScreenOptions screenOptions) {
        // A length other than 37 throws before any byte is read.
        if (descriptorLength != MixedStatUtil.DESC_LENGTH) {
            throw new IllegalArgumentException(String.format(
                    "Descriptor length differs from expected length: %d <> %d",
                    descriptorLength,
                    MixedStatUtil.DESC_LENGTH));
        }
        return accept(queryDescr, targetDescr, arrayOffset, screenOptions);
    }

    @Override
    public void intersect(byte[] descr1, byte[] descr2) throws IllegalArgumentException {
        if (descr1.length != descr2.length) {
            throw new IllegalArgumentException("Different descriptor lengths for intersection");
        }
        // The two regions are combined separately, as in accept: bytes 0 to 19 as bit sets, and
        // COMPARE_DATA_LENGTH (17) count bytes from index 20 up to the end.
        ScreenUtil.intersectAnd(descr1, descr2, 0, MixedStatUtil.COMPARE_DATA_START);
        ScreenUtil.intersectMin(descr1, descr2, MixedStatUtil.COMPARE_DATA_START, MixedStatUtil.COMPARE_DATA_LENGTH);
    }
}
