/*
 * Hands out the fake byte and object handlers, building a new one on each call. Neither fake
 * handler keeps any state, so separate instances behave the same and let every pair through.
 */
package beldetia.sss.screen.handler.fake;

import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.ScreenHandlerObjects;

/**
 * ScreenHandler that produces fake ScreenHandlerBytes and 
 * ScreenHandlerObjects.
 * 
 */
public class FakeScreenHandler implements ScreenHandler {

	@Override
	public ScreenHandlerBytes getBytesHandler() {
		return new FakeSHBytes();
	}

	@Override
	public ScreenHandlerObjects getObjectsHandler() {
		return new FakeSHObjects();
	}

}
