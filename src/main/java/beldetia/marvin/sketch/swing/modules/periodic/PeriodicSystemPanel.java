package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogImpl;
import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class PeriodicSystemPanel extends JPanel implements PeriodicSystemPM, PeriodicSystemDialogImpl.ToggleListener {
	
    private static final String COLOR_TITLE_KEY = "ColorTitle";
	private static final String COLOR_H_TITLE_KEY = "ColorLegendTitle";
	private static final String GROUP_KEY = "Group";
	private static final String MISSING_RESOURCE_MSG_KEY = "MissingResourcesError";
	private static final String MISSING_RESOURCE_TITLE_KEY = "MissingResourcesTitle";
	private static final String ATOM_LIST_TEXT = "AtomListText";
	private static final String ATOM_LIST_TOOLTIP = "AtomListTooltip";
	private static final String NOT_LIST_TEXT = "NOTListText";
	private static final String NOT_LIST_TOOLTIP = "NOTListTooltip";
	private static final String CLEAR_LIST_TEXT = "ClearListText";
	private static final String CLEAR_LIST_TOOLTIP = "ClearListTooltip";
    private static ResourceBundle RESOURCES;
	
    /**
     * Click margin of the element buttons 
     */
    private Insets margin = new Insets(1, 1, 1, 1);
    
    /**
     * atom list button
     */
    private JToggleButton listButton;
    
    /**
     * NOT atom list button
     */
    private JToggleButton xListButton;
    
    /**
     * this molecule is a wrapper for atom list mode
     */
    private Molecule listMolecule;
    
    /**
     * this molecule is a wrapper for NOT atom list mode
     */
    private Molecule xListMolecule;
    
    /**
     * stores list of inckuded atomnumbers in list mode
     */
    private Vector<Integer> atomlist = new Vector<Integer>();
    
    /**
     * stores list of inckuded atomnumbers in NOT list mode
     */
    private Vector<Integer> notlist = new Vector<Integer>();

    /**
     * buttons of all atom number
     */
    private Vector<JToggleButton> atomButtons = new Vector<JToggleButton>();
    
    /**
     * actions of all atom number
     */
    private Vector<AtomAction> atomActions = new Vector<AtomAction>();
    
    /**
     * color labels, used for icon color schema
     */
    private Vector<JLabel> elementColorLabels;
    
    /**
     * reference to a sketch panel
     */
    private SketchPanel sketchPanel;
    
    /**
     * element feature info pane
     */
    private ElementInfoPanel elementInfoPanel;
    
    /**
     * reference to the listener object
     */
    private ToggleListener toggleListener = null;
    
    public PeriodicSystemPanel(SketchPanel sketchPanel) {
    	RESOURCES = MolPanel.getResourceBundle(getClass().getName());
        this.sketchPanel = sketchPanel;
        CellConstraints cc = new CellConstraints();

        setBorder(Borders.TABBED_DIALOG_BORDER);

        int colCount = 40;
        // Columns alternate between element cells at odd indices and 2-dialog-unit gaps at even
        // indices, so element column c lands at form column 2*c + 2. The first and last columns
        // take the spare width with weight 1 so the table stays centered.
        ColumnSpec[] colSpecs = new ColumnSpec[colCount];
        colSpecs[0] = new ColumnSpec(ColumnSpec.CENTER, Sizes.DEFAULT, 1f);
        for (int i = 0; i < (colCount - 1) / 2; i++) {
            colSpecs[2 * i + 1] = new ColumnSpec(ColumnSpec.CENTER,
                    Sizes.PREFERRED, 0f);
            colSpecs[2 * i + 2] = new ColumnSpec(Sizes.DLUX2);
        }
        // The gap between the period label column and the first element column is made a
        // label/component gap instead of the 2-dialog-unit gap the loop put there.
        colSpecs[2] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
        colSpecs[colCount - 1] = new ColumnSpec(ColumnSpec.CENTER, Sizes.DEFAULT, 1f);
        
        int rowCount = 23;
        RowSpec[] rowSpecs = new RowSpec[rowCount];
        rowSpecs[0] = new RowSpec(RowSpec.BOTTOM, Sizes.DEFAULT, 1f);
        // The loop stops one pair early so the last two row specs can be set as separate gaps and
        // the customize panel row, leaving rows 17, 19 and 21 for the list buttons.
        for (int i = 0; i < (rowCount - 1) / 2 - 1; i++) {
        	rowSpecs[2 * i + 1] = new RowSpec(Sizes.DLUX2);
            rowSpecs[2 * i + 2] = new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0f);
        }
        // A related gap above row 17 separates the main table and the f-block rows from the list
        // buttons placed below them.
        rowSpecs[15] = FormFactory.RELATED_GAP_ROWSPEC;
        rowSpecs[rowSpecs.length - 2] = FormFactory.UNRELATED_GAP_ROWSPEC;
        rowSpecs[rowSpecs.length - 1] = new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0f);

        setLayout(new FormLayout(colSpecs, rowSpecs));

        // The three create calls all start from row 1 and column 2, so buttons, group labels and
        // period labels share one grid origin; changing one start point alone misaligns the
        // labels.
        int row = 1, col = 2;
        createAtomButtons(cc, row, col);
        
        row = 1;
        col = 2;
        createGroupLabels(cc, row, col);
        createListButtons(cc);


        row = 1;
        col = 2;
        createPeriodLabels(cc, row, col);
		
        elementInfoPanel = new ElementInfoPanel();
        // The info pane spans columns 8 to 26 and rows 1 to 5, the empty area above the transition
        // metals where groups 3 to 12 have no period 1 to 3 elements.
        add(new JScrollPane(elementInfoPanel), cc.xywh(8, 1, 19, 5));
        
		add(createCustomizePanel(cc), cc.xywh(1, rowCount, colCount, 1));

		// Scheme 0 matches the "CPK" radio button that is created selected, so the icons and the
		// legend agree with the selection at startup.
		setIconColorSchema(String.valueOf(0));
    }

    /**
     * Register listener object for user events
     */
    public void setToggleListener( ToggleListener toggleListener ) {
        this.toggleListener = toggleListener;
    }
    /**
     * calls the listener objects toggleActionPerformed() method
     */
    private void fireToggleAction() {
        if(toggleListener != null)
            toggleListener.toggleActionPerformed();
    }
    
    /**
     * ToggleListener interface method, sets all buttons in unselected mode 
     */
    public void toggleActionPerformed() {
        releaseAll();
    }
    
    /**
     * Handles a click on an element button: toggles the element in the active list,
     * or selects the element as the current sketch mode
     */
    public void atomActionPerformed(int atno) {
    	if(listButton.isSelected()){
    		toggleAtomInList(atomlist, atno, listMolecule);
    	} else if (xListButton.isSelected()) {
    		toggleAtomInList(notlist, atno, xListMolecule);
    	} else {
    		sketchPanel.setSketchMode(createSketchMode(atno), false, false, true, false);
    		fireToggleAction();

    		// Buttons are indexed by atomic number minus one because createAtomButtons adds them
    		// in order starting at 1.
    		releaseAll(atomButtons.get(atno-1));
    	}
    }
    
    /**
     * includes or excludes the atomnumber from the list or notlist depending on the 
     * atoms presence in the list. sets the colllection in sketchmode
     * @param list atomlist or notlist collection 
     * @param atno atom number 
     * @param molecule wrapper molecule for atomlist or notlist mode
     */
    private void toggleAtomInList(List<Integer> list, int atno, Molecule molecule){
    	// Removal uses Integer.valueOf so the element value is removed, not the entry at index
    	// atno.
    	if(list.contains(atno)){
    		list.remove(Integer.valueOf(atno));
    	} else {
    		list.add(atno);
    	}
    	setSkechMode(list, molecule);
    }

    /**
     * check if the atom is allowed to use in document by license
     * @return true if the atom is allowed
     */
    private boolean isAtomActionAllowed(int atno) {
        return sketchPanel.getEditor().isAllowed(createSketchMode(atno).getMol());
    }
    
    /**
     * create a new AtomSM instance
     * @param atno given element number 
     * @return the new sketch mode 
     */
    private AtomSM createSketchMode(int atno) {
        MolAtom atom = new MolAtom(atno);
        // The same atom setup is used both for drawing and for the isAllowed check, so an enabled
        // button matches what the editor will actually accept.
        atom.setElectronProp(-3);
        return new AtomSM(sketchPanel.getEditor(), atom);
    }
    
    /**
     * converts and sorts a collection to an int[]
     * @param list collection to convert 
     * @return the sorted int[]
     */
    private int[] getListArray(List<Integer> list){
    	// This sorts the caller's list in place, so atomlist and notlist stay in ascending order
    	// after each change.
    	Collections.sort(list);
    	int[] ret = new int[list.size()];
    	int i = 0;
    	for(int atno : list){
    		ret[i++] = atno;
    	}
    	return ret;
    }
    
    /**
     * releases all buttons
     */    
    private void releaseAll() {
    	for(JToggleButton b : atomButtons){
    		b.setSelected(false);
    	}
    	listButton.setSelected(false);
    	xListButton.setSelected(false);
    }
    /**
     * presses the button and releases all others
     * @param button the pressed button
     */
    private void releaseAll(JToggleButton button) {
        for(JToggleButton b : atomButtons){
        	if (b != button) {
        		b.setSelected(false);
            }
        }
        if (button != listButton) {
            listButton.setSelected(false); 
        }
        if (button != xListButton) {
        	xListButton.setSelected(false);
        }
    }
    /*
     * Sets the element button selected according to the molfile atomic number.
     */
    public void setMolecule(Molecule molecule) {
        releaseAll();
        if(molecule != null && molecule.isAtom()){
	        MolAtom atom = molecule.getAtom(0);
	        for(JToggleButton b: atomButtons){
	        	AtomAction act = (AtomAction) b.getAction();
	        	if(atom.getAtno() == act.getAtomNumber()){
	        		b.setSelected(true);
	        		break;
	        	}
	        }
        }
    }
    /*
     * Creates a matrix of button-s for atoms, according to their coordinates 
     * in PeriodicSystem.getRow() and PeriodicSystem.getColumn()
     */
    private void createAtomButtons(CellConstraints cc, int startRow, int startColumn) throws NullPointerException {
        try {
            for (int i = 1; i <= PeriodicSystem.getElementCount(); i++) {
                int row = getRow(i);
                int col = getColumn(i);
                AtomAction action = new AtomAction(this, i);
                // The selected icon is read from the action on each call because
                // setIconColorSchema replaces the action values when the scheme changes.
                JToggleButton button = new JToggleButton(action) {
                    @Override
                    public Icon getSelectedIcon() {
                        return (Icon)getAction().getValue("SelectedIcon");
                    }
                };
                button.setToolTipText(PeriodicSystem.getName(i));
                ToggleButtonBinding.bind(button, action);
                button.setText(null);
                button.setMargin(margin);
                button.setBorder(null);
                button.setEnabled(isAtomActionAllowed(i));
                final int atomNumber = i;
                button.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        elementInfoPanel.update(atomNumber);
                    }
                });
                // Grid cells are doubled to skip the gap rows and columns; for example, with a
                // periodic row of 2 and a column of 1, the button goes to cell (4, 5).
                add(button, cc.xywh(2 * col + startColumn, 2 * row + startRow, 1, 1));
                atomButtons.addElement(button);
                atomActions.addElement(action);
            }
        } catch (NullPointerException e) {
            JOptionPane.showMessageDialog(sketchPanel, RESOURCES.getString(MISSING_RESOURCE_MSG_KEY), 
                RESOURCES.getString(MISSING_RESOURCE_TITLE_KEY), JOptionPane.ERROR_MESSAGE);
            throw e;
        }
    }

    /**
     * Rows 58 to 71 and 90 to 103 are moved down two table rows so these elements sit in separate
     * rows below the main table.
     */
    static int getRow(int index) {
        int row = PeriodicSystem.getRow(index);
        if (index > 57 && index < 72) {
            row += 2;// f line gap
        } else
        if (index > 89 && index < 104) {
            row += 2;// f line gap
        }
        return row;
    }

    /**
     * Inside those same two ranges, each element gets its own column offset from its base column.
     * For example, index 60 gets column + 3.
     */
    static int getColumn(int index) {
        int col = PeriodicSystem.getColumn(index);
        if (index > 57 && index < 72) {
            col += index - 57;// f block expansion
        } else
        if (index > 89 && index < 104) {
            col += index - 89;// f block expansion
        }
        return col;
    }
    /*
     * Creates group labels above the periodic table      
     */
    private void createGroupLabels(CellConstraints cc, int startRow, int startColumn) {
        DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
        for (int group = 1; group <= 18; group++) {
            int row = 0;
			// Each group label sits directly above the first element of that group: group 1 and 18
			// in row 0, group 2 and 13 to 17 in row 2, and 3 to 12 in row 6, in unscaled table
			// rows.
			if (group == 2 || group >= 13 && group <= 17) {
                row = 2;
            } else
            if (group > 2 && group < 13) {
                row = 6;
            }
			JLabel label = factory.createLabel(""+group);
			// A missing "Group" + number key makes the resource bundle throw
			// MissingResourceException, so the bundle needs keys Group1 through Group18.
			label.setToolTipText(RESOURCES.getString(GROUP_KEY+group));
			add(label, cc.xy(group * 2 + startColumn, row + startRow));
        }
    }

    private void createPeriodLabels(CellConstraints cc, int startRow, int startColumn) {
        int row;
        DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
        for (int period = 1; period <= 7; period++) {
            row = 2 * period;
            add(factory.createLabel(""+period), cc.xy(startColumn, row + startRow));
        }
    }
	
    /**
     * creates the 3 list mode buttons
     */
	private void createListButtons(CellConstraints cc) {
        createAtomListButton(cc);
        createNOTListButton(cc);
        createClearListButton(cc);
	}
	
	/**
     * used by atom and notAtom list mode, presses all buttons correspond to contained atoms
     * and uses the given molecule to set the correct mode 
	 */
	private void listModeActionPerformed(Vector<Integer> list, Molecule listModeMolecule) {
		// Only buttons are pressed here. The stored list survives while the mode is off, so
		// turning the mode back on restores the earlier selection.
		for(int atno : list){
			atomButtons.get(atno-1).setSelected(true);
		}
		setSkechMode(list, listModeMolecule);
	}
	
	/**
	 * sets an atomlist in sketch mode, or if the list is empty sets the 
	 * selection in sketch mode
	 * @param list atom or notatom list 
	 * @param listModeMolecule reference for a molecule which was initialized with 
	 * a list or notlist atom    
	 */
	private void setSkechMode(List<Integer> list, Molecule listModeMolecule){
		// The list is written to the wrapper atom before the empty check, so an empty list also
		// clears the stored list on the wrapper.
		listModeMolecule.getAtom(0).setList(getListArray(list));
		if (list.isEmpty()) {
            setEmptyMoleculeSM();
		} else {
			sketchPanel.setSketchMode(sketchPanel.getEditor().createSM(listModeMolecule, false, sketchPanel), false, false, true, false);
    	}
		fireToggleAction();
	}
	
	/**
	 * AtomList sketch mode button. on action performed attaches list mode molecule wrapper to
	 * the current sketch mode 
	 */
    private void createAtomListButton(CellConstraints cc) {

        // The list mode wraps a LIST atom, and the NOT list mode a NOTLIST atom.
        MolAtom listAtom = new MolAtom(MolAtom.LIST);
		listMolecule = new AtomSM(sketchPanel.getEditor(), listAtom).getMol();
		
        listButton = new JToggleButton(RESOURCES.getString(ATOM_LIST_TEXT));
        listButton.setToolTipText(RESOURCES.getString(ATOM_LIST_TOOLTIP));
        listButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
            	if(!listButton.isSelected()) {
                	releaseAll();
                    setEmptyMoleculeSM();
            	} else {
            		// releaseAll() clears this button too, so it is selected again right after.
            		// The NOT list button gets the same result through releaseAll(xListButton).
            		releaseAll();
            		listButton.setSelected(true);
            		listModeActionPerformed(atomlist, listMolecule);
            	}
            }
        });
		// The list button is enabled only if the editor allows the wrapper molecule, checked once
		// when the panel is built.
		listButton.setEnabled(sketchPanel.getEditor().isAllowed(listMolecule));
        add(listButton, cc.xywh(2, 17, 7, 1));// row 17
    }
    
    /**
     * AtomNOTList sketch mode button. on action performed attaches notlist mode molecule wrapper to
     * the current sketch mode 
     */
    private void createNOTListButton(CellConstraints cc) {
        MolAtom xListAtom = new MolAtom(MolAtom.NOTLIST);
		xListMolecule = new AtomSM(sketchPanel.getEditor(), xListAtom).getMol();
		
        xListButton = new JToggleButton(RESOURCES.getString(NOT_LIST_TEXT));
        xListButton.setToolTipText(RESOURCES.getString(NOT_LIST_TOOLTIP));
        xListButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
            	if(!xListButton.isSelected()){
            		releaseAll();
                    setEmptyMoleculeSM();
            	} else {
            		releaseAll(xListButton);
            		listModeActionPerformed(notlist, xListMolecule);
            	}
            }
        });
        xListButton.setEnabled(sketchPanel.getEditor().isAllowed(xListMolecule));
        
        add(xListButton, cc.xywh(2, 19, 7, 1));// row 19
    }

    /**
     * Clears the atom or atom NOT list of the selected list mode and releases the element buttons  
     */
    private void createClearListButton(CellConstraints cc) {
        JButton clearButton = new JButton(RESOURCES.getString(CLEAR_LIST_TEXT));
        clearButton.setToolTipText(RESOURCES.getString(CLEAR_LIST_TOOLTIP));
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
            	// With no list mode active, Clear does nothing and leaves the sketch mode
            	// unchanged.
            	if(listButton.isSelected()) {
                    atomlist.clear();
                    releaseAll(listButton);
            	} else if (xListButton.isSelected()){
            		notlist.clear();
            		releaseAll(xListButton);
            	} else {
            		return;
            	}
            	setEmptyMoleculeSM();
            }
        });
		
        add(clearButton, cc.xywh(2, 21, 7, 1));// row 21
    }
    
    /**
     * sets the empty selection sketch mode, and fires toggle action
     */
    private void setEmptyMoleculeSM(){
    	sketchPanel.useDefaultSelectionMode();
    	fireToggleAction();
    }
    
    /**
     * creates the color schema customization panel 
     * @param cc reference to CellConstraints 
     * @return color panel reference
     */
	private JPanel createCustomizePanel(CellConstraints cc) {
        FormLayout layout = new FormLayout(
                new ColumnSpec[]{
                        FormFactory.DEFAULT_COLSPEC,
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        FormFactory.DEFAULT_COLSPEC,

                        FormFactory.UNRELATED_GAP_COLSPEC,

                        new ColumnSpec("max(default;50dlu)"),
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        new ColumnSpec("max(default;50dlu)"),
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        new ColumnSpec("max(default;50dlu)"),
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1f),
                },
                new RowSpec[]{
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1f),
                });
        JPanel customizePanel = new JPanel();

		customizePanel.setLayout(layout);

        DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
		
        customizePanel.add(factory.createTitle(RESOURCES.getString(COLOR_TITLE_KEY)), cc.xy(1, 1));

		ActionListener colorSchemaSelectActions = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				setIconColorSchema(e.getActionCommand());
			};
		};
		
        ButtonGroup group = new ButtonGroup();
        JRadioButton radioButton = new JRadioButton("CPK", true);
        radioButton.setActionCommand(String.valueOf(0));
		radioButton.addActionListener(colorSchemaSelectActions);
		group.add(radioButton);
        customizePanel.add(radioButton, cc.xy(1, 3));

        radioButton = new JRadioButton("Blocks");
        radioButton.setActionCommand(String.valueOf(1));
        radioButton.addActionListener(colorSchemaSelectActions);
        group.add(radioButton);
        customizePanel.add(radioButton, cc.xy(1, 5));

        radioButton = new JRadioButton("Standard state");
        radioButton.setActionCommand(String.valueOf(2));
        radioButton.addActionListener(colorSchemaSelectActions);
        group.add(radioButton);
        customizePanel.add(radioButton, cc.xy(3, 3));

        radioButton = new JRadioButton("Metals/Nonmetals");
        radioButton.setActionCommand(String.valueOf(3));
        radioButton.addActionListener(colorSchemaSelectActions);
        group.add(radioButton);
        customizePanel.add(radioButton, cc.xy(3, 5));

		customizePanel.add(factory.createTitle(RESOURCES.getString(COLOR_H_TITLE_KEY)), cc.xy(5, 1));

		JLabel label1 = new JLabel();
		customizePanel.add(label1, cc.xy(5, 3));
        initColorLabel(label1);
		
        JLabel label2 = new JLabel();
		customizePanel.add(label2, cc.xy(5, 5));
        initColorLabel(label2);
        
        JLabel label3 = new JLabel();
		customizePanel.add(label3, cc.xy(7, 3));
        initColorLabel(label3);

        JLabel label4 = new JLabel();
		customizePanel.add(label4, cc.xy(7, 5));
        initColorLabel(label4);

        JLabel label5 = new JLabel();
		customizePanel.add(label5, cc.xy(9, 3));
        initColorLabel(label5);

        JLabel label6 = new JLabel();
		customizePanel.add(label6, cc.xy(9, 5));
        initColorLabel(label6);

		return customizePanel;
	}

    private void initColorLabel(JLabel label) {
        if (elementColorLabels == null) {
            elementColorLabels = new Vector<JLabel>();
        }
        label.setOpaque(true);
        label.setHorizontalAlignment(JLabel.CENTER);
        elementColorLabels.add(label);
	}

	/*
     * Sets specified colors to the legend colorlabels and to the icons out of an AtomIconFactory
     */
	private void setIconColorSchema(String e) {
		// The argument must be a decimal scheme index, 0 to 3 from the radio buttons; other text
		// makes parseInt throw NumberFormatException.
		int typeIndex = Integer.parseInt(e);
        ElementColorizerHandler colorizer = new ElementColorizerHandler();
        colorizer.colorize(elementColorLabels, typeIndex);
        AtomIconFactory factory = new AtomIconFactory();
        for (AtomAction action : atomActions) {
            // Both icon keys get the same icon so the buttons show it at either size.
            action.putValue("SmallIcon", factory.getIcon(action.getAtomNumber(), colorizer));
            action.putValue("SwingLargeIconKey", factory.getIcon(action.getAtomNumber(), colorizer));
            action.putValue("SelectedIcon", factory.getSelectedIcon(action.getAtomNumber(), colorizer));
        }
		revalidate();
		repaint();
	}
	
    /**
     * Element property info panel
     */
	static class ElementInfoPanel extends JPanel {

        private static final long serialVersionUID = -5253173971526415109L;
        private JLabel nameAndSymbol = new JLabel();
        private JLabel atomicNumber = new JLabel();
        private JLabel mass = new JLabel();
        private JLabel electroneg = new JLabel();
        private JLabel ox = new JLabel();

        private static final String ELEMENT_NAME = "ElementName";
        private static final String ELEMENT_AT_NO = "ElementAtNo";
        private static final String ELEMENT_MASS = "ElementMass";
        private static final String ELEMENT_ELECTRONEGATIVITY = "ElementElectronegativity";
        private static final String ELEMENT_OXIDATION = "ElementOxidation";

		public ElementInfoPanel() {
			ColumnSpec[] colSpecs = new ColumnSpec[]{
					FormFactory.RELATED_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC
			};
            int rowCount = 5;
            RowSpec[] rowSpecs = new RowSpec[1 + rowCount * 2];
            for (int i = 0; i < rowCount; i++) {
                rowSpecs[2 * i] = FormFactory.NARROW_LINE_GAP_ROWSPEC;
                rowSpecs[2 * i + 1] = FormFactory.DEFAULT_ROWSPEC;
            }
			rowSpecs[rowSpecs.length-1] = FormFactory.LINE_GAP_ROWSPEC;
			
			CellConstraints cc = new CellConstraints();
			DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
			setLayout(new FormLayout(colSpecs, rowSpecs));
			// The name title shows the name and symbol, and the "at no" title the atomic number.
			add(factory.createTitle(RESOURCES.getString(ELEMENT_NAME)), cc.xy(2, 2));
			add(nameAndSymbol, cc.xy(4, 2));
			add(factory.createTitle(RESOURCES.getString(ELEMENT_AT_NO)), cc.xy(2, 4));
			add(atomicNumber, cc.xy(4, 4));
			add(factory.createTitle(RESOURCES.getString(ELEMENT_MASS)), cc.xy(2, 6));
			add(mass, cc.xy(4, 6));
			add(factory.createTitle(RESOURCES.getString(ELEMENT_ELECTRONEGATIVITY)), cc.xy(2, 8));
			add(electroneg, cc.xy(4, 8));
			add(factory.createTitle(RESOURCES.getString(ELEMENT_OXIDATION)), cc.xy(2, 10));
			add(ox, cc.xy(4, 10));
		}

        public void update(int atno) {
            // Numbers above the known element count are ignored, so the panel keeps the previous
            // element's values.
            if (atno > PeriodicSystem.getElementCount()) {
                return;
            }
			nameAndSymbol.setText(PeriodicSystem.getName(atno) + " ("+PeriodicSystem.getSymbol(atno) + ")");
            atomicNumber.setText(""+atno);
            mass.setText(""+PeriodicSystem.getMass(atno));
            // The stored electronegativity is divided by 10. For example, a stored 25 displays as
            // 2.5.
            electroneg.setText(""+(MolAtom.electronegOf(atno)/10.0));
            String str = "";
			int oxnum = MolAtom.numoxstatesOf(atno);
			if (oxnum != 0) {
				for (int i = 0; i < oxnum; i++) {
					int oxIJ = MolAtom.oxstateOf(atno, i);
					// Oxidation states are joined with commas and no spaces, for example
					// "-2,2,4,6". With zero states the label is left blank.
					str += i > 0 ? ("," + oxIJ) : oxIJ;
				}
			}
			ox.setText(str);
        }
    }
}
