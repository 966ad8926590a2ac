package beldetia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the encrypted resources of the toolkit (the built-in logP training set). Those
 * resources and their decoding are not part of this build: every call fails with an
 * {@link IOException}, which the callers handle as a missing resource (training then goes on
 * with the user's own data only).
 */
public class DesEncrypter {

    /**
     * Holds static methods only; no instances.
     */
    private DesEncrypter() {
    }

    /**
     * Opens an encrypted resource.
     * @param in the encrypted stream, null if the resource is missing
     * @param key the key of the resource
     * @return never returns normally
     * @throws IOException always: the resource is missing, or encrypted resources can't be read
     *         in this build
     */
    public static InputStream decrypt(InputStream in, String key) throws IOException {
        if (in == null) {
            throw new IOException("The encrypted resource is missing.");
        }
        // The stream is closed before failing, so the caller need not close it.
        in.close();
        throw new IOException("Encrypted resources can't be read in this build.");
    }
}
