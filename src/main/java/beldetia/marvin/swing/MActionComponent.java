package beldetia.marvin.swing;

/**
 * A component (menu item, button) made for an action. When its window goes
 * away, it is detached from the action so that the action does not keep it.
 */
public interface MActionComponent {
    /**
     * Detaches the component from its action.
     */
    void removeFromAction();
}
