package beldetia.marvin.uif.resource;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons by name from the class path and keeps them. A name is a class
 * path resource ("beldetia/marvin/gui/icons/save.png"; a leading '/' is
 * allowed) or a URL.
 */
public final class IconRepository {

    private static final Map<String, Icon> ICONS = new HashMap<String, Icon>();

    private IconRepository() {
    }

    /**
     * Returns the icon of a name, loading it on first use.
     *
     * @param name the resource name or URL
     * @return the icon or {@code null} if nothing is found under the name
     */
    public static synchronized Icon getIcon(String name) {
        if (name == null) {
            return null;
        }
        if (ICONS.containsKey(name)) {
            return ICONS.get(name);
        }
        URL url = find(name);
        Icon icon = url != null ? new ImageIcon(url) : null;
        ICONS.put(name, icon);
        return icon;
    }

    private static URL find(String name) {
        String resource = name.startsWith("/") ? name.substring(1) : name;
        URL url = IconRepository.class.getClassLoader().getResource(resource);
        if (url == null && name.indexOf(':') > 1) {
            try {
                url = new URL(name);
            } catch (java.net.MalformedURLException e) {
                url = null;
            }
        }
        return url;
    }
}
