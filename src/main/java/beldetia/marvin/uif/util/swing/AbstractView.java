package beldetia.marvin.uif.util.swing;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Helper class for lazily creating view components.
 */
public abstract class AbstractView {

    private JComponent component;
    private ResourceBundle bundle;

    /**
     * Creates a new <code>AbstractView</code> instance.
     */
    protected AbstractView() {
    }

    /**
     * Returns the localized string corresponding to the specified text from
     * the bundle of this class. If there is no loaded bundle,
     * <code>null</code> is returned.
     *
     * @param text the text to localize.
     *
     * @return the corresponding localized text, or <code>null</code>.
     */
    protected final String getString(String text) {
	// When a bundle exists but the key is not in it, ResourceBundle.getString throws
	// MissingResourceException; null is returned only when there is no bundle.
	return getBundle() != null ? getBundle().getString(text) : null;
    }

    /**
     * Returns the view component. If the component does not exists it is
     * created by invoking buildComponent.
     *
     * @return the view component (lazily creates).
     */
    public JComponent getComponent() {
	if (this.component == null) {
	    // Built once and cached; every later call returns the same instance.
	    this.component = buildComponent();
	}
	return this.component;
    }

    /**
     * Returns the component on the view that should be focused first
     * when showing the view. If this method returns <code>null</code>
     * the view is not focused first.<br>
     * To keep initial focus on the view overwrite this method and
     * return component of type <code>javax.swing.JComponent</code> which should
     * have initial focus.
     * @return The component on the view that should be focused first
     * when showing the view. If this method returns <code>null</code>
     * the view is not focused first.
     */
    public JComponent getInitialFocusedComponent() {
        return null;
    }

    /**
     * Creates and returns the view component.
     *
     * @return the view component.
     */
    protected abstract JComponent buildComponent();
    
    private ResourceBundle getBundle() {
	if (this.bundle == null) {
	    try {
		// The bundle is looked up by the runtime subclass name, so each subclass needs its own
		// bundle.
		this.bundle = ResourceBundle.getBundle(getClass().getName());
	    } catch (MissingResourceException e) {
		// probably the class has no corresponding bundle
		// leave bundle null;
	    }
	}
	return this.bundle;
    }
}
