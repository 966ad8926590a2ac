package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.resource.IconRepository;
import beldetia.marvin.uif.util.Utils;

import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Fills action faces from a resource bundle. The keys are the action ID, then
 * the context if any, then the property: "save.name=&amp;Save",
 * "save.toolbar.name=Save", "save.shortDescription", "save.icon",
 * "save.largeIcon", "save.accelerator" (as {@link KeyStroke#getKeyStroke(String)}
 * reads it), "save.helpID" and "save.pattern".
 */
public class BundleBasedConfigurer implements PropertiesConfigurer {

    private final ResourceBundle bundle;

    /**
     * Creates a configurer.
     *
     * @param bundle the bundle
     */
    public BundleBasedConfigurer(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** {@inheritDoc} */
    public void configure(String id, String context, ActionProperties face) {
        // A null context reads "save.name" and "toolbar" reads "save.toolbar.name". Context keys
        // do not fall back to the default keys here.
        String prefix = context == null ? id + "." : id + "." + context + ".";
        String name = get(prefix + "name");
        // Each property is set only when its key is found, so a missing key keeps the value the
        // face already holds.
        if (name != null) {
            // The name goes whole to PropertiesUtil rather than to setName.
            PropertiesUtil.configure(face, name);
        }
        String tip = get(prefix + "shortDescription");
        if (tip != null) {
            face.setShortDescription(tip);
        }
        Icon icon = getIcon(prefix + "icon");
        if (icon != null) {
            face.setSmallIcon(icon);
        }
        Icon largeIcon = getIcon(prefix + "largeIcon");
        if (largeIcon != null) {
            face.setLargeIcon(largeIcon);
        }
        String accelerator = get(prefix + "accelerator");
        if (accelerator != null) {
            // KeyStroke.getKeyStroke returns null for a string it cannot parse, which clears the
            // accelerator.
            face.setAccelerator(KeyStroke.getKeyStroke(accelerator));
        }
        String helpID = get(prefix + "helpID");
        if (helpID != null) {
            face.setHelpID(helpID);
        }
        String pattern = get(prefix + "pattern");
        if (pattern != null) {
            face.setNamePattern(pattern);
        }
    }

    private String get(String key) {
        // A null default lets every check above treat null as "key not given".
        return Utils.getString(bundle, key, null);
    }

    private Icon getIcon(String key) {
        String name = get(key);
        // An icon is looked up only when a name is given.
        return name != null ? IconRepository.getIcon(name) : null;
    }
}
