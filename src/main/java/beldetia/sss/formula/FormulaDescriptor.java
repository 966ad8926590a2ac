package beldetia.sss.formula;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed formula: its dot-separated components.
 */
class FormulaDescriptor {

    private final List<FormulaComponent> components = new ArrayList<FormulaComponent>();

    /** @param fc a component added at the end */
    void addComponent(FormulaComponent fc) {
        components.add(fc);
    }

    /** @param i the index  @return the component */
    FormulaComponent getComponent(int i) {
        return components.get(i);
    }

    /** @return the number of components */
    int getComponentCount() {
        return components.size();
    }

    /** @return true if there is a component and each is valid */
    boolean isValid() {
        // A formula with no components is invalid, although none of its components fails.
        if (components.isEmpty()) {
            return false;
        }
        for (FormulaComponent c : components) {
            // One invalid component makes the whole formula invalid.
            if (!c.isValid()) {
                return false;
            }
        }
        return true;
    }
}
