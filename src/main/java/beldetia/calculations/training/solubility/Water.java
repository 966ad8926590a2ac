package beldetia.calculations.training.solubility;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The solubility histogram of water, which the histogram of a solute is compared with: made
 * like a solute's ({@link HistogramCreator} on a water molecule of the gas phase geometry, O-H
 * 0.9572 angstrom, H-O-H 104.52 degrees, with the same 7000 sphere points), smoothed and
 * normalized.
 */
final class Water {

    /** The histogram of water. */
    static final Histogram water = create();

    private Water() {
    }

    /**
     * This runs once, when the class is first used. The one histogram is then shared by every
     * comparison.
     */
    private static Histogram create() {
        Molecule w = new Molecule();
        // The oxygen sits at the origin and the first hydrogen on the x axis. The second is turned
        // by the angle in the xy plane, which gives H-O-H = 104.52 degrees.
        double r = 0.9572, angle = Math.toRadians(104.52);
        MolAtom o = new MolAtom(8, 0, 0, 0);
        MolAtom h1 = new MolAtom(1, r, 0, 0);
        MolAtom h2 = new MolAtom(1, r * Math.cos(angle), r * Math.sin(angle), 0);
        w.add(o);
        w.add(h1);
        w.add(h2);
        w.add(new MolBond(o, h1, 1));
        w.add(new MolBond(o, h2, 1));
        w.setDim(3);
        HistogramCreator creator = new HistogramCreator(w);
        creator.setPoints(new SpiralOnSphere(7000).getPoints());
        // The same 7000 spiral points must be used for solute and water, or the histograms would
        // not match point for point.
        Histogram h = creator.create();
        // Smoothing comes before euklNorm, so the norm is taken of the smoothed values.
        h.smooth();
        h.euklNorm();
        return h;
    }
}
