package beldetia.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finds the code base: the folder that the program's jar, or its class folder, lies in.
 */
public class FindCodeBase {

    private FindCodeBase() {
    }

    /**
     * @return the folder of the jar or class folder that holds this class
     */
    public static String getCodeBaseDir() {
        // This uses the class's own .class file, e.g. "/beldetia/util/FindCodeBase.class", so the
        // result is the jar or class folder that loaded this class.
        return getCodeBaseDir("/" + FindCodeBase.class.getName().replace('.', '/') + ".class");
    }

    /**
     * Returns the folder of the jar that holds a resource, or the class folder that holds it.
     * @param resource the absolute resource name, e.g. "/a/b/C.class"
     * @return a local path, or a URL string when the code is not local; null if the resource is
     *         not found
     */
    public static String getCodeBaseDir(String resource) {
        URL url = FindCodeBase.class.getResource(resource);
        if (url == null) {
            return null;
        }
        String s = url.toString();
        String dir;
        if (s.startsWith("jar:")) {
            // A jar URL has the form "jar:<jar URL>!/<entry>". Keep the jar URL and drop its file
            // name: "jar:file:/opt/lib/x.jar!/a/B.class" gives "file:/opt/lib".
            String jar = s.substring(4, s.indexOf("!/"));
            dir = jar.substring(0, jar.lastIndexOf('/'));
        } else {
            // Outside a jar the URL ends with the resource name, so cutting off its length leaves
            // the class folder without its trailing slash: "file:/x/classes/a/B.class" minus
            // "/a/B.class" is "file:/x/classes".
            dir = s.substring(0, s.length() - resource.length());
        }
        if (dir.startsWith("file:")) {
            try {
                // The trailing slash makes a folder URL, and going through the URI decodes escapes
                // such as %20 into a platform path.
                return new File(new URL(dir + "/").toURI()).getPath();
            } catch (MalformedURLException e) {
                // If the URL can't become a file, only "file:" is stripped and the rest stays
                // undecoded.
                return dir.substring(5);
            } catch (URISyntaxException e) {
                return dir.substring(5);
            }
        }
        return dir;
    }

    /**
     * @param s a path or URL string
     * @return true if the string is a URL with a protocol of more than one letter (so a Windows
     *         drive letter is not taken for one)
     */
    public static boolean isURL(String s) {
        if (s == null) {
            return false;
        }
        try {
            return new URL(s).getProtocol().length() > 1;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Finds a resource of the code base relative to a class, as Class.getResource does.
     * @param c the class
     * @param name the resource name; a leading "/" makes it absolute
     * @return the resource URL, or null if it is not found
     */
    public static java.net.URL getResource(Class<?> c, String name) {
        return c.getResource(name);
    }
}
