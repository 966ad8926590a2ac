package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.mmff94.AngleComponent;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.LinearAngleComponent;

/**
 * Angle bending parameters of an angle i-j-k that the parameter file lacks, from MMFF94's
 * empirical rule: the reference angle from the central atom type (180 degrees linear, 120
 * trigonal or aromatic, 109.47 tetrahedral; two-coordinate O 105, S 95, and three-coordinate
 * N with a lone pair 108), the force constant
 * ka = 1.75 Zi Cj Zk / ((rij + rjk) theta0^2 exp(2D)), D = (rij - rjk)^2 / (rij + rjk)^2.
 */
public class ExtraAngleParameters implements FFComponentProvider {

    private final FFProvider.FFProviderTools ffpt;
    private final int[] index;
    private double theta0;
    private final double ka;

    /**
     * @param index the atoms of the angle, the central one in the middle (molecule indices)
     */
    public ExtraAngleParameters(FFProvider.FFProviderTools ffpt, int[] index) {
        this.ffpt = ffpt;
        this.index = index;
        AtomTypeProperties p = ffpt.getAtomTypeProp();
        int t = ffpt.getAtomType(index[1]);
        int z = ffpt.getInputMolecule().getAtom(index[1]).getAtno();
        double deg;
        // The order of tests decides: linearity first, then the 120 cases; && binds before ||, so
        // crd 3 needs val 4 to give 120 here.
        if (p.getLin(t) == 1) {
            deg = 180;
        } else if (p.getArom(t) == 1 || p.getMltb(t) != 0 || p.getCrd(t) == 3 && p.getVal(t) == 4) {
            deg = 120;
        } else if (p.getCrd(t) == 2) {
            // Any other two-coordinate centre gets 105, sulfur 95.
            deg = z == 16 ? 95 : 105;
        } else if (p.getCrd(t) == 3) {
            deg = p.getPilp(t) == 1 ? 120 : 108;
        } else {
            deg = 109.47;
        }
        theta0 = Math.toRadians(deg);
        double rij = ffpt.getBondHashMap().getOptimalValues(new int[] {index[0], index[1]});
        double rjk = ffpt.getBondHashMap().getOptimalValues(new int[] {index[1], index[2]});
        double d = (rij - rjk) * (rij - rjk) / ((rij + rjk) * (rij + rjk));
        // Example, C-C-C with both bonds 1.508 and theta0 109.47 degrees (1.9106 rad): D = 0, ka =
        // 1.75 * 2.494 * 1.016 * 2.494 / (3.016 * 3.6505) = about 1.004. Unlisted elements use Z
        // 2.5 and C 1.0.
        ka = 1.75 * zParam(ffpt.getInputMolecule().getAtom(index[0]).getAtno()) * cParam(z)
                * zParam(ffpt.getInputMolecule().getAtom(index[2]).getAtno())
                / ((rij + rjk) * theta0 * theta0 * Math.exp(2 * d));
    }

    private static double zParam(int z) {
        switch (z) {
            case 1: return 1.395;
            case 6: return 2.494;
            case 7: return 2.711;
            case 8: return 3.045;
            case 9: return 2.847;
            case 14: return 2.350;
            case 15: return 2.350;
            case 16: return 2.980;
            case 17: return 2.909;
            case 35: return 3.017;
            case 53: return 3.086;
            default: return 2.5;
        }
    }

    private static double cParam(int z) {
        switch (z) {
            case 6: return 1.016;
            case 7: return 1.113;
            case 8: return 1.337;
            case 14: return 0.811;
            case 15: return 1.068;
            case 16: return 1.249;
            default: return 1.0;
        }
    }

    /** @return the reference angle in radians of the angle of the given atoms */
    public double getTheta(int[] indeces) {
        // The same value for any atoms given.
        return theta0;
    }

    /**
     * ka keeps the value from the constructor's angle; it isn't recomputed.
     */
    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    /** @deprecated use {@link #getComponent(InternalCoordinate)} */
    @Override
    @Deprecated
    public MMFFComponent getComponent(int[] index, double[] values) {
        return null;
    }

    /** @return the bending term over the angle (over its cosine for a linear angle) */
    @Override
    public MMFFComponent getComponent(InternalCoordinate ic) {
        // Within 1e-3 rad of 180 degrees the term is taken over the cosine.
        if (Math.abs(theta0 - Math.PI) < 1e-3) {
            LinearAngleComponent lac = new LinearAngleComponent(ffpt);
            lac.setKa(ka);
            if (ic.getType() == Internals.INTERNALTYPE_BONDANGLE) {
                // The bond angle is replaced by its cosine in the coordinate system too, so the
                // system and the term use the same coordinate; a cosine coordinate is used as
                // given.
                InternalCoordinate cos = new Internals.InternalCosAngle(ic.getCartesianCoordinates(), ic.getAtomIndeces());
                ffpt.getInternalCoordinateSystem().replaceInternalCoordinate(ic, cos);
                ic = cos;
            }
            lac.setInternalCoordinate(ic);
            return lac;
        }
        AngleComponent ac = new AngleComponent(ffpt);
        ac.setKa(ka);
        ac.setTheta0(theta0);
        ac.setInternalCoordinate(ic);
        return ac;
    }

    @Override
    public double[] getOptimalValues() {
        return new double[] {theta0};
    }
}
