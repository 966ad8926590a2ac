package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Represents the abstract transferable objects for Marvin specific transferables.
 */
public abstract class MarvinTransferable implements MTransferable {

	/**the DataFlavor of this Tranferable*/
	protected DataFlavor flavor = null;

	/**the input/output format of the transfer*/
	protected String format = null;

	/**defines the data transfer direction
     * 2 - clipboard to application
     * 1 - application to clipboard*/
	protected int clipboardOperation = 0;

	/**the molecule to export or <code>null</code> if import*/
	protected Molecule molecule = null;

	/**the Properties for the export operation / <code>null</code> if import*/
	protected Properties properties = null;

	/**Element for import operations*/
	protected Transferable transfer = null;

	/**extra flavor for specific purpose*/
	protected DataFlavor extraFlavor = null;

	/**
	 * Returns the data receivable or to transfer in the given DataFlavor.
	 * @param df The DataFlavor of the data to transfer or receive
	 * @throws  UnsupportedFlavorException if the requested flavor is not supported by this Transferable.
	 * @return  Returns the object of the copied data.
	 */
	public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException {

		if (!isDataFlavorSupported(df)) {
			throw new UnsupportedFlavorException(df);
		}
        
		// setMolecule sets 1 and setTransfer sets 2, and the last call wins. If neither was
		// called, this throws IllegalStateException.
		if (clipboardOperation == 1) {
			return getDataToClipboard(df);
		} else if (clipboardOperation == 2) {
			return getDataFromClipboard(df);
		}
		throw new IllegalStateException("MarvinDataTransfer initialization failure");
	}

	/**
	 * Returns <code>true</code> if the given flavor is among the supported flavors
	 * for this Transferable, <code>false</code> otherwise.
	 * @param df The DataFlavor.
	 * @return <code>true</code> if the given flavor is supported,  <code>false</code> otherwise.
	 */
	public boolean isDataFlavorSupported(DataFlavor df) {
		// Only the single primary flavor is reported as supported. The subclass must assign flavor
		// before this runs.
		return flavor.equals(df);
	}
    
	/**
	 * Handles an export.
	 * @return the resulting object
	 */
	protected abstract Object getDataToClipboard(DataFlavor df);

	/**
	 * Handles an import.
	 * @return the resulting object
	 */
	protected abstract Object getDataFromClipboard(DataFlavor df);

	/**
	 * Returns an array of DataFlavor objects indicating the flavors the data can be
	 * provided in.
	 * 
	 * @return an array of DataFlavor objects indicating the flavors the data can be provided in
	 */
	public DataFlavor[] getTransferDataFlavors() {
		// extraFlavor is never advertised here; it is used only when reading from the clipboard.
		DataFlavor[] flavors = new DataFlavor[1];

		flavors[0] = flavor;
		return flavors;
	}

	/**
	 * Registers the native platform name for the formats.
	 */
	public void registerNativeNames() {
	}

	/**
	 * Sets the molecule for export operation.
	 */
	public void setMolecule(Molecule m) {
		clipboardOperation = 1;
		molecule = m;
	}

	/**
	 * Sets the properties for export operation.
	 */
	public void setProperties(Properties p) {
		properties = p;
	}

	/**
	 * Returns <code>true</code> if input is available otherwise <code>false</code>.
	 */
	public boolean isInputAvailable() {
		return true;
	}

	/**
	 * Sets the transferable to process in case of import operation.
	 */
	public void setTransfer(Transferable t) {
		clipboardOperation = 2;
		transfer = t;
	}

	/**
	 * Creates a molecule from the given InputStream if its content is valid.
	 * @param is the InputStream to be interpreted as a molecule
	 * @return a new molecule if the InputStream contain a valid, otherwise <code>null</code>.
	 */
	protected Object createMoleculeFromInputStream(InputStream is) {
		// Any failure while reading or parsing yields null instead of an exception.
		MolInputStream mis = null;
		MFileFormat mff = null;
		try {
			String tmpFormat = null;
			// the format name is the part of the format before the first ':'
			if (!"source".equals(format)
					&& !"file".equals(format)) {
				// For example "smiles:u" gives "smiles", and "mol" stays "mol". "source" and
				// "file" leave the format null so it is detected from the content.
				tmpFormat = format.substring(0, format.indexOf(":") == -1 ?
					format.length() : format.indexOf(":"));
			}
			
			try {
				mis = new MolInputStream(is, tmpFormat);
				mff = MFileFormatUtil.getFormat(mis.getFormat());
				if (mff == null && tmpFormat != null) {
					mff = MFileFormatUtil.getFormat(tmpFormat);
				}
				
				// Formats with flag 65536 set are re-read through readMultipleLines, except when
				// the input is a file stream.
				if (mff != null && mff.isFlagSet(65536L)
						&& !(is instanceof FileInputStream)) {
					mis = new MolInputStream(readMultipleLines(is), mff.getName());
				}

			} catch (MolFormatException ex) {
				// When detection fails, the first lines are re-read and the format is detected
				// again without a hint.
				mis = new MolInputStream(readMultipleLines(is), null);
				mff = MFileFormatUtil.getFormat(mis.getFormat());
			}

			// if it is not PDB, try to use the MolLoader mechanism
			if (!MFileFormat.PDB.equals(mff)) {
				return MolLoader.createImporter(mis, null).readMol(null);
			} else {
				PDBReader pr = new PDBReader();
				pr.setInput(mis);
				pr.setFixBondTypes(true);
				pr.setHydrogenize(39);

				return 	pr.read();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Rewinds through mark/reset or the file channel; any other stream is read from its current
	 * position. Decoding uses the platform default charset.
	 */
	private InputStream readMultipleLines(InputStream is) throws IOException {
		if (is.markSupported()) {
			is.reset();
		} else if (is instanceof FileInputStream) {
			((FileInputStream) is).getChannel().position(0);
		}
		StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        int lineNum = 0;
        String line;
        while ((line = br.readLine()) != null) {
        	// Lines are joined without separators, except that a newline is inserted before an
        	// "AuxInfo" line. Example: "\t\tInChI=1S/x" then "AuxInfo=y" gives
        	// "InChI=1S/x\nAuxInfo=y".
        	if (line.startsWith("AuxInfo")) {
        		sb.append("\n");
        	}
        	// At most 20 lines are kept. Because the "AuxInfo" check runs before this limit, such
        	// a line in 21st position adds only a newline.
        	if (++lineNum > 20) {
        		break;
        	}
        	if (lineNum == 1) {
	      	// strip the leading tabs of the first line
	        	while (line.startsWith("\t")) {
	        		line = line.substring(1);
	        	}    
        	}
        	sb.append(line);
        }

		return new ByteArrayInputStream(sb.toString().getBytes());
	}

	/**
	 * Returns a valid InputStream of clipboard import otherwise <code>null
	 * </code> if the data cannot handled.
	 * @return a valid InputStream of clipboard import otherwise <code>null
	 * </code> if the data cannot handled.
	 */
	protected InputStream getInputStreamFromClipboard() {
		Object transferData = null;
		InputStream is = null;

		try {
			// extraFlavor is preferred whenever the transfer offers it.
			if (extraFlavor != null && transfer.isDataFlavorSupported(extraFlavor)) {
				transferData = transfer.getTransferData(extraFlavor);
			} else {
				transferData = transfer.getTransferData(flavor);
			}
		} catch (UnsupportedFlavorException e) {
			//Do nothing
		} catch (IOException e) {
			//Do nothing
		}

		if (transferData instanceof InputStream) {
			is = (InputStream) transferData;
		}

		if (transferData instanceof String) {
			is = new ByteArrayInputStream(((String) transferData).getBytes());
		}

		if (transferData instanceof byte[]) {
			is = new ByteArrayInputStream((byte[]) transferData);
		}

		// the reader content is treated as a URL to read from
		if (transferData instanceof StringReader) {
			// The reader's whole text is opened as a URL; a malformed URL or a failed connection
			// leaves the result null.
			try {
				Reader reader = (StringReader) transferData;
				StringBuffer sb = new StringBuffer();
				int buff;

				while ((buff = reader.read()) != -1) {
					sb.append((char) buff);
				}

				URLConnection urlCon = new URL(sb.toString()).openConnection();
				is = urlCon.getInputStream();

			} catch (IOException e) {
				//Thrown by URL class
			}
		}

		return is;
	}
}
