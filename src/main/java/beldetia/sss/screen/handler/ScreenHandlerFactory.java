package beldetia.sss.screen.handler;

/**
 * Interface for ScreenHandler factories.
 * 
 */
public interface ScreenHandlerFactory {

	/**
	 * Creates a screen handler from a descriptor string.
	 * 
	 * @param descriptor the descriptor string
	 * @return the generated {@link ScreenHandler}
	 */
	ScreenHandler constructScreenHandler(String descriptor)
			throws IllegalArgumentException;
	
	/**
	 * Returns the type specifier string of this screen implementation.
	 *  
	 * @return the descriptor type specifier string
	 */
	String getDescriptorType();
}
