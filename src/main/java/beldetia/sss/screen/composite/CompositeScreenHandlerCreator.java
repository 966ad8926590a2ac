/*
 * Supplies a new CompositeScreenHandler each time constructScreenHandler is called.
 */
package beldetia.sss.screen.composite;

import beldetia.sss.screen.handler.AfterEnumSHCreator;

public class CompositeScreenHandlerCreator implements AfterEnumSHCreator {

    @Override
    public CompositeScreenHandler constructScreenHandler() {
        return new CompositeScreenHandler();
    }
}
