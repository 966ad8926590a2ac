package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

/**
 * Helpers for {@link ActionProperties}.
 */
public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * Sets the name and mnemonic of a face from an encoded label.
     *
     * @param properties the face
     * @param encoded the encoded label, see {@link LabelInfo}
     */
    public static void configure(ActionProperties properties, String encoded) {
        // A null label passes a null name, mnemonic 0 and index -1, so all three values are
        // written.
        LabelInfo info = LabelInfo.parse(encoded);
        properties.setName(info.getName());
        properties.setMnemonic(info.getMnemonic());
        properties.setDisplayedMnemonicIndex(info.getMnemonicIndex());
    }
}
