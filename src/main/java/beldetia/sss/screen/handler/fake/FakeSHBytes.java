/*
 * Provides a byte-array screen handler that filters nothing: both kinds of descriptor are copies
 * of the shared one-element FakeScreenStorage.RAW_DATA array, every accept call returns true
 * whatever its arguments, and intersect leaves both arrays untouched.
 */
package beldetia.sss.screen.handler.fake;

import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

/**
 * ScreenHandlerBytes that produces bytes arrays and always says yes to any
 * descriptor pairs.
 *
 */
public class FakeSHBytes implements ScreenHandlerBytes {

	@Override
	public byte[] generateQueryDescriptor(Molecule query, ScreenOptions screenOptions)
			throws IllegalArgumentException, UnsupportedMoleculeException
	{
		// Cloned so that a caller writing into the returned array cannot alter the static RAW_DATA
		// that every fake descriptor shares.
		return FakeScreenStorage.RAW_DATA.clone();
	}

	@Override
	public byte[] generateTargetDescriptor(Molecule target) throws
			UnsupportedMoleculeException
	{
		return FakeScreenStorage.RAW_DATA.clone();
	}
	
	@Override
	public boolean accept(byte[] queryDescr, byte[] targetDescr,
			ScreenOptions screenOptions) throws IllegalArgumentException
	{
		return true;
	}
	
	@Override
	public boolean accept(byte[] queryDescr, byte[] targetDescrArray, int start,
			int length, ScreenOptions screenOptions)
			throws IllegalArgumentException
	{
		return true;
	}

	@Override
	public void intersect(byte[] descr1, byte[] descr2)
			throws UnsupportedOperationException, IllegalArgumentException
	{
	}
	
}
