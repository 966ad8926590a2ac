package beldetia.marvin.uif.action.support;

import java.awt.event.KeyEvent;

import javax.swing.Action;

/**
 * A label with its mnemonic. In the encoded form the mnemonic character is
 * marked by a preceding '&amp;', and "&amp;&amp;" stands for a plain '&amp;':
 * "Save &amp;As" is the name "Save As" with mnemonic 'A' at index 5.
 */
public final class LabelInfo {

    private final String name;
    private final int mnemonic;
    private final int mnemonicIndex;

    private LabelInfo(String name, int mnemonic, int mnemonicIndex) {
        this.name = name;
        this.mnemonic = mnemonic;
        this.mnemonicIndex = mnemonicIndex;
    }

    /**
     * Parses an encoded label.
     *
     * @param encoded the encoded label, may be {@code null}
     * @return the label info; its name is {@code null} for a {@code null} label
     */
    public static LabelInfo parse(String encoded) {
        if (encoded == null) {
            return new LabelInfo(null, 0, -1);
        }
        StringBuilder sb = new StringBuilder();
        int mnemonic = 0;
        int index = -1;
        for (int i = 0; i < encoded.length(); ++i) {
            char c = encoded.charAt(i);
            // A trailing '&' with nothing after it is kept as a plain character.
            if (c == '&' && i + 1 < encoded.length()) {
                char next = encoded.charAt(++i);
                // Only the first mark sets the mnemonic. Later marks are dropped but their
                // character is kept, and "&&" gives a plain '&'. For example, "A&&B &Cut" gives
                // the name "A&B Cut" with the mnemonic at index 4.
                if (next != '&' && index == -1) {
                    // The index counts characters of the decoded name, not of the encoded string.
                    index = sb.length();
                    mnemonic = KeyEvent.getExtendedKeyCodeForChar(next);
                }
                sb.append(next);
            } else {
                sb.append(c);
            }
        }
        return new LabelInfo(sb.toString(), mnemonic, index);
    }

    /**
     * Reads the name and mnemonic of an action.
     *
     * @param action the action
     * @return the label info
     */
    public static LabelInfo parse(Action action) {
        String name = (String) action.getValue(Action.NAME);
        Object m = action.getValue(Action.MNEMONIC_KEY);
        // A missing value or one that is not an Integer means no mnemonic (0) and no displayed
        // index (-1).
        int mnemonic = m instanceof Integer ? (Integer) m : 0;
        Object idx = action.getValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY);
        int index = idx instanceof Integer ? (Integer) idx : -1;
        // Without a displayed index, the first case-insensitive occurrence of the mnemonic
        // character is used. For example, "Save As" with KeyEvent.VK_A, which is 'A', gives index
        // 1.
        if (index == -1 && mnemonic != 0 && name != null) {
            index = name.toUpperCase().indexOf(Character.toUpperCase((char) mnemonic));
        }
        // An index past the end of the name is dropped.
        if (name == null || index >= name.length()) {
            index = -1;
        }
        return new LabelInfo(name, mnemonic, index);
    }

    /**
     * Sets the name and mnemonic of an action from an encoded label.
     *
     * @param action the action
     * @param encoded the encoded label
     */
    public static void configure(Action action, String encoded) {
        parse(encoded).configure(action);
    }

    /**
     * Sets the name and mnemonic of an action.
     *
     * @param action the action
     */
    public void configure(Action action) {
        action.putValue(Action.NAME, name);
        // A mnemonic of 0 and an index of -1 are written as null rather than as numbers.
        action.putValue(Action.MNEMONIC_KEY, mnemonic != 0 ? Integer.valueOf(mnemonic) : null);
        action.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY,
                mnemonicIndex >= 0 ? Integer.valueOf(mnemonicIndex) : null);
    }

    /**
     * Returns the name without mnemonic marks.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the mnemonic key code.
     *
     * @return the key code, 0 for none
     */
    public int getMnemonic() {
        return mnemonic;
    }

    /**
     * Returns the index of the mnemonic in the name.
     *
     * @return the index, -1 for none
     */
    public int getMnemonicIndex() {
        return mnemonicIndex;
    }

    /**
     * Returns the encoded label.
     *
     * @return the encoded label, {@code null} if there is no name
     */
    public String getEncodedString() {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); ++i) {
            // The mark goes before the character at the mnemonic index, and every '&' of the name
            // is doubled so that parse reads it back as a plain '&'. For example, "A&B" with no
            // mnemonic gives "A&&B".
            if (i == mnemonicIndex) {
                sb.append('&');
            }
            char c = name.charAt(i);
            sb.append(c);
            if (c == '&') {
                sb.append('&');
            }
        }
        return sb.toString();
    }
}
