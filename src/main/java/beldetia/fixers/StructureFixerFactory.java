package beldetia.fixers;

/**
 * Creates structure fixers by class name.
 */
public class StructureFixerFactory {

    private static final String FIXER_PACKAGE = "beldetia.fixers.";

    /**
     * Creates a fixer.
     * @param name the simple name of a fixer class of this package, or a fully qualified class name
     * @return a new fixer
     * @throws IllegalArgumentException if no fixer class has that name
     */
    public StructureFixer getFixer(String name) {
        // A name with no dot gets this package's prefix, so IsotopeFixer becomes
        // beldetia.fixers.IsotopeFixer.
        String className = name.indexOf('.') < 0 ? FIXER_PACKAGE + name : name;
        try {
            // Each call builds a new instance through the no-argument constructor.
            return (StructureFixer) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown structure fixer: " + name, e);
        } catch (ClassCastException e) {
            // This is the case where the class exists but is not a StructureFixer.
            throw new IllegalArgumentException("Not a structure fixer: " + name, e);
        }
    }
}
