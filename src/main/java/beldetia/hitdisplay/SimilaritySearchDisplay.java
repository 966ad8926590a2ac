/*
 * Builds one display molecule from a query and a target for a similarity hit. First it works out
 * which atoms the two share, by an exact substructure search in either direction or else by a
 * maximum common edge substructure on standardized copies. It then aligns the query to the target
 * along those atoms and colors both. Next it optionally adds frames, captions and a score. When
 * the query is shown, it shrinks the query, places it beside the target, renumbers its atom and
 * bond sets and fuses it into the target's document. The standardizer field is shared state: each
 * public entry point sets it, and both search and fingerprinting read it.
 */
package beldetia.hitdisplay;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.util.BondTable;
import beldetia.descriptors.DescriptorGenerator;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.marvin.modules.MCES;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolHandler;

import java.awt.Color;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Its only state is the standardizer, so an instance keeps the last standardizer passed to
 * getTargetWithQuery.
 */
public final class SimilaritySearchDisplay {

    /**
     * The width of the score and caption boxes, in layout units s; with this width the score text
     * spans left+0.1s to left+1.6s, and its frame reaches left+1.7s.
     */
    private static final double LABEL_WIDTH = 1.6;
    private static final double LABEL_PADDING_LEFT = 0.1;
    /**
     * The largest atom-set font size is divided by this to get the layout unit s; the assumed
     * 12-point size gives s = 1.0, which is used for padding, box heights and offsets.
     */
    private static final int FONT_SIZE_DIVISOR = 12;
    /**
     * Guards println; while false, no debug output is written.
     */
    private static final boolean VERBOSE = false;
    /**
     * Counted as the font size of any atom set without its own font, and used as the base size
     * that RATIO shrinks for the query labels.
     */
    private static final double ASSUMED_DEFAULT_FONT_SIZE = 12;
    private static final String ASSUMED_DEFAULT_FONT_FAMILY = "SansSerif";

    /**
     * Scales both the query coordinates and the query atom-set fonts, so 0.5 times 12 gives
     * 6-point labels on a half-size query.
     */
    private static final double RATIO = 0.5;

    /**
     * Query bonds are moved to these set numbers before fusion, so their colors can be set on the
     * target document apart from the target's own sets; bond set 0 becomes 4 and set 1 becomes 3.
     */
    private static final int QUERY_HIT_BOND = 4;
    private static final int QUERY_NON_HIT_BOND = 3;

    /**
     * Atom set 1 becomes 4 and set 0 becomes 3, so hit atoms and hit bonds both end up in set 4
     * and share one color.
     */
    private static final int QUERY_HIT_ATOM = 4;
    private static final int QUERY_NON_HIT_ATOM = 3;

    /**
     * Both public methods assign this before any other work; colorMCS and getDissimilarityValue
     * read it, and null means the molecules are compared as given.
     */
    private Standardizer standardizer;

    /**
     * A new searcher is built on each call, so no settings or results carry over. Atom and bond
     * types must match, hybridization, charge and isotope differences are ignored, the minimum
     * component size is 2, and aromatization is disabled.
     */
    private MCES getSearcher() {
        MCES searcher = new MCES();
        searcher.setAtomTypeMatch(true);
        searcher.setBondTypeMatch(true);
        searcher.setHybridizationMatch(false);
        searcher.setChargeMatch(false);
        searcher.setIsotopeMatch(false);
        searcher.setMinComponentSize(2);

        searcher.disableAromatization();
        return searcher;
    }

    /**
     * Sets the color of the MCS either in query or target molecule. Sets the atom color to {@code HIT_COLOR} if part of alignment, else
     * {@code NON_HIT_COLOR}, also sets the bond color to {@code HIT_COLOR} if both bond atoms are in an alignment else
     * {@code NON_HIT_COLOR}.
     *
     * @param qcol the query molecule for calculation
     * @param tcol the target molecule for calculation
     *
     * @param opts options for the coloring
     * @param dissim dissimilarity of query and target; if it is zero, a substructure search is tried first
     *
     * @throws beldetia.sss.search.SearchException
     * @throws SimilarityException
     * @throws MDGeneratorException
     */
    private void colorMCS(Molecule qcol, Molecule tcol, HitColoringAndAlignmentOptions opts, float dissim) throws
            SearchException, SimilarityException, MDGeneratorException {
        // The index maps start as identity, so the code below runs the same with or without a
        // standardizer; with one, they translate between original and standardized atom indices,
        // and a negative entry is treated as having no counterpart.
        Molecule queryMol = qcol;
        int[] standardizerQueryMapOldNew = new int[qcol.getAtomCount()];
        int[] standardizerQueryMapNewOld = new int[qcol.getAtomCount()];
        for (int queryIdx = 0; queryIdx < standardizerQueryMapOldNew.length; queryIdx++) {
            standardizerQueryMapOldNew[queryIdx] = queryIdx;
            standardizerQueryMapNewOld[queryIdx] = queryIdx;
        }
        Molecule targetMol = tcol;
        int[] standardizerTargetMapNewOld = new int[tcol.getAtomCount()];
        for (int targetIdx = 0; targetIdx < standardizerTargetMapNewOld.length; targetIdx++) {
            standardizerTargetMapNewOld[targetIdx] = targetIdx;
        }
        // Standardizing clones keeps qcol and tcol in their original form for coloring. Each map
        // is read right after its own standardize call, because the same standardizer instance is
        // reused for the target.
        if (standardizer != null) {
            queryMol = queryMol.cloneMolecule();
            targetMol = targetMol.cloneMolecule();
            standardizer.setAtomIndexQuery(true);
            standardizer.standardize(queryMol);
            standardizerQueryMapOldNew = standardizer.getOldToNew();
            standardizerQueryMapNewOld = standardizer.getNewToOld();
            standardizer.standardize(targetMol);
            standardizerTargetMapNewOld = standardizer.getNewToOld();
        }

        boolean colored = false;
        // Zero dissimilarity means identical fingerprints, so an exact search of the query inside
        // the target is tried before the costlier MCES.
        if (dissim == 0) {
            // perfect molSearch match as query hit
            colored = colorWithMolSearch(qcol, tcol, opts, queryMol, targetMol, standardizerQueryMapNewOld, standardizerTargetMapNewOld);
        }
        // This runs even when dissim is nonzero: the standardized fingerprints are compared in
        // reverse, and on a zero result the target is searched inside the query, with molecules
        // and maps swapped together.
        if (!colored && getDissimilarityValue(targetMol, queryMol) == 0) {
            // perfect molSearch match as target hit
            colored = colorWithMolSearch(tcol, qcol, opts, targetMol, queryMol, standardizerTargetMapNewOld, standardizerQueryMapNewOld);
        }
        // This is the fallback when neither exact search matched: the maximum common edge
        // substructure of the standardized molecules decides which atoms count as hits.
        if (!colored) {
            MCES searcher = getSearcher();
            searcher.setMolecules(queryMol, targetMol);
            searcher.search();

            //find max common substructure
            Molecule mcs = qcol.cloneMolecule();

            // atomMapping is indexed by standardized query atom and holds the matched standardized
            // target atom or a negative value; bondMapping is indexed the same way by bond and is
            // used only for pruning.
            int[] atomMapping = searcher.getAtomMapping(); // atom mapping of standardized query and target
            int[] bondMapping = searcher.getBondMapping(); // bond mapping of standardized query and target

            // Prunes the clone of qcol down to the matched atoms and bonds, crossing between
            // original and standardized indices through the query maps.
            removeNonMCSBondsAtoms(mcs, queryMol, standardizerQueryMapOldNew, bondMapping, atomMapping);
            // Pairs are collected in ascending standardized query order and translated back to
            // original indices. For example, atomMapping [2, -1, 0] with identity maps gives
            // mcsToQueryMap [0, 2], mcsToTargetMap [2, 0] and mcsId 2.
            int[] mcsToQueryMap = new int[mcs.getAtomCount()];
            int[] mcsToTargetMap = new int[mcs.getAtomCount()];
            int mcsId = 0;
            for (int i = 0; i < atomMapping.length; i++) {
                if (atomMapping[i] >= 0) {
                    mcsToQueryMap[mcsId] = standardizerQueryMapNewOld[i];
                    mcsToTargetMap[mcsId] = standardizerTargetMapNewOld[atomMapping[i]];
                    mcsId++;
                }
            }

            // align qcol and tcol along the MCES atom mapping
            int[] alignMap = new int[qcol.getAtomCount()];
            // Query atoms outside the common part stay -1; with the example above, alignMap
            // becomes [2, -1, 0].
            Arrays.fill(alignMap, -1);
            for (int k = 0; k < mcsId; k++) {
                if (mcsToQueryMap[k] >= 0) {
                    alignMap[mcsToQueryMap[k]] = mcsToTargetMap[k];
                }
            }
            // Alignment is done before coloring and before any later layout step reads the
            // bounding boxes.
            new MolHandler(qcol).align(tcol, alignMap);

            // mcs acts as the substructure search (hit) molecule
            HitDisplayUtil.color(mcs, qcol, mcsToQueryMap, opts);
            HitDisplayUtil.color(mcs, tcol, mcsToTargetMap, opts);
        }
        // Runs after whichever coloring path was taken, so bond sets are adjusted the same way in
        // all three cases.
        colorBonds(qcol);
        colorBonds(tcol);
    }

    // Moves bonds of set 0 to set 1 unless both of their atoms are in set 1
    private void colorBonds(Molecule qcol) {
        // Example: a set-0 bond between atoms in sets 1 and 0 moves to set 1, while a set-0 bond
        // between two set-1 atoms stays. Bonds in any other set are untouched.
        MolBond[] bonds = qcol.getBondArray();
        int bondCount = bonds.length;
        for (int bondIndex = 0; bondIndex < bondCount; bondIndex++) {
            if (bonds[bondIndex].getSetSeq() == 0) {
                MolAtom atom1 = bonds[bondIndex].getAtom1();
                MolAtom atom2 = bonds[bondIndex].getAtom2();
                if (atom1.getSetSeq() != 1 || atom2.getSetSeq() != 1) {
                    bonds[bondIndex].setSetSeq(1);
                }
            }
        }
    }

    /**
     * Returns false without changing anything when the search finds no match. qcol and tcol are
     * the originals, queryMol and targetMol their standardized forms, and the maps take
     * standardized indices back to original ones. Whole-molecule clones act as the hit molecules.
     */
    private boolean colorWithMolSearch(Molecule qcol, Molecule tcol, HitColoringAndAlignmentOptions opts, Molecule queryMol, Molecule targetMol, int[] queryMap, int[] targetMap) throws SearchException {
        Molecule qm = qcol.cloneMolecule();
        Molecule tm = tcol.cloneMolecule();
        // The search type is passed on to MolSearchOptions unchanged, and a null result means no
        // match.
        int[] hit = this.getSearchHit(queryMol, targetMol, 2);
        if (hit != null) {
            int[] queryHit = new int[qcol.getAtomCount()];
            int[] targetHit = new int[tcol.getAtomCount()];
            Arrays.fill(queryHit, -1);
            Arrays.fill(targetHit, -1);

            // Each matched atom is marked with its own original index, and all other entries stay
            // -1. For example, hit [3, -1, 0] with identity maps gives queryHit [0, -1, 2] and
            // marks target atoms 0 and 3.
            for (int i = hit.length - 1; i >= 0; i--) {
                if (hit[i] >= 0) {
                    queryHit[queryMap[i]] = queryMap[i];
                    targetHit[targetMap[hit[i]]] = targetMap[hit[i]];
                }
            }
            new MolHandler(qcol).align(tcol, queryHit);
            HitDisplayUtil.color(qm, qcol, queryHit, opts);
            HitDisplayUtil.color(tm, tcol, targetHit, opts);
            return true;
        }
        return false;
    }

    /**
     * findFirst is called only after isMatching succeeds, so null stands for no match. The caller
     * reads the array as one target atom index per query atom, negative where an atom is
     * unmatched.
     */
    private int[] getSearchHit(Molecule queryMol, Molecule targetMol, int searchType) throws SearchException {
        MolSearch ms = new MolSearch();
        ms.setSearchOptions(new MolSearchOptions(searchType));
        ms.setQuery(queryMol);
        ms.setTarget(targetMol);
        if (ms.isMatching()) {
            return ms.findFirst();
        }
        return null;
    }

    /**
     * Removes the bonds and atoms that are not part of the Max Common Substructure
     */
    private void removeNonMCSBondsAtoms(Molecule mcs, MoleculeGraph standardizedQueryMol, int[] standardizerQueryMapOldNew, int[] bondMapping, int[] atomMapping) {
        // Bonds are looked up by their standardized end atoms in the standardized query's bond
        // table, because bondMapping is indexed by standardized bond.
        BondTable bondTable = standardizedQueryMol.getBondTable();
        // Iterating from the highest index keeps the indices of bonds not yet visited unchanged
        // after a removal. A bond is dropped when an end atom has no standardized counterpart,
        // when its atoms are not bonded after standardization, or when the MCES left it unmapped.
        for (int bondIdx = mcs.getBondCount() - 1; bondIdx >= 0; bondIdx--) {
            MolBond bond = mcs.getBond(bondIdx);
            int from = mcs.indexOf(bond.getAtom1());
            from = standardizerQueryMapOldNew[from];
            int to = mcs.indexOf(bond.getAtom2());
            to = standardizerQueryMapOldNew[to];
            if (to < 0 || from < 0) {
                mcs.removeBond(bondIdx);
                continue;
            }
            int bondIdxStandardized = bondTable.getBondIndex(from, to);

            if (bondIdxStandardized < 0) {
                mcs.removeBond(bondIdx);
            } else {
                if (bondMapping[bondIdxStandardized] < 0) {
                    mcs.removeBond(bondIdx);
                }
            }
        }
        // Atoms are pruned after the bonds, again from the end, so i still equals the original
        // query index when the map is read. An atom stays only if its standardized counterpart was
        // mapped.
        for (int i = mcs.getAtomCount() - 1; i >= 0; i--) {
            if (standardizerQueryMapOldNew[i] < 0 || atomMapping[standardizerQueryMapOldNew[i]] < 0) {
                mcs.removeAtom(i);
            }
        }
    }

    /**
     * A debug helper that prints only while VERBOSE is true.
     */
    private void println(String message) {
        if (VERBOSE) {
            System.out.println(message);
        }
    }

    /**
     * Builds a "CF" fingerprint of each molecule with the table defaults, where the length in bits
     * is 32 times the default int count, and the current standardizer. It returns the Tanimoto
     * dissimilarity of t against q.
     */
    private float getDissimilarityValue(Molecule q, Molecule t) throws MDGeneratorException, SimilarityException {
        DescriptorGenerator gen = new DescriptorGenerator("CF");
        gen.setParameter("Length", Integer.toString(32 * TableTypeConstants.FP_DEFAULT_LENGTH_IN_INTS[0]));
        gen.setParameter("BondCount", Integer.toString(TableTypeConstants.FP_DEFAULT_PATTERN_LENGTH[0]));
        gen.setParameter("BitCount", Integer.toString(TableTypeConstants.FP_DEFAULT_BITS_PER_PATTERN[0]));

        gen.setStandardizer(standardizer);
        gen.generate(q);
        // The query fingerprint is read before the second generate call reuses the generator.
        int[] fpQuery = gen.getAsIntArray();
        gen.generate(t);
        int[] fpTarget = gen.getAsIntArray();
        // A ParseException from creating the metric is rethrown unchecked, so callers see only the
        // declared checked exceptions.
        try {
            SimilarityCalculator<int[]> calc = SimilarityCalculatorFactory.create("Tanimoto");
            calc.setQueryFingerprint(fpQuery);
            return calc.getDissimilarity(fpTarget);
        } catch (ParseException e) {
            throw new RuntimeException("Invalid similarity metric!");
        }
    }

    /**
     * Needs at least one atom, because atom 0 seeds every minimum and maximum. The else-if is
     * enough because one coordinate cannot be both below the current minimum and above the current
     * maximum.
     */
    private BoundingBox getBoundingBox(Molecule m) {
        int atomCount = m.getAtomCount();
        MolAtom firstAtom = m.getAtom(0);
        DPoint3 firstLocation = firstAtom.getLocation();
        double x_min = firstLocation.x;
        double x_max = firstLocation.x;

        double y_min = firstLocation.y;
        double y_max = firstLocation.y;

        double z_min = firstLocation.z;
        double z_max = firstLocation.z;

        for (int i = 1; i < atomCount; i++) {
            DPoint3 pos = m.getAtom(i).getLocation();
            println("x " + i + ": " + pos.x);
            println("y " + i + ": " + pos.y);
            if (pos.x < x_min) {
                x_min = pos.x;
            } else if (pos.x > x_max) {
                x_max = pos.x;
            }
            if (pos.y < y_min) {
                y_min = pos.y;
            } else if (pos.y > y_max) {
                y_max = pos.y;
            }
            if (pos.z < z_min) {
                z_min = pos.z;
            } else if (pos.z > z_max) {
                z_max = pos.z;
            }
        }
        println("Bounding box: " + x_min + ", " + x_max + ", " + y_min + ", " + y_max);
        return new BoundingBox(x_min, x_max, y_min, y_max, z_min, z_max);
    }

    /**
     * True when all atoms share one x and one y, for example a single atom or several atoms at one
     * point.
     */
    private boolean isDegenerateIn2D(BoundingBox box) {
        return box.x_min == box.x_max && box.y_min == box.y_max;
    }

    private boolean isDegenerateIn3D(BoundingBox box) {
        return isDegenerateIn2D(box) && box.z_min == box.z_max;
    }

    /**
     * An empty molecule throws before the bounding box is taken. As written, cleaning in dim
     * dimensions happens whenever both the x and y extents are zero, since a box degenerate in 3D
     * is also degenerate in 2D; molecules with spread-out 2D coordinates are left as they are.
     */
    private void cleanIfNeeded(Molecule m, int dim) {
        if (m.getAtomCount() < 1) {
            throw new IllegalArgumentException("The molecule should contain at least one atom");
        }

        BoundingBox box = getBoundingBox(m);

        if (dim == 3 && isDegenerateIn3D(box) || isDegenerateIn2D(box)) {
            Cleaner.clean(m, dim, "");
        }
    }

    /**
     * Both molecules are checked in one dimension: 3 if either is 3D, otherwise 2.
     */
    private void cleanIfNeeded(Molecule qcol, Molecule tcol) {
        int dim = 2;
        if (qcol.getDim() == 3 || tcol.getDim() == 3) {
            dim = 3;
        }
        cleanIfNeeded(qcol, dim);
        cleanIfNeeded(tcol, dim);
    }

    /**
     * Picks the 2D or 3D non-hit color by dimension; any dimension other than 2 or 3 throws.
     */
    private int getNonHitColor(HitColoringAndAlignmentOptions opts, int dim) {
        if (dim == 2) {
            return opts.getNonHitColor().getRGB();
        } else if (dim == 3) {
            return opts.getNonHitColor3D().getRGB();
        }
        throw new IllegalArgumentException("Dimension should be 2 or 3 but it is " + dim);
    }

    /**
     * Colors go on the target document for the query's renumbered set numbers, which is why this
     * runs after fuseMolecules, once the query atoms belong to the target.
     */
    private void colorSmallQuery(Molecule target, HitColoringAndAlignmentOptions opts) {
        MDocument md = target.getDocument();
        int HIT_COLOR = opts.getHitColor().getRGB();
        int NON_HIT_COLOR = getNonHitColor(opts, target.getDim());

        md.setAtomSetRGB(QUERY_HIT_ATOM, HIT_COLOR);
        md.setAtomSetRGB(QUERY_NON_HIT_ATOM, NON_HIT_COLOR);
        md.setBondSetRGB(QUERY_HIT_BOND, HIT_COLOR);
        md.setBondSetRGB(QUERY_NON_HIT_BOND, NON_HIT_COLOR);
    }

    /**
     * Only the two query atom sets get the 6-point font (0.5 times 12, style 0), so the target's
     * labels keep their size.
     */
    private void resizeSmallQueryFonts(Molecule m, double ratio) {
        MDocument mdoc = m.getDocument();
        double newFontSize = ratio * ASSUMED_DEFAULT_FONT_SIZE;
        MFont resizedFont = new MFont(ASSUMED_DEFAULT_FONT_FAMILY, 0, newFontSize);

        int[] setIds = new int[]{QUERY_HIT_ATOM, QUERY_NON_HIT_ATOM};
        for (int i = 0; i <= 1; i++) {
            mdoc.setAtomSetFont(setIds[i], resizedFont);
        }
    }

    /**
     * Scales the coordinates by ratio; with 0.5, a query 4 units wide becomes 2 units wide.
     */
    private void resize(Molecule m, double ratio) {
        CTransform3D transform = new CTransform3D();
        transform.setScale(ratio);
        m.transform(transform);
    }

    /**
     * Adds the score as a text box and stores the same string as a property named type. The box
     * sits s right of x_max when the query is also shown, otherwise 2.7s left of x_min, and it
     * rises s above y_max.
     */
    private void attachValueAsText(HitColoringAndAlignmentOptions options, Molecule mol, float val, String type) {
        BoundingBox box2 = getBoundingBox(mol);

        double s = getMoleculeFontSize(mol, 0) / SimilaritySearchDisplay.FONT_SIZE_DIVISOR;

        MTextBox textBox = new MTextBox();

        double left = options.isQueryDisplay() ? box2.x_max + s : box2.x_min - 2.7 * s;
        double top = box2.y_max + s;
        MDocument doc = mol.getDocument();
        if (options.isDisplayLabelsAndBoxes()) {
            // The frame is 1.7s wide and s high, and the "Score" caption is drawn one more s above
            // it, over the value.
            drawRectangle(doc, left, top + s, 0, left + (LABEL_WIDTH + LABEL_PADDING_LEFT) * s, top, 0);
            drawLabel(doc, left + LABEL_PADDING_LEFT * s, left + LABEL_WIDTH * s, top + s, s, "Score");
        }

        MPoint topLeft = new MPoint(left + LABEL_PADDING_LEFT * s, top + s);
        MPoint bottomRight = new MPoint(left + LABEL_WIDTH * s, top);
        textBox.setCorners(topLeft, bottomRight);

        // The horizontal alignment code depends on which side of the molecule the box is on.
        textBox.setHorizontalAlignment(options.isQueryDisplay() ? 0 : 2);
        textBox.setVerticalAlignment(0);
        textBox.setAutoSize(true);

        // 3 digits precision
        String value = String.format(Locale.ENGLISH, "%.3f", val);
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale, so 0.25
        // becomes "0.250".
        textBox.setText(value);

        doc.addObject(textBox);
        mol.setProperty(type, value);
    }

    /**
     * Leaves m1 in place in x and y and moves m2's whole document: m2's left edge ends s right of
     * m1's right edge, and its top ends s below m1's bottom, where s is the sum of both layout
     * units. m2 is also shifted so that its highest z is 0.
     */
    private void alignMolecule(Molecule m1, Molecule m2) {
        double m1FontSize = getMoleculeFontSize(m1, 0) / SimilaritySearchDisplay.FONT_SIZE_DIVISOR;
        double m2FontSize = getMoleculeFontSize(m2, 0) / SimilaritySearchDisplay.FONT_SIZE_DIVISOR;

        BoundingBox box1 = getBoundingBox(m1);
        BoundingBox box2 = getBoundingBox(m2);

        double s = m1FontSize + m2FontSize;

        // Example: box1 spans x 0..2 and y 0..1, box2 spans x 5..9 and y 3..6, and both units are
        // 1, so s = 2. The shift is (2-5+2, 0-6-2) = (-1, -8), which places m2 at x 4..8 and y
        // -5..-2.
        double r_x = box1.x_max - box2.x_min;
        double r_y = box1.y_min - box2.y_max;
        double r_z = -box2.z_max;

        CTransform3D t2 = new CTransform3D();

        t2.setTranslation(r_x + s, r_y - s, r_z);
        m2.getDocument().transform(t2);

        // m1 is moved in z only when its highest z is not already 0.
        if (box1.z_max != 0) {
            CTransform3D tz = new CTransform3D();
            tz.setTranslation(0, 0, -box1.z_max);
            m1.getDocument().transform(tz);
        }
    }

    /**
     * Returns the maximum font size present in an {@code MDocument} looping through atom sets.
     */
    private double getMoleculeFontSize(Molecule m, double fontsize) {
        // Starts from the passed size, so with 0 and no atom sets the result is 0. Sets with fonts
        // 10 and none give 12, which is a layout unit of 1.
        MDocument mdoc = m.getDocument();
        for (int setIndex = 0; setIndex < mdoc.getAtomSetSize(); setIndex++) {
            MFont font = mdoc.getAtomSetFont(setIndex);
            if (font != null) {
                fontsize = Math.max(fontsize, font.getSizeDouble());
            } else {
                fontsize = Math.max(fontsize, ASSUMED_DEFAULT_FONT_SIZE);
            }
        }
        return fontsize;
    }

    /**
     * Mode 1 adds nothing, mode 3 shows similarity 1 - dissim (0.2 shows 0.800 under SIMILARITY),
     * mode 2 shows dissim under DISSIMILARITY, and any other mode throws.
     */
    private void displayValue(HitColoringAndAlignmentOptions options, Molecule mol, float dissim) {

        if (options.getSimilarityScoreDisplay() == 1) {
            return;
        }
        float value = Float.NaN;
        String type = "SIMILARITY";
        if (options.getSimilarityScoreDisplay() == 3) {
            value = 1 - dissim;
        } else if (options.getSimilarityScoreDisplay() == 2) {
            value = dissim;
            type = "DISSIMILARITY";
        } else {
            throw new IllegalArgumentException("Type should be either similarity or dissimilarity");
        }
        attachValueAsText(options, mol, value, type);
    }

    /**
     * Used on the query only, and expects every bond in set 0 or 1; any other set throws rather
     * than being mapped.
     */
    private void renumberBondSets(Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int seq = b.getSetSeq();
            int newSeq = -1;
            if (seq == 0) {
                newSeq = QUERY_HIT_BOND;
            } else if (seq == 1) {
                newSeq = QUERY_NON_HIT_BOND;
            } else {
                throw new RuntimeException("Unexpected bond set value!");
            }
            b.setSetSeq(newSeq);
        }
    }

    /**
     * Atoms map the opposite way to bonds: set 1 becomes hit set 4 and set 0 becomes non-hit set
     * 3.
     */
    private void renumberAtomSets(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int seq = a.getSetSeq();
            int newSeq = -1;
            if (seq == 1) {
                newSeq = QUERY_HIT_ATOM;
            } else if (seq == 0) {
                newSeq = QUERY_NON_HIT_ATOM;
            } else {
                throw new RuntimeException("Unexpected atom set value!");
            }
            a.setSetSeq(newSeq);
        }
    }

    /**
     * The standardizer is set first because the fingerprints for the dissimilarity are generated
     * with it; the computed value is then passed on.
     */
    public Molecule getTargetWithQuery(Molecule q, Molecule t, HitColoringAndAlignmentOptions opts, Standardizer standardizerToUse) throws
            MDGeneratorException, SearchException, SimilarityException {

        this.standardizer = standardizerToUse;
        float dissim = getDissimilarityValue(q, t);
        return getTargetWithQuery(q, t, opts, standardizerToUse, dissim);
    }

    /**
     * Returns the target molecule with the query molecule attached to it and some extras.
     *
     * <p>
     * If coloring is disabled in {@code opts}, all hit and non-hit colors are set to black.
     * </p>
     *
     * @param q the query molecule
     * @param t the target molecule for the query to be compared to
     * @param opts options for the coloring
     * @param standardizerToUse the specified standardizer is stored as an instance variable
     * @param dissim dissimilarity between the query and target molecule
     *
     * @return target molecule displayed with the query attached to it and some extras
     *
     * @throws beldetia.sss.search.SearchException
     * @throws SimilarityException
     * @throws MDGeneratorException
     */
    public Molecule getTargetWithQuery(Molecule q, Molecule t, HitColoringAndAlignmentOptions opts, Standardizer standardizerToUse, float dissim) throws
            SearchException, SimilarityException, MDGeneratorException {
        // Changes go to a clone of opts. With coloring off, all colors become black and coloring
        // is switched on, so hit and non-hit sets are still assigned, all in one color.
        HitColoringAndAlignmentOptions localOpts = (HitColoringAndAlignmentOptions) opts.clone();
        if (!localOpts.isColoringEnabled()) {
            localOpts.setHitColor(Color.BLACK);
            localOpts.setHitHomologyColor(Color.BLACK);
            localOpts.setNonHitColor(Color.BLACK);
            localOpts.setNonHitColor3D(Color.BLACK);
            localOpts.setColoringEnabled(true);
        }
        localOpts.setColoringEnabled(true);
        localOpts.setAlignmentMode(1);

        this.standardizer = standardizerToUse;
        // Copies with their documents leave q and t unchanged and give frames, labels and score
        // objects a document to go into.
        Molecule qcol = q.cloneMoleculeWithDocument();
        Molecule tcol = t.cloneMoleculeWithDocument();
        // Order matters here. Coordinates are cleaned before alignment and coloring, the target's
        // frame and score are added before alignMolecule moves its document, and the query is
        // renumbered before fusion.
        cleanIfNeeded(qcol, tcol);
        colorMCS(qcol, tcol, localOpts, dissim);

        if (localOpts.isDisplayLabelsAndBoxes()) {
            drawLabelAndBox(tcol, "Target");
        }
        displayValue(localOpts, tcol, dissim);

        if (localOpts.isQueryDisplay()) {
            // The query is shrunk before its frame is drawn and before alignMolecule reads its
            // bounding box, so both fit the half-size drawing.
            resize(qcol, RATIO);
            if (localOpts.isDisplayLabelsAndBoxes()) {
                drawLabelAndBox(qcol, "Query");
            }
            alignMolecule(qcol, tcol);
            renumberAtomSets(qcol);
            renumberBondSets(qcol);

            // Fusion comes after alignment and renumbering, so the query keeps its position and
            // distinct set numbers inside the target.
            fuseMolecules(tcol, qcol);

            colorSmallQuery(tcol, localOpts);
            resizeSmallQueryFonts(tcol, RATIO);
        }
        // This is the target copy; when the query is displayed, it also holds the query atoms and
        // the query's graphics.
        return tcol;
    }

    /**
     * Query document objects are copied from the highest index down to index 1, and then the query
     * atoms and bonds are fused into the target.
     */
    private void fuseMolecules(Molecule tcol, Molecule qcol) {
        MDocument tdoc = tcol.getDocument();

        MDocument qdoc = qcol.getDocument();
        // copies the graphical objects of the query document, except the first one
        for (int docIndex = qdoc.getObjectCount() - 1; docIndex > 0; docIndex--) {
            tdoc.addObject(qdoc.getObject(docIndex));
        }
        tcol.fuse(qcol);
    }

    /**
     * draws a box around the {@code Molecule}, thus spanning its bounding box, and labels it with {@code label}
     *
     * @param mol the molecule which will be framed
     * @param label the string to be displayed above {@code mol}
     */
    private void drawLabelAndBox(Molecule mol, String label) {

        // The frame extends one layout unit past the bounding box on every side. The label spans
        // the frame's width and rises one more unit above its top edge.
        BoundingBox box = getBoundingBox(mol);

        double fontSize = getMoleculeFontSize(mol, 0) / SimilaritySearchDisplay.FONT_SIZE_DIVISOR;
        MDocument doc = mol.getDocument();

        drawRectangle(doc, box.x_min - fontSize, box.y_min - fontSize, box.z_min - fontSize, box.x_max + fontSize, box.y_max + fontSize, box.z_max + fontSize);

        drawLabel(doc, box.x_min - fontSize, box.x_max + fontSize, box.y_max + fontSize, fontSize, label);
    }

    private void drawRectangle(MDocument doc, double x_min, double y_min, double z_min, double x_max, double y_max, double z_max) {

        MRectangle mrect = new MRectangle(new MPoint(x_min, y_min, z_min), new MPoint(x_max, y_max, z_max));
        // Frames are drawn at half the default line thickness.
        mrect.setThickness(MPolyline.DEFAULT_THICKNESS / 2);
        doc.addObject(mrect);
    }

    /**
     * left and right set the box width, and top is its lower edge; alignment code 1 is passed on
     * as given.
     */
    private void drawLabel(MDocument doc, double left, double right, double top, double fontsize, String label) {
        MTextBox tbox = new MTextBox();
        // the text box spans from left to right and is one font size high above top
        MPoint topLeft = new MPoint(left, top + fontsize);
        MPoint bottomRight = new MPoint(right, top);
        tbox.setCorners(topLeft, bottomRight);

        tbox.setHorizontalAlignment(1);
        tbox.setVerticalAlignment(0);
        tbox.setAutoSize(true);

        tbox.setText(label);

        doc.addObject(tbox);
    }

}
