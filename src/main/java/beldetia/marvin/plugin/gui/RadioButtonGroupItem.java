/*
 * Shows the choices of a parameter as mutually exclusive radio buttons stacked in one column,
 * placed after an empty label. index holds the last saved selection and defval the default, and
 * save, reload and restoreDefault move the buttons between these. Each button click calls
 * notifyListeners. setChoices must run before setEnabled, getSelectedIndex, getValue, save, reload
 * or restoreDefault, because those methods use the button array it creates.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioButtonGroupItem extends ParameterItem {
    public static final char DELIMITER=',';
    private MRadioButton[] radioButtons=null;

    ButtonGroup buttonGroup=new ButtonGroup();
    /**
     * GridLayout(0, 1) allows any number of rows in a single column.
     */
    JPanel radioPanel = new JPanel(new GridLayout(0, 1));
    Choice[] choices=null;
    int index=0; int defval=0;
    RadioButtonGroupItem(String key, String title) {
        super(key);
        // Slot 1 is left empty until setChoices puts the button panel into it.
        components=new Component[] { new JLabel(""), null };
    }

    void setChoices(Choice[] choices) {
        this.choices=choices;
        radioButtons=new MRadioButton[choices.length];

        /*Place buttons into buttonGroup*/
        for(int i=0 ; i< choices.length; i++) {
            radioButtons[i] = new MRadioButton();
            radioButtons[i].setText(choices[i].getText());
            radioButtons[i].setToolTipText(choices[i].getToolTipText());
            radioButtons[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    notifyListeners();
                }
            });
            // index and defval record the positions of the choices flagged as selected and as
            // default; they keep the value 0 when no choice carries the flag.
            if(choices[i].isSelected()) { radioButtons[i].setSelected(true);index=i; }
            if(choices[i].isDefval()) { defval=i; }
            buttonGroup.add(radioButtons[i]);
            radioPanel.add(radioButtons[i]);
        }
        /*Add the new created jpanel to components*/
        components[1]=radioPanel;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for(int i=0;i<radioButtons.length;i++) { radioButtons[i].setEnabled(enabled); }
    }

    /**
     * Returns -1 when no button is selected.
     */
    public int getSelectedIndex(){
        for(int i=0; i< radioButtons.length;i++) {
            if(radioButtons[i].isSelected()) { return i; }
        }
        return -1;
    }

    public String getValue() {
        return choices[getSelectedIndex()].getValue();
    }

    /**
     * Stores the current selection so that a later reload can restore it.
     */
    public void save(){ index=getSelectedIndex();  }

    public void reload(){ radioButtons[index].setSelected(true); }

    public void restoreDefault(){ radioButtons[defval].setSelected(true);}

    @Override
    public boolean isValueInRange(String range) {
        range=range+DELIMITER+range+DELIMITER;
        return (range.indexOf(DELIMITER+getValue()+DELIMITER)!=-1);
    }

    /**
     * Private class for MRadioButton
     */
    private class MRadioButton extends JRadioButton{
        /**
         * Tooltip text is turned into multi-line HTML by ParameterItemUtil before it is set on the
         * button.
         */
        public void setToolTipText(String text) {
            super.setToolTipText(ParameterItemUtil.convertToMultiLineHtmlString(text));
        }
    }
}
