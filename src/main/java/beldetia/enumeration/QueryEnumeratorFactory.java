/*
 * Builds enumerators for the feature bits given at construction. There is one lazily created
 * prototype per enabled bit, in a fixed priority order. getFirstEnumeratorClone returns a
 * configured clone from the first prototype that produces at least one molecule for the input, and
 * createEnumerator wraps this in a QueryCombinationEnumerator that calls back here at each depth.
 * The prototypes are shared and receive each input through setMol, so the methods using them are
 * synchronized, and changing the license environment discards them.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class QueryEnumeratorFactory {

    private String licenseEnvironment = "";
    private int features = 0;

    private void setParams (QueryMolEnumerator me) {
        if (me instanceof QueryCombinationEnumerator) {
            QueryCombinationEnumerator ce = (QueryCombinationEnumerator)me;
            ce.setFactory(this);
        }
        me.setFeatures(features);
        me.setLicenseEnvironment(licenseEnvironment);
    }

    class EnumeratorPrototype {

        protected QueryMolEnumerator enumerator = null;

        EnumeratorPrototype(QueryMolEnumerator enumerator) {
            this.enumerator = enumerator;
            setParams(enumerator);
        }

        protected Class getEnumeratorClass() {
            return enumerator.getClass();
        }

        protected QueryMolEnumerator createEnumerator (Molecule molP) {
            // Plain prototypes serve repeatable codes and are cloned as they stand after setMol,
            // so the clone continues from the prototype's position.
            enumerator.setMol(molP);
            return enumerator.hasMoreElements() ? (QueryMolEnumerator)enumerator.clone() : null;
        }

    }

    class SearchEnumeratorPrototype extends EnumeratorPrototype {

        protected boolean markushSearch = false;

        SearchEnumeratorPrototype(QueryMolEnumerator enumerator) {
            super(enumerator);
        }

        /**
         * For non-repeatable codes, the prototype only tests whether anything can be produced. The
         * clone is then given the parameters and the molecule again, so its state is rebuilt
         * rather than copied.
         */
        protected QueryMolEnumerator createEnumerator (Molecule molP) {
            enumerator.setMarkushSearch(markushSearch);
            enumerator.setMol(molP);
            if (enumerator.hasMoreElements()) {
                QueryMolEnumerator me = (QueryMolEnumerator)enumerator.clone();
                setParams(me);
                me.setMol(molP);
                return me;
            }
            return null;
        }
    }

    class PrototypeHolder {
        private EnumeratorPrototype ep = null;
        int code;

        PrototypeHolder(int codeP) {
            code = codeP;
        }

        /**
         * Created on first use and dropped by clearPrototypes, so the next get rebuilds it with
         * the current license environment.
         */
        EnumeratorPrototype get() {
            if (ep == null)
                ep = create();
            return ep;
        }

        private EnumeratorPrototype create() {
            QueryMolEnumerator me = newInstance(code);
            me.setLicenseEnvironment(licenseEnvironment);
            return canRepeat(code) ? new EnumeratorPrototype(me) : new SearchEnumeratorPrototype(me);
        }

        private QueryMolEnumerator newInstance(int code) {
            switch (code) {
            case 2:
                return new TautomerEnumerator();
            case 512:
                return new QueryEnumerator();
            case 1024:
                return new QueryBondListEnumerator();
            case 4:
                return new AmbiguousAromaticEnumerator();
            case 64:
                return new VagueBondEnumerator();
            }
            // Reached only for codes outside FEATURES, since each FEATURES entry has a case.
            throw new UnsupportedOperationException("Unsupported enumerator code: " + code);
        }
    }

    /**
     * The order sets priority: codes are tried in this sequence and the first that yields wins, so
     * 1024 is applied before the others at every depth.
     */
    private static final int [] FEATURES = new int[] {
        1024,
        2,
        4,
        64,
        512
    };

    /**
     * Codes 2, 4, 64 and 512 may occur at most once on a combination stack. Any other code, here
     * only 1024, may be stacked repeatedly.
     */
    private static boolean canRepeat(int feature) {
        switch (feature) {
        case 2:
        case 4:
        case 64:
        case 512:
            return false;
        }
        return true;
    }

    private PrototypeHolder [] enumeratorPrototypes = null;

    public QueryEnumeratorFactory (int features) {
        this.features = features;

        initPrototypes();
    }

    private void initPrototypes() {
        ArrayList<PrototypeHolder> list = new ArrayList<PrototypeHolder>();
        // For example, features 1026 has bits 1024 and 2 set, which gives holders for those two
        // codes only.
        for (int i = 0; i < FEATURES.length; i++)
            if (isEnumeratedFeature(FEATURES[i]))
                list.add(new PrototypeHolder(FEATURES[i]));
        enumeratorPrototypes = new PrototypeHolder[list.size()];
        list.toArray(enumeratorPrototypes);
    }

    private synchronized void clearPrototypes() {
        for (PrototypeHolder holder: enumeratorPrototypes)
            holder.ep = null;
    }

    public int getFeatures() {
        return features;
    }

    public void setLicenseEnvironment (String env) {
        licenseEnvironment = env;
        clearPrototypes();
    }

    public boolean isLicensed() {
        return true;
    }

    public QueryMolEnumerator createEnumerator (Molecule mol) {
        QueryCombinationEnumerator enumerator = new QueryCombinationEnumerator();
        setParams(enumerator);
        enumerator.setMol(mol);
        return enumerator;
    }

    /**
     *  Returns a QueryMolEnumerator object for a molecule.
     *  If there is no such object, this method returns {@code null}.
     *
     *  @param  molP        molecule for enumeration
     *  @see                QueryMolEnumerator
     */
    public QueryMolEnumerator getFirstEnumeratorClone (Molecule molP) {
        return getFirstEnumeratorClone(molP, null, features, false, "");
    }

    public synchronized QueryMolEnumerator getFirstEnumeratorClone (Molecule molP, List<QueryMolEnumerator> usedEnums, int f, boolean markushSearch, String licenseEnvironment) {
        prototypes:
        for (int i = 0; i < enumeratorPrototypes.length; i++)
            if (isEnumeratedFeature(enumeratorPrototypes[i].code, f)) {
                // non-repeatable enumerators already on the stack are skipped
                if (!canRepeat(enumeratorPrototypes[i].code) && usedEnums != null)
                    for (QueryMolEnumerator used : usedEnums)
                        if (enumeratorPrototypes[i].get().getEnumeratorClass().equals(used.getClass()))
                            continue prototypes;
                EnumeratorPrototype prototype = enumeratorPrototypes[i].get();
                if (prototype instanceof SearchEnumeratorPrototype)
                    ((SearchEnumeratorPrototype)prototype).markushSearch = markushSearch;
                QueryMolEnumerator enumerator = prototype.createEnumerator(molP);
                if (enumerator != null) {
                    // Both values are set again on the clone, because setParams applies the
                    // factory's own license environment rather than the argument.
                    enumerator.setLicenseEnvironment(licenseEnvironment);
                    enumerator.setMarkushSearch(markushSearch);
                    return enumerator;
                }
            }

        return null;
    }

    public boolean isEnumeratedFeature (int code) {
        return isEnumeratedFeature(code, features);
    }

    public static boolean isEnumeratedFeature (int code, int f) {
        return (code & f) != 0;
    }

}
