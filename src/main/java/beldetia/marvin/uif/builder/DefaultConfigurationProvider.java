/*
 * Builds a module configuration from two XML resources found next to a class. The menu resource is
 * read by RegistryXML into a registry, and the action resource is parsed with DOM into an
 * ActionSet; both are wrapped in a SimpleModuleConfiguration with the registry as the active
 * default. Missing resources, a wrong root element, parser errors and IO errors all surface as
 * ConfigurationException.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ConfigurationProvider;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.RegistryXML;
import beldetia.marvin.uif.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads configurations from XML resources next to a class: the menus and tool
 * bars in the format of {@link RegistryXML}, the actions as
 * <pre>
 * &lt;actions bundle="beldetia.marvin.sketch.swing.Actions"&gt;
 *   &lt;category id="file" name="File"/&gt;
 *   &lt;action id="open" category="file" class="my.OpenAction"/&gt;
 *   &lt;group id="tools" category="edit" members="select lasso"/&gt;
 * &lt;/actions&gt;
 * </pre>
 */
public class DefaultConfigurationProvider extends ConfigurationProvider {

    /** {@inheritDoc} */
    @Override
    public ModuleConfiguration getConfiguration(Class<?> clazz, String menuResource,
            String actionResource) throws ConfigurationException {
        // Arguments run left to right, so a bad menu resource throws before the action resource is
        // opened.
        return new SimpleModuleConfiguration(getRegistry(clazz, menuResource),
                readActions(open(clazz, actionResource), actionResource));
    }

    /** {@inheritDoc} */
    @Override
    public GUIRegistry getRegistry(Class<?> clazz, String menuResource)
            throws ConfigurationException {
        InputStream in = open(clazz, menuResource);
        try {
            GUIRegistry registry = RegistryXML.read(in);
            // A null result from RegistryXML is treated as a malformed resource, not as an empty
            // registry.
            if (registry == null) {
                throw new ConfigurationException("Invalid resource: " + menuResource);
            }
            return registry;
        } catch (IOException e) {
            throw new ConfigurationException(e);
        } finally {
            // Runs on success and on every exception, so the stream is closed on each path.
            Utils.close(in);
        }
    }

    private static InputStream open(Class<?> clazz, String resource)
            throws ConfigurationException {
        // A name without a leading '/' resolves against the class's package; the Utils lookup is
        // tried only when that finds nothing.
        InputStream in = clazz.getResourceAsStream(resource);
        if (in == null) {
            in = Utils.getInputStream(resource);
        }
        if (in == null) {
            throw new ConfigurationException("Missing resource: " + resource);
        }
        return in;
    }

    private static ActionSet readActions(InputStream in, String resource)
            throws ConfigurationException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(in).getDocumentElement();
            if (!"actions".equals(root.getTagName())) {
                throw new ConfigurationException("Invalid resource: " + resource);
            }
            ActionSet set = new ActionSet();
            if (root.hasAttribute("bundle")) {
                set.setBundleName(root.getAttribute("bundle"));
            }
            // Only direct children of the root are read, so nested elements are not visited.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                // Text, whitespace and comment nodes between elements are skipped.
                if (!(n instanceof Element)) {
                    continue;
                }
                Element e = (Element) n;
                String id = e.getAttribute("id");
                // An absent category becomes null, which ActionSet accepts for actions and groups.
                String category = e.hasAttribute("category") ? e.getAttribute("category") : null;
                // Elements with any other tag name are ignored.
                if ("category".equals(e.getTagName())) {
                    set.addCategory(id, e.getAttribute("name"));
                } else if ("action".equals(e.getTagName())) {
                    set.addAction(id, category, e.getAttribute("class"));
                } else if ("group".equals(e.getTagName())) {
                    // Trimming first keeps a leading space from yielding an empty ID: " select
                    // lasso" gives {"select", "lasso"}.
                    set.addGroup(id, category, e.getAttribute("members").trim().split("\\s+"));
                }
            }
            return set;
        } catch (ParserConfigurationException e) {
            throw new ConfigurationException(e);
        } catch (SAXException e) {
            // Only parse errors carry the resource name; the other causes are wrapped as they are.
            throw new ConfigurationException("Invalid resource: " + resource, e);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        } finally {
            Utils.close(in);
        }
    }
}
