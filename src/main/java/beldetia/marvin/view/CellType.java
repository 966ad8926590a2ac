package beldetia.marvin.view;

/**
 * What a cell of a record view shows: a structure or a text.
 */
public enum CellType {
    /** A structure drawn in the cell. */
    MOLECULE,
    /** A text value. */
    TEXT
}
