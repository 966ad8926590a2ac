package beldetia.jep;

import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;

import java.util.List;

/**
 * A compiled chemical terms expression. Evaluate it on a context: the context's values become
 * the expression's variables and the chemical functions work on its molecule.
 */
public class ChemJEP {
    private final JEP jep;
    private final List<ChemFunction> functions;
    private final String expression;
    private final Standardizer standardizer;

    /**
     * Only Evaluator builds this. The functions are the ChemFunction objects registered in this
     * jep, and no other expression shares them.
     */
    ChemJEP(JEP jep, List<ChemFunction> functions, String expression, Standardizer standardizer) {
        this.jep = jep;
        this.functions = functions;
        this.expression = expression;
        this.standardizer = standardizer;
    }

    /**
     * Evaluates the expression.
     * @param context the context
     * @return the value (a Double, an array, a String ...)
     * @throws ParseException if the evaluation fails
     */
    public synchronized Object evaluate(ChemContext context) throws ParseException {
        // Synchronized because each call sets the variables of the one JEP and the context of the
        // shared function objects, so parallel calls would mix contexts. The molecule is cloned
        // before it is standardized, which leaves the caller's molecule unchanged.
        if (standardizer != null && context.getMolecule() != null) {
            context = new StandardizedContext(context, standardizer);
        }
        String[] names = context.getVariableNames();
        for (int i = 0; i < names.length; ++i) {
            Object v = context.getVariable(names[i]);
            // A null value becomes NaN, the same value the names got at compile time, so every
            // name always has a value.
            jep.addVariableAsObject(names[i], v != null ? v : ChemFunction.NAN);
        }
        // This must happen before getValueAsObject, because the functions read the molecule from
        // the context while the expression is evaluated.
        for (ChemFunction f : functions) {
            f.setContext(context);
        }
        Object o = jep.getValueAsObject();
        // A null value counts as a failure even when JEP reports no error.
        if (o == null || jep.hasError()) {
            String info = jep.getErrorInfo();
            throw new ParseException("Cannot evaluate " + expression
                                     + (info != null && info.length() > 0 ? ": " + info.trim() : ""));
        }
        return o;
    }

    /**
     * Evaluates the expression as a condition.
     * @param context the context
     * @return true for a nonzero number (the comparisons and logical operators give 1 or 0)
     * @throws ParseException if the evaluation fails or the value is not a number
     */
    public boolean evaluate_boolean(ChemContext context) throws ParseException {
        Object o = evaluate(context);
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        }
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // NaN, the value of a function that could not be calculated, counts as false.
            return !Double.isNaN(d) && d != 0;
        }
        throw new ParseException("Not a condition: " + expression + " gives " + o);
    }

    /** A context whose molecule is a standardized copy of another context's molecule. */
    private static class StandardizedContext implements ChemContext {
        private final ChemContext context;
        private final Molecule mol;

        StandardizedContext(ChemContext context, Standardizer standardizer) {
            this.context = context;
            this.mol = context.getMolecule().cloneMolecule();
            standardizer.standardize(mol);
        }

        public Molecule getMolecule() {
            return mol;
        }

        public Integer getAtomIndex() {
            return context.getAtomIndex();
        }

        public String[] getVariableNames() {
            return context.getVariableNames();
        }

        public Object getVariable(String name) {
            return context.getVariable(name);
        }
    }
}
