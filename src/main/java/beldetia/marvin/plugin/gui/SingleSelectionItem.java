/*
 * A parameter item shown as a label next to a combo box, whose value is the value of the chosen
 * entry. Choices come from setChoices, or from a static no-argument method named by a
 * "class.method" string that returns the option texts. The item keeps a committed index and a
 * default index: save() records the current selection, reload() puts it back, and restoreDefault()
 * selects the default. Every selection change notifies the item's listeners.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Multiple choice item with choices are only in one row
 */
public class SingleSelectionItem extends ParameterItem {
        
    //choice with No label
    private static final String EMPTY_CHOICE = "";
    
    /**
     * index is the committed selection that reload() returns to; defval is the default that
     * restoreDefault() selects.
     */
    JComboBox combo = null;
    Choice[] choices = null;
    int index = 0;
    int defval = 0;
    
    private JLabel comboLabel = null;
    
    protected SingleSelectionItem(String label, String text, String tooltip) {
        super(label);
        this.tooltip = tooltip;
        
        comboLabel = new JLabel(text);

        components = new Component[2];
        components[0] = comboLabel;
        components[1] = null;
    }
    
    /**
     * The source is split at the last dot, so "a.b.C.names" gives class "a.b.C" and method
     * "names". Any reflection failure leaves no texts, and the item falls back to a single empty,
     * disabled choice. With texts, each becomes both text and value, and the first is marked as
     * selected and default.
     */
    protected SingleSelectionItem(String label, String text, String tooltip, String choicesSrc) {
        this(label, text, tooltip);
        
        ArrayList<Choice> choiceList = new ArrayList<Choice>();
        
        String[] choiceTexts = null;
        int idx = choicesSrc.lastIndexOf(".");
        String className = choicesSrc.substring(0,idx);
        String methodName = choicesSrc.substring(idx + 1);

        // the choices are returned by a static method given as "class.method"
        try {
            Method choiceGetterMethod =
                Class.forName(className).getMethod(methodName, (Class<?>[]) null);
            choiceTexts = (String[]) choiceGetterMethod.invoke(null, (Object[]) null);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (SecurityException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        if (choiceTexts == null || choiceTexts.length == 0) {
            //create disabled combo with an empty declaration
            setChoices(new Choice[] {new Choice(EMPTY_CHOICE, EMPTY_CHOICE, null, false, true)});
            setEnabled(false);
        } else {
            for (int i = 0; i < choiceTexts.length; ++i) {
                choiceList.add(new Choice(choiceTexts[i], choiceTexts[i], null, i == 0, i == 0));
                setChoices(choiceList.toArray(new Choice[choiceList.size()]));
            }
        }
    }
    
    /**
     * index and defval take the position of the last choice flagged selected or default. If none
     * is flagged they keep their earlier values, which start at 0. Each call builds a new combo
     * and replaces the one in components[1].
     */
    protected void setChoices(Choice[] choices) {
        this.choices = choices;    
        
        String[] options = new String[choices.length];
        for (int i = 0; i < choices.length; ++i) {
            options[i] = choices[i].getText();
            if (choices[i].isSelected()) {
            index = i;
            }
            if (choices[i].isDefval()) {
            defval = i;
            }
        }
        combo = new JComboBox(options);
        // The tooltip lists the choices, so it is set only after this.choices is assigned.
        comboLabel.setToolTipText(getTolTipText());
        
        combo.setSelectedIndex(index);
        
        components[1] = combo;

        combo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                notifyListeners();
            }
        });
    }
    
    
    
    protected Choice[] getChoices() {
        return choices;
    }
    
    
    /**
     * Returns the value of the chosen entry, which can differ from its displayed text.
     */
    public String getValue() {
        int idx = combo.getSelectedIndex();
        return choices[idx].getValue();    
    }


    
    /**
     * @return a tooltip text with choices
     */
    public String getTolTipText() {
        return ParameterItemUtil.getChoiceHelpAsHtmlList(tooltip, choices);
    }
    
    public void save() {
        index = combo.getSelectedIndex();
    }
    
    public void reload() {
        combo.setSelectedIndex(index);
    }
    
    public void restoreDefault() {
        combo.setSelectedIndex(defval);
    }
    
    /**
     * limit is a comma-separated list. Writing it twice, each copy followed by a comma, gives its
     * first entry a leading comma as well. For limit "1,2" the search string is "1,2,1,2,", which
     * contains ",1," and ",2," but not ",3,".
     */
    public boolean isValueInRange(String limit) {
        return (limit + ',' + limit + ',').indexOf(',' + getValue() + ',') != -1;
    }
    
}
