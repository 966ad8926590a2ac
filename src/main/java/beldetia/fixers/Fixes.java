package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the error types that a {@link StructureFixer} mends; the checker registry offers the
 * fixer for results of these types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Fixes {

    /**
     * @return the error types the fixer mends
     */
    StructureCheckerErrorType[] value();
}
