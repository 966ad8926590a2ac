package beldetia.util;

import java.awt.Color;

/**
 * How a search hit is shown: whether the hit atoms and bonds of the target are colored and in
 * which colors, how the target is aligned to the query (0 not, 1 rotated, 2 the hit part laid
 * out as the query), and how Markush targets and similarity scores are displayed.
 */
public class HitColoringAndAlignmentOptions implements Cloneable {

    /** Whether the hit is colored. */
    public boolean coloring = false;

    /** The color of the hit atoms and bonds. */
    public Color hitColor = Color.RED;

    /** The color of the hit homology groups (generic groups of a Markush target). */
    public Color hitHomologyColor = Color.RED;

    /** The color of the other atoms and bonds in 2D. */
    public Color nonHitColor = Color.BLACK;

    /** The color of the other atoms and bonds in 3D. */
    public Color nonHitColor3D = Color.LIGHT_GRAY;

    /** The alignment: 0 none, 1 rotation, 2 partial clean. */
    public int alignmentMode = 0;

    /** Whether Markush targets are shown as the enumerated structure of the hit. */
    public boolean enumerateMarkush = false;

    /** Markush display: 0 as it is, 1 reduced to the hit, 2 homology groups expanded too. */
    public int markushDisplayMode = 0;

    /** Whether the R-group definitions that the hit does not use are removed. */
    public boolean removeUnusedDefinitions = false;

    /** Whether the displayed molecule is the query (else the target). */
    public boolean queryDisplay = false;

    /** Whether labels and boxes are shown with similarity scores. */
    public boolean displayLabelsAndBoxes = true;

    /** Similarity score display: 1 none, 2 dissimilarity, 3 similarity. */
    public int similarityScoreDisplay = 1;

    /** @param b whether the hit is colored */
    public void setColoringEnabled(boolean b) {
        // When this is false, HitDisplayUtil.color returns at once and leaves the target's sets
        // and colors as they were.
        coloring = b;
    }

    /** @return whether the hit is colored */
    public boolean isColoringEnabled() {
        return coloring;
    }

    /** @param c the color of the hit */
    public void setHitColor(Color c) {
        // The same color goes to both the atom set and the bond set of the hit. A null color fails
        // when HitDisplayUtil.color reads its RGB.
        hitColor = c;
    }

    /** @return the color of the hit */
    public Color getHitColor() {
        return hitColor;
    }

    /** @param c the color of the hit homology groups */
    public void setHitHomologyColor(Color c) {
        hitHomologyColor = c;
    }

    /** @param c the color of the rest in 2D */
    public void setNonHitColor(Color c) {
        nonHitColor = c;
    }

    /** @param c the color of the rest in 3D */
    public void setNonHitColor3D(Color c) {
        // This color is used instead of the 2D color when the target's dimension is 3, for both
        // atoms and bonds.
        nonHitColor3D = c;
    }

    /** @param mode the alignment: 0 none, 1 rotation, 2 partial clean */
    public void setAlignmentMode(int mode) {
        // The mode is stored as given; values outside 0 to 2 are not rejected here.
        alignmentMode = mode;
    }

    /** @return the color of the rest in 2D */
    public Color getNonHitColor() {
        return nonHitColor;
    }

    /** @return the color of the rest in 3D */
    public Color getNonHitColor3D() {
        return nonHitColor3D;
    }

    /** @return the alignment: 0 none, 1 rotation, 2 partial clean */
    public int getAlignmentMode() {
        return alignmentMode;
    }

    /** @return the Markush display mode */
    public int getMarkushDisplayMode() {
        // The Markush fields, queryDisplay and the score settings have getters only, so they are
        // changed through the public fields.
        return markushDisplayMode;
    }

    /** @return whether unused R-group definitions are removed */
    public boolean isRemoveUnusedDefitions() {
        return removeUnusedDefinitions;
    }

    /** @return whether the displayed molecule is the query */
    public boolean isQueryDisplay() {
        return queryDisplay;
    }

    /** @return whether labels and boxes are shown */
    public boolean isDisplayLabelsAndBoxes() {
        return displayLabelsAndBoxes;
    }

    /** @return the similarity score display mode */
    public int getSimilarityScoreDisplay() {
        return similarityScoreDisplay;
    }

    @Override
    public Object clone() {
        try {
            // This is a shallow copy. The fields are primitives and java.awt.Color references, and
            // the copies share the same Color objects, which have no setters.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This can't be reached because the class implements Cloneable; the catch only meets
            // the checked exception.
            throw new InternalError(e.toString());
        }
    }
}
