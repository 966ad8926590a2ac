/*
 * Gathers everything code assist can offer for the evaluator: the keywords and, or and not, one
 * item per evaluator function, one constant per symbol, and then the macros. For each function it
 * merges the general and context-specific examples and records non-empty categories in a static
 * set. Because that set is static, it is shared by every instance. The iterators returned for
 * items and keywords refuse remove(), so changes go through addItem, removeItem, addKeyword and
 * removeKeyword.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.CTFunctionData;
import beldetia.jep.Evaluator;
import beldetia.jep.UserParam;
import org.nfunk.jep.ParseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * An implementation of a <code>CodeAssistDataProvider</code>, that collects
 * every function and function-like item from the
 * <code>beldetia.jep.Evaluator</code> class.
 * 
 * 
 * 
 */
public class EvaluatorCodeAssistDataProvider implements CodeAssistDataProvider {
    /**
     * Assigned once in the constructor to a LinkedList, and macros are later appended to it
     * through a raw cast.
     */
    private final List<Completable> itemList;
    private final List<String> keywordList = new ArrayList<String>();
    /**
     * This set is static, so categories from every instance constructed so far accumulate here and
     * are never cleared.
     */
    private static final Set<String> categorySet = new HashSet<String>();
    /**
     * The helper is shared by all instances, and each constructor call rereads the macros through
     * it.
     */
    private static final CodeAssistMacrosHelper macrosHelper = new CodeAssistMacrosHelper();

    /**
     * {@inheritDoc}
     */
    public Iterator<Completable> getItemIterator() {
        // The wrapper blocks removal through the iterator. Changing the list while iterating still
        // makes the underlying iterator throw ConcurrentModificationException.
        final Iterator<Completable> itemIter = itemList.iterator();
        return new Iterator<Completable>() {
            public boolean hasNext() {
                return itemIter.hasNext();
            }

            public Completable next() {
                return itemIter.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<String> getKeywordIterator() {
        final Iterator<String> keywordIter = keywordList.iterator();
        return new Iterator<String>() {
            public boolean hasNext() {
                return keywordIter.hasNext();
            }

            public String next() {
                return keywordIter.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    
    /**
     * 
     * Creates an
     * <code>EvaluatorCodeAssistDataProvider</code> with every built-in
     * function and symbol.
     * 
     * @param context the context in which code assist will be performed
     * @throws ParseException if evaluator fails
     */
    public EvaluatorCodeAssistDataProvider(Context context)
            throws ParseException {
        // Adding keywords
        keywordList.add("and");
        keywordList.add("or");
        keywordList.add("not");

        itemList = new LinkedList<Completable>();
        Evaluator evaluator = new Evaluator();
        Hashtable<String, ?> functionTable = evaluator.getFunctionData();
        Set<String> keys = functionTable.keySet();
        for (String key : keys) {
            CTFunctionData data = (CTFunctionData) functionTable.get(key);
            StringBuffer sb = new StringBuffer();
            String generalExample = data.getGeneralExample();
            // Any context other than MOLECULE takes the reaction example.
            String contextExample = context == Context.MOLECULE ? data.getMoleculeContextExample() : data.getReactionContextExample();

            // A general example "a" and a context example "b" become "a<br>b". With only a context
            // example, the text starts with "<br>".
            if (generalExample != null && generalExample.trim().length() > 0) {
                sb.append(generalExample);
            }
            if (contextExample != null && contextExample.trim().length() > 0) {
                sb.append("<br>" + contextExample);
            }

            UserParam[] params = data.getUserParams();

            String[] categories = data.getCategories();
            // Null or empty category names are kept out of the shared set, but the item still
            // receives the full category array.
            for (int i = 0; i < categories.length; i++) {
                if (categories[i] != null && categories[i].length() > 0) {
                	categorySet.add(categories[i]);
                }
                    
            }            
            
            // Functions marked PLUGIN_FUNCTION become PLUG_IN items, and all other functions
            // become FUNCTION items.
            DefaultCompletable item = new DefaultCompletable(key, data.getFunctionType() == CTFunctionData.PLUGIN_FUNCTION ? Completable.CompletableType.PLUG_IN : Completable.CompletableType.FUNCTION, params, data.getReturnType(), data.getDescription(), sb.toString(), data.getCategories());
            // This text is what the unformatted description shows under Arguments.
            item.setParameterDescription(data.getParameters());

            itemList.add(item);
        }

        // Each symbol becomes a constant whose description is its symbol-table value. When the
        // functional-group table has no entry for a symbol, its image data stays null and no image
        // is shown.
        keys = evaluator.getSymbolTable().keySet();
        Hashtable<String, ?> smartsTable = evaluator.getFunctionalGroupDisplayMolTable();

        for (String key : keys) {
            DefaultCompletable item = new DefaultCompletable(key, Completable.CompletableType.CONSTANT, (String) evaluator.getSymbolTable().get(key));
            item.setImageData((String) smartsTable.get(key));
            itemList.add(item);
        }

        // Macros are appended last through a raw list cast, so their element type is not checked
        // at compile time.
        macrosHelper.readMacros();
        for (Object item : macrosHelper.getMacros()) {
            ((List) itemList).add(item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<String> getCategoryIterator() {
        // Covers categories from all instances built so far, not only this one.
        return categorySet.iterator();
    }

    /**
     * {@inheritDoc}
     */
    public void addItem(Completable item) {
        itemList.add(item);
    }

    /**
     * {@inheritDoc}
     */
    public void addKeyword(String keyword) {
        keywordList.add(keyword);
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeItem(Completable item) {
        // Removal uses equals, which for DefaultCompletable compares toString() results ignoring
        // case. A different object with the same signature therefore removes the stored one.
        return itemList.remove(item);
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeKeyword(String keyword) {
        // Only the first matching occurrence of the keyword is removed.
        return keywordList.remove(keyword);
    }
}
