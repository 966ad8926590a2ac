package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.ValidationSupport;
import beldetia.marvin.sketch.swing.checker.provider.CheckerItemProvider;
import beldetia.marvin.sketch.swing.checker.reader.CheckerConfigurationReader;
import beldetia.marvin.sketch.swing.checker.writer.CheckerConfigurationWriter;
import beldetia.marvin.util.codeassist.toolbar.AbstractFilterListModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;

/**
 * Panel for configuring Checkers.
 * 
 * 
 * @see #setReader(CheckerConfigurationReader)
 * @see #setWriter(CheckerConfigurationWriter)
 * @see #readCheckers(InputStream)
 * @see #writeCheckers(OutputStream)
 */
public class CheckerConfigurationPanel extends JPanel {
    
    /**
     * Property key for indicating that the panel is enabled (or disabled).
     */
    public static final String PROPERTY_KEY_PANEL_ENABLED = "CheckerConfigurationPanelEnabled";
    
    private static final long serialVersionUID = -7527646282392152372L;
    private static final String EMPTY_TABLE_MESSAGE = "There are no active checkers.\n"
            + "You can add checkers by pressing the 'Add' button on the right";
    private static final String FILTER_HELP = "Type keywords to narrow your search";
    private final String CHECKER_COLUMN_TITLE = "List of active checkers";

    private static final String EDITOR_PAGE = "editor";
    private static final String MESSAGE_PAGE = "message";
    
    
    private JToolBar toolbar = null;
    private JButton moveUpButton = null;
    private JButton moveDownButton = null;
    private JButton addButton = null;
    private JButton removeButton = null;
    private JButton importButton = null;
    private JButton exportButton = null;

    private CheckerTable checkersTable = null;
    private JFileChooser fileChooser = null;

    private CheckerConfigurationReader reader = null;
    private CheckerConfigurationWriter writer = null;
    private final CheckerItemProvider provider;

    private JPopupMenu availableCheckersMenu = null;
    private JList popupList = null;
    private JTextField popupFilterText = null;
    
    private boolean editMode = true;
    private Action acceptAction = null;

    /**
     * Only the package can construct the panel; the provider is kept for the lifetime of the panel
     * and feeds the list of checkers the user can add.
     */
    CheckerConfigurationPanel(CheckerItemProvider provider) {
        this.provider = provider;
        initComponents();
    }

    /*
     * Initialize components.
     */
    private void initComponents() {
        JLabel messageLabel = new JLabel("Configuration of Checkers are disabled by external program.");
        JPanel editorPage = new JPanel(new BorderLayout());
        
        editorPage.add(getCheckersTable(), BorderLayout.CENTER);
        editorPage.add(getToolbar(), BorderLayout.EAST);
        
        // The panel holds two cards, the editor page and a message page, so exactly one of them is
        // visible at a time; the editor page is shown first.
        CardLayout cardLayout = new CardLayout();
        
        setLayout(cardLayout);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        add(messageLabel, MESSAGE_PAGE);
        add(editorPage, EDITOR_PAGE);
        
        cardLayout.show(this, EDITOR_PAGE);
    }

    /**
     * Returns the {@link CheckerConfigurationReader} for this
     * {@code CheckerConfigurationPanel}.
     * 
     * @return The {@link CheckerConfigurationItem} reader for reading checkers from
     *          {@link InputStream}, or {@code null} if none is defined.
     * @see #setReader(CheckerConfigurationReader)
     */
    public CheckerConfigurationReader getReader() {
        return reader;
    }
    
    /**
     * Sets the {@link CheckerConfigurationReader} for this
     * {@code CheckerConfigurationPanel}.
     * 
     * @param reader  The {@link CheckerConfigurationReader} to be set. Use
     *          {@code null} to remove the current reader.
     */
    public void setReader(CheckerConfigurationReader reader) {
        this.reader = reader;
    }
    
    /**
     * Returns the {@link CheckerConfigurationWriter} for this
     * {@code CheckerConfigurationPanel}.
     * 
     * @return The {@link CheckerConfigurationItem} writer for writing checkers to
     *          {@link OutputStream}, or {@code null} if none is defined.
     * @see #setWriter(CheckerConfigurationWriter)
     */
    public CheckerConfigurationWriter getWriter() {
        return writer;
    }
    
    /**
     * Sets the {@link CheckerConfigurationWriter} for this
     * {@code CheckerConfigurationPanel}.
     * 
     * @param writer  The {@link CheckerConfigurationWriter} to be set. Use
     *          {@code null} to remove the current writer.
     */
    public void setWriter(CheckerConfigurationWriter writer) {
        this.writer = writer;
    }
    
    /**
     * Reads {@link CheckerConfigurationItem Checkers} with the
     * {@link CheckerConfigurationReader reader} registered into this
     * {@code CheckerConfigurationPanel} using the specified {@link InputStream}.
     * The table of Checkers is cleared and the read Checkers are added to it.
     * 
     * @param config  The input whereby the config will be read.
     * @see #setReader(CheckerConfigurationReader)
     */
    @SuppressWarnings("unchecked")
    public void readCheckers(InputStream config) {
        // Prevent cell losing data when the user doesn't hit enter...
        CellEditor cellEditor = getCheckersTable().getCellEditor();
        // A pending edit is committed before the table is replaced; if the editor refuses to stop,
        // the edit is cancelled so no editor stays attached to a row that is about to vanish.
        if (cellEditor != null && !cellEditor.stopCellEditing()) {
            cellEditor.cancelCellEditing();
        }
        
        // A reader must be set before this is called, since the field is used without a null
        // check. The table is cleared only after reading returns, so a reader that throws leaves
        // the current rows in place.
        List<CheckerConfigurationItem> checkers = reader.readConfiguration(config);
        
        // Let's clear the table...
        getCheckersTable().clear();
        
        // Add the checkers to the table.
        Iterator<CheckerConfigurationItem> iter = checkers.iterator();
        CheckerConfigurationItem itemConfig;
        while (iter.hasNext()) {
            itemConfig = iter.next();
            getCheckersTable().getModel().addRow(new Object[] {itemConfig});
        }
    }
    
    /**
     * Writes {@link CheckerConfigurationItem Checkers} from this
     * {@code CheckerConfigurationPanel} using the {@link OutputStream} based
     * {@link CheckerConfigurationWriter writer} for writing settings.
     * 
     * @param config  The output whereby the config will be written.
     * @see #setWriter(CheckerConfigurationWriter)
     */
    public void writeCheckers(OutputStream config) {
        // Let's collect the configurations from table...
        List<CheckerConfigurationItem> checkers = new ArrayList<CheckerConfigurationItem>();
        // Only cells holding a CheckerConfigurationItem are written; any other value in column 0
        // is skipped silently. Rows keep their table order, so the order set with the move buttons
        // is the order written.
        for (int i = 0; i < getCheckersTable().getModel().getRowCount(); i++) {
            Object object = getCheckersTable().getModel().getValueAt(i, 0);
            if (object instanceof CheckerConfigurationItem) {
                checkers.add((CheckerConfigurationItem)object);
            }
        }
        
        // A writer must be set before this is called, since the field is used without a null
        // check. The stream is passed on as is and is not closed here.
        writer.writeConfiguration(checkers, config);
    }
    
    /**
     * Sets whether the panel is enabled or disabled. A fallback panel is also present which will be enabled if the main panel is disabled. Thus at all times
     * only one of the two panels is visible.
     * 
     * @param enabled  Whether the main panel is enabled or disabled.
     */
    public void setPanelEnabled(boolean enabled) {
        // Only the flag and the visible card change; the components of the hidden editor page stay
        // as they are.
        this.editMode = enabled;
        
        final CardLayout layout = (CardLayout)getLayout();
        layout.show(this, enabled ? EDITOR_PAGE : MESSAGE_PAGE);
    }
    
    /**
     * Returns whether the panel is enabled, that is, whether the editor page
     * is shown instead of the message page.
     * 
     * @return  {@code true} if the editor page is shown, {@code false} otherwise.
     */
    public boolean isPanelEnabled() {
        return editMode;
    }

    /**
     * Registers an <b>Accept</b> button and afterwards the {@link Action#setEnabled(boolean)} method of this action will be called when the validity state of
     * checker config changes in the checker configuration panel.
     * 
     * @param action    The accept action
     */
    public void setAcceptAction(Action action) {
        acceptAction = action;
    }

    /**
     * Returns the registered <b>Accept</b> button.
     * @return The registered accept action, or {@code null} if none is set.
     */
    public Action getAcceptAction() {
        return acceptAction;
    }

    /*
     * Get the {@link JTable} containing the configured Checkers.
     */
    private CheckerTable getCheckersTable() {
        if (checkersTable == null) {
            checkersTable = new CheckerTable(CHECKER_COLUMN_TITLE, EMPTY_TABLE_MESSAGE);
            checkersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateActions();
                }
            });
            // Cell editors report validity through the table's "Valid" property, and this keeps
            // the accept action in step with it.
            checkersTable.getPropertyChangeSupport().addPropertyChangeListener("Valid", new PropertyChangeListener() {
                
                public void propertyChange(PropertyChangeEvent evt) {
                    updateValidationState();
                }
            });
            checkersTable.getModel().addTableModelListener(new TableModelListener() {
                
                public void tableChanged(TableModelEvent e) {
                    // Inserts, updates and deletes all re-evaluate the accept action.
                    if (e.getType() == TableModelEvent.INSERT || e.getType() == TableModelEvent.UPDATE
                            || e.getType() == TableModelEvent.DELETE) {
                        updateValidationState();
                    }
                }
            });
            // Runs once when the table is created, so the remove and move buttons start disabled
            // while nothing is selected.
            updateActions();
        }
        return checkersTable;
    }
    
    /**
     * The accept action is enabled only when every row that supports validation reports valid.
     * Rows of any other type count as valid, and an empty table enables it. The loop stops at the
     * first invalid row.
     */
    private void updateValidationState() {
        if (acceptAction != null) {
            boolean flag = true;
            for (int i = 0; i < getCheckersTable().getModel().getRowCount() && flag; i++) {
                Object object = getCheckersTable().getModel().getValueAt(i, 0);
                if (object instanceof ValidationSupport) {
                    flag = ((ValidationSupport)object).isValid();
                }
            }
            acceptAction.setEnabled(flag);
        }
    }
    
    /*
     * Get a {@link JPopupMenu} containing buttons for available
     * Checkers that can be added to the {@link CheckerTable}.
     */
    private JPopupMenu getAvailableCheckersMenu() {
        if (availableCheckersMenu == null) {
            availableCheckersMenu = new JPopupMenu();
            JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setViewportView(getPopupList());
            availableCheckersMenu.add(getPopupFilterText());
            availableCheckersMenu.add(scrollPane);
            // The popup size is fixed at 350 by 450 so the list scrolls instead of growing with
            // the number of checkers.
            availableCheckersMenu.setPopupSize(350, 450);
        }
        return availableCheckersMenu;
    }
    
    /*
     * Get the file chooser used for importing/exporting Checkers.
     */
    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            // If the chooser cannot be created, the field stays null, and the import and export
            // actions then do nothing.
            try {
                fileChooser = new JFileChooser();
                fileChooser.setFileFilter(new FileFilter() {
                    
                    public String getDescription() {
                        return "Structure Checker Configuration (*.xml)";
                    }
                    
                    public boolean accept(File file) {
                        // The match ignores case, so "a.XML" passes; directories are accepted so
                        // the user can still browse into them.
                        return file.isDirectory() || file.getAbsolutePath().toLowerCase().endsWith(".xml");
                    }
                });
            } catch (Exception e) {
                // ignored, the file chooser may stay unavailable
            }
        }
        return fileChooser;
    }
    
    /*
     * Get a {@link JTextField} that makes it possible to filter the available
     * Checkers the user can add to his list.
     */
    private JTextField getPopupFilterText() {
        if (popupFilterText == null) {
            popupFilterText = new JTextField() {
                
                private static final long serialVersionUID = -517441470284843554L;

                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // The hint is drawn only while the field is empty. Its baseline is roughly
                    // centred; for example, a height of 24 and a font size of 12 give y = 18.
                    if ("".equalsIgnoreCase(getText())) {
                        Graphics2D g2D = (Graphics2D)g.create();
                        g2D.setColor(Color.LIGHT_GRAY);
                        int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), FILTER_HELP);
                        g2D.drawString(FILTER_HELP, (getWidth() - width) / 2, ((getHeight() + getFont().getSize()) / 2));
                        g2D.dispose();
                    }
                }
            };
            popupFilterText.getDocument().addDocumentListener(new DocumentListener() {
                
                private void handleChanges(DocumentEvent e) {
                    ListModel model = getPopupList().getModel();
                    // Any change to the text, whether insert, remove or attribute change, filters
                    // the list again.
                    if (model instanceof AbstractFilterListModel) {
                        ((AbstractFilterListModel)model).filter();
                    }
                }
                
                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
                
                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
                
                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return popupFilterText;
    }
    
    /*
     * Get a {@link JList} that can be used to select available Checkers and
     * add them to the {@link CheckerTable}.
     */
    private JList getPopupList() {
        if (popupList == null) {
            // The provider's list is copied and sorted by name, so the popup order does not depend
            // on the provider and the provider's list is left untouched.
            CheckerConfigurationItem[] items = provider.getConfigurationItemList().toArray(new CheckerConfigurationItem[provider.getConfigurationItemList().size()]);
            Arrays.sort(items, new Comparator<CheckerConfigurationItem>() {
                
                public int compare(CheckerConfigurationItem o1, CheckerConfigurationItem o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            AbstractFilterListModel model = new AbstractFilterListModel() {
                
                private static final long serialVersionUID = -3032268995697117796L;

                protected boolean filter(Object o) {
                    if (o instanceof CheckerConfigurationItem) {
                        // An item matches when any one of the filter words occurs in its
                        // lower-cased name or description, so the words are combined with OR.
                        // Empty text splits to the word "", which every string contains, so all
                        // items show.
                        String str = ((CheckerConfigurationItem)o).getName().toLowerCase() + " " + ((CheckerConfigurationItem)o).getDescription().toLowerCase();
                        String[] filterWords = getPopupFilterText().getText().trim().toLowerCase().split(" ");
                        for (int i = 0; i < filterWords.length; i++) {
                            if (str.contains(filterWords[i])) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            for (int i = 0; i < items.length; i++) {
                model.addElement(items[i]);
            }
            popupList = new JList();
            popupList.setModel(model);
            popupList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Selection follows the mouse so that a click adds the item under the cursor.
            popupList.addMouseMotionListener(new MouseMotionAdapter() {
                
                public void mouseMoved(MouseEvent e) {
                    int selected = popupList.locationToIndex(e.getPoint());
                    if (popupList.getSelectedIndex() != selected) {
                        popupList.setSelectedIndex(selected);
                    }
                }
            });
            popupList.addMouseListener(new MouseAdapter() {
                
                public void mouseClicked(MouseEvent e) {
                    if (popupList.getSelectedIndex() != -1) {
                        // A clone is added rather than the shared template, so each row can be
                        // edited on its own and the same checker can appear more than once.
                        getCheckersTable().getModel().addRow(new Object[] {((CheckerConfigurationItem)popupList.getSelectedValue()).cloneItem()});
                        getCheckersTable().scrollToRow(getCheckersTable().getRowCount() - 1);
                        getCheckersTable().setSelectedRow(getCheckersTable().getRowCount() - 1);
                        popupList.getSelectionModel().clearSelection();
                        getAvailableCheckersMenu().setVisible(false);
                    }
                }
            });
            popupList.addKeyListener(new KeyAdapter() {
                
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
                        if (popupList.getSelectedIndex() != -1) {
                            // The keyboard path adds the same clone as a click, but it neither
                            // scrolls to nor selects the new row.
                            getCheckersTable().getModel().addRow(new Object[] {((CheckerConfigurationItem)popupList.getSelectedValue()).cloneItem()});
                            popupList.getSelectionModel().clearSelection();
                            getAvailableCheckersMenu().setVisible(false);
                            getCheckersTable().getViewport().repaint();
                        }
                    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        popupList.getSelectionModel().clearSelection();
                        getAvailableCheckersMenu().setVisible(false);
                    }
                }
            });
            popupList.setCellRenderer(new CheckerConfigurationItemRenderer(false));
        }
        return popupList;
    }
    
    /*
     * Get the toolbar containing buttons for adding/removing/etc. Checkers.
     */
    private JToolBar getToolbar() {
        if (toolbar == null) {
            toolbar = new JToolBar(SwingConstants.VERTICAL);
            toolbar.add(getMoveUpButton());
            toolbar.add(getMoveDownButton());
            toolbar.add(getAddButton());
            toolbar.add(getRemoveButton());
            toolbar.add(getImportButton());
            toolbar.add(getExportButton());
            toolbar.setFloatable(false);
            toolbar.setRollover(true);
            toolbar.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        }
        return toolbar;
    }

    /*
     * Update actions depending on selected row in table.
     */
    private void updateActions() {
        int selectedRow = getCheckersTable().getSelectedRow();
        REMOVE_ACTION.setEnabled(selectedRow != -1);
        // Moving up needs a row above the selection and moving down needs a row below it; with
        // nothing selected (-1), all three actions are disabled.
        MOVE_UP_ACTION.setEnabled(selectedRow > 0);
        MOVE_DOWN_ACTION.setEnabled(selectedRow > -1 && selectedRow < getCheckersTable().getRowCount() - 1);
    }
    
    /*
     * Action fired to move selected Checker upwards the list. 
     */
    private final Action MOVE_UP_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 4471725996048235621L;

        public void actionPerformed(ActionEvent e) {
            int index = getCheckersTable().getSelectedRow();
            // The index is checked again here because the action can run while its enabled state
            // is out of date.
            if (index > 0) {
                CellEditor cellEditor = getCheckersTable().getCellEditor();
                if (cellEditor != null && !cellEditor.stopCellEditing()) {
                    cellEditor.cancelCellEditing();
                }
                getCheckersTable().getModel().moveRow(index, index, index - 1);
                getCheckersTable().getSelectionModel().setSelectionInterval(index - 1, index - 1);
            }
        }
    };
    
    /*
     * Action fired to move selected Checker downwards the list.
     */
    private final Action MOVE_DOWN_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -3286209517143411953L;

        public void actionPerformed(ActionEvent e) {
            int index = getCheckersTable().getSelectedRow();
            if (index > -1 && index < getCheckersTable().getRowCount() - 1) {
                CellEditor cellEditor = getCheckersTable().getCellEditor();
                if (cellEditor != null && !cellEditor.stopCellEditing()) {
                    cellEditor.cancelCellEditing();
                }
                getCheckersTable().getModel().moveRow(index, index, index + 1);
                getCheckersTable().getSelectionModel().setSelectionInterval(index + 1, index + 1);
            }
        }
    };
    
    /*
     * Action invoked when pressing 'Add' button.
     */
    private final Action ADD_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -222467631748756920L;

        public void actionPerformed(ActionEvent e) {
            getAvailableCheckersMenu().show(getAddButton(), 0, 0);
            // Focus is requested only after the popup has been shown, so the list can receive
            // keys.
            SwingUtilities.invokeLater(new Runnable() {
                
                public void run() {
                    getPopupList().requestFocus();
                }
            });
        }
    };
    
    /*
     * Actions fired when removing the selected Checker from configuration.
     */
    private final Action REMOVE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -1223035953425425571L;

        public void actionPerformed(ActionEvent e) {
            int selectedRow = getCheckersTable().getSelectedRow();
            if (selectedRow > -1 && selectedRow < getCheckersTable().getRowCount()) {
                CellEditor cellEditor = getCheckersTable().getCellEditor();
                if (cellEditor != null && !cellEditor.stopCellEditing()) {
                    cellEditor.cancelCellEditing();
                }
                getCheckersTable().getModel().removeRow(selectedRow);
                // Update the selection.
                if (getCheckersTable().getModel().getRowCount() > selectedRow) {
                    getCheckersTable().setSelectedRow(selectedRow);
                } else if (getCheckersTable().getModel().getRowCount() > 0) {
                    getCheckersTable().setSelectedRow(selectedRow - 1);
                }
                getCheckersTable().getViewport().repaint();
            }
        }
    };
    
    /*
     * Action fired when importing Checkers from file.
     */
    private final Action IMPORT_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -397678241016423265L;

        public void actionPerformed(ActionEvent e) {
            if (getFileChooser() != null) {
                if (getFileChooser().showOpenDialog(CheckerConfigurationPanel.this) == JFileChooser.APPROVE_OPTION) {
                    FileInputStream in = null;
                    try {
                        // The stream is closed once reading has finished. Only a missing file is
                        // caught; anything the reader throws reaches the caller.
                        in = new FileInputStream(getFileChooser().getSelectedFile());
                        readCheckers(in);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };
    
    /*
     * Action fired when exporting Checkers to a file.
     */
    private final Action EXPORT_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 4408445169452416111L;

        public void actionPerformed(ActionEvent e) {
            if (getFileChooser() != null) {
                if (getFileChooser().showSaveDialog(CheckerConfigurationPanel.this) == JFileChooser.APPROVE_OPTION) {
                    FileOutputStream out = null;
                    try {
                        // The stream is closed once writing has finished.
                        out = new FileOutputStream(getFileChooser().getSelectedFile());
                        writeCheckers(out);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };
    
    private JButton getMoveUpButton() {
        if (moveUpButton == null) {
            moveUpButton = new JButton(MOVE_UP_ACTION);
            moveUpButton.setToolTipText("Move selected Checker upwards in list");
            // Each icon must be on the classpath; a missing resource makes the ImageIcon
            // constructor fail.
            moveUpButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/up.png")));
        }
        return moveUpButton;
    }

    private JButton getMoveDownButton() {
        if (moveDownButton == null) {
            moveDownButton = new JButton(MOVE_DOWN_ACTION);
            moveDownButton.setToolTipText("Move selected Checker downwards in list");
            moveDownButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/down.png")));
        }
        return moveDownButton;
    }

    private JButton getAddButton() {
        if (addButton == null) {
            addButton = new JButton(ADD_ACTION);
            addButton.setToolTipText("Add new Checker...");
            addButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/add.png")));
        }
        return addButton;
    }

    private JButton getRemoveButton() {
        if (removeButton == null) {
            removeButton = new JButton(REMOVE_ACTION);
            removeButton.setToolTipText("Remove selected Checker");
            removeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/remove.png")));
        }
        return removeButton;
    }

    private JButton getImportButton() {
        if (importButton == null) {
            importButton = new JButton(IMPORT_ACTION);
            importButton.setToolTipText("Load Checker Configuration from file");
            importButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/open.png")));
        }
        return importButton;
    }

    private JButton getExportButton() {
        if (exportButton == null) {
            exportButton = new JButton(EXPORT_ACTION);
            exportButton.setToolTipText("Save Checker Configuration to file");
            exportButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/save.png")));
        }
        return exportButton;
    }

}
