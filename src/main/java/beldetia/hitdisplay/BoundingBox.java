package beldetia.hitdisplay;

/**
 * The smallest box, parallel to the axes, that holds the atoms of a molecule.
 */
class BoundingBox {

    final double x_min;
    final double x_max;
    final double y_min;
    final double y_max;
    final double z_min;
    final double z_max;

    /**
     * Bounds are given per axis, minimum before maximum. Their order is not checked.
     */
    BoundingBox(double x_min, double x_max, double y_min, double y_max, double z_min, double z_max) {
        this.x_min = x_min;
        this.x_max = x_max;
        this.y_min = y_min;
        this.y_max = y_max;
        this.z_min = z_min;
        this.z_max = z_max;
    }
}
