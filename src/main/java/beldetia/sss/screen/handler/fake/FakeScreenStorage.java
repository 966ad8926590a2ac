package beldetia.sss.screen.handler.fake;

import beldetia.sss.screen.handler.ScreenStorage;

/**
 * Fake ScreenStorage object that stores a fixed byte array.
 * 
 */
public class FakeScreenStorage implements ScreenStorage {

	static final byte[] RAW_DATA = new byte[] { 1 };

	@Override
	public int getRawDataSize()	{
		return RAW_DATA.length;
	}

	@Override
	public byte[] toRawData() {
		// Returns the shared array itself, so callers must not modify it; the bytes handler hands
		// out clones instead.
		return RAW_DATA;
	}
	
}
