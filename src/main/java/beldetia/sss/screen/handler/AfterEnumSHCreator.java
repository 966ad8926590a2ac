package beldetia.sss.screen.handler;

/**
 * Interface for classes encapsulating ScreenHandler creation for AfterEnumSearch.
 * 
 */
public interface AfterEnumSHCreator extends ScreenHandlerCreator {

}
