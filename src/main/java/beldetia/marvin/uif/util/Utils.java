package beldetia.marvin.uif.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.UIManager;

/**
 * Small helpers shared by the UI framework.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Returns whether the current look and feel is the Mac OS X (Aqua) one.
     *
     * @return {@code true} under Aqua
     */
    public static boolean isLafAqua() {
        return "Aqua".equals(UIManager.getLookAndFeel().getID());
    }

    /**
     * Compares two objects, either of which may be {@code null}.
     *
     * @param o1 the first object
     * @param o2 the second object
     * @return {@code true} if both are {@code null} or they are equal
     */
    public static boolean equals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Returns a string of a bundle, or the default when there is no bundle or
     * no such key.
     *
     * @param bundle the bundle, may be {@code null}
     * @param key the key
     * @param defaultValue the default
     * @return the localized string or the default
     */
    public static String getString(ResourceBundle bundle, String key, String defaultValue) {
        if (bundle == null) {
            return defaultValue;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the prefix followed by the smallest positive number that gives
     * an ID not in the given collection, e.g. "custom-3" when "custom-1" and
     * "custom-2" are taken.
     *
     * @param prefix the prefix
     * @param existing the IDs in use
     * @return the new ID
     */
    public static String createUniqueID(String prefix, Collection<String> existing) {
        int i = 0;
        String id;
        do {
            id = prefix + (++i);
        } while (existing.contains(id));
        return id;
    }

    /**
     * Creates an empty insertion-ordered map.
     *
     * @param <K> the key type
     * @param <V> the value type
     * @return the new map
     */
    public static <K, V> Map<K, V> newLinkedHashMap() {
        return new LinkedHashMap<K, V>();
    }

    /**
     * Creates an empty hash map.
     *
     * @param <K> the key type
     * @param <V> the value type
     * @return the new map
     */
    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }

    /**
     * Creates an empty list.
     *
     * @param <E> the element type
     * @return the new list
     */
    public static <E> List<E> newList() {
        return new ArrayList<E>();
    }

    /**
     * Closes a stream, ignoring {@code null} and errors.
     *
     * @param c the stream
     */
    public static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing more can be done with a stream that fails to close
        }
    }

    /**
     * Opens a URL, a file path or a class path resource, in this order.
     *
     * @param location the location
     * @return the stream or {@code null} if nothing is found there
     */
    public static InputStream getInputStream(String location) {
        if (location == null) {
            return null;
        }
        try {
            return new URL(location).openStream();
        } catch (IOException e) {
            // not a URL or not reachable: try a file next
        }
        File f = new File(location);
        if (f.isFile()) {
            try {
                return new FileInputStream(f);
            } catch (IOException e) {
                return null;
            }
        }
        String resource = location.startsWith("/") ? location.substring(1) : location;
        return Utils.class.getClassLoader().getResourceAsStream(resource);
    }

    /**
     * A stream that reads the optional version header of a serialized
     * descriptor: the bytes "UIFV" followed by a big-endian int version. A
     * stream without the header is passed on unchanged and has version -1.
     */
    public static class VersionedInputStream extends FilterInputStream {

        private static final byte[] MAGIC = {'U', 'I', 'F', 'V'};

        private final int version;

        /**
         * Reads the header, if any, from a stream.
         *
         * @param in the stream
         * @throws IOException if reading fails
         */
        public VersionedInputStream(InputStream in) throws IOException {
            super(new PushbackInputStream(in, MAGIC.length + 4));
            PushbackInputStream pin = (PushbackInputStream) this.in;
            byte[] head = new byte[MAGIC.length + 4];
            int n = 0;
            while (n < head.length) {
                int r = pin.read(head, n, head.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            boolean versioned = n == head.length;
            for (int i = 0; versioned && i < MAGIC.length; ++i) {
                versioned = head[i] == MAGIC[i];
            }
            if (versioned) {
                version = ((head[4] & 0xff) << 24) | ((head[5] & 0xff) << 16)
                        | ((head[6] & 0xff) << 8) | (head[7] & 0xff);
            } else {
                version = -1;
                if (n > 0) {
                    pin.unread(head, 0, n);
                }
            }
        }

        /**
         * Returns the version of the header.
         *
         * @return the version, -1 if the stream has no header
         */
        public int getVersion() {
            return version;
        }
    }
}
