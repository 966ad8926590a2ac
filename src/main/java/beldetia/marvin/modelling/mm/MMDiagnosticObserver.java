package beldetia.marvin.modelling.mm;

/**
 * Decides which numerical tunings a force field may apply (for example the damping of
 * dihedral and inversion terms near linear angles).
 */
public interface MMDiagnosticObserver {

    /**
     * @param tuningCode 1 van der Waals, 2 dihedral damping, 3 inversion damping
     * @return whether the tuning is applied
     */
    boolean isTuneEnabled(int tuningCode);
}
