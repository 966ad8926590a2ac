/*
 * Exposes SimpleFpGenerator through the byte-array screen handler interfaces. It builds target and
 * query fingerprints and accepts a target only if every bit set in the query is also set in the
 * target. Targets are built without options, and queries use the given ScreenOptions.
 */
package beldetia.sss.screen.composite.parts.simplefp;

import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.ScreenHandlerObjects;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.screen.util.ScreenUtil;
import beldetia.struc.Molecule;

public class SimpleFpHandler implements ScreenHandler, ScreenHandlerBytes {

	@Override
	public SimpleFpHandler getBytesHandler() {
		return this;
	}

	@Override
	public ScreenHandlerObjects getObjectsHandler() {
		throw new UnsupportedOperationException("This interface is not implemented yet.");
	}

	@Override
	public byte[] generateTargetDescriptor(Molecule targetMol) throws UnsupportedMoleculeException {
		return SimpleFpGenerator.generateDescriptor(targetMol, false, null);
	}

	@Override
	public byte[] generateQueryDescriptor(Molecule queryMol, ScreenOptions screenOptions)
			throws IllegalArgumentException, UnsupportedMoleculeException
	{
		return SimpleFpGenerator.generateDescriptor(queryMol, true, screenOptions);
	}

	@Override
	public boolean accept(byte[] queryDescr, byte[] targetDescr, ScreenOptions screenOptions)
			throws IllegalArgumentException
	{
		// Compares against the whole target array, so its length must equal the query's.
		return accept(queryDescr, targetDescr, 0, targetDescr.length, screenOptions);
	}

	@Override
	public boolean accept(byte[] queryDescr, byte[] targetDescrArray, int start, int length,
			ScreenOptions screenOptions)
	throws IllegalArgumentException
	{
		// start and length select the target's slice of targetDescrArray, and the query must be
		// exactly that long.
		if (queryDescr.length != length) {
			throw new IllegalArgumentException("Fingerprint length mismatch");
		}

		int i = 0;
		int j = start;
		while (i < length) {
			byte qb = queryDescr[i];
			// Per-byte subset test: for example, query 0xC2 passes against target 0xC3 but fails
			// against 0x81, because 0x81 & 0xC2 is 0x80.
			if ((targetDescrArray[j] & qb) != qb) {
				return false; //query bitmap has at least one one, where the target bitmap has zero
			}
			i++;
			j++;
		}
		return true;
	}

	@Override
	public void intersect(byte[] descr1, byte[] descr2) throws IllegalArgumentException {
		if (descr1.length != descr2.length) {
			throw new IllegalArgumentException("Different descriptor lengths for intersection");
		}
		// Passes both arrays, over their full shared length, to ScreenUtil.intersectAnd once the
		// lengths are known to match.
		ScreenUtil.intersectAnd(descr1, descr2, 0, descr1.length);
	}

}
