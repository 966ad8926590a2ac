package beldetia.marvin.uif.controller.impl.binding;

/**
 * Keeps a component in step with the action or model it was made for.
 */
public interface Binding {

    /**
     * Applies a new configuration context.
     *
     * @param context the context
     */
    void setContext(ConfigurationContext context);

    /**
     * Stops the binding and drops its references.
     */
    void release();
}
