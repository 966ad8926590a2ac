/*
 * Wraps the byte-array ring screen in ScreenStorage objects: each call generates or compares
 * through one shared RingScreenHandlerBytes and wraps or unwraps RingScreenStorage around the raw
 * descriptor array.
 */
package beldetia.sss.screen.composite.parts.ring;

import beldetia.sss.screen.handler.ScreenHandlerObjects;
import beldetia.sss.screen.handler.ScreenStorage;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

public class RingScreenHandlerObjects implements ScreenHandlerObjects {
    
    private RingScreenHandlerBytes rshb = new RingScreenHandlerBytes();

    @Override
    public ScreenStorage generateTargetDescriptorStorage(Molecule targetMol) throws UnsupportedMoleculeException {
        return new RingScreenStorage(rshb.generateTargetDescriptor(targetMol));
    }

    @Override
    public ScreenStorage generateQueryDescriptorStorage(Molecule queryMol, ScreenOptions screenOptions) 
            throws IllegalArgumentException, UnsupportedMoleculeException {
        return new RingScreenStorage(rshb.generateQueryDescriptor(queryMol, screenOptions));
    }

    @Override
    public boolean accept(ScreenStorage queryDescr, ScreenStorage targetDescr, ScreenOptions screenOptions) 
            throws IllegalArgumentException {
        // Comparison runs on the raw arrays, so both storages must carry descriptors of equal
        // length or the byte handler throws.
        return rshb.accept(queryDescr.toRawData(), targetDescr.toRawData(), screenOptions);
    }

    @Override
    public ScreenStorage fromRawData(byte[] data) throws IllegalArgumentException {
        // The given array is stored as is, so later changes to data show through the storage.
        return new RingScreenStorage(data);
    }

    @Override
    public void intersect(ScreenStorage descr1, ScreenStorage descr2) throws IllegalArgumentException {
        // Only two RingScreenStorage objects are accepted because the byte handler needs their
        // package-private arrays; any other storage type falls through to the exception.
        if (descr1 instanceof RingScreenStorage && descr2 instanceof RingScreenStorage) {
            rshb.intersect(((RingScreenStorage) descr1).byteRepr, ((RingScreenStorage) descr2).byteRepr);
            return;
        }
        throw new IllegalArgumentException("Illegal descriptor storage objects for this screen method");
    }

}
