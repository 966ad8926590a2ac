/*
 * Factory hook that returns a new MixedStatScreenHandler on each call.
 */
package beldetia.sss.screen.composite.parts.mixedstat;

import beldetia.sss.screen.handler.AfterEnumSHCreator;
import beldetia.sss.screen.handler.ScreenHandler;

public class MixedStatScreenCreator implements AfterEnumSHCreator {

    @Override
    public ScreenHandler constructScreenHandler() {
        return new MixedStatScreenHandler();
    }
}
