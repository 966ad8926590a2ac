/*
 * Moves a molecule through the clipboard as text. The string flavor carries the molecule rendered
 * in a chosen format, and an optional extra flavor is also advertised and accepted. Reading from
 * the clipboard builds a molecule from the clipboard's input stream.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StringTransferable extends MarvinTransferable {
    public StringTransferable() {
        flavor = DataFlavor.stringFlavor;
        format = "source";
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // A non-null extra flavor widens the supported set; otherwise the superclass alone
        // decides.
        if (extraFlavor != null) {
            return extraFlavor.equals(flavor) || super.isDataFlavorSupported(flavor);
        }
        
        return super.isDataFlavorSupported(flavor);
    }
    
    public DataFlavor[] getTransferDataFlavors() {
        int length = 1;
        
        if (extraFlavor != null)
            length++;
        
        // The array holds one or two entries: the primary flavor first, then the extra flavor when
        // one is set.
        DataFlavor[] arr = new DataFlavor[length];
        arr[0] = this.flavor;
        
        if (extraFlavor != null)
            arr[1] = extraFlavor;
        
        return arr;
    }
    
    /**
     * Converts the molecule to its String representation according to the specified format.
     */
    protected String getMoleculeString() {
        // "source" is resolved only once. It is replaced by the molecule's input format, or "mrv"
        // when that is null, and stored in this.format, so later calls reuse the resolved format.
        if ("source".equals(this.format)) {
            this.format = molecule.getInputFormat(); 
            if (this.format == null)
                this.format = "mrv";
        }
        
        return molecule.toFormat(this.format);
    }
    
    protected Object getDataToClipboard(DataFlavor flavor) {
        // Any flavor other than the string flavor gets an empty stream instead of null.
        if (flavor.equals(DataFlavor.stringFlavor)) {
            return getMoleculeString();
        } else
            return new ByteArrayInputStream(new byte[0]); 
    }

    protected Object getDataFromClipboard(DataFlavor flavor) {
        InputStream stream = getInputStreamFromClipboard();
        if (stream != null)
            return createMoleculeFromInputStream(stream);
        
        return null;
    }
}
