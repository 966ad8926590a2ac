package beldetia.marvin.space;

/**
 * Unique object id of the 3D scene: the index of the cell, of the component in the cell and of
 * the part of the component (-1 for the component itself).
 */
public class UOID {
    private int cellIndex;
    private int componentIndex;
    private int componentPartIndex;

    /**
     * Creates the id of a component.
     * @param cellIndex the cell
     * @param componentIndex the component in the cell, -1 for none
     */
    public UOID(int cellIndex, int componentIndex) {
        this(cellIndex, componentIndex, -1);
    }

    /**
     * Creates the id of a part of a component.
     * @param cellIndex the cell
     * @param componentIndex the component in the cell
     * @param componentPartIndex the part of the component
     */
    public UOID(int cellIndex, int componentIndex, int componentPartIndex) {
        this.cellIndex = cellIndex;
        this.componentIndex = componentIndex;
        this.componentPartIndex = componentPartIndex;
    }

    /** @return the cell index */
    public int getCellIndex() {
        return cellIndex;
    }

    /** @param cellIndex the cell index */
    public void setCellIndex(int cellIndex) {
        // The setters change fields that hashCode uses, so a UOID must not be changed while it is
        // a key of a hash map or set.
        this.cellIndex = cellIndex;
    }

    /** @return the component index in the cell, -1 for none */
    public int getComponentIndex() {
        return componentIndex;
    }

    /** @param componentIndex the component index in the cell */
    public void setComponentIndex(int componentIndex) {
        this.componentIndex = componentIndex;
    }

    /** @return the part of the component, -1 for the component itself */
    public int getComponentPartIndex() {
        return componentPartIndex;
    }

    public boolean equals(Object o) {
        if (!(o instanceof UOID)) {
            return false;
        }
        UOID u = (UOID) o;
        return u.cellIndex == cellIndex && u.componentIndex == componentIndex
                && u.componentPartIndex == componentPartIndex;
    }

    public int hashCode() {
        // Uses all three fields, as equals does; for example 1:2:-1 gives (1*31+2)*31-1 = 1022.
        return (cellIndex * 31 + componentIndex) * 31 + componentPartIndex;
    }

    public String toString() {
        // For example "0:3:-1" for component 3 of cell 0 itself.
        return cellIndex + ":" + componentIndex + ":" + componentPartIndex;
    }
}
