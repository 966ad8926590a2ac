package beldetia.marvin.sketch.swing.modules.checker;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * Makes the dialogs of the structure checker for a window, whether it is a frame or a dialog.
 */
public final class DialogFactory {

    /**
     * Only static methods; no instances are made.
     */
    private DialogFactory() {
    }

    /**
     * A dialog that can be packed to fit its content once it is filled.
     */
    public static class CustomDialog extends JDialog {
        private static final long serialVersionUID = 1L;

        /**
         * Creates a dialog of a window.
         * @param owner the window, or null
         * @param title the title
         */
        public CustomDialog(Window owner, String title) {
            super(owner, title);
        }

        /**
         * Packs the dialog so that it fits its content, even before it is shown.
         */
        public void forcePack() {
            pack();
            // Fixes the packed size as the minimum, so the user cannot shrink the dialog below its
            // content.
            setMinimumSize(getSize());
        }
    }

    /**
     * Creates a dialog of a window.
     * @param owner the window (a frame or a dialog), or null
     * @param title the title
     * @return the dialog
     */
    public static JDialog createDialog(Window owner, String title) {
        // A null owner is passed on and gives an ownerless dialog.
        if (owner instanceof Frame || owner instanceof Dialog || owner == null) {
            return new CustomDialog(owner, title);
        }
        // Any other kind of window is not used as owner; the dialog then has none.
        return new CustomDialog(null, title);
    }
}
