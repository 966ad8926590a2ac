/*
 * Checks how an encoded label is read: "&&" is a literal ampersand and "&" before a letter marks
 * the mnemonic. Encoding, configuring an action and parsing that action back must give the same
 * string.
 */
package beldetia.marvin.uif.action.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.event.KeyEvent;

import javax.swing.Action;

import org.junit.Test;

/**
 * Mnemonic marks in encoded labels.
 */
public class LabelInfoTest {

    @Test
    public void mnemonicAndEscapedAmpersandSurviveARoundTrip() {
        LabelInfo info = LabelInfo.parse("Save && Close &As");
        assertEquals("Save & Close As", info.getName());
        assertEquals(KeyEvent.VK_A, info.getMnemonic());
        // In the decoded "Save & Close As" the mnemonic A sits at index 13, which counts the
        // single decoded ampersand, not the two encoded ones.
        assertEquals(13, info.getMnemonicIndex());

        Action action = new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
            }
        };
        info.configure(action);
        // Writing the label onto the action and parsing the action again rebuilds the original
        // encoding, escape and mark included.
        assertEquals("Save && Close &As", LabelInfo.parse(action).getEncodedString());

        // A label with no mark reports index -1.
        assertEquals(-1, LabelInfo.parse("Plain").getMnemonicIndex());
        // A null label parses without error and encodes back to null.
        assertNull(LabelInfo.parse((String) null).getEncodedString());
    }
}
