/*
 * Numeric locant whose integer also encodes a letter suffix, while primes, the ortho/meta/para
 * form and a Greek letter come from separate fields. Its string form is the key used to find the
 * atom in a structure's locant map.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.UtilLegacy;
import beldetia.struc.MolAtom;

/**
 * SimpleLocant is a numerical Locant.
 */
public class SimpleLocant extends Locant {
	public char greekLetter = 0;

	private boolean isOrthoMetaPara = false;	// 'o'

	public SimpleLocant(int valuein) {
		value = valuein;
	}

	public SimpleLocant(int valuein, char greekLetin) {
		value = valuein;
		greekLetter = greekLetin;
	}
	
	public SimpleLocant(int valuein, int deepin) {
		value = valuein;
		parent = deepin;
	}
	
	public SimpleLocant(int valuein, boolean orthoMetaIn) {
		value = valuein;
		isOrthoMetaPara = orthoMetaIn;
	}

	public boolean isOrthoMetaPara() {
		return isOrthoMetaPara;
	}

	public boolean isGreekLetter() {
		return UtilLegacy.isGreekLetter(value);
	}

	public boolean isNumGreekLocant() {
		return greekLetter != 0;
	}

	protected int getSortOrder() {
		// Plain numbers are scaled by 100 so they sort among letter-suffixed ones: 4 gives 400,
		// which comes before 4a (401) and 5 (500).
		return value >= 100 ? value : value * 100;
	}

	public MolAtom getAtom(Str targetn) {
		MolAtom atom = targetn.getLocantMap().get(toString(false));
		// For a cyclic target, an o/m/p key missing from the map falls back to the plain number,
		// so "p" is retried as "4".
		if (atom == null && targetn.isCyclic() && isOrthoMetaPara) {
			atom = targetn.getLocantMap().get(toString(true));
		}
		return atom;
	}

    public String getBasicLocantString() {
        return toString(true);
    }

	private String toString(boolean basicIn) {  // also used as locant map key
		String remain;
		int valu = value;
		if (valu == 2147483644)
			return "alpha";
		if (valu == 2147483645)
			return "beta";
		if (valu == 2147483646)
			return "gamma";
		if (valu == Integer.MAX_VALUE)
			return "omega";
		char omgAlpha = '.'; // '.' means no letter suffix
		if (valu > 100) { // letter-suffixed locant: 401 --> 4a
			omgAlpha = (char)((valu % 100) + 97 - 1);
			valu /= 100;
		}
		remain = Integer.toString(valu);
		// Only values 2, 3 and 4 have ortho, meta and para letters; any other value with the flag
		// set throws.
		if (!basicIn && isOrthoMetaPara) {
			switch (value) {
				case 2: remain = "o"; break;
				case 3: remain = "m"; break;
				case 4: remain = "p"; break;
				default: throw new RuntimeException("Wrong OMP: " + value);
			}
		}
		if (omgAlpha != '.')
			remain += "" + omgAlpha;
		// The parent field counts primes: value 5 with parent 1 gives 5'.
		for (int i = 0; i < parent; i ++)
			remain += "'";
		return remain;
	}
	
	public String toString() {
		String remain = toString(false);
		if (greekLetter != 0)
			remain += " greek(" + greekLetter + ")";
		return remain;
	}
}
