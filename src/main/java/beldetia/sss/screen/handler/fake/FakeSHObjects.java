/*
 * Provides an object-based screen handler that accepts every pair. Every descriptor, whether built
 * from a query, a target or raw bytes, is a new FakeScreenStorage. The accept and intersect
 * methods check only that both arguments are of that type.
 */
package beldetia.sss.screen.handler.fake;

import beldetia.sss.screen.handler.ScreenHandlerObjects;
import beldetia.sss.screen.handler.ScreenStorage;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

/**
 * ScreenHandlerObjects that produces FakeScreenStorage objects and always 
 * says yes to descriptor pairs.
 * 
 */
public class FakeSHObjects implements ScreenHandlerObjects {

	@Override
	public ScreenStorage generateQueryDescriptorStorage(Molecule queryMol, 
			ScreenOptions screenOptions) throws IllegalArgumentException,
			UnsupportedMoleculeException
	{
		return new FakeScreenStorage();
	}
	
	@Override
	public ScreenStorage generateTargetDescriptorStorage(Molecule targetMol) 
			throws UnsupportedMoleculeException
	{
		return new FakeScreenStorage();
	}

	@Override
	public ScreenStorage fromRawData(byte[] data) throws IllegalArgumentException
	{
		// The data argument is ignored, so any byte array, even an empty one, yields the same
		// storage.
		return new FakeScreenStorage();
	}

	@Override
	public boolean accept(ScreenStorage queryDescr, ScreenStorage targetDescr,
			ScreenOptions screenOptions) throws IllegalArgumentException
	{
		// Only the concrete type is checked. Any other ScreenStorage, or null (instanceof is false
		// for null), raises IllegalArgumentException rather than returning false.
		if ((queryDescr instanceof FakeScreenStorage) && 
			(targetDescr instanceof FakeScreenStorage))
			return true;
		else
			throw new IllegalArgumentException("Illegal descriptor storage " + 
				"objects for this screen method");
	}

	@Override
	public void intersect(ScreenStorage descr1, ScreenStorage descr2)
			throws UnsupportedOperationException, IllegalArgumentException
	{
		// Nothing is merged here. The check only enforces fake storage on both sides and fails the
		// same way accept does.
		if ((descr1 instanceof FakeScreenStorage) && 
				(descr2 instanceof FakeScreenStorage))
			return;
		else
			throw new IllegalArgumentException("Illegal descriptor storage " + 
				"objects for this screen method");
	}

}
