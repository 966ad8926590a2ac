package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * The arrow of a reaction: a line from the reactants to the products with a
 * head at its end. Its type is the reaction arrow type of
 * {@link beldetia.struc.RxnMolecule} (0 for the regular single arrow).
 */
public class MRArrow extends MPolyline {
    private static final long serialVersionUID = 1L;

    /**
     * 0 by default, which is the regular single arrow.
     */
    private int type;

    /**
     * Creates a regular reaction arrow with its head at the second point.
     * @param p1 the tail
     * @param p2 the head
     */
    public MRArrow(MPoint p1, MPoint p2) {
        super(p1, p2);
        // Only the head gets a flag, and the tail stays plain. Head length and width remain 0.
        setArrowFlags(HEAD, ARROW_DEFAULT_FLAG);
    }

    /**
     * Copy constructor.
     * @param a the arrow to copy
     */
    protected MRArrow(MRArrow a) {
        super(a);
        // The copy keeps the reaction arrow type.
        type = a.type;
    }

    /**
     * Sets the arrow type.
     * @param t the reaction arrow type, 0 for a regular arrow
     */
    public void setType(int t) {
        type = t;
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public Object clone() {
        return new MRArrow(this);
    }
}
