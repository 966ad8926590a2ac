package beldetia.naming.n2s.lex.data;

/**
 * Fusion locant of a fused ring name, such as "[2,3-b]": the first and second locant of the
 * attached component and the letter of the fusion bond of the base component.
 */
public class FusedLocant extends Locant {

    private final int first;
    private final int second;

    public FusedLocant(int first, int second, char letter) {
        // The letter is stored as its char code.
        this(first, second, (int) letter);
    }

    public FusedLocant(int first, int second, int letter) {
        this.first = first;
        this.second = second;
        // The fusion letter is kept as the locant value. toString turns it back: (2, 3, 'b') gives
        // "2,3-b".
        this.value = letter;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((FusedLocant) o).first == first && ((FusedLocant) o).second == second;
    }

    @Override
    public int hashCode() {
        // Built from the value, first and second, the same fields equals compares.
        return super.hashCode() * 31 + first * 7 + second;
    }

    @Override
    public String toString() {
        return first + "," + second + "-" + (char) value;
    }
}
