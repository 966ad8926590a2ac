package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action that makes its own instance for each pop-up context.
 */
public interface PopupActionProvider {

    /**
     * Creates the action used in a pop-up opened for the given context.
     *
     * @param context the context
     * @return the action, or {@code null} to hide the item
     */
    Action createLocalInstance(Context context);
}
