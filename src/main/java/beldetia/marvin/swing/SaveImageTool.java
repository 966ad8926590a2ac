package beldetia.marvin.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * A utility class for handling the image export dialogs. 
 */
public class SaveImageTool {
	private Container parentContainer;
	private HourglassHandler hourglassHandler;

	private File imageFile = null;
	private String imageSaveFormat = "png";
	private URL imageSaveURL = null; 
	private URL imageShowURL = null; 

	private double relativeMagnification;
	private Object exportModule;
	private Color backgroundColor;
	private boolean isTransparent;
	private Dimension imageSize;

	private transient CallbackIface saveImageModule = null;
	private transient MarvinModule exportImageOptionsDialog = null;
	private transient MarvinModule pngExportOptsDialog = null;
	private transient MarvinModule jpegExportOptsDialog = null;
	private transient MarvinModule svgExportOptsDialog = null;
	private transient MarvinModule vectGraphicsExportOptsDialog = null;
	private transient MarvinModule pdfGraphicsExportOptsDialog = null;

	/**
	 * The event source property listened by property change listeners.
	 */
	public Object eventSource;

	/**
	 * Property change listeners are registered here.
	 */
	public PropertyChangeSupport changeListeners = null;

	/**
	 * Creates a new <code>SaveImageTool</code> instance.
	 *
	 * @param eventSource the event source for property change listeners.
	 * @param parentContainer the Container to use as parent for dialogs.
	 * @param hourglassHandler the HourglassHandler instance.
	 */
	public SaveImageTool(Object eventSource, Container parentContainer, HourglassHandler hourglassHandler) {
		this.eventSource = eventSource;
		this.parentContainer = parentContainer;
		this.hourglassHandler = hourglassHandler;
	}

	/**
	 * Returns the file where the image will be exported.
	 *
	 * @return the export/save file.
	 * @see #showFileChooser(int,String)
	 */
	public File getImageFile() {
		return imageFile;
	}

	/**
	 * Returns the image show URL.
	 *
	 * @return <code>URL</code>
	 * @see #setImageShowURL(URL)
	 */
	public URL getImageShowURL() {
		return imageShowURL;
	}

	public void setImageShowURL(URL imageShowURL) {
		this.imageShowURL = imageShowURL;
	}

	/**
	 * Returns the image save URL.
	 *
	 * @return <code>URL</code>
	 * @see #setImageSaveURL(URL)
	 */
	public URL getImageSaveURL() {
		return imageSaveURL;
	}

	public void setImageSaveURL(URL imageSaveURL) {
		this.imageSaveURL = imageSaveURL;
	}

	/**
	 * Returns the image format desired for export.
	 *
	 * @return the image format.
	 * @see #setFormat(String)
	 */
	public final String getFormat() {
		return imageSaveFormat;
	}

	/**
	 * Sets the image format desired for export.
	 *
	 * @param imageSaveFormat the format to be used during image export.
	 * @see #getFormat()
	 */
	public final void setFormat(String imageSaveFormat) {
		this.imageSaveFormat = imageSaveFormat;
	}

	/**
	 * Returns the Container used as parent component for dialogs.
	 *
	 * @return the parent <code>Container</code>.
	 * @see #eventSource
	 */
	public final Container getParentContainer() {
		return parentContainer;
	}

	/**
	 * Returns the <code>HourglassHandler</code> instance used by this tool.
	 *
	 * @return the HourglassHandler instance.
	 */
	public final HourglassHandler getHourglassHandler() {
		return hourglassHandler;
	}

	/**
	 * Shows the file chooser of the <code>SaveImageFileChoose</code> Marvin module.
	 *
	 * @param type the chooser type passed to the module.
	 * @param defaultName the default name of the file.
	 * @return <code>true</code> if a file was chosen.
	 */
	public final boolean showFileChooser(int type, String defaultName) {
		// The file chooser module is loaded once and cached; its parent, default name and format
		// are set only on that first load, so later calls pass the current name solely through the
		// show arguments.
		CallbackIface saveImageModule = this.saveImageModule;
		if (saveImageModule == null) {
			try {
				saveImageModule = (CallbackIface)MarvinModule.load("swing.SaveImageFileChoose", null, null, getHourglassHandler());
				saveImageModule.callback("setParentComponent", getParentContainer());
				saveImageModule.callback("setDefName", defaultName);
				saveImageModule.callback("setFormat", imageSaveFormat);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.saveImageModule = saveImageModule;
		}
		Object [] args = new Object [] {new Integer(type), defaultName};
		String [] result = null;
		if (saveImageModule != null) {
			result = (String [])saveImageModule.callback("show", args);
		}
		// A null result means the chooser was cancelled or could not be loaded; the stored file
		// and format are then left unchanged.
		if (result != null) {
			// The module returns a pair: the chosen path first, then the format picked in the
			// chooser, which replaces the current export format.
			imageFile = new File (result[0]);
			imageSaveFormat = result[1];
			return true;
		}
		return false;
	}

	/**
	 * Shows the export options dialog of the current format and creates the images.
	 *
	 * @param imageSize the size of <code>Image</code>
	 * @param backgroundColor the background color
	 * @param mag the magnification value of the image export dialog
	 * @param type the image size type passed to the dialog
	 * @return the images created by the dialog, or <code>null</code> if the format cannot be exported
	 *
	 * @see #getMagnification()
	 */
	public Object[] createInitialImages(Dimension imageSize, Color backgroundColor, double mag, int type) {
		Object [] resultImages = null;
		// The format is read once so every branch and the dialog arguments below use the same
		// value.
		String imageSaveFormat = this.imageSaveFormat;
		MarvinModule module;

		// Each format keeps its own lazily loaded options dialog, so settings made in one dialog
		// survive later exports of the same format.
		if (imageSaveFormat.equals("png")) {
			if (null == (module = pngExportOptsDialog))
				pngExportOptsDialog = module = (MarvinModule)MarvinModule.load("swing.PngExportOptsDialog", getHourglassHandler());
		} else if (imageSaveFormat.equals("jpeg")) {
			if (null == (module = jpegExportOptsDialog))
				jpegExportOptsDialog = module = (MarvinModule)MarvinModule.load("swing.JpegExportOptsDialog", getHourglassHandler());
		} else if (imageSaveFormat.equals("svg")) {
			// SVG needs an optional library; a missing class surfaces as NoClassDefFoundError,
			// which is swallowed so that a null module leads to the error dialog instead.
			if (null == (module = svgExportOptsDialog)) {
				try {
					module = (MarvinModule)MarvinModule.load("swing.SvgExportOptsDialog", getHourglassHandler());
				} catch (NoClassDefFoundError err) {}
				if (module == null) {
					missingBatikError();
					return null;
				}
				// The SVG dialog is cached only after a successful load, so a failed load is
				// retried on the next call.
				svgExportOptsDialog = module;
			}
		} else if (imageSaveFormat.equals("emf") || imageSaveFormat.equals("pdf")) {
			// EMF and PDF share one dialog class but keep separate cached instances, because the
			// PDF instance is switched to no-alpha mode.
			module = imageSaveFormat.equals("pdf") ? pdfGraphicsExportOptsDialog : vectGraphicsExportOptsDialog;
			if (module == null) {
				module = (MarvinModule)MarvinModule.load("swing.VectGraphicsExportOptsDialog", getHourglassHandler());
				MolExportModule exportModule = null;
				try {
					// Creating the export module only probes that the vector graphics library is
					// present; the module made here is discarded.
					exportModule = MFileFormatUtil.createExportModule(imageSaveFormat);
				} catch (MolExportException ex) {
				}

				// Without the library the freshly loaded dialog is not cached, so the check runs
				// again on the next call.
				if (exportModule == null) {
					missingFreehepError(imageSaveFormat);
					return null;
				}
				if (imageSaveFormat.equals("pdf")) {
					pdfGraphicsExportOptsDialog = module;
					// pdf does not support alpha channels...
					module.modfunc("noalpha");
				} else {
					vectGraphicsExportOptsDialog = module;
				}
			}
		} else {
			if (null == (module = exportImageOptionsDialog))
				exportImageOptionsDialog = module = (MarvinModule)MarvinModule.load("swing.ImageExportOptsDialog", getHourglassHandler());
		}
		// The dialog receives this tool, so it can reach the parent container and hourglass
		// handler while building the images.
		Object [] ocargs = new Object [] {imageSize, new Double(mag), backgroundColor, this, imageSaveFormat, new Integer(type)};
		resultImages = (Object [])module.modfunc(ocargs);
		// All settings are read back from the dialog after it closes, so the getters below reflect
		// the last dialog shown, not the arguments passed in.
		relativeMagnification = ((Double)module.modfunc("getMag")).doubleValue();
		exportModule = module.modfunc("createExportModule");    
		this.backgroundColor = (Color)module.modfunc("getBackground");
		this.imageSize = (Dimension)module.modfunc("getImageSize");
		this.isTransparent = ((Boolean)module.modfunc("isTransparent")).booleanValue();
		return resultImages;
	}

	/**
	 * Only export modules that are ImageExport instances accept a molecule source; any other
	 * module, or none yet, ignores the call.
	 */
	public final void setMolSourceOnImageExport(String molSource) {
		if (exportModule instanceof ImageExport) {
			((ImageExport)exportModule).setMolSource(molSource);
		}
	}

	/**
	 * Returns the magnification value.
	 *
	 * @return the magnification value.
	 * @see #createInitialImages(Dimension, Color, double, int)
	 */
	public final double getMagnification() {
		return relativeMagnification;
	}

	/**
	 * Returns the export module created by the export options dialog.
	 *
	 * @return the export module.
	 * @see #createInitialImages(Dimension, Color, double, int)
	 */
	public final Object getExportModule() {
		return exportModule;
	}

	/**
	 * Returns whether the export module is translucent.
	 *
	 * @return <code>true</code> if the export module is translucent.
	 * @see #createInitialImages(Dimension, Color, double, int)
	 */
	public final boolean isTransparent() {
		return isTransparent;
	}

	/**
	 * Returns the background color for the exported image.
	 *
	 * @return the background color for the exported image.
	 * @see #createInitialImages(Dimension, Color, double, int)
	 */
	public final Color getBackground() {
		return backgroundColor;
	}

	/**
	 * Returns the <code>Dimension</code> instance of the exported image.
	 *
	 * @return the size of the exported image.
	 * @see #createInitialImages(Dimension, Color, double, int)
	 */
	public final Dimension getImageSize() {
		return imageSize;
	}

	/**
	 * Exports the image.
	 * 
	 * @param images the <code>Image</code>
	 */
	public final void exportImage(Object [] images) {
		
		// Hashtable rejects null values, so a null file path would throw here; callers are
		// expected to have chosen a file first.
		Hashtable params = new Hashtable();
		params.put("saveImageTool", this);
		params.put("format", imageSaveFormat);
		params.put("file", imageFile != null ? imageFile.getPath() : null);
		// The export module is added only when a dialog has produced one, because Hashtable cannot
		// hold null.
		if (exportModule != null)
			params.put("exportModule", exportModule);
		// The export module is loaded on every call and not cached; if it cannot be loaded,
		// nothing is exported.
		MarvinModule module = (MarvinModule)MarvinModule.load("swing.Export2dImage", getHourglassHandler());
		params.put("images", images);
		if (module != null)
			module.modfunc(params);
	}

	/**
	 * Creates new images.
	 * 
	 * @param sourceComponent the Component
	 * @param dim image size
	 * @param bgColor background color
	 * @param numberOfImages the number of images to return
	 *
	 * @return the newly created images
	 */
	public static final Image[] createBackgroundImages(Component sourceComponent, Dimension dim, int bgColor, int numberOfImages) {
		// The pixel buffer holds width times height ARGB values, e.g. 3 x 2 gives 6 entries, all
		// set to bgColor.
		int [] background = new int [dim.width * dim.height];
		for (int i = 0; i < background.length; i++)
			background[i] = bgColor;
		// The first row is copied into every later row; since the loop above already filled the
		// whole buffer, this only rewrites the same values.
		for (int dest = dim.width, n = dim.width; dest < background.length; dest += n)
			System.arraycopy(background, 0, background, dest, n);
		// One memory image source is shared by all images; each image draws its own copy of it.
		MemoryImageSource backgroundISource = new MemoryImageSource(dim.width, dim.height, background, 0, dim.width);
		Image [] backgroundImages = new Image [numberOfImages];
		Object [] ocargs = new Object[] {dim, new Integer(bgColor)};
		// If the CreateImage module is present it builds each image; otherwise the component
		// creates them, which can return null when the component is not displayable.
		CallbackIface createImage = (CallbackIface)MarvinModule.load("CreateImage", null);
		for (int i = 0; i < backgroundImages.length; i++) {
			if (createImage != null) {
				backgroundImages[i] = (Image)createImage.callback(null, ocargs);
			} else {
				backgroundImages[i] = sourceComponent.createImage(dim.width, dim.height);
			}
			// Images that could not be created stay null in the returned array, so callers must
			// check each entry.
			if (backgroundImages[i] != null) {
				Image memimg = sourceComponent.createImage(backgroundISource);
				backgroundImages[i].getGraphics().drawImage(memimg, 0, 0, null);
				memimg.flush();
			}
		}
		return backgroundImages;
	}

	/**
	 * Adds a PropertyChangeListener to the listener list. The listener is
	 * registered for all properties.
	 *
	 * @param listener The PropertyChangeListener to be added
	 */
	public final void addPropertyChangeListener(PropertyChangeListener listener) {
		// The listener support is created lazily with the event source given at construction, so
		// events report that object, not this tool.
		if (this.changeListeners == null) {
			changeListeners = new PropertyChangeSupport(eventSource);
		}
		changeListeners.addPropertyChangeListener(listener);
	}

	/**
	 * Removes a PropertyChangeListener from the listener list. This removes a
	 * PropertyChangeListener that was registered for all properties.
	 *
	 * @param listener The PropertyChangeListener to be removed
	 */
	public final void removePropertyChangeListener(PropertyChangeListener listener) {
		if (changeListeners != null) {
			changeListeners.removePropertyChangeListener(listener);
		}
	}

	/**
	 * Shows a message dialog.
	 *
	 */
	private void missingBatikError() {
		errorMessageDialog("Cannot export SVG", "Cannot export Scalable Vector Graphics without the Apache Batik\n"
				+ "library (http://xml.apache.org/batik).");
	}

	/**
	 * Shows a message dialog.
	 *
	 * @param format the missing format.
	 */
	private void missingFreehepError(String format) {
		final String msg = "Cannot export " + format + " without freehep jars.";
		errorMessageDialog("Cannot export " + format, msg); 
	}

	/**
	 * Shows an error message dialog.
	 *
	 * @param title the dialog title.
	 * @param msg the message to display.
	 */
	private void errorMessageDialog(final String title, final String msg) {
		// the dialog is shown once, after a short delay, from a timer event
		Timer timer = new Timer(20, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(getParentContainer(), msg, title, JOptionPane.ERROR_MESSAGE);
			}
		});
		timer.setRepeats(false);
		timer.start();
	}
}
