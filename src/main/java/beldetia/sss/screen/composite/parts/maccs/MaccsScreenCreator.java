/*
 * Factory that hands out a new MaccsScreenHandler on each call.
 */
package beldetia.sss.screen.composite.parts.maccs;

import beldetia.sss.screen.handler.AfterEnumSHCreator;
import beldetia.sss.screen.handler.ScreenHandler;

public class MaccsScreenCreator implements AfterEnumSHCreator {
    @Override
    public ScreenHandler constructScreenHandler() {
        return new MaccsScreenHandler();
    }
}
