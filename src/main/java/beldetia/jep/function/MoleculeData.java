package beldetia.jep.function;

/**
 * A calculated value that a chemical terms function keeps on a molecule as a property object.
 * It is valid only while the molecule's graph is the same as when it was computed: the change
 * count of the graph ({@link beldetia.struc.MoleculeGraph#getGrinvCC()}) is kept with it.
 */
public class MoleculeData {
    /**
     * A kept value may be used only while this equals the molecule's current change count.
     */
    private final long grinvCC;

    /**
     * @param grinvCC the change count of the molecule when the value was computed
     */
    public MoleculeData(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    /**
     * @return the change count of the molecule when the value was computed
     */
    public long getGrinvCC() {
        return grinvCC;
    }
}
