package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * A stream of structures that the trajectory player shows one after the other (frames of a
 * dynamics run, conformers, ...), with the window in which its settings are chosen.
 */
public interface StructureStream extends Iterator<Molecule>, Runnable {

    /** Sets the molecule the stream starts from. */
    void setMolecule(Molecule m);

    /**
     * Sets the canceller that can stop the stream's work.
     */
    void setCanceller(Canceller canceller);

    /**
     * Sets the user settings of the stream.
     */
    void setUserSettings(UserSettings userSettings);

    /** @return a line describing the current structure (time, energies, ...) */
    String getLabel();

    /** Sets the debug output: a bit mask and a file name, or null for standard error. */
    void setDebugLevel(int level, String fileName);

    /** @return whether the settings window is shown */
    boolean isVisible();

    /**
     * Shows or hides the settings window. isVisible reports the current state, and exit closes the
     * window.
     */
    void setVisible(boolean visible);

    /** Closes the settings window. */
    void exit();
}
