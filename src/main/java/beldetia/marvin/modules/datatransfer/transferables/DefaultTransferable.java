/*
 * Combines the configured default transferables into one MTransferable. It forwards the molecule,
 * properties, transfer and native-name registration to every member, and answers each data request
 * from the first member that supports the flavor. The member list comes from the Transferables
 * singleton when the object is created, so each instance holds its own freshly created members.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MTransferable;
import beldetia.marvin.modules.datatransfer.Transferables;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DefaultTransferable
        implements MTransferable {

    protected List<MTransferable> transferables =
            Transferables.getInstance().getDefaultTransferables();

    public DefaultTransferable() { 
    }

    /**
     * Reports no input, so getInputTransferables does not keep this aggregate.
     */
    public boolean isInputAvailable() {
        return false;
    }

    public void registerNativeNames() {
        for (MTransferable mt : transferables) {
            mt.registerNativeNames();
        }
    }

    public void setMolecule(Molecule mol) { 
        for (MTransferable mt : transferables) {
            mt.setMolecule(mol);
        }
    }

    public void setProperties(Properties prop) {
        for (MTransferable mt : transferables) {
            mt.setProperties(prop);
        }
    }

    public void setTransfer(Transferable t) {
        for (MTransferable mt : transferables) {
            mt.setTransfer(t);
        }
    }

    /**
     * Members are tried in list order; when no member supports the flavor the result is null
     * rather than an exception.
     */
    public Object getTransferData(DataFlavor flavor) 
            throws UnsupportedFlavorException, IOException {
        for (MTransferable mt : transferables) {
            if (mt.isDataFlavorSupported(flavor)) {
                return mt.getTransferData(flavor);
            }
        }
        return null;        
    }

    /**
     * Determine supported flavors; string and image flavors are only
     * included when OLE is not supported.
     * @return DataFlavor[]
     */
    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> ret = new ArrayList<DataFlavor>();
        DataFlavor[] flav = null;

        for (int i = 0; i < transferables.size(); i++) {
            MTransferable mt = transferables.get(i);

            flav = mt.getTransferDataFlavors();
            // Since && binds tighter than ||, flavors other than string and image are always
            // added, even when already present, while string and image flavors are added once and
            // only when OLE is unsupported.
            for (DataFlavor df: flav) {
                //replace string flavor and graphics flavor
                if (!(DataFlavor.stringFlavor.equals(df) || 
                    DataFlavor.imageFlavor.equals(df)) || 
                    !Environment.isOLESupported() && !ret.contains(df)) {
                    ret.add(df);
                }
            }
        }
        
        return ret.toArray(flav);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (MTransferable mt : transferables) {
            if (mt.isDataFlavorSupported(flavor)) {
                return true;
            }
        }
        return false;        
    }
    
}
