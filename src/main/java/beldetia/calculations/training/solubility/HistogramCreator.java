package beldetia.calculations.training.solubility;

import beldetia.calculations.Charge;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * class to create histogram of a solute molecule and its surface callable charges (correlation based)
 * stores the molecule to be processed, the charges of atoms and the calculated histogram
 *
 */
public class HistogramCreator
{
    /**
     * mol <br>
     * the material to be processed <br>
     * charges <br>
     * partial charges of the atoms <br>
     * points <br>
     * points were created quasiequidistributed on the surface of a unit sphere <br>
     * pointNum <br>
     * the number of the above points <br>
     *
     */
    private Molecule mol = null;
    /**
     * charges holds one entry per atom, in mol's atom order.
     */
    private double[] charges = null;
    private double[][] points = null;
    /**
     * Each sampled point's weight divides by this count, whatever the length of the points array
     * in use.
     */
    private final int pointNum = 10000;

    public HistogramCreator()
    {
    }

    /**
     * constructor
     * @param mol molecule
     */
    public HistogramCreator(Molecule mol)
    {
        // Working on a clone keeps the caller's molecule unchanged.
        this.mol = mol.cloneMoleculeWithDocument();
    }

    /**
     * sets the the points unit sphere
     * @param points
     */
    public void setPoints(double[][] points)
    {
        this.points = points;
    }

    /**
     *
     * sets the atom charges (atom order must fit)
     * @param charges
     * @return true/false if transfer was/ wasn't successful
     */
    public boolean setCharges(double[] charges)
    {
        // Charges need one entry per explicit atom, so molecules with implicit hydrogens are
        // refused.
        if (mol.hasImplicitH())
        {
            return false;
        }
        if (mol.getAtomCount() != charges.length)
        {
            return false;
        }
        this.charges = charges;
        return true;
    }

    public boolean setMolecule(Molecule mol)
    {
        this.mol = mol.cloneMoleculeWithDocument();
        return true;
    }

    /**
     * creates the histogram based on the set molecule's
     * @return histogram object
     */
    public Histogram create()
    {
        if (mol.hasImplicitH())
        {
        }
        // Bins are 0.001 wide in the units of the surface potential computed below.
        Histogram hist = new Histogram(0.001);
        Charge partial = new Charge();
        partial.setMolecule(mol);
        partial.criticalError = false;
        partial.calcCharges();
        // Charges are always recomputed here. Any array passed to setCharges is replaced.
        charges = new double[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++)
        {
            charges[i] = partial.getTotalCharge(i);
        }

        // Points are generated lazily only when setPoints was not called.
        if (points == null) {points = new SpiralOnSphere(pointNum).getPoints();}

        int[][] neighbour = setNeighbourAtoms();
        //neigbour atoms are saved
        MolAtom[] atoms = mol.getAtomArray();
        //collecting atoms
        for (int i = 0; i < atoms.length; i++)
        {
            MolAtom current = atoms[i];

            double x = current.getX();
            double y = current.getY();
            double z = current.getZ();
            MolAtom newAtom = new MolAtom(0);
            double vdws = PeriodicSystem.getVanDerWaalsRadius(current.getAtno());
            // The weight is the atom's van der Waals volume divided by pointNum. For a radius of
            // 1.7 it is 4/3·π·4.913/10000 ≈ 0.00206.
            double area = 4 * Math.PI * Math.pow(vdws, 3) / 3.0 / pointNum;
            //volume element belonging to one point, used as weight for the integral

            for (int j = 0; j < points.length; j++)
            { //iterating through points
                // A unit-sphere point is scaled onto atom i's van der Waals sphere around its
                // centre.
                newAtom.setXYZ(x + points[j][0] * vdws,
                               y + points[j][1] * vdws, z + points[j][2] * vdws); //one point is surveyed
                if (surfacePoint(newAtom, i, neighbour)) //current point outside atoms?
                {
                    double c = surfaceCharge(newAtom, charges); //point potential
                    hist.add(new HistogramValue(c, area)); //point added to histogram
                }
            }
        }

        hist.ready();
        return hist;
    }

    /**
     * helper method <br>
     * tells if a point is outside of the others atoms of the molecule
     * @param newAtom
     * @param curr
     * @param neighbour
     * @return true if point outside
     */
    private boolean surfacePoint(MolAtom newAtom, int curr, int[][] neighbour)
    { //neighbours are atoms that have any common point with the current atom
        MolAtom[] atoms = mol.getAtomArray();
        // Each row ends at the first -1, so only the atoms listed before it are tested.
        for (int i = 0; (i < neighbour[curr].length) && neighbour[curr][i] >= 0;
             i++)
        {
            MolAtom current = atoms[neighbour[curr][i]];
            double neighbourRadius =
                    PeriodicSystem.getVanDerWaalsRadius(current.getAtno());
            // Strict comparison, so a point lying exactly on a neighbour's sphere still counts as
            // surface.
            if (distance(current, newAtom) < neighbourRadius)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * helper method<br>
     * returns the callable charge (comparing to the unit test charge particle) at a point of space<br>
     * charges are weighed by their corresponding distance from the point<br>
     * @param newAtom
     * @param charges
     * @return the potential at the point
     */
    private double surfaceCharge(MolAtom newAtom, double[] charges)
    {
        double sum = 0.0;
        MolAtom[] atoms = mol.getAtomArray();

        for (int i = 0; i < atoms.length; i++)
        {
            MolAtom currAtom = atoms[i];
            if (Double.isNaN(charges[i]))
            {
                System.err.println(i + "th atom has nan charge in " +
                                   mol.toFormat("smi"));
            }
            // This is a Coulomb-like sum q/r without a constant. A point at zero distance from an
            // atom centre makes the sum infinite.
            sum += charges[i] / distance(newAtom, currAtom);
        }
        if (Double.isNaN(sum))
        {
            System.err.println("an atom has nan cpot in " +
                               mol.toFormat("smi"));
        }
        return sum;
    }

    /**
     * helper method<br>
     * determines for every atom which atoms are close enough
     * to have any effect on an atom (determined by touching vdw spheres)
     * @return two-dimensional array: in same row are the atoms belonging to a given atom
     * (by order), terminated by -1
     */
    private int[][] setNeighbourAtoms()
    {
        MolAtom[] atoms = mol.getAtomArray();
        int[][] neighbour = new int[atoms.length][];
        //vdw possible touch
        for (int i = 0; i < atoms.length; i++)
        {
            // Length atoms+1 leaves room for the -1 terminator even when every other atom is a
            // neighbour.
            neighbour[i] = new int[atoms.length + 1];
            //neighbour needs as many lines as atoms, each line can hold all other atoms
            //and the line has a flag on its end (-1)
            MolAtom curr = atoms[i];
            //neighbouring atom list from the atoms that are close
            int p = 0;
            for (int j = 0; j < atoms.length; j++)
            {
                if (i != j)
                {
                    MolAtom possible = atoms[j];
                    // By operator precedence, only the current atom's radius is scaled by 1.1. For
                    // radii 1.2 (j) and 1.7 (i), the threshold is 1.2 + 1.87 = 3.07.
                    double neighbourRadius =
                            PeriodicSystem.getVanDerWaalsRadius(possible.
                            getAtno()) +
                            PeriodicSystem.getVanDerWaalsRadius(curr.getAtno()) *
                            1.1;
                    //distance between atoms not larger than the sum of the vdw radii of the pair
                    if (distance(curr, possible) <= neighbourRadius)
                    {
                        neighbour[i][p] = j;
                        p++;
                    }
                }
            }
            neighbour[i][p] = -1;
        }
        return neighbour;
    }

    /**
     *
     * helper method <br>
     * returns the euclidean distance between two points
     * @param atom1
     * @param atom2
     * @return the distance
     */
    private double distance(MolAtom atom1, MolAtom atom2)
    {
        double x1 = atom1.getX();
        double y1 = atom1.getY();
        double z1 = atom1.getZ();
        double x2 = atom2.getX();
        double y2 = atom2.getY();
        double z2 = atom2.getZ();
        double result;
        result = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) +
                 (z1 - z2) * (z1 - z2);
        result = Math.sqrt(result);
        return result;
    }
}
