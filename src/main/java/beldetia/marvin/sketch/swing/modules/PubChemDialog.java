package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks how the structure is searched in PubChem: exactly (0), by similarity above a percentage
 * (1), as a substructure (2) or as a superstructure (3).
 */
public class PubChemDialog extends AbstractDialog {
    private static final long serialVersionUID = 1L;

    private static final String[] CHOICES = {"Exact search", "Similarity search", "Substructure search",
                                             "Superstructure search"};

    private JRadioButton[] buttons;
    private JSpinner percentage;
    /**
     * The last applied search and percentage: exact search and 90 until apply is called. A rebuilt
     * panel starts from them.
     */
    private int choice = 0;
    private int percent = 90;

    /**
     * Creates the dialog.
     * @param owner the window it belongs to
     * @param title the title
     * @param modal whether it blocks the owner
     */
    public PubChemDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    protected JComponent buildContentPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        ButtonGroup group = new ButtonGroup();
        buttons = new JRadioButton[CHOICES.length];
        // Limited to 1–100 in steps of 1. It starts at the last applied percentage.
        percentage = new JSpinner(new SpinnerNumberModel(percent, 1, 100, 1));
        for (int i = 0; i < CHOICES.length; i++) {
            // Preselects the last applied choice. The ButtonGroup keeps at most one button
            // selected.
            buttons[i] = new JRadioButton(CHOICES[i], i == choice);
            group.add(buttons[i]);
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            row.add(buttons[i]);
            // The spinner sits only in the similarity row (index 1), next to its button.
            if (i == 1) {
                row.add(percentage);
            }
            p.add(row);
        }
        return p;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * Takes the chosen search and percentage.
     */
    public void apply() {
        // The index of the selected button becomes the choice. If none is selected, the previous
        // choice stays.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                choice = i;
            }
        }
        // The spinner model was built from ints, so its value is an Integer.
        percent = (Integer) percentage.getValue();
    }

    /**
     * Gets the chosen search.
     * @return 0 exact, 1 similarity, 2 substructure, 3 superstructure
     */
    public int getChoice() {
        return choice;
    }

    /**
     * Gets the similarity threshold.
     * @return the percentage
     */
    public int getPercentage() {
        return percent;
    }
}
