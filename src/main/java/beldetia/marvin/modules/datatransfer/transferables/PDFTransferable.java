/*
 * A transferable for the application/pdf flavor with format "pdf", linked to the native name PDF,
 * which hands no data to the clipboard.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class PDFTransferable extends ImageTransferable {
    public PDFTransferable() {
        try {
            flavor = new DataFlavor("application/pdf");
        } catch (ClassNotFoundException ex) {
            // Never happens
        }
        format = "pdf";
    }

    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        // Both calls add a mapping, one in each direction, and leave any existing PDF mappings in
        // place.
        map.addUnencodedNativeForFlavor(flavor, "PDF");
        map.addFlavorForUnencodedNative("PDF", flavor);
    }


    public Object getDataToClipboard(DataFlavor flavor) {
        // No data is provided for PDF
        return null;
    }
}
