package beldetia.struc;

/**
 * Something that is moved together with the coordinates of a molecule.
 */
public interface MTransformable {
    /**
     * Transforms the coordinates.
     * @param t the transformation
     */
    void transform(CTransform3D t);
}
