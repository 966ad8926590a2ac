package beldetia.naming.n2s.lex.data;

/**
 * With construction like "loc1<<Locant>>loc2" we need general locant position
 */
public class SpecialLocant extends Locant {
	/**
	 * Shared markers compared by identity; the private constructor allows no others.
	 */
	public static final SpecialLocant loc1 = new SpecialLocant("loc1");
	public static final SpecialLocant loc2 = new SpecialLocant("loc2");
	private String name;
	
	private SpecialLocant(String nameIn) {
		name = nameIn;
	}
	
	public String toString() {
		return name;
	}
}
