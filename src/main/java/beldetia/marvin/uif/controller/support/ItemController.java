package beldetia.marvin.uif.controller.support;

/**
 * Controls the component made for one item.
 */
public interface ItemController {

    /**
     * Tells whether the component must be made again each time its menu opens.
     *
     * @return {@code true} for dynamic items
     */
    boolean isDynamic();

    /**
     * Releases the component and its bindings.
     */
    void dispose();
}
