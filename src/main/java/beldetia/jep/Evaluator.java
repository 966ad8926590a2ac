package beldetia.jep;

import beldetia.jep.function.Sum;
import beldetia.reaction.Standardizer;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommandI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Compiles chemical terms expressions: arithmetic, comparisons and logical operators of JEP with
 * its standard functions and constants, the chemical terms functions (<code>sum</code>), the
 * values of the evaluation context (e.g. <code>target</code> of a search) and the constants of a
 * configuration file.
 * <p>
 * The configuration is a properties file of named constants, one <code>name=number</code> a line.
 */
public class Evaluator {
    private final Hashtable<String, Object> symbols = new Hashtable<String, Object>();
    private final Standardizer standardizer;

    /**
     * Creates an evaluator with the built-in functions.
     */
    public Evaluator() {
        this.standardizer = null;
    }

    /**
     * Creates an evaluator with the built-in functions and the constants of a configuration file.
     * @param config the configuration file, or null
     * @throws ParseException if the file cannot be read or a value is not a number
     */
    public Evaluator(File config) throws ParseException {
        this(config, null);
    }

    /**
     * Creates an evaluator whose functions work on the molecules standardized.
     * @param config the configuration file, or null
     * @param standardizer the standardizer of the molecules, or null
     * @throws ParseException if the file cannot be read or a value is not a number
     */
    public Evaluator(File config, Standardizer standardizer) throws ParseException {
        this.standardizer = standardizer;
        if (config != null) {
            readConfig(config);
        }
    }

    private void readConfig(File config) throws ParseException {
        Properties p = new Properties();
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(config));
            try {
                p.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new ParseException("Cannot read evaluator configuration " + config + ": " + e.getMessage());
        }
        for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String value = p.getProperty(name).trim();
            try {
                symbols.put(name, Double.valueOf(value));
            } catch (NumberFormatException ex) {
                throw new ParseException("Not a number in " + config + ": " + name + "=" + value);
            }
        }
    }

    /**
     * @return the constants of the configuration by name
     */
    public Hashtable<String, Object> getSymbolTable() {
        return symbols;
    }

    /**
     * Compiles an expression for a kind of context.
     * @param expression the expression
     * @param contextClass the class of the contexts it will be evaluated on (with a public
     *        constructor without arguments)
     * @return the compiled expression
     * @throws ParseException if the expression has a syntax error or unknown names
     */
    public ChemJEP compile(String expression, Class<? extends ChemContext> contextClass) throws ParseException {
        JEP jep = new JEP();
        jep.addStandardFunctions();
        jep.addStandardConstants();
        List<ChemFunction> chemFunctions = new ArrayList<ChemFunction>();
        Hashtable<String, PostfixMathCommandI> functions = createFunctions(chemFunctions);
        for (String name : functions.keySet()) {
            jep.addFunction(name, functions.get(name));
        }
        for (String name : symbols.keySet()) {
            jep.addVariableAsObject(name, symbols.get(name));
        }
        String[] names;
        try {
            names = contextClass.getDeclaredConstructor().newInstance().getVariableNames();
        } catch (Exception e) {
            throw new ParseException("Cannot create context " + contextClass.getName() + ": " + e);
        }
        for (int i = 0; i < names.length; ++i) {
            jep.addVariableAsObject(names[i], ChemFunction.NAN);
        }
        jep.parseExpression(expression);
        if (jep.hasError()) {
            throw new ParseException("Syntax error in " + expression + ": " + jep.getErrorInfo().trim());
        }
        return new ChemJEP(jep, chemFunctions, expression, standardizer);
    }

    /** Creates the chemical terms functions, a new set for each expression. */
    private Hashtable<String, PostfixMathCommandI> createFunctions(List<ChemFunction> chemFunctions) {
        Hashtable<String, PostfixMathCommandI> t = new Hashtable<String, PostfixMathCommandI>();
        t.put("sum", new Sum());
        for (PostfixMathCommandI f : t.values()) {
            if (f instanceof ChemFunction) {
                chemFunctions.add((ChemFunction) f);
            }
        }
        return t;
    }
}
