/*
 * Base for generic query atoms: each holds a fixed symbol, used as its lookup key, and judges by
 * atomic number which atom types it stands for.
 */
package beldetia.sss.screen.util;

/**
 * Abstract class for generic atom queries.
 *
 */
public abstract class GenericQueryAtom {

    private final String symbol;

    GenericQueryAtom(final String symbol) {
        this.symbol = symbol;
    }

    public abstract boolean isRepresentedAtomType(final int atomType);

    public String getSymbol() {
        return symbol;
    }

}
