package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The action of an element button of the periodic system: it tells the model that the element
 * was chosen. Its name is the element symbol.
 */
public class AtomAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private final PeriodicSystemPM model;
    /**
     * Kept for getAtomNumber and for the model call, which takes the number, not the symbol.
     */
    private final int atno;

    /**
     * Creates the action of an element.
     * @param model the model told when the element is chosen
     * @param atno the atomic number
     */
    public AtomAction(PeriodicSystemPM model, int atno) {
        // The symbol becomes the action name, which a button shows as its text.
        super(MolAtom.symbolOf(atno));
        this.model = model;
        this.atno = atno;
    }

    /**
     * Gets the atomic number of the element.
     * @return the atomic number
     */
    public int getAtomNumber() {
        return atno;
    }

    /**
     * Tells the model that the element was chosen.
     * @param e the event
     */
    public void actionPerformed(ActionEvent e) {
        model.atomActionPerformed(atno);
    }
}
