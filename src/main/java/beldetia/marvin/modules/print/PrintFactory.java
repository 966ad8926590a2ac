package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;

import java.io.File;
import java.lang.reflect.Constructor;

/**
 * Makes the print provider of what is printed from a view panel: 0 the selected molecule, 1 the
 * visible cells, 2 all records (from the file the table serializer wrote), page by page as the
 * panel's view lays them out.
 */
class PrintFactory {

    private final ViewPanel viewPanel;
    private final File tableFile;
    private final int molCount;

    /**
     * @param viewPanel the panel
     */
    PrintFactory(ViewPanel viewPanel) {
        // Without a table file, type 2 throws InstantiationException.
        this(viewPanel, null, -1);
    }

    /**
     * @param viewPanel the panel
     * @param tableFile the records of the panel, as the table serializer wrote them
     * @param molCount the number of records in the file
     */
    PrintFactory(ViewPanel viewPanel, File tableFile, int molCount) {
        this.viewPanel = viewPanel;
        this.tableFile = tableFile;
        this.molCount = molCount;
    }

    /**
     * @param type 0 the selected molecule, 1 the visible cells, 2 all records
     * @return the print provider
     * @throws InstantiationException if there is nothing to print of that kind
     */
    PrintProvider createPrintProvider(int type) throws InstantiationException {
        if (type == 0) {
            int i = viewPanel.getVisibleSelectedCellIndex();
            // With no visible selected cell, cell 0 is printed.
            ViewCanvas canvas = viewPanel.getCanvas(i >= 0 ? i : 0);
            if (canvas == null || canvas.getDocument() == null) {
                throw new InstantiationException("No molecule is selected to print.");
            }
            return new SimpleCellPanel(canvas, viewPanel.getMolbg());
        }
        if (type == 1) {
            return new SinglePageTable(viewPanel);
        }
        if (tableFile == null) {
            throw new InstantiationException("The records to print are not saved.");
        }
        // The provider class is loaded by name. It needs a public constructor taking (ViewPanel,
        // File, Integer), with a boxed Integer rather than an int.
        String cls = viewPanel.getViewHandler().getMultiPageSupportedPrintProviderClassName();
        try {
            Constructor<?> k = Class.forName(cls).getConstructor(ViewPanel.class, File.class, Integer.class);
            return (PrintProvider) k.newInstance(viewPanel, tableFile, Integer.valueOf(molCount));
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including exceptions thrown by the constructor, come back as
            // InstantiationException. InstantiationException has no cause constructor, so
            // initCause keeps the cause.
            InstantiationException ie = new InstantiationException("Cannot print with " + cls + ": " + e);
            ie.initCause(e);
            throw ie;
        }
    }
}
