package beldetia.marvin.view.swing.modules;

/**
 * What the find dialog of a view looks for, so that the view can mark it in its texts.
 */
public interface FindInfo {
    /** @return the word sought, empty if none */
    String getWord();

    /** @return whether the case of the letters must match */
    boolean getMatchCase();
}
