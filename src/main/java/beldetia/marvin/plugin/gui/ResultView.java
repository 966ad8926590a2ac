/*
 * Shows result output in a dialog, built from up to three optional parts: a top area holding
 * either a read-only text area or a molecule ViewPanel, a bottom text area, and a chart module
 * shown to the right. Callers set the parts and menus through the setters and then call build(),
 * which wraps each part in scroll panes and split panes and packs the dialog. When a chart is set,
 * this class registers itself as the chart's item listener. Selecting a legend item shows that
 * series' molecule and text in the view panel, and deselecting it restores the original top
 * content. Menu and popup actions are routed through actionPerformed by each item's component
 * name, and closing the dialog unregisters every listener this class added.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class ResultView 
    extends JDialog
    implements WindowListener,ActionListener,MouseListener,CaretListener,ItemListener {
    private static final long serialVersionUID = -5728800883025815500L;

    /**
     * Minimum and preferred sizes in pixels for each pane; build() applies them to both the
     * component and its scroll pane so the split panes share space predictably.
     */
    private static final Dimension VIEWPANEL_MIN_SIZE = new Dimension(240, 320);
    private static final Dimension VIEWPANEL_PREFERRED_SIZE = new Dimension(360, 360);
    private static final Dimension TOP_TEXTAREA_MIN_SIZE = new Dimension(160, 100);
    private static final Dimension TOP_TEXTAREA_PREFERRED_SIZE = TOP_TEXTAREA_MIN_SIZE;
    private static final Dimension BOTTOM_TEXTAREA_MIN_SIZE = VIEWPANEL_MIN_SIZE;
    private static final Dimension BOTTOM_TEXTAREA_PREFERRED_SIZE = VIEWPANEL_PREFERRED_SIZE;
    private static final Dimension CHART_MIN_SIZE = new Dimension(250, 250);
    private static final Dimension CHART_PREFERRED_SIZE = new Dimension(500, 250);

    private MolPanel mpan = null;
    private JTextArea bottomTextArea = null;
    private JComponent bottomComponent = null;
    private JTextArea topTextArea = null;
    /**
     * Swapped by select() and reset() when a chart legend item is toggled.
     */
    private JComponent topComponent = null; //Either the topTextArea or the viewPanel
    private JPanel chartPanel = null;
    private MarvinModule chart = null;
    private JMenu viewMenu = null;
    private JMenuItem copymi = null;
    private JMenuItem popupcopymi = null;
    private JMenuItem resetmi = null;
    private JPopupMenu popup = null;
    private JMenuItem detachmi = null;
    private JTextArea selectedTextArea = null;

    /**
     * Per-series molecules and texts fetched from the chart legend, indexed by the series number
     * the chart reports.
     */
    private Molecule[] viewMols = null;
    private String[] viewTexts = null;
    
    private ViewPanel viewPanel = null;
    /**
     * The molecule and text first shown in the top viewer, kept so reset() can restore them after
     * a legend selection.
     */
    private Molecule viewMol = null;
    private String viewText = null;
    
	private String imageFormat = null;

    /**
     * Measures text in character cells, for use as JTextArea rows and columns. A tab advances to
     * the next multiple of 8, and each newline adds a row. For "ab\tc\nxyz": "ab" reaches column
     * 2, the tab moves it to 8, and "c" to 9; the newline records width 9, and "xyz" reaches only
     * 3, so the result is 9 wide and 2 high. Empty text gives 0 by 1.
     */
    public static Dimension getDim(String text) {
	int w = 0;
	int h = 1;
	int col = 0;
	int len = text.length();
	for (int i = 0; i < len; i++) {
	    char c = text.charAt(i);
	    if (c == '\n') {
	        h++;
		w = Math.max(col, w);
		col = 0;
	    } else if (c == '\t')
	        col += 8-(col % 8);
	    else col++;
	}
	w = Math.max(col, w);
	return new Dimension(w, h);
    }

    private static JScrollPane createScrollPane(JComponent comp) {
	comp.setBackground(Color.white);
	JScrollPane scroll = new JScrollPane(comp);
	// The empty right inset keeps text off the vertical scrollbar.
	comp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
	return scroll;
    }

    public ResultView(String title) {
	this(title, null);
    }

    public ResultView(String title, MolPanel mpan) {
	setTitle(title);
	this.mpan = mpan;
    }

    public ResultView(Dialog dlg, String title, MolPanel mpan) {
	super(dlg);
	setTitle(title);
	this.mpan = mpan;
    }

    public ResultView(Frame frame, String title, MolPanel mpan) {
	super(frame);
	setTitle(title);
	this.mpan = mpan;
    }

    public void setMenu() {
	setMenu(null);
    }

    /**
     * viewMenuItems, when given, supplies the labels of the View menu's reset item (index 0) and
     * detach item (index 1), so it needs at least two entries.
     */
    public void setMenu(String[] viewMenuItems) {
	popup = new JPopupMenu();
	JMenuBar menubar = new JMenuBar();
	JMenu menu;
	JMenuItem mi;

	menubar.add(menu = new JMenu("File"));
     	// chart is still null unless setChart ran before this. Menu index 1 does not exist yet at
     	// this point, so the copy chart item is added once the Edit menu exists. setChart inserts
     	// the chart items itself once the menu bar exists.
     	if (chart != null) {
	    if (mpan != null)
		menubar.getMenu(0).add(createSaveChartMenuItem());
	}
	// Tokens alternate between visible label and component name, and actionPerformed dispatches on
	// that name.
	String s = "Write to Console/wrcon/Close/close";
	StringTokenizer st = new StringTokenizer(s, "/");
	while (st.hasMoreTokens()) {
	    menu.add(mi = new JMenuItem(st.nextToken()));
	    mi.setName(st.nextToken());
	    mi.addActionListener(this);
	}
	menubar.add(menu = new JMenu("Edit"));
	s = "Copy/copy/Select All/selall";
	st = new StringTokenizer(s, "/");
	// Each Edit entry is created twice, once for the menu bar and once for the popup; the popup
	// copy's name gets a "popup" prefix so its action works on the popup's invoker instead of the
	// caret-tracked area.
	while (st.hasMoreTokens()) {
	    String str = st.nextToken();
	    JMenuItem popupmi = new JMenuItem(str);
	    menu.add(mi = new JMenuItem(str));
	    popup.add(popupmi);
	    String name = st.nextToken();
	    mi.setName(name);
	    popupmi.setName("popup" + name);
    	    if (name.equals("copy")) {
		copymi = mi;
		popupcopymi = popupmi;
		// Copy stays disabled until caretUpdate sees a non-empty selection.
		mi.setEnabled(false);
		popupmi.setEnabled(false);
	    }
     	    mi.addActionListener(this);
	    popupmi.addActionListener(this);
	}
	if (chart != null)
	    menu.insert(createCopyChartMenu(), 0);
	if (viewMenuItems != null) {
	    menubar.add(menu = new JMenu("View"));
	    menu.add(resetmi = new JMenuItem(viewMenuItems[0]));
	    resetmi.setName("reset");
	    // Reset only becomes meaningful after a legend selection, so it starts disabled.
	    resetmi.setEnabled(false);
	    resetmi.addActionListener(this);
	    menu.add(detachmi = new JMenuItem(viewMenuItems[1]));
	    detachmi.setName("detach");
	    detachmi.addActionListener(this);
	    viewMenu = menu;
	}
	// Registered here, so window closing runs cleanup only for dialogs that had setMenu called.
	addWindowListener(this);
	setJMenuBar(menubar);
    }

    private JMenuItem createSaveChartMenuItem() {
    	String menuItemName = "saveChartImage";
    	JMenuItem mi = new JMenuItem("Save Chart Image...");
    	mi.setName(menuItemName);
    	mi.addActionListener(this);
    	// In an untrusted environment the item is still added but disabled, since saving writes a
    	// file.
    	if ( Environment.UNTRUSTED ) {
    		mi.setEnabled(false);
    	} else {
    		mi.setEnabled(true);
    	}
    	return mi;
    }
    
    private JMenuItem createCopyChartMenu() {
    	String menuItemName = "copyimg";
    	JMenuItem mi = new JMenuItem("Copy Chart Image...");
    	mi.setName(menuItemName);
    	mi.addActionListener(this);
    	mi.setEnabled(Environment.IMAGECOPY_ENABLED);
    	return mi;
    }

    /**
     * Sized from getDim so the area opens large enough for the whole text; the caret is moved to 0
     * so the view starts at the top.
     */
    public void setBottomTextArea(String text) {
	Dimension dim = getDim(text);
        bottomTextArea = new JTextArea(text, dim.height, dim.width);
        bottomTextArea.setEditable(false);
        bottomTextArea.setFont(new Font("Courier", 0, 12));
        bottomTextArea.addMouseListener(this);
        bottomTextArea.addCaretListener(this);
        bottomTextArea.setCaretPosition(0);
        bottomComponent = bottomTextArea;
    }

    public void setTopTextArea(String text) {
	Dimension dim = getDim(text);
        topTextArea = new JTextArea(text, dim.height, dim.width);
        topTextArea.setEditable(false);
        // The top area uses bold to set it apart from the plain bottom area.
        topTextArea.setFont(new Font("Courier", Font.BOLD, 12));
        topTextArea.addMouseListener(this);
        topTextArea.addCaretListener(this);
        topTextArea.setCaretPosition(0);
        topComponent = topTextArea;
    }

    public void setTopMolViewer(Molecule mol) {
    	setTopMolViewer(mol, null);
    }

    public void setTopMolViewer(Molecule mol, String s) {
    	setViewPanel(mol, s);
        topComponent = viewPanel;
        viewMol = mol;
    }
    
    /**
     * 3D molecules get a black background with ball-and-stick rendering, and others get white with
     * wireframe. A text string adds the ":T:12b" part to the cell parameter so the panel reserves
     * room for a text cell under the 200-pixel molecule cell. The panel is made non-editable, and
     * it shows mol and, when given, s.
     */
    private void setViewPanel(Molecule mol, String s) {
    	final int size = 200;
    	final int dim = mol.getDim();
    	final Color bgcolor = (dim == 3) ? (Color.black) : (Color.white);
    	final String bgcolorhex = (dim == 3) ? ("#000000") : ("#ffffff");
    	final String rendering = (dim == 3) ? ("ballstick") : ("wireframe");
    	
    	Properties properties = new Properties();
    	properties.put("rendering", rendering);
    	properties.put("extrabonds", "arom,wedge");
    	properties.put("molbg", bgcolorhex);
    	properties.put("viewmolbg2d", bgcolorhex);
    	properties.put("viewmolbg3d", bgcolorhex);
    	properties.put("rows", "1");
    	properties.put("cols", "1");
    	properties.put("layout", ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1");
    	if (s != null)
    	    properties.put("param", ":M:" + size + ":" + size + ":T:12b");
    	else 
    	    properties.put("param", ":M:" + size + ":" + size);
    	viewPanel = new ViewPanel(null, dim, null);
    	viewPanel.setProperties(properties);
    	viewPanel.setBorderWidth(1);
    	viewPanel.setBackground(bgcolor);
    	viewPanel.setMolbg(bgcolor);
    	viewPanel.setEditable(0);
    	setViewMol(mol);
    	if (s != null)
    	    setViewText(s);
    }
    
    /**
     * The chart is driven entirely through modfunc command arrays. If the menu bar already exists,
     * the save and copy image items are inserted at the top of File and Edit here. Otherwise
     * setMenu adds them later, so either call order yields the items.
     */
    public void setChart(MarvinModule chart) {
	this.chart = chart;
	chart.modfunc(new Object[] {"addItemListener", this});
	viewMols = (Molecule[])chart.modfunc(new Object[] {"getLegendMols"});
	viewTexts = (String[])chart.modfunc(new Object[] {"getLegendTexts"});

	Component component = (Component)chart.modfunc(new Object[] {"getChartComponent", null});
	chartPanel = new JPanel();
	chartPanel.setLayout(new BorderLayout());
	chartPanel.add(component, "Center");
	
	JMenuBar mb = getJMenuBar();
	if ( mb != null ) {
		// Saving needs the MolPanel's file chooser and image tool, so without mpan no save item is
		// offered.
		if (mpan != null)
			mb.getMenu(0).insert(createSaveChartMenuItem(),0);
		mb.getMenu(1).insert(createCopyChartMenu(),0);
	}
    }

    private void setSizes(JComponent component, Dimension min, Dimension preferred) {
	component.setMinimumSize(min);
	component.setPreferredSize(preferred);
    }

    private void setTopComponentSizes(JScrollPane scroll) {
	if (viewPanel != null) {
	    setSizes(viewPanel, VIEWPANEL_MIN_SIZE, VIEWPANEL_PREFERRED_SIZE);
	    setSizes(scroll, VIEWPANEL_MIN_SIZE, VIEWPANEL_PREFERRED_SIZE);
	} else if (topTextArea != null) {
	    setSizes(topTextArea, TOP_TEXTAREA_MIN_SIZE, TOP_TEXTAREA_PREFERRED_SIZE);
	    setSizes(scroll, TOP_TEXTAREA_MIN_SIZE, TOP_TEXTAREA_PREFERRED_SIZE);
	} else scroll.setPreferredSize(new Dimension(160, 160));
    }

    private void setBottomComponentSizes(JScrollPane scroll) {
	setSizes(bottomComponent, BOTTOM_TEXTAREA_MIN_SIZE, BOTTOM_TEXTAREA_PREFERRED_SIZE);
	setSizes(scroll, BOTTOM_TEXTAREA_MIN_SIZE, BOTTOM_TEXTAREA_PREFERRED_SIZE);
    }

    /**
     * Must run after the setters and setMenu, because it reads every part set so far and packs the
     * dialog to their preferred sizes.
     */
    public void build() {
	Container pane = getContentPane();
	pane.setLayout(new BorderLayout());

	// A chart with legend molecules needs a view panel for select() and detach() to drive, so one
	// is created from the first series if the caller set none.
	if (viewMols != null) {
	    String s = (viewTexts != null) ? (viewTexts[0]) : (null);
	    if (viewPanel == null)
	    	setViewPanel(viewMols[0], s);
	}

	JComponent top = null;
	// A top and bottom part become a vertical split, and the result is then placed in a horizontal
	// split beside the chart when one exists.
	if (topComponent != null && bottomComponent != null) {
	    JScrollPane topscroll = createScrollPane(topComponent);
	    setTopComponentSizes(topscroll);
	    JScrollPane bottomscroll = createScrollPane(bottomComponent);
	    setBottomComponentSizes(bottomscroll);
	    JSplitPane splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, topscroll, bottomscroll);
	    splitpane.setOneTouchExpandable(true);
	    splitpane.setMinimumSize(new Dimension(240, 640));
	    splitpane.setPreferredSize(new Dimension(360, 720));
	    top = splitpane;
	} else if (topComponent != null) {
	    JScrollPane topscroll = createScrollPane(topComponent);
	    setTopComponentSizes(topscroll);
	    top = topscroll;
	} else if (bottomComponent != null) {
	    JScrollPane bottomscroll = createScrollPane(bottomComponent);
	    setBottomComponentSizes(bottomscroll);
	    top = bottomscroll;
	}

	if (chartPanel != null && top != null) {
	    setSizes(chartPanel, CHART_MIN_SIZE, CHART_PREFERRED_SIZE);
	    JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, top, chartPanel);
	    splitpane.setOneTouchExpandable(true);
	    pane.add(splitpane, "Center");
	} else if (chartPanel != null) {
	    setSizes(chartPanel, CHART_MIN_SIZE, CHART_PREFERRED_SIZE);
	    pane.add(chartPanel, "Center");
	} else if (top != null)
	    pane.add(top, "Center");

	// Detaching only works on the view panel, so it is offered only when the top is not a text
	// area.
	if (detachmi != null)
	    detachmi.setEnabled(topTextArea == null);
	if (viewPanel != null)
	    viewPanel.setDetachable(viewMenu != null);

	pack();
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Also called directly by the Close item with a null event, so the event parameter is never
     * read.
     */
    public void windowClosing(WindowEvent e) {
	if (chart != null) {
	    // Unregistering from the chart stops it calling itemStateChanged on a disposed dialog.
	    chart.modfunc(new Object[] {"removeItemListener", this});
	    chart = null;
	}
	if (bottomTextArea != null) {
	    bottomTextArea.removeCaretListener(this);
	    bottomTextArea.removeMouseListener(this);
	}
	if (topTextArea != null) {
	    topTextArea.removeCaretListener(this);
	    topTextArea.removeMouseListener(this);
	}
	setVisible(false);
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

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * A press first dismisses a showing popup. The trigger is checked on both press and release
     * because platforms differ in which one reports it.
     */
    public void mousePressed(MouseEvent e) {
	if (popup.isVisible())
	    popup.setVisible(false);
	else if (e.isPopupTrigger())
	    popup.show(e.getComponent(), e.getX(), e.getY());
    }

    public void mouseReleased(MouseEvent e) {
	if (e.isPopupTrigger())
	    popup.show(e.getComponent(), e.getX(), e.getY());
    }

    public void actionPerformed(ActionEvent e) {
	Object obj = e.getSource();
	if(obj instanceof JMenuItem) {
	
		String com = ((JComponent) obj).getName();
		if (com != null) {
		    if (com.equals("wrcon")) {
			if (topTextArea != null)
		    	System.out.println(topTextArea.getText());
			if (bottomTextArea != null)
		    	System.out.println(bottomTextArea.getText());
		    } else if (com.equals("close"))
		        windowClosing(null);
		    else if (com.equals("copy"))
	    		copy(selectedTextArea);
		    else if (com.equals("popupcopy"))
		    	copy((JTextArea) popup.getInvoker());
		    else if (com.equals("selall"))
		        selall(bottomTextArea);
		    else if (com.equals("popupselall"))
		        selall((JTextArea) popup.getInvoker());
		    else if (com.equals("reset"))
		        reset();
		    else if (com.equals("detach"))
		        detach(1);
		    else if (com.equals("copyimg")) {
		    	copyChartImage();
		    } else if (com.equals("saveChartImage")) {
		    	// Saving is deferred through a 20 ms single-shot Timer that reports back to this
		    	// listener. The file chooser therefore opens in a later event, after this menu
		    	// action has returned.
		    	imageFormat = com;
	    	    //schedule a timer for saving chart image
				Timer timer = new Timer(20, this);
				timer.setRepeats(false);
				timer.start();
			}
		}
	} else if(obj instanceof Timer) {
		saveChartImage();
	}

    }

    private void copy(JTextArea textarea) {
		ClipboardHandler.putStringToClipboard(textarea.getSelectedText());
    }

    private void selall(JTextArea textarea) {
	if (textarea != null) {
	    textarea.requestFocus();
	    textarea.setSelectionStart(0);
	    textarea.setSelectionEnd(textarea.getText().length());
	}
    }

    public void caretUpdate(CaretEvent e) {
	// Dot and mark differ only when text is selected. The area with the most recent selection is
	// remembered for the menu-bar copy, while both copy items track whether anything is selected
	// now.
	boolean b = e.getDot() != e.getMark();
	if (b)
	    selectedTextArea = (JTextArea) e.getSource();
	copymi.setEnabled(b);
	popupcopymi.setEnabled(b);
    }

    public void itemStateChanged(ItemEvent e) {
	if (viewMols == null)
	    return;
	Object obj = e.getItem();
	int type = e.getStateChange();
	// The chart maps the toggled legend item to its series index, which indexes viewMols and
	// viewTexts. SELECTED shows that series, and any other change restores the original content.
	int series = ((Integer)chart.modfunc(new Object[] {"getSeries", obj})).intValue();
	if (type == ItemEvent.SELECTED)
	    select(series);
	else reset();
    }

    private void select(int series) {
	// Window mode 0 pulls a detached view back into the dialog before its content changes.
	detach(0);
	if (topComponent != viewPanel) {
	    topComponent = viewPanel;
	    topComponent.revalidate();
	    topComponent.repaint();
	    if (detachmi != null)
		detachmi.setEnabled(true);
	}
	// Shows the selected series' molecule and its legend text when legend texts exist.
	setViewMol(viewMols[series]);
	if (viewTexts != null)
	    setViewText(viewTexts[series]);
	if (resetmi != null)
	    resetmi.setEnabled(true);
    }

    /**
     * Restores the original molecule and text. If there was no original text but a top text area
     * exists, the top switches back to that area, and detach is disabled again because text cannot
     * be detached.
     */
    private void reset() {
	detach(0);
	if (viewMol != null)
	    setViewMol(viewMol);
	if (viewText != null)
	    setViewText(viewText);
	else if (topTextArea != null) {
	    if (topComponent != topTextArea) {
		topComponent = topTextArea;
		topComponent.revalidate();
		topComponent.repaint();
		if (detachmi != null)
		    detachmi.setEnabled(false);
	    }
	}
	if (resetmi != null)
	    resetmi.setEnabled(false);
    }

    /**
     * The hourglass is ended in finally so the busy cursor is cleared even if switching window
     * mode throws.
     */
    private void detach(int winmode) {
	viewPanel.beginHourglass();
	try {
	    viewPanel.setWinmode(winmode, 0);
	} finally {
	    viewPanel.endHourglass();
	}
    }

    private void setViewMol(Molecule mol) {
		viewPanel.setM(0, mol);
    }

    private void setViewText(String text) {
		viewPanel.setT(0, text);
    }

    private void copyChartImage() {
		String command = "getChartImage";
		// The chart is rendered at the panel's current on-screen size, so the copied image matches
		// what is displayed.
		Dimension dim = chartPanel.getSize();
		Image image = (Image)chart.modfunc(new Object[] {command, new Integer(dim.width), new Integer(dim.height)});
		ClipboardHandler.putImageToClipboard(image);
	}
    
    private void saveChartImage() {
		String command = "getChartImage";
    	// Mode 3 is passed to the MolPanel's save dialog; a false return means the user cancelled,
    	// and nothing is written.
    	if (!mpan.showSaveImageFileChooser(3)) {
    		return;
    	}
    	Dimension dim = chartPanel.getSize();
    	SaveImageTool saveImageTool = mpan.getSaveImageTool();
		// The first returned object is the image buffer that the chart is drawn into. A null
		// return aborts the save.
		Object[] imageObjs = saveImageTool.createInitialImages(dim, chartPanel.getBackground(), 1.0, 1);
		if (imageObjs == null) {
			return;
		}
		double mag = saveImageTool.getMagnification();
		Color bg = saveImageTool.getBackground();

    	Image buffImage = ((Image) imageObjs[0]);

    	Image chartImage = (Image)chart.modfunc(new Object[] {command, new Integer(dim.width), new Integer(dim.height)});
    	// bg fills any transparent pixels of the chart image while it is scaled into the buffer at
    	// the panel size.
    	buffImage.getGraphics().drawImage(chartImage, 0, 0, dim.width, dim.height, bg, null);

    	saveImageTool.exportImage(imageObjs);
	}
    
}
