/*
 * Adapts the byte-array handler to the object interface. It wraps each descriptor in a
 * MixedStatScreenStorage and unwraps it again for acceptance and intersection, delegating all work
 * to one MixedStatSHBytes instance that has no fields.
 */
package beldetia.sss.screen.composite.parts.mixedstat;

import beldetia.sss.screen.handler.ScreenHandlerObjects;
import beldetia.sss.screen.handler.ScreenStorage;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

public class MixedStatSHObjects implements ScreenHandlerObjects {

    private final MixedStatSHBytes msshb = new MixedStatSHBytes();

    @Override
    public ScreenStorage generateTargetDescriptorStorage(Molecule targetMol) throws UnsupportedMoleculeException {
        return new MixedStatScreenStorage(msshb.generateTargetDescriptor(targetMol));
    }

    @Override
    public ScreenStorage generateQueryDescriptorStorage(Molecule queryMol, ScreenOptions screenOptions) throws IllegalArgumentException, UnsupportedMoleculeException {
        return new MixedStatScreenStorage(msshb.generateQueryDescriptor(queryMol, screenOptions));
    }

    @Override
    public boolean accept(ScreenStorage queryDescr, ScreenStorage targetDescr, ScreenOptions screenOptions) throws IllegalArgumentException {
        if (queryDescr instanceof MixedStatScreenStorage && targetDescr instanceof MixedStatScreenStorage) {
            return msshb.accept(queryDescr.toRawData(), targetDescr.toRawData(), screenOptions);
        } else {
            throw new IllegalArgumentException("Illegal descriptor storage objects for this screen method");
        }
    }

    @Override
    public ScreenStorage fromRawData(byte[] data) throws IllegalArgumentException {
        // The array is wrapped without a length check or copy.
        return new MixedStatScreenStorage(data);
    }

    @Override
    public void intersect(ScreenStorage descr1, ScreenStorage descr2) throws IllegalArgumentException {
        if (descr1 instanceof MixedStatScreenStorage && descr2 instanceof MixedStatScreenStorage) {
            // The backing arrays are passed without copying, so anything intersect writes into
            // them is seen through the storage objects.
            msshb.intersect(((MixedStatScreenStorage) descr1).byteRepr, ((MixedStatScreenStorage) descr2).byteRepr);
        } else {
            throw new IllegalArgumentException("Illegal descriptor storage objects for this screen method");
        }
    }
}
