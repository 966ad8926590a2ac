/*
 * Prints the molecule grid of a file as a table, one sheet per call to print, with each cell
 * showing a structure above optional text lines. The constructor opens the document storage on the
 * first page and fills per-slot text caches for that page. When the cell renderer is built, it
 * sizes each text area to the longest cached string. print builds and lays out the table panel on
 * its first call and moves the storage window forward with nextPage on later calls. shift holds
 * the absolute index of the page's first record, and one shared renderer component is refilled for
 * every cell.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * MultiPageTable implementation, used to print GRID view, as tables.
 */
class GridBagMPageTable extends MultiPageTable {

	private PageTableModel tableModel = null;
	private JTable table;
	private JPanel tablePanel = null;
	/**
	 * Visible column count of the view. Together with rowPerPage it fixes how many records fit on
	 * one page.
	 */
	private int cols; 

	//caches
	String[] cachedMolNames = null;
	String[] cachedGenNames = null;
	String[] cachedSMILES = null;
	String[] cachedSelectedFields = null;
	
	public GridBagMPageTable(ViewPanel vp, File inputFile, Integer maxrec) {
		super(vp, inputFile, maxrec);
		
		// Must be set before initDocStorage and initFields, because both size the storage window
		// through getMaxRecPerPage, which multiplies by cols.
		cols = vp.getVisibleCols();

		tableModel = new PageTableModel();
		//create docsource
		initDocStorage();
		//fill the text caches of the first page
		initFields();
	}

	/**
	 * Loads each slot of the first page through the storage and computes only the texts the cell
	 * filler shows; the generated name also needs the license. A slot whose record fails to load
	 * keeps null in every cache. Afterwards the window is reset to a full page starting at record
	 * 0.
	 */
	private void initFields() {
		// fill the caches
		CellFiller cf = viewPanel.getViewHandler().getCellFiller();
		boolean isMolName = cf.isMolNameShown();
		boolean isGenName = cf.isGenNameShown() && LicenseHandler.getInstance().isLicensed("Structure to Name Plugin");
		boolean isSMILES = cf.isSMILESShown();
		boolean isFields = cf.getFieldsShown();
		boolean isAny = isMolName || isGenName || isSMILES || isFields;
		int maxrecperpage = getMaxRecPerPage();
		// One entry per record slot, indexed like the storage window. For example, 4 rows by 3
		// columns gives 12 entries.
		cachedMolNames = new String[maxrecperpage];
		cachedGenNames = new String[maxrecperpage];
		cachedSMILES = new String[maxrecperpage];
		cachedSelectedFields = new String[maxrecperpage];
		if (isAny) {
			for (int i = 0; i < maxrecperpage; i++) {
				try {
					MDocument doc = docStorage.getDoc(i,null,null);
					if (isMolName) {
						cachedMolNames[i] = getMolName(doc);
					}
					if (isGenName) {
						cachedGenNames[i] = getGenName(doc);
					}
					if (isSMILES) {
						cachedSMILES[i] = getSMILES(doc);
					}
					if (isFields) {
						cachedSelectedFields[i] = getSelectedFields(doc, viewPanel.getViewHandler().getCellFiller());
					}
				} catch (MDocStorage.RecordUnavailableException e) {
					e.printStackTrace();
				} catch (MDocStorage.CancellationException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
			//reset
			docStorage.setDocSource(docStorage.getDocSource(), 0, getMaxRecPerPage());
		}
	}

	/**
	 * Records per page, e.g. 4 visible rows times 3 columns gives 12.
	 */
	public int getMaxRecPerPage() {
		return rowPerPage * cols;
	}

	public boolean isFirstPage() {
		return (shift == 0);
	}

	/**
	 * Hides the panel while the storage window moves and shows it again afterwards. If the panel
	 * is already hidden, it is invalidated and revalidated instead.
	 */
	public void nextPage() {
		boolean isvisible = tablePanel.isVisible();
		
		if (isvisible) {
			tablePanel.setVisible(false);
		} else { 
			tablePanel.invalidate();
		}
		
		hasMorePages();
		// Moves to the next block of records, e.g. from shift 12 to 24 with 12 records per page.
		// The cache holds two pages.
		shift += getMaxRecPerPage();
		docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
		docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
		// As on the first page, the rows are counted for a full page; setDocSource left none.
		docStorage.setSize(getMaxRecPerPage());
		if(maxrec!=-1 && shift>maxrec)
			docStorage.setSize(shift-maxrec);
		hasMorePages();
		if (isvisible) {
			tablePanel.setVisible(true);
		} else {
			tablePanel.validate();
		}
	}

	public void previousPage() {
		shift -= getMaxRecPerPage();
		docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
		docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
	}

	/**
	 * True while the page after previousPage starts below maxrec. For example, with 12 per page
	 * and maxrec 30, previousPage 1 gives 24 < 30, which is true, and previousPage 2 gives 36 <
	 * 30, which is false.
	 */
	public boolean hasMorePages() {
		return ((previousPage+1) * getMaxRecPerPage() < maxrec);
	}

	protected void initTablePanel(int printwidth, int printheight) {
		tablePanel = new JPanel();
		table = new JTable(tableModel);
		tablePanel.setLayout(new BorderLayout());
		tablePanel.add(table, BorderLayout.CENTER);
		// Integer division spreads the printable height over the visible rows, e.g. 720 / 4 = 180
		// pixels per row. Any remainder is dropped.
		int cellHeight = printheight / rowPerPage;
		tablePanel.setPreferredSize(new Dimension(printwidth, printheight));
		table.setRowHeight(cellHeight);
		table.setGridColor(Color.black);
		table.setBorder(BorderFactory.createLineBorder(Color.WHITE));

		// Created only after the preferred size and row height are set, because the renderer's
		// layout reads the panel width and the table row height.
		MViewCellRenderer rend = new MViewCellRenderer();
		table.setDefaultRenderer(MDocument.class, rend);

		tablePanel.validate();
	}

	/**
	 * Packs the table panel into a frame so that it gets laid out.
	 */
	private void displayTablePanel() {		
		// Packing the panel inside a frame gives the panel real sizes, so it can be painted onto
		// the printer graphics. This code does not make the frame visible.
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.getContentPane().add(tablePanel);
		f.pack();
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {		
		Graphics2D g2d = (Graphics2D) g;

		if (!hasMorePages())
			return Printable.NO_SUCH_PAGE;
		
		// A repeated call with the page index last printed returns NO_SUCH_PAGE. The first new
		// index builds the panel, and each later one advances by a page.
		if (pageIndex == previousPage) {
			return Printable.NO_SUCH_PAGE;
		} else {
			previousPage = pageIndex;
			
			Dimension d = new Dimension();
			// Dimension.setSize with doubles rounds the imageable area up to whole units.
			d.setSize(pf.getImageableWidth(), pf.getImageableHeight());
			
			if (tablePanel == null) {
				initTablePanel(d.width, d.height);
				displayTablePanel();
			} else {
				nextPage();
			}
			tablePanel.print(g2d);
			return Printable.PAGE_EXISTS;
		}
	}

	private static String getMolName(MDocument document) {
		return document.getMainMoleculeGraph().getName();
	}
	
	/**
	 * When export fails, the loop walks the whole cause chain, so the message of the deepest cause
	 * becomes the shown text.
	 */
	private static String getGenName(MDocument document) {
		String genname = null;
		if (LicenseHandler.getInstance().isLicensed("Structure to Name Plugin")) {
			Molecule primaryMolecule = document.getPrimaryMolecule();
			try {
				genname = primaryMolecule.exportToFormat("name");
			} catch (MolExportException e) {
				Throwable t=e;
				while(t != null) {
					genname = t.getMessage();
					t = t.getCause();
				}
			}
		}
		return genname;
	}
	
	/**
	 * Any throwable is caught, and the message of the deepest cause replaces the SMILES. Only the
	 * first string of the converted array is used.
	 */
	private static String getSMILES(MDocument document) {
		String smiles = null;
		try {
			Molecule mol = document.getPrimaryMolecule();
			String[] smilingFormat = MFileFormatUtil.convertToSmilingFormat(mol);
			smiles = smilingFormat[0];
		} catch (Throwable t) {
			while(t != null) {
				smiles = t.getMessage();
				t = t.getCause();
			}
		}
		return smiles;
	}

	/**
	 * Returns null when the molecule has no properties.
	 */
	private static String getSelectedFields(MDocument document, CellFiller cf) {
		String fields = null;
		Molecule mol = (Molecule) document.getMainMoleculeGraph();
		if (mol.getPropertyCount() > 0) {
			fields = getFields(mol, cf.getSelectedFields());
		}
		return fields;
	}

	class PageTableModel extends AbstractTableModel {
		/**
		 * Every column reports MDocument, so the renderer registered for MDocument draws every
		 * cell.
		 */
		public Class getColumnClass(int column) {
			//cell
			return MDocument.class;
		}

		public int getColumnCount() {
			return cols;
		}

		/**
		 * The storage size is capped by the records left before maxrec, e.g. min(12, 30 - 24) = 6.
		 * The result is never below 1.
		 */
		public int getRowCount() {
			//max rownumber
			int nrows = docStorage.getSize();
			if (maxrec != -1) {
				nrows = Math.min(nrows, maxrec - shift);
			}
			if (nrows == 0) nrows = 1;
			return nrows;
		}

		public Object getValueAt(int rowIndex, int colIndex) {
			MDocument doc = null;
			try {
				// Position inside the storage window, e.g. row 1, column 2 with 3 columns gives 5.
				// Failures give a null cell, which the renderer returns as null.
				int col = rowIndex * cols + colIndex;
				doc = docStorage.getDoc(col + 0, null, null);
			} catch (Exception e) {
				//ignore, it returns null document
			}
			return doc;
		}
	}

	/**
	 * Holds a single cell component and its own viewer, which are refilled with each record before
	 * being returned to the table.
	 */
	class MViewCellRenderer implements TableCellRenderer {
		private ViewPanel viewpanel = null;
		private JLabel jlabel = null;
		private JTextArea molNameComp = null;
		private JTextArea genNameComp = null;
		private JTextArea smilesComp = null;
		private JTextArea fieldsComp = null;
		
		private JPanel cellcomp = null;
		private float DEFAULTFONT_SIZE = 10.0f;
		
		private int TEXT_MARGIN_LEFT = 2;
		private int TEXT_MARGIN_RIGHT = 1;
		
		public MViewCellRenderer() {
			viewpanel = new ViewPanel(null, 2, null);
			initLayout();
		}

		/**
		 * Starts from the viewer's persistent user settings and overlays the properties parsed
		 * from params.
		 */
		private void setParams(String params) {			
			ByteArrayInputStream bais = new ByteArrayInputStream(params.getBytes());
			Properties p = new Properties();
			p.putAll(viewpanel.getUserSettings().getPropertyMap("persistent"));
			try {
				p.load(bais);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			viewpanel.setProperties(p);
			
		}
		
		/**
		 * Grid consist of the followings:
		 *   |order|
		 *   |   molecule  |
		 *   |   molecule  |
		 *   |   molecule  |
		 *   |  molname    |
		 *   |  genname    |
		 *   |  smiles     |
		 *   |  fields     |
		 */
		private void initLayout() {
			// Reads the outer table's cell filler, not this renderer's own viewer, so the flags
			// match the ones initFields used to fill the caches.
			CellFiller cf = viewPanel.getViewHandler().getCellFiller();
			boolean isMolname = cf.isMolNameShown();
			boolean isGenname = cf.isGenNameShown() && LicenseHandler.getInstance().isLicensed("Structure to Name Plugin");
			boolean isSMILES = cf.isSMILESShown();
			boolean isFields = cf.getFieldsShown();
			
			int cellWidth = getPreferredCellWidth();
			Dimension cellSize = new Dimension(cellWidth, table.getRowHeight());
			
			//renders the order
			jlabel = new JLabel("#", SwingConstants.CENTER);
			Font newFont = jlabel.getFont().deriveFont(DEFAULTFONT_SIZE);
			jlabel.setFont(newFont);
			int orderH = jlabel.getPreferredSize().height;
			// With a single record per page, no order label is shown.
			if(getMaxRecPerPage()==1)
				orderH = 0;
			// Initial viewer height of three label lines; it is replaced once the text heights are
			// known.
			int viewerH = jlabel.getPreferredSize().height * 3;
			
			setParams("");
			viewpanel.setBackground(table.getBackground());
			viewpanel.setMolbg(table.getBackground());
			
			Dimension viewerSize = new Dimension(cellWidth, viewerH);
			int freeHeight = cellSize.height - orderH;
			
			JPanel textPanel = new JPanel();
			textPanel.setLayout(new GridBagLayout());
			GridBagConstraints gcons = new GridBagConstraints();
			gcons.fill = GridBagConstraints.HORIZONTAL;
			gcons.weightx = 1;
			gcons.weighty = 0; 
			gcons.gridx = 0;
			gcons.gridy = GridBagConstraints.RELATIVE;
			double textHeight = 0; 
			
			// A mutable height budget that each successful addComp reduces.
			Dimension textSize = new Dimension(cellWidth, freeHeight-viewerSize.height);
			Color lineColor = jlabel.getBackground();
			
			if (isMolname) {
				molNameComp = createJTextArea(findLongestString(cachedMolNames), DEFAULTFONT_SIZE, textSize, lineColor);
				if (addComp(textPanel, gcons, molNameComp, textSize)) {
					textHeight += molNameComp.getMinimumSize().getHeight();									
				}
			} 
			if (isGenname) {
				genNameComp = createJTextArea(findLongestString(cachedGenNames), DEFAULTFONT_SIZE, textSize, lineColor);
				if (addComp(textPanel, gcons, genNameComp, textSize)) {
					textHeight += genNameComp.getMinimumSize().getHeight();					
				}
			} 
			if (isSMILES) {
				smilesComp = createJTextArea(findLongestString(cachedSMILES), DEFAULTFONT_SIZE, textSize, lineColor);					
				if (addComp(textPanel, gcons, smilesComp, textSize)) {
					textHeight += smilesComp.getMinimumSize().getHeight();					
				}
			} 			
			String[] fieldsArray = (cf.getSelectedFields());
			if (isFields && (fieldsArray != null) && (fieldsArray.length > 0)) {
				fieldsComp = createJTextArea(findLongestString(cachedSelectedFields), DEFAULTFONT_SIZE, textSize, lineColor);
				if (addComp(textPanel, gcons, fieldsComp, textSize)) {
					textHeight += fieldsComp.getMinimumSize().getHeight();
				}
			} 
			cellcomp = new JPanel();
			cellcomp.setLayout(new BorderLayout());
			if (orderH > 0) {
				JPanel renderJPanel = createGridBagRenderedPane(jlabel, viewpanel);
				cellcomp.add(renderJPanel, BorderLayout.NORTH);
			} else {
				cellcomp.add(viewpanel, BorderLayout.NORTH);
			}
			if (textHeight > 0) {
				cellcomp.add(textPanel, BorderLayout.CENTER);
				// The viewer gets whatever height is left, e.g. 180 - 14 - 40 = 126.
				int h = cellSize.height - orderH - (int) textHeight;
				viewerSize.height = h;
				viewpanel.setMinimumSize(viewerSize);
				viewpanel.setPreferredSize(viewerSize);
			} else {
				viewerSize.height = cellSize.height - orderH;
				viewpanel.setPreferredSize(viewerSize);
			}
		}

		/**
		 * If the area is taller than the budget, it is shrunk by whole text lines until it fits.
		 * For example, with a budget of 50, a height of 80 and a line of 13, the heights go 80,
		 * 67, 54, 41. If no more than one line would remain, the area is skipped and false is
		 * returned.
		 */
		private boolean addComp(JPanel textPanel, GridBagConstraints gcons, JTextArea textarea, Dimension freeSize) {
			Dimension sizeOfTextArea = textarea.getMinimumSize();
			double freeh = freeSize.getHeight() - sizeOfTextArea.height;
			if (freeh < 0) {
				//text field cuts
				FontMetrics fontMetrics = textarea.getFontMetrics(textarea.getFont());
				int lineHeight = fontMetrics.getAscent() + fontMetrics.getDescent();
				while (freeSize.getHeight() < sizeOfTextArea.height) {
					sizeOfTextArea.height -= lineHeight;
				}
				if (sizeOfTextArea.height > lineHeight) {
					textarea.setMinimumSize(sizeOfTextArea);											
				} else {
					//skip this line, go to the next text area
					return false;
				}				
			}
			textPanel.add(textarea, gcons);
			freeSize.height -= textarea.getMinimumSize().height;
			return true;
		}

		/**
		 * Measures the preferred height of the wrapped text by packing it in a temporary frame
		 * sized to max_size. That height is stored as the minimum size, which addComp and
		 * updateTextComp read later.
		 */
		private JTextArea createJTextArea(String text, float fontSize, Dimension max_size, Color lineColor) {
			if (text == null) return null;
			JTextArea textarea = new JTextArea(text);
			textarea.setEditable(false); 
			textarea.setLineWrap(true); 
			textarea.setBackground(Color.WHITE);
			textarea.setAlignmentX(0.5f);
			textarea.setAlignmentY(0.5f);

			Border emptyB = BorderFactory.createEmptyBorder(0, TEXT_MARGIN_LEFT, 0, TEXT_MARGIN_RIGHT);
			// A one-pixel top line in the label background color separates stacked text rows.
			Border gridLine = BorderFactory.createMatteBorder(1, 0, 0, 0, lineColor);

			textarea.setBorder(BorderFactory.createCompoundBorder(gridLine, emptyB));
			textarea.setFont(textarea.getFont().deriveFont(fontSize));

			JFrame f = new JFrame();
			f.getContentPane().add(textarea);
			f.setSize(max_size);
			f.pack();
			Dimension prefSize = textarea.getPreferredSize();
			f.invalidate();
			f.getContentPane().remove(textarea);
			textarea.setMinimumSize(prefSize);
			return textarea;
		}

		/**
		 * Stacks the order label above the viewer in one column. The viewer fills both directions,
		 * so it takes the spare height.
		 */
		private JPanel createGridBagRenderedPane(JLabel renderer, ViewPanel viewpanel) {
			JPanel renderJPanel = new JPanel();
			renderJPanel.setLayout(new GridBagLayout());
			GridBagConstraints gcons = new GridBagConstraints();
			gcons.fill = GridBagConstraints.HORIZONTAL;
			gcons.weightx = 1;
			gcons.weighty = 1; 
			gcons.gridx = 0;
			gcons.gridy = GridBagConstraints.RELATIVE;

			//setting constraints for the order quantity
			gcons.anchor = GridBagConstraints.CENTER;
			renderJPanel.add(renderer, gcons);
			
			//setting constrains for the molecule
			gcons.fill = GridBagConstraints.BOTH;
			gcons.weighty = 0.5;
			gcons.anchor = GridBagConstraints.CENTER;
			renderJPanel.add(viewpanel, gcons);
			
			//setting constraints for the bottom gap
			gcons.weighty = 0.3;
			gcons.fill = GridBagConstraints.HORIZONTAL;
			return renderJPanel;
		}
		
		/**
		 * Returns the text shown for the given key in the cell of the given record.
		 */
		private String getKeyValue(int order, MDocument doc, String key) {
			String value = null;
			// The index is one-based, and the name falls back to a single space when it is null.
			if (key.equals("$index")) {
				// do not cache it
				value = Integer.toString(order + 1);
			} else if (key.equals("$molname")) {
				value = doc.getMainMoleculeGraph().getName();
				if (value == null) { value = " "; }
			} else if (key.equals("$genname")) {
				value = getGenName(doc);
			} else if (key.equals("$smiles")) {
				value = getSMILES(doc);
			} else if (key.equals("$fields")) {
				value = getSelectedFields(doc, viewPanel.getViewHandler().getCellFiller());
			} 
			return value;
		}
		
		/**
		 * order is the absolute record index, used only for the index label.
		 */
		private void fillCell(int order, MDocument doc) {			
			Molecule mol = (Molecule) doc.getMainMoleculeGraph();			
			//renderer molecules;
			viewpanel.setM(0, mol);
			String text_index = getKeyValue(order, doc, "$index");
			jlabel.setText(text_index);
			
			updateTextComp(molNameComp, getKeyValue(order, doc, "$molname"));
			updateTextComp(genNameComp, getKeyValue(order, doc, "$genname"));
			updateTextComp(smilesComp, getKeyValue(order, doc, "$smiles"));
			updateTextComp(fieldsComp, getKeyValue(order, doc, "$fields"));		
		}
		
		/**
		 * Restores the measured minimum size as the preferred size, so each text block keeps its
		 * layout height whatever text it now holds.
		 */
		private void updateTextComp(JTextArea comp, String text) {
			if (comp == null) return;
			Dimension sizeOfMolName = comp.getMinimumSize();
			comp.setText(null);
			StringBuffer sb = new StringBuffer();
			sb.append(text);
			comp.setText(sb.toString());
			comp.invalidate();
			comp.setPreferredSize(sizeOfMolName);
			comp.validate();
		}
		
				
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			if (value == null) return null;

			int rowheight = table.getRowHeight(row);
			int colwidth = table.getWidth() / cols;
			cellcomp.setPreferredSize(new Dimension(colwidth, rowheight));
						
			MDocument doc = (MDocument) value;			
			// Absolute record index, e.g. shift 12, row 1, column 2 with 3 columns gives 17, shown
			// as 18.
			int rescolumn = shift + row * cols + column;
			fillCell(rescolumn, doc);
			
			return cellcomp;
		}
	}


	private static String getFields(Molecule mol, String[] fields) {
		//append field name and values
		StringBuffer sbm = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			appendField(mol, fields[i], sbm);
		}			
		// Drops the trailing newline of the last field, leaving an empty string untouched.
		sbm.setLength((sbm.length() == 0) ? 0 : (sbm.length() - 1));

		return sbm.toString();
	}
	
	/**
	 * Trims the value, then normalizes numbers, e.g. " 007" becomes "7" and "1.50" becomes "1.5".
	 * Values that are empty after trimming are not appended.
	 */
	private static String appendField(Molecule mol, String fname, StringBuffer sb) {				
		String value = mol.getProperty(fname);
		if (value != null) {		
			value = value.trim();
			//normalize integer values
			try {
				value = Integer.valueOf(value).toString();
			} catch (NumberFormatException nfe1) {
				try {
					//normalize double values
					value = Double.valueOf(value).toString();
				} catch (NumberFormatException nfe2) {
					//string; ignore
				}
			}			
			if(!value.equals("")) {
				sb.append(fname + ": " + value + "\n");
			}
		}
		return value;
	}

	private int getPreferredCellWidth() {
		int ncolumn = tableModel.getColumnCount();
		// One pixel is subtracted per vertical grid line (columns + 1), e.g. (540 - 4) / 3 = 178.
		return (int)(tablePanel.getPreferredSize().getWidth()-(ncolumn+1))/ncolumn;
	}
	
	/**
	 * Returns the first of the longest non-null strings, or null if there are none.
	 */
	private static String findLongestString(String[] vector) {
		if (vector == null) {
			return null;
		}
		String longest = null;
		for (int i = 0; i < vector.length; i++) {
			if (vector[i] == null) continue;
			if (longest == null) {
				longest = vector[i];	
			} else {
				if (longest.length() < vector[i].length()) {
					longest = vector[i];
				}
			}
		}
		return longest;
	}	
}
