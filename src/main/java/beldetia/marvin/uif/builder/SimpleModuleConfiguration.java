package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ModuleConfiguration;

/**
 * A configuration of one default registry and the actions it uses.
 */
public class SimpleModuleConfiguration extends ModuleConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a configuration whose registry is the active default one.
     *
     * @param registry the registry
     * @param actions the action definitions
     */
    public SimpleModuleConfiguration(GUIRegistry registry, ActionSet actions) {
        // The flag true makes the registry the active default one.
        setActionSet(actions);
        addRegistry(registry, true);
    }
}
