package beldetia.sss.screen.handler;

/**
 * Interface for classes encapsulating ScreenHandler creation.
 * 
 */
public interface ScreenHandlerCreator {

    /**
     * Constructs a screen handler.
     * @return the created {@link ScreenHandler ScreenHandler} instance
     */
    ScreenHandler constructScreenHandler();

}
