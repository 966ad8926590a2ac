package beldetia.checkers.registry;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.fixers.Fixes;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows which fixers mend which problems: each fixer the configuration lists is offered for the
 * error types of its {@link Fixes} annotation and for the external error codes the configuration
 * gives it.
 */
public class CheckerFixerRegistry {

    private final Map<StructureCheckerErrorType, List<StructureFixer>> fixers =
            new EnumMap<StructureCheckerErrorType, List<StructureFixer>>(StructureCheckerErrorType.class);
    private final Map<String, List<StructureFixer>> externalFixers = new HashMap<String, List<StructureFixer>>();

    /**
     * Creates the registry of the fixers a configuration lists.
     * @param reader the configuration
     */
    public CheckerFixerRegistry(DefaultConfigurationReader reader) {
        StructureFixerFactory factory = new StructureFixerFactory();
        // Each listed class gets one fixer instance, shared by all its error types and external
        // codes.
        for (Map.Entry<String, List<String>> entry : reader.getFixerClassNames().entrySet()) {
            StructureFixer fixer = factory.getFixer(entry.getKey());
            // A fixer without the annotation is offered only for the external codes listed for it.
            Fixes fixes = fixer.getClass().getAnnotation(Fixes.class);
            if (fixes != null) {
                for (StructureCheckerErrorType type : fixes.value()) {
                    add(fixers, type, fixer);
                }
            }
            for (String code : entry.getValue()) {
                add(externalFixers, code, fixer);
            }
        }
    }

    /**
     * Lists are created on first use and keep configuration order. A type named twice in one
     * annotation adds the fixer twice.
     */
    private static <K> void add(Map<K, List<StructureFixer>> map, K key, StructureFixer fixer) {
        List<StructureFixer> list = map.get(key);
        if (list == null) {
            list = new ArrayList<StructureFixer>();
            map.put(key, list);
        }
        list.add(fixer);
    }

    /**
     * @param errorType an error type
     * @return the fixers of that type, in the order of the configuration (may be empty)
     */
    public List<StructureFixer> getFixer(StructureCheckerErrorType errorType) {
        List<StructureFixer> list = fixers.get(errorType);
        // The stored list itself is returned, so a caller's changes alter the registry; the empty
        // list can't be changed.
        return list == null ? Collections.<StructureFixer>emptyList() : list;
    }

    /**
     * @param errorCode the code of an external error
     * @return the fixers of that code (may be empty)
     */
    public List<StructureFixer> getExtarnalFixer(String errorCode) {
        // Same rule as for error types: the stored list or an unmodifiable empty one.
        List<StructureFixer> list = externalFixers.get(errorCode);
        return list == null ? Collections.<StructureFixer>emptyList() : list;
    }
}
