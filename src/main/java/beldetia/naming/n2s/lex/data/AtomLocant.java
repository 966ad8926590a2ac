/*
 * Locant naming an atom by element, optional number and prime count: value holds the atomic
 * number, locantIndex the number and the inherited parent field the primes. Instances come from a
 * text locant, from index, parent and element values, or from another locant plus an atomic
 * number. toString writes the symbol, the number when positive, then one apostrophe per parent
 * level.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public class AtomLocant extends Locant {

    private int locantIndex = 0;
    private boolean possibleStereo = false;

    public AtomLocant(String str) {
        super();
        parseLocant(str);
        // Parsing "S" yields sulfur, so this flag keeps the chance that it was an S stereo
        // descriptor, which toStereoNumber turns into STEREO_S.
        possibleStereo = "S".equals(str);
    }

    protected AtomLocant() {
    }

    /**
     *
     * @param li locantIndex eg. azot.10.N => 10
     * @param a symbol of atom eg. azot.10.N => N
     */
    public AtomLocant(int li, int parent, char a) {
        super();
        value = MolAtom.numOf("" + a);
        locantIndex = li;
        setParent(parent);
    }

    /**
     * @param li locantIndex eg. azot.10.N => 10
     * @param a atomic number of the atom
     */
    public AtomLocant(int li, int parent, int a) {
        super();
        value = a;
        locantIndex = li;
        setParent(parent);
    }

    public AtomLocant(Locant loc, int atno) {
        super();
        value = atno;
        locantIndex = loc.getSimpleValue();
        // A simple value of zero or below is rejected.
        if (locantIndex <= 0) {
            throw new RuntimeException("Invalid atom locant");
        }
        parent = loc.parent;
    }

    public int getLocantIndex() {
        return locantIndex;
    }

    public void setLocantIndex(int locantIndex) {
        this.locantIndex = locantIndex;
    }

    private void parseLocant(String str) {
        value = 0;
        locantIndex = 0;

        int di;
        // E.g. "10-N''": the text before the hyphen gives locantIndex 10, the letter N gives
        // value, and the two quotes add 2 to parent.
        if ((di = str.indexOf('-')) > -1) {
            locantIndex = stringToInt(str.substring(0, di));
            str = str.substring(di + 1);
        }

        String atom = "";
        int i = 0;
        char c;
        // the index stops at the first non-letter character
        while (i < str.length() && Character.isLetter(c = str.charAt(i))) {
            atom += c;
            i++;
        }
        value = MolAtom.numOf(atom);

        // With no text after the letters, parent keeps whatever value it already had; it is not
        // reset here.
        if (i >= str.length()) {
            return;
        }
        // Counts primes in the rest of the string. A single quote adds 1 to parent and a double
        // quote adds 2.
        String str2 = str.substring(i);
        for (int j = 0; j < str2.length(); j++) {
            if (str2.charAt(j) == '\'') {
                parent++;
            } else if (str2.charAt(j) == '"') {
                parent += 2;
            }
        }
    }

    public String toString() {
        String str = MolAtom.symbolOf(value);
        if (locantIndex > 0) {
            str += Integer.toString(locantIndex);
        }
        // A double quote parsed as 2 prints back as two apostrophes.
        for (int i = 0; i < parent; i++) {
            str += "'";
        }
        return str;
    }

    public String getAtomSymbol() {
        return MolAtom.symbolOf(value);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof AtomLocant)) {
            return false;
        }
        AtomLocant other = (AtomLocant) obj;
        // Requires Locant.equals to hold and the indexes to match.
        return super.equals(obj) && (locantIndex == other.locantIndex);
    }

    boolean isPossibleStereo() {
        return possibleStereo;
    }

    public StereoNumber toStereoNumber() {
        return possibleStereo ? new StereoNumber(StereoNumber.STEREO_S) : null;
    }
	
    public int getAtno(){
        return value;
    }
}
