package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;

/**
 * Reads the categories of a registry and the actions in each.
 */
class CategoryHelper {

    private final ActionRegistry registry;

    /**
     * Creates a helper.
     *
     * @param registry the registry
     */
    CategoryHelper(ActionRegistry registry) {
        this.registry = registry;
    }

    /**
     * Returns the categories in registration order.
     *
     * @return the categories
     */
    List getCategories() {
        List<Category> result = new ArrayList<Category>();
        for (String id : registry.getCategoryIDs()) {
            Category c = registry.getCategory(id);
            // Category IDs with no registered category are skipped.
            if (c != null) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Returns the IDs of the actions of a category, sorted by action name.
     *
     * @param category the category
     * @return the action IDs
     */
    List getActionIDs(Category category) {
        List<String> result = new ArrayList<String>();
        for (String id : registry.getActionIDs()) {
            // Keeps only the actions of this category. The contains check drops an ID that the
            // registry lists twice.
            if (category.getID().equals(registry.getActionCategoryID(id)) && !result.contains(id)) {
                result.add(id);
            }
        }
        // A Collator orders names by the rules of the default locale rather than by char code, so
        // case and accents do not split the order.
        final Collator collator = Collator.getInstance();
        Collections.sort(result, new Comparator<String>() {
            public int compare(String a, String b) {
                return collator.compare(nameOf(a), nameOf(b));
            }
        });
        return result;
    }

    private String nameOf(String id) {
        Action a = registry.getAction(id);
        Object name = a != null ? a.getValue(Action.NAME) : null;
        // An action with no name, or an ID with no action, is sorted by its ID.
        return name != null ? name.toString() : id;
    }

    /**
     * Returns the actions of the given IDs, in the same order.
     *
     * @param ids the action IDs
     * @return the actions
     */
    List convertIDsToActons(List ids) {
        List<Action> result = new ArrayList<Action>();
        for (Object id : ids) {
            result.add(registry.getAction((String) id));
        }
        return result;
    }
}
