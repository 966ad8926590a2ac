/*
 * Turns a command name into work on the panel: actionPerformed tries runCommand, whose switch
 * calls one panel method per known name, and if that returns false tries setMode, which builds a
 * drawing mode from the name. A name that neither method knows throws. The name comes from
 * setCommand, which SketchPanelSetter calls with the action's ID, and the panel comes from the
 * inherited field. Both must be set before the action fires; until then it does nothing. Each
 * handled command ends with a repaint.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BoldModeSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.LassoSelectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.sketch.modules.TextBoxSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.awt.event.ActionEvent;

/**
 * An action of the sketcher's menus and tool bars that runs the panel's command of its ID: the
 * File, Edit, Structure and View commands of the panel (new, open, save, undo, copy, clean,
 * aromatize, add hydrogens, ...) and the drawing tools (selection, bond and atom modes, the
 * reaction arrows). The {@link SketchPanelSetter} gives it its ID.
 */
public class SketchPanelAction extends AbstractSketchAction {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setCommand is called; while it is null, events are ignored.
     */
    private String command;

    /**
     * Creates an action whose panel and ID are set when it is configured.
     */
    public SketchPanelAction() {
    }

    /**
     * Sets the command of the action, its ID.
     * @param command the command
     */
    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Runs the command on the panel.
     * @param e the event
     */
    public void actionPerformed(ActionEvent e) {
        SketchPanel p = getPanel();
        if (p == null || command == null) {
            return;
        }
        // setMode runs only when runCommand returned false, so a name in the switch is never read
        // as a mode; a name matching neither throws IllegalStateException and is not repainted.
        if (!runCommand(p) && !setMode(p)) {
            throw new IllegalStateException("Unknown sketcher command: " + command);
        }
        p.repaint();
    }

    /**
     * Returns true for every name in the switch, even when nothing is done (atomProperties on a
     * non-atom), and false only from the default case.
     */
    private boolean runCommand(SketchPanel p) {
        switch (command) {
        case "new": p.doNew(); break;
        case "open": p.doOpen(); break;
        case "save": p.doSave(); break;
        case "saveAs": p.doSaveAs(); break;
        case "saveImage": p.doSaveImage(); break;
        case "print": p.doPrint(); break;
        case "close": p.doClose(); break;
        case "documentSettings": p.doDocumentSettings(); break;
        case "transfer": p.doTransfer(); break;
        case "undo": p.doUndo(); break;
        case "redo": p.doRedo(); break;
        case "cut": p.doCut(); break;
        case "copy": p.doCopy(); break;
        case "copySmiles": p.doCopySMILES(); break;
        case "paste": p.doPaste(); break;
        case "delete": p.doDeleteSelection(); break;
        case "selectAll": p.doSelectAll(); break;
        case "source": p.doSource(); break;
        case "clean2d": p.doClean(2); break;
        case "clean3d": p.doClean(3); break;
        case "aromatize": p.doAromatize(true); break;
        case "dearomatize": p.doAromatize(false); break;
        case "addExplicitH": p.doHydrogenize(true); break;
        case "removeExplicitH": p.doHydrogenize(false); break;
        case "hflip": p.doHflip(); break;
        case "vflip": p.doVflip(); break;
        case "expandGroups": p.doExpandSgroup(null); break;
        case "contractGroups": p.doContractSgroup(null); break;
        case "ungroup": p.doUngroupSgroup(null); break;
        case "absChiral": p.doAbsc(); break;
        case "group": p.doCreateGroup(Sgroup.ST_SUPERATOM); break;
        // Uses the object the editor gives for the pop-up menu, the same one SketchContext
        // reports.
        case "editGroup": p.doEditSgroup(p.getEditor().getObjectForPopup()); break;
        case "rlogic": p.doRlogic(); break;
        case "abbrevGroups": p.doAbbrevGroups(); break;
        case "generics": p.doGenerics(); break;
        case "customize": p.showCustomizeDialog(); break;
        case "guiConfigurations": p.showGUIConfigurationDialog(); break;
        case "attachData": p.doAttachData(p.getEditor().getSelectionDocument()); break;
        case "atomProperties":
            // Only an atom opens the dialog; any other object, or none, does nothing but still
            // counts as handled, so no exception follows.
            if (p.getEditor().getObjectForPopup() instanceof AtomPO) {
                p.showAtomPropertyEditorDialog(((AtomPO) p.getEditor().getObjectForPopup()).getAtom());
            }
            break;
        case "resetView": p.doResetView(); break;
        case "zoomIn": new ZoomModel(p).zoomIn(); break;
        // Both toggles read the current visibility and set the opposite, so one action shows and
        // hides the window.
        case "templates": p.setTemplateWindowVisible(!p.isTemplateWindowVisible()); break;
        case "periodicTable": p.setPeriodicSystemVisible(!p.isPeriodicSystemVisible()); break;
        case "licenses": p.doLicenses(); break;
        default: return false;
        }
        return true;
    }

    /**
     * Handles fixed names and the prefixes bond: and atom:; any other name returns false and
     * changes nothing.
     */
    private boolean setMode(SketchPanel p) {
        MolEditor ed = p.getEditor();
        SketchMode sm;
        if (command.equals("rectangleSelectMode")) {
            sm = new RectangleSelectSM(ed);
        } else if (command.equals("lassoSelectMode")) {
            sm = new LassoSelectSM(ed);
        } else if (command.equals("boldMode")) {
            sm = new BoldModeSM(ed);
        } else if (command.equals("reactionArrow0")) {
            sm = new ArrowSM.Regular();
        } else if (command.equals("reactionArrow2")) {
            sm = new ArrowSM.TwoHeaded();
        } else if (command.equals("textBox")) {
            sm = new TextBoxSM();
        } else if (command.startsWith("bond:")) {
            // The text after the five-character prefix must parse as an int, or parseInt throws
            // NumberFormatException; for bond:2 the BondSM gets 2.
            sm = new BondSM(ed, Integer.parseInt(command.substring(5)));
        } else if (command.startsWith("atom:")) {
            // The text after atom: is an element symbol; MolAtom.numOf turns it into a number, and
            // a one-atom molecule of that atom goes to createSM.
            sm = p.getEditor().createSM(new beldetia.struc.Molecule(null,
                    new MolAtom(MolAtom.numOf(command.substring(5)))), true, p);
        } else {
            return false;
        }
        p.setSketchMode(sm, false, false, false, true);
        p.changeFocus2Canvas();
        return true;
    }
}
