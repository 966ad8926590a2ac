/*
 * Base class for printable tables that page through a molecule file. It holds the viewer, the
 * input file, a document storage window starting at shift, the rows per page taken from the
 * viewer, and the record limit maxrec. Subclasses define the page size and navigation.
 * initDocStorage calls getMaxRecPerPage, so any subclass state that method reads must be set
 * first.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

	abstract class MultiPageTable implements PrintProvider {

		protected ViewPanel viewPanel;
		protected File inputFile;
		protected MDocStorage docStorage;
		
		protected int rowPerPage;		
		protected int shift = 0;
		protected int maxrec;
		
		/** remembers if the print method has displayed the page, or differently is called again with the same index */ 
		protected int previousPage = -1;
		
		public MultiPageTable(ViewPanel vp, File inputFile, Integer maxrec) {
			this.viewPanel = vp;
			this.inputFile = inputFile;
			this.rowPerPage = vp.getVisibleRows();
			// Unboxing a null maxrec throws a NullPointerException.
			this.maxrec = maxrec;
		}
		
		/**
		 * Opens the file and sets the window to one page starting at shift, with its size counted
		 * as a full page. Errors are only printed, so docStorage may stay null.
		 */
		protected void initDocStorage() {
			try {
				FileInputStream fis = new FileInputStream(inputFile);
				MolImporter mi = new MolImporter(fis);
				docStorage = new MDocStorage();
				docStorage.setDocSource(mi, shift, getMaxRecPerPage());
				docStorage.setSize(getMaxRecPerPage());
			} catch (IOException e2) {
				e2.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();					
			}				
		}

		public abstract int getMaxRecPerPage();

		public abstract void nextPage();

		public abstract void previousPage();

		public abstract boolean isFirstPage();

		public abstract boolean hasMorePages();

		public boolean isMultiPageSupported() {
			return true;
		}
		
		protected abstract void initTablePanel(int printwidth, int printheight);
		
		public abstract int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException;
	}
