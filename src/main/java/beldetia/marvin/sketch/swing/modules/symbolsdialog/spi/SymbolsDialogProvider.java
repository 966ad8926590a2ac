package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

import java.awt.Component;
import java.util.Collection;

/**
 * Service for opening symbols dialog and send selected symbols to editable.
 */
public abstract class SymbolsDialogProvider
{
    /**
     * Opens the symbols dialog.
     * @param owner owning component.
     * @param symbols the symbols to display.
     * @param target to send the symbols.
     */
    public void open(Component owner, Collection<Symbol> symbols, Editable target) {
        // Five columns is the default layout when the caller gives none.
        open(owner, 5, symbols, target);
    }

    /**
     * Opens the symbols dialog.
     * @param owner owning component.
     * @param cols the number of columns (character per line).
     * @param symbols the symbols to display.
     * @param target to send the symbols.
     */
    public abstract void open(Component owner, int cols, Collection<Symbol> symbols,
            Editable target);
}
