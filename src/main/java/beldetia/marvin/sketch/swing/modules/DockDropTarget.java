package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import javax.swing.JPanel;

/**
 * Lets structure files be dropped on the sketcher: a file dropped on the drawing area (the
 * canvas with its scroll bars, in the dock pane) is opened in the sketcher.
 */
public class DockDropTarget implements CallbackIface {

    /**
     * "init" with the panel, the dock pane and the drawing area: the drawing area takes drops.
     * @param cmd the command
     * @param arg for "init": the sketcher panel, the dock pane and the drawing area
     * @return null
     */
    public Object callback(String cmd, Object arg) {
        if ("init".equals(cmd)) {
            // The panel, the dock pane and the drawing area, in that order. Only the first and
            // third are used.
            Object[] args = (Object[]) arg;
            final SketchPanel panel = (SketchPanel) args[0];
            JPanel area = (JPanel) args[2];
            // The drop target attaches itself to the area, so no reference to it is kept. Only
            // copy is offered, so a drop never moves the dragged files.
            new DropTarget(area, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
                public void drop(DropTargetDropEvent e) {
                    // Only file lists are taken; other data is rejected before anything is
                    // accepted.
                    if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        e.rejectDrop();
                        return;
                    }
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    try {
                        List<?> files = (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                        // Only the first file is opened. An empty list completes the drop with
                        // nothing opened.
                        if (!files.isEmpty()) {
                            panel.setMol((File) files.get(0), null);
                        }
                        e.dropComplete(true);
                    } catch (Exception ex) {
                        panel.getErrorDisplay().error("Cannot open the dropped file", ex);
                        e.dropComplete(false);
                    }
                }
            }, true);
        }
        return null;
    }
}
