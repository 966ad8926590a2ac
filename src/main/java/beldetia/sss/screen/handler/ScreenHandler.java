package beldetia.sss.screen.handler;

/**
 * A screening method: it gives the handler of its descriptors as bytes and as objects.
 */
public interface ScreenHandler {

    /**
     * Gets the handler of the descriptors as byte arrays.
     * @return the handler
     */
    ScreenHandlerBytes getBytesHandler();

    /**
     * Gets the handler of the descriptors as storage objects.
     * @return the handler
     */
    ScreenHandlerObjects getObjectsHandler();
}
