/*
 * Holds one descriptor array without copying it. Both toRawData and the package-visible byteRepr
 * expose that same array.
 */
package beldetia.sss.screen.composite.parts.mixedstat;

import beldetia.sss.screen.handler.ScreenStorage;

public class MixedStatScreenStorage implements ScreenStorage {

    byte[] byteRepr;

    public MixedStatScreenStorage(byte[] descriptor) {
        byteRepr = descriptor;
    }

    @Override
    public int getRawDataSize() {
        return byteRepr.length;
    }

    @Override
    public byte[] toRawData() {
        return byteRepr;
    }
}
