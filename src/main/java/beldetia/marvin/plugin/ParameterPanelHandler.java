package beldetia.marvin.plugin;

import java.awt.Component;
import java.util.Properties;

/**
 * The parameter panel of a calculator plugin, as the options pane and the
 * plugin factory use it: it shows the parameters, hands their values on,
 * verifies, stores and restores them.
 */
public interface ParameterPanelHandler {

    /**
     * @return the component that shows the parameters
     */
    Component getComponent();

    /**
     * Puts the values of the enabled parameters into the given properties
     * (which are cleared first).
     * @param params the properties to fill
     */
    void getParameters(Properties params);

    /**
     * Puts the values of all parameters, disabled ones too, into the given
     * properties, to be saved as the user's settings.
     * @param params the properties to fill
     */
    void getStoredParameters(Properties params);

    /** Sets every parameter back to its default value. */
    void restoreDefaultParameters();

    /** Sets every parameter back to its last saved value. */
    void reloadParameters();

    /** Saves the current values as the ones {@link #reloadParameters()} returns to. */
    void saveParameters();

    /**
     * @return true if the OK button of the options pane may be pressed
     */
    boolean isOkActionEnabled();

    /**
     * Checks the values and tells the user of the wrong ones.
     * @return true if every value is valid
     */
    boolean verifyParameters();
}
