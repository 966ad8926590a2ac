/*
 * Builds and compares two-byte ring descriptors, holding the ring atom count and the
 * multiconnected ring atom count, each capped at 127 by RingScreenUtil. A target passes a query
 * when no query count exceeds the matching target count.
 */
package beldetia.sss.screen.composite.parts.ring;

import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.MatchingStrictnessOption;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.screen.util.ScreenUtil;
import beldetia.struc.Molecule;

public class RingScreenHandlerBytes implements ScreenHandlerBytes {

    @Override
    public byte[] generateTargetDescriptor(Molecule targetMol) throws UnsupportedMoleculeException {
        return RingScreenUtil.calculateRingCountProperties(targetMol, false);
    }

    @Override
    public byte[] generateQueryDescriptor(Molecule queryMol, ScreenOptions screenOptions) 
            throws IllegalArgumentException, UnsupportedMoleculeException {
        // Query properties are weighed only when both bond and atom matching are NATURAL; any
        // other mix counts the query from plain topology, as targets always are.
        return RingScreenUtil.calculateRingCountProperties(queryMol,
                screenOptions.getBondMatchingOption() == MatchingStrictnessOption.NATURAL &&
                screenOptions.getAtomMatchingOption() == MatchingStrictnessOption.NATURAL
        );
    }

    @Override
    public boolean accept(byte[] queryDescr, byte[] targetDescr, ScreenOptions screenOptions) 
            throws IllegalArgumentException {
        return accept(queryDescr, targetDescr, 0, targetDescr.length, screenOptions);
    }

    @Override
    public boolean accept(byte[] queryDescr, byte[] targetDescrArray, int start, int length
            , ScreenOptions screenOptions) throws IllegalArgumentException {
        // The target slice must match the query length exactly, so a two-byte query checked
        // against a three-byte slice throws instead of comparing.
        if (length != queryDescr.length) {
            throw new IllegalArgumentException(String.format(
                    "Query descriptor length differs from target: %d <> %d", queryDescr.length, length));
        }
        int end = start + length;
        // i walks the target slice from start while j walks the query from zero; e.g. query {6,3}
        // against target {10,2} fails at the second byte.
        for (int i = start, j = 0; i < end; i++, j++) {
            if (queryDescr[j] > targetDescrArray[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void intersect(byte[] descr1, byte[] descr2) throws IllegalArgumentException {
        if (descr1.length != descr2.length) {
            throw new IllegalArgumentException("Different descriptor lengths for intersection");
        }
        ScreenUtil.intersectMin(descr1, descr2, 0, descr1.length);
    }

}
