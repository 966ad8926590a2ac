/*
 * Supplies a new SimpleFpHandler each time the framework asks for a screen handler.
 */
package beldetia.sss.screen.composite.parts.simplefp;

import beldetia.sss.screen.handler.AfterEnumSHCreator;

public class SimpleFpHandlerCreator implements AfterEnumSHCreator {

	@Override
	public SimpleFpHandler constructScreenHandler() {
		return new SimpleFpHandler();
	}

}
