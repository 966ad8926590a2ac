/*
 * Supplies a new FakeScreenHandler on each call, so that wherever an AfterEnumSHCreator is
 * expected, a screen that accepts everything can be plugged in.
 */
package beldetia.sss.screen.handler.fake;

import beldetia.sss.screen.handler.AfterEnumSHCreator;
import beldetia.sss.screen.handler.ScreenHandler;

/**
 * AfterEnumSHCreator that produces fake ScreenHandlers.
 *
 */
public class FakeScreenHandlerCreator implements AfterEnumSHCreator {

    @Override
    public ScreenHandler constructScreenHandler() {
        return new FakeScreenHandler();
    }

}
