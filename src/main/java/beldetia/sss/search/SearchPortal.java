package beldetia.sss.search;

/**
 * The SearchPortal can be used to get the one of the current 'searcher' classes.
 * 
 */
public class SearchPortal {

    enum SearcherStore {

        REACTION_SEARCH("beldetia.sss.search.ReactionSearch"),
        REACTING_CENTER_COMPARATOR("beldetia.sss.search.ReactingCenterComparator");
        private String className;
        /**
         * The Class object is loaded the first time getInstance is called and is cached on the
         * enum constant after that.
         */
        private Class<?> classObject;

        SearcherStore(String name) {
            this.className = name;
        }

        private void load() throws ClassNotFoundException {
            this.classObject = Class.forName(className);
        }

        public Object getInstance() {
            try {
                if (classObject == null) {
                    load();
                }
                //load searcher (current implementation!)
                return classObject.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("can't load: " + this.className, e);
            }
        }
    }

    /**
     * Gives a new {@link ReactionSearch} instance.
     * 
     * @return A new {@link ReactionSearch}
     */
    public static Search getReactionSearch() {
        return (Search) SearcherStore.REACTION_SEARCH.getInstance();
    }

    /**
     * Gives a new {@link ReactingCenterComparator} instance.
     * 
     * @return A new {@link ReactingCenterComparator}, or null if it can't be created
     */
    public static MolComparator getReactingCenterComparator() {
        //may throw ClassCastException
        try {
            // The catch covers both a failed load and a failed cast, so callers get null instead.
            return (MolComparator) SearcherStore.REACTING_CENTER_COMPARATOR.getInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
