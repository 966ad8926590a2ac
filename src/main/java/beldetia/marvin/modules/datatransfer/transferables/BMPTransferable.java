package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Image transferable for the BMP format.<br>
 * <br>
 * Registers the native BMP clipboard name; provides no data to the
 * clipboard.<br>
 * <br>
 */
public class BMPTransferable extends ImageTransferable {

    /**
     * The DataFlavor constructor's exception is swallowed, which leaves the flavor from
     * ImageTransferable in place.
     */
    public BMPTransferable() {
        try {
            flavor = new DataFlavor("image/bmp");
        } catch (ClassNotFoundException cnfe){ }
        format = "bmp";
    }

    /**
     * Maps the flavor to the native "BMP" name in both directions so it is recognised on copy and
     * on paste.
     */
    public void registerNativeNames() {
        SystemFlavorMap systemFlavorMap =
            (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        systemFlavorMap.addUnencodedNativeForFlavor(flavor, "BMP");
        systemFlavorMap.addFlavorForUnencodedNative("BMP", flavor);
    }

    public Object getDataToClipboard(DataFlavor flavor) {
        return null;
    }

}
