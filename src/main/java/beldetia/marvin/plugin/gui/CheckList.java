/*
 * A scrollable white column of checkboxes, one per Choice in array order, so checkbox index i
 * always stands for choices[i]. Selection is set and read by these indices, and getSelectedValues
 * maps them back to the checkbox texts. Listeners and the enabled state are applied to every box.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *  Describes a list with checkboxes.
 *
 */
public class CheckList extends JPanel {
    private MCheckBox[] checkboxes = null;


    CheckList(Choice[] choices) {
        setLayout(new GridLayout(1, 1));

        JPanel panel = new JPanel();
        JScrollPane scrollPane = new JScrollPane(panel);
        add(scrollPane);

        panel.setBackground(Color.white);
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Each box goes in column 0 and gridy grows by one per box, so the boxes stack top to
		// bottom from the upper left corner.
		gbc.anchor = GridBagConstraints.NORTHWEST;

        checkboxes = new MCheckBox[choices.length];

        for (int i = 0; i < choices.length; i++) {
            checkboxes[i] = new MCheckBox();
            checkboxes[i].setText(choices[i].getText());
            checkboxes[i].setBackground(Color.white);
            // This call goes through the MCheckBox override, so the tooltip is turned into
            // multi-line HTML.
            checkboxes[i].setToolTipText(choices[i].getToolTipText());

            panel.add(checkboxes[i], gbc);
            gbc.gridy = gbc.gridy + 1;
        }

        Dimension size = scrollPane.getPreferredSize();
        // Pads the scroll pane's preferred size by 10 pixels each way; for example, 120x80 becomes
        // 130x90.
        scrollPane.setPreferredSize(new Dimension(size.width + 10, size.height + 10));
    }


    /**
     *  Adds checkbox selection listener.
     *
     */
    public void addSelectionListener(ActionListener listener) {
        for (int i = 0; i < checkboxes.length; i++) {
            // Each call adds the listener to every box again, so adding the same listener twice
            // makes it fire twice per click.
            checkboxes[i].addActionListener(listener);
        }
    }


    /**
     *  @see java.awt.Component#setEnabled(boolean)
     */
    public void setEnabled(boolean state) {
        super.setEnabled(state);

        // In Swing, disabling a panel leaves its children enabled, so each box is set as well.
        for (int i = 0; i < checkboxes.length; i++) {
            checkboxes[i].setEnabled(state);
        }
    }


    /**
     *  Sets selected checkboxes by indices.
     *
     */
    public void setSelectedIndices(int[] indices) {
        for (int i = 0; i < checkboxes.length; i++) {
            // All boxes are cleared first, so afterwards exactly the given set is checked. Each
            // index must lie in 0..length-1 or the array access throws, and a repeated index does
            // no harm.
            checkboxes[i].setSelected(false);

        }
        for (int i = 0; i < indices.length; i++) {
            checkboxes[indices[i]].setSelected(true);

        }
    }


    /**
     *  Returns selected indices.
     *
     * the selected indices or zero length array if none is selected
     *
     */
    public int[] getSelectedIndices() {
        // Works in two passes: the first counts checked boxes to size the array, and the second
        // fills it in ascending order. With boxes 1 and 3 of four checked, the result is {1, 3}.
        int count = 0;

        for (int i = 0; i < checkboxes.length; i++) {
            if (checkboxes[i].isSelected()) {
                count++;
            }
        }
        int[] result = new int[count];
        count = 0;

        for (int i = 0; i < checkboxes.length; i++) {
            if (checkboxes[i].isSelected()) {
                result[count++] = i;
            }
        }

        return result;
    }


    /**
     *  Returns selected values.
     *
     * the selected values (text) or zero length array if none is selected.
     *
     */
    public Object[] getSelectedValues() {
        int[] indices = getSelectedIndices();
        Object[] result = new Object[indices.length];

        for (int i = 0; i < indices.length; i++) {
            // These are the display texts of the boxes, not the Choice values.
            result[i] = checkboxes[indices[i]].getText();
        }

        return result;
    }


    protected JCheckBox getCheckBox(String text) {
        for (int i = 0; i < checkboxes.length; i++) {
            // The first box whose text matches wins; null means no box matched.
            if (checkboxes[i].getText().equals(text)) {
                return checkboxes[i];
            }
        }
        return null;
    }

    private class MCheckBox extends JCheckBox {

        public void setToolTipText(String text) {
            super.setToolTipText(ParameterItemUtil.convertToMultiLineHtmlString(text));
        }
    }
}
