package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.Molecule;

/**
 * The presentation model of the periodic system: what its element buttons do.
 */
public interface PeriodicSystemPM {

    /**
     * Told when an element button is toggled.
     */
    interface ToggleListener {
        /** A button was toggled. */
        void toggleActionPerformed();
    }

    /**
     * An element button was pressed.
     * @param atno the atomic number of the element
     */
    void atomActionPerformed(int atno);

    /**
     * Shows the atom the sketcher puts in now.
     * @param molecule the molecule of the current mode, or null
     */
    void setMolecule(Molecule molecule);
}
