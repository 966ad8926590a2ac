/*
 * Gives the composite screen's descriptors in two forms: raw byte arrays from a bytes handler, and
 * storage objects that wrap those same arrays. The object handler makes no descriptors of its own.
 * It unwraps each Storage to its array and passes generation, acceptance and intersection on to
 * one shared bytes handler.
 */
package beldetia.sss.screen.composite;

import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.ScreenHandlerObjects;
import beldetia.sss.screen.handler.ScreenStorage;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

/**
 * The composite screen: atom types, charges, isotopes, radicals and ring statistics in one
 * descriptor ({@link CompositeScreenGenerator}). The object form stores the same bytes.
 */
public class CompositeScreenHandler implements ScreenHandler {

    @Override
    public ScreenHandlerBytes getBytesHandler() {
        // Each call makes a new bytes handler, so handlers returned by separate calls share
        // nothing.
        return new CompositeScreenHandlerBytes();
    }

    @Override
    public ScreenHandlerObjects getObjectsHandler() {
        // This one bytes handler serves every method of the returned object handler.
        final CompositeScreenHandlerBytes bytes = new CompositeScreenHandlerBytes();
        return new ScreenHandlerObjects() {
            public ScreenStorage generateQueryDescriptorStorage(Molecule queryMol,
                    ScreenOptions screenOptions) throws UnsupportedMoleculeException {
                return new Storage(bytes.generateQueryDescriptor(queryMol, screenOptions));
            }

            public ScreenStorage generateTargetDescriptorStorage(Molecule targetMol)
                    throws UnsupportedMoleculeException {
                return new Storage(bytes.generateTargetDescriptor(targetMol));
            }

            public ScreenStorage fromRawData(byte[] data) {
                // The given array is wrapped as it is, without a copy, so later changes to it show
                // in the storage.
                return new Storage(data);
            }

            public boolean accept(ScreenStorage queryDescr, ScreenStorage targetDescr,
                    ScreenOptions screenOptions) {
                // Both sides are unwrapped by storage(), which throws IllegalArgumentException for
                // storages this handler did not make.
                return bytes.accept(storage(queryDescr).data, storage(targetDescr).data, screenOptions);
            }

            public void intersect(ScreenStorage descr1, ScreenStorage descr2) {
                // descr1's array is passed as the descriptor that changes, and Storage holds it by
                // reference, so the result shows through descr1.
                bytes.intersect(storage(descr1).data, storage(descr2).data);
            }
        };
    }

    private static Storage storage(ScreenStorage s) {
        if (!(s instanceof Storage)) {
            throw new IllegalArgumentException("Illegal descriptor storage objects for this screen method");
        }
        return (Storage) s;
    }

    /** The descriptor bytes, kept by reference. */
    private static class Storage implements ScreenStorage {
        private final byte[] data;

        Storage(byte[] data) {
            this.data = data;
        }

        public int getRawDataSize() {
            return data.length;
        }

        public byte[] toRawData() {
            // Returns the held array itself, not a copy.
            return data;
        }
    }
}
