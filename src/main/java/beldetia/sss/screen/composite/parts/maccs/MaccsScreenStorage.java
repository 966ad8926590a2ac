/*
 * Empty screen storage whose raw data has size 0 and is a zero-length array.
 */
package beldetia.sss.screen.composite.parts.maccs;

import beldetia.sss.screen.handler.ScreenStorage;

public class MaccsScreenStorage implements ScreenStorage {
    @Override
    public int getRawDataSize() {
        return 0;
    }

    @Override
    public byte[] toRawData() {
        return new byte[0];
    }
}
