package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;

/**
 * Gives the display properties an item shows.
 */
public interface PropertiesProvider {

    /**
     * Returns the display properties of an item, merged with those of its action.
     *
     * @param item the item
     * @return the display properties
     */
    DisplayProperties getProperties(Item item);
}
