/*
 * Wraps one AWT image as clipboard content that offers only the image flavor, handing back the
 * stored image for that flavor and refusing any other.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * A picture on the clipboard, in the image flavor.
 */
class MarvinImageTransfer implements Transferable {
    private final Image image;

    MarvinImageTransfer(Image image) {
        this.image = image;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // This uses the same test as isDataFlavorSupported, so any flavor a caller sees reported
        // as supported is served rather than rejected.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}
