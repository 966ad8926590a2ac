package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes IDs for the menus and tool bars that users create.
 */
public final class IDHelper {

    private static final String CUSTOM_MENU_PREFIX = "custom-menu-";
    private static final String CUSTOM_TOOLBAR_PREFIX = "custom-toolbar-";

    private IDHelper() {
    }

    /**
     * Returns a menu ID that no item under the given root uses.
     *
     * @param root the root group, may be {@code null}
     * @return the new ID
     */
    public static String createUniqueCustomMenuID(ItemGroup root) {
        List<String> ids = new ArrayList<String>();
        // IDs are gathered at every depth, so a new menu ID clashes with no item in any submenu
        // either.
        collectIDs(root, ids);
        return Utils.createUniqueID(CUSTOM_MENU_PREFIX, ids);
    }

    /**
     * Returns a tool bar ID that the registry does not use.
     *
     * @param registry the registry
     * @return the new ID
     */
    public static String createUniqueCustomToolBarID(GUIRegistry registry) {
        // Only the tool bar IDs themselves are checked, not the IDs of the items inside them.
        return Utils.createUniqueID(CUSTOM_TOOLBAR_PREFIX,
                Arrays.asList(registry.getToolBarIDs()));
    }

    private static void collectIDs(ItemGroup group, List<String> ids) {
        // A null root adds nothing, so no ID is excluded.
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getItemCount(); ++i) {
            Item item = group.getItem(i);
            ids.add(item.getID());
            if (item instanceof ItemGroup) {
                collectIDs((ItemGroup) item, ids);
            }
        }
    }
}
