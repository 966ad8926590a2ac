/*
 * Entry point that links the byte and object screening paths. Each getter call returns a new
 * handler instance, not a cached one.
 */
package beldetia.sss.screen.composite.parts.maccs;

import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.ScreenHandlerObjects;

public class MaccsScreenHandler implements ScreenHandler {
    @Override
    public ScreenHandlerBytes getBytesHandler() {
        return new MaccsSHBytes();
    }

    @Override
    public ScreenHandlerObjects getObjectsHandler() {
        return new MaccsSHObjects();
    }
}
