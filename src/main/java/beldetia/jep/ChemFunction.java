package beldetia.jep;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

/**
 * A chemical terms function: a JEP function that works on the molecule (or atom) of the context
 * the expression is evaluated in, which {@link ChemJEP} hands to it before each evaluation.
 */
public abstract class ChemFunction extends PostfixMathCommand {

    /** The value of a function that could not be calculated. */
    protected static final Double NAN = new Double(Double.NaN);

    /** The value of a function that has no molecule to work on in the context. */
    protected static final Object UNDECIDED = NAN;

    /**
     * Null until ChemJEP sets it, so before the first evaluation callback gives null for both
     * "mol" and "atom".
     */
    private ChemContext context = null;

    /**
     * @param numberOfParameters the number of arguments, -1 for any number
     */
    protected ChemFunction(int numberOfParameters) {
        // numberOfParameters is the PostfixMathCommand field that JEP checks against the argument
        // count; -1 lets any count through.
        this.numberOfParameters = numberOfParameters;
    }

    /**
     * Sets the context of the next evaluations.
     * @param context the context
     */
    public void setContext(ChemContext context) {
        this.context = context;
    }

    /**
     * Asks the context for the default arguments of the function.
     * @param name "mol" for the molecule, "atom" for the atom index
     * @param arg not used
     * @return the molecule or the atom index, or null if the context has none
     */
    protected Object callback(String name, Object arg) {
        // Without a context there are no default arguments.
        if (context == null) {
            return null;
        }
        if ("mol".equals(name)) {
            return context.getMolecule();
        }
        if ("atom".equals(name)) {
            return context.getAtomIndex();
        }
        return null;
    }

    /**
     * Converts an argument to an int.
     * @param o the argument (a number)
     * @return its integer value
     * @throws ParseException if it is not a number
     */
    protected static int getInt(Object o) throws ParseException {
        if (o instanceof Number) {
            // intValue truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
            return ((Number) o).intValue();
        }
        throw new ParseException("Integer expected instead of " + o);
    }

    /**
     * @return true if the results are kept on the molecule (as {@link beldetia.jep.function.MoleculeData}) and reused
     *         while it does not change
     */
    protected boolean isCached() {
        return true;
    }
}
