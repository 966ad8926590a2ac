package beldetia.marvin.swing;

/**
 * An action whose work is done by its listeners: performing it tells them, with its name as the
 * command (dialog buttons such as OK and Cancel).
 */
public class DelegatingAction extends MAction {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the action.
     * @param name the name, the command the listeners get
     * @param label the text shown
     */
    public DelegatingAction(String name, String label) {
        // doAction is not overridden, so performing the action only passes its name as the command
        // to the listeners.
        super(name, label);
    }
}
