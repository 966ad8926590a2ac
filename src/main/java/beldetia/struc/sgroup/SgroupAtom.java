package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

/**
 * The atom that stands for a contracted S-group (atomic number 135), labelled
 * with the name of the group.
 */
public class SgroupAtom extends MolAtom {
    /**
     * Copies made with clone keep this value.
     */
    private static final long serialVersionUID = 1L;

    /** the group; a copy of a contracted group takes the copy of its superatom */
    SuperatomSgroup sgroup;

    /**
     * Creates the atom of a group.
     * @param sg the group
     */
    public SgroupAtom(SuperatomSgroup sg) {
        // The symbol comes from the group's subscript while one is set; SGROUP is only the
        // fallback.
        super(SGROUP);
        sgroup = sg;
    }

    /**
     * Copy constructor.
     * @param a the atom to copy
     */
    protected SgroupAtom(SgroupAtom a) {
        super(a);
        // The copy shares the group. When a contracted group is copied, copyContracted points the
        // copied superatom at the copied group.
        sgroup = a.sgroup;
    }

    /**
     * Gets the group the atom stands for.
     * @return the group
     */
    public SuperatomSgroup getSgroup() {
        return sgroup;
    }

    /**
     * Gets the name of the group as the symbol.
     * @return the subscript of the group, or "SA"
     */
    public String getSymbol() {
        // A missing group and a group without a subscript both fall back to the atom's own symbol.
        String s = sgroup != null ? sgroup.getSubscript() : null;
        return s != null ? s : super.getSymbol();
    }

    /**
     * Creates a copy that stands for the same group.
     * @return the copy
     */
    public Object clone() {
        // The clone reports the same group until something rebinds its sgroup field.
        return new SgroupAtom(this);
    }
}
