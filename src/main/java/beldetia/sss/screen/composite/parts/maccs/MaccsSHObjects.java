/*
 * Object-based screening handler that filters nothing. Each storage method returns a fresh empty
 * MaccsScreenStorage and ignores the molecule or raw data. accept always returns true, so this
 * path never rejects a target, and intersect always throws UnsupportedOperationException.
 */
package beldetia.sss.screen.composite.parts.maccs;

import beldetia.sss.screen.handler.ScreenHandlerObjects;
import beldetia.sss.screen.handler.ScreenStorage;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

public class MaccsSHObjects implements ScreenHandlerObjects {

    @Override
    public ScreenStorage generateQueryDescriptorStorage(Molecule queryMol, ScreenOptions screenOptions) throws IllegalArgumentException, UnsupportedMoleculeException {
        return new MaccsScreenStorage();
    }

    @Override
    public ScreenStorage generateTargetDescriptorStorage(Molecule targetMol) throws UnsupportedMoleculeException {
        return new MaccsScreenStorage();
    }

    @Override
    public ScreenStorage fromRawData(byte[] data) throws IllegalArgumentException {
        return new MaccsScreenStorage();
    }

    @Override
    public boolean accept(ScreenStorage queryDescr, ScreenStorage targetDescr, ScreenOptions screenOptions) throws IllegalArgumentException {
        // Always true, so every target passes this screen whatever the storages hold.
        return true;
    }

    @Override
    public void intersect(ScreenStorage descr1, ScreenStorage descr2) throws UnsupportedOperationException, IllegalArgumentException {
       throw new UnsupportedOperationException("Intersection is not supported fot this handler");
    }
}
