/*
 * Sets up a JPEG image transferable. The constructor picks the image/jpeg flavor and the "jpeg"
 * format, and registerNativeNames rebinds the native clipboard name JFIF in the default flavor map
 * so that it maps to that flavor alone.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.util.Iterator;
import java.util.List;

public class JPGTransferable extends ImageTransferable {
    public JPGTransferable() {
        try {
            extraFlavor = new DataFlavor("image/jpeg");
        } catch (ClassNotFoundException ex) {
            // Never happens
        }
        format = "jpeg";
    }

    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();

        // Make sure that "JFIF" is only associated with the new data flavor
        for(Iterator it = map.getFlavorsForNative("JFIF").iterator(); it.hasNext(); ) {
            // Each flavor now mapped to JFIF keeps its other natives; only JFIF is taken out of
            // its list.
            DataFlavor flavor = (DataFlavor)it.next();
            List natives = map.getNativesForFlavor(flavor);
            natives.remove("JFIF");
            map.setNativesForFlavor(flavor, (String[])natives.toArray(new String[0]));
            it.remove();
        }

        // Register the data flavor
        map.setFlavorsForNative("JFIF", new DataFlavor[] {extraFlavor});
        map.setNativesForFlavor(extraFlavor, new String[] {"JFIF"});
    }
}
