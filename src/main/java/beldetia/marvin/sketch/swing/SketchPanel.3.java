package beldetia.marvin.sketch.swing;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.modules.PubChemDialog;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.NetUtil;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class SketchPanel
extends MolPanel
implements MouseListener, AdjustmentListener, ComponentListener, WindowListener, ChangeListener
{

	private SketchCanvas sketchCanvas = null;
	private boolean hasStatusBar = false;

	private JScrollBar hscrollbar;
	private JScrollBar vscrollbar;

	private CallbackIface groupCreationDialogHandler = null;

	private boolean isValenceCheckEnabledParameter = true;


	
/*****************************************
 * Frame menu calls
 */
	


	/**
	 * Event handler for 'new' menu option.
	 */
	public void doNew ()
	{
		MolEditor ed = getEditor();
		ed.edit (21);
		ed.edit (13, false);

		// resetting page setup

		MDocument document = ed.getDocument();
		if (document != null)
		{
			PageSettings pageSettings = document.getPageSettings();

			Molecule mol = ed.getMol();

			if (mol != null)
			{
				mol.setName("");

				// Clears every property value of the current molecule by key.
				for (int i = 0; i < mol.getPropertyCount(); i++)
				{
					mol.setProperty(mol.getPropertyKey(i), null);
				}
			}

			// Page settings are reset only when multi-page mode is on, and the status bar is
			// refreshed only if the panel has one.
			if (pageSettings.isMultiPageEnabled())
			{
				pageSettings.reset();

				if (hasStatusBar)
					getStatusBar().update();
			}
		}
		// Applied to every new document when the valence check parameter is off.
		if (getMol()!= null && !isValenceCheckEnabledParameter) {
			getMol().setValenceCheckEnabled(false);
		}
		
		hscrollbar.setEnabled (false); 
		vscrollbar.setEnabled (false);
		sketchCanvas.repaint();
		mbuttonfit();
		updateControls();

	} // doNew



	/**
	 * Implements the 'open menu' option.
	 */
	public void doOpen() {
		beginHourglass();
		try {
			// Passing nulls leaves the choice of file to openMolfile. The finally block always
			// ends the hourglass, even after a security error.
			openMolfile (null, null);
		} catch (SecurityException se) {
			getErrorDisplay().firewallError(se, null);
		} finally {
			endHourglass();
		}
	}

	public void doOpenImage () {
		JFileChooser fChooser = new JFileChooser (userSettings.getSketchLoadWorkingDir());
		FileFilter psFilter = new FileFilter () {
				public String getDescription()
				{ return "PS and PDF files (*.ps, *.pdf)"; }
					
				public boolean accept (File file)
				{
					if (file.isDirectory())
						return true;

					String name = file.getName();
					// Matching is case-sensitive, so a file named "A.PDF" is not listed by this
					// filter.
					return name.endsWith(".ps") || name.endsWith (".pdf");
				}
			};
		FileFilter imageFilter = new FileFilter () {
				public String getDescription()
				{ return "Image files (*.bmp, *.png, *.jpg, *.gif, *.svg)"; }
					
				public boolean accept (File file)
				{
					if (file.isDirectory())
						return true;
					
					String lname = file.getName();
					return lname.endsWith (".bmp") || lname.endsWith (".jpg") ||
						   lname.endsWith (".jpeg") || lname.endsWith (".png") ||
						   lname.endsWith (".gif") || lname.endsWith (".svg") ;
				}
			};
		fChooser.addChoosableFileFilter (psFilter);
		fChooser.addChoosableFileFilter (imageFilter);
		if (fChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			userSettings.setSketchLoadWorkingDir (fChooser.getSelectedFile().getAbsolutePath());
		}
		
		try {
			// A file is read only when the chooser holds a selection.
			if (fChooser.getSelectedFile() != null) {
				MolImporter in = new MolImporter (new FileInputStream(fChooser.getSelectedFile()));			
				// Only the first record of the file is read.
				setMol (in.read(), false);
				in.close();
			}
		} catch (IOException ex1) {
			getErrorDisplay().error (ex1.getMessage(), ex1);
			ex1.printStackTrace();
		}
	}

	public void doOpenWithChemicalizeOrg () {
		if (getMol() != null && !getMol().isEmpty()) {
			AbstractDialog dilaog = null;
			List list = new ArrayList();
			list.add ("Exact search (with properties)");
			list.add ("Substructure search");
			list.add ("Similarity search (>50%)");
			// A parent dialog is preferred over a parent frame. With neither, no dialog appears
			// and the search is skipped without a message.
			if (getParentDialog() != null) {
				dilaog = new RadioChooserDialog (null, list, getParentDialog(), "Search in chemicalize.org", true);
			} else if (getParentFrame() != null) {
				dilaog = new RadioChooserDialog (null, list, getParentFrame(), "Search in chemicalize.org", true);
			} 
			if (dilaog != null) {
				dilaog.open();
				if (!dilaog.isCanceled()) {
					// The index follows the list order: 0 is exact, 1 is substructure, and any
					// other value is similarity.
					int choice = ((RadioChooserDialog)dilaog).getSelectedIndex();
					String searchUrl;
					if (choice == 0) {
						searchUrl = "http://www.chemicalize.org/?mol=" + getMol().toFormat ("smiles") + "&source=marvin";
					} else if (choice == 1) {
						searchUrl = "http://www.chemicalize.org/search/#m=" + getMol().toFormat ("smiles") + "/t=s/h=0";
					} else {
						searchUrl = "http://www.chemicalize.org/search/#m=" + getMol().toFormat ("smiles") + "/t=t/h=0";
					}
					try {
						NetUtil.openURL (searchUrl);
					} catch (Exception ex1) {
						JOptionPane.showMessageDialog (this, "Error during opening chemicalize.org in default browser");
						ex1.printStackTrace();
					}					
				}
			}
		} else {
			JOptionPane.showMessageDialog (this, "Can not search empty molecule in Chemicalize");
		}
	}

	public void doOpenWithPubChem () {
		if (getMol() != null && !getMol().isEmpty()) {
			try {
				PubChemDialog pubChemDL = null;
				if (getParentDialog() != null) {
					pubChemDL = new PubChemDialog (getParentDialog(), "Search in PubChem", true);
				} else if (getParentFrame() != null) {
					pubChemDL = new PubChemDialog (getParentFrame(), "Search in PubChem", true);
				} else {
					JOptionPane.showMessageDialog (this, "Error during opening PubChem in default browser");
					return;
				}
				pubChemDL.open();
				if (!pubChemDL.isCanceled()) {
					String searchUrl;
					// Choice 1 sends the dialog's percentage as the search type. Unknown choices
					// fall back to the same search as choice 0.
					switch (pubChemDL.getChoice()) {
						case 0:
							searchUrl = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat ("smiles") + "&simp_schtp=fs";
							break;
						case 1:
							searchUrl = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat ("smiles") + "&simp_schtp=" + pubChemDL.getPercentage();
							break;
						case 2:
							searchUrl = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat ("smiles") + "&simp_schtp=subsch";
							break;
						case 3:
							searchUrl = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat ("smiles") + "&simp_schtp=supsch";
							break;
						default:
							searchUrl = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat ("smiles") + "&simp_schtp=fs";
							break;
					}
					NetUtil.openURL (searchUrl);
				}
			} catch (Exception ex1) {
				JOptionPane.showMessageDialog (this, "Error during opening PubChem in default browser");
				ex1.printStackTrace();
			}
		} else {
			JOptionPane.showMessageDialog (this, "Can not search empty molecule in PubChem");
		}
	}

	public void doOpenWithChemSpider () {
		if (getMol() != null && !getMol().isEmpty()) {
			try {
				// Builds the form body as "query=<encoded SMILES>", with a token pair appended
				// next.
				String data = URLEncoder.encode("query", "UTF-8")+"="+URLEncoder.encode(getMol().toFormat ("smiles") , "UTF-8");
                String token = "YOUR_CHEMSPIDER_TOKEN";
				data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(token, "UTF-8");
				String hostName = "www.chemspider.com";
				int port = 80;
				InetAddress host = InetAddress.getByName(hostName);
				Socket socket = new Socket(host,port);
				String path = "/Search.asmx/SimpleSearch";
				BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
				// The request is HTTP/1.0, so the server closes the connection after responding,
				// and reading until readLine returns null always ends.
				wr.write("POST " + path + " HTTP/1.0\r\n");
				// The body is URL-encoded and therefore pure ASCII, so its character count equals
				// its UTF-8 byte count.
				wr.write("Content-Length: " + data.length() + "\r\n");
				wr.write("Content-Type: application/x-www-form-urlencoded\r\n");
				wr.write("\r\n");
				wr.write(data);
				wr.flush();
				BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line;
				boolean found = false;
				// Scans headers and body for the first line opening the result array. Only the
				// single line after it is examined, so at most the first record is opened.
				while (!found && (line = rd.readLine()) != null) {
					if (line.startsWith ("<ArrayOfInt")) {
						found = true;
					}
				}
				
				if (found) {
					line = rd.readLine();
					if (line != null && line.startsWith ("  <int>")) {
						// Strips the fixed wrapper: 7 characters for "  <int>" and 6 for "</int>".
						// For "  <int>2157</int>" (length 17) this is substring(7, 11), giving
						// "2157". Text that is not a number throws NumberFormatException, which
						// ends in the generic error dialog below.
						int recordId = Integer.parseInt (line.substring (7, line.length() - 6));
						String searchUrl = "http://www.chemspider.com/Chemical-Structure." + recordId + ".html";
						NetUtil.openURL (searchUrl);
					} else {
						JOptionPane.showMessageDialog (this, "Can not find structure in ChemSpider");
					}
				} else {
					JOptionPane.showMessageDialog (this, "Can not find structure in ChemSpider");
				}
				wr.close();
				rd.close();
			} catch (Exception ex1) {
				JOptionPane.showMessageDialog (this, "Error during opening ChemSpider in default browser");
				ex1.printStackTrace();
			}
		} else {
			JOptionPane.showMessageDialog (this, "Can not search empty molecule in ChemSpider");
		}
	}

	/**
	 * Event handler for 'transfer' menu option.
	 */
	public void doTransfer() {

		// When closing is enabled, the transfer happens through the close path. The "transfer"
		// event is fired in both cases.
		if (isCloseEnabled())
		{
			doCloseImpl (true);
		}
		else
		{
			transfer(true);
		}

		forwardEvent ("transfer");

	}


	/**
	 * Event handler for 'close' menu option.
	 */
	public void doClose() {
		doCloseImpl(false);
		forwardEvent ("close");
	}
	
    private void doCloseImpl(boolean transfer){
        beginHourglass();
        try {
        	// Window mode is left only if the exit was not cancelled.
        	if (!isExitCanceled()) {
				setWinmode (false, transfer);
			}
        } catch (SecurityException se) {
			getErrorDisplay().firewallError(se, null);
        } finally {
            endHourglass();
        }
    }
    
    private void forwardEvent(String eventName){
    	// A throwaway menu item serves as the event source. Its name and the action command both
    	// carry eventName, so listeners can tell events apart by either.
    	JMenuItem item = new JMenuItem();

		item.setName (eventName);
    	this.fireActionEvent(new ActionEvent (item, ActionEvent.ACTION_PERFORMED, eventName));
    }

/*
 * Frame menu calls
 *****************************************/



/*****************************************
 * Edit menu calls
 */
	
	/**
	 * Implements the 'save menu' option.
	 */
	public void doSave() {

		MolEditor edt = sketchCanvas.getEditor();
		beginHourglass();
		try {
			saveMolfile(null, null, "save", edt.getMol(), edt.getPainter(), false);
		} catch (SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}                                

	}

	/**
	 * Implements the 'save as menu' option.
	 */
	public void doSaveAs() {

		MolEditor edt = getEditor();
		beginHourglass();
		try {
			saveMolfile(null, null, "saveAs", edt.getMol(), edt.getPainter(), false);
		} catch (SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}

	}

	/**
	 * Implements the 'print menu' option.
	 */
	public void doPrint() {
		beginHourglass();
		// Printing runs off the calling thread so the UI keeps responding. The hourglass begun
		// here is not ended in this method.
		Thread paintThread =  new Thread() {
			public void run() {
				SketchPanel.this.startPrint();
			}
		};
		paintThread.start();
	}


	/**
	 * Event handler for 'undo' menu option.
	 */
	public void doUndo() {
		// Undo and redo hold the panel lock so they cannot interleave with other edits guarded by
		// the same lock.
		synchronized (getMolPanelLock()) {
			sketchCanvas.undo();
		}
	}


	/**
	 * Event handler for 'redo' menu option.
	 */
	public void doRedo() {
		synchronized (getMolPanelLock()) {
			sketchCanvas.redo();
		}
	}


	/**
	 * Event handler for 'cut' menu option.
	 */
	public void doCut() {
		beginHourglass();
		try { // clipboard ops may raise security exception
			clipboardOp(3);
		} catch (SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}
	}

	/**
	 * Event handler for 'delete' menu option.
	 */
	public void doDeleteSelection() {
		beginHourglass();
		try {
            // Deletion, reset and refit run under one lock so no other locked edit sees the state
            // between them.
            synchronized (getMolPanelLock()) {
                sketchCanvas.delSel();
                sketchCanvas.reset();
                mbuttonfit();
            }
		} catch (SecurityException e) {
			e.printStackTrace();
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}
	}


	/**
	 * Event handler for 'select all' menu option.
	 */
	public void doSelectAll() {
		synchronized (getMolPanelLock()) {
			// The button state is released before selecting everything.
			pressButton(false);
			sketchCanvas.selectAll();
		}

		updateSketcherMenus();
	}

//*****************************************
//Format menu calls
	
	public void doHflip() {
		doFlip(16);
	}
	
	public void doVflip() {
		doFlip(17);
	}


	public void doGroupFlip() {
		doFlip(30);
	}
	
	
	public void doCanvasFlip() {
		doFlip(31);
	}
	

	private void doFlip(int type) {
        MolEditor ed = getEditor();
		ed.edit(type);
        sketchCanvas.repaint();
		mbuttonfit();
	}

	
	/**
	 * Applies the given mirroring edit operation.
	 */
    public void doMirror(int mode) {
        MolEditor ed = getEditor();
        ed.edit(mode);
        sketchCanvas.repaint();
		mbuttonfit();
    }

	
	/**
	 * Performs a directed 3D merge and, on success, switches to 3D rotation of the selection.
	 */
	public void doDirected3DMerge() {
		// Returns to sketching first so the edit runs in the normal editing state.
		backToSketching(false);
		// The switch to 3D rotation of the selection happens only if the merge edit reports
		// success.
		if (getEditor().edit(35)) {
			setSketchMode(getLastSelectSM(), false, false, false, true);
			doSetSelection3DRotationMode(5);
			repaint();
		}
	}
		
	public void doPlane3D() {
		backToSketching(false);
		getEditor().edit(34);
		sketchCanvas.repaint();
	}

	
    public void doCreateGroup (int groupType)
    {
        MolEditor ed = getEditor();
        beginHourglass();
        try
        {
            // The group dialog is loaded once and cached in groupCreationDialogHandler, so later
            // calls reuse the same instance.
            CallbackIface dlg = groupCreationDialogHandler;

            // Create the group dialog if it hasn't yet been created

            if (dlg == null)
            {
                dlg = (CallbackIface)MarvinModule.load("sketch.swing.GroupCreationDialog", this);

                dlg.callback ("setSketchPanel", this);

                groupCreationDialogHandler = dlg;
            }

            dlg.callback ("groupType", groupType);
            dlg.callback ("mode", "create");
            dlg.callback ("show", ed.getMol());
        }
        catch(SecurityException se)
        {
            getErrorDisplay().firewallError (se, null);
        }
        finally
        {
            endHourglass();
        }
    }

	
	public void doEditSgroup(Object data) {
		doSgroupAction("editSgroup", data);
	}
	
	/**
	 * Merges selected MULTIPLE groups.
	 */
	public void doMergeBrackets() {
		getEditor().mergeBrackets();
		sketchCanvas.repaint();
	}
	
	
	/**
	 * Expands the pointed group, or all groups if no group is pointed.
	 */
	@Override
	public void doExpandSgroup(Object data)
	{
		doSgroupAction ("expandSgroup", data);
	}
 
 
  	/**
  	 * Contracts the pointed group, or all groups if no group is pointed.
  	 */
	@Override
	public void doContractSgroup(Object data) {
		doSgroupAction ("contractSgroup", data);
	}


	/**
	 * Ungroups the pointed group, or all groups if no group is pointed.
	 */
	public void doUngroupSgroup(Object data) {
		doSgroupAction ("ungroupSgroup", data);
	}

//  Removes the pointed group.
   public void doRemoveSgroup (Object data)
   {
	   doSgroupAction ("removeSgroup", data);
   }

   private void doSgroupAction (String actionId, Object data)
   {
	   PointedObject po = (PointedObject)data;
       MolEditor ed = getEditor();
       Molecule mol = ed.getMol();
       Sgroup sgroup=null;
       
       if (po != null )
       {
		   SgroupPO poSgroup = ed.getSgroupPO();
		   if (poSgroup != null)
		   {
			   sgroup = poSgroup.getSgroup();
		   }
				   
           // The bond fallback is used only when the editor reports no pointed group.
           if ((poSgroup == null) && (po instanceof BondPO))
           {
               poSgroup = ed.getSgroupPOfor((BondPO)po);
						   sgroup = poSgroup.getSgroup();
           }

		   if (poSgroup == null && po instanceof AtomPO)
           {
               sgroup = getMol().findSgroupOf(((AtomPO)po).getAtom());
           }

           // a pointed Sgroup atom stands for its own group
           if (po instanceof AtomPO)
           {
               MolAtom atom = ((AtomPO)po).getAtom();
		   if (atom instanceof SgroupAtom)
		   {
			   sgroup = ((SgroupAtom)atom).getSgroup();
		   }
           }
		   else if (po instanceof SgroupPO)
		   {
			   sgroup = ((SgroupPO)po).getSgroup();
           }
	   }

	   if (sgroup != null)
	   {
		   // The edit codes below take the group's position in the current molecule, not the group
		   // object.
		   int index = mol.indexOf (sgroup);
		   
		   if (actionId.equals("contractSgroup"))
		   {
			   ed.edit (17, index);
		   }
		   else if (actionId.equals("expandSgroup"))
		   {
			   ed.edit (18, index);
		   }
		   else if (actionId.equals("ungroupSgroup"))
		   {
			   ed.edit (19, index);
		   }
		   else if (actionId.equals("removeSgroup"))
		   {
			   ed.edit(20, index);
		   }
		   else if (actionId.equals("editSgroup"))
		   {
			   openEditGroup(sgroup);
		   }
	   }
	   else if (actionId.equals("ungroupSgroup"))
	   {
		   // if there is non-single selection, affects on the selection,
		   // otherwise applied to the entire molecule

		   if (ed.hasSelection())
		   {
			   mol = ed.getMolSelection();
		   }
		   ed.edit (24);

		   // disabling automatic input format ascription if new groups will be added

		   String defaultInputFormat = mol.getInputFormat();
		   if (defaultInputFormat != null && defaultInputFormat.startsWith("peptide"))
		   {
			   mol.setInputFormat ("mrv");
		   }
	   }
	   else
	   {
		   // Any other action with no group resolved takes the non-23 branch, including remove and
		   // edit.
		   ed.edit (actionId.equals("expandSgroup") ? 23 :
					22);
	   }

       updateSketcherMenus();

	   sketchCanvas.repaint();

	   setScrollbars();
	   mbuttonfit();
   }


	public void openEditGroup (Sgroup sgroup)
	{
		beginHourglass();
		try
		{
			// This shares the cached group dialog with doCreateGroup, so whichever runs first
			// creates it.
			CallbackIface dlg = groupCreationDialogHandler;

			if (dlg == null)
			{
				dlg = (CallbackIface)MarvinModule.load("sketch.swing.GroupCreationDialog", this);

				dlg.callback ("setSketchPanel", this);

				groupCreationDialogHandler = dlg;
			}
		
			// groups of type 10 are edited through their parent group
			if (sgroup.getType() ==  10)
			{
				Sgroup parent = sgroup.getParentSgroup();
				
				if (parent != null)
				{
					dlg.callback ("edit", parent);
				}
			}
			else
			{
				dlg.callback ("edit", sgroup);
			}
		}
		catch(SecurityException se)
		{
			getErrorDisplay().firewallError (se, null);
		}
		finally
		{
			endHourglass();
		}
	}

   /**
    * Attaches data to selected group or to entire molecule, if
    * no selection present.
    */
   public void doAttachData (Object po)
   {
		// If an sgroup is selected for data attachment, the change will be applied on the sgroup only.
		// In all other cases the data will be applied to the main molecule.

		Object sel = getEditor().getDataSgroupObject (po);

		// Modifying data of an existing data SGroup overwrites an
		// existing property whereas attaching a new data SGroup to a
		// molecule does not.

		createAttachData (null, sel, (po == getEditor().getSelectionDocument() && sel == null) ? 12 : 32);
   }
   
    /**
    * Attaches data to selected group or to entire molecule, if
    * no selection present.
     */
    private void createAttachData (DataSgroup dsgroup, Object sel, int overwritePolicy)
    {
        AttachDataDialog dlg = null;
        //Trying to load pro dialog
        try
        {
            // The data dialog is loaded at run time. If loading is refused or returns null, dlg
            // stays null and nothing opens.
            DialogFactory ddf = (DialogFactory)MarvinModule.load("beldetia.marvin.sketch.swing.modules.attachdatadialog.AttachDataDialogFactoryImpl", this);
            if (ddf != null)
            {
                ddf.setSketchPanel(this);
                dlg = (AttachDataDialog)ddf.createDialog();
            }
        }
        catch(SecurityException se)
        {
            getErrorDisplay().firewallError (se, null);
        }
        //Showing dialog
        if (dlg != null)
        {
            dlg.setDataSgroup (dsgroup);
            dlg.setSelection (sel);
            dlg.setEditorAction (overwritePolicy);
            dlg.open();
        }
    }

	public void doEditData()
	{
		doEditData (getEditor().getDataSgroupObject());
	}

	public void doEditData (DataSgroup dsg)
	{
		// Editing passes no selection, only the given data group, and uses policy 13.
		createAttachData (dsg, null, 13);
	}

	public void doDeleteData()
	{
		doDeleteData (getEditor().getDataSgroupObject());
	}

	public void doDeleteData (DataSgroup dsg)
	 {
		// A null group means there is nothing to delete, and the menus and canvas are left
		// untouched.
		if (dsg != null)
		{
			int index = getEditor().getMol().indexOf (dsg);
			// Deleting a data group uses the same edit code (19) as ungrouping a pointed group.
			getEditor().edit (19, index);
			updateSketcherMenus();
			sketchCanvas.repaint();
		}
	}
	
    /**
     * Shows format dialog if possible, shows properties dialog otherwise.
     */
    public void doFormat() {
        MObject[] sel;
		SelectionMolecule selMol = null;
        if (getEditor().hasSelection()) {
			sel = getEditor().getSelectedMObjects();
			selMol = getEditor().getSelectionMolecule();
		} else {
			sel = getEditor().getMObjects();
        }
		// Both branches above must yield an array, since an empty array is a valid case below.
		assert (sel != null);
        // There are three cases. With no objects at all, the molecule format dialog opens, and
        // selMol is null when nothing was selected. A selection whose molecule part is empty gets
        // the object properties dialog. Anything else gets the format dialog.
        if (sel.length == 0) {
			showFormatMoleculeDialog(selMol);
		} else if (selMol != null && selMol.isEmpty()) {
            getCanvas().showObjectPropertiesDialog(sel);
		} else {
			showFormatDialog(selMol, sel);
		}
    }

}
