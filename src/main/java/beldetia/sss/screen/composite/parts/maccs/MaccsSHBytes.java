/*
 * Adapts MaccsGenerator to the byte-array screening interface. Descriptors for queries and targets
 * come from one shared generator, with the forQuery flag telling them apart. A target passes a
 * query when every bit set in the query is also set in the target, checked byte by byte. intersect
 * checks that both lengths match and hands the full range to ScreenUtil.
 */
package beldetia.sss.screen.composite.parts.maccs;

import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.screen.util.ScreenUtil;
import beldetia.struc.Molecule;

public class MaccsSHBytes implements ScreenHandlerBytes {
    /**
     * Built once when the class loads and shared by every MaccsSHBytes instance, so all calls use
     * one MolSearch inside it.
     */
    private static MaccsGenerator generator = new MaccsGenerator();

    @Override
    public byte[] generateQueryDescriptor(Molecule query, ScreenOptions screenOptions) throws IllegalArgumentException, UnsupportedMoleculeException {
        try {
            return generator.generate(query, true);
        } catch (Exception e) {
            // Any failure yields 30 zero bytes. An all-zero query passes accept against every
            // target, because 0 & x == 0.
            return new byte[30];
        }
    }

    @Override
    public byte[] generateTargetDescriptor(Molecule target) throws UnsupportedMoleculeException {
        try {
            return generator.generate(target, false);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the query path, the exception is printed before the 30 zero bytes are
            // returned.
            return new byte[30];
        }
    }

    @Override
    public boolean accept(byte[] queryDescr, byte[] targetDescr, ScreenOptions screenOptions) throws IllegalArgumentException {
       return accept(queryDescr, targetDescr, 0, screenOptions);
    }

    /**
     * The loop length comes from queryDescr, so targetDescr must hold at least startIndex +
     * queryDescr.length bytes.
     */
    private boolean accept(byte[] queryDescr, byte[] targetDescr, int startIndex, ScreenOptions screenOptions) {
        for (int i = 0; i < queryDescr.length; i++) {
            // Query 0b0101 with target 0b0111 gives 0b0101, which equals the query and passes.
            // Target 0b0100 gives 0b0100, which differs, so the pair is rejected.
            if ((queryDescr[i] & targetDescr[startIndex + i]) != queryDescr[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean accept(byte[] queryDescr, byte[] targetDescr, int start, int length, ScreenOptions screenOptions) throws IllegalArgumentException {
        // length must equal DESC_LENGTH; start is passed on as the offset into targetDescr.
        if (length != MaccsGenerator.DESC_LENGTH)
            throw new IllegalArgumentException(String.format("Descriptor length differs from expected length: %d <> %d", length, MaccsGenerator.DESC_LENGTH));
        return accept(queryDescr, targetDescr, start, screenOptions);
    }

    @Override
    public void intersect(byte[] descr1, byte[] descr2) throws IllegalArgumentException {
        // Lengths must agree before ScreenUtil.intersectAnd runs over indices 0 to descr1.length.
        if (descr1.length != descr2.length) {
            throw new IllegalArgumentException("Different descriptor lengths for intersection");
        }
        ScreenUtil.intersectAnd(descr1, descr2, 0, descr1.length);
    }
}
