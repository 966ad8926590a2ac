/*
 * Nitrogen locant that keeps its prime count in the inherited value field, read and written
 * through getParent, setParent and getMaxParent, and its number in azaIndex, read by getNNumber.
 * It parses text with the number before a hyphen and the N, or after the N, and prints N, the
 * number if positive, then one apostrophe per prime.
 */
package beldetia.naming.n2s.lex.data;

public class AzaLocant extends AtomLocant {
    private int azaIndex = 0;

    public AzaLocant(String str) {
        super();
        parseLocant(str);
    }

    public void setParent(int parent) {
        value = parent;
    }

    public int getParent() {
        return value;
    }

    public int getNNumber() {
        return azaIndex;
    }

    public int getAzaIndex() {
        return value;
    }

    private void parseLocant(String s) {
        value = 0;
        azaIndex = 0;

        // E.g. "2-N'" sets azaIndex 2 and continues with "N'"; dropping the leading N leaves one
        // quote, so value becomes 1.
        if (!s.startsWith("N")) {
            azaIndex = stringToInt(s.substring(0, s.indexOf("-")));
            s = s.substring(s.indexOf("-") + 1);
        }

        s = s.substring(1);

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\'') {
                value++;
            } else if (s.charAt(i) == '"') {
                value += 2;
            }
        }
        // Without a number before a hyphen, everything after the N, quotes included, goes to
        // stringToInt.
        if (azaIndex <= 0) {
            azaIndex = stringToInt(s);
        }
    }

    public String toString() {
        String str = "N";
        if (azaIndex > 0) {
            str += Integer.toString(azaIndex);
        }
        for (int i = 0; i < value; i++) {
            str += "'";
        }
        return str;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof AzaLocant)) {
            return false;
        }
        AzaLocant other = (AzaLocant) obj;
        return super.equals(obj) && (azaIndex == other.azaIndex);
    }

    public String getAtomSymbol() {
        return "N";
    }

    public int getMaxParent() {
        return value;
    }

}
