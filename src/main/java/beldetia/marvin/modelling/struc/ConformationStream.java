/*
 * Adapts a Molecule iterator to the StructureStream interface, so a reader such as
 * ConformationMatch can consume ready-made conformers. hasNext and next pass straight to the
 * iterator, while remove, run, setVisible, setMolecule, setUserSettings, setDebugLevel and exit do
 * nothing.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Conformations from an iterator.
 */
public class ConformationStream implements StructureStream {

    Iterator<Molecule> iterator = null;
    
    Canceller canceller = null;
    
    /**
     * The iterator must not be null, because hasNext and next call it directly.
     */
    public ConformationStream(Iterator<Molecule> iterator){
        this.iterator = iterator;
    }
    
    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Molecule next() {
        return iterator.next();
    }

    public void remove() {
    }

    public void run() {
    }

    public void setVisible(boolean b) {
    }

    public boolean isVisible() {
        return false;
    }

    public void setCanceller(Canceller canceller) {
        this.canceller = canceller;
    }

    /**
     * The reference molecule is ignored; conformers come only from the iterator.
     */
    public void setMolecule(Molecule mol) {
    }

    public void setUserSettings(UserSettings usersettings) {
    }

    public String getLabel() {
        return null;
    }

    public void setDebugLevel(int level, String s) {
    }

    public void exit() {}

}
