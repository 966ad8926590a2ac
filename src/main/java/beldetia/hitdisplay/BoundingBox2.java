/*
 * Computes the axis-aligned extent of a molecule's atom coordinates once, in the constructor, and
 * exposes it through read-only getters and two tests for whether all atoms coincide in 2D or 3D.
 * The bounds are a snapshot taken at construction, while the molecule reference itself is kept and
 * returned as is.
 */
package beldetia.hitdisplay;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Represents the bounding box of a Molecule.
 */
class BoundingBox2
{
    private final double xMin;
    private final double xMax;
    private final double yMin;
    private final double yMax;
    private final double zMin;
    private final double zMax;
    private final Molecule mol; // WARNING! For explicit use of the reference-to-Molecule.

    BoundingBox2(Molecule m)
    {
        int n = m.getAtomCount();
        // An empty molecule is rejected because the bounds are seeded from atom 0.
        if (n == 0) {
            throw new IllegalArgumentException(
                    "The molecule should contain at least one atom"
                    );
        }
        MolAtom a;

        a = m.getAtom(0);
        double xMin = a.getX();
        double xMax = a.getX();
        double yMin = a.getY();
        double yMax = a.getY();
        double zMin = a.getZ();
        double zMax = a.getZ();
        // The scan starts at index 1 because atom 0 seeded every bound; the else branches suffice
        // because min never exceeds max, so a value below the minimum cannot also be above the
        // maximum. Example: x values 2, 5, 1 give xMin 1 and xMax 5.
        for (int i = 1; i < n; i++) {
            a = m.getAtom(i);
            if (a.getX() < xMin) {
                xMin = a.getX();
            } else {
                if (a.getX() > xMax) {
                    xMax = a.getX();
                }
            }
            if (a.getY() < yMin) {
                yMin = a.getY();
            } else {
                if (a.getY() > yMax) {
                    yMax = a.getY();
                }
            }
            if (a.getZ() < zMin) {
                zMin = a.getZ();
            } else {
                if (a.getZ() > zMax) {
                    zMax = a.getZ();
                }
            }
        }
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
        this.zMin = zMin;
        this.zMax = zMax;
        this.mol = m;
    }

    /**
     * Returns true if all atoms share the same x and the same y coordinate, false otherwise.
     */
    boolean isDegenerateIn2D()
    {
        // Uses exact double equality, so a one-atom molecule is always degenerate, while atoms at
        // (0,0) and (0,1) are not.
        return ((xMin == xMax) && (yMin == yMax));
    }

    /**
     * Returns true if all atoms are at the same point.
     */
    boolean isDegenerateIn3D()
    {
        return (this.isDegenerateIn2D() && (zMin == zMax));
    }

    double getxMin()
    {
        return xMin;
    }

    double getxMax()
    {
        return xMax;
    }

    double getyMin()
    {
        return yMin;
    }

    double getyMax()
    {
        return yMax;
    }

    double getzMin()
    {
        return zMin;
    }

    double getzMax()
    {
        return zMax;
    }
    Molecule getMolecule()
    {
        return mol;
    }
    @Override
    public String toString()
    {
        return ("x: " + (xMin) + "/" + (xMax) + " y: " + (yMin) + "/" + (yMax) + " z: " + (zMin) + "/" + zMax);
    }
}
