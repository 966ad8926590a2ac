/*
 * Builds a GUI module from two XML files written to a temporary folder: a menu registry whose
 * Tools group lists a single action and a group action, and an action file naming CountAction by
 * class. The test checks that the action stays a stub until used. It then checks that clicking the
 * menu item creates and runs the real action, and that the group action runs its member as well.
 */
package beldetia.marvin.uif.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.marvin.uif.module.GUIModule;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A window's GUI read from XML: actions are created from their class names
 * only when first used, and the menu bar runs them.
 */
public class DefaultConfigurationProviderTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An action named by class in the action resource. */
    public static class CountAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        /**
         * Static, so the count is shared by every instance the framework creates from the class
         * name.
         */
        static int count;

        public CountAction() {
            super("Count");
        }

        public void actionPerformed(ActionEvent e) {
            ++count;
        }
    }

    /**
     * Writes UTF-8 text to a new file in the temporary folder and returns its path for the
     * provider.
     */
    private String write(String name, String text) throws Exception {
        File f = folder.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void actionsAreCreatedOnFirstUseAndRunFromTheMenu() throws Exception {
        // In XML "&amp;Tools" is the label "&Tools", so the menu shows "Tools" with T as its
        // mnemonic.
        String menus = write("menus.xml", "<registry id='default' name='Default'>"
                + "<menubar id='menubar'><group id='tools' name='&amp;Tools'>"
                + "<item id='count'/><item id='group'/></group></menubar></registry>");
        // The group action lists "count" as its member, so running the group runs CountAction
        // again.
        String actions = write("actions.xml", "<actions><category id='edit' name='Edit'/>"
                + "<action id='count' category='edit' class='" + CountAction.class.getName() + "'/>"
                + "<group id='group' category='edit' members='count'/></actions>");
        GUIModule module = new GUIModule();
        module.setConfiguration(new DefaultConfigurationProvider()
                .getConfiguration(getClass(), menus, actions));
        ActionManager manager = (ActionManager) module.getActions();
        // Until something uses it, the manager holds only a stub for "count".
        assertTrue(manager.getActionOrStub("count") instanceof ActionStub);

        JMenu menu = module.getMenuBar().getMenu(0);
        // The pop-up is fetched and the menu selected before its items are read, as opening the
        // menu would.
        menu.getPopupMenu();
        menu.setSelected(true);
        assertEquals("Tools", menu.getText());
        JMenuItem item = (JMenuItem) menu.getMenuComponent(0);
        assertEquals("Count", item.getText());
        // The click creates the real CountAction from its class name and runs it, so the count
        // becomes 1.
        item.doClick(0);
        assertEquals(1, CountAction.count);
        assertTrue(manager.getAction("count") instanceof CountAction);
        // Running the group action runs its member, which raises the count to 2.
        manager.getAction("group").actionPerformed(new ActionEvent(this, 0, "group"));
        assertEquals(2, CountAction.count);
    }
}
