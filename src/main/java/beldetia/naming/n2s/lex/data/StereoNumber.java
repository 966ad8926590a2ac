/*
 * Stereo descriptor token that pairs a locant with a stereo code held in value: R, S, r, s, E and
 * Z use single-bit constants, and endo, exo, L, D and DL use small codes. Constructors map
 * descriptor characters or words to these codes, and toString turns them back into text.
 * getChirality and the static setChirality carry the code, plus a relative flag, onto a molecule
 * atom. Because E and s share 64, bondstereo tells them apart in toString, isChiral and
 * getStereoType.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/** (1R), (S)-, [1R], or [R]- prefix (locant ~ atom numbering) */
public class StereoNumber extends Locant {

	/**
	 * These are built through the string constructor with no locant, so each has locant 1 and is
	 * marked empty.
	 */
	public static final StereoNumber cis = new StereoNumber("cis");
	public static final StereoNumber trans = new StereoNumber("trans");
	public static final StereoNumber endo = new StereoNumber("endo");
	public static final StereoNumber exo = new StereoNumber("exo");

	public static final int STEREO_NOT_SET = -1;
	public static final int STEREO_R = 8; // 'R'
	public static final int STEREO_S = 16;// 'S'
	public static final int STEREO_r = 32; // 'r'
	public static final int STEREO_s = 64; // 's'
	public static final int STEREO_E = 64; // double bond, same value as STEREO_s
	public static final int STEREO_Z = 128;
	public static final int ENDO = 1;
	public static final int EXO = 2;
	public static final int STEREO_L = 3; // 'L'
	public static final int STEREO_D = 4; // 'D'
	public static final int STEREO_DL = 5; 
	private Locant locant;
	private boolean bondstereo = false; // double-bond stereo (E/Z, cis/trans)
	private boolean cisTrans = false;
	public final boolean relative;
	/**
	 * An empty descriptor still holds locant 1 but prints without it.
	 */
	public final boolean empty;
	private boolean extraCis, extraTrans;
	
	public boolean isDLconfiguration() {
		switch(getStereoData()) {
			case STEREO_L:
			case STEREO_D:
			case STEREO_DL: // e.g. [DL]-alanine
				return true;
		}
		return false;
	}
	
	public boolean isEmpty() {
		return empty;
	}
	
	/**
	 * Takes the code as given, with no range check, and marks the descriptor empty at locant 1.
	 */
	public StereoNumber(int valu) {
		locant = new SimpleLocant(1);
		value = valu; // same as stereodata
		relative = false;
		empty = true;
	}

	public StereoNumber(Locant loc, int valu) {
		locant = loc;
		value = valu; // same as stereodata
		relative = false;
		empty = false;
	}

	public StereoNumber(int valu, char stereoChar, boolean relativein, boolean emptyIn) {
		this(new SimpleLocant(valu), stereoChar, relativein, emptyIn);
	}
	
	public StereoNumber(Locant loc, char stereoChar, boolean relativein) {
		this(loc, stereoChar, relativein, false);
	}
	
	public StereoNumber(Locant loc, char stereoChar, boolean relativein, boolean emptyIn) {
		locant = loc;
		relative = relativein;
		empty = emptyIn;
		switch (stereoChar) {
			case 'E':
				value = STEREO_E; bondstereo = true; break;
			case 'R':
				value = STEREO_R; break;
			case 'S':
				value = STEREO_S; break;
			case 'Z':
				value = STEREO_Z; bondstereo = true; break;
			case 'r':
				value = STEREO_r; break;
			case 's':
				value = STEREO_s; break;
			// Any character other than E, R, S, Z, r or s fails the name import.
			default: 
				throw new NameImportException.Failure("Unknown stereo: " + stereoChar);
		}
	}
	
	public StereoNumber(String stereoStr) {
		this(-1, stereoStr);
	}
	
	public StereoNumber(int valu, String stereoStr) {
		// A negative number means no locant was written, so locant 1 is used but marked empty.
		if (valu < 0) {
			valu = 1;
			empty = true;
		}
		else empty = false;
		locant = new SimpleLocant(valu);
		relative = false;
		if ("cis".equals(stereoStr)) {
			// cis and trans are stored as Z and E; cisTrans keeps the word so toString prints cis
			// or trans again.
			value = STEREO_Z; bondstereo = true; cisTrans = true;
		} else if ("trans".equals(stereoStr)) {
			value = STEREO_E; bondstereo = true; cisTrans = true;
		} else if ("endo".equals(stereoStr)) {
			value = ENDO;
		} else if ("exo".equals(stereoStr)) {
			value = EXO;
		} else {
			throw new NameImportException.Failure("Unknown stereo qualifier: " + stereoStr);
		}
	}

	public Locant getLocant() {
		return locant;
	}

	public void setLocant(SimpleLocant loc) {
		locant = loc;
	}

	public void setParent(int deepin) {
		locant.setParent(deepin);
	}

	public int getStereoData() {
		return value;
	}
	
	public void setStereoData(int stereoDatain) {
		// OUT OF RANGE -> NOT_SET
		if (stereoDatain < 0 || stereoDatain > STEREO_Z)
			stereoDatain = STEREO_NOT_SET;
		value = stereoDatain;
	}

	/**
	 * Returns the locant number, not the stereo code, and -1 when there is no locant.
	 */
	public int getValue() {
		if (locant == null)
			return STEREO_NOT_SET;
		else return locant.getValue();
	}
	
	public void setValue(int valuein) {
		if (locant == null)
			locant = new SimpleLocant(valuein, 0);
		else locant.setValue(valuein);
	}
	
	public String toString() {
		String remain = null;
		switch (value) {
			case STEREO_R: 
				remain = "R"; break;
			case STEREO_S: 
				remain = "S"; break;
			case STEREO_r: 
				remain = "r"; break;
			case STEREO_s: // also STEREO_E
				if (bondstereo)
					remain = cisTrans ? "trans" : "E";
				else remain = "s";
				break;
			case ENDO:
				remain = "endo"; break;
			case EXO:
				remain = "exo"; break;
			case STEREO_L: 
				remain = "L"; break;
			case STEREO_D: 
				remain = "D"; break;
			case STEREO_DL: 
				remain = "DL"; break;
			case STEREO_Z: 
				remain = cisTrans ? "cis" : "Z"; break;
			default:
				break;
		}
		// Examples: locant 2 with R gives 2R, and an empty trans gives trans; a locant that prints
		// as 0 is dropped, so 0 with S gives S.
		String locantText = (locant == null || isEmpty()) ? "" : locant.toString();
		if (extraCis)
			remain += "-cis";
		if (extraTrans)
			remain += "-trans";
		return locantText.equals("0") ? remain : locantText + remain;
	}

	public boolean isBondStereo() {
		return bondstereo;
	}
	
	public boolean isChiral() {
		// The bondstereo check keeps E, which shares 64 with s, from counting as chiral.
		return !bondstereo && (value == STEREO_R || value == STEREO_S || value == STEREO_s || value == STEREO_r);
	}
	
	public int getStereoType() {
		// Gives 1 for double-bond stereo, -1 when no code is set, and 0 otherwise.
		return bondstereo ? 1 : value == -1 ? -1 : 0;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof StereoNumber))
			return false;
		StereoNumber oo = (StereoNumber) obj;
		// relative, empty and cisTrans are not compared, so a cis descriptor equals a Z one at the
		// same locant.
		return locant.equals(oo.locant) && bondstereo == oo.bondstereo && value == oo.value;
	}

	protected static boolean isStereoDescriptor(String descriptor) {
		return isVonBaeyerDescriptor(descriptor) || isLDconfigDescriptor(descriptor) || descriptor.endsWith("cis") || descriptor.endsWith("trans");
	}

	protected static boolean isVonBaeyerDescriptor(String descriptor) {
		// One trailing closing bracket is removed first, so "2-exo)" still counts.
		if (")]}".indexOf(descriptor.charAt(descriptor.length() - 1)) > -1)
			descriptor = descriptor.substring(0, descriptor.length() - 1); // get rid of parenthesis mark "al)"
		if (descriptor.endsWith("exo") || descriptor.endsWith("endo"))
			return true;
		return false;
	}

	protected static boolean isLDconfigDescriptor(String descriptor) {
		if (descriptor == null || descriptor.length() != 1)
			return false;
		return descriptor.equals("L") || descriptor.equals("D");
	}

	boolean isCis() {
		return cisTrans && this.value == STEREO_Z;
	}

	boolean isTrans() {
		return cisTrans && this.value == STEREO_E;
	}

	public Locant getBasicLocant() {
		return locant;
	}

	public int getChirality() {
		int flag = relative ? 1 : 0; // lowest bit marks relative stereo
		// The returned bits equal the constants: a relative S gives 16 | 1 = 17. Codes other than
		// R, S, r and s throw.
		switch (getStereoData()) {
			case STEREO_R:
				return flag | 8;
			case STEREO_S:
				return flag | 0x10;
			case STEREO_r:
				return flag | 0x20;
			case STEREO_s:
				return flag | 0x40;
			default:
				throw new RuntimeException("Stereo: " + getStereoData());
		}
	}

	public int getStereoFlag() {
		// Only codes 64 and 128 are accepted; any other code throws.
		switch (getStereoData()) {
			case STEREO_E:
				return 64;
			case STEREO_Z:
				return 128;
			default:
				throw new RuntimeException("Stereo: " + getStereoData());
		}
	}

	public void setExtraCis() {
		extraCis = true;
	}

	public void setExtraTrans() {
		extraTrans = true;
	}

	public static boolean setChirality(Molecule mol, MolAtom atom, int chirality) {
		boolean relative = (chirality & 1) != 0;
		// Bit 0 is cleared before the molecule gets the code. The atom joins stereo group 1 of
		// type 2 only when setting succeeded and either this flag or the global rel state is set.
		boolean ok = mol.setChirality(mol.indexOf(atom), chirality & ~1);
		if (ok && (N2S.getState().rel || relative)) {		
			atom.setStereoGroupType(2);
			atom.setStereoGroupNumber(1);
		}
		return ok;
	}
}
