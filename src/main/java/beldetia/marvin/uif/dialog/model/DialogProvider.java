package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Window;

/**
 * Makes the dialog that edits a model, e.g. the dialog that adds commands
 * for a {@link CategoriesModel} or the shortcut editor for a {@link ShortcutModel}.
 */
public interface DialogProvider {

    /**
     * Creates a dialog; the caller opens it.
     *
     * @param owner the owner window, may be {@code null}
     * @param model the model edited by the dialog
     * @return the dialog
     */
    AbstractDialog create(Window owner, Object model);
}
