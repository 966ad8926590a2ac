/*
 * A parameter item shown as a label next to an eight-column text field. It notifies the item's
 * listeners on every document change and keeps a saved text and a default: save() stores the field
 * text, reload() puts it back, and restoreDefault() writes the default into the field.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Item with text in a textbox
 */
public class TextItem extends ParameterItem {
        
        /**
         * Holds the display text passed in as value. The local JLabel in the constructor shadows
         * this field.
         */
        protected String label = null;
        
    protected JTextField textfield = null;
    protected String text = null;
    protected String defval = null;
    
    TextItem(String lab, String value, String tooltip, String text, String defvalue) {
            super(lab);
            label = value;
            this.tooltip = tooltip;
            this.text = text;
            this.defval = defvalue;
            
        JLabel label = new JLabel(value);
        label.setToolTipText(getTolTipText());
        // The field must exist before components is filled, since components[1] refers to it.
        setTextField(text);

        components = new Component[2];
        components[0] = label;
        components[1] = textfield;
        
    }
    
    
    protected void setTextField(String text) {
        if (text != null) {
            textfield = new JTextField(text,8);
        } else {
            textfield = new JTextField(8);
        }
        // Insert, remove and attribute changes all notify the listeners, so each edit of the text
        // is reported.
        textfield.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                notifyListeners();
            }
            public void insertUpdate(DocumentEvent e) {
                notifyListeners();
            }
            public void removeUpdate(DocumentEvent e) {
                notifyListeners();
            }
        });
    }

    
    public String getValue() {
        return textfield.getText();
    }
    
    public void save() {
        text = textfield.getText();
    }
    
    public void reload() {
        textfield.setText(text);
    }
    
    public void restoreDefault() {
        textfield.setText(defval);
    }
}
