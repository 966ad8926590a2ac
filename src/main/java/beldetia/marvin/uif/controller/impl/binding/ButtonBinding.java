/*
 * Keeps a Swing button in step with an action, a face of action properties and optional display
 * properties. It listens to all three sources. Most changes rebuild a merged property set and hand
 * it, with a configuration context, to a configurer. Enablement, visibility and the action command
 * are copied straight from the action instead. Name patterns may contain ${key} tokens filled from
 * the action's values. Until a context is set, configuration and enablement are skipped. Release
 * detaches the listeners and drops the references, after which action events are ignored.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.action.support.PropertiesUtil;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

class ButtonBinding implements Binding {
    private AbstractButton button;
    private Configurer configurer;
    private Action action;

    private DisplayProperties displayProperties;
    private ActionProperties face;
    private PropertyChangeListener actionPropertyChangeHandler;
    private PropertyChangeListener displayPropertyHandler;
    private ConfigurationContext context;
    private FaceHandler faceHandler;

    public ButtonBinding(AbstractButton button, Action action,
            ActionProperties face, DisplayProperties displayProperties,
            Configurer configurer) {
        // A null context means the button is not configured or enabled here until setContext
        // supplies one.
        this(button, action,face, displayProperties,configurer, null);
    }

    public ButtonBinding(AbstractButton button, Action action,ActionProperties face,
            DisplayProperties displayProperties, Configurer configurer,
            ConfigurationContext context) {
        super();

        this.button = button;
        this.action = action;
        this.configurer = configurer;
        this.context = context;
        this.face = face;
        this.displayProperties = displayProperties;

        init();
    }

    private void init() {
        // Order matters: enablement reads context, so with a null context it waits for
        // setContext; listeners are registered before the first configuration.
        updateEnablement();
        updateVisibility();
        setActionCommand();
        initListeners();
        registerListeners();
        reconfigureButton();
    }

    /**
     * Values are layered: the object starts from the face, then the decoded name pattern, then the
     * display icon, display name and help ID, with later steps overriding earlier ones.
     */
    private ActionProperties createProperties() {
        DefaultActionProperties m = new DefaultActionProperties(face);

        // If the pattern cannot be decoded, because a key has no value or a brace is unclosed, the
        // pattern is skipped and the face's values stay.
        if (m.getNamePattern()!=null && decodeString(m.getNamePattern()) != null) {
            PropertiesUtil.configure(m, decodeString(m.getNamePattern()));
        }

        if (displayProperties != null) {
            if (displayProperties.getIcon() != null) {
                m.setSmallIcon(displayProperties.getIcon());
            }

            if (displayProperties.getDisplayName() != null) {
                PropertiesUtil.configure(m, displayProperties.getDisplayName());
            }

            if (displayProperties.getHelpID() != null) {
                m.setHelpID(displayProperties.getHelpID());
            }
        }

        return m;
    }

    /**
     * Replaces ${key} tokens with the matching action values; returns null if
     * a value is missing or a brace is not closed.
     */
    private String decodeString(String str) {
        if (str == null || str.indexOf("${") == -1) {
            return str;
        }

        // Example: "Open ${file}" with action value file = "a.txt" gives "Open a.txt"; "\${x}"
        // gives "${x}" with the backslash dropped; "${x" returns null.
        StringBuffer sb = new StringBuffer();
        int index = str.indexOf("${");
        int lastEnd = 0;

        while (index != -1) {
            // A backslash before the token copies it literally and drops the backslash; scanning
            // resumes just after the "${".
            if (index > 0 && str.charAt(index - 1) == '\\') {
                /*
                 * If there is an escape character move the token to chunk
                 * without further modification.
                 */
                sb.append(str.substring(lastEnd, index - 1));
                sb.append("${");

                lastEnd = index + 2;
            } else {
                int endIndex = str.indexOf("}", index);

                if (endIndex == -1) {
                    System.out.println("Closing brace not found in " + str);

                    return null;
                }

                sb.append(str.substring(lastEnd, index));
                String key = str.substring(index + 2, endIndex);

                // Keys are looked up on the action itself, and the value's toString is inserted.
                Object value = this.action.getValue(key);

                if (value == null) {
                    return null;
                }

                sb.append(value.toString());

                lastEnd = endIndex + 1;
            }

            // The search resumes after the consumed text, so inserted values are never rescanned
            // for tokens.
            index = str.indexOf("${", lastEnd);
        }

        sb.append(str.substring(lastEnd));

        return sb.toString();
    }

    private String getActionCommand() {
        return (String) action.getValue(Action.ACTION_COMMAND_KEY);
    }

    private boolean isEnabeld() {
        return action.isEnabled();
    }

    private void initListeners() {
        actionPropertyChangeHandler = new ActionHandler(this, action);
        faceHandler = new FaceHandler(this, face);
        
        if (displayProperties != null) {
            displayPropertyHandler = new DisplayPropertiesHandler(this,
                    displayProperties);
        }
    }

    private void registerListeners() {
        action.addPropertyChangeListener(actionPropertyChangeHandler);
        face.addPropertyChangeListener(faceHandler);
        
        if (displayProperties != null)
            displayProperties.addPropertyChangeListener(displayPropertyHandler);
        // The action receives the button's clicks as an action listener.
        button.addActionListener(action);
    }

    private void removeListeners() {
        action.removePropertyChangeListener(actionPropertyChangeHandler);
        face.removePropertyChangeListener(faceHandler);
        if (displayProperties != null)
            displayProperties.removePropertyChangeListener(displayPropertyHandler);
        button.removeActionListener(action);
    }

    protected final boolean isDisposed() {
        // Release nulls the button, so a null button is the disposed marker.
        return button == null;
    }

    protected final AbstractButton getButton() {
        return button;
    }

    protected final Action getAction() {
        return action;
    }

    /**
     * Sets the configuration context of this binding and reconfigures the
     * button if it changed.
     * 
     * @param context the new context, must not be null
     */
    public final void setContext(ConfigurationContext context) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        ConfigurationContext previousContext = this.context;
        this.context = context;
        // Setting an equal context again does no work; only a changed context reconfigures the
        // button and recomputes enablement.
        if (!context.equals(previousContext)) {
            reconfigureButton();
            updateEnablement();
        }
    }

    /**
     * Frees resources used by the binding.
     */
    public void release() {
        // Listeners are removed first, because removeListeners needs the references that are
        // nulled afterwards.
        removeListeners();
        displayProperties = null;
        displayPropertyHandler = null;
        face =null;
        faceHandler=null;
        action = null;
        actionPropertyChangeHandler = null;
        button = null;
    }

    protected void reconfigureButton() {
        // Without a context the configurer is never called.
        if (context != null) {
            configurer.configure(button, createProperties(), context);
        }
    }

    /**
     * Action related property change event has been detected.
     */
    protected void actionPropertyChanged(PropertyChangeEvent event) {

        // Enablement, action command and visibility each have a narrow update; any other property
        // name causes a full reconfigure.
        if ("enabled".equals(event.getPropertyName())) {
            updateEnablement();
        } else if (Action.ACTION_COMMAND_KEY.equals(event
                .getPropertyName())) {
            setActionCommand();
        } else if ("Visible".equals(event
                .getPropertyName())) {
            updateVisibility();
        } else {
            reconfigureButton();
        }
    }

    /**
     * Re-registers the listeners that removeNotify dropped, then reconfigures to pick up changes
     * missed while detached.
     */
    protected void addNotify() {
        registerListeners();
        reconfigureButton();
    }

    protected void removeNotify() {
        removeListeners();
    }

    protected void faceChanged() {
        reconfigureButton();
    }

    /**
     * Sets button's action command.
     */
    private void setActionCommand() {
        button.setActionCommand(getActionCommand());
    }

    /**
     * Updates button's enablement.
     */
    private void updateEnablement() {
        if (context != null) {
            // The button is enabled only when both the action and the context are enabled.
            button.setEnabled(isEnabeld() && context.isEnabled());
        }
    }

    /**
     * Updates button's visibility property.
     */
    private void updateVisibility() {
        Boolean visible = (Boolean) action
                .getValue("Visible");

        // Without a "Visible" value on the action, the button's visibility is left as it is.
        if (visible != null) {
            button.setVisible(visible);
        }
    }

    private void displayPropertyChanged(PropertyChangeEvent event) {
        reconfigureButton();
    }

    static class DisplayPropertiesHandler extends WeakPropertyChangeListener {
        private static final long serialVersionUID = 376245920711576285L;

        public DisplayPropertiesHandler(final Object binding,
                final Object source) {
            super(binding, source);
        }

        protected void propertyChanged(final Object binding,
                final Object source,final PropertyChangeEvent event) {
            ((ButtonBinding) binding).displayPropertyChanged(event);
        }
    }
    
    static class FaceHandler extends WeakPropertyChangeListener{

        private static final long serialVersionUID = 1L;

        public FaceHandler(final ButtonBinding binding,final ActionProperties properties){
            super(binding, properties);
        }

        protected void propertyChanged(final Object binding, final Object properties,final PropertyChangeEvent event) {
            ((ButtonBinding)binding).faceChanged();
        }
        
    }

    static class ActionHandler extends ActionPropertyChangeListener {

        private static final long serialVersionUID = 5145742076948669839L;

        public ActionHandler(Object binding, Action action) {
            super(binding, action);
        }

        protected void actionPropertyChanged(Object binding, Action action,
                PropertyChangeEvent event) {
            // A weakly held handler may still receive events after release, so those events are
            // dropped.
            if (!((ButtonBinding) binding).isDisposed()) {
                ((ButtonBinding) binding).actionPropertyChanged(event);
            }
        }
    }
}
