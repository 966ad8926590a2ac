package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;

import java.awt.Window;

/**
 * The 3D viewer in a window of its own, with its menus, tool bar and selection bar; the
 * sketcher opens it and it can follow the sketched molecule ("setSketchPanel"). Commands not
 * handled here go to its {@link MSpaceEasy} (e.g. "addMoleculeToEmptyCell").
 */
public class MSpaceFrameViewer extends MSpaceViewerBase {

    /**
     * Creates the viewer; its window is made by "getMSpaceViewer".
     */
    public MSpaceFrameViewer() {
        super(true, null);
        this.title = "MarvinSpace";
    }

    /**
     * Makes the window of the viewer; closing it empties the scene and stops following the
     * sketch.
     * @param parent not used
     * @return the window
     */
    protected Window getMSpaceViewer(Object parent) throws Exception {
        mspace = new MSpaceEasy(install, verbose, codebase);
        MSpaceFrame frame = new MSpaceFrame() {
            private static final long serialVersionUID = 1L;

            // Runs on window close, since the close operation disposes the window.
            public void dispose() {
                mspace.getGraphicScene().removeAllComponents();
                // Removing the listener stops later sketch changes from reaching this closed
                // viewer. Nulling the field makes a second dispose skip this step.
                if (sketchPanel != null) {
                    sketchPanel.removePropertyChangeListener(pcl);
                    sketchPanel = null;
                }
                super.dispose();
            }
        };
        frame.setTitle(title);
        // The window is disposed, not the application exited, so the sketcher that opened it keeps
        // running.
        frame.setDefaultCloseOperation(MSpaceFrame.DISPOSE_ON_CLOSE);
        MSpaceEasy.setIconImage(frame);
        mspace.addSelectionPanelAndProgressBar(frame);
        mspace.addMenuBar(frame);
        mspace.addToolBar(frame);
        mspace.addPopupMenu();
        mspace.setSize(640, 480);
        createListener();
        // Packed last, after the bars and the 640x480 viewer are added, so the window size fits
        // all of them.
        frame.pack();
        return frame;
    }
}
