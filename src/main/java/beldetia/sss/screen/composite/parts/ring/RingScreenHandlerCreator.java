/*
 * Supplies the ring-count screen: each construction call yields a fresh RingScreenHandler.
 */
package beldetia.sss.screen.composite.parts.ring;

import beldetia.sss.screen.handler.AfterEnumSHCreator;
import beldetia.sss.screen.handler.ScreenHandler;

/**
 * Creates a ScreenHandler for retrieving ring counts.
 */
public class RingScreenHandlerCreator implements AfterEnumSHCreator {

    @Override
    public ScreenHandler constructScreenHandler() {
        return new RingScreenHandler();
    }

}
