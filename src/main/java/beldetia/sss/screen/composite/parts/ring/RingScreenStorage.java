/*
 * Holds a ring descriptor's raw bytes by reference; the size and raw data come straight from that
 * array, which is returned uncopied.
 */
package beldetia.sss.screen.composite.parts.ring;

import beldetia.sss.screen.handler.ScreenStorage;

public class RingScreenStorage implements ScreenStorage {
    
    byte[] byteRepr;
    
    public RingScreenStorage(byte[] descriptor) {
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
