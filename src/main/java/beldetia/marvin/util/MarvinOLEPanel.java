package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.MarvinOLETransfer;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Container of the Marvin sketcher.
 * 
 * Class loggins informations to logger: {@link ClipboardHandler#getLog()
 * beldetia.marvin.module.datatransfer.ClipboardHandler.log}.
 *
 */
public class MarvinOLEPanel extends JPanel implements OLEEmbeddable {


	private static final long serialVersionUID = -6975415959061110410L;


	/** if true result of getEMF() will be written to oleexit.emf */
	private static boolean DEBUG = false;

	/**This is a static cache where Histories of imported molecules are hold.
	*Values are matched with the unique ID associated with the molecule.
	*The value of a key is set to the history of the molecule when it is displayed
	*for the first time.
	*/
	private static Map<String, History> histories = new HashMap<String, History>();

	/**
	 * @see ClipboardHandler#getLog()
	 */
    private Logger log;

	/**
     * The sketcher pane that can import, edit and display molecules.
     */
     private MSketchPane msketch;

 	 /**
     * The Panel in which the molecule is displayed
     */
      private SketchPanel sketchPanel;


    public MarvinOLEPanel() {
    	log = beldetia.marvin.modules.datatransfer.ClipboardHandler.getLog();
    	log.entering("MarvinOLEPanel", "MarvinOLEPanel");
    	log.fine("Starting permanent resources.");
    	// Permanent OLE is disabled before the clipboard resources are started, so the start runs
    	// with that setting already in place.
    	MarvinOLETransfer.disablePermanentOLE();
    	beldetia.marvin.modules.datatransfer.ClipboardHandler.startPermanentResources();
    	log.fine("Initialization of permanent resources have been started.");
	    try {
	    	log.fine("Setting LookAndFeel to: " + UIManager.getSystemLookAndFeelClassName());
	        // Look-and-feel is set before init() builds the sketcher, so the new components pick
	        // it up. A failure is only logged and the default look-and-feel stays.
	        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	        log.fine("LookAndFeel has been set to:" + UIManager.getLookAndFeel().getName());
	    } catch (Exception e) {
	    	log.throwing("MarvinOLEPanel", "MarvinOLEPanel", e);
	    }

	    // intialize GUI Components
	    init();
	    log.exiting("MarvinOLEPanel", "MarvinOLEPanel");
	}

    /**
     * Initializes and inserts components to the contentpane.
     */
	private void init() {
		log.entering("MarvinOLEPanel", "init");
    	log.fine("loading UserSettings");
	    UserSettings us = new UserSettings();
	    log.fine("UserSettings loaded");
	    // Customization is turned off in these settings before MSketchPane is built from them.
	    us.setProperty("customizationEnabled", "false", false);
	    log.fine("CustomzationEnabled property set to false");
	    log.fine("Constructing msketchPane");
	    msketch = new MSketchPane(us);
	    log.fine("MSketchPane constructed");
	    // The cast assumes the sketch pane's mol panel is a SketchPanel; a different panel type
	    // would throw ClassCastException here.
	    sketchPanel = (SketchPanel) (msketch.getMolPanel());
	    log.fine("SketchPanel recieved from pane");
	    log.fine("set layout");
	    this.setLayout(new BorderLayout());
	    add(sketchPanel, BorderLayout.CENTER);
	    log.fine("layout has been set");
	    // The toolbars are looked up by name ("tools", "general", "mytemplates", "atoms"), so this
	    // needs the sketch panel to have been created just above.
	    getLeftToolBar().setFloatable(false);
	    getTopToolBar().setFloatable(false);
	    getBottomToolBar().setFloatable(false);
	    getRightToolBar().setFloatable(false);
	    log.fine("Toolbars are not floatable from now.");
	    log.exiting("MarvinOLEPanel", "init");
	}

	/**
	 * must be called OLE when destroy
	 */
	public void release() {
		log.entering("MarvinOLEPanel", "release");
		// This is the counterpart of the startPermanentResources call in the constructor.
		ClipboardHandler.releasePermanentResources();
		log.exiting("MarvinOLEPanel", "release");
	}

	/**
	 * @return The Panel in which the molecule is displayed
	 */
	public Component getSketch() {
		log.entering("MarvinOLEPanel", "getSketch");
		return sketchPanel;
	}

	 /** @return The bottom toolbar */
	  public JToolBar getBottomToolBar() {
		  log.entering("MarvinOLEPanel", "getBottomToolBar");
		  return sketchPanel.getToolbar("mytemplates");
	  }


	 /** @return The left toolbar */
	  public JToolBar getLeftToolBar() {
		  log.entering("MarvinOLEPanel", "getLeftToolBar");
		  return sketchPanel.getToolbar("tools");
	  }


	  /** @return The main menubar */
	  public JMenuBar getMainMenuBar() {
		  log.entering("MarvinOLEPanel", "getMainMenuBar");
		  return msketch.getJMenuBar();
	  }

	 /** @return The right toolbar */
	  public JToolBar getRightToolBar() {
		  log.entering("MarvinOLEPanel", "getRightToolBar");
		  return sketchPanel.getToolbar("atoms");
	  }

	 /** @return The toolbar under the menubar  */
	  public JToolBar getTopToolBar() {
		  log.entering("MarvinOLEPanel", "getTopToolBar");
		  return sketchPanel.getToolbar("general");
	  }


	  /**
	   * Calls invalidate and subsequent repaint methods to repaints contents from scratch.
	   * 
	   * @see Component#invalidate()
	   * @see Component#repaint()
	   */
	  public void repaintAll () {
		log.entering("MarvinOLEPanel", "repaintAll");
		// this method can be called from a non-swing thread, so the
		// repaint is done in the swing thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				log.entering("MarvinOLEPanel$1", "run");
				invalidate();
				log.fine("Contents invalidated.");
				sketchPanel.repaint();
				getTopToolBar().repaint();
				getBottomToolBar().repaint();
				getLeftToolBar().repaint();
				getRightToolBar().repaint();
				getMainMenuBar().repaint();
				log.fine("Contents repainted");
				log.exiting("MarvinOLEPanel$1", "run");
			}
		});
		log.exiting("MarvinOLEPanel", "repaintAll");
	  }


    /**
     * Gets a string MDL MOL format of the molecule.
     * @return  The string holding the MDL MOL format.
     */
    public String getMOL() {
    	log.entering("MarvinOLEPanel", "getMOL");
        String molStr = null;
        try {
            // Returns null if the export fails; the exception is only logged.
            molStr = msketch.getMol().getDocument().exportToFormat("mol");
            log.fine("Returned molStr:" + molStr);
        } catch (MolExportException e) {
        	log.throwing("MarvinOLEPanel", "getMOL", e);
        }
        return molStr;
    }

  /**
     * Gets a string smiles format of the molecule.
     * @return  The string holding the smiles.
     */
    public String getSmiles() {
    	log.entering("MarvinOLEPanel", "getSmiles");
        String smilesStr = null;
        try {
            smilesStr = msketch.getMol().getDocument().exportToFormat("smiles");
            log.fine("Returned molStr:" + smilesStr);
        } catch (MolExportException e) {
        	log.throwing("MarvinOLEPanel", "getSmiles", e);
        }
        return smilesStr;
    }

    /** Provides Molecule in MRV format */
    public String getMRV () {
    	log.entering("MarvinOLEPanel", "getMRV");
    	// The panel flag is turned on only for this export and put back afterwards, so the
    	// exported MRV includes the global GUI properties.
    	boolean saveGUIProps = msketch.getMolPanel().getSaveGlobalGUIProperties();
    	msketch.getMolPanel().setSaveGlobalGUIProperties(true);
    	StringBuilder mrvBuffer = new StringBuilder();
    	log.fine("Export has been set up.");
		try {
			MrvExport mrvExport = (MrvExport) MFileFormatUtil.createExportModule("mrv");
			mrvExport.setGlobalGUIProperties(msketch.getMolPanel().getGlobalGUIProperties());
			// The document is assembled as header, molecule, then footer. If any step throws, the
			// buffer keeps only what was appended so far, and that partial text is returned.
			mrvBuffer.append((String) mrvExport.open("mrv"));
			mrvBuffer.append((String) mrvExport.convert(msketch.getMol()));
			mrvBuffer.append((String) mrvExport.close());
			log.fine("Export ended returning the following MRV: " + mrvBuffer.toString());
		} catch (MolExportException ex) {
			log.throwing("MarvinOLEPanel", "getMRV", ex);
		}
		log.fine("Fix exporter setup.");
		// Restored on both paths, because MolExportException is caught above. An unchecked
		// exception would skip this restore.
		msketch.getMolPanel().setSaveGlobalGUIProperties(saveGUIProps);
        log.exiting("MarvinOLEPanel", "getMRV");
        return mrvBuffer.toString();
    }

    /**
     * Sets a molecule to be displayed based on an MRV format string.
     * @param molStr The molecule in MRV format.
     */
    public void setMRV(final String molStr) {
    	log.entering("MarvinOLEPanel", "setMRV");
    	// Every call without an id shares the history stored under "default".
    	setMRV(molStr, "default");
    	log.exiting("MarvinOLEPanel", "setMRV");
    }

    /**
     * Sets a molecule to be displayed based on a mol format string.
     * @param molStr The molecule in MDL MOL format.
     */
    public void setMOL(final String molStr) {
    	log.entering("MarvinOLEPanel", "setMOL");
    	setMOL(molStr, "default");
    	log.exiting("MarvinOLEPanel", "setMOL");
    }

    /**
     * Sets a molecule to be displayed based on a smiles format string.
     * @param smilesStr The molecule in smiles format.
     */
    public void setSmiles(String smilesStr) {
    	log.entering("MarvinOLEPanel", "setSmiles");
    	setSmiles(smilesStr, "default");
    	log.exiting("MarvinOLEPanel", "setSmiles");
    }

    /**
     * Sets a molecule to be displayed based on the passed source format.
     * Keeps a History store for imported molecules given by the unique ID.
     * This store is being used to display the previous states of already displayed molecules.
     * @param src The molecule in the passed format.
     * @param id The molecule ID
     * @param format The format of the molecule source.
     */
    private void setMolecule(final String src, final String id, final String format) {
    	log.entering("MarvinOLEPanel", "setMolecule");
		try {
			// invokeAndWait runs the import on the event dispatch thread and blocks until it
			// finishes. Called from that thread itself, it throws an Error. Interruption and
			// failures inside the Runnable are dropped without logging.
			SwingUtilities.invokeAndWait(new Runnable() {

				public void run() {
					log.entering("MarvinOLEPanel$2", "run");
					// A null source returns before any history is stored under this id.
					if (src == null){
						log.fine("Molecule source is null, returning.");
						return;
					}
					// When the id was seen before, its stored History is put back and recording is
					// paused, so that loading the molecule does not add an undo step.
					if (histories.get(id)!=null){
						
						log.fine("Setting history information for Panel.");
						sketchPanel.setHistory(histories.get(id));
						sketchPanel.getCanvas().getEditor().setHistorizeEnabled(false);
						log.fine("History information set, HistorizeEnabled false for this Molecule.");
					} else {
						
						log.fine("Create history information for panel.");
						History h = new History();
						log.fine("Setting new empty history for panel.");
						sketchPanel.setHistory(h);
						log.fine("Store histroy in own cache.");
						// The static map is shared by every panel and is never cleared, so each
						// distinct id stays in memory.
						histories.put(id, h);
					}

				    Molecule mol = null;                
					try {
						log.fine("Importing molecule source: " + src);
						// If parsing fails, mol stays null and setMol(null) below runs anyway.
						// Structures with fewer than 2 dimensions get 2D coordinates so they can
						// be drawn.
						mol = MolImporter.importMol(src, format);
						if (mol.getDim() < 2) {
							mol.clean(2, null);
						}
					} catch (MolFormatException e1) {
						log.throwing("MarvinOLEPanel$2", "run", e1);
					}
					log.fine("Setting molecule on MSketch");
					msketch.setMol(mol);
					log.fine("Molecule is set.");
					// Recording is switched back on in a later event, after any events queued by
					// setMol, which keeps the load out of the history.
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							log.entering("MarvinOLEPanel$2$1", "run");
							log.fine("Setting HistorizeEnabled to true.");
							sketchPanel.getCanvas().getEditor().setHistorizeEnabled(true);
							log.exiting("MarvinOLEPanel$2$1", "run");
						}
					});
					log.exiting("MarvinOLEPanel$2", "run");
				}

			});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
		}
		log.exiting("MarvinOLEPanel", "setMolecule");
    }

    /**
     * Sets a molecule to be displayed based on an MRV format string.
     * Keeps a History store for imported molecules given by the unique ID.
     * This store is being used to display the previous states of already displayed molecules.
     * @param src The molecule in MRV format.
     * @param id The molecule ID
     */
    public void setMRV(final String src, final String id) {
    	log.entering("MarvinOLEPanel", "setMRV(String, String)");
    	setMolecule(src, id, "mrv");
    	log.exiting("MarvinOLEPanel", "setMRV(String,String)");
    }

    /**
     * Sets a molecule to be displayed based on a mol format string.
     * Keeps a History store for imported molecules given by the unique ID.
     * This store is being used to display the previous states of already displayed molecules.
     * @param src The molecule in MDL MOL format.
     * @param id The molecule ID
     */
    public void setMOL(final String src, final String id) {
	
    	log.entering("MarvinOLEPanel", "setMOL(String, String)");
    	setMolecule(src, id, "mol");
    	log.exiting("MarvinOLEPanel", "setMOL(String, String)");
    }

    /**
     * Sets a molecule to be displayed based on a smiles format string.
     * Holds a History store for imported molecules given by the unique ID.
     * This store is being used to display the previous states of already displayed molecules.
     * @param src The molecule in smiles format.
     * @param id The molecule ID
     */
    public void setSmiles(final String src, final String id) {
    	// The log names here say setMOL although this is setSmiles.
    	log.entering("MarvinOLEPanel", "setMOL(String, String)");
    	setMolecule(src, id, "smiles");
    	log.exiting("MarvinOLEPanel", "setMOL(String, String)");
    }

    /**
     *  Centralizes the molecule.
     */
    public void centralizeMoleculeDisplay(){
    	log.entering("MarvinOLEPanel", "centralizeMoleculeDisplay");
        sketchPanel.centralizeMoleculeDisplay();
        log.exiting("MarvinOLEPanel", "centralizeMoleculeDisplay");
    }

    /**
     * @return Metafile image of the displayed molecule in bytearray format
     */
    public byte [] getEMF(int width, int height) {
    	log.entering("MarvinOLEPanel", "getEMF");
    	// On any caught failure the user sees a dialog, and the method still returns an empty
    	// array rather than null.
    	byte[] EMF = null;

		log.fine("Getting parameters for exporter");
		String params = getParamsToExporter(width, height);
		log.fine("Parameters gathered.");

	    try {
	    	log.fine("Create EMF stream.");
	        EMF = createEMFStream(params);
	    } catch (MolExportException mee) {
	    	// the error is shown to the user
	    	log.throwing("MarvinOLEPanel", "getEMF", mee);
	    	JOptionPane.showMessageDialog(null, mee.getMessage());

	    } catch (IllegalArgumentException iae) {
	    	// the error is shown to the user
	    	log.throwing("MarvinOLEPanel", "getEMF", iae);
	    	JOptionPane.showMessageDialog(null, iae.getMessage());
	    } catch (IOException ioe) {
	    	// the error is shown to the user
	    	log.throwing("MarvinOLEPanel", "getEMF", ioe);
	        JOptionPane.showMessageDialog(null, ioe.getMessage());
	    }

	if (EMF == null) {
		log.fine("Result is null, returning empty bzte[]");
	    EMF = new byte [0];
	}
	// DEBUG is a compile-time false, so this block only runs if the flag is changed in the source.
	if (DEBUG) {
		log.fine("Create oleexit.emf for debugging.");
		try {
		    FileOutputStream file = new FileOutputStream("oleexit.emf");
		    file.write(EMF);
		    file.close();
		} catch (IOException e) {
			log.throwing("MarvinOLEPanel", "getEMF", e);
		    System.err.println("Cannot write into oleexit.emf");
		}
    }
	log.exiting("MarvinOLEPanel", "getEMF");
    return EMF;
    }

	/**
	 * @see #getEMF(int, int)
	 * @param params
	 *            - should be the param string which is used by molexporter.
	 * @return MetaFile format of molecule
	 * @throws MolExportException
	 * @throws IOException
	 */
	private byte[] createEMFStream(String params)
			throws MolExportException, IOException {
		log.entering("MarvinOLEPanel", "createEMFStream");
		MolExporter export = null;
		ByteArrayOutputStream baos = null;
		log.fine("Getting Molecule from MSketch");
		Molecule exportableMol = msketch.getMol();
		// Selection is cleared on the live molecule in the sketcher, not on a copy, so this also
		// removes the user's selection.
		int numberOfAtoms = exportableMol.getAtomCount();
		log.fine("Unselecting atoms.");
		for (int i = 0; i < numberOfAtoms; i++) {
			exportableMol.getAtom(i).setSelected(false);
		}
		log.fine("Export molecule to MRV format.");
		String mrv = exportableMol.toFormat("mrv");
		log.fine("Creating EMF from MRV.");
		byte[] result = ImageExportUtil.createEMF(mrv, params);
		
		log.fine("New emf generator returned.");
		// A null result from the first generator falls back to MolExporter with the same params.
		if (result == null) {
			log.fine("New emf generator returned null, fallback to freehep.");
			try {
				baos = new ByteArrayOutputStream();
				log.fine("Exporting with freehep.");
				export = new MolExporter(baos, params);
				export.write(exportableMol);
				export.close();
				log.fine("Exporting with freehep finished.");
				result = baos.toByteArray();
			} 
			finally {
				// export.close() may run a second time here on the success path; any failure from
				// that extra close is ignored.
				if (export != null) {
					try {
						log.fine("Closing exporter, there was a failure, exeption has been thrown.");
						export.close();
					} catch (MolExportException e) {
					} catch (IOException e) {
					}
				}
			}
		}
		log.exiting("MarvinOLEPanel", "createEMFStream");
		return result;
	}

	/**
	 * Gather all parameters togehter what we have to inform ImageExporter.
	 *
	 *
	 * @see #getEMF(int, int)
	 *
	 * @return params what should be inform for ImageExporter
	 */
	private String getParamsToExporter(int width, int height) {
		log.entering("MarvinOLEPanel", "getParamsToExporter");
		boolean saveGUIProperties = msketch.getUserSettings()
		        .getSaveGUIPropertiesInMRV();
		// The user-settings flag is set only while the properties are merged and restored right
		// after. An exception before the restore leaves it set.
		msketch.getUserSettings().setSaveGUIPropertiesInMRV(true);

		Rectangle size;
		// Only when both sizes are positive do they replace the size; otherwise the painter's
		// bounds for the document at the current scale are used. For example, 300x200 gives a
		// 300x200 rectangle, while 0x200 falls back to the bounds.
		if (width > 0 && height > 0) //overwrites
			size = new Rectangle(width, height);
		else
			size = sketchPanel.getEditor().getPainter().getBoundsFor(
				msketch.getMol().getDocument(), 
				sketchPanel.getEditor().getPainter().getScale());

		log.fine("Merging various properties to one Property object.");
		Properties params = ImageExportUtil.mergeProperties(msketch
		        .getUserSettings(), msketch.getMolPanel()
		        .getGlobalGUIProperties(), size);
		params.setProperty("isSketcher", "true");
		params.setProperty("transbg", "true");

		msketch.getUserSettings().setSaveGUIPropertiesInMRV(saveGUIProperties);

		log.fine("Creating parameter string for exporter.");
		String paramsS = ImageExportUtil.createImageExporterParameter(params,
		        "emf:ole,", msketch.getMol().getDocument());
		log.fine("ExporterParameters: " + paramsS);
		log.exiting("MarvinOLEPanel", "getParamsToExporter");
		return paramsS;
	}

}
