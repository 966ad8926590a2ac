package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.util.IntRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * 
 *         <p>
 *         Class represents property definition of a homology structure in a
 *         similar way like in an SDF file. There are three basic kind of
 *         properties: atom property (MolAtom.propertyKeySet()), text note
 *         and ring property. Currently supported property values:
 *         <ul>
 *         <li>BRANCHING
 *         <li>SATURATION
 *         <li>RINGTYPE
 *         <li>SIZE
 *         <li>DTCOUNT
 *         <li>TEXTNOTES
 *         </ul>
 *         <br>
 * 
 */
public class HomologyProperties {

	/** text note value for atoms with attachments */
	public static enum AttachmentNumberType {

		/**
		 * string value denoting atoms with attachments without
		 * specification of the concrete number of attachments
		 */
		ONE(">", new IntRange("1-")),

		/**
		 * string value denoting atoms with attachments with specification that
		 * at least 2 attachments should be connected
		 */
		MORE(">>", new IntRange("2-"));

		/**
		 * The token written in the text note, and the attachment count it accepts. For example,
		 * ONE accepts 1 or more and MORE accepts 2 or more.
		 */
		final String stringRepresentation;
		IntRange range;

		private AttachmentNumberType(String repr, IntRange range) {
			this.stringRepresentation = repr;
			this.range = range;
		}

		/**
		 * returns the string representation of AttachmentNumberType as used in
		 * the text note.
		 */
		public String toString() {
			return stringRepresentation;
		}

		public IntRange getRange() {
			return range;
		}
	}

	/** enum denoting property value string for size of homology structure */
	public static enum SizeType {
		/** denotes a size from 1 to 6 atoms */
		LOW("LO", new IntRange("1-6")),
		/** denotes a size from 7 to 10 atoms */
		MIDDLE("MID", new IntRange("7-10")),
		/** denotes a size of at least 11 atoms */
		HIGH("HI", new IntRange("11-"));

		private final String stringRepresentation;
		private final IntRange range;

		private SizeType(String stringRepresentation, IntRange range) {
			this.stringRepresentation = stringRepresentation;
			this.range = range;
		}

		/**
		 * returns the string representation of SizeType as used in the
		 * property value.
		 */
		public String toString() {
			return stringRepresentation;
		}

		/**
		 * 
		 * @return the IntRange represented of the size. the returned IntRange
		 *         is a new one that can be modified without side effects
		 */
		private IntRange getRange() {
			// A copy is built from the string form because processSizeProperty unions into the
			// result and may keep it as the carbon range, which must not change the shared
			// constant.
			return new IntRange(this.range.toString());
		}

		/** get SizeType by string value */
		public static SizeType fromString(String s) {
			// Matching ignores case, and an unknown token gives null.
			for (SizeType t : values()) {
				if (t.stringRepresentation.equalsIgnoreCase(s)) {
					return t;
				}
			}
			return null;
		}

		/**
		 * form a compound string from size type parameters to specify the
		 * size of a homology
		 * 
		 * @return null if none of the parameters or all of the three were
		 *         true
		 */
		public static String toConcatenatedString(boolean low, boolean middle,
				boolean high) {
			// r counts the selected flags. Selecting none or all three means no size restriction,
			// so null is returned.
			int r = 0;
			if (low) {
				r++;
			}
			if (middle) {
				r++;
			}
			if (high) {
				r++;
			}
			if (r == 3 || r == 0) {
				return null;
			}
			StringBuffer res = new StringBuffer();
			boolean[] inp = new boolean[] { low, middle, high };
			// Values come out in declaration order, so (true, false, true) gives "LO HI". A
			// separator is added only while selected values remain, so there is no trailing space.
			for (int i = 0; i < inp.length; i++) {
				if (inp[i]) {
					res.append(HomologyProperties.SizeType.values()[i]
							.toString());
					r--;
					if (r != 0) {
						res.append(" ");
					}
				}

			}
			return res.toString();
		}

		/** returns the array of size type from it's concatenated form */
		public static SizeType[] fromConcatenatedString(String s) {
			// Tokens are split on single spaces and unknown tokens are dropped, so "LO foo HI"
			// gives [LOW, HIGH]. An input with no known token gives an empty array.
			String[] values = s.split(" ");
			ArrayList<SizeType> res = new ArrayList<SizeType>();
			for (String v : values) {
				SizeType r = SizeType.fromString(v);
				if (r != null) {
					res.add(r);
				}
			}
			return res.toArray(new SizeType[0]);
		}
	}

	/** textnote value for specifying type of rings */
	public static enum RingTypeType {
		/**
		 * value for specifying fused rings
		 */
		FUSED("FU"),
		/**
		 * value for specifying non-fused monocyclic rings
		 */
		MONOCYCLIC("MON");

		private final String stringRepresentation;

		private RingTypeType(String stringRepresentation) {
			this.stringRepresentation = stringRepresentation;
		}

		/**
		 * returns the string representation of RingTypeType as used in the
		 * property value.
		 */
		public String toString() {
			return stringRepresentation;
		}

		/** creates an instance from its string representation */
		public static RingTypeType fromString(String s) {
			if (s.equalsIgnoreCase(FUSED.stringRepresentation)) {
				return FUSED;
			}
			if (s.equalsIgnoreCase(MONOCYCLIC.stringRepresentation)) {
				return MONOCYCLIC;
			}
			return null;
		}
	}

	/** textnote value type for denoting saturation */
	public static enum SaturationType {
		SATURATED("SAT"), UNSATURATED("UNS");

		private final String stringRepresentation;

		private SaturationType(String stringRepresentation) {
			this.stringRepresentation = stringRepresentation;
		}
		
		/**
		 * returns the string representation of SaturationType as used in the
		 * property value.
		 */
		@Override
		public String toString() {
			return stringRepresentation;
		}

		public static SaturationType fromString(String s) {
			if (s.equalsIgnoreCase(SATURATED.stringRepresentation)) {
				return SATURATED;
			}
			if (s.equalsIgnoreCase(UNSATURATED.stringRepresentation)) {
				return UNSATURATED;
			}
			return null;
		}
	}

	/** type for specifying branching property of a homology */
	public static enum BranchingType {
		STRAIGHT("STR"), BRANCHED("BRA");

		private final String stringRepresentation;

		private BranchingType(String stringRepresentationP) {
			stringRepresentation = stringRepresentationP;
		}
		
		/**
		 * returns the string representation of BranchingType as used in the
		 * property value.
		 */
		@Override
		public String toString() {
			return stringRepresentation;
		}

		public static BranchingType fromString(String s) {
			if (s.equalsIgnoreCase(STRAIGHT.stringRepresentation)) {
				return STRAIGHT;
			}
			if (s.equalsIgnoreCase(BRANCHED.stringRepresentation)) {
				return BRANCHED;
			}
			return null;
		}
	}

	
	
	
	/**
	 * A null field means the property gave no constraint.
	 */
	private IntRange[] bondTypeRanges = null;
	private HashMap<Integer, IntRange> atomTypeRanges =  null;
	private HashMap<Integer, AttachmentNumberType> atomTypeAttachment = null;
	private IntRange numberOfCarbonAtoms = null;
	private IntRange numberOfHeteroAtoms = null;
	private IntRange numberOfDeuteriums = null;
	private IntRange numberOfTritiums = null;
	/** ring related */
	private IntRange numberOfRings = null;
	/** ring related */
	private IntRange numberOfRingAtoms = null;
	private BranchingType branching = null;
	private SaturationType saturation = null;
	private RingTypeType fuseness = null;

	/**
	 * bondTypeRanges has four slots so a bond type can be used directly as the index. Only slots 2
	 * and 3 are ever filled.
	 */
	private void init() {
		atomTypeRanges = new HashMap<Integer, IntRange>();
		atomTypeAttachment = new HashMap<Integer, HomologyProperties.AttachmentNumberType>();
		// indexed by bond type (double: 2, triple: 3)
		bondTypeRanges = new IntRange[4];
	}
	
	
	public HomologyProperties() {
		init();
	}

	/**
	 * initializes a HomologyProperties instance with the properties extracted
	 * from the properties of a MolAtom
	 * 
	 * @param a
	 *            the atom to read the properties from
	 */
	public HomologyProperties(MolAtom a) {
		init();
		readAtomProperties(a);
	}

	/**
	 * reads the homology related string property values of the atom to fill
	 * the local variables
	 */
	public void readAtomProperties(MolAtom a) {

		String s;
		// Only String values are read. A repeated property replaces the earlier value, except
		// carbon ranges from SIZE and C entries, which are intersected.
		for (String k : a.propertyKeySet()) {
			Object val = a.getProperty(k);

			if (!(val instanceof String)) {
				continue;
			}
			if (k.equalsIgnoreCase("BRANCHING")) {
				s = (String) val;
				branching = BranchingType.fromString(s);
			} else if (k.equalsIgnoreCase("SATURATION")) {
				s = (String) val;
				saturation = SaturationType.fromString(s);
			} else if (k.equalsIgnoreCase("RINGTYPE")) {
				s = (String) val;
				fuseness = RingTypeType.fromString(s);
			} else if (k.equalsIgnoreCase("SIZE")) {
				s = (String) val;
				processSizeProperty(s);
			} else if (k.equalsIgnoreCase("DTCOUNT")) {
				s = (String) val;
				processDeuteriumTritium(s);
			} else if (k.equalsIgnoreCase("TEXTNOTES")) {
				s = (String) val;
				processTextnote(s);
			}
		}
	}

	/**
	 * storing the string representation of int ranges in the given property.
	 * only the part before the '/' sign is used, its entries are separated by
	 * commas:
	 * <ul>
	 * <li>CRange: - specifying the number of the carbon atoms in the
	 * homological structure</li>
	 * <li>XRange: - specifying the number of the hetero atoms</li>
	 * <li>ERange, YRange: - specifying the number of double and triple
	 * bonds</li>
	 * <li>NRRange, RARange: - specifying the number of rings and ring
	 * atoms</li>
	 * <li>&gt;Symbol, &gt;&gt;Symbol: - specifying atom types with
	 * attachments</li>
	 * <li>SymbolRange: - specifying the number of atoms of the given type,
	 * e.g. O0-2</li>
	 * </ul>
	 * 
	 * Forming ranges:
	 * <ul>
	 * <li>at least 4: "4-"
	 * <li>maximum 8: "-8"
	 * <li>from 3 to 6: "3-6"
	 * <li>0,1,2 or 4 : "0-2,4"
	 * <li>1 or at least 4: "1,4-"
	 * </ul>
	 * 
	 * @param in
	 *            the text note
	 * @throws IllegalArgumentException
	 *             if property cannot be parsed
	 */
	private void processTextnote(String in) {
		in = in.substring(0, in.contains("/") ? in.indexOf("/") : in.length());

		// Empty entries, such as those from ",," or a trailing comma, are skipped. An entry of one
		// character has no range and is rejected.
		String[] ranges = in.split(",");
		for (String r : ranges) {
			if (r.length() == 0) {
				continue;
			}
			if (r.length() < 2) {
				throw new IllegalArgumentException(
						"Erroneous text note format: " + in);
			}
			try {
				switch (r.charAt(0)) {
				case '>':
					processAttachment(r);
					break;
				case 'C':
					// A C entry is intersected with any earlier C or SIZE range, so both must
					// hold. The other letters overwrite.
					if (numberOfCarbonAtoms == null) {
						numberOfCarbonAtoms = new IntRange(r.substring(1));
					} else {
						numberOfCarbonAtoms.intersectionWith(new IntRange(r
								.substring(1)));

					}
					break;
				case 'E':
					bondTypeRanges[2] = new IntRange(r
							.substring(1));
					break;
				case 'Y':
					bondTypeRanges[3] = new IntRange(r
							.substring(1));
					break;
				case 'X':
					numberOfHeteroAtoms = new IntRange(r.substring(1));
					break;
				// R falls through to N when it is not "RA", and N falls through to the atom range
				// when it is not "NR". Entries such as "Na1-2" are therefore read as atom counts.
				case 'R':
					if (r.charAt(1) == 'A') {
						numberOfRingAtoms = new IntRange(r.substring(2));
						break;
					}
				case 'N':
					if (r.charAt(1) == 'R') {
						numberOfRings = new IntRange(r.substring(2));
						break;
					}
				default:
					processAtomRange(r);
				}
			} catch (Exception e) {
				// Any parse error, including index errors, is reported with the whole note.
				throw new IllegalArgumentException("Erroneous text note format: " + in);
			}
		}
	}

	/**
	 * 
	 * @param in
	 *            string as O0-2
	 */
	private void processAtomRange(String in) {
		// atomTypeRange[1] holds the length of the symbol, which is where the range starts. The
		// two-letter symbol is tried first. For "O0-2", numOf("O0") is 0, so "O" is used with
		// range "0-2".
		int[] atomTypeRange = new int[2];
		int atno = MolAtom.numOf(in.substring(0, 2));
		if (atno == 0) {
			atomTypeRange[1] = 1;
			atno = MolAtom.numOf(in.substring(0, 1));
		} else {
			atomTypeRange[1] = 2;
		}
		if (atno == 0) {
			throw new IllegalArgumentException("Erroneous text note format: "
					+ in);
		}
		atomTypeRanges.put(atno, new IntRange(in.substring(atomTypeRange[1])));
	}

	private void processAttachment(String in) {
		// ">>" must be tested first because ">" is also a prefix of it.
		if (in.startsWith(">>")) {
			atomTypeAttachment.put(MolAtom.numOf(in.substring(2)),
					AttachmentNumberType.MORE);
		} else if (in.startsWith(">")) {
			atomTypeAttachment.put(MolAtom.numOf(in.substring(1)),
					AttachmentNumberType.ONE);
		}
	}

	/**
	 * reads deuterium and tritium properties from the string as given like
	 * "D0-2T1-2"
	 */
	private void processDeuteriumTritium(String dtProp) {
		// Letters are lowercased, so D and T match in either case. Only the first 'd' and first
		// 't' are used.
		dtProp = dtProp.toLowerCase();
		int indD = dtProp.indexOf('d');
		int indT = dtProp.indexOf('t');
		try {
			if (indD > -1) {
				// When t comes before d, the deuterium range runs to the end of the string, so
				// "T1-2D0-2" gives D "0-2". With "dt1-2", both counts share "1-2". With
				// "d0-2t1-2", D gets "0-2".
				if (indT < indD) {
					numberOfDeuteriums = new IntRange(dtProp
							.substring(indD + 1));
				}
				// check 't' sign following 'd' -> belonging to 'd'
				else if (indT == indD + 1) {
					numberOfDeuteriums = new IntRange(dtProp
							.substring(indD + 2));
					numberOfTritiums = new IntRange(dtProp.substring(indD + 2));
					// no other property string follows such property
					return;
				} else {
					numberOfDeuteriums = new IntRange(dtProp.substring(
							indD + 1, indT));
				}
			}
			// Tritium mirrors the deuterium cases. When d comes before t, the range runs to the
			// end of the string.
			if (indT > -1) {
				if (indD < indT) {
					numberOfTritiums = new IntRange(dtProp
							.substring(indT + 1));
				}
				// check 'd' sign following 't' -> sharing the same range
				else if (indD == indT + 1) {
					numberOfTritiums = new IntRange(dtProp.substring(indT + 2));
				} else {
					numberOfTritiums = new IntRange(dtProp.substring(indT + 1,
							indD));
				}
			}
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(
					"Erroneous deuterium count format: " + dtProp, e);
		}
	}

	/**
	 * The selected sizes are unioned, so "LO MID" gives 1-10. The result is then intersected with
	 * any existing carbon range.
	 */
	private void processSizeProperty(String sizeProp) {
		SizeType[] st = SizeType.fromConcatenatedString(sizeProp);
		// An input with no known size token changes nothing.
		if (st.length==0) return;
		IntRange res = st[0].getRange(); 
		for (int i = 1; i < st.length; i++) {
			res.unionWith(st[i].getRange());
		}
		if (numberOfCarbonAtoms == null) {
			numberOfCarbonAtoms = res;
		} else {
			numberOfCarbonAtoms.intersectionWith(res);
		}
	}
	/** 
	 * @param bondType the bond type (1: single, 2: double, 3: triple)
	 * @return the acceptable ranges related to the given bond type
	 */
	public final IntRange getBondTypeRange(int bondType) {
		// Only 1 to 3 are accepted. Type 1 always returns null, because text notes set only slots
		// 2 and 3.
		if (bondType > 3 || bondType < 1) {
			return null;
		}
		return bondTypeRanges[bondType];
	}

	public final Set<Integer> getAtomTypesWithConstraint() {
		// This returns the live key set of the internal map.
		return this.atomTypeRanges.keySet();
	}

	public final IntRange getAtomTypeConstraint(Integer atomType) {
		return atomTypeRanges.get(atomType);
	}

	public final Set<Integer> getAtomTypesWithAttachment() {
		return this.atomTypeAttachment.keySet();
	}

	public final AttachmentNumberType getAtomTypeAttachment(Integer atomType) {
		return atomTypeAttachment.get(atomType);
	}

	/**
	 * 
	 * @return range related to the "number of hetero atoms" title OR null if a
	 *         number of hetero atoms range was not given for current acm
	 */
	public final IntRange getNumberOfHeteroAtoms() {
		return numberOfHeteroAtoms;
	}

	/**
	 * 
	 * @return range related to the "number of carbon atoms" title OR null if a
	 *         carbon atoms range was not given for current acm
	 */
	public final IntRange getNumberOfCarbonAtoms() {
		return numberOfCarbonAtoms;
	}

	/**
	 * 
	 * @return range related to the "number of hydrogen-2 atoms" title OR null
	 *         if a number of hydrogen-2 atoms range was not given for current
	 *         acm
	 */
	public final IntRange getNumberOfDeuteriums() {
		return numberOfDeuteriums;
	}

	/**
	 * 
	 * @return range related to the "number of hydrogen-3 atoms" title OR null
	 *         if a number of hydrogen-3 atoms range was not given for current
	 *         acm
	 */
	public final IntRange getNumberOfTritiums() {
		return numberOfTritiums;
	}

	/**
	 * 
	 * @return IntRange related to number of rings OR null if not given for this
	 *         structure
	 */
	public final IntRange getNumberOfRings() {
		return numberOfRings;
	}

	/**
	 * 
	 * @return IntRange related to number of ring atoms OR null if not specified
	 *         for this structure
	 */
	public final IntRange getNumberOfRingAtoms() {
		return numberOfRingAtoms;
	}

	/**
	 * 
	 * @return returns type related to the given Homology structure (branched or
	 *         straight) or null if there is no branching requirement
	 */
	public final BranchingType getBranching() {
		return branching;
	}

	/**
	 * 
	 * @return type related to the given Homology structure (saturated or
	 *         unsaturated) or null if there is no saturation requirement
	 */
	public final SaturationType getSaturation() {
		return saturation;
	}

	/**
	 * 
	 * @return type related to the given Homology structure (fused or monocyclic) 
	 * or null if there is no fuseness requirement
	 */
	public final RingTypeType getFuseness() {
		return fuseness;
	}

}
