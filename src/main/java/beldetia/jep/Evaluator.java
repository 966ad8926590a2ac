package beldetia.jep;

import beldetia.jep.function.Plugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.reaction.Standardizer;
import beldetia.util.CxOptions;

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
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Compiles chemical terms expressions: arithmetic, comparisons and logical operators of JEP with
 * its standard functions and constants, the chemical terms functions of the function table
 * <code>functions.properties</code> beside this class (<code>sum</code>, and the functions that
 * run a calculator plugin, such as <code>mass()</code> or <code>charge(0, "7.4")</code>), the
 * values of the evaluation context (e.g. <code>target</code> of a search) and the constants of a
 * configuration file.
 * <p>
 * The configuration is a properties file of named constants, one <code>name=value</code> a line:
 * a number, or a text such as the SMARTS of a functional group.
 */
public class Evaluator {
    /**
     * This is read from the class path on first use and shared by all evaluators;
     * getFunctionTable's class lock guards it.
     */
    private static Properties functionTable = null;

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
            // Values are kept trimmed but as text. Whether a value is a number is decided each
            // time it is used.
            symbols.put(name, p.getProperty(name).trim());
        }
    }

    /**
     * @return the constants of the configuration by name, each value as written
     */
    public Hashtable<String, Object> getSymbolTable() {
        // This is the live table, so changes to it affect later compiles.
        return symbols;
    }

    /**
     * @return the constants that are not numbers (functional groups, as SMARTS) by name: the
     *         structures a user is shown for them
     */
    public Hashtable<String, String> getFunctionalGroupDisplayMolTable() {
        Hashtable<String, String> t = new Hashtable<String, String>();
        for (String name : symbols.keySet()) {
            // Double.valueOf also accepts "NaN", "Infinity" and a trailing d or f, so such values
            // count as numbers, not functional groups.
            if (number((String) symbols.get(name)) == null) {
                t.put(name, (String) symbols.get(name));
            }
        }
        return t;
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return what the function table tells of each function, by function name
     * @throws ParseException if the function table cannot be read
     */
    public Hashtable<String, CTFunctionData> getFunctionData() throws ParseException {
        Properties table = getFunctionTable();
        Hashtable<String, CTFunctionData> t = new Hashtable<String, CTFunctionData>();
        for (String name : functionNames(table)) {
            boolean plugin = isPlugin(table.getProperty(name + ".class"));
            t.put(name, new CTFunctionData(name, plugin ? CTFunctionData.PLUGIN_FUNCTION
                                                        : CTFunctionData.GENERAL_FUNCTION, table));
        }
        return t;
    }

    private static synchronized Properties getFunctionTable() throws ParseException {
        if (functionTable == null) {
            Properties p = new Properties();
            try {
                // If the file is missing, getResourceAsStream gives null and load throws a
                // NullPointerException, which is caught below as a read failure.
                InputStream is = Evaluator.class.getResourceAsStream("functions.properties");
                try {
                    p.load(is);
                } finally {
                    is.close();
                }
            } catch (IOException | NullPointerException e) {
                throw new ParseException("Cannot read the chemical terms function table: " + e);
            }
            // Only a table that was read successfully is kept, so a failed read is tried again on
            // the next call.
            functionTable = p;
        }
        return functionTable;
    }

    private static List<String> functionNames(Properties table) {
        List<String> names = new ArrayList<String>();
        for (String key : table.stringPropertyNames()) {
            if (key.endsWith(".class")) {
                // "mass.class" gives the function "mass". Other keys, such as "mass.params", are
                // attributes of a function and not names.
                names.add(key.substring(0, key.length() - ".class".length()));
            }
        }
        return names;
    }

    private static boolean isPlugin(String cl) {
        try {
            // A class that is not found counts as a general function. createFunctions then fails
            // to create it and reports the error.
            return CalculatorPlugin.class.isAssignableFrom(Class.forName(cl));
        } catch (ClassNotFoundException e) {
            return false;
        }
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
        // Each expression gets its own JEP, because ChemJEP keeps it and sets variables on it at
        // every evaluation.
        JEP jep = new JEP();
        jep.addStandardFunctions();
        jep.addStandardConstants();
        List<ChemFunction> chemFunctions = new ArrayList<ChemFunction>();
        Hashtable<String, PostfixMathCommandI> functions = createFunctions(chemFunctions);
        for (String name : functions.keySet()) {
            jep.addFunction(name, functions.get(name));
        }
        // Constants that parse as numbers are added as Double so that arithmetic works on them;
        // the others stay as their text.
        for (String name : symbols.keySet()) {
            Double d = number((String) symbols.get(name));
            jep.addVariableAsObject(name, d != null ? d : symbols.get(name));
        }
        String[] names;
        try {
            // The context instance is made only to learn the names. They get NaN so that the
            // parser accepts them, and ChemJEP sets the real values at each evaluation.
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

    /** Creates the chemical terms functions of the function table, a new set for each expression. */
    private Hashtable<String, PostfixMathCommandI> createFunctions(List<ChemFunction> chemFunctions)
            throws ParseException {
        // Function objects are never shared between expressions, because each one holds the
        // context of its ChemJEP.
        Properties table = getFunctionTable();
        Hashtable<String, PostfixMathCommandI> t = new Hashtable<String, PostfixMathCommandI>();
        for (String name : functionNames(table)) {
            String cl = table.getProperty(name + ".class");
            if (isPlugin(cl)) {
                Properties params = new Properties();
                // Every option of the "params" entry becomes a property of the plugin, under the
                // same name.
                CxOptions options = new CxOptions(table.getProperty(name + ".params"));
                for (Iterator<String> it = options.optionNames(); it.hasNext();) {
                    String o = it.next();
                    params.setProperty(o, options.getStringValue(o));
                }
                t.put(name, new Plugin(name, cl, null, params));
            } else {
                try {
                    t.put(name, (PostfixMathCommandI) Class.forName(cl).getDeclaredConstructor().newInstance());
                } catch (Exception e) {
                    throw new ParseException("Cannot create function " + name + ": " + e);
                }
            }
        }
        // Only ChemFunctions take a context, so ChemJEP is given just these.
        for (PostfixMathCommandI f : t.values()) {
            if (f instanceof ChemFunction) {
                chemFunctions.add((ChemFunction) f);
            }
        }
        return t;
    }
}
