/*
 * A transferable for the application/ps flavor with format "ps", linked to the native name PS,
 * which supplies no clipboard data.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class PSTransferable extends ImageTransferable {
    public PSTransferable() {
        try {
            flavor = new DataFlavor("application/ps");
        } catch(ClassNotFoundException ex) {
            // Never happens
        }
        format = "ps";
    }

    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        // Unlike the JPEG case, these calls only add mappings and do not detach PS from other
        // flavors.
        map.addUnencodedNativeForFlavor(flavor, "PS");
        map.addFlavorForUnencodedNative("PS", flavor);
    }

    public Object getDataToClipboard(DataFlavor flavor) {
        // No data is provided for PS
        return null;
    }
}
