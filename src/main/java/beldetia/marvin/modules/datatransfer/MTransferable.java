package beldetia.marvin.modules.datatransfer;

import beldetia.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.util.Properties;

/**
 * One clipboard format of structures: it puts a molecule on the clipboard in
 * its flavor (export), or reads one from a clipboard content (import).
 */
public interface MTransferable extends Transferable {
    /**
     * Sets the molecule to export; the transferable then exports.
     * @param mol the molecule
     */
    void setMolecule(Molecule mol);

    /**
     * Sets the display settings of an export (picture size, colors, ...).
     * @param props the settings, or null
     */
    void setProperties(Properties props);

    /**
     * Sets the clipboard content to import from; the transferable then imports.
     * @param t the content
     */
    void setTransfer(Transferable t);

    /**
     * Tells whether the format can be read (pasted) as well.
     * @return whether it imports
     */
    boolean isInputAvailable();

    /**
     * Registers the native clipboard names of its flavors with the system.
     */
    void registerNativeNames();
}
