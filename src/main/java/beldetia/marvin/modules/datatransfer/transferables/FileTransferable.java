/*
 * Reads a molecule from a dropped file list by opening the first file and passing its stream to
 * createMoleculeFromInputStream; it offers nothing for copying. If the list cannot be obtained or
 * the file cannot be opened, the stream is null, so no molecule is created and the result is null.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Implements import of files dropped to Marvin components.<br>
 * <br>
 * Supportability:<br>
 * Import:<br>
 * - imports files dropped on Marvin components<br>
 * Copy:<br>
 * - not supported<br>
 * <br>
 */
public class FileTransferable extends MarvinTransferable {
    public FileTransferable() {
        flavor = DataFlavor.javaFileListFlavor;
        format = "file";
    }

    protected Object getDataFromClipboard(DataFlavor flavor) {
        Object mol = null;
        InputStream is = getInputStreamFromClipboard();
        if (is != null)
            mol = createMoleculeFromInputStream(is);
        return mol;
    }

    protected Object getDataToClipboard(DataFlavor flavor) {
        return null;
    }

    /**
     * Only the first element of the list is used; a result that is not a List, or whose first
     * element is not a File, gives null, and a file that cannot be opened is reported on standard
     * error.
     */
    protected InputStream getInputStreamFromClipboard() {
        Object transf = null;
        InputStream is = null;
        try {
            transf = transfer.getTransferData(flavor);
        } catch (UnsupportedFlavorException ufe) {
        } catch (IOException ioe) {
        }

        if (transf instanceof List) {
            Object fileObj = ((List)transf).get(0);
            if (fileObj instanceof File) {
                File file = (File)fileObj;
                try {
                    is = new FileInputStream(file);
                } catch (IOException ioe) {
                    System.err.println("cannot read file "+file.getPath());
                }
            }
        }
        return is;
    }

}
