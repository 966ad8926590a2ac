/*
 * Checks how registries are copied and managed. A registry exported as XML or as serialized data
 * is imported back under a fresh id, with its items, separators, parent links and tool bar
 * settings intact. A DOCTYPE naming a DTD that does not exist does not block import. Resetting
 * restores a registry from its stored defaults, and removing the active registry leaves none
 * active.
 */
package beldetia.marvin.uif.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DefaultToolbarGroup;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Separator;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Export and import of registries, and the reset and remove rules.
 */
public class ModuleConfigurationTest {

    /**
     * File menu of open, separator and save, plus a hidden "tools" bar with icon and text buttons;
     * each piece is checked after the round trip.
     */
    private static DefaultGUIRegistry registry() {
        DefaultGUIRegistry registry = new DefaultGUIRegistry("default", "Default");
        DefaultItemGroup file = new DefaultItemGroup("file", new DisplayProperties("&File"));
        file.add(new DefaultItem("open"));
        file.add(Separator.createSeparatorFor(file));
        file.add(new DefaultItem("save"));
        registry.getMenuBar().add(file);
        DefaultToolbarGroup tools = new DefaultToolbarGroup("tools", "Tools");
        tools.setButtonStyle(DefaultToolbarGroup.ICON_AND_TEXT);
        tools.add(new DefaultItem("open"));
        tools.setVisible(false);
        registry.addToolBar(tools);
        return registry;
    }

    @Test
    public void exportedRegistryIsImportedUnderANewID() throws Exception {
        // false exports XML and true exports serialized data; each is imported with the same flag.
        for (boolean serialized : new boolean[] {false, true}) {
            ModuleConfiguration conf = new ModuleConfiguration();
            conf.addRegistry(registry(), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            conf.exportConfiguration(out, "default", serialized);
            String id = conf.importConfiguration(new ByteArrayInputStream(out.toByteArray()), serialized);

            // "default" is already taken, so the import gets the generated id "custom-1"; each
            // loop iteration uses a new configuration, so both get the same id.
            assertEquals("custom-1", id);
            GUIRegistry copy = conf.getRegistry(id);
            ItemGroup file = (ItemGroup) copy.getMenuBar().getItem(0);
            assertEquals("&File", file.getDisplayProperties().getDisplayName());
            assertEquals(3, file.getItemCount());
            assertTrue(file.getItem(1).isSeparator());
            assertEquals("save", file.getItem(2).getID());
            // The copy's items point back at their own imported group, not at the original one.
            assertEquals(file, file.getItem(2).getParent());
            assertEquals(DefaultToolbarGroup.ICON_AND_TEXT, copy.getToolBar("tools").getButtonStyle());
            assertFalse(copy.getToolBar("tools").isVisible());
        }
        // A document whose root is not a registry is rejected with null.
        assertNull(new ModuleConfiguration().importConfiguration(
                new ByteArrayInputStream("<other/>".getBytes("UTF-8")), false));
    }

    @Test
    public void registryNamingAnAbsentDTDIsImportedWithoutFetchingIt() throws Exception {
        // The DTD's file URL points nowhere, yet the import must still succeed under the
        // registry's own id "mine".
        String xml = "<!DOCTYPE registry SYSTEM \"file:///nonexistent/registry.dtd\">"
                + "<registry id='mine' name='Mine'><menubar id='menubar'/></registry>";
        assertEquals("mine", new ModuleConfiguration().importConfiguration(
                new ByteArrayInputStream(xml.getBytes("UTF-8")), false));
    }

    @Test
    public void defaultsAreResetAndRemovingTheActiveLeavesNone() {
        ModuleConfiguration conf = new ModuleConfiguration();
        conf.addRegistry(registry(), true);
        // A clone renamed to "mine" and added as inactive, so "default" stays active.
        GUIRegistry copy = conf.getRegistry("default").clone();
        copy.setID("mine");
        conf.addRegistry(copy, false);
        assertEquals("default", conf.getActive());

        conf.getRegistry("default").getMenuBar().remove(conf.getRegistry("default").getMenuBar().getItem(0));
        // Reset restores the removed File menu from the stored defaults.
        conf.resetRegistry("default");
        assertEquals(1, conf.getRegistry("default").getMenuBar().getItemCount());
        // The clone added later has no stored defaults to reset to.
        assertNull(conf.getRegistryDefaults("mine"));

        conf.setActive("mine");
        conf.removeRegistry("mine");
        // Removing the active registry does not fall back to "default"; nothing is active.
        assertNull(conf.getActive());
        assertNull(conf.getActiveRegistry());
    }
}
