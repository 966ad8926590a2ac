package beldetia.sss.screen.handler;

/**
 * A screening descriptor that can be stored as bytes.
 */
public interface ScreenStorage {

    /**
     * Gets the number of bytes of the stored form.
     * @return the size
     */
    int getRawDataSize();

    /**
     * Gets the stored form.
     * @return the bytes
     */
    byte[] toRawData();
}
