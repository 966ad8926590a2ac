/*
 * Packs display options into bit fields of int words. Each option group has an offset, a mask
 * covering its bits and values already shifted into place, so a setting is read as (opts & MASK)
 * and compared with a value, or shifted right by the offset to index the matching name array.
 * Single-bit options are flags tested with (opts & FLAG) != 0. The main word uses bits 0 to 30.
 * The extended flags near the end are tested against a separate word, as AtomLabeller does with
 * ATPROP_FLAG, and the ligand order values carry no offset.
 */
package beldetia.marvin.paint;

public interface DispOptConsts {
    
    /**
     * Bits 0 and 1. The levels rise from off to all, so code can compare them by order; for
     * example, Hmode >= IMPLICITH_HETERO also covers heteroterm and all.
     */
    public final static int IMPLICITH_MASK = 0x03;
    public final static int IMPLICITH_OFF = 0x00;
    public final static int IMPLICITH_HETERO = 0x01;
    public final static int IMPLICITH_HETEROTERM = 0x02;
    public final static int IMPLICITH_ALL = 0x03;
    public final static String IMPLICITH_OFF_S = "off";
    public final static String IMPLICITH_HETERO_S = "hetero";
    public final static String IMPLICITH_HETEROTERM_S = "heteroterm";
    public final static String IMPLICITH_ALL_S = "all";
    /**
     * Ordered so that each name's index equals its level value; for example, IMPLICITH_LEVELS[2]
     * is "heteroterm".
     */
    public final static String[] IMPLICITH_LEVELS =
    { IMPLICITH_OFF_S, IMPLICITH_HETERO_S, IMPLICITH_HETEROTERM_S, IMPLICITH_ALL_S };

    /**
     * Bit 2, the bit just above the implicit-H field.
     */
    public final static int EXPLICITH_FLAG = 0x04;

    /**
     * Indexed by (opts & MM_MASK) >> MM_OFFSET; index 0, "translate", has no named constant and is
     * the value 0.
     */
    public final static String[] MM_MODES = {"translate", "zoom", "rotZ", "rot3d", "zoomrot"};
    public final static int MM_OFFSET = 3;
    /**
     * Octal 007 shifted left by 3 gives 0x38, bits 3 to 5, room for eight modes, five of which are
     * named.
     */
    public final static int MM_MASK = 007<<MM_OFFSET; // 111000

    public final static int MM_ZOOM = 0x01 << MM_OFFSET;
    public final static int MM_ROTZ = 0x02 << MM_OFFSET;
    public final static int MM_ROT3D = 0x03 << MM_OFFSET;
    public final static int MM_ZOOMROT = 0x04 << MM_OFFSET;

    // for coloring schemes:
    public final static int COLORS_OFFSET = 6;
    /**
     * Equal to 3 << COLORS_OFFSET; for example, CPK_SCHEME 0x40 >> 6 is 1, the index of "cpk" in
     * COLOR_SCHEMES.
     */
    public final static int COLORS_MASK = 0xc0; // 1100 0000
    public final static int MONO_SCHEME = 0x00;

    public final static int CPK_SCHEME = 0x40;
    public final static int SHAPELY_SCHEME = 0x80;

    public final static int GROUP_SCHEME = 0xc0;
    public final static String MONO_SCHEME_S = "mono";
    public final static String CPK_SCHEME_S = "cpk";
    public final static String SHAPELY_SCHEME_S = "shapely";
    public final static String GROUP_SCHEME_S = "group";
    public final static String[] COLOR_SCHEMES = {MONO_SCHEME_S, CPK_SCHEME_S, SHAPELY_SCHEME_S,
                                       GROUP_SCHEME_S };

    /**
     * Bit 8; the flags from here to bit 13 each take one bit above the color field.
     */
    public final static int SET_SCHEME_FLAG = 1 << 8;

    public final static int GRINV_FLAG = 1 <<9; // display graph invariants on atoms

    public final static int ATSYM_FLAG = 1 << 10;

    public final static int ATNUM_FLAG = 1 << 11;

    public final static int ATMAP_FLAG = 1 << 12;

    public final static int BONDLEN_FLAG = 1 << 13;

    /*RS_OFFSET group (2 bits):
        RS_OFF: R/S info is off
        RS_SELECTED: R/S info is shown on selected atoms
        RS_ALL: R/S info for all atoms
    */

    public final static int RS_OFFSET = 14;
    /**
     * Bits 14 and 15; RS_ALL (2 << 14 = 0x8000) >> 14 gives 2, the index of "all" in RS_OPTIONS.
     */
    public final static int RS_MASK = 3<<14;        // 0000 0000 0000 0000 1100 0000 0000 0000

    public final static int RS_OFF = 0<<14   ;
    public final static int RS_SELECTED = 0x1 << 14;
    public final static int RS_ALL = 0x2 << 14;
    public final static String RS_OFF_S = "off";
    public final static String RS_SELECTED_S = "selected";
    public final static String RS_ALL_S = "all";


    public final static String[] RS_OPTIONS = {RS_OFF_S, RS_SELECTED_S, RS_ALL_S};


    public final static int EZ_FLAG = (1 << 16);

    // rendering styles in 3D mode
    public final static int RENDERING_OFFSET = 17;
    /**
     * Bits 17 to 19; styles rise from wireframe 0 to spacefill 4, so BALLSTICK is 3 << 17 =
     * 0x60000 and maps back to RENDERING_STYLES[3].
     */
    public final static int RENDERING_MASK = 7<<RENDERING_OFFSET;
    public final static int WIREFRAME = (0 << RENDERING_OFFSET);
    public final static int WIREKNOBS = (1 << RENDERING_OFFSET);
    public final static int STICKS = (2 << RENDERING_OFFSET);
    public final static int BALLSTICK = (3 << RENDERING_OFFSET);
    public final static int SPACEFILL = (4 << RENDERING_OFFSET);

    public final static String WIREFRAME_RENDERING_S = "wireframe";
    public final static String WIREKNOBS_RENDERING_S = "wireknobs";
    public final static String STICKS_RENDERING_S = "sticks";
    public final static String BALLSTICK_RENDERING_S = "ballstick";
    public final static String SPACEFILL_RENDERING_S = "spacefill";

    public final static String[] RENDERING_STYLES = {WIREFRAME_RENDERING_S, WIREKNOBS_RENDERING_S,
                                                   STICKS_RENDERING_S, BALLSTICK_RENDERING_S,
                                                   SPACEFILL_RENDERING_S};

    // how to draw down wedge bonds
    public final static int DOWNWEDGE_OFFSET = 20;
    /**
     * Bit 20; when it is clear, down wedges use the mdl mode, index 0 of DOWNWEDGE_MODES.
     */
    public final static int DAYLIGHT_DOWNWEDGE_FLAG = 1 << DOWNWEDGE_OFFSET;

    public final static String MDL_DOWNWEDGE_S = "mdl";
    public final static String DAYLIGHT_DOWNWEDGE_S = "daylight";
    public final static String[] DOWNWEDGE_MODES = { MDL_DOWNWEDGE_S, DAYLIGHT_DOWNWEDGE_S };

    // any bonds: auto, dashed or solid
    public final static int ANYBOND_OFFSET = DOWNWEDGE_OFFSET+1;
    /**
     * Bits 21 and 22, directly above the down-wedge bit; solid is 2 << 21 and maps to
     * ANYBOND_STYLES[2].
     */
    public final static int ANYBOND_MASK = 3 << ANYBOND_OFFSET;
    public final static int ANYBOND_AUTO = 0 << ANYBOND_OFFSET;
    public final static int ANYBOND_DASHED = 1 << ANYBOND_OFFSET;
    public final static int ANYBOND_SOLID = 2 << ANYBOND_OFFSET;

    public final static String ANYBOND_AUTO_S = "auto";
    public final static String ANYBOND_DASHED_S = "dashed";
    public final static String ANYBOND_SOLID_S = "solid";
    public final static String[] ANYBOND_STYLES = { ANYBOND_AUTO_S, ANYBOND_DASHED_S, ANYBOND_SOLID_S };

    // quality of render
    public final static int QUALITY_OFFSET = 23;
    /**
     * A one-bit field at bit 23.
     */
    public final static int QUALITY_MASK = 1<<QUALITY_OFFSET;

    public final static int LP_FLAG = 1 << 24;              // lone pairs on
    public final static int ABS_FLAG = 1 << 25;             // abs configurations

    public final static int RGROUPS_FLAG = 1 << 26;

    public final static int LP_AUTO_FLAG = 1 << 27; // automatic lone pairs

    // carbon label visibility
    public final static int CARBON_VIS_OFFSET = 28;
    /**
     * Bits 28 and 29; CARBON_VIS_OFF is written unshifted, but 0 is the same either way.
     */
    public final static int CARBON_VIS_MASK = 3 << CARBON_VIS_OFFSET;
    public final static int CARBON_VIS_OFF = 0;
    public final static int CARBON_VIS_INCHAIN = 1 << CARBON_VIS_OFFSET;
    public final static int CARBON_VIS_ON = 2 << CARBON_VIS_OFFSET;

    public final static String CARBON_VIS_OFF_S = "off";
    public final static String CARBON_VIS_INCHAIN_S = "inChain";
    public final static String CARBON_VIS_ON_S = "on";

    public final static String[] CARBON_VIS_STYLES = {CARBON_VIS_OFF_S, CARBON_VIS_INCHAIN_S, CARBON_VIS_ON_S};

    /**
     * Bit 30, the highest flag in the main word; bit 31, the sign bit, is not assigned here.
     */
    public final static int DIM_FLAG = 1 << 30;

    // ligand order display
    public final static int LIGAND_ORDER_ON = 0;
    public final static int LIGAND_ORDER_OFF = 1;
    public final static int LIGAND_ORDER_ONLY_WITH_DEFINITION = 2;
    /**
     * These values are not shifted; the mask covers the low two bits, and LIGAND_ORDER_STYLES is
     * indexed directly by the value.
     */
    public final static int LIGAND_ORDER_MASK = 3;

    public final static String LIGAND_ORDER_ON_S = "on";
    public final static String LIGAND_ORDER_OFF_S = "off";
    public final static String LIGAND_ORDER_ONLY_WITH_DEFINITION_S = "showOnlyWithDefinition";
    public final static String[] LIGAND_ORDER_STYLES = {LIGAND_ORDER_ON_S, LIGAND_ORDER_OFF_S, LIGAND_ORDER_ONLY_WITH_DEFINITION_S};

    // extended display option flags:
    // atom properties are visible
    public final static int ATPROP_FLAG  = 8;

    public final static int RLOGIC_FLAG  = 0x01 << 4;

    // automatic/forced fog
    public final static int AUTOMATIC_FOG  = 0x01 << 5;


    public final static int APPLY_DEPTH_CUE = 0x01 << 5;

    // valence property visibility
    public final static int VALENCE_PROP_VISIBILITY_FLAG = 0x01 << 6;
}
