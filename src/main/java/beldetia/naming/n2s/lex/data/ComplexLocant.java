/*
 * Holds two SimpleLocants, such as the pairs anhydro merges. Value access reads and writes the
 * first part only, while toString, equals and getMaxParent use both parts.
 */
package beldetia.naming.n2s.lex.data;

/**
 * Pair of locants.
 */
public class ComplexLocant extends Locant {
    SimpleLocant firstLocant, secondLocant;

    public ComplexLocant(SimpleLocant first, SimpleLocant second) {
        this.firstLocant = first;
        this.secondLocant = second;
    }

    public SimpleLocant getFirstLocant() {
        return firstLocant;
    }

    public void setFirstLocant(SimpleLocant first) {
        this.firstLocant = first;
    }

    public SimpleLocant getSecondLocant() {
        return secondLocant;
    }

    public void setSecondLocant(SimpleLocant second) {
        this.secondLocant = second;
    }

    public int getValue() {
        return firstLocant.getValue();
    }

    public void setValue(int value) {
        firstLocant.setValue(value);
    }

    public String toString() {
        // String.valueOf prints a missing second part as "null", while a missing first part
        // throws.
        return firstLocant.toString() + "," + String.valueOf(secondLocant);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ComplexLocant)) {
            return false;
        }
        ComplexLocant other = (ComplexLocant) obj;
        // Both parts are compared directly, so equals needs both of them set on this instance.
        return firstLocant.equals(other.firstLocant) && secondLocant.equals(other.secondLocant);
    }

    public int getMaxParent() {
        // Reports the larger of the two parts' getMaxParent results.
        return Math.max(firstLocant.getMaxParent(), secondLocant.getMaxParent());
    }
}
