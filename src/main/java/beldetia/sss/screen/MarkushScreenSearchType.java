/*
 * Ties three Markush screen search types to fixed integer ids, which getSearchTypeConstant returns
 * and getValue maps back.
 */
package beldetia.sss.screen;

public enum MarkushScreenSearchType {
    SUBSTRUCTURE(2),
    FULL_STRUCTURE(4),
    FULL_FRAGMENT(7);
    
    private final int typeId;
    
    private MarkushScreenSearchType(int typeId) {
        this.typeId = typeId;
    }
    
    /**
     * Scans all constants in turn; an id that none of them holds throws IllegalArgumentException.
     */
    public static MarkushScreenSearchType getValue(int type) throws IllegalArgumentException {
        for (MarkushScreenSearchType st : values()) {
            if (st.typeId == type) {
                return st;
            }
        }
        throw new IllegalArgumentException("Search type " + type + " is not supported");
    }
    
    public int getSearchTypeConstant() {
        return typeId;
    }
}
