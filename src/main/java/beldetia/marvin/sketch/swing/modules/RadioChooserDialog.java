package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A dialog that asks the user to choose one of some options with radio buttons.
 */
public class RadioChooserDialog extends AbstractDialog {
    private static final long serialVersionUID = 1L;

    private final String message;
    private final List<?> options;
    private JRadioButton[] buttons;
    /**
     * The first option is preselected until apply finds another one.
     */
    private int selected = 0;

    /**
     * Creates the dialog.
     * @param message the question shown above the options, or null
     * @param options the options, their text
     * @param owner the window it belongs to
     * @param title the title
     * @param modal whether it blocks the owner
     */
    public RadioChooserDialog(String message, List<?> options, Window owner, String title, boolean modal) {
        super(owner, title, modal);
        this.message = message;
        this.options = options;
    }

    protected JComponent buildContentPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if (message != null) {
            // Each line of the message gets its own label, because a plain JLabel shows no line
            // breaks.
            for (String line : message.split("\n")) {
                p.add(new JLabel(line));
            }
            // An 8-pixel gap between the message and the options.
            p.add(Box.createVerticalStrut(8));
        }
        ButtonGroup group = new ButtonGroup();
        // An empty option list gives no buttons, and getSelectedIndex then stays 0.
        buttons = new JRadioButton[options.size()];
        for (int i = 0; i < buttons.length; i++) {
            // The button text is String.valueOf(option), so a null option reads "null".
            buttons[i] = new JRadioButton(String.valueOf(options.get(i)), i == selected);
            group.add(buttons[i]);
            p.add(buttons[i]);
        }
        return p;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * Takes the chosen option.
     */
    public void apply() {
        // If no button is selected, the previous index is kept.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                selected = i;
            }
        }
    }

    /**
     * Gets the chosen option.
     * @return its index in the option list
     */
    public int getSelectedIndex() {
        return selected;
    }
}
