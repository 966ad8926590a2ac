/*
 * A panel holding an optional read-only message and one radio button per option, which records the
 * index of the selected option. showOptionDialog shows it in an OK/Cancel option pane. It returns
 * that index on OK, and -1 on any other result or when no option was chosen.
 */
package beldetia.marvin.common.swing.modules;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class MessagePanel extends JPanel {

    /**
     * -1 means no option is selected.
     */
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void setSelectedIndex(int idx) {
        selectedIndex = idx;
    }

    public static MessagePanel createMessagePanel(
            String message, Object[] options, Object initialSelectedOption) {
        final MessagePanel panel = new MessagePanel();
        panel.setBorder(new EmptyBorder(5, 0, 0, 15));
        panel.setLayout(new BorderLayout());
        if (message != null) {
            JTextArea messageTextArea = new JTextArea(message);
            // Gives the text area the panel's background so the message reads like a label rather
            // than an input field.
            messageTextArea.setBackground(panel.getBackground());
            messageTextArea.setEditable(false);
            panel.add(messageTextArea, BorderLayout.NORTH);
        }
        final JPanel optionsPanel = new JPanel();
        panel.add(optionsPanel, BorderLayout.CENTER);
        Box optionsBox = Box.createVerticalBox();
        optionsPanel.add(optionsBox);
        final ButtonGroup bgroup = new ButtonGroup();
        for (int i = 0; i < options.length; i++) {
            JRadioButton button = new JRadioButton(options[i].toString());
            bgroup.add(button);
            optionsBox.add(button);
            // Options are matched with equals. The index is set directly because the listener is
            // added after setSelected and does not see this selection. If several options match,
            // the last one wins.
            if (options[i].equals(initialSelectedOption)) {
                button.setSelected(true);
                panel.setSelectedIndex(i);
            }

            button.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // Finds the index by walking the group's buttons. They were added in the
                        // same order as options, so the k-th selected button is option k.
                        Enumeration e1 = bgroup.getElements();
                        int k = 0;
                        while (e1.hasMoreElements()) {
                            AbstractButton b = (AbstractButton) e1.nextElement();
                            if (b.isSelected()) {
                                panel.setSelectedIndex(k);
                                break;
                            }
                            k++;
                        }
                    }
                }
            });
        }
        return panel;
    }

    public static int showOptionDialog(Component parentComponent,
            String title, String message, Object[] options, Object initialSelectedOption) {

        MessagePanel messagePanel = createMessagePanel(
                message, options, initialSelectedOption);
        int optionResult = JOptionPane.showOptionDialog(parentComponent,
                messagePanel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);

        int selectedIdx = messagePanel.getSelectedIndex();
        // Result 0 is the OK button of the OK/Cancel option set. Closing the pane or pressing
        // Cancel gives -1.
        if (optionResult == 0) {
            // OK was pressed
            return selectedIdx;
        }

        return -1;
    }
}
