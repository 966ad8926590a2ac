/*
 * Chains two enumeration stages: a Markush enumerator turns the input molecule into products, and
 * for each product a query enumerator built from the query feature bits yields variants.
 * nextElement drains the current query enumerator before pulling the next Markush product; when
 * the query features are 0, Markush products are returned directly. Every molecule returned passes
 * through SelectionUtil.select. Factories are cached per feature value in two static weak maps
 * shared by all instances and reached only through synchronized accessors, and isEnumerable uses
 * the same factories to test whether any enumerator applies.
 */
package beldetia.enumeration;

import beldetia.sss.search.rg.RgSearchUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.RgUtil;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.WeakHashMap;

public class SearchEnumerator implements Enumeration<Molecule>, Cloneable {

    private MolEnumerator markushEnumerator = null;
    private QueryMolEnumerator queryEnumerator = null;
    /**
     * Query feature bits; 0 turns the query stage off.
     */
    private int queryFeatures = 0;

	/**
	 * Set to true, when structures generated in "Markush search" mode are
	 * queried.
	 * 
	 */
    private boolean markushSearch = false;

    /**
     * Keys are feature values; factories are held through WeakReference, so one can be reclaimed
     * when nothing else holds it and is rebuilt on demand.
     */
    private static WeakHashMap<Integer,WeakReference<MarkushEnumeratorFactory>> markushFactoryStore = null;
    private static WeakHashMap<Integer,WeakReference<QueryEnumeratorFactory>> queryFactoryStore = null;

    public SearchEnumerator(int features, Molecule mol) {
        //Markush enumeration part
        int markushFeatures = adjustMarkushFeatures(getMarkushFeatures(features), mol);
        // With no Markush bit left after adjustment, a SimpleEnumerator over mol fills the Markush
        // stage.
        markushEnumerator = markushFeatures != 0
        					? createMarkushEnumerator(markushFeatures, mol) 
        					: new SimpleEnumerator(mol);
        //Query enumeration part
        queryFeatures = getQueryFeatures(features);
    }

    public SearchEnumerator(MolEnumerator markushEnum, int queryFeatures) {
        markushEnumerator = markushEnum;
        this.queryFeatures = queryFeatures;
    }

    public Object clone() {
        SearchEnumerator result = null;
        try {
            result = (SearchEnumerator)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
        // Both stages are cloned so the copy advances independently; markushSearch is carried over
        // by the field copy in super.clone.
        result.markushEnumerator = (MolEnumerator)markushEnumerator.clone();
        if (queryEnumerator != null) {
            result.queryEnumerator = (QueryMolEnumerator)queryEnumerator.clone();
        }
        result.queryFeatures = queryFeatures;
        return result;
    }

	/**
	 * Sets the "Markush search" mode, passed on to the query enumerators.
	 */
	public void setMarkushSearch(boolean markushSearch) {
		// Only query enumerators created after this call receive the new mode; the current one
		// keeps its setting.
		this.markushSearch = markushSearch;
	}

    public void setOrigNeeded(boolean f) {
        // The flag lives on the Markush enumerator and is copied into each query enumerator when
        // that is created.
        markushEnumerator.setOrigNeeded(f);
    }

    public boolean isOrigNeeded() {
        return markushEnumerator.isOrigNeeded();
    }

    /**
     * Establishes if there is any more elements in the SearchEnumerator.
     */
    public boolean hasMoreElements() {
        // A true result does not promise a molecule from nextElement, since the remaining Markush
        // products may yield no query variant.
        if (queryEnumerator != null) {
            if (queryEnumerator.hasMoreElements()) {
                return true;
            }
        }
        return markushEnumerator.hasMoreElements();
    }

	public Molecule nextElement() {
        if (queryEnumerator != null) {
            if (queryEnumerator.hasMoreElements()) {
                return nextElement(queryEnumerator);
            }
        }
        while (markushEnumerator.hasMoreElements()) {
            Molecule m = markushEnumerator.nextElement();
            if (queryFeatures == 0) {
                SelectionUtil.select(m);
                return m;
            }
            // A new query enumerator replaces the drained one; a product without variants is
            // skipped and the loop pulls the next.
            queryEnumerator = createQueryEnumerator(queryFeatures, m);
            queryEnumerator.setOrigNeeded(markushEnumerator.isOrigNeeded());
            queryEnumerator.setMarkushSearch(markushSearch);
            
            if (queryEnumerator.hasMoreElements()) {
                return nextElement(queryEnumerator);
            }
        }
        // Returns null when no remaining product yields a query variant.
        return null;
	}

    private static Molecule nextElement(QueryMolEnumerator qe) {
        Molecule m = qe.nextElement();
        SelectionUtil.select(m);
        return m;
    }

    /**
     * Determines whether <code>mol</code> is enumerable with the given
     * features.
     */
    public static boolean isEnumerable(Molecule mol, int features) {
        return isEnumerable(mol, null, features);
    }

    /**
     * Determines whether the specified part of <code>mol</code> given by
     * the indices in <code>selection</code> is enumerable with the given
     * features; if <code>selection</code> is <code>null</code>, the whole
     * <code>mol</code> is checked.
     */
    public static boolean isEnumerable(Molecule molP, int[] selection, int features) {
        Molecule mol = molP;
        // The selection is applied to a clone, so molP is left unchanged.
        if (selection != null) {
            mol = mol.cloneMolecule();
            SelectionUtil.select(mol, selection);
        }
        int markushFeatures = getMarkushFeatures(features);
        markushFeatures = adjustMarkushFeatures(markushFeatures, mol);
        int queryFeatures = getQueryFeatures(features);

        boolean result = false;
        // The Markush check runs first and settles the answer when it finds an enumerator; the
        // query check runs only otherwise.
        if (markushFeatures != 0) {
        	MarkushEnumeratorFactory factory = getMarkushFactory(markushFeatures);
        	MolEnumerator e = 
        		factory.getFirstEnumeratorClone(
        			mol, markushFeatures, "FreeMarkushEnumerationForInternalUseLicenseEnvironment"
        			);
        	
        	result = e != null;
        }
        
        if (result) return true;

        if (queryFeatures != 0) {
        	QueryEnumeratorFactory factory = getQueryFactory(queryFeatures);
            QueryMolEnumerator e = 
            	factory.getFirstEnumeratorClone(
            		mol, null, queryFeatures & ~0x200, (markushFeatures & 8) > 0,
            		"FreeMarkushEnumerationForInternalUseLicenseEnvironment"
            		);
            
            result = e != null;
        }
        return result;
    }

    /**
     * Gets the features of Markush enumeration (e.g. to create a MolEnumerator)
     * from the input <code>features</code>.
     */
    public static int getMarkushFeatures(int features) {
        // The two masks share no bit: 0x1839 keeps bits 0, 3, 4, 5, 11 and 12, 0x47c6 keeps bits
        // 1, 2, 6 to 10 and 14, so bits 13, 15 and higher reach neither stage.
        int result = features;
        // Markush enumeration feature bits
        result &= 0x1839;
        return result;
    }

    /**
     * Gets the features of Query enumeration from the input
     * <code>features</code>.
     */
    public static int getQueryFeatures(int features) {
        // For example, features 0x0A gives 0x0A & 0x47c6 = 0x02 here, while getMarkushFeatures
        // keeps 0x08.
        int result = features;
        // query enumeration feature bits
        result &= 0x47c6;
        return result;
    }

    /**
     * Creates and returns a Markush enumerator providing the specified
     * features.
     * 
     * @param features
     *            the features of the enumerator to be created.
     * @return a <code>MolEnumerator</code> providing the features specified.
     */
    public static MolEnumerator createMarkushEnumerator(int features, Molecule orig) {
    	// Adjusting here covers callers passing unadjusted features; repeating it changes nothing,
    	// since it only ever clears bit 8.
    	features = adjustMarkushFeatures(features, orig);
    	MarkushEnumeratorFactory factory = getMarkushFactory(features);
    	
    	return factory.createEnumerator(orig);
    }

    private static int adjustMarkushFeatures(int features, Molecule orig) {
    	// Bit 8 is cleared only for an RgMolecule with a nested R-group, R nodes that are not
    	// unique, or R-logic; e.g. 0x09 becomes 0x01.
    	if ((features & 8) == 0)
    		return features;
    	if (!(orig instanceof RgMolecule)) {
    		return features;
    	}
    	
    	RgMolecule rgmol = (RgMolecule)orig;
    	
    	if (RgSearchUtil.containsNestedRgroup(rgmol)
        	|| !RgSearchUtil.rNodesAreUnique(rgmol) 
        	|| RgUtil.hasRlogic(rgmol)
        	) {
        		features = features & ~8;	
        	}
    	
    	return features;
	}

	/**
     * Creates a Query enumerator molecule.
     * 
     * @param features
     *            the features of the enumeration.
     * @param mol
     *            the molecule to be enumerated.
     */
    public static QueryMolEnumerator createQueryEnumerator(int features, Molecule mol) {
    	QueryEnumeratorFactory factory = getQueryFactory(features);
    	return factory.createEnumerator(mol);
    }
    
	private static synchronized MarkushEnumeratorFactory getMarkushFactory(
			int features) {
		if (markushFactoryStore == null) {
			markushFactoryStore = new WeakHashMap<Integer, WeakReference<MarkushEnumeratorFactory>>();
		}
		MarkushEnumeratorFactory factory = null;

		// A key can remain while its WeakReference has been cleared; a null from get() falls
		// through to building a new factory.
		if (markushFactoryStore.containsKey(features)) {
			WeakReference<MarkushEnumeratorFactory> classReference = markushFactoryStore
					.get(features);
			if (classReference != null) {
				factory = classReference.get();
			}
		}

		if (factory == null) {
			factory = new MarkushEnumeratorFactory(features);
			// Each new factory gets the fixed license environment string and keeps selection
			// markers before it is cached.
			factory.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
			factory.setKeepSelectionMarkers(true);
			markushFactoryStore.put(features, new WeakReference<MarkushEnumeratorFactory>(factory));
		}

		return factory;

	}

	private static synchronized QueryEnumeratorFactory getQueryFactory(
			int features) {
		if (queryFactoryStore == null) {
			queryFactoryStore = new WeakHashMap<Integer, WeakReference<QueryEnumeratorFactory>>();
		}
		QueryEnumeratorFactory factory = null;

		if (queryFactoryStore.containsKey(features)) {
			WeakReference<QueryEnumeratorFactory> classReference = queryFactoryStore
					.get(features);
			if (classReference != null) {
				factory = classReference.get();
			}
		}

		if (factory == null) {
			factory = new QueryEnumeratorFactory(features);
			// Query factories get the same license environment string but no selection-marker
			// setting.
			factory.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
			queryFactoryStore.put(features, new WeakReference<QueryEnumeratorFactory>(factory));
		}

		return factory;
	}
}
