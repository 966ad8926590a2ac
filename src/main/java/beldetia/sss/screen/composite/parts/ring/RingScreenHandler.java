/*
 * Bundles the ring-count screen's two handler forms, returning a new object-based handler and a
 * new byte-array handler on each call.
 */
package beldetia.sss.screen.composite.parts.ring;

import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.ScreenHandlerObjects;

public class RingScreenHandler implements ScreenHandler {

    @Override
    public ScreenHandlerObjects getObjectsHandler() {
        return new RingScreenHandlerObjects();
    }

    @Override
    public ScreenHandlerBytes getBytesHandler() {
        return new RingScreenHandlerBytes();
    }

}
