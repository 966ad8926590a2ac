/*
 * A dialog that shows a set of molecules in a ViewPanel and can send a chosen molecule back to a
 * MolPanel. It is configured through callback commands: the view panel, title, select button
 * label, parent, source cell, cell size and document source must be set before "build", and "show"
 * comes last. build creates the menus and, unless cell 0 is animated, a TableSupport that loads
 * records from the document source. The select button runs actionPerformed, which reads the
 * selected record on the table's scheduler, then updates the parent on the event thread and closes
 * the dialog through windowClosing.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.TableSupportCreator;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

/**
 * Works together with {@link MolsView} and {@link MolPanel}.
 * 
 * @ignore
 * @see MolsView
 */
public class MolsFrame extends JDialog implements ActionListener, WindowListener, CallbackIface {
    /**
     * Set by the "setViewPanel" command; build returns at once while it is null.
     */
    private ViewPanel vpan;

    private MolPanel parent = null;
    private Dimension size;
    /**
     * The parent's cell that receives the selected molecule.
     */
    private int icell;
    /**
     * When non-null, build adds a select button with this text.
     */
    private String selectLabel;
    private MDocSource docSource;

    /**
     * Initialized lazily in {@link #build}.
     */
    private TableSupport tableSupport = null;

    private int molCount = 0;

    /**
     * All three constructors set the same defaults and differ only in the dialog's owner.
     */
    public MolsFrame() {
	vpan = null;
	parent = null;
	// The cell size stays 200 by 200 until a "setSize" command makes it square with side n.
	size = new Dimension(200, 200);
	icell = 0;
	selectLabel = null;
	tableSupport = null;
	molCount = 0;
    }

    public MolsFrame(Dialog frame) {
	super(frame);
	vpan = null;
	parent = null;
	size = new Dimension(200, 200);
	icell = 0;
	selectLabel = null;
	tableSupport = null;
	molCount = 0;
    }

    public MolsFrame(Frame frame) {
	super(frame);
	vpan = null;
	parent = null;
	size = new Dimension(200, 200);
	icell = 0;
	selectLabel = null;
	tableSupport = null;
	molCount = 0;
    }

    public void build() {
	if (vpan == null) {
	    return;
	}
	vpan.setDetachable(true);
        initActions();
	
        JMenuBar menuBar = new JMenuBar();
	setJMenuBar(menuBar);
	
	JMenu fileMenu = BasicActions.createFileMenu();
	vpan.makeRecentFileListMenu(fileMenu);

        // Animation mode is decided by cell 0 alone. In that mode tableSupport stays null and the
        // save, table, structure and tools menus are left out, so actionPerformed does nothing.
        boolean isAnimated = vpan.isAnimated(0);
	if (!isAnimated) {
	    tableSupport = TableSupportCreator.create(vpan);

            TableOptions tableOptions = tableSupport.getTableOptions();
            // Any change in the table options queues a table refresh.
            tableOptions.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        tableSupport.enqueueUpdate();
                    }
                });
            tableOptions.setViewHandlerType(1);
	    tableOptions.setStartAt(1);
	    tableOptions.setMaxCols(vpan.getColumnCount());
            // No more rows are shown than the smaller of the panel's row count and its visible row
            // count.
            tableOptions.setMaxRows(Math.min(vpan.getRowCount0(), vpan.getVisibleRows()));
            tableOptions.setSingleCellLabelShown(true);
	    tableOptions.initFields();
	    
	    vpan.makeSaveAsMenu(fileMenu, false, null);
	    vpan.getCommonActions().getSaveImageAction().addTo(fileMenu, 0);
	}

	fileMenu.add(new ActionMenuItem(printAction));
        fileMenu.add(new ActionMenuItem(closeAction));
	menuBar.add(fileMenu);

	JMenu editMenu = BasicActions.createEditMenu(true);
	vpan.makeEditMenu(editMenu, false, null);
	menuBar.add(editMenu);

	JMenu viewMenu = BasicActions.createViewMenu();
	JMenu transformMenu = vpan.createTransformMenu(false);
	viewMenu.add(transformMenu);
	vpan.addTransformViewMenuItems(transformMenu, false, null);
	vpan.addAnimationMenu(viewMenu, false, -1, null);
	viewMenu.addSeparator();
	vpan.addViewSubmenus(viewMenu, false);
	menuBar.add(viewMenu);
    
	if (!isAnimated) {
	    JMenu tableMenu = SwingUtil.createMenu(BasicActions.RESOURCES, "table");
	    tableSupport.makeTableMenu(tableMenu);
	    menuBar.add(tableMenu);

	    JMenu structureMenu = BasicActions.createStructureMenu(true);
	    vpan.makeStructureMenu(structureMenu, false, null);
	    menuBar.add(structureMenu);

	    vpan.addToolsMenu(menuBar, null);
	}

	vpan.addHelpMenu(menuBar, false, null);
	
	// The default close action is disabled so that closing always runs windowClosing, which exits
	// the panel before disposing.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(this);
	getContentPane().setLayout(new BorderLayout());
	getContentPane().add(vpan, BorderLayout.CENTER);
	if (selectLabel != null) {
	    JButton selectButton = new JButton(selectLabel);
	    getContentPane().add(selectButton, BorderLayout.SOUTH);
	    selectButton.addActionListener(this);
	    // The button does not take focus, so keyboard focus stays in the view.
	    selectButton.setFocusable(false);
	}
	if (!isAnimated) {
	    // The cell size must be set before start loads the document source.
	    tableSupport.setCellSize(size);
	    tableSupport.start(docSource, "unknown");
	}
	pack();
    }

    /**
     * Runs before the menus are built because the menu items are created from these two actions;
     * it binds print to command-P and close to command-Q.
     */
    private void initActions() {
	SwingUtil.initAction(printAction, BasicActions.RESOURCES, 
                "print", SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
	SwingUtil.initAction(closeAction, BasicActions.RESOURCES, 
                "close", SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
    }

    private final Action printAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
		print();
	    }
	};
        
    private final Action closeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
		windowClosing(null);
	    }
        };
            
    private void print() {
	vpan.print();
    }

    public void actionPerformed(ActionEvent actionEvent) {
	// Does nothing without a parent to receive the molecule or without table support.
	if (parent == null || tableSupport == null) {
	    return;
	}
	// -1 means no selection, in which case the visible selected cell is tried next.
	int selectedCell = vpan.getSelectedCellIndex();
	if (selectedCell == -1) {
	    selectedCell = vpan.getVisibleSelectedCellIndex();
	}
	// Any index outside 0 to cellCount - 1 counts as no selection.
	if (selectedCell <= -1 || selectedCell >= vpan.getCellCount()) {
	    JOptionPane.showMessageDialog(this, "No molecule selected.", "Warning", JOptionPane.WARNING_MESSAGE);
	    return;
	}
	
	final int finalSelectedCell = selectedCell;
	// The storage read may block or fail, so it runs on the table scheduler and not on the event
	// thread; errors are reported through the panel and end the action.
	tableSupport.scheduler.invokeLater(new Runnable() {
		public void run() {
		    // Get the selected molecule.
		    MDocStorage docStorage = tableSupport.getDocStorage();
		    final MDocument doc;
		    try {
			doc = docStorage.getMainDoc(finalSelectedCell);
		    } catch (MDocStorage.RecordUnavailableException ex) {
			vpan.getErrorDisplay().error("Record " + finalSelectedCell + " not available", ex);
			return;
		    } catch (IOException ex) {
			vpan.getErrorDisplay().error("Cannot read record " + finalSelectedCell, ex);
			return;
		    }
		    // The painter's rotation is applied to the document returned by cloneDocument and not
		    // to the stored one.
		    MDocument docClone = doc.cloneDocument();
                    final Molecule mol = docClone.getPrimaryMolecule();

		    // Transform the selected molecule in case
		    // table contains rotated or aligned molecules.
		    docClone.transform(docStorage.getMolPainter(finalSelectedCell, null).getRTransform());
		    
		    // Updating the parent and closing the dialog must happen on the event thread.
		    EventQueue.invokeLater(new Runnable() {
			    public void run() {
				parent.updateMol(icell, mol);
				parent.updateConformerGrinvCC(mol);
				windowClosing(null);
			    }
			});
		}
	    }, selectedCell);
    }

    /**
     * Each command casts value to the type it needs, unknown commands are ignored, and the result
     * is always null.
     */
    public Object callback(String command, Object value) {
	if (command.equals("setViewPanel")) {
	    vpan = (ViewPanel) value;
	} else if (command.equals("setTitle")) {
	    setTitle((String) value);
	} else if (command.equals("setSelectButton")) {
	    selectLabel = (String) value;
	} else if (command.equals("setParent")) {
	    parent = (MolPanel) value;
	} else if (command.equals("setSourceCell")) {
	    icell = (Integer) value;
	} else if (command.equals("setSize")) {
	    int n = (Integer) value;
	    size.width = size.height = n;
	} else if (command.equals("setDocSource")) {
	    docSource = (MDocSource) value;
	} else if (command.equals("build")) {
	    build();
	} else if (command.equals("show")) {
	    if (parent != null) {
		parent.showWindow(this);
	    } else {
		setVisible(true);
	    }
	}
	return null;
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Used both by the window close and by the close and select actions; the panel is exited
     * before the content is removed and the dialog disposed.
     */
    public synchronized void windowClosing(WindowEvent e) {
	vpan.exit();
	setVisible(false);
	getContentPane().removeAll();
	dispose();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

}
