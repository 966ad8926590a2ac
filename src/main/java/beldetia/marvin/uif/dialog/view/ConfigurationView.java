/*
 * Builds the panel for managing GUI configurations: a list of GUIRegistry entries, a column of
 * buttons for activating, editing, renaming, copying and deleting, and an import/export bar along
 * the bottom. The model supplies every action, the list and selection models and the double-click
 * handler, and it also gets the built panel. The view adds only two things: scrolling the selected
 * entry into view, and showing the active registry in bold with a suffix.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.util.swing.AbstractView;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ConfigurationView extends AbstractView {

    private static final String ACTIVE = "active";
    
    private ConfigurationModel model;

    private JList configurationList;

    private JButton activateButton;
    private JButton renameButton;
    private JButton deleteButton;
    private JButton copyButton;
    private JButton editButton;
    private JButton importButton;
    private JButton exportButton;


    // View construction start


    public ConfigurationView(ConfigurationModel model) {
        this.model = model;
    }


    protected JComponent buildComponent() {
        initComponents();

        // The five button rows use preferred height, and row 10 ("0:grow") takes all extra height,
        // so the buttons stay at the top and the import/export bar stays at the bottom.
        FormLayout layout = new FormLayout("max(pref;150dlu), 4dlu, pref",
                                        "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 0:grow, 2dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        // The list spans rows 1 through 10, beside the buttons and down through the growing row.
        builder.add(new JScrollPane(configurationList), cc.xywh(1, 1, 1, 10));

        builder.add(activateButton, cc.xy(3, 1));
        builder.add(editButton, cc.xy(3, 3));
        builder.add(renameButton, cc.xy(3, 5));
        builder.add(copyButton, cc.xy(3, 7));
        builder.add(deleteButton, cc.xy(3, 9));
        builder.add(editButton, cc.xy(3, 3));
        // Spans all three columns of row 12, so the bar sits below both the list and the button
        // column.
        builder.add(ButtonBarFactory.buildLeftAlignedBar(importButton, exportButton), cc.xyw(1, 12, 3));

        // Gives the model the same panel that is returned, so the model can use it as a parent for
        // any dialogs it opens.
        model.setComponent(builder.getPanel());
        return builder.getPanel();
    }


    private void initComponents() {
        activateButton = new JButton(model.getActivateAction());
        editButton = new JButton(model.getEditAction());
        renameButton = new JButton(model.getRenameAction());
        copyButton = new JButton(model.getCopyAction());
        deleteButton = new JButton(model.getDeleteAction());
        importButton = new JButton(model.getImportAction());
        exportButton = new JButton(model.getExportAction());

        configurationList = new JList(model.getConfigurations());
        // Added before the selection model is replaced; JList moves its own listeners to the new
        // selection model, so this listener keeps working.
        configurationList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Waits for the final event of a drag or other multi-step change, so scrolling
                // happens once.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                int index = configurationList.getSelectedIndex();
                // -1 means nothing is selected, and there is no cell to scroll to.
                if (index != -1) {
                    configurationList.scrollRectToVisible(configurationList.getCellBounds(index, index));
                }
            }
        });
        configurationList.setSelectionModel(model.getConfigurationSelection());
        configurationList.setCellRenderer(new RegistryRenderer());
        configurationList.addMouseListener(model.getDoubleClickHandler());
    }


    // View construction end


    /**
     * This list cell renderer shows the display name of a GUIRegistry, in bold for the active one.
     */
    private class RegistryRenderer implements ListCellRenderer {

        private ListCellRenderer delegate = new DefaultListCellRenderer();
        private Font boldFont;


        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            GUIRegistry registry = (GUIRegistry) value;
            String registryName = registry != null ? registry.getDisplayName() : null;
            // Compares by row index, so the entry at the model's active index is shown as active
            // whatever its name.
            boolean activeItem = registry != null && model.getActiveItemIndex() == index;
            if (activeItem && registryName != null) {
                // Example: a registry named "Default" at the active index is shown as "Default "
                // followed by the localized ACTIVE string.
                registryName = registryName + " " + getString(ACTIVE);
            }
            Component component = delegate.getListCellRendererComponent(list, registryName, index, isSelected, cellHasFocus);
            // DefaultListCellRenderer resets the font from the list on each call, so only the
            // active row keeps the bold font.
            if (activeItem) {
                component.setFont(getBoldFont(component.getFont()));
            }
            return component;
        }


        /**
         * Derived once from the first font it receives and cached after that, so later changes to
         * the list font do not reach the bold version.
         */
        private Font getBoldFont(Font base) {
            if (boldFont == null) {
                boldFont = base.deriveFont(Font.BOLD);
            }
            return boldFont;
        }
    }

}
