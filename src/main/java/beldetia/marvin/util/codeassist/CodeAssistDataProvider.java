package beldetia.marvin.util.codeassist;

import java.util.Iterator;

/**
 * The items, keywords and categories the code assistant offers and highlights.
 */
public interface CodeAssistDataProvider {

    /** @return the items */
    Iterator<Completable> getItemIterator();

    /** @return the keywords (e.g. "and", "or") */
    Iterator<String> getKeywordIterator();

    /** @return the categories of the items */
    Iterator<String> getCategoryIterator();

    /** @param item an item to offer */
    void addItem(Completable item);

    /** @param keyword a keyword to highlight */
    void addKeyword(String keyword);

    /**
     * @param item the item to offer no more
     * @return whether it was offered
     */
    boolean removeItem(Completable item);

    /**
     * @param keyword the keyword to highlight no more
     * @return whether it was there
     */
    boolean removeKeyword(String keyword);
}
