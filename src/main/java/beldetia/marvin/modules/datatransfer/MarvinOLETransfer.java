package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Support state is static, so it is shared by every instance in the process. Once permanent OLE is
 * switched off, no code here turns it back on.
 */
public class MarvinOLETransfer {

	private Molecule molecule = null;
	private Properties properties = null;
	private static boolean permanentOLESupported = true;
	/**
	 * Cached library-info reference; kept only while permanent OLE is enabled and released by
	 * removeOLEReference.
	 */
	private static OLELibInfo OLEReferenceHolder = null;
	private boolean newEMFStreamSupported = true;
	private static Logger log = ClipboardHandler.getLog();

	/**
	 * Instantiates the management for OLE server related operations.
	 * @throws java.io.IOException if Jacob is not supported
	 */   
	public MarvinOLETransfer() throws IOException {
		log.entering("MarvinOLETransfer", "MarvinOLETransfer()");
		init();
		log.exiting("MarvinOLETransfer", "MarvinOLETransfer()");
	}

    /** Package private initializer */
	MarvinOLETransfer(Molecule mol, Properties props) throws IOException {
		log.entering("MarvinOLETransfer", "MarvinOLETransfer(mol,props)");
		init();
		molecule = mol;
		properties = props;
		log.exiting("MarvinOLETransfer", "MarvinOLETransfer");
	}

	/**
	 * Disables the usage of permanent OLE server.
	 */
	public static void disablePermanentOLE() {
		log.entering("MarvinOLETransfer", "disablePermanentOLE");
		permanentOLESupported = false;
		removeOLEReference();
		log.exiting("MarvinOLETransfer", "diablePermanentOLE");
	}

	/**
	 * Has no effect when no reference is held, so repeated calls are harmless.
	 */
	public static void removeOLEReference() {
		log.entering("MarvinOLETransfer", "removeOLEReference");
		if (OLEReferenceHolder != null) {
			log.fine("OLEReferenceHolder is not null release resources.");
			OLEReferenceHolder.release();
			OLEReferenceHolder = null;
		}
	}

	/**
	 * Performs the necessary initialization steps to be able to use the OLE server.
	 * @throws java.io.IOException if Jacob is not supported
	 */
	private void init() throws IOException {
		log.entering("MarvinOLETransfer", "init");
		// An unsupported platform gives an IOException; an unusable OLE document gives an
		// unchecked MissingResourceException.
		if (!Jacob.getInstance().isSupported()) {
			throw new IOException("Jacob is not suported on this platform.");
		}

		if (!Jacob.getInstance().getOLEDocument().isUsable()) {
			throw new MissingResourceException("Cannot create CmarvinOLEServerDoc: " +
					"marvinOLEServer.exe may be not registered", "MarvinOLEServer", "");
		}

		// ensureState must come first: setNewEMFStreamUsage reads OLEReferenceHolder when
		// permanent OLE is still enabled. Any failure while reading the version is only logged and
		// leaves newEMFStreamSupported true.
		ensureState();
		try {
			setNewEMFStreamUsage();
		} catch (Throwable t) {
			log.throwing("MarvinOLETransfer", "init", t);
		}
	}

	private void setNewEMFStreamUsage() {
		log.entering("MarvinOLETransfer", "setNewEMFStreamUsage");
		log.fine("Getting OLE version.");
		// Fallback "0.0" keeps the new stream: the major part 0 is <= 2, but the minor part 0 is
		// not >= 3.
		String marvinOLEVersionA = "0.0";
		String[] versionParams = null;
		if (permanentOLESupported) {
			marvinOLEVersionA = OLEReferenceHolder.getVersion();
		} else if (Jacob.getInstance().isSupported()) {
			OLELibInfo oleLInfoA = Jacob.getInstance().getOLELibInfo();
			marvinOLEVersionA = oleLInfoA.getVersion();
			oleLInfoA.release();
		}

		versionParams = marvinOLEVersionA.split("\\.");

		// "2.5" selects the old string encoding; "3.1" and "2.2" keep the new stream. A version
		// without a dot, or with non-numeric parts, throws here, and init catches it.
		if (Integer.valueOf(versionParams[0]).intValue() <= 2 && Integer.valueOf(versionParams[1]).intValue() >= 3) {
			log.fine("New EMF stream not supported.");
			newEMFStreamSupported = false;
		}
		log.exiting("MarvinOLETransfer", "setNewEMFStreamUsage");
	}

	/**
	 * Creates a creator image(EMF) from the molecule and puts the image and some other
	 * molecule representation (MOL, MRV) to the system clipboard as one transferable
	 * object. With this object is possible to paste the data in other applications
	 * supporting OLE such as Microsoft Office applications.
	 *
	 * @return always <code>true</code>
	 */
	boolean getDataToClipboard() {
		try {
			ensureState();
			byte[] emfData = createEMFData();
			boolean isSucceed = false;

			// The loop body runs at most once: it either breaks on an unusable document or
			// succeeds on the first pass. true is returned even after that break.
			for (int i = 0; !isSucceed; i++) {
				if (!Jacob.getInstance().getOLEDocument().isUsable()){
					break;
				}
				OLEDocument oleDocument = Jacob.getInstance().getOLEDocument();
				oleDocument.setMOLData(molecule.toFormat("mol"));
				// When the molecule belongs to a document, the document is exported as MRV instead
				// of the molecule alone.
				if (molecule.getDocument() != null) {
					oleDocument.setMrvData(molecule.getDocument().exportToFormat("mrv"));
				} else {
					oleDocument.setMrvData(molecule.exportToFormat("mrv"));
				}

				if (newEMFStreamSupported) {
					oleDocument.setEMFPictureStream(emfData);
				} else {
					oleDocument.setEMFDatas(convertEMFByteArrToString(emfData));
				}

				oleDocument.oleToClipboard();
				isSucceed = true;
			}
			return true;
		} catch (MolExportException e) {
			throw new IllegalArgumentException("The given Molecule cannot exported");
		} catch (IOException e) {
			throw new IllegalStateException("IO operation failed");
		}
	}

	/**
	 * Gets the content of the clipboard as a resulting molecule object.
	 * @return the molecule from the clipboard, <code>null</code> otherwise.
	 */
	public Object getDataFromClipboard() {
		// Returns null when the clipboard holds no OLE data and also when parsing fails; parse
		// errors are swallowed. The text is converted with the platform default charset.
		ensureState();
		String oleData;
		Molecule ret = null;

		oleData = Jacob.getInstance().getOLEDocument().oleFromClipboard();

		if (oleData != null) {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(oleData.getBytes());;
				ret = MolLoader.createImporter(new MolInputStream(bis, null), null).readMol(null);

			} catch (MolFormatException e) {

			} catch(IOException e) {

			} catch(MRecordParseException e) {

			}
		}
		
		return ret;
	}

	private byte[] createEMFData() throws MolExportException, IOException, NullPointerException {
		// Writes into the caller's Properties object, so transbg=true remains visible to the
		// caller afterwards.
		properties.setProperty("transbg", "true");
		String params = ImageExportUtil.createImageExporterParameter(
				properties, "emf:ole,", molecule.getDocument());
		byte[] emfData = null;
		
		// Native EMF creation is tried only on Windows. Elsewhere, or when it yields null,
		// MolExporter writes with the same parameters.
		if (Environment.MSWINDOWS) {
			emfData = ImageExportUtil.createEMF(molecule.toFormat("mrv"), params);
		}
		// fall back to the MolExporter if no EMF was created yet
		if (emfData == null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			MolExporter me = new MolExporter(bos, params);
			me.write(molecule);
			me.close();
			emfData = bos.toByteArray();
		}

		if (emfData == null) {
			throw new NullPointerException("emf array is empty");
		}

		return emfData;
	}
/**
 * Converts the given emf binary data to a string.
 * The array is represented via a pair of bytes, an overflow flag and a value byte.
 * @param emfBytes the binary data to be converted in binary format
 * @return the result string
 */
	private String convertEMFByteArrToString(byte[] emfBytes) {
		// Each input byte becomes a value byte in 0..127 plus a flag. Example: -123 gives (5, 1),
		// since -123 + 128 = 5; 65 gives (65, 0). The output is twice the input length.
		byte[] retArr = new byte[emfBytes.length * 2];

		for (int outerIndex = 0; outerIndex < emfBytes.length; outerIndex++) {
			if (emfBytes[outerIndex] < 0) {
				retArr[2*outerIndex] = (byte) (emfBytes[outerIndex] + 128);
				retArr[2*outerIndex+1] = 1;
			} else {
				retArr[2*outerIndex] = emfBytes[outerIndex];
				retArr[2*outerIndex+1] = 0;
			}
		}

		return new String(retArr);
	}

	/**
	 * This method assign a new reference holder if the current reference
	 * holder is <code>null</code>or invalid.
	 */
	private void ensureState() {
		log.entering("MarvinOLETransfer", "ensureState");
		// Once permanent OLE is disabled, this returns at once. Otherwise it creates or
		// revalidates the reference by asking it for its version.
		if (!permanentOLESupported) {
			log.fine("Permanent OLE not supported not storing a reference on it.");
			log.exiting("MarvinOLETransfer", "ensureState");
			return;
		}
		String marvinOLEVersion = null;
		if (OLEReferenceHolder == null) {
			log.fine("OLE reference holder is null.");
			createLibInfo();

			try {
				marvinOLEVersion = OLEReferenceHolder.getVersion();
				log.fine("Reference is stored.");
			} catch (Exception e) {
				log.throwing("MarvinOLETransfer", "ensureState", e);
				createLibInfo();
			}
		} else {
			log.fine("OLEReference is not null.");
			try {
				marvinOLEVersion = OLEReferenceHolder.getVersion();
				log.fine("Reference stores valid value.");
			} catch (Exception e) {
				log.throwing("MarvinOLETransfer", "ensureState", e);
				log.fine("Reference is invalid, recreating OLEServer.");
				createLibInfo();
			}
		}

		// Probes a recreated reference again; any failure here disables permanent OLE and drops
		// the reference.
		if (OLEReferenceHolder != null) {
			try {
				marvinOLEVersion = OLEReferenceHolder.getVersion();
			} catch (Exception e) {
				permanentOLESupported = false;
				OLEReferenceHolder = null;
			}
		}

		// A reference that never reported a version disables permanent OLE for the rest of the
		// process.
		if (marvinOLEVersion == null) {
			log.fine("Permanent OLE cannot be started. Disabling for next time.");
			permanentOLESupported = false;
			OLEReferenceHolder = null;
		}
		
		log.exiting("MarvinOLETransfer", "ensureState");
	}

	private void createLibInfo() {
		log.entering("MarvinOLETransfer", "createLibInfo");
		// Runs only while permanent OLE is enabled; an unusable library info disables it.
		if (permanentOLESupported) {
			log.fine("Permanent OLE supported creating and store reference.");
			OLEReferenceHolder = Jacob.getInstance().getOLELibInfo();

			if (!OLEReferenceHolder.isUsable()) {
				log.fine("Permanent OLE LibInfo object cannot be created. Disabling for next time.");
				permanentOLESupported = false;
				OLEReferenceHolder = null;
			}
		}
		log.exiting("MarvinOLETransfer", "createLibInfo");
	}
}
