/*
 * Ring locant that prints as its number plus up to two bracketed superscripts, where -1 marks a
 * superscript as absent.
 */
package beldetia.naming.n2s.lex.data;

/** Locant with optional superscript numbers in brackets */
public class RingNumber extends Locant {
	private int first = -1, second = -1;

	public RingNumber(int valu) {
		this(valu, -1, -1);
	}

	public RingNumber(int valu, int fr) {
		this(valu, fr, -1);
	}

	public RingNumber(int valu, int fr, int se) {
		value = valu;
		first = fr;
		second = se;
	}

	public int getFirst() {
		// An absent superscript reads as 0; hasFirst and hasSecond need a value above 0, while
		// toString prints any value from 0 up.
		return Math.max(first, 0);
	}

	public void setFirst(int fr) {
		first = fr;
	}
	
	public boolean hasFirst() {
		return first > 0;
	}

	public int getSecond() {
		return Math.max(second, 0);
	}

	public void setSecond(int se) {
		second = se;
	}

	public boolean hasSecond() {
		return second > 0;
	}

	public String toString() {
		// Example: RingNumber(3, 5, 7) prints 3^(5,7) and RingNumber(3, 5) prints 3^(5).
		String valu = new SimpleLocant(value).toString();
		if (first > -1) {
			valu += "^(" + Integer.toString(first);
			if (second > -1)
				valu += "," + Integer.toString(second);
			valu += ")";
		}
		return valu;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof RingNumber))
			return false;
		RingNumber oo = (RingNumber)obj;
		return (first == oo.first) && (second == oo.second) && super.equals(obj);
	}
}
