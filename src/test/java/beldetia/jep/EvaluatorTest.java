/*
 * Compiles Chemical Terms expressions with Evaluator and evaluates them on search contexts that
 * hold a query, a target and a hit given as atom indexes. Constants come from a properties file,
 * and plugin functions act on the target. Syntax errors and unknown function names fail at compile
 * time with ParseException. A license refusal inside a function surfaces as ParseException at
 * evaluation.
 */
package beldetia.jep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.jep.context.SearchContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.nfunk.jep.ParseException;

/**
 * Chemical terms expressions compiled by the evaluator and evaluated on a search context.
 */
public class EvaluatorTest {

    /**
     * A class rule, so one folder serves every test of the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filterExpressionOnASearchHit() throws Exception {
        File config = tmp.newFile("constants.properties");
        Files.write(config.toPath(), "limit=5\n".getBytes("UTF-8"));
        // limit is read from the properties file. With hit {2, 3} the sum is 5, and 5 + 1 = 6 > 5
        // is true; with {0, 1} it gives 1 + 1 = 2, which is false.
        ChemJEP jep = new Evaluator(config).compile("sum(hit) + 1 > limit", SearchContext.class);
        SearchContext context = new SearchContext();
        context.setQuery(MolImporter.importMol("CO"));
        context.setTarget(MolImporter.importMol("CCCO"));
        context.setHit(new int[] {2, 3});
        assertTrue(jep.evaluate_boolean(context));
        context.setHit(new int[] {0, 1});
        assertFalse(jep.evaluate_boolean(context));
        // NaN values of an array are left out of the sum
        assertEquals(4.0, ((Number) new Evaluator().compile("sum(hit)", SearchContext.class)
            .evaluate(new ArrayContext(new double[] {1, Double.NaN, 3}))).doubleValue(), 0);
    }

    @Test
    public void pluginFunctionsOnTheTarget() throws Exception {
        SearchContext context = new SearchContext();
        context.setTarget(MolImporter.importMol("NCC(=O)O"));
        context.setHit(new int[] {0, 1});
        Evaluator ev = new Evaluator();
        // sum(hit) adds 0 + 1, so mass() has to give about 75.067 for the target.
        assertEquals(76.067, ((Number) ev.compile("mass() + sum(hit)", SearchContext.class)
            .evaluate(context)).doubleValue(), 0.001);
        assertEquals("C2H5NO2", ev.compile("formula()", SearchContext.class).evaluate(context));
        assertTrue(ev.compile("tpsa() > 60 && resonantCount() == 1", SearchContext.class).evaluate_boolean(context));
        // a refused calculation leaves no result behind for the next one
        for (String expr : new String[] {"charge(0)", "sum(charge())"}) {
            try {
                ev.compile(expr, SearchContext.class).evaluate(context);
                fail("charges calculated without a license");
            } catch (ParseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("No valid license found for Charge Plugin Group"));
            }
        }
    }

    @Test
    public void syntaxErrorsAndUnknownNamesAreRefused() {
        // The first expression is cut off and the second names an unknown function; both report
        // "Syntax error in" followed by the expression.
        for (String expr : new String[] {"sum(hit) >", "volume() > 100"}) {
            try {
                new Evaluator().compile(expr, SearchContext.class);
                fail("compiled: " + expr);
            } catch (ParseException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Syntax error in " + expr));
            }
        }
    }

    /** A search context whose hit is an array of numbers. */
    public static class ArrayContext extends SearchContext {
        /**
         * Stands in for the hit, so sum can be given an array with NaN entries.
         */
        private final double[] values;

        /**
         * Public no-argument constructor, giving an empty hit array.
         */
        public ArrayContext() {
            this(new double[0]);
        }

        ArrayContext(double[] values) {
            this.values = values;
        }

        /**
         * Only the name hit is redirected; every other variable comes from SearchContext.
         */
        public Object getVariable(String name) {
            return "hit".equals(name) ? values : super.getVariable(name);
        }
    }
}
