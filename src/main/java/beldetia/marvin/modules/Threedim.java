/*
 * Reorders a drawing list of atoms, bonds, atom pairs, molecule graphs and MObjects in place, by
 * ascending depth. zsort packs each object's z rank and its array position into one long key. It
 * sorts the keys with qsort, which hands ranges of up to four to brute, and then rebuilds the
 * array from the positions kept in the low bits. The buffers are reused between calls, which is
 * why zsort is synchronized.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class Threedim extends MarvinModule {
    
	/**
	 * The low 31 bits of a key hold the object's position, bit 31 holds a flag, and the bits above
	 * it hold the z rank.
	 */
	private static final int INDEX_NBITS = 31;
    private static final long INDEX_MASK = (1L << INDEX_NBITS) - 1;
    
	private static final long Z_MASK = (1L << 31) - 1;
	// offset added to z so that negative z values give non-negative ranks
	private static final double Z_MIN = -1.0737418245E09;
    
	/**
	 * These scratch buffers grow to the largest cnt seen. zobjclean stays all null and only serves
	 * to blank zobjtmp.
	 */
	private Object[] zobjtmp = null;
	private Object[] zobjclean = null;
	private long[] zranks = null;
    
	@Override
	public Object modfunc(Object o) {
        // modfunc expects the molecule, points, count, objects and transform in that order, and it
        // always returns null.
        if (o instanceof Object[]) {
            Object[] arr = (Object[]) o;
            zsort((MoleculeGraph) arr[0],
                    (DPoint3[]) arr[1],
                    (Integer) arr[2],
                    (Object[]) arr[3],
                    (CTransform3D) arr[4]);
        }
        return null;
    }
    
    // z sort an array of objects
	// when using this function the points of the given molecule should be transformed if necessary!!!
	public synchronized void zsort(MoleculeGraph mol, DPoint3[] pts, int cnt, Object[]obj, CTransform3D tr) {
        if (zranks == null || zranks.length < cnt) {
            zranks = new long[cnt];
        }
        long[] sorts = zranks;
        DPoint3 pt = new DPoint3();
        
        DPoint3 p;
        if (sorts != null) {
	
            for (int i = 0; i < cnt; i++) {
                Object thisObj = obj[i];
                if (thisObj instanceof MolAtom) {
                    p = pts[mol.indexOf((MolAtom)thisObj)];
                    // For example, an atom at z = 0 in slot 3 gets the rank 0 - Z_MIN truncated,
                    // which is 2^30, so its key is 2^62 + 3.
                    sorts[i] = ((((long)(p.z - Z_MIN)) & Z_MASK) << (INDEX_NBITS + 1)) | ((long)i);
                } else if (!(thisObj instanceof MolBond) && !(thisObj instanceof MolAtom[])) {
                    if (thisObj instanceof MObject) {
                        ((MObject)thisObj).calcCenter(pt, tr);
                        // Flat objects and bonds set bit 31, so at the same z rank they sort after
                        // atoms: a bond at z = 0 in slot 5 gets 2^62 + 2^31 + 5.
                        sorts[i] = ((( (((long)(pt.z - Z_MIN)) & Z_MASK) << 1) | 1) << INDEX_NBITS) | ((long)i);
                    } else {
                        ((MoleculeGraph)thisObj).calcCenter(pt);
                        // The centre of a molecule graph is transformed here, while atom points
                        // must arrive already transformed.
                        tr.transform(pt);
                        sorts[i] = ((((long)(pt.z - Z_MIN)) & Z_MASK) << (INDEX_NBITS + 1)) | ((long)i);
                    }
                } else {
                    MolAtom at1 = null, at2 = null;
                    if (thisObj instanceof MolBond) {
                        MolBond bond = (MolBond) thisObj;
                        at1 = bond.getAtom1();
                        at2 = bond.getAtom2();
                    } else {
                        MolAtom[] bond = (MolAtom[]) obj[i];
                        at1 = bond[0];
                        at2 = bond[1];
                    }
                    int cnt1 = 0;
                    double sum = 0;
                    if (at1 != null) {
                        sum += pts[mol.indexOf(at1)].z;
                        cnt1++;
                    }
                    if (at2 != null) {
                        sum += pts[mol.indexOf(at2)].z;
                        cnt1++;
                    }
                    // If both ends are null, the sum stays 0 and the bond sorts as if it lay at z
                    // = 0.
                    if (cnt1 != 0) {
                        sum /= cnt1;
                    }
                    sorts[i] = (((((long)(sum - Z_MIN)) & Z_MASK) << 1) | 1) << INDEX_NBITS | ((long)i);
                }
            }
        }
        
        qsort(sorts, 0, cnt - 1);
        if (zobjtmp == null || zobjtmp.length < cnt) {
            zobjtmp = new Object[cnt];
            zobjclean = new Object[cnt];
        }
        for (int i = 0; i < cnt; i++) {
            // The keys are ascending, so the smallest z comes first, and the low bits give back
            // each object's old slot.
            zobjtmp[i] = obj[(int)(sorts[i] & INDEX_MASK)];
        }
        System.arraycopy(zobjtmp, 0, obj, 0, cnt);
        //overwrite the temporal array to avoid memory leak
		System.arraycopy(zobjclean, 0, zobjtmp, 0, cnt);
	}
	
	private final static void qsort(long[] arr, int a, int b) 
	{
		int i    = a;
		int j    = b;
		
		int size = j - i;
		if(size <= 3)
		{
			brute(arr, i, j);
			return ;
		}
		// Pivot-select
		long   p = arr[(i+j) / 2];

		while(i < j)
		{
			while ( i < j && arr[i] < p) i++;
			while ( i < j && arr[j] > p) j--;
			
			if ( i<j ) {
				long h = arr[i];
				arr[i] = arr[j];
				arr[j] = h;
			}
		}

		// make i the lower of the two bounds
		if( j < i) {
			int h = i;
			i = j;
			j = h;
		}
		qsort(arr, a, i);
		
		// When the left part is only a, the right part starts one later so that each call shrinks
		// the range.
		qsort(arr, (i == a) ? i + 1 : i, b);
	}
	
	private final static void brute(long[] arr, int a, int b) 
	{
		// Sorts two to four elements by moving the minimum to the front, and for four elements
		// also the maximum to the end, then recursing on the middle.
		int s = b - a;
		if (s == 1) {
			if (arr[b] < arr[a]) {
				long h = arr[a];
				arr[a] = arr[b];
				arr[b] = h;
			}
		} else if (s == 2) {
			int min = (arr[a] < arr[a+1]) ? a : a+1;
			if (arr[min] >= arr[a + 2]) min = a + 2;
			if (min != a) {
				long h  = arr[a];
				arr[a]  = arr[min];
				arr[min]= h;
			}
			brute(arr, a + 1, b);
		} else if (s == 3) {
			int min = (arr[a] < arr[a+1]) ? a : a+1;
			if (arr[min] >= arr[a + 2]) min = a + 2;
			if (arr[min] >= arr[a + 3]) min = a + 3;
			if (min != a) {
				long h = arr[a];
				arr[a] = arr[min];
				arr[min] = h;
			}
			int max = (arr[b] > arr[b-1]) ? b : b-1;
			if (arr[max] <= arr[b - 2]) max = b - 2;
			if (max != b) {
				long h  = arr[b];
				arr[b]  = arr[max];
				arr[max]= h;
			}
			brute(arr, a + 1, b - 1);
		}
	}

}
