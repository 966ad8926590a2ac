package beldetia.marvin.sketch.swing.modules;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.List;

/**
 * Drag and drop of the sketcher: the selection is dragged out (as MRV text) when a drag starts
 * with the Alt key held on a selected atom; a structure dropped in (text in any format, or a
 * structure file) is shown in the sketcher. Plain drags stay with the sketch modes.
 */
public class SketchDnD implements CallbackIface {

    private DnD dnd;

    /**
     * Handles an event of the drag and drop support.
     * @param cmd "init", "dragGestureRecognized", "drop", "dragOver" or "dragDropEnd"
     * @param arg the support for "init", else the event
     * @return null
     */
    public Object callback(String cmd, Object arg) {
        if ("init".equals(cmd)) {
            dnd = (DnD) arg;
        } else if ("dragGestureRecognized".equals(cmd)) {
            dragOut((DragGestureEvent) arg);
        } else if ("drop".equals(cmd)) {
            drop((DropTargetDropEvent) arg);
        }
        return null;
    }

    /**
     * Valid only after "init" has set dnd.
     */
    private SketchPanel panel() {
        return (SketchPanel) dnd.getMolPanel();
    }

    private void dragOut(DragGestureEvent e) {
        InputEvent trigger = e.getTriggerEvent();
        SketchPanel p = panel();
        // Only a drag started with Alt on a selection leaves the sketcher. Other drags, or ones
        // without a trigger event, are left to the sketch modes.
        if (trigger == null || !trigger.isAltDown() || !p.getEditor().hasSelection()) {
            return;
        }
        String mrv = p.getEditor().getMolSelection().toFormat("mrv");
        // A null cursor lets the drag use the default drag cursor.
        e.startDrag(null, new StringSelection(mrv));
    }

    private void drop(DropTargetDropEvent e) {
        Transferable t = e.getTransferable();
        try {
            // A file list is tried before text, so a drop offering both loads the file.
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // The drop is accepted before getTransferData, which the drop protocol requires.
                e.acceptDrop(DnDConstants.ACTION_COPY);
                List<?> files = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
                // Only the first dropped file is loaded. An empty list is accepted and loads
                // nothing.
                if (!files.isEmpty()) {
                    panel().setMol((File) files.get(0), null);
                }
                e.dropComplete(true);
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                Molecule m = MolImporter.importMol((String) t.getTransferData(DataFlavor.stringFlavor));
                panel().setMol(m, true);
                e.dropComplete(true);
            } else {
                e.rejectDrop();
            }
        } catch (Exception ex) {
            panel().getErrorDisplay().error("Cannot take the dropped structure", ex);
            e.dropComplete(false);
        }
    }
}
