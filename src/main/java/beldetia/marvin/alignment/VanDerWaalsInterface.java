package beldetia.marvin.alignment;

/**
 * A point with a van der Waals radius.
 */
interface VanDerWaalsInterface {

    /**
     * Read and written per point; the interface itself puts no limit on the radius.
     */
    double getVanDerWaalsRadius();

    void setVanDerWaalsRadius(double radius);
}
