/*
 * Builds the command-browsing panel: a category list, a command list for the selected category, an
 * add button and a read-only description area below them. The list models, selection models, add
 * action, double-click handler and description text all come from CategoriesModel, so selection
 * state lives in the model and the view only lays things out. The one view-side update is
 * refreshing the description text when the command selection changes.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.CategoriesModel;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractView;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CategoriesView extends AbstractView {

    private static final String CATEGORY_LABEL = "category.label";
    private static final String COMMANDS_LABEL = "commands.label";
    private static final String DESCRIPTION_LABEL = "description.label";

    private final CategoriesModel model;
    /**
     * Stays null when the properties file is missing; every lookup passes an English default to
     * Utils.getString for that case.
     */
    private ResourceBundle bundle;

    private JList categoryList;
    private JList commandList;
    private JButton addButton;
    private JTextArea detailsArea;

 public CategoriesView(CategoriesModel model) {
        this.model = model;
     try {
        bundle = ResourceBundle.getBundle(CategoriesView.class.getName());
     } catch (MissingResourceException e) {
            System.err.println(CategoriesView.class.getName() + ".properties not found");
     }
}

    private String getString(String key, String def) {
        return Utils.getString(bundle, key, def);
    }


    /**
     * Returns null until buildComponent has run, because the button is created there.
     */
    public JButton getDefaultButton() {
        return addButton;
    }


    /**
     * The components must exist before they are placed in the layout, so initComponents runs
     * first.
     */
    protected JComponent buildComponent() {
        initComponents();
        initEventHandling();

        // Columns: the category list (1) and the command list (3) share any extra width equally,
        // and column 5 holds the button. Rows: labels (1), lists (3, which takes the extra
        // height), separator (5), description (7).
        FormLayout layout = new FormLayout(
                "fill:max(100dlu;pref):grow(0.5), 4dlu, fill:max(150dlu;pref):grow(0.5), 4dlu, default", // col
                "default, 2dlu, fill:max(150dlu;pref):grow, 4dlu, default, 2dlu, default"); // row
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        // first row
        builder.addLabel(getString(CATEGORY_LABEL, "Category"), cc.xy(1, 1));

        builder.addLabel(getString(COMMANDS_LABEL, "Commands"), cc.xy(3, 1));

        // second row
        builder.add(new JScrollPane(categoryList), cc.xy(1, 3));

        builder.add(new JScrollPane(commandList), cc.xy(3, 3));

        // Pinned to the top left of its cell so it stays button-sized next to the tall lists.
        builder.add(addButton, cc.xy(5, 3, CellConstraints.LEFT, CellConstraints.TOP));

        // third row
        builder.addSeparator(getString(DESCRIPTION_LABEL, "Description"), cc.xyw(1, 5, 5));

        // fourth row
        builder.add(new JScrollPane(detailsArea), cc.xyw(1, 7, 5));

        return builder.getPanel();
    }


    private void initComponents() {
        categoryList = new JList(model.getCategoriesList());
        // Installing the model's selection model means changes made by the model are shown by the
        // list, and clicks in the list are seen by the model.
        categoryList.setSelectionModel(model.getCategorySelection());
        categoryList.setCellRenderer(new CategoryRenderer());

        commandList = new JList(model.getCommandsList());
        commandList.setSelectionModel(model.getCommandSelection());
        commandList.setCellRenderer(new ActionRenderer());

        addButton = new JButton(model.getAddAction());

        // Starts from the model's current description with 3 rows and 30 columns as the preferred
        // size; word wrapping keeps long text inside the width.
        detailsArea = new JTextArea(model.getDescription(), 3, 30);
        detailsArea.setEditable(false);
        detailsArea.setOpaque(false);
        detailsArea.setWrapStyleWord(true);
        detailsArea.setLineWrap(true);
    }


    private void updateView() {
        // Reads the text the model currently reports; nothing here decides what description
        // belongs to a command.
        detailsArea.setText(model.getDescription());
    }


    private void initEventHandling() {
        commandList.addListSelectionListener(new SelectionChangeHandler());
        // The double-click handler comes from the model, so what a double-click does is defined
        // there.
        commandList.addMouseListener(model.getDoubleClickHandler());
    }


    private class SelectionChangeHandler implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            updateView();
        }
    }
}
