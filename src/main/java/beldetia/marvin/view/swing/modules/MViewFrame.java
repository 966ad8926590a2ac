/*
 * Hosts one view cell in its own dialog, driven mostly by string commands that the owning view
 * panel sends to callback. A setViewCanvas command lays out an existing canvas directly, while
 * newPanel builds a fresh single-cell ViewPanel on a background thread from the parent MolPanel's
 * properties and the stored sketch document, then builds the menus and shows the dialog. init
 * needs viewPanel to be set, and it wires every menu and menu item back to this dialog so that any
 * menu use re-selects cell index. The page navigation methods act on canvas and refresh the status
 * bar, which exists only when the document has multipage enabled.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class MViewFrame extends JDialog implements CallbackIface,PagesActions.Listener,ActionListener,WindowListener,MenuListener,PropertyChangeListener,KeyListener 
{
	private static final long serialVersionUID = -5254790510542955255L;
	private PagesActions pagesActions;
	private BasicActions basicActions;
	private MAction printAction;
	private ViewPanel viewPanel;
	/**
	 * Set by setSketchDoc to the result of cloneDocument; newPanel needs it non-null, since it
	 * lays out this document and loads it into the new panel.
	 */
	private MDocument sketchDocument;
	/**
	 * Canvas whose document drives the page actions and the property view; set by setViewCanvas,
	 * or taken from the new panel's last cell in newPanel.
	 */
	private ViewCanvas canvas = null;
	/**
	 * Cell index this dialog shows; used to select that cell on menu use and to tag the window
	 * property events.
	 */
	private int index;
	private JMenuItem msketchmi; // for setting enabling
	private MolPanel parentPanel = null;
	/**
	 * When non-null, newPanel uses a layout with a text cell and fills that cell with this string.
	 */
	private String text = null;
	private JMenuBar menubar;
	/**
	 * Created only by makeLayout, and only when the document has multipage enabled.
	 */
	private ViewFrameStatusBar statusBar;
	/**
	 * Kept so that updatePagesMenu can find it in the menu bar by identity and re-add or remove
	 * it.
	 */
	private JMenu pagesMenu;




	public MViewFrame() {
		initialize();
	}

	public MViewFrame(Dialog parent) {
		super(parent);
		initialize();
	}

	public MViewFrame(Frame parent) {
		super(parent);
		initialize();
	}

	/**
	 * Shared by all constructors: registers this dialog as its own window and key listener,
	 * creates the print action bound to the platform command key plus P, and routes the page
	 * actions and the window close action back to this dialog.
	 */
	private void initialize() {
		addWindowListener(this);
		addKeyListener(this);
		printAction = new MAction("print",BasicActions.RESOURCES.getString("print"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
		pagesActions = new PagesActions(this);
		basicActions =new BasicActions();
		basicActions.addWindowCloseAction(this, this);
		printAction.addActionListener(this);
	}

	/**
	 * Dispatches on the command string; unknown commands are ignored and every command returns
	 * null. arg is cast directly to the type each command expects. setViewPanel must come before
	 * init, startrot and stoprot, which all use viewPanel.
	 */
	public Object callback(final String command, Object arg) {
		if (command.equals("setIndex")) {
			index = ((Integer)arg).intValue();
		}
		else if (command.equals("setViewPanel")) {
			viewPanel = ((ViewPanel)arg);
			viewPanel.addPropertyChangeListener(this);
		}
		else if (command.equals("setViewCanvas")) {
			canvas = ((ViewCanvas)arg);
			canvas.setWinmode(1);
			// With a null document, makeLayout falls back to the canvas's own document.
			makeLayout(canvas, null);			
		}
		else if (command.equals("init")) {
			init();
		}			
		else if (command.equals("setTitle")) {
			// The title is the main molecule's name, else the name of the movie's current
			// molecule, else the default text; e.g. an unnamed molecule in a document with no
			// movie gives "MarvinView ".
			MDocument doc = (MDocument)arg;
			Molecule m = (Molecule)doc.getMainMoleculeGraph();
			String title = (m == null) ? "" : m.getName(); 
			if (title.length()==0) {
				MMoleculeMovie movie = doc.getMoleculeMovie();
				if (movie != null) {
					title = movie.getCurrentMolecule().getName();
				}
			}
			setTitle((title.length() == 0) ? "MarvinView " : title);
		}			
		else if (command.equals("startrot")) {
			// Uses the animation length of this dialog's cell, so setIndex should come first.
			viewPanel.setAnimMenuItems(true,viewPanel.getAnimLength(index));						
		}			
		else if (command.equals("stoprot")) {
			viewPanel.setAnimMenuItems(false,viewPanel.getAnimLength(index));						
		}			
		else if (command.equals("setMolPanel")) {
			parentPanel = ((MolPanel)arg);						
		}			
		else if (command.equals("setTransform")) {			
		}			
		else if (command.equals("setSketchDoc")) {
			sketchDocument = ((MDocument)arg).cloneDocument();
		}
		else if (command.equals("setText")) {
			text = (String)arg;
		}			
		else if (command.equals("newPanel")) {			
			// arg is an Object[] holding an Integer dimension and a title String, which may be
			// null. The panel is built on a new thread, and the finally block ends the parent's
			// hourglass even if building throws.
			final Object[] args = (Object[])arg;
			final int dim = ((Integer)args[0]).intValue();
			final String title = (String)args[1];
			parentPanel.beginHourglass();
			new Thread() {
				public void run() {
					try {
						newPanel(dim, title);
					} finally {
						parentPanel.endHourglass();
					}						
				}
			}.start();
		}						
		return null;
	}

	/**
	 * Builds a one-row, one-column ViewPanel from the parent panel's properties and loads the
	 * sketch document into it. If the primary molecule's dimension differs from dim, the molecule
	 * is cleaned to dim first. The method then builds the menus, sets the title and shows the
	 * dialog at 400 by 400 beside the parent. Called off the event thread from callback.
	 */
	private void newPanel(int dim, String title) {
		Properties props = parentPanel.getProperties();
		props.put("rows","1");
		props.put("cols","1");
		props.put("visibleRows","1");
		props.put("visibleCols","1");
		// With text set, a layout and param string that include a text cell are used, and the
		// background comes from the viewmolbg property for this dimension; e.g. dim 3 reads
		// viewmolbg3d and copies it to molbg and background.
		if (text != null) {
			props.put("layout",":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1");
			props.put("param",":M:200:200:T:12b");
			String bg = props.getProperty("viewmolbg"+dim+"d");
			if (bg != null) {
				props.put("molbg",bg);
				props.put("background",bg);
			}
		}
		else {						
			props.put("layout",":1:1:M:1:0:1:1:c:b:1:1");
			props.put("param",":M:200:200");
		}						
		viewPanel = new ViewPanel(this,parentPanel,dim,props);
		if (text != null) {
			viewPanel.setT(0,text);
		}
		viewPanel.startstop(false);
		// Takes the canvas of the last cell the panel reports.
		int ix = viewPanel.getCellCount()-1;
		canvas = viewPanel.getCanvas(ix);						
		makeLayout(viewPanel, sketchDocument);
		Molecule mol = sketchDocument.getPrimaryMolecule();						
		// Example: a 2D sketch opened with dim 3 is cleaned to 3D first, with a progress dialog
		// over the panel.
		if (dim != mol.getDim()) {
			MDialogProgressMonitor monitor = new MDialogProgressMonitor(viewPanel,"Cleaning...");			
			mol.clean(dim,parentPanel.getCleanOpts(dim),monitor);
		}			
		// setMol receives the document, cell index 0 and true.
		Object[] mix = new Object[3];
		mix[0] = (Object)sketchDocument;
		mix[1] = new Integer(0);
		mix[2] = new Boolean(true);
		viewPanel.callback("setMol",mix);
		init();
		// An explicit title wins; otherwise the setTitle command derives one from the sketch
		// document.
		if (title != null) {
			setTitle(title);
		}
		else {
			callback("setTitle",sketchDocument);
		}					
		setSize(400,400);
		// setLocationRelativeTo is looked up and invoked by reflection; any failure is swallowed
		// and the dialog keeps its default position.
		try {
			Method m = JDialog.class.getMethod("setLocationRelativeTo", new Class[]{Component.class});
			m.invoke(this,new Object[]{parentPanel});
		} catch (Exception ex) {}						
		setVisible(true);
	}






	/**
	 * Replaces the whole menu bar on each call. After the File, Edit, View, Structure, Tools,
	 * Pages and Help menus are added, each top-level menu is passed to
	 * addActionListenerRecursively.
	 */
	public void init() {
		JMenu menu;
		final boolean viewer = false;
		menubar = new JMenuBar();
		setJMenuBar(menubar);

		/* File */
		menu = BasicActions.createFileMenu();
		viewPanel.makeRecentFileListMenu(menu);
		viewPanel.makeSaveAsMenu(menu, false, null);
		viewPanel.getCommonActions().getSaveImageAction().addTo(menu,0);
		printAction.addTo(menu,0,null);
		basicActions.getWindowCloseAction().addTo(menu, 0, null);		
		menubar.add(menu);

		/* Edit */
		menu = BasicActions.createEditMenu(true);
		viewPanel.makeEditMenu(menu, viewer, null);
		menubar.add(menu);

		/* View */
		menu = BasicActions.createViewMenu();
		JMenu submenu = viewPanel.createTransformMenu(viewer);
		menu.add(submenu);
		viewPanel.addTransformViewMenuItems(submenu, false, null);			
		viewPanel.addAnimationMenu(menu, false, index, null);
		menu.addSeparator();							
		viewPanel.addViewSubmenus(menu, viewer);
		menu.addSeparator();
		viewPanel.addOpenMSpaceMenuItem(menu);
		menubar.add(menu);

		/* Structure */
		menu = BasicActions.createStructureMenu(true);
		viewPanel.makeStructureMenu(menu, viewer, null);
		menubar.add(menu);

		/* Tools */
		viewPanel.addToolsMenu(menubar, null);

		/* Pages */
		menubar.add(pagesMenu = pagesActions.createMenu());
		/* Help */
		viewPanel.addHelpMenu(menubar, viewer, null);

		/* add action listeners to each menu */
		for (int i=0, n=menubar.getMenuCount(); i < n; i++) 
			addActionListenerRecursively(menubar.getMenu(i));
	}

	/**
	 * The property value names this dialog by index, e.g. "viewframe2" for cell 2.
	 */
	public void windowOpened(WindowEvent evt) {
		viewPanel.firePropertyChangeEvent("windowOpened",null,"viewframe"+Integer.toString(index)); 
	}
	/**
	 * Fires the closing event, returns the panel to window mode 0 for this index and detaches the
	 * menu bar from the actions. The panel is destroyed only when it fills the content pane
	 * itself, as after newPanel. A dialog set up through setViewCanvas holds only a canvas, and
	 * its panel is left alive.
	 */
	public void windowClosing(WindowEvent evt) {			
		viewPanel.firePropertyChangeEvent("windowClosing",null,"viewframe"+Integer.toString(index)); 
		boolean restore = getContentPane().getComponent(0) == viewPanel;
		viewPanel.setWinmode(0,index);
		ViewPanel.removeFromActionsRecursively(getJMenuBar());
		if (restore) {
			viewPanel.destroy();
			// Cleared so that windowClosed skips its event for a destroyed panel.
			viewPanel = null;
		}			
	}		
	/**
	 * Walks the submenus recursively: each menu gets this dialog as MenuListener and each leaf
	 * item gets it as ActionListener. Null entries, which getItem returns for separators, are
	 * skipped.
	 */
	private void addActionListenerRecursively(JMenu m) {
		m.addMenuListener(this);
		for (int i=0, n=m.getItemCount(); i < n; i++) {
			JMenuItem item = m.getItem(i);
			if (item == null) {
				continue;
			}
			if (item instanceof JMenu) {
				addActionListenerRecursively((JMenu)item);
			}
			else {
				item.addActionListener(this);
			}
		}					
	}
	public void windowClosed(WindowEvent evt) {
		if (viewPanel != null) {
			viewPanel.firePropertyChangeEvent("windowClosed",null,"viewframe"+Integer.toString(index)); 
		}
	}
	public void windowIconified(WindowEvent evt) {}
	public void windowDeiconified(WindowEvent evt) {}
	public void windowActivated(WindowEvent evt) {}
	public void windowDeactivated(WindowEvent evt) {}
	/**
	 * Opening any menu makes this dialog's cell the selected one before an item acts.
	 */
	public void menuSelected(MenuEvent e) {
		viewPanel.setSelectedCellIndex(index);
	}
	public void menuDeselected(MenuEvent e) {}
	public void menuCanceled(MenuEvent e) {}
	/**
	 * Events whose source is a JMenuItem only select this dialog's cell and return. Events from
	 * other sources reach the command check, where only "print" does work.
	 */
	public void actionPerformed(ActionEvent arg0) {
		if(arg0.getSource() instanceof JMenuItem) {
			viewPanel.setSelectedCellIndex(index);
			return;
		}
		String cmd = arg0.getActionCommand();	
		MDocument md = canvas.getDocument();
		viewPanel.beginHourglass();
		if (cmd.equals("print")) {
			CallbackIface mprint = null;
			ViewPanel vp = viewPanel;
			// Loading the print module can throw SecurityException; that case is reported as a
			// firewall error and leaves mprint null, so printing is skipped.
			try {
				mprint = (CallbackIface)MarvinModule.load("common.swing.Print", vp);
			}
			catch (SecurityException ex) {
				vp.getErrorDisplay().firewallError(ex, null);
			}			
			if (mprint != null) {
				mprint.callback("setAtomSize",vp.getUserSettings().getAtomSize());
				mprint.callback("setBondSpacing",new Double(vp.getBondSpacing()));
				mprint.callback("setDispopts",new Integer(vp.getDispopts()));				
				mprint.callback("setMol",md.getMainMoleculeGraph());				
			}
			// The hourglass is ended before the print call, so it is off while printing runs.
			vp.endHourglass();
			if (mprint != null) {
				mprint.callback("print",this);
			}
		}	
		else {
			viewPanel.endHourglass();
		}		
	}		
	/**
	 * Reads the 1-based page number from the status bar field; text that is not a number leaves 0.
	 * Example: with 2 columns and 3 rows, pages 1 to 6 are valid and 4 selects page index 3, while
	 * 7 or 0 shows the error dialog. In every case the canvas is recentred and repainted.
	 */
	public void doGoToPage() {
		MDocument document = canvas.getDocument();
		if (document != null)
		{
			PageSettings pageSettings = document.getPageSettings();
			int value = 0;

			try {
				value = Integer.valueOf(statusBar.getSelectedPageField().getText());
			}catch(NumberFormatException e) {}			

			if(value > 0 && value <= (pageSettings.getColumnCount() * pageSettings.getRowCount())) {
				pageSettings.setSelectedPage(value-1);		          
			}else // not a good page selected						
			{
				PagesActions.showErrorMessageDialog(canvas);
			}
			canvas.centralize(pageSettings);
			canvas.repaint();
			statusBar.update();
		}
	}

	public void doFitPage()
	{
		canvas.fitPage();
		canvas.repaint();
	}


    public void doFitPageWidth(){
        canvas.fitPageWidth();
        canvas.repaint();
    }

    public void doFitPageHeight(){
        canvas.fitPageHeight();
        canvas.repaint();
    }

	/**
	 * The page moves do nothing unless the canvas has multipage enabled; otherwise they move and
	 * then refresh the status bar.
	 */
	public void doLastPage()
	{
		if(!canvas.isMultipageEnabled()) return;

		canvas.lastPage();
		statusBar.update();		
	}

	public void doFirstPage()
	{
		if(!canvas.isMultipageEnabled()) return;

		canvas.firstPage();
		statusBar.update();		
	}

	public void doNextPage()
	{
		if(!canvas.isMultipageEnabled()) return;

		canvas.nextPage();
		statusBar.update();	}

	public void doPreviousPage()
	{
		if(!canvas.isMultipageEnabled()) return;

		canvas.previousPage();
		statusBar.update();
	}

	/**
	 * Loads the integer dialog module and hands it the document, this dialog and the canvas before
	 * showing it. Nothing happens if loading returns null.
	 */
	public void doGoToPageFromMenu()
	{
		CallbackIface mgoto = (CallbackIface)MarvinModule.load("common.swing.IntegerDialog", viewPanel);
		if (mgoto != null) {
			MDocument doc=canvas.getDocument();
			mgoto.callback("setDocument",doc);
			mgoto.callback("setViewFrame",this);
			mgoto.callback("setViewCanvas",canvas);
			mgoto.callback("show",null);			
		}
	}			

	/**
	 * Receives events from viewPanel, registered in setViewPanel. Only "editable" matters: a
	 * nonzero Integer enables msketchmi and zero disables it, and nothing happens while msketchmi
	 * is null.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String prop = evt.getPropertyName();
		Object val_new = evt.getNewValue();
		if (prop.equals("editable")) {
			if (val_new instanceof Integer && msketchmi != null) {
				msketchmi.setEnabled(((Integer)val_new).intValue() != 0);  
			}
		}
	}

	public void keyReleased(KeyEvent e) {	}
	public void keyPressed(KeyEvent evt) {
		// Escape runs the close bookkeeping with a null event and disposes the dialog, as Close does.
		if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
			windowClosing(null);
			dispose();
		}
	}
	public void keyTyped(KeyEvent e) {	}






	/**
	 * Clears the content pane and stacks rows in one GridBag column: comp first, taking all spare
	 * space; then a property view if the main molecule has properties; then a page status bar if
	 * the document is multipage. The row index grows only when a row is added, so a multipage
	 * document without properties puts the status bar in row 1. The fallback to
	 * canvas.getDocument() needs canvas, which both callers set beforehand.
	 */
	private void makeLayout(Component comp, MDocument doc) {
		Container pane = getContentPane();
		pane.removeAll();
		GridBagLayout gridbag = new GridBagLayout();
		pane.setLayout(gridbag);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		gridbag.setConstraints(pane.add(comp),c);
		if(doc == null)
			doc = canvas.getDocument();
		
		Molecule struct = doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;		
		int propcount = struct != null ? struct.getPropertyCount() : 0;
		if (propcount != 0) {
			c.gridy++;
			c.weightx = 0.0;
			c.weighty = 0.0;						
			c.anchor = GridBagConstraints.NORTHWEST;
			gridbag.setConstraints(pane.add(new FieldView(struct)),c);
		}

		if(isMultiPageEnabled(doc)) {			
			c.gridy++;
			c.weightx = 0.0;
			c.weighty = 0.0;						
			c.anchor = GridBagConstraints.SOUTH;
			statusBar = new ViewFrameStatusBar(pagesActions, canvas);
			gridbag.setConstraints(pane.add(statusBar),c);
			statusBar.update();		
			// Registers this dialog with the canvas and syncs the Pages menu with the page
			// settings.
			canvas.setViewFrame(this);			
			updatePagesMenu();			
		}		
	}

	/**
	 * Lists each molecule property as a bold key and its value, one per line, in a read-only HTML
	 * pane. The preferred height is the smaller of the text height and the canvas height, and the
	 * minimum height is the smaller of the text height and half the canvas height; e.g. text 300
	 * and canvas 400 give a preferred height of 300 and a minimum of 200. Widths are 0, so the
	 * layout decides them.
	 */
	public class FieldView extends JScrollPane {
		private static final long serialVersionUID = -785712208091222222L;
		JEditorPane txt;
		public FieldView(Molecule mol) {
			StringBuffer text = new StringBuffer();
			text.append("<html>");
			int propcount = mol.getPropertyCount();
			for (int i=0; i < propcount; i++) {						
				if (i != 0) {
					text.append("\n<br>");
				}
				String key = mol.getPropertyKey(i);
				text.append("<b>");
				text.append(key);
				text.append(":</b> ");
				text.append(mol.getProperty(key));
			}
			text.append("</html>");			
			setViewportView(txt = new JEditorPane("text/html",text.toString()));
			txt.setEditable(false);
		}
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
		public Dimension getMinimumSize() {
			Dimension d1 = txt.getPreferredSize();
			Dimension d2 = canvas.getPreferredSize();			
			int h = Math.min(d1.height,d2.height/2);
			return new Dimension(0,h);
		}	
		public Dimension getPreferredSize() {
			Dimension d1 = txt.getPreferredSize();
			Dimension d2 = canvas.getPreferredSize();			
			int h = Math.min(d1.height,d2.height);
			return new Dimension(0,h);
		}	
	}	

	/**
	 * A null document counts as not multipage.
	 */
	private boolean isMultiPageEnabled(MDocument document) {
		if(document == null) return false;
		
		return document.getPageSettings().isMultiPageEnabled();		
	}

	/**
	 * Finds pagesMenu in the menu bar by identity. It is inserted before the last menu when page
	 * settings are enabled and it is absent, and removed when they are disabled and it is present.
	 * Example: with six menus and Pages absent, it goes in at index 5.
	 */
	public void updatePagesMenu() {
		MDocument doc = canvas.getDocument();
		if (doc == null) {
			return;
		}
		int menuIx = -1;
		for (int i=0, n=menubar.getMenuCount(); i < n && menuIx < 0; i++) {
			if (menubar.getMenu(i) == pagesMenu) {				
				menuIx = i;
			}
		}		
		if (doc.getPageSettings().isEnabled() && menuIx == -1) {
			menubar.add(pagesMenu,menubar.getMenuCount()-1);
		}
		else if (!doc.getPageSettings().isEnabled() && menuIx >= 0) {
			menubar.remove(menuIx);
		}
		menubar.repaint();
	}		
	public void updateStatusBarSettings()
	{
		statusBar.update();
	}

}
