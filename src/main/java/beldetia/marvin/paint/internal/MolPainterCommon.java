package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;

/**
 * Display settings shared by the molecule painters: the display option bits of
 * {@link DispOptConsts}, bond geometry, fonts and the set color palettes.
 */
public class MolPainterCommon {

    /**
     * This sizes the set color arrays. The coloring paths treat only 1..SET_COUNT-1 as sets, since
     * 0 means no set.
     */
    private static final int SET_COUNT = 64;

    /**
     * These are the defaults: implicit H on heteroatoms and terminal atoms, CPK colors, atom
     * symbols shown, carbon labels in chains and full quality.
     */
    private int dispopts = DispOptConsts.IMPLICITH_HETEROTERM | DispOptConsts.CPK_SCHEME
            | DispOptConsts.ATSYM_FLAG | DispOptConsts.CARBON_VIS_INCHAIN | DispOptConsts.QUALITY_MASK;
    private int dispoptsExt = DispOptConsts.ATPROP_FLAG;
    private double bondSpacing = 0.18;
    private double wireThickness = 0.064;
    private double stickThickness = 0.1;
    private double ballRadius = 0.5;
    private boolean atomMappingVisible;
    private boolean atomPropertiesVisible = true;
    private boolean errorVisible;
    private boolean valenceErrorVisible;
    private boolean valenceErrorVisibleInView;
    private boolean valencePropertyVisible = true;
    private boolean atomSymbolsVisible3D = true;
    private String ligandOrderVisibility = "showOnlyWithDefinition";
    private Font baseFont = new Font("SansSerif", Font.PLAIN, 10);
    /**
     * Entries start as null, and a null entry means the painter has no color for that set.
     */
    private final Color[] atomSetColors = new Color[SET_COUNT];
    private final Color[] bondSetColors = new Color[SET_COUNT];
    private final Color[] extraLabelSetColors = new Color[SET_COUNT];

    /**
     * Gets the display options.
     * @return the bits of {@link DispOptConsts}
     */
    public int getDispopts() {
        return dispopts;
    }

    /**
     * Replaces the display option bits selected by a mask.
     * @param opts the new bits
     * @param mask the bits to replace
     */
    public void setDispopts(int opts, int mask) {
        // Bits outside the mask keep their old value, and bits of opts outside the mask are
        // dropped. For example, dispopts 1010, mask 0110 and opts 0100 give 1000 | 0100 = 1100.
        dispopts = (dispopts & ~mask) | (opts & mask);
    }

    /**
     * Sets which atoms show their R/S labels.
     * @param option the index of the option in {@link DispOptConsts#RS_OPTIONS}
     */
    public void setChiralitySupport(int option) {
        // The option is not range checked. Bits shifted past RS_MASK are cut off by the mask, so
        // an out-of-range index can only land on another value inside the field.
        setDispopts(option << DispOptConsts.RS_OFFSET, DispOptConsts.RS_MASK);
    }

    /**
     * Sets which atoms show their implicit hydrogens.
     * @param s the level, one of {@link DispOptConsts#IMPLICITH_LEVELS}
     */
    public void setImplicitH(String s) {
        setDispopts(getImplicitHFlagsOf(s), DispOptConsts.IMPLICITH_MASK);
    }

    /**
     * Gets the extended display options (atom property visibility, ligand order).
     * @return the extended bits of {@link DispOptConsts}
     */
    public int getDispoptsExt() {
        return dispoptsExt;
    }

    private void setFlag(boolean on, int flag) {
        setDispopts(on ? flag : 0, flag);
    }

    /**
     * Gets the rendering style bits.
     * @return the masked rendering style
     */
    public int getRenderingStyle() {
        return dispopts & DispOptConsts.RENDERING_MASK;
    }

    /**
     * Sets the space between the lines of double and triple bonds.
     * @param spacing in units of the C-C bond length
     */
    public void setBondSpacing(double spacing) {
        bondSpacing = spacing;
    }

    /**
     * Gets the space between the lines of multiple bonds.
     * @return in units of the C-C bond length
     */
    public double getBondSpacing() {
        return bondSpacing;
    }

    /**
     * Sets the bond line thickness in wireframe mode.
     * @param t thickness in Angstroms
     */
    public void setWireThickness(double t) {
        wireThickness = t;
    }

    /**
     * Gets the bond line thickness in wireframe mode.
     * @return thickness in Angstroms
     */
    public double getWireThickness() {
        return wireThickness;
    }

    /**
     * Sets the stick diameter of the ball and stick mode.
     * @param t diameter in Angstroms
     */
    public void setStickThickness(double t) {
        stickThickness = t;
    }

    /**
     * Sets the ball radius of the ball and stick mode.
     * @param r radius relative to the van der Waals radius
     */
    public void setBallRadius(double r) {
        ballRadius = r;
    }

    /**
     * Sets the down wedge style.
     * @param style "mdl" (widening hashes) or "daylight" (narrowing hashes)
     */
    public void setDownWedge(String style) {
        // Any string other than DAYLIGHT_DOWNWEDGE_S, null included, clears the flag and selects
        // the other style.
        setFlag(DispOptConsts.DAYLIGHT_DOWNWEDGE_S.equals(style), DispOptConsts.DAYLIGHT_DOWNWEDGE_FLAG);
    }

    /**
     * Shows or hides the atom map numbers.
     * @param v true to show them
     */
    public void setAtomMappingVisible(boolean v) {
        atomMappingVisible = v;
        // The boolean and the ATMAP bit are kept in step. isAtomMappingVisible reads only the
        // boolean, so changing the bit through setDispopts does not update it.
        setFlag(v, DispOptConsts.ATMAP_FLAG);
    }

    /**
     * Tells whether atom map numbers are shown.
     * @return true if they are
     */
    public boolean isAtomMappingVisible() {
        return atomMappingVisible;
    }

    /**
     * Shows or hides the atom numbers.
     * @param v true to show them
     */
    public void setAtomNumbersVisible(boolean v) {
        setFlag(v, DispOptConsts.ATNUM_FLAG);
    }

    /**
     * Shows or hides the atom properties.
     * @param v true to show them
     */
    public void setAtomPropertiesVisible(boolean v) {
        atomPropertiesVisible = v;
        // This mirrors atomPropertiesVisible into the extended bits, which setDispopts never
        // touches.
        dispoptsExt = v ? (dispoptsExt | DispOptConsts.ATPROP_FLAG) : (dispoptsExt & ~DispOptConsts.ATPROP_FLAG);
    }

    /**
     * Tells whether atom properties are shown.
     * @return true if they are
     */
    public boolean isAtomPropertiesVisible() {
        return atomPropertiesVisible;
    }

    /**
     * Shows or hides the lone pairs.
     * @param v true to show them
     */
    public void setLonePairsVisible(boolean v) {
        setFlag(v, DispOptConsts.LP_FLAG);
    }

    /**
     * Sets whether lone pairs are calculated automatically.
     * @param v true to calculate them
     */
    public void setLonePairsAutoCalc(boolean v) {
        setFlag(v, DispOptConsts.LP_AUTO_FLAG);
    }

    /**
     * Shows or hides the graph invariants.
     * @param v true to show them
     */
    public void setGrinvVisible(boolean v) {
        setFlag(v, DispOptConsts.GRINV_FLAG);
    }

    /**
     * Sets the ligand order visibility.
     * @param s e.g. "showOnlyWithDefinition"
     */
    public void setLigandOrderVisibility(String s) {
        ligandOrderVisibility = s;
    }

    /**
     * Sets whether errors are shown.
     * @param v true to show them
     */
    public void setErrorVisible(boolean v) {
        errorVisible = v;
    }

    /**
     * Tells whether errors are shown.
     * @return true if they are
     */
    public boolean isErrorVisible() {
        return errorVisible;
    }

    /**
     * Sets whether valence errors are shown.
     * @param v true to show them
     */
    public void setValenceErrorVisible(boolean v) {
        valenceErrorVisible = v;
    }

    /**
     * Tells whether valence errors are shown.
     * @return true if they are
     */
    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    /**
     * Shows or hides the absolute stereo label.
     * @param v true to show it
     */
    public void setAbsLabelVisible(boolean v) {
        setFlag(v, DispOptConsts.ABS_FLAG);
    }

    /**
     * Sets the font of atom labels; its size is scaled with the molecule.
     * @param f the font
     */
    public void setBaseFont(Font f) {
        baseFont = f;
    }

    /**
     * Gets the font of atom labels.
     * @return the font
     */
    public Font getBaseFont() {
        return baseFont;
    }

    /**
     * Sets the display quality.
     * @param q 1 for antialiased drawing, 0 for plain
     */
    public void setDispQuality(int q) {
        // Any positive q sets every bit under QUALITY_MASK, and zero or less clears them all.
        // Values above 1 act like 1.
        setFlag(q > 0, DispOptConsts.QUALITY_MASK);
    }

    /**
     * Sets the color of an atom set.
     * @param set the set number
     * @param c the color
     */
    public void setAtomSetColor(int set, Color c) {
        atomSetColors[set] = c;
    }

    /**
     * Sets the color of a bond set.
     * @param set the set number
     * @param c the color
     */
    public void setBondSetColor(int set, Color c) {
        bondSetColors[set] = c;
    }

    /**
     * Sets the color of the extra labels of an atom set.
     * @param set the set number
     * @param c the color
     */
    public void setExtraLabelSetColors(int set, Color c) {
        extraLabelSetColors[set] = c;
    }

    /**
     * Tells whether set coloring is on.
     * @return true if atoms and bonds take their set colors
     */
    public boolean isSetColoringEnabled() {
        return (dispopts & DispOptConsts.SET_SCHEME_FLAG) != 0;
    }

    /**
     * Gets the color of an atom set, from the document if it holds one.
     * @param mol the molecule
     * @param set the set number
     * @return the color, or null if none is set
     */
    public Color getAtomSetColor(Molecule mol, int set) {
        MDocument doc = mol.getDocument();
        int rgb = doc != null ? doc.getAtomSetRGB(set) : 0;
        // A document RGB of 0 means "no color", so a fully transparent black can never be stored
        // as a set color. Otherwise the document's color wins, with its alpha kept. The set number
        // must lie in 0..SET_COUNT-1 or the array access throws.
        return rgb != 0 ? new Color(rgb, true) : atomSetColors[set];
    }

    /**
     * Gets the color of a bond set.
     * @param set the set number
     * @return the color, or null if none is set
     */
    public Color getBondSetColor(int set) {
        return bondSetColors[set];
    }

    /**
     * Gives each atom set used in the molecule that has no color in its document the painter's
     * color, or the foreground color of the background if the painter has none either.
     * @param mol the molecule
     * @param background the background color
     */
    public void fillUnsetSetPaletteInDoc(Molecule mol, Color background) {
        MDocument doc = mol.getDocument();
        if (doc == null) {
            return;
        }
        Color fg = getForeground(background);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int set = mol.getAtom(i).getSetSeq();
            // Set 0 means the atom is in no set. Numbers outside the arrays are skipped so the
            // lookups below cannot overflow.
            if (set <= 0 || set >= SET_COUNT) {
                continue;
            }
            // Only empty document slots are filled. Once written, the document color outranks any
            // later change to atomSetColors for that set.
            if (doc.getAtomSetRGB(set) == 0) {
                Color c = atomSetColors[set] != null ? atomSetColors[set] : fg;
                doc.setAtomSetRGB(set, c.getRGB());
            }
            // Extra label colors are copied only when the painter has one. Unlike atom colors,
            // they get no foreground fallback.
            if (doc.getExtraLabelSetRGBs(set) == 0 && extraLabelSetColors[set] != null) {
                doc.setExtraLabelSetRGBs(set, extraLabelSetColors[set].getRGB());
            }
        }
    }

    /**
     * Gets the drawing color that contrasts with a background: black on light, white on dark.
     * @param background the background, null for white
     * @return the foreground color
     */
    public static Color getForeground(Color background) {
        // A null or fully transparent background counts as white, so drawing falls back to black.
        if (background == null || background.getAlpha() == 0) {
            return Color.black;
        }
        // Weights 3, 6 and 1 sum to 10, so lum runs from 0 to 2550 and 1275 is the midpoint. For
        // example, gray 128 gives 1280 and draws black, while gray 127 gives 1270 and draws white.
        int lum = background.getRed() * 3 + background.getGreen() * 6 + background.getBlue();
        return lum > 1275 ? Color.black : Color.white;
    }

    /**
     * Gets the color of an atom in the color scheme of the display options.
     * @param mol the molecule
     * @param atom the atom
     * @param fg the foreground color
     * @return the color
     */
    public Color getAtomColor(Molecule mol, MolAtom atom, Color fg) {
        int set = atom.getSetSeq();
        // Set coloring is checked first, so an atom's set color overrides both the monochrome and
        // the CPK scheme. A set with no color at all falls through to the scheme.
        if (isSetColoringEnabled() && set > 0 && set < SET_COUNT) {
            Color c = getAtomSetColor(mol, set);
            if (c != null) {
                return c;
            }
        }
        // In the monochrome scheme every atom, whatever its element, takes the foreground.
        if ((dispopts & DispOptConsts.COLORS_MASK) == DispOptConsts.MONO_SCHEME) {
            return fg;
        }
        // Elements not listed here, carbon and hydrogen among them, take the foreground.
        switch (atom.getAtno()) {
        case 7: return new Color(0x3050F8);
        case 8: return new Color(0xFF0D0D);
        case 9: case 17: return new Color(0x1FB01F);
        case 15: return new Color(0xFF8000);
        case 16: return new Color(0xC8A000);
        case 35: return new Color(0xA62929);
        case 53: return new Color(0x940094);
        default: return fg;
        }
    }

    /**
     * Gets the color of a bond: its set color (the document's, else the painter's) if set
     * coloring is on, otherwise the foreground.
     * @param doc the document of the bond's molecule, or null
     * @param bond the bond
     * @param fg the foreground color
     * @return the color
     */
    public Color getBondColor(MDocument doc, MolBond bond, Color fg) {
        int set = bond.getSetSeq();
        if (isSetColoringEnabled() && set > 0 && set < SET_COUNT) {
            Color c = doc != null ? doc.getBondSetColor(set) : null;
            // The document's bond set color comes before the painter's. With neither, the bond
            // gets the foreground just as if set coloring were off.
            if (c != null || bondSetColors[set] != null) {
                return c != null ? c : bondSetColors[set];
            }
        }
        return fg;
    }

    /**
     * Gives the display option bits of an implicit hydrogen level.
     * @param s one of {@link DispOptConsts#IMPLICITH_LEVELS}
     * @return the bits under {@link DispOptConsts#IMPLICITH_MASK}
     * @throws IllegalArgumentException if the name is unknown
     */
    public static int getImplicitHFlagsOf(String s) {
        return indexOf(DispOptConsts.IMPLICITH_LEVELS, s, "implicit H level");
    }

    /**
     * Gives the display option bits of an any-bond style.
     * @param s one of {@link DispOptConsts#ANYBOND_STYLES}
     * @return the bits under {@link DispOptConsts#ANYBOND_MASK}
     * @throws IllegalArgumentException if the name is unknown
     */
    public static int getAnyBondFlagsOf(String s) {
        // The style's index is shifted into its field, and callers then apply ANYBOND_MASK.
        return indexOf(DispOptConsts.ANYBOND_STYLES, s, "any bond style") << DispOptConsts.ANYBOND_OFFSET;
    }

    /**
     * Gives the display option bits of a carbon visibility.
     * @param s one of {@link DispOptConsts#CARBON_VIS_STYLES}
     * @return the bits under {@link DispOptConsts#CARBON_VIS_MASK}
     * @throws IllegalArgumentException if the name is unknown
     */
    public static int getCarbonVisibilityFlagsOf(String s) {
        return indexOf(DispOptConsts.CARBON_VIS_STYLES, s, "carbon visibility") << DispOptConsts.CARBON_VIS_OFFSET;
    }

    /**
     * Gives the display option bits of a rendering style.
     * @param s one of {@link DispOptConsts#RENDERING_STYLES}
     * @return the bits under {@link DispOptConsts#RENDERING_MASK}
     * @throws IllegalArgumentException if the name is unknown
     */
    public static int getRenderingFlagsOf(String s) {
        return indexOf(DispOptConsts.RENDERING_STYLES, s, "rendering style") << DispOptConsts.RENDERING_OFFSET;
    }

    /**
     * The match ignores case, and the position in names is the value stored in the bit field.
     * Reordering one of the DispOptConsts arrays therefore changes the meaning of saved bits. A
     * null or unknown name always throws.
     */
    private static int indexOf(String[] names, String s, String what) {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown " + what + ": " + s);
    }

    /** @param v whether valence errors are marked in the viewer */
    public void setValenceErrorVisibleInView(boolean v) {
        valenceErrorVisibleInView = v;
    }

    /** @return whether valence errors are marked in the viewer */
    public boolean isValenceErrorVisibleInView() {
        return valenceErrorVisibleInView;
    }

    /** @param v whether the valence ("v2") query properties are shown in atom labels */
    public void setValencePropertyVisible(boolean v) {
        valencePropertyVisible = v;
    }

    /** @return whether the valence ("v2") query properties are shown in atom labels */
    public boolean isValencePropertyVisible() {
        return valencePropertyVisible;
    }

    /** @return whether atom symbols are drawn in 3D */
    public boolean isAtomSymbolsVisible3D() {
        return atomSymbolsVisible3D;
    }

    /**
     * Turns antialiasing of a graphics on or off; it stays off in low drawing quality.
     * @param g the graphics
     * @param on whether to smooth edges
     */
    public void setAntialiasing(java.awt.Graphics2D g, boolean on) {
        // Antialiasing is on only when the caller asks for it and the quality bits are set. The
        // hint is always written, so a graphics reused from a previous paint does not keep a stale
        // value.
        boolean aa = on && (dispopts & DispOptConsts.QUALITY_MASK) != 0;
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                aa ? java.awt.RenderingHints.VALUE_ANTIALIAS_ON : java.awt.RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /**
     * Gets the color of an atom: its set color or its color in the color scheme.
     * @param atom the atom
     * @param doc the document of the drawing, or null
     * @param cc the colors of the painter
     * @return the color
     */
    public Color getColor(MolAtom atom, MDocument doc, ColorCollection cc) {
        // An atom whose parent is not a Molecule cannot be looked up in a scheme or set, so it
        // takes the foreground.
        Molecule m = atom.getParent() instanceof Molecule ? (Molecule) atom.getParent() : null;
        if (m == null) {
            return cc.getForeground();
        }
        return getAtomColor(m, atom, cc.getForeground());
    }

    /**
     * Gets the shades (for 3D sticks) of an atom's color, or of the foreground.
     * @param atom the atom, or null for the foreground
     * @param doc the document of the drawing, or null
     * @param cc the colors of the painter
     * @return the shades
     */
    public Shades getShades(MolAtom atom, MDocument doc, ColorCollection cc) {
        // A null atom gives the shades of the foreground instead of failing.
        return new Shades(atom != null ? getColor(atom, doc, cc) : cc.getForeground());
    }

    /**
     * Gets the color of an atom set: the document's, else the painter's, else the foreground.
     * @param set the set number
     * @param doc the document of the drawing, or null
     * @param cc the colors of the painter
     * @return the color
     */
    public Color getAtomSetColor(int set, MDocument doc, ColorCollection cc) {
        int rgb = doc != null ? doc.getAtomSetRGB(set) : 0;
        Color c = rgb != 0 ? new Color(rgb, true) : null;
        // The document is asked before the bounds check. Only the painter's array needs the range
        // test.
        if (c == null && set >= 0 && set < SET_COUNT) {
            c = atomSetColors[set];
        }
        return c != null ? c : cc.getForeground();
    }

    /**
     * Gets the color of a bond set: the document's, else the painter's, else the foreground.
     * @param set the set number
     * @param doc the document of the drawing, or null
     * @param cc the colors of the painter
     * @return the color
     */
    public Color getBondSetColor(int set, MDocument doc, ColorCollection cc) {
        Color c = doc != null ? doc.getBondSetColor(set) : null;
        if (c == null && set >= 0 && set < SET_COUNT) {
            c = bondSetColors[set];
        }
        return c != null ? c : cc.getForeground();
    }

    /** @return the carbon label visibility, one of {@link DispOptConsts#CARBON_VIS_STYLES} */
    public String getCarbonVisibility() {
        // This is the inverse of getCarbonVisibilityFlagsOf: mask the field, then shift it back
        // down to the array index.
        return DispOptConsts.CARBON_VIS_STYLES[(dispopts & DispOptConsts.CARBON_VIS_MASK)
                >> DispOptConsts.CARBON_VIS_OFFSET];
    }

    /** @param s the carbon label visibility, one of {@link DispOptConsts#CARBON_VIS_STYLES} */
    public void setCarbonVisibility(String s) {
        setDispopts(getCarbonVisibilityFlagsOf(s), DispOptConsts.CARBON_VIS_MASK);
    }

    /**
     * Tells whether implicit hydrogens can be shown: atom labels are drawn (atom symbols on, in
     * wireframe, wireframe with knobs or sticks rendering).
     * @return true if they can
     */
    public boolean isImplicitHEnabled() {
        // This relies on the rendering styles that draw labels having the lowest values, up to
        // STICKS. A style that shows labels must keep a value no greater than STICKS.
        return (dispopts & DispOptConsts.ATSYM_FLAG) != 0
                && (dispopts & DispOptConsts.RENDERING_MASK) <= DispOptConsts.STICKS;
    }

    /**
     * Tells whether implicit hydrogens of carbon atoms can be shown: carbon labels are drawn.
     * @return true if they can
     */
    public boolean isImplicitHEnabledWhenCarbon() {
        // This checks only the carbon visibility field. Whether labels are drawn at all is left to
        // isImplicitHEnabled.
        return (dispopts & DispOptConsts.CARBON_VIS_MASK) != DispOptConsts.CARBON_VIS_OFF;
    }

    /** @return whether the R-group definitions are shown beside the root structure */
    public boolean isRgDefinitionVisible() {
        return (dispopts & DispOptConsts.RGROUPS_FLAG) != 0;
    }

    /** @param v whether the R-logic of the R-group definitions is shown */
    public void setRLogicVisible(boolean v) {
        dispoptsExt = v ? (dispoptsExt | DispOptConsts.RLOGIC_FLAG) : (dispoptsExt & ~DispOptConsts.RLOGIC_FLAG);
    }

    /** @return the ligand order visibility, one of {@link DispOptConsts#LIGAND_ORDER_STYLES} */
    public String getLigandOrderVisibility() {
        return ligandOrderVisibility;
    }

    /**
     * Replaces all display option bits.
     * @param opts the bits of {@link DispOptConsts}
     */
    public void setDispopts(int opts) {
        // A mask of all ones makes every bit come from opts.
        setDispopts(opts, ~0);
    }
}
