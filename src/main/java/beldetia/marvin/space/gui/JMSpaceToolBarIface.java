package beldetia.marvin.space.gui;

import javax.swing.JSpinner;

/**
 * A tool bar of the 3D viewer: the main one or the reduced one of the alignment plugin.
 */
public interface JMSpaceToolBarIface {

    /** Switches the controls (shift, rotate, resize) off. */
    void controlOff();

    /** @return the chooser of the color palette, or null if the tool bar has none */
    ColorMapperTool getPaletteChooser();

    /** @return the spinner of the isosurface value, or null if the tool bar has none */
    JSpinner getJSpinner();
}
