package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;

/**
 * "Text box" mode: draws a text box from the press to the release (or between two clicks). The
 * new box is selected, so what is typed next goes into it.
 */
public class TextBoxSM extends LineSM {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the mode.
     */
    public TextBoxSM() {
        super(new MTextBox(), 0);
    }

    /**
     * Copy constructor.
     * @param sm the mode to copy
     */
    protected TextBoxSM(TextBoxSM sm) {
        super(sm);
    }

    protected MPolyline createLine(MPoint start, MPoint end) {
        MTextBox box = new MTextBox();
        // The box gets new corner points made from the two locations, not the start and end points
        // themselves.
        box.setCorners(new MPoint(start.getLocation()), new MPoint(end.getLocation()));
        return box;
    }

    protected boolean addObject(MPolyline line) {
        // The super call returns true when the box was dropped. Only a kept box becomes the sole
        // selection and takes the focus, so typed text goes into it.
        boolean canceled = super.addObject(line);
        if (!canceled) {
            MolEditor ed = getEditor();
            ed.unselect();
            ed.getSelectionDocument().addObject(line);
            ed.updateFocus();
            ed.invokeSelectionChangedEvent();
        }
        return canceled;
    }

    public Object clone() {
        return new TextBoxSM(this);
    }
}
