/*
 * Bond locant of a first SimpleLocant and an optional second one, printed as first or
 * first(second). getValue and setValue act on the first locant only, and equals counts two missing
 * seconds as a match.
 */
package beldetia.naming.n2s.lex.data;

/**
 * bond link
 */
public class BondNumber extends Locant {

    private SimpleLocant num1;
    private SimpleLocant num2;

    public BondNumber(SimpleLocant num1) {
        this.num1 = num1;
        this.num2 = null;
    }

    public BondNumber(SimpleLocant num1, SimpleLocant num2) {
        this.num1 = num1;
        this.num2 = num2;
    }

    public SimpleLocant getFirstLocant() {
        return num1;
    }

    /**
     * Both setters build a new SimpleLocant, so a locant obtained earlier from a getter keeps its
     * old value.
     */
    public void setFirstLocant(int value, int parent) {
        this.num1 = new SimpleLocant(value, parent);
    }

    public SimpleLocant getSecondLocant() {
        return num2;
    }

    public void setSecondLocant(int value, int parent) {
        this.num2 = new SimpleLocant(value, parent);
    }

    public int getValue() {
        return num1.getValue();
    }

    public void setValue(int value) {
        num1.setValue(value);
    }

    public String toString() {
        String str = num1.toString();
        if (num2 != null) {
            str += "(" + num2.toString() + ")";
        }
        return str;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof BondNumber)) {
            return false;
        }
        BondNumber other = (BondNumber) obj;
        // num1 is dereferenced directly, so the first locant must be set on this instance.
        return num1.equals(other.num1)
                && ((num2 == null && other.num2 == null)
                    || (num2 != null && num2.equals(other.num2)));
    }
}
