package beldetia.marvin.uif.action;

/**
 * The place a pop-up menu is opened for, e.g. the component under the mouse.
 * {@link PopupActionProvider}s make their pop-up actions for it.
 */
public interface Context {
}
