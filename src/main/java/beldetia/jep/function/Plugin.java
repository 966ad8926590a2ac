/*
 * Acts as an expression function that runs a calculator plugin on a molecule, on one atom, on a
 * list of atom indices or on every atom. run pops all arguments and sorts them by runtime type
 * into a molecule, an atom, atom indices, a pH or type string, an option string and a result type
 * name. It then configures a plugin that is created on first use, merging the instance-level
 * parameters with the option string. Finally it computes results, caches each one on the molecule,
 * and pushes either a single result or a double array.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.marvin.calculations.PredictorPlugin;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import org.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;

/**
 * Runs a <tt>CalculatorPlugin</tt> based on the specified context (molecule,
 * atom).
 */
public class Plugin extends ChemFunction {
    private static final String lineSep = System.getProperty("line.separator");

    /**
     * Prefix of every cache key, so results from different function instances on the same molecule
     * stay apart.
     */
    private String id = null;
    private String cl = null;
    private String jar = null;
    private Properties params = null;
    /**
     * Created on the first run from cl and jar and then reused; it is transient, so it is not
     * serialized with the function.
     */
    private transient CalculatorPlugin plugin = null;
    /**
     * Option string that was last applied to the plugin; while it stays null the first run always
     * applies parameters.
     */
    private String localParams = null;
    /**
     * Instance-level parameters with the last option string laid over them; the pH, training id
     * and max checks read it.
     */
    private Properties combinedParams = null;
    private String licenseEnvironment = "";

    public Plugin(String id, String cl, String jar, Properties params) {
        super(-1);
        this.id = id;
        this.cl = cl;
        this.jar = jar;
        this.params = params;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Reads curNumberOfParameters arguments from the stack and pushes exactly one value: NaN,
     * UNDECIDED, a plugin result or a double array.
     */
    public void run(Stack parameters) throws ParseException {
        Molecule mol;
        double ph;
        String params;
        String type;
        Object res;
        String marvinType;
        int atomIdx;
        int[] indices;
        MolAtom a;

        mol = null;
        ph = Double.NaN;
        params = "";
        type = null;
        res = null;
        marvinType = null;
        atomIdx = -1;
        indices = null;
        a = null;

        ArrayList args;
        int intCount, i;

        intCount = 0;
        args = new ArrayList(curNumberOfParameters);
        // The top of the stack is the last argument, so args ends up holding the arguments in
        // reverse order. Number arguments are counted so that two or more of them can be collected
        // as an index list.
        for (i = curNumberOfParameters - 1; i >= 0; --i) {
            Object param;

            param = parameters.pop();
            args.add(param);
            if (param instanceof Number) {
                ++intCount;
            }
        }
        if (intCount > 1) {
            indices = new int[intCount];
        }
        int indexCount = 0;

        // Walking args from the end restores the original argument order, so the indices array is
        // filled first argument first.
        for (i = curNumberOfParameters - 1; i >= 0; --i) {
            Object param;

            param = args.get(i);
            // A null argument ends the call with NaN; all arguments have already been popped, so
            // NaN takes their place.
            if (param == null) {
                parameters.push(NAN);
                return;
            } else if (param instanceof String) {
                String strParam;

                strParam = (String)param;
                // A numeric string, such as "7.4", sets both the pH and type. Otherwise a string
                // containing ':' is the option string, one containing '-' or ',' is a type, and
                // anything else is a result type name. A later string of the same kind overwrites
                // an earlier one.
                try {
                    ph = Double.parseDouble(strParam);
                    type = strParam;
                } catch (NumberFormatException e) {
                    if (strParam.indexOf(":") != -1) {
                        params = strParam;
                    } else if (strParam.indexOf("-") != -1
                            || strParam.indexOf(",") != -1) {
                        type = strParam;
                    } else {
                        marvinType = strParam;
                    }
                }
            } else if (param instanceof Number) {
                // A single number is an atom index, while several numbers form the index list.
                if (intCount == 1) {
                    atomIdx = getInt(param);
                } else {
                    indices[indexCount++] = getInt(param);
                }
            } else if (param instanceof int[]) {
                indices = (int[])param;
            } else if (param instanceof Molecule) {
                mol = (Molecule)param;
            } else {
                if (param instanceof MolAtom) {
                    a = (MolAtom)param;
                } else {
                    throw new ParseException("Illegal argument: " + param);
                }
            }
        }

        try {
            if (plugin == null) {
                plugin = CalculatorPlugin.create(cl, jar);
            }
            plugin.setLicenseEnvironment(licenseEnvironment);
            // Parameters are re-sent only when the option string differs from the one applied
            // last, which saves a reconfiguration on repeated calls.
            if (!params.equals(localParams)) {
                combinedParams = getCombinedParams(this.params, params);
                plugin.setParameters(combinedParams);
                localParams = params;
            }
        } catch (PluginException pe) {
            throw (ParseException) new ParseException(pe.toString()).initCause(pe);
        }

        // The cache key uses the type as given, because the pH branch below may clear type.
        String origType = type;
        // Without a "ph" option, pH-aware plugins take the pH from the numeric string, which is
        // NaN if none was given. type is cleared so the pH text is not later used as a result key.
        if (combinedParams == null
                || combinedParams.getProperty("ph") == null) {
            if (plugin instanceof MajorMicrospeciesAccessorPlugin) {
                ((MajorMicrospeciesAccessorPlugin)plugin).setpH(ph);
                type = null;
            } else if (plugin instanceof MajorMicrospeciesPlugin) {
                ((MajorMicrospeciesPlugin)plugin).setpH(ph);
                type = null;
            } else if (plugin instanceof TautomerizationPlugin) {
                ((TautomerizationPlugin)plugin).setpH(ph);
                type = null;
            }
        }

        if (combinedParams == null
                || combinedParams.getProperty("trainingid") == null) {
            // Unless a training id option is set, a predictor plugin gets a "type" parameter: the
            // result type name if one was given, else the type string.
            if (plugin instanceof PredictorPlugin) {
                try {
                    Properties p = new Properties();
                    p.put("type", marvinType == null ? type : marvinType);
                    ((PredictorPlugin)plugin).setParameters(p);
                } catch (PluginException pe) {
                    throw (ParseException) new ParseException(pe.toString()).initCause(pe);
                }
            }
        }

        // With no atom argument, the atom index comes from the "atom" callback only when no index
        // was passed, and the molecule comes from the "mol" callback. A missing molecule yields
        // UNDECIDED. With an atom argument, its parent is the default molecule and its index
        // overrides any numeric index.
        if (a == null) {
            if (indices == null && atomIdx == -1) {
                Object atom;

                atom = callback("atom", null);
                if (atom != null) {
                    atomIdx = getInt(atom);
                }
            }
            if (mol == null) {
                mol = (Molecule)callback("mol", null);
            }
            if (mol == null) {
                parameters.push(UNDECIDED);
                return;
            }
        } else {
            if (mol == null) {
                mol = (Molecule)a.getParent();
            }
            atomIdx = mol.indexOf(a);
        }

        // bit 1 of the result domain: atomic results
        boolean calcForAll = marvinType == null
                && (plugin.getResultDomain() & CalculatorPlugin.ATOM) != 0
                || marvinType != null
                && (plugin.getResultDomain(marvinType) & CalculatorPlugin.ATOM) != 0;
        int start;
        int end;
        double[] allResults = null;

        // By default the loop runs once, at atomIdx.
        start = atomIdx;
        end = atomIdx + 1;
        // With no type and no single atom, the loop covers the index list or, for atomic results,
        // every atom, and gathers doubles. Otherwise start is -1, which gives one molecule-level
        // pass that later reads result index 0.
        if (type == null && atomIdx == -1) {
            if (indices != null) {
                if (indices.length <= 0) {
                    parameters.push(new double[0]);
                    return;
                }
                end = indices.length;
                allResults = new double[end];
                start = 0;
            } else if (calcForAll) {
                end = mol.getAtomCount();
                allResults = new double[end];
                start = 0;
            }
        }

        // Atomic results on a multi-fragment molecule go to plugins that cannot handle several
        // fragments one fragment at a time.
        boolean isSeparable = calcForAll && !plugin.
                handlesMultiFragmentMolecules() &&
                mol.getFragCount() > 1;

        Molecule[] frags = null;
        MolAtom[] ats = null;
        Molecule actual = null;

        if (isSeparable) {
            ats = new MolAtom[end];
            // Atoms are picked from a copy before that copy is split, so the code can find each
            // atom in its fragment by identity. The molecule passed in is not split.
            Molecule copy = (Molecule)mol.clone();
            for (i = 0; i < end; ++i) {
                ats[i] = copy.getAtom(indices != null ? indices[i] : i);
            }
            frags = copy.convertToFrags();
        }

        for (i = start; i < end; ++i) {
            int idx;
            Data d = null;

            idx = indices != null ? indices[i] : i;

            // The cache entry is stored on the molecule under a key built from id, index, type and
            // options, and is valid only while the molecule's grinv change count is unchanged and
            // once a calculation has given its result.
            if (isCached()) {
                String pid;

                // Example: id "pka", index 3, no type, result type "acidic" and an empty option
                // string give the key "pka(3,null,acidic,)".
                pid = getPID(idx, origType, marvinType, params);
                d = (Data)mol.getPropertyObject(pid);
                long currCC = mol.getGrinvCC();
                // A cache hit in single-result mode pushes the value and returns at once. In array
                // mode it fills the slot and moves on to the next index.
                if (d != null && d.getGrinvCC() == currCC && d.getResult() != null) {
                    // found cached calculation data
                    if (allResults == null) {
                        parameters.push(d.getResult());
                        return;
                    } else {
                        allResults[i] = getDoubleResult(d.getResult());
                        continue;
                    }
                }
                // no cached data found, prepare for caching

                d = new Data(currCC);
                // The entry is stored before the run, but its result is set only after a
                // successful getResult. A failed run therefore leaves a null result, which the
                // check above treats as a miss.
                mol.setPropertyObject(pid, d);
            }

            if (frags != null && i != -1) {
                MolAtom at;

                at = ats[i];
                for (int j = 0; j < frags.length; ++j) {
                    // The atom's index within its fragment replaces the whole-molecule index for
                    // this calculation.
                    idx = frags[j].indexOf(at);
                    if (idx != -1) {
                        actual = frags[j];
                        break;
                    }
                }
            } else {
                actual = mol;
            }

            String errorDescr;

            errorDescr = null;
            try {
                if (marvinType != null) {
                    if (plugin instanceof logPPlugin) {
                        ((logPPlugin)plugin).setUserTypes(marvinType);
                    }
                }

                // For Markush enumeration, the index argument is the maximum structure count
                // unless a "max" option is set. The result is then read at index 0.
                if (plugin instanceof MarkushEnumerationPlugin) {
                    if (combinedParams == null
                            || combinedParams.getProperty("max") == null) {
                        ((MarkushEnumerationPlugin)plugin).setMaxStructureCount(
                                idx);
                    }
                    idx = -1;
                }
            	plugin.checkMolecule(actual);
                plugin.setMolecule(actual);

                boolean finished = plugin.run();
                // A false return does not stop processing. The message, which includes the
                // molecule as cxsmiles, is reported only if a later step throws.
                if (!finished) {
                    errorDescr = plugin.getErrorMessage() +
                            (mol != null ? " Molecule: " +
                            mol.toFormat("cxsmiles") : "");
                }

                if (marvinType == null) {
                    // The default result type is the plugin's first one. It stays set for the
                    // remaining loop iterations.
                    marvinType = (String)plugin.getResultTypes()[0];
                }
                // Without a type, the result is read by index and, in array mode, converted to a
                // double. With a type, it is read by that type key.
                if (type == null) {
                    if (idx == -1) {
                        idx = 0;
                    }
                    res = plugin.getResult(marvinType, idx);
                    if (allResults != null) {
                        allResults[i] = getDoubleResult(res);
                    }
                } else {
                    res = plugin.getResult(marvinType, type);
                }
                if (d != null) {
                    d.setResult(res);
                }
            } catch (Exception e) {
                if (errorDescr == null) {
                    throw (ParseException) new ParseException(e.toString()).initCause(e);
                } else {
                    throw (ParseException) new ParseException(errorDescr).initCause(e);
                }
            }
        }
        parameters.push(allResults != null ? allResults : res);
    }

    /**
     * Returns the instance-level Properties object itself when the option string is empty.
     * Otherwise it returns a copy in which every option from the string overrides the entry of the
     * same name.
     */
    private static Properties getCombinedParams(Properties instanceLevel,
            String jepLevel) {
        if (jepLevel.length() == 0) {
            // no jep-level parameters
            return instanceLevel;
        }
        // combine the jep-level parameters above the instance-level
        // parameters
        Properties combinedParams;
        CxOptions options;

        combinedParams = (Properties)instanceLevel.clone();
        options = new CxOptions(jepLevel);
        for (Iterator it = options.optionNames(); it.hasNext();) {
            String name;

            name = (String)it.next();
            combinedParams.setProperty(name, options.getStringValue(name));
        }
        return combinedParams;
    }

    /**
     * Array results can hold only Double or Integer plugin results; any other type raises a
     * ParseException.
     */
    private static double getDoubleResult(Object res) throws ParseException {
        if (res instanceof Double) {
            return ((Double)res).doubleValue();
        } else if (res instanceof Integer) {
            return ((Integer)res).intValue();
        } else {
            throw new ParseException("Invalid plugin result type: " +
                    res.getClass());
        }
    }

    private String getPID(int idx, String type, String resultType,
            String params) {
        return id + "(" + idx + "," + type + "," + resultType + "," + params +
                ")";
    }

    /**
     * Cache entry holding one plugin result together with the grinv change count it was computed
     * under.
     */
    static class Data extends MoleculeData {
        private Object result = null;

        public Data(long grinvCC) {
            super(grinvCC);
        }

        public void setResult(Object res) {
            result = res;
        }

        public Object getResult() {
            return result;
        }
    }
}
