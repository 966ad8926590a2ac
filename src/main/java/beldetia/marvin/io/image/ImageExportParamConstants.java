/*
 * Collects the string keys of image export parameters as constants, plus nested enums that list
 * named value sets, so callers share one spelling of each key and value.
 */
package beldetia.marvin.io.image;

/**
 * Being abstract, the class cannot be instantiated directly; all its members are static constants
 * and nested enums.
 */
public abstract class ImageExportParamConstants
{
	public static final String WIDTH			= "w";
	public static final String HEIGHT			= "h";
	public static final String SCALE			= "scale";
	public static final String MAXSCALE			= "maxscale";
	public static final String ATOMSIZE			= "atsiz";
	public static final String BONDWIDTH		= "bondw";
	public static final String WIRETHICKNESS	= "wireThickness";
	public static final String STICKTHICKNESS	= "stickThickness";
	public static final String BALLRADIUS		= "ballRadius";
	public static final String SETCOLORS		= "setcolors";
	public static final String NOANTIALIAS		= "noantialias";
	public static final String TRANSPARENT_BACKGROUND = "transbg";
	public static final String ATOM_MAPPING_VISIBLE = "amap";
	public static final String ATOM_NUMBERS_VISIBLE = "anum";
	public static final String ATOM_PROPERTIES_VISIBLE = "aprop";
	public static final String LONE_PAIRS_VISIBLE = "lp";
	public static final String SHOW_EXPLICIT_LONE_PAIRS = "lpexpl";
	public static final String HIDE_ATOM_SYMBOL_IN_3D = "noatsym";
	public static final String EZ_LABEL_VISIBLE = "ez";
	public static final String GRAPH_INVARIANTS_VISIBLE = "grinvVisible";
	public static final String BOND_LENGTH_VISIBLE = "bondLengthVisible";
	public static final String VALANCE_ERROR_VISIBLE = "valenceErrorVisible";
	public static final String ABSOLUTE_LABEL_VISIBLE = "absLabelVisible";
	public static final String ATOM_FONT = "atomFont";
	public static final String INVISIBLE_R_GROUPS = "noRGroups";


	/**
	 * Enum.valueOf matches constant names exactly, so a string such as cv_inChain must keep its
	 * case.
	 */
	public enum carbonLabelVisibilityValues
	{
		cv_on, cv_off, cv_inChain
	};

	public enum anyBondValues
	{
		anybond_auto, anybond_dashed, anybond_solid
	};

	public enum downwedgeValues
	{
		downwedge_mdl, downwedge_daylight
	};

	public enum renderingValues
	{
		/**
		 * ordinal() follows declaration order, so wireframe is 0 and spacefill is 4.
		 */
		wireframe, wireknobs, sticks, ballstick, spacefill
	};

	public enum coloringValues
	{
		mono, cpk, shapely, group
	};

	public enum chiralValues
	{
		chiral_off, chiral_selected, chiral_all
	};

	public enum implicitHValues
	{
		/**
		 * Constant names such as H_heteroterm are also what name() and toString() return.
		 */
		H_off, H_hetero, H_heteroterm, H_all
	};
}
