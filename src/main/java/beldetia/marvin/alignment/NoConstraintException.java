package beldetia.marvin.alignment;

/**
 * Thrown when an alignment is asked for with no constraint between the molecules.
 */
class NoConstraintException extends AlignmentException {

    NoConstraintException() {
        // The same message for every instance; no further detail is carried.
        super("No constraint was given between the molecules.");
    }
}
