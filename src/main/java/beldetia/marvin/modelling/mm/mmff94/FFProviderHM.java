package beldetia.marvin.modelling.mm.mmff94;

import java.util.HashMap;

/**
 * Force-field parameters of one kind of term, kept under keys made of MMFF94 atom types. A
 * lookup that finds nothing asks the extra (empirical rule) provider, if there is one.
 */
public abstract class FFProviderHM {

    protected FFProvider.FFProviderTools ffpt;
    protected FFProviderHM extraComponentProviderHM = null;
    /**
     * One entry per key; what addParams does with a second entry under the same key depends on
     * whether the first can hold several.
     */
    private final HashMap<String, FFComponentProvider> params = new HashMap<String, FFComponentProvider>();

    public FFProviderHM(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }

    /** Reads the parameters of this kind from the parameter file. */
    public abstract void xmlImport(XMLParser xmlp);

    /** Sets the provider asked when no parameter is found. */
    public void setExtraComponentProviderHM(FFProviderHM extra) {
        extraComponentProviderHM = extra;
    }

    /**
     * Stores the parameters under the key; a second entry under the same key joins the first
     * one if that can hold several.
     */
    public void addParams(String key, FFComponentProvider p) {
        FFComponentProvider old = params.get(key);
        if (old instanceof MultipleFFComponentProvider) {
            ((MultipleFFComponentProvider) old).addFFComponentProvider(p);
        } else {
            // An entry that can't hold several is replaced by the new one.
            params.put(key, p);
        }
    }

    /** @return the parameters under the key, or null */
    public FFComponentProvider getParams(String key) {
        return params.get(key);
    }

    /**
     * @return the parameters of the atoms (molecule indices) by their types, read in either
     *         direction, else those of the extra provider, else null
     */
    public FFComponentProvider getParams(int[] index) {
        // Only this lookup by atoms falls back to the extra provider; getParams(String) never
        // does.
        FFComponentProvider p = params.get(getKeyForIndeces(index));
        if (p == null && extraComponentProviderHM != null) {
            p = extraComponentProviderHM.getParams(index);
        }
        return p;
    }

    /**
     * @return the atom types of the atoms, separated by spaces, read in the direction in which
     *         the first differing end type is the smaller (the order of the parameter file)
     */
    public String getKeyForIndeces(int[] index) {
        int n = index.length;
        int[] t = new int[n];
        for (int i = 0; i < n; i++) {
            t[i] = ffpt.getAtomType(index[i]);
        }
        // Types are compared from the ends inward, so both directions give one key: types 5 1 1 3
        // and 3 1 1 5 both become "3 1 1 5". If all pairs match, the order is kept; the middle
        // type of an odd count is never compared.
        boolean reverse = false;
        for (int i = 0; i < n / 2; i++) {
            if (t[i] != t[n - 1 - i]) {
                reverse = t[i] > t[n - 1 - i];
                break;
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "" : " ").append(t[reverse ? n - 1 - i : i]);
        }
        return sb.toString();
    }
}
