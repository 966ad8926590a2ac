/*
 * Entry point for the mixed-statistics screen. Each getter constructs a fresh handler, so the byte
 * and object handlers share no instance.
 */
package beldetia.sss.screen.composite.parts.mixedstat;

import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.ScreenHandlerObjects;

public class MixedStatScreenHandler implements ScreenHandler {

    @Override
    public ScreenHandlerBytes getBytesHandler() {
        return new MixedStatSHBytes();
    }

    @Override
    public ScreenHandlerObjects getObjectsHandler() {
        return new MixedStatSHObjects();
    }
}
