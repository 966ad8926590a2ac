/*
 * Presents the registries of a GUI module's configuration as a Swing list model with a
 * single-selection model, and offers actions that work on the selected registry: make active,
 * rename, copy, delete or reset, edit, export and import. Each action changes the
 * ModuleConfiguration first and then updates the list model so the list and the configuration stay
 * in step. Most actions listen to the selection model and enable themselves from it, and the
 * activate action also listens to list content changes. The component given to setComponent is the
 * parent of every dialog the actions open, and it stays null until that call.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.ExceptionDialog;
import beldetia.marvin.uif.util.swing.FileNameExtensionFilter;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lombok.SneakyThrows;

/**
 * Handles the user interface interactions of configuration definitions.
 *
 */
public class ConfigurationModel {
    
    
    private static final String EXPORT_NAME = "export.name";  //NOI18N
    private static final String IMPORT_NAME = "import.name";  //NOI18N
    private static final String EDIT_NAME = "edit.name";    //NOI18N
    private static final String COPY_NAME = "copy.name";    //NOI18N
    private static final String DELETE_NAME = "delete.name"; //NOI18N
    private static final String RESET_NAME = "reset.name"; //NOI18N
    private static final String RENAME_NAME = "rename.name"; //NOI18N
    private static final String NAME_DIALOG_MESSAGE = "nameDialog.message"; //NOI18N
    private static final String MAKE_DEFAULT_NAME = "makeDefault.name"; //NOI18N
    
    /**
     * Prefix for IDs given to copied registries; Utils.createUniqueID receives it together with
     * the IDs already in the configuration, so the copy does not reuse an existing ID.
     */
    private static final String CUSTOM_REGISTRY_PREFIX = "custom-"; //NOI18N
    
    
    private ResourceBundle bundle;
    /**
     * Holds GUIRegistry objects, at first in the order of configuration.getRegistryIDs(), and
     * later ones are appended. Calling set on a row with the same object fires contentsChanged,
     * which repaints that row and makes ActivateAction re-check whether it can be enabled.
     */
    private DefaultListModel listModel;
    private ListSelectionModel configurationSelection;
    private GUIModule module;
    private ModuleConfiguration configuration;
    private JComponent component;
    private Action makeDefaultAction;
    private Action editAction;
    private Action renameAction;
    private Action deleteAction;
    private Action copyAction;
    private Action importAction;
    private Action exportAction; 
    private MouseListener doubleClickHandler;    
    private DialogProvider customizeDialog;
    
  
    /**
     * Creates a model with the initial selection that corresponds to the active registry.
     * The registers which are shown in the list are retrieved from the configuration.
     *
     * 
     * @param module the GUIModule which provides the configurations
     * @param customizeDialog provides the dialog that is opened for editing
     */
    public ConfigurationModel(GUIModule module, DialogProvider customizeDialog) {
        // Kept from construction, while doExport and doImport ask the module for its configuration
        // again at call time.
        this.configuration = module.getModuleConfiguration();
        this.customizeDialog = customizeDialog;
        this.module = module;
        this.bundle = ResourceBundle.getBundle(ConfigurationModel.class.getName());       
        // initModels must run before initActions: the action constructors register listeners on
        // configurationSelection and listModel and call update, which reads both models, so the
        // reverse order would dereference null fields.
        initModels();
        initActions();
    }    

    private void initModels() {
        listModel = createConfigurationList();
        configurationSelection = createSelectionModel();
    }
    
    private void initActions() {
        this.makeDefaultAction = new ActivateAction();
        this.renameAction = new RenameAction();
        this.copyAction = new CopyAction();
        this.doubleClickHandler = new DoubleClickHandler();
        this.deleteAction = new DeleteOrResetAction();
        this.editAction = new EditAction();  
        this.exportAction = new ExportAction();  
        this.importAction = new ImportAction();  
    }
    
    
    private DefaultListModel createConfigurationList() {
            DefaultListModel model = new DefaultListModel();
            String [] registryIDs = configuration.getRegistryIDs();
            for(int i=0; i<registryIDs.length; i++) {
                    model.addElement(configuration.getRegistry(registryIDs[i]));
            }
            return model;
    }
    
    private ListSelectionModel createSelectionModel() {
        ListSelectionModel model = new DefaultListSelectionModel();
        model.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselects the active registry. If the active registry is not in the list, indexOf gives
        // -1, DefaultListSelectionModel ignores the call, and the selection starts empty.
        model.setSelectionInterval(getActiveItemIndex(),getActiveItemIndex());
        return model;        
    }
    
    /**
     * Returns the model that represents the list of configurations.
     */
    public ListModel getConfigurations() {
        return listModel;
    }
    
    /**
     * Returns the selection model for selecting configurations.
     */
    public ListSelectionModel getConfigurationSelection() {
        return configurationSelection;
    }
    
    /**
     * Returns the index of the active configuration
     */
    public int getActiveItemIndex() {
        // Uses indexOf, which compares with equals, so it gives -1 when the active registry is not
        // a row of the list.
        return listModel.indexOf(configuration.getActiveRegistry());
    }
    
    public Action getActivateAction() {
        return makeDefaultAction;
    }
    
    public Action getDeleteAction() {
        return deleteAction;
    }
    
    public Action getEditAction() {
        return editAction;
    }

    public Action getCopyAction() {
        return copyAction;
    }

    public Action getRenameAction() {
        return renameAction;
    }
    
    public Action getImportAction() {
        return importAction;
    }
    
    public Action getExportAction() {
        return exportAction;
    }

    public MouseListener getDoubleClickHandler() {
        return doubleClickHandler;
    }
    
    /**
     * Sets the component which hosts this model.
     */
    public void setComponent(JComponent component) {
        this.component = component;
    }
    
    
    private GUIRegistry getSelectedRegistry() {
        if(!hasSelection()) return null;
        // In SINGLE_SELECTION mode the minimum selection index is the one selected row.
        return (GUIRegistry)getConfigurations().getElementAt(getSelectedIndex());
    }
    
    private String getSelectedRegistryID() {
        if(!hasSelection()) return null;
        return getSelectedRegistry().getID();
    }
    
    private int getSelectedIndex() {
        return getConfigurationSelection().getMinSelectionIndex();  
    }
    
    private boolean hasSelection() {
        return !getConfigurationSelection().isSelectionEmpty();
    }
    
    private void doMakeActive() {
        // Activation is by ID in the configuration. The row is then set to its own object so
        // contentsChanged fires, which repaints the row and disables ActivateAction, because the
        // selected registry is now the active one.
        this.configuration.setActive(getSelectedRegistry().getID());
        this.listModel.set(getSelectedIndex(), getSelectedRegistry());
    }

    private void doRename() {
        // showInputDialog returns null when the user cancels, and an empty name is treated the
        // same way, leaving the registry unchanged.
        String name = JOptionPane.showInputDialog(component, bundle.getString(NAME_DIALOG_MESSAGE));
        if(name == null || name.equals("")) return;
        getSelectedRegistry().setDisplayName(name);
        listModel.set(getSelectedIndex(), getSelectedRegistry());;
    }
    
    /**
     * Lets checked exceptions from the body, such as those from clone, propagate without a throws
     * clause.
     */
    @SneakyThrows
    private void doCopy() {
        String name = JOptionPane.showInputDialog(component, bundle.getString(NAME_DIALOG_MESSAGE));
        if(name == null || name.equals("")) return;
        String id = getSelectedRegistry().getID();
        // The registry is cloned from the configuration by ID, then given a fresh unique ID, its
        // source ID as parent and the entered display name. It is added to the configuration and
        // the list, selected, and then made active.
        GUIRegistry registry = configuration.getRegistry(id).clone();
        registry.setID(Utils.createUniqueID(CUSTOM_REGISTRY_PREFIX, Arrays.asList(configuration.getRegistryIDs())));
        registry.setParentID(id);
        registry.setDisplayName(name);
        configuration.addRegistry(registry, false);
        addToModel(registry);
        doMakeActive();
    }
    
    private void addToModel(GUIRegistry registry) {
            listModel.addElement(registry);
            // Selecting the new last row fires valueChanged, so the actions update, and doCopy's
            // following doMakeActive works on this new row.
            configurationSelection.setSelectionInterval(listModel.getSize()-1,listModel.getSize()-1);
    }
    
    private void doDelete() {
        final String id = getSelectedRegistryID();
        // Registries that have defaults are never removed here, because DeleteOrResetAction resets
        // them instead.
        if(configuration.getRegistryDefaults(id)!=null) return;
        // Picks the row above the deleted one, clamped at 0: deleting row 3 selects row 2, and
        // deleting row 0 selects row 0, which after removal is the former row 1.
        final int selectedIndex = Math.max(getSelectedIndex()-1,0);
        configuration.removeRegistry(id);
        // removeRange with equal bounds removes exactly the selected row.
        listModel.removeRange(getSelectedIndex(),getSelectedIndex());
        configurationSelection.setSelectionInterval(selectedIndex,selectedIndex);
        // When the configuration reports no active registry after the removal, the newly selected
        // row becomes active. Otherwise that row is only refreshed, so contentsChanged still
        // fires.
        if(configuration.getActive()==null) doMakeActive();
        else listModel.set(getSelectedIndex(), getSelectedRegistry());
    }

    private void doReset() {
        configuration.resetRegistry(getSelectedRegistryID());
        // The row is replaced with the registry fetched again by ID, so it shows whatever object
        // the configuration holds after the reset.
        listModel.set(getSelectedIndex(), configuration.getRegistry(getSelectedRegistryID()));
    }
    
    private void doEdit() {
        // The dialog receives only the module, so the selected registry is made active first;
        // nothing is changed when it already is active.
        if(canActivate()) doMakeActive();
        customizeDialog.create(SwingUtilities.getWindowAncestor(component), module).open();
    }
    
    private void doExport() {
        JFileChooser chooser = new JFileChooser();
        // Without the accept-all filter, the chosen filter is always one of the two extension
        // filters, and that choice decides the export format.
        chooser.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter filter = createFilter("filter");
        FileNameExtensionFilter serFilter = createFilter("serFilter");
        chooser.addChoosableFileFilter(filter);
        chooser.addChoosableFileFilter(serFilter);
        chooser.setFileFilter(filter);
        if(chooser.showSaveDialog(component)!=JFileChooser.APPROVE_OPTION) return;
        File selectedFile = chooser.getSelectedFile();
        // Splitting on a literal dot gives one part only for a name without a dot, for example
        // "backup" gives ["backup"], so "backup" plus extension "xml" becomes "backup.xml". A name
        // like "backup.cfg" gives two parts and is kept as typed.
        if(selectedFile.getName().split("\\.").length==1 && chooser.getFileFilter() instanceof FileNameExtensionFilter) {
            // createFilter builds each filter with exactly one extension, so index 0 is that
            // filter's extension.
            String ext = ((FileNameExtensionFilter)chooser.getFileFilter()).getExtensions()[0];
            selectedFile = new File(selectedFile.getPath() + "." + ext);
        }
        // The file is checked for overwrite under the name it is written to, with the extension.
        if(selectedFile.exists()) {
            int result = JOptionPane.showConfirmDialog(component, 
                    MessageFormat.format(bundle.getString("overwrite.message"), selectedFile.getName()), 
                    bundle.getString("overwrite.title"), JOptionPane.YES_NO_OPTION);
            if(result!=JOptionPane.YES_OPTION) return;
        }
        try{
            // Exports the selected registry. The boolean is true only when the second,
            // serialized-format filter was chosen.
            module.getModuleConfiguration().exportConfiguration(new FileOutputStream(selectedFile), getSelectedRegistryID(), chooser.getFileFilter()==serFilter);
        }catch(FileNotFoundException e) {
            handleError(e);
        }catch(IOException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // reach the exception dialog. Other I/O errors show only their message.
            JOptionPane.showMessageDialog(component, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }
    
    private void doImport() {
        JFileChooser chooser = new JFileChooser();
        FileNameExtensionFilter filter = createFilter("filter");
        FileNameExtensionFilter serFilter = createFilter("serFilter");
        chooser.addChoosableFileFilter(filter);
        chooser.addChoosableFileFilter(serFilter);
        chooser.setFileFilter(filter);
        if(chooser.showOpenDialog(component)!=JFileChooser.APPROVE_OPTION) return;
        // A file that does not exist makes the import return silently.
        if(!chooser.getSelectedFile().exists()) return;
        try {
            // importConfiguration returns the ID of the added registry, or null when the stream is
            // not a valid configuration. On success the registry is appended and selected, but it
            // is not made active.
            String id = module.getModuleConfiguration().importConfiguration(new FileInputStream(chooser.getSelectedFile()), 
                    chooser.getFileFilter()==serFilter);
            if(id!=null)  addToModel(module.getModuleConfiguration().getRegistry(id));
            else JOptionPane.showMessageDialog(component, "Import failed. Not a valid configuration.", "Error", JOptionPane.ERROR_MESSAGE);
        } catch (FileNotFoundException e) {
            handleError(e);
        } catch (IOException e) {
            handleError(e);
        }
    }
    
    private void handleError(Throwable e) {
        ExceptionDialog.showErrorDialog(SwingUtilities.getWindowAncestor(component), "Error", e);
    }
    
    private FileNameExtensionFilter createFilter(String key) {
        // Reads two bundle keys derived from the prefix: "filter" gives "filter.name" as the
        // description and "filter.ext" as the single extension.
        return new FileNameExtensionFilter(bundle.getString(key + ".name"), new String[]{bundle.getString(key+".ext")});
    }
   
    /**
     * Compares by reference, so it is true only when some row is selected and that row's object is
     * not the configuration's active registry.
     */
    private boolean canActivate() {
        // no need to make default if the default is selected.
        return !configurationSelection.isSelectionEmpty() && (this.getSelectedRegistry() != this.configuration.getActiveRegistry());
    }
    
    
    /**
     * One action serves two purposes: its label and behaviour depend on whether the selected
     * registry has defaults in the configuration.
     */
    private class DeleteOrResetAction extends BaseAction  {

        private DeleteOrResetAction() {
            super(bundle.getString(DELETE_NAME));
            update();
        }
        
        private boolean canReset() {
            // configurations that have defaults can be reset
            return configuration.getRegistryDefaults(getSelectedRegistryID())!=null;
        }
        
        @Override
        protected void update() {
            setEnabled(hasSelection());
            if(isEnabled() ) {
                // The label is changed only while enabled, so with no selection it keeps the last
                // label it showed.
                putValue(Action.NAME, canReset() ? bundle.getString(RESET_NAME) : bundle.getString(DELETE_NAME));
            }
        }
        
        @Override
        public void actionPerformed(ActionEvent event) {
            // The reset-or-delete decision is made again when the action runs, because the
            // selection may have changed since the label was set.
            if(canReset()) doReset();
            else doDelete();
        }
        
    }
    
    private class CopyAction extends BaseAction  {

        private CopyAction() {
            super(bundle.getString(COPY_NAME));
            update();
        }
        
        
        @Override
        public void actionPerformed(ActionEvent event) {
            doCopy();
        }

    }

    private class RenameAction extends BaseAction  {

        private RenameAction() {
            super(bundle.getString(RENAME_NAME));
            update();
        }
        
        
        @Override
        public void actionPerformed(ActionEvent event) {
                doRename();
        }

    }

    
    /**
     * Needs list data events as well as selection events, because making a registry active changes
     * which row can be activated without changing the selection.
     */
    private class ActivateAction extends BaseAction implements ListDataListener {

        private ActivateAction() {
            super(bundle.getString(MAKE_DEFAULT_NAME));
            listModel.addListDataListener(this);
            update();
        }
        
        
        @Override
        protected void update() {
                setEnabled(canActivate());
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            doMakeActive();
        }

        @Override
        public void contentsChanged(ListDataEvent event) {
            update();
        }

        @Override
        public void intervalAdded(ListDataEvent event) {}

        @Override
        public void intervalRemoved(ListDataEvent event) {}
    }

    /**
     * Each subclass instance registers itself on the selection model. By default it is enabled
     * only while a row is selected. Subclass constructors that do not call update, such as those
     * of EditAction and ExportAction, keep AbstractAction's initial enabled state until the first
     * selection event.
     */
    private abstract class BaseAction extends AbstractAction implements ListSelectionListener {
        
        protected BaseAction(String name) {
            super(name);
            getConfigurationSelection().addListSelectionListener(this);
        }
        
        protected void update() {
            setEnabled(hasSelection());
        }
        
        @Override
        public void valueChanged(ListSelectionEvent event) {
            // Skips the intermediate events of a selection still being adjusted, so update runs
            // once the selection has settled.
            if(event.getValueIsAdjusting()) return;
            update();
            
        }
                
    }
    
    private class DoubleClickHandler extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent event) {
            // A double click activates the selected row only when canActivate holds, so
            // double-clicking the already active row does nothing.
            if(event.getClickCount()==2 && canActivate() ) {
                doMakeActive();
            }
            
        }
        
    }
    
    private class EditAction extends BaseAction  {

        private EditAction() {
            super(bundle.getString(EDIT_NAME));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            doEdit();
        }

    }
    
    private class ExportAction extends BaseAction  {

        private ExportAction() {
            super(bundle.getString(EXPORT_NAME));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            doExport();
        }

    }

    /**
     * Extends AbstractAction instead of BaseAction, so it does not follow the selection and stays
     * enabled, because importing adds a registry without needing a selected one.
     */
    private class ImportAction extends AbstractAction {

        private ImportAction() {
            super(bundle.getString(IMPORT_NAME));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            doImport();
        }

    }

    
    
}
