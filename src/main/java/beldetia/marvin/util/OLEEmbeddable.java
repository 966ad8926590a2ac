package beldetia.marvin.util;

import java.awt.Component;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/**
 * A molecule editor that a Windows OLE container embeds: the container places its component,
 * menu bar and tool bars, exchanges the molecule as MOL, SMILES or MRV text (with an id of the
 * embedded object), and gets its picture as EMF.
 */
public interface OLEEmbeddable {

    /** Releases the editor. */
    void release();

    /** @return the component showing the molecule */
    Component getSketch();

    /** @return the tool bar below the molecule */
    JToolBar getBottomToolBar();

    /** @return the tool bar left of the molecule */
    JToolBar getLeftToolBar();

    /** @return the menu bar */
    JMenuBar getMainMenuBar();

    /** @return the tool bar right of the molecule */
    JToolBar getRightToolBar();

    /** @return the tool bar above the molecule */
    JToolBar getTopToolBar();

    /** Paints the editor again. */
    void repaintAll();

    /** @return the molecule as molfile */
    String getMOL();

    /** @return the molecule as SMILES */
    String getSmiles();

    /** @return the molecule as MRV */
    String getMRV();

    /** @param mrv the molecule as MRV */
    void setMRV(String mrv);

    /** @param mol the molecule as molfile */
    void setMOL(String mol);

    /** @param smiles the molecule as SMILES */
    void setSmiles(String smiles);

    /**
     * @param mrv the molecule as MRV
     * @param id the id of the embedded object
     */
    void setMRV(String mrv, String id);

    /**
     * @param mol the molecule as molfile
     * @param id the id of the embedded object
     */
    void setMOL(String mol, String id);

    /**
     * @param smiles the molecule as SMILES
     * @param id the id of the embedded object
     */
    void setSmiles(String smiles, String id);

    /** Puts the molecule in the middle of the view. */
    void centralizeMoleculeDisplay();

    /**
     * @param width the width of the picture, 0 for the molecule's
     * @param height the height of the picture, 0 for the molecule's
     * @return the molecule as an EMF picture
     */
    byte[] getEMF(int width, int height);
}
