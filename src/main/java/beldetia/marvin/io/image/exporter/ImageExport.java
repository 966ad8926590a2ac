package beldetia.marvin.io.image.exporter;

import beldetia.common.util.ColorParser;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.image.ImageExportIface;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MRArrow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;

/**
 * Base class for all image exporter (graphic exporter) modules
 */

public class ImageExport extends MolExportModule implements ImageExportIface {

    protected final int DEFAULT_SIZE = 200; // default image size if neither size nor scale is given

    protected Color backgroundColor; // desired background color
    private String molSource = ""; // molecule source in MRV format


    // export parameters
    private int backgroundColorCode; // actual color
    private boolean transparency;    // if it is transparent
    private Rectangle imageSize;     // one side may be negative (unset) - then it is taken from the other
    private double imageScale;       // image scale, used if imageSize width and height are unset
    private double maxScale = 0.0; // maximum scale value (0 or less: none)

    private int implicitH;                  // implicit hydrogen display level
    private int colorScheme;                // atom/bond color scheme
    private boolean setColoringEnabled;     // enable set coloring
    private int renderingStyle;             // rendering style
    private double atomSize;                // atom size
    private double bondSpacing;             // bond space (consecutive double, triple, etc bonds) ratio
    private double wireThickness;           // wireframe bond thickness
    private double stickThickness;          // stick diameter in ball and stick mode
    private double ballRadius;              // ball radius in ball and stick mode
    private boolean antialiasing;
    private boolean downwedge_mdl;          // use MDL-like drawing of down wedges
    private boolean atommapVisible;
    private boolean atomnumbersVisible;
    private boolean atompropsVisible;
    private boolean atomSymbolVisible;      // Visible atom symbols
    private boolean lonepairsVisible;       // Visible electron pairs
    private boolean ezVisible;              // Visible EZ values on double bonds
    private int chiralitySupport;           // Chirality support
    private int anybond;                    // any bond style
    private Color[] atomSetColors;          // set atom colors
    private Color[] bondSetColors;          // set bond colors
    private Color[] extraLabelSetColors;    // set colors for extra labels
    private boolean lonepairAutoCalc;

    private int carbonVisibility;
    private boolean grinvVisible;
    private boolean bondLengthVisible;
    private boolean valenceErrorVisible;
    private boolean absLabelVisible;
    private MFont atomFont;
    private boolean rgroupsVisible;
    private String ligandOrderVisible;

    /**
     * Parses the options string, and sets the image exporter's fields accordingly
     * @param options options string
     * @return null (ImageExports shouldn't use data)
     * @throws MolExportException
     */
    public Object open(String options, MPropertyContainer mpc) throws MolExportException {
        //Global parameter settings
        imageSize = new Rectangle(-1, -1);
        imageScale = -1.0;
        backgroundColorCode = -1;
        backgroundColor = null;

        implicitH = -1;
        colorScheme = -1;
        setColoringEnabled = false;
        renderingStyle = -1;
        atomSize = 0.4;
        bondSpacing = 0.18;
        wireThickness = 0.064;
        stickThickness = 0.1;
        ballRadius = 0.5;
        transparency = false;
        antialiasing = true;
        downwedge_mdl = true;
        atommapVisible = false;
        atomnumbersVisible = false;
        atompropsVisible = true;
        atomSymbolVisible = true;
        lonepairsVisible = false;
        ezVisible = false;
        chiralitySupport = 0;
        anybond = 0;
        atomSetColors = null;
        bondSetColors = null;
        extraLabelSetColors = null;
        lonepairAutoCalc = true;

        // This has the same encoding as a parsed "cv_" value: the index shifted to bit 28, so the
        // default equals style index 1.
        carbonVisibility = 1 << 28;
        grinvVisible     = false;
        bondLengthVisible = false;
        valenceErrorVisible = false;
        absLabelVisible  = false;
        atomFont         = null;
        rgroupsVisible   = true;
        ligandOrderVisible = "showOnlyWithDefinition";

        // All defaults above must be assigned before super.open, because super.open drives
        // parseOption, which overwrites them. Resetting them here means settings never leak from
        // an earlier open call.
        super.open(options, mpc);

        //if only one side is set, use it for both
        if (imageSize.width < 0 && imageSize.height >= 0) {
            imageSize.width = imageSize.height;
        }
        if (imageSize.height < 0 && imageSize.width >= 0) {
            imageSize.height = imageSize.width;
        }
        //neither size nor scale is set
        if (imageSize.width < 0 && imageScale < 0) {
            imageSize.height = DEFAULT_SIZE;
            imageSize.width  = DEFAULT_SIZE;
        }
        return null;
    }

    /**
     * Returns the index just past the consumed option, or i unchanged if nothing was recognised.
     * The caller relies on that unchanged index to tell that no option matched.
     */
    protected int parseOption(String options, int i)  throws IllegalArgumentException {
        int j = i;
        // A token ends at the first space, comma, CR, LF or tab, or at the end of the string. For
        // example, "w200,transbg" gives one_opt "w200".
        for (; j < options.length() && " ,\n\r\t".indexOf(options.charAt(j)) < 0; j++) {}
        String one_opt = options.substring(i, j);

        if (one_opt.startsWith("H_")) {// implicit H level;
            int k = findArrayIndex(one_opt.substring(2), DispOptConsts.IMPLICITH_LEVELS);
            if (k >= 0) {
                implicitH = k;
                return i + one_opt.length();
            }
            // A token starting with "H_" but naming no known level is not tried against any other
            // option.
            return i;
        } else {
            int k = findArrayIndex(one_opt, DispOptConsts.COLOR_SCHEMES);
            if (k >= 0) {
                // The color scheme index is stored at bit 6 of the display options. For example,
                // index 2 gives 2 << 6 = 128.
                colorScheme = (k >= 0) ? (k << 6) : -1;
                return i + one_opt.length();
            } else {
                int k2 = findArrayIndex(one_opt, DispOptConsts.RENDERING_STYLES);
                if (k2 >= 0) {
                    // The rendering style index is stored at bit 17. initPainter ORs it in
                    // unchanged.
                    renderingStyle = (k2 >= 0) ? (k2 << 17) : -1;
                    return i + one_opt.length();
                }
            }
        }

        // Format: "setcolors:a1:#ff0000:b2:#00ff00:...". Each set name token is followed by its
        // color token.
        if (one_opt.startsWith("setcolors:")) {
            setColoringEnabled = true;
            MStringTokenizer t = new MStringTokenizer(one_opt.substring("setcolors:".length()), ':', '\0');
            // create default arrays
            atomSetColors = new Color[64];
            bondSetColors = new Color[64];
            extraLabelSetColors = new Color[64];
            while (t.hasMoreTokens()) {
                String aset = t.nextToken();
                if (aset.startsWith("a")) {
                    int seq = readSetSeq(aset);
                    Color aCol = ColorParser.parseColor(t.nextToken());
                    atomSetColors[seq] = aCol;
                } else if (aset.startsWith("b")) {
                    int seq = readSetSeq(aset);
                    Color aCol = ColorParser.parseColor(t.nextToken());
                    bondSetColors[seq] = aCol;
                } else if (aset.startsWith("l")) {
                    int seq = readSetSeq(aset);
                    Color aCol = ColorParser.parseColor(t.nextToken());
                    extraLabelSetColors[seq] = aCol;
                } else {
                    throw new IllegalArgumentException("setcolors:" + aset + " is neither an atom (a) nor a bond (b) set color"
                                                       +" definition");
                }
            }
            return i + one_opt.length();
        }
        // A bare "setcolors" switches set coloring on but leaves the color arrays null. In that
        // case initPainter assigns no explicit set colors.
        int kcos = nextOpt(options, i, "setcolors");
        if (kcos > i) {
            setColoringEnabled = true;
            return kcos;
        }

        if (one_opt.startsWith("chiral_")) {
            int opt = -1;
            String value = one_opt.substring("chiral_".length());
            for (int k = 0; k < DispOptConsts.RS_OPTIONS.length; k++) {
                if (DispOptConsts.RS_OPTIONS[k].equals(value)) {
                    // The chirality index is stored at bit 14 of the display options.
                    opt = k << 14;
                    break;
                }
            }
            if (opt < 0) {
                throw new IllegalArgumentException("Bad chirality support value \"" + value + "\"");
            }
            chiralitySupport = opt;
            return i + one_opt.length();
        }

        if (one_opt.startsWith("anybond_")) {
            int opt = -1;
            String value = one_opt.substring("anybond_".length());
            for (int k = 0; k < DispOptConsts.ANYBOND_STYLES.length; k++) {
                if (DispOptConsts.ANYBOND_STYLES[k].equals(value)) {
                    // The any-bond style index is stored at bit 21.
                    opt = k << 21;
                    break;
                }
            }
            if (opt < 0) {
                throw new IllegalArgumentException("Bad any bond style value \"" + value + "\"");
            }
            anybond = opt;
            return i + one_opt.length();
        }

        if (one_opt.startsWith("downwedge_")) {
            String value = one_opt.substring("downwedge_".length());
            if (value.equals("mdl")) {
                downwedge_mdl = true;
            } else if (value.equals("daylight")) {
                downwedge_mdl = false;
            } else {
                throw new IllegalArgumentException("Bad down wedge style value \"" + value + "\"");
            }
            return i + one_opt.length();
        }

        if (one_opt.startsWith("maxscale")) {
            try {
                // 8 is the length of "maxscale". A value of 0 or less means no upper limit on the
                // scale.
                maxScale = Double.valueOf(one_opt.substring(8)).doubleValue();
                return i + one_opt.length();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad maxscale parameter \"" + one_opt.substring(8) + "\"");
            }
        }

        // Only a strictly positive scale is accepted. Zero, a negative value or unparsable text
        // all end in the exception below.
        if (one_opt.startsWith("scale")) {
            try {
                double tmpscale = Double.valueOf(one_opt.substring(5)).doubleValue();
                if (tmpscale > 0) {
                    imageScale = tmpscale;
                    return i + one_opt.length();
                }
            } catch (NumberFormatException e) {
            }
            throw new IllegalArgumentException("Bad scale parameter \"" + one_opt.substring(5) + "\"");
        }

        if (one_opt.startsWith("atsiz")) {
            try {
                double tmpscale = Double.valueOf(one_opt.substring(5)).doubleValue();
                if (tmpscale > 0) {
                    atomSize = tmpscale;
                    return i + one_opt.length();
                }
            } catch (NumberFormatException e) {
            }
            throw new IllegalArgumentException("Bad atom size (atsiz) parameter \"" + one_opt.substring(5) + "\"");
        }

        if (one_opt.startsWith("bondw")) {
            try {
                double tmpscale = Double.valueOf(one_opt.substring(5)).doubleValue();
                if (tmpscale > 0) {
                    bondSpacing = tmpscale;
                    return i + one_opt.length();
                }
            } catch (NumberFormatException e) {
            }
            throw new IllegalArgumentException("Bad bond width (bondw) parameter \"" + one_opt.substring(5) + "\"");
        }

        if (one_opt.startsWith("wireThickness")) {
            final int ind = "wireThickness".length();
            try {
                double tmpscale = Double.valueOf(one_opt.substring(ind)).doubleValue();
                if (tmpscale > 0) {
                    wireThickness = tmpscale;
                    return i + one_opt.length();
                }
            } catch (NumberFormatException e) {
            }
            throw new IllegalArgumentException("Bad bond thickness in wireframe mode (wireThickness) parameter \"" + one_opt.substring(ind) + "\"");
        }

        if (one_opt.startsWith("stickThickness")) {
            final int ind = "stickThickness".length();
            try {
                double tmpscale = Double.valueOf(one_opt.substring(ind)).doubleValue();
                if (tmpscale > 0) {
                    stickThickness = tmpscale;
                    return i + one_opt.length();
                }
            } catch (NumberFormatException e) {
            }
            throw new IllegalArgumentException("Bad stick diamater for ball and stick mode (stickThickness) parameter \"" + one_opt.substring(ind) + "\"");
        }

        if (one_opt.startsWith("ballRadius")) {
            final int ind = "ballRadius".length();
            try {
                double tmpscale = Double.valueOf(one_opt.substring(ind)).doubleValue();
                if (tmpscale > 0) {
                    ballRadius = tmpscale;
                    return i + one_opt.length();
                }
            } catch (NumberFormatException e) {
            }
            throw new IllegalArgumentException("Bad ball radius for ball and stick mode (ballRadius) parameter \"" + one_opt.substring(ind) + "\"");
        }

        int k = nextOpt(options, i, "transbg");
        if (k > i) {
            transparency = true;
            return k;
        }

        k = nextOpt(options, i, "noantialias");
        if (k > i) {
            antialiasing = false;
            return k;
        }

        k = nextOpt(options, i, "amap");
        if (k > i) {
            atommapVisible = true;
            return k;
        }

        k = nextOpt(options, i, "noatsym");
        if (k > i) {
            atomSymbolVisible = false;
            return k;
        }

        k = nextOpt(options, i, "anum");
        if (k > i) {
            atomnumbersVisible = true;
            return k;
        }

        k = nextOpt(options, i, "aprop");
        if (k > i) {
            atompropsVisible = true;
            return k;
        }

        // "lpexpl" is tried before "lp" because "lp" is a prefix of it.
        k = nextOpt(options, i, "lpexpl");
        if (k > i) {
            lonepairAutoCalc = false;
            return k;
        }

        k = nextOpt(options, i, "lp");
        if (k > i) {
            lonepairsVisible = true;
            return k;
        }

        k = nextOpt(options, i, "ez");
        if (k > i) {
            ezVisible = true;
            return k;
        }

        k = nextOpt(options, i, "grinvVisible");
        if (k > i) {
            grinvVisible = true;
            return k;
        }

        k = nextOpt(options, i, "bondLengthVisible");
        if (k > i) {
            bondLengthVisible = true;
            return k;
        }

        k = nextOpt(options, i, "valenceErrorVisible");
        if (k > i) {
            valenceErrorVisible = true;
            return k;
        }

        k = nextOpt(options, i, "absLabelVisible");
        if (k > i) {
            absLabelVisible = true;
            return k;
        }

        k = nextOpt(options, i, "noRGroups");
        if (k > i) {
            rgroupsVisible = false;
            return k;
        }

        if (one_opt.startsWith("atomFont:")) {
            k = i + one_opt.length();
            // a font name may contain spaces: read on until the next separator
            if (k < options.length() && options.charAt(k) == " ".charAt(0)) {
                for (; k < options.length() && ",\n\r\t".indexOf(options.charAt(k)) < 0; k++) {}
            }
            // The text after "atomFont:" is taken as the font specification.
            String f = options.substring(i + "atomFont".length() + 1, k);
            // Only a specification containing '-' produces a font. Anything else clears atomFont,
            // so the painter's own base font is kept.
            if (f.indexOf("-") >= 0) {
                atomFont = new MFont(f);
            } else {
                atomFont = null;
            }
            return k;
        }

        if (one_opt.startsWith("cv_")) {
            String value = one_opt.substring("cv_".length());
            int opt = -1;
            for (int ii=0; ii<DispOptConsts.CARBON_VIS_STYLES.length; ii++) {
                if (DispOptConsts.CARBON_VIS_STYLES[ii].equals(value)) {
                    // The carbon visibility index is stored at bit 28.
                    opt = ii << 28;
                    break;
                }
            }
            if (opt < 0) {
                throw new IllegalArgumentException("Incorrect carbon visibility style value \"" + value + "\"");
            }
            carbonVisibility = opt;
            return i + one_opt.length();
        }

        if (one_opt.startsWith("ligandOrderVisibility_")) {
            String value = one_opt.substring("ligandOrderVisibility_".length());
            // "withDef" (any case) is shorthand for "showOnlyWithDefinition". Any other text is
            // passed on as given.
            if (value.equalsIgnoreCase("withDef")) {
                value = "showOnlyWithDefinition";
            }
            ligandOrderVisible = value;
            return i + one_opt.length();
        }

        // Superclass options are tried only after all image options above. Only if they also fail
        // are size and color tokens read.
        k = super.parseOption(options, i);
        if (k != i) {
            return k;
        }

        // that's something like "w200h200", "h200w200", "#ffffff", etc.
        char c = options.charAt(i);
        // If the token starts with none of 'w', 'h' or '#', i is returned unchanged, meaning not
        // recognised.
        if (c == "w".charAt(0)) { // image width
            k = findEndInt(options, i + 1);
            long val = readLong(options, i + 1, k, 10, "Image width (w)");
            if (val < 0) {
                throw new IllegalArgumentException("Negative image width (w)");
            }
            i = k;
            // The value is cut to int. Width and height are each set independently, so "w300h150"
            // fills both sides.
            imageSize.width = (int)val;
        } else if (c == "h".charAt(0)) { // image height
            k = findEndInt(options, i + 1);
            long val = readLong(options, i + 1, k, 10, "Image height (h)");
            if (val < 0) {
                throw new IllegalArgumentException("Negative image height (h)");
            }
            i = k;
            imageSize.height = (int)val;
        } else if (c == "#".charAt(0)) { // background color
            k = findEndHex(options, i + 1);
            long val = readLong(options, i + 1, k, 16, "Color");
            int len = k - i - 1;
            // Only 6 digits (RGB) or 8 digits (ARGB) are accepted. Any other length is rejected
            // even if it parses.
            if (val < 0 || val > 4294967295L || (len != 6 && len != 8)) {
                throw new IllegalArgumentException("Invalid color specification \"" + options.substring(i, k) + "\"");
            }
            // Keeps the low 32 bits as an int. For example, "#80ff0000" gives 0x80FF0000, with
            // alpha 0x80.
            backgroundColorCode = (int)(val & -1L);
            // Six digits mean an opaque color. For example, "#ff0000" becomes 0xFFFF0000.
            if (len == 6) {
                backgroundColorCode |= 0xFF000000;
            }
            // The alpha channel is honoured only for the 8-digit form.
            backgroundColor = new Color(backgroundColorCode, len != 6);
            i = k;
        }
        return i;
    }



    public String modifyFormat(String format) {
        return format;
    }

    /**
     * Exports the image as bytes; this base implementation returns null.
     */
    public byte[] doExportImage(Object image, MProgressMonitor monitor) throws MolExportException {
        return null;
    }


    /**
     * Makes the image to draw into (the type may be derived).
     * @param imageSize the image size
     * @return the destination image to draw
     */
    protected Object makeImage(Dimension imageSize) throws MolExportException {
        // by default a CreateImage module is loaded (AWT dependent part)
        CallbackIface module = (CallbackIface)MarvinModule.load("CreateImage", null);
        if (module == null) {
            throw new MolExportException("Cannot load CreateImage module");
        }
        Object args[] = new Object[2];
        args[0] = imageSize;
        // backgroundColorCode is read here, so initPainter must run first. It is initPainter that
        // fills in the per-molecule default.
        args[1] = new Integer(backgroundColorCode);
        return module.callback(null, args);
    }


    /**
     *  Returns the MolImageSize for the given molecule for the
     *  given options string.
     *
     *  Note: the preferred method getting the molecule image size
     *  is ImageExportIface.getImageSize(mol, "setupKey=setupValue")
     *
     */
    @Deprecated
    public MolImageSize getImageSize(Molecule mol, String options) throws MolExportException {
        mol = preconvert(mol);
        open(options);

        MolPainter molPainter = new MolPainter(new MolPainterCommon());
        Dimension imageSize = initPainter(molPainter, mol);
        return new MolImageSize(imageSize.width, imageSize.height, molPainter.getScale());
    }



    /**
     * Converts mol to image
     * @param mol molecule to convert
     * @return converted image
     */
    public Object convert (Molecule mol) throws MolExportException {
        // The order matters. initPainter decides the size and background code that makeImage
        // needs, and paint needs the image.
        mol = preconvert(mol);
        //Create MolPainter
        MolPainter molPainter = new MolPainter(new MolPainterCommon());
        //Init molPainter
        Dimension imageSize = initPainter(molPainter, mol);
        //Create image
        Object image = makeImage(imageSize);
        paint(mol, molPainter, image, imageSize);
        return image;
    }

    /**
     *  Draws the given molecule in the given graphics object
     *  with the given options.
     *  The graphics object's color will be changed
     *  and must be reset after this method has returned.
     *  The background is not redrawn.
     *  The target area rectangle size is taken into account.
     *
     *  Note: the preferred method for drawing a molecule
     *  to a graphics object is ImageExport.convert(mol, "setupKey=setupValue")
     * @deprecated Use convert() for drawing instead!
     */
    
    @Deprecated
    public void drawMolecule(Graphics2D g, Molecule mol,
                             String options) throws MolExportException {
        mol = preconvert(mol);
        open(options);

        MolPainter molPainter = new MolPainter(new MolPainterCommon());
        initPainter(molPainter, mol);
        MDocument doc = mol.getDocument();
        if (doc != null) {
            molPainter.paintDocument(g, doc, null);
        } else {
            molPainter.paintMolecule(g, mol);
        }
    }

    /**
     *  Draws the given molecule in the given graphics object
     *  with the given options.
     *  The graphics object's color will be changed
     *  and must be reset after this method has returned.
     *  The background is not redrawn.
     *  The target area rectangle size is taken into account.
     *
     *  Note: the preferred method for drawing a document
     *  to a graphics object is ImageExport.convert(mol, "setupKey=setupValue")
     * @deprecated Use convert() for drawing instead!
     */
    
    @Deprecated
    public void drawDocument(Graphics2D g,
                             MDocument document, String options)
                                          throws MolExportException {
        Molecule mol = (Molecule)document.getMainMoleculeGraph();
        mol = preconvert(mol);
        open(options);

        MolPainter molPainter = new MolPainter(new MolPainterCommon());
        initPainter(molPainter, mol);
        molPainter.paintDocument(g, document, null);
    }

    public void setMolSource(String mol_source) {
        molSource = mol_source;
    }
    
    /**
     * @return the molecule source in MRV format
     */
    public String getMolSource() {
        return molSource;
    }

    protected Molecule preconvert(Molecule mol_orig) {
        Molecule mol = super.preconvert(mol_orig, false);
        // The MRV source is recorded from the molecule as returned by super.preconvert, before any
        // S-group contraction or cleaning below.
        setMolSource(mol.toFormat("mrv"));// hardcoded source format

        if(mol.getDocument() == null && mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            if(rg.getRoot() instanceof RxnMolecule) {
                // Reaction roots without a document get one, so they are painted as a document,
                // arrow included.
                new MDocument(rg); // the new document attaches itself to the molecule
                //--- work-around:
                ((MRArrow) ((RxnMolecule) rg.getRoot()).getReactionArrow(true)).setType(0);
            }

        }

        if (mol.getSgroupCount() != 0) {
            // If super.preconvert returned the caller's own object, it is cloned before being
            // modified. This keeps the caller's molecule untouched. The main molecule is cloned
            // from the document when there is one.
            if (mol == mol_orig) {
                MDocument doc = mol_orig.getDocument();
                mol = (doc != null) ? doc.cloneMainMolecule() : mol_orig.cloneMolecule();
            }
            mol.setGUIContracted(true);
        }


        // Molecules with fewer than 2 dimensions get 2D coordinates computed first, since painting
        // needs coordinates.
        if (mol.getDim() < 2) {
            if (mol == mol_orig) {
                MDocument doc = mol_orig.getDocument();
                mol = (doc != null) ? doc.cloneMainMolecule() : mol_orig.cloneMolecule();
            }
            mol.clean(2, null);
        }
        return mol;
    }


    protected void paint(Molecule mol, MolPainter molPainter, Object image, Dimension imageSize) {
        //AWT dependent
        Graphics g = null;
        if (image instanceof Graphics) {
            g = (Graphics)image;
        } else {
            g =  ((Image)image).getGraphics();
        }

        MDocument doc = mol.getDocument();
        MolPainterCommon common = molPainter.getCommon();
        if (common != null) {
            // Fills any set-color palette entries the document leaves unset, taking the painter's
            // background into account.
            common.fillUnsetSetPaletteInDoc(mol, molPainter.getBackground());
        }

        // A clip set by the caller is respected. A clip is imposed only when there is none.
        if (g.getClip() == null) {
            g.setClip(0, 0, imageSize.width, imageSize.height);
        }
        if (doc != null) {
            molPainter.paintDocument((Graphics2D)g, doc, null);
        } else {
            molPainter.paintMolecule((Graphics2D)g, mol);
        }
    }


    protected final Dimension initPainter(MolPainter molPainter, Molecule mol) {
        MolPainterCommon common = molPainter.getCommon();

        // the field stays unchanged, so the default depends on each molecule
        Color backgroundColor = this.backgroundColor;
        if(backgroundColor == null) {
            backgroundColorCode = (mol.getDim() == 3) ? 0xFF000000 : 0xFFFFFFFF;
            if (transparency) {
                // With "transbg", the default background keeps its RGB but has alpha 0.
                backgroundColorCode = (mol.getDim() == 3) ? 0x00000000 : 0x00FFFFFF;
            }
            backgroundColor = new Color(backgroundColorCode, true);
        } else {
            // With "transbg", an opaque user color is made fully transparent. An 8-digit color
            // that already has alpha below 255 is kept as it is.
            if (transparency && backgroundColor.getTransparency() == Transparency.OPAQUE) {
                backgroundColor = new Color(backgroundColor.getRed(), backgroundColor.getGreen(),
                                            backgroundColor.getBlue(), 0);
                backgroundColorCode = 0;
                backgroundColorCode |= backgroundColor.getRGB();
            }
        }
        molPainter.setBackground(backgroundColor);

        //Transparency
        molPainter.setTransparent(transparency);

        boolean is3D = mol.getDim() == 3;
        //Display options
        int dispoptions = 0;

        //implicitH
        dispoptions |= (implicitH < 0) ? 2 : implicitH;
        //colorScheme
        dispoptions |= (colorScheme < 0) ? (1 << 6) : colorScheme;

        //setColoring enabling/disabling
        if (setColoringEnabled) {
            dispoptions |= (1 << 8);
        } else {
            dispoptions &= ~(1 << 8);
        }

        //rendering style default
        if (renderingStyle < 0) {
            // With no rendering style given, 3D molecules use style index 3 and everything else
            // uses index 0.
            dispoptions |= (is3D ? (3 << 17) : 0);
        } else {
            dispoptions |= renderingStyle; // set from the options
        }

        //Chirality support
        dispoptions |= chiralitySupport;
        //EZ visibility
        dispoptions &= ~(1 << 16);   // clear the EZ bit before setting it

        dispoptions |= (ezVisible ? (1 << 16) : 0);
        dispoptions |= anybond;
        dispoptions |= carbonVisibility;
        dispoptions &= ~(1 << 10);             // atom symbol bit is set only if atom symbols are visible
        dispoptions |= (atomSymbolVisible ? (1 << 10) : 0);
        //R groups
        if(rgroupsVisible) {
            dispoptions |= (1 << 26);
        }

        // This replaces the display option bits selected by the mask argument. Bit 13 (bond
        // length) is set afterwards by its own call, which touches only that bit.
        common.setDispopts(dispoptions, 879740355);

        common.setBondSpacing(bondSpacing);
        common.setWireThickness(wireThickness);
        common.setStickThickness(stickThickness);        
        common.setBallRadius(ballRadius);
        common.setDownWedge(downwedge_mdl ? "mdl" : "daylight");
        common.setAtomMappingVisible(atommapVisible);
        common.setAtomNumbersVisible(atomnumbersVisible);
        common.setAtomPropertiesVisible(atompropsVisible);
        common.setLonePairsVisible(lonepairsVisible);
        common.setLonePairsAutoCalc(lonepairAutoCalc);
        common.setGrinvVisible(grinvVisible);
        common.setLigandOrderVisibility(ligandOrderVisible);
        common.setDispopts((bondLengthVisible ? (1 << 13) : 0), (1 << 13)); //bond length visible
        // valenceErrorVisible only switches error display on here. It is never switched off by
        // this method.
        if (valenceErrorVisible) {
            common.setErrorVisible(true);
        }
        common.setValenceErrorVisible(valenceErrorVisible);
        common.setAbsLabelVisible(absLabelVisible);
        if (atomFont != null) {
            common.setBaseFont(atomFont.getAWTFont());
        }
        common.setDispQuality(antialiasing ? 1 : 0);

        // Set colors are written both to the painter and to the document, so a document is created
        // if the molecule has none.
        if (atomSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i=0; i<atomSetColors.length; i++) {
                if (atomSetColors[i] != null) {
                    common.setAtomSetColor(i, atomSetColors[i]);
                    doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
                }
            }
        }

        if (bondSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i=0; i<bondSetColors.length; i++) {
                if (bondSetColors[i] != null) {
                    common.setBondSetColor(i, bondSetColors[i]);
                    doc.setBondSetRGB(i, bondSetColors[i].getRGB());
                }
            }
        }

        if (extraLabelSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i=0; i<extraLabelSetColors.length; i++) {
                if (extraLabelSetColors[i] != null) {
                    common.setExtraLabelSetColors(i, extraLabelSetColors[i]);
                    doc.setExtraLabelSetRGBs(i, extraLabelSetColors[i].getRGB());
                }
            }
        }

        //Init painter
        //MolPainter's parameters
        molPainter.setAtomSize(atomSize); //atsiz - atomSize parameter (default 0.4)
        molPainter.setCentralized(true);
        // Bounds must be computed before maxScale or getBounds can be used below.
        molPainter.setBoundsFor(mol, false, false);

        Dimension imageSize = new Dimension(this.imageSize.width, this.imageSize.height);

        //Use the given scale, or the largest one fitting the image size
        double currentScale;
        // Without a given scale, the largest scale that fits the image size is used. maxscale then
        // caps either choice. For example, scale 50 with maxscale 30 gives 30.
        if (imageScale < 0) {
            currentScale =  molPainter.maxScale(imageSize);
        } else {
            currentScale = imageScale;
        }
        if (maxScale > 0.0 && currentScale > maxScale) {
            currentScale = maxScale;
        }
        //Set scaleValue
        molPainter.setScale(currentScale);


        //image sizing
        if (this.imageSize.width < 0) {
            Rectangle bounds = molPainter.getBounds();
            imageSize = new Dimension(bounds.width, bounds.height);
            //Set molPainter screen
            molPainter.setScreen(imageSize);
        } else {
            //Set molPainter screen
            molPainter.setScreen(imageSize);
        }
        return imageSize;
    }


    /**Returns the index of the first non-digit character at or after the given index,
     * or the length of the string if there is none.
     */
    protected static int findEndInt(String s, int i) {
        int k = i;
        while (k < s.length()) {
            char c = s.charAt(k);
            // Example: in "w200h100", starting at 1, this returns 4, the index of 'h'.
            if (c < "0".charAt(0) || c > "9".charAt(0)) {
                return k;
            }
            k++;
        }
        return s.length();
    }

    protected static int findEndHex(String s, int i) {
        int k = i;
        while (k < s.length()) {
            char c = s.charAt(k);
            if ((c < "0".charAt(0) || c > "9".charAt(0)) &&
                (c < "a".charAt(0) || c > "f".charAt(0)) &&
                (c < "A".charAt(0) || c > "Z".charAt(0))) {
                return k;
            }
            k++;
        }
        return s.length();
    }

    /**Reads a *String* from start to end and tries to parse it as a long value.
     * If failed throws IllegalArgumentException.
     */
    protected static long readLong(String s, int start, int end, int base, String name) throws IllegalArgumentException {
        String substr = "";
        // An empty range, such as "w" with no digits, is reported as a missing argument.
        if (end > start) {
            substr = s.substring(start, end);
            try {
                return Long.parseLong(substr, base);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(name + " argument \"" + substr + "\" is not a decimal integer");
            }
        }
        throw new IllegalArgumentException(name + " argument is missing");
    }
    
    /**
     * @param str contains the searched String value 
     * @param strArray contains the search range
     * @return the index of str in strArray. -1 if str is not found in strArray. 
     */
    protected static int findArrayIndex(String str, String[] strArray) {
        for (int i = 0; i < strArray.length; i++) {
            if (strArray[i].equals(str)) {
                return i;
            }
        }
        return -1;
    }

    private static int readSetSeq(String strset) {
        // Drops the one-letter set type. For example, "a3" gives 3. Non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(strset.substring(1));
    }

    /**
     *  Returns whether the alpha channel is enabled.
     *  It depends on the given background color.
     */
    protected boolean isAlphaChannelEnabled() {
        // Alpha is needed when "transbg" is on, or when the background code itself is not opaque,
        // as with an 8-digit '#' color with alpha below ff.
        Color bg =  new Color(backgroundColorCode, true);
        return transparency || (bg.getTransparency() != Transparency.OPAQUE);
    }
}
