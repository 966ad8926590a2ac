/*
 * Counts, for each of eight bits, how many atoms of the query-adjusted molecule have that bit set
 * in their atom bit mask, giving one saturating count per byte.
 */
package beldetia.sss.screen.composite.parts.simplefp;

import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class SimpleFpCountGenerator {

    public static final int LENGTH_IN_BYTES = 8;

    public static byte[] generateDescriptor(Molecule mol, boolean queryMode, ScreenOptions screenOptions) {
        byte[] res = new byte[LENGTH_IN_BYTES];
        Molecule correctedMol = SimpleFpGenerator.takeMustFragmentForQuery(mol, queryMode);
        MolAtom[] atomArray = correctedMol.getAtomArray();
        for (MolAtom atom : atomArray) {
            byte atomBits = SimpleFpGenerator.getAtomBitMask(atom, queryMode);
            for (int i = 0; i < LENGTH_IN_BYTES; i++) {
                // Counts stop at 127, so 200 atoms with bit 0 set still store res[0] as 127 rather
                // than wrapping negative.
                if ((atomBits & (1 << i)) != 0 && res[i] < Byte.MAX_VALUE) {
                    res[i]++;
                }
            }
        }
        
        return res;
    }
}
