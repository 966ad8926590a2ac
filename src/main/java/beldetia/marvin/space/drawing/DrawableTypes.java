package beldetia.marvin.space.drawing;

/**
 * The kinds of drawables that a DrawableFactory creates.
 */
public enum DrawableTypes {
    Bond, AromaticRing
}
