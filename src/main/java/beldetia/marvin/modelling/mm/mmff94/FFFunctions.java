package beldetia.marvin.modelling.mm.mmff94;

/**
 * This class contains some function which calculates the
 * energy and the first and second derivates of the energy.
*/
 
public class FFFunctions {

    //CONSTANTS
    private final double CB = -0.4;         // cubic term in angle bending
    private final double CS = -2.0;       //cubic and quartic term in bond stretching
    private double d_r;                     // aux vars in bond stretching

    private double d_rr;  //delta_r^2
    private double Cd; //  cubic   
    private double CCd;  // quartic

    
    // d_theta is in angleBending....
    private double d_theta;
    private double angleLimit0 = 0.17453292519943295; // 10 deg 
    private double angleLimit180 = 2.9670597283903604;  //170 deg
    private double linearAngleLimit = 2.9670597283903604;  //170 deg
    private double a0, b0, c0, d0, a1, b1, c1, d1;  // coeffs of the corrected angle bending
    
    private double sBLimit = 0.3490658503988659; // 20 deg

    // vars for stretch-bend calc
    private double d_rij, d_rkj, kdkd;
    private double[] sBDer = new double[3];
    
    private double outOfPlaneLimit = 1.3962634015954636;  // 80 deg
    private double m, n, o, p;
    private double piLimit = (Math.PI/2-outOfPlaneLimit)*(Math.PI/2-outOfPlaneLimit);  
    private double q, r, r2, r4, r6, r7;
    private boolean DA; //donor-acceptor atoms ?
    private double Rij, Rij2, Rij4, Rij6, Rij7;
    private double rRij, rRij2, rRij6;
    private double rR, rR2;
    private double r7R, r7R2;
    private double X, Y;
    private double gamma;
    private double eps;
    private final double DARAD = 0.8; //REDUCTION OF pair distance for 
    private final double DAEPS = 0.5; // ... well depth for donor-acceptor pairs
    private double B;
    private final char donor = 'D';
    private final char acceptor = 'A';
    private static double vdwA, vdwB,vdwD,vdwSecDer;
    private double coulombE;
    private double r05; // r+.05
    private double aC,bC,dC,secDerC;



    /**
     * Energy of bond stretching with cubic and quartic terms
     * of the bond stretch energy function.
     * kb in md/A
    */
    public double bondStretching(double kb, double r, double r0) {
        d_r = r - r0;
        d_rr = d_r * d_r;
        Cd = CS * d_r;
        CCd = CS * CS * d_rr;
        return 143.9325 * (kb / 2.0) * d_rr * (1.0 + Cd + (7. / 12.) * (CCd));
    }

    /** first derivate dE/dr */
    public double bondStretchingDer(double kb, double r, double r0) {
        // Reuses d_r, Cd and CCd cached by the last bondStretching call, so bondStretching must
        // run first with the same r and r0; the arguments here are not read.
        return 143.9325 * kb * d_r * (1.0 + 1.5 * (Cd) + (7. / 6.) * (CCd));
    }




    public double angleBending(double ka, double theta, double theta0) {
        d_theta = theta - theta0;
        return 143.9325 * (ka / 2.0) * d_theta*d_theta * (1.0 + CB * d_theta);
    }

    
    /** first derivate dE/d_theta */
    public double angleBendingDer(double ka, double theta, double theta0) {
        // Uses d_theta cached by the last angleBending or corrAngleBending call; theta and theta0
        // passed here are ignored, so call the energy first for the same angle.
        return 143.9325 * ka * d_theta * (1.0 + 1.5 * (CB) * d_theta);
    }



    public double corrAngleBending(double ka, double theta, double theta0){
        d_theta = theta - theta0;
        // Below 10 degrees the harmonic-cubic form is replaced by a cubic in d_theta whose value
        // and slope match the normal form at 10 degrees; theta0 near linear skips this.
        if ((theta < angleLimit0) && (theta0 < linearAngleLimit)) {
            a0 = (ka / (angleLimit0 * angleLimit0)) * ((theta0 / 3.0)
            + CB * (angleLimit0 - theta0) * theta0
            + (CB / 2.) * (angleLimit0 - theta0) * (angleLimit0 - theta0));
            b0 = 0.5 * ka + 1.5 * CB * ka * (angleLimit0 - theta0) - 3.0 * a0
            * (angleLimit0 - theta0);
            c0 = (3.0 * a0 - 1.5 * CB * ka) * (angleLimit0 - theta0)
            * (angleLimit0 - theta0);
            d0 = ((CB / 2.) * ka - a0) * (angleLimit0 - theta0)
            * (angleLimit0 - theta0) * (angleLimit0 - theta0);

            return (143.9325 * (a0 * d_theta * d_theta * d_theta + b0
                    * d_theta * d_theta + c0 * d_theta + d0));

        } else if ((theta > angleLimit180) && (theta0 < linearAngleLimit)) {
            // Same matching for angles past 170 degrees, with the fit anchored at pi so the
            // polynomial stays bounded as theta approaches a straight line.
            a1 = (ka / ((Math.PI - angleLimit180) * (Math.PI - angleLimit180)))
            * (-(Math.PI - theta0) / 3.0
                    - CB * (angleLimit180 - theta0) * (Math.PI - theta0)
                    + (CB / 2.0) * (angleLimit180 - theta0) * (angleLimit180 - theta0));
            b1 = 0.5 * ka + 1.5 * CB * ka * (angleLimit180 - theta0)
            - 3.0 * a1 * (angleLimit180 - theta0);
            c1 = (3.0 * a1 - 1.5 * CB * ka) * (angleLimit180 - theta0)
            * (angleLimit180 - theta0);
            d1 = (CB / 2.0 * ka - a1) * (angleLimit180 - theta0)
            * (angleLimit180 - theta0) * (angleLimit180 - theta0);
            return (143.9325 * (a1 * d_theta * d_theta * d_theta + b1
                    * d_theta * d_theta + c1 * d_theta + d1));
        }
        return angleBending(ka, theta, theta0);
    }
    
    /** first derivate dE/d_theta */
    public double corrAngleBendingDer(double ka, double theta, double theta0){
        if ((theta < angleLimit0) && (theta0 < 2.9670597283903604)) {
            // Reads a0..c0 and d_theta set by corrAngleBending, so that call must come first with
            // the same arguments or these coefficients belong to another angle.
            return 143.9325 * (3.0 * a0 * d_theta * d_theta + 2.0 * b0
                    * d_theta + c0);
        } else if ((theta > angleLimit180) && (theta0 < linearAngleLimit)) {
            return 143.9325 * (3.0 * a1 * d_theta * d_theta + 2.0 * b1
                    * d_theta + c1);
        }
        return angleBendingDer(ka, theta, theta0);
    }
    
   public double angleBendingLinear(double ka, double c){
       return 143.9325*ka*(1+c);
   }

   /** first derivate dE/d_c */
   public double angleBendingLinearDer(double ka, double c){       
       return 143.9325*ka;

   }
    
    
public double stretchBend(double kbaIJ, double kbaKJ,
                             double rIJ, double rIJ0,
                             double rKJ, double rKJ0,
                             double theta, double theta0) {

         d_rij = rIJ - rIJ0;
         d_rkj = rKJ - rKJ0;
         d_theta = theta - theta0;
         kdkd = 143.9325 * (kbaIJ * d_rij+kbaKJ*d_rkj );
     return (kdkd * d_theta);

     
}

/** 
 *  Derivatives with respect to rij, rkj, theta !!!
 */
public double[] stretchBendDer(double kbaIJ, double kbaKJ,
                             double rIJ, double rIJ0,
                             double rKJ, double rKJ0,
                             double theta, double theta0) {
     // The stretch terms use d_theta and the kdkd term uses the stretches cached by stretchBend;
     // the arguments here are not read, so stretchBend must run first for the same triple.
     sBDer[0]= 143.9325*kbaIJ*d_theta; //dE/rij - kcal/mol/A            
     sBDer[1] = 143.9325*kbaKJ*d_theta; //dE/rkj
    //The following code hinges on the fact that theta in radians is 
    //supplied to this function . gradTheta therefore is in kcal/mol/Rad.
    // At the end the grad. contrib of sB to the total energy gradient
    // will be in radians too... OK.
     sBDer[2] = kdkd; 
     return sBDer;

}


/** Out of Plane Bending Energy.*/
    public double outOfPlaneBending(double k, double chi) {
        return (143.9325 * (((k / 2) * chi * chi)));
    }

    
    /**
     * First derivate to outOfPlaneBending, dE/dChi.
     */
    public double outOfPlaneBendingDer(double k, double chi) {
        return 143.9325 * k * chi;
    }



    /** Corrected Out of Plane Bending Energy*/
    public double corrOutOfPlaneBending(double k, double chi) {
        if (chi > outOfPlaneLimit) {
            // q is cached for corrOutOfPlaneBendingDer, which reuses it instead of recomputing;
            // calling the derivative above the limit without this call first uses a stale q.
            q = 143.9325*k*(Math.PI / 2) / piLimit;

            // The cubic equals zero at chi = outOfPlaneLimit and its slope there matches the
            // harmonic branch, so energy and gradient stay continuous across the 80 degree switch.
            return q * (-(1. / 3.) * chi * chi * chi + (0.5 * piLimit / (Math.PI / 2.) + outOfPlaneLimit) * chi * chi
                    - outOfPlaneLimit * outOfPlaneLimit * chi
                    + (1. / 3.) * outOfPlaneLimit * outOfPlaneLimit * outOfPlaneLimit);

        } else {
            return outOfPlaneBending(k, chi);
        }
    }

    /**
     * First derivate to corrOutOfPlaneBending, dE/dChi.
     */
        public double corrOutOfPlaneBendingDer(double k, double chi) {
        if (chi > outOfPlaneLimit) {

            return q * (-(chi * chi) + (piLimit / (Math.PI / 2.) + 2. * outOfPlaneLimit) * chi
                    - outOfPlaneLimit * outOfPlaneLimit);
        } else {
            return outOfPlaneBendingDer(k, chi);
        }
    }
    
     public double torsion(double v1, double v2, double v3, double phi){
         // v2 term uses 1 - cos(2phi) so a positive v2 is a minimum at 0 and pi; torsionDer is its
         // exact derivative.
         return 0.5*(v1*(1+ Math.cos(phi)) + v2*(1 - Math.cos(2*phi)) + v3*(1+ Math.cos(3*phi)) );
     
     }

     public double torsionDer(double v1, double v2, double v3, double phi){
         return  0.5*(-v1*Math.sin(phi) + 2*v2*Math.sin(2*phi) - 3*v3*Math.sin(3*phi) );
     
     }

  
/** Prepares the van der Waals terms (Slater-Kirkwood equation) for the given atom pair. */
    public void initVanDerWaals(double r, //distance
                                     double gI, //reduced vdW constant
                                     double alphaI, //polarizability
                                     char typeI, //donor-acceptor type
                                     double alphaJ,
                                     double gJ,
                                     char typeJ,
                                     double radiusI,
                                     double radiusJ,
                                     double alphaNI, //effective number of electrons (used
                                     double alphaNJ) // for polarizability)
    {
         DA = false;
        this.r = r;
        r2 = this.r*this.r;
        r4 = r2*r2;
        r6 = r4*r2;
        r7 = r6*this.r;
        B = 0.2;
       // Any donor in the pair disables the radius asymmetry term; with B = 0 Rij is the plain
       // mean of the radii.
       if ((typeI == donor) || (typeJ == donor)) {
            B = 0.0;
        }

        gamma = (radiusI - radiusJ) / (radiusI + radiusJ);
        // gamma^2 weights the correction: equal radii give gamma = 0 so exp term is 1 and Rij is
        // the mean; very unequal radii push Rij up to 1.2 times the mean.
        Rij = 0.5 * (radiusI + radiusJ) * (1 + B * (1 - Math.exp(-12.0 * gamma * gamma)));
        Rij2 = Rij*Rij;
        Rij4 = Rij2*Rij2;
        Rij6 = Rij4*Rij2;
        Rij7 = Rij6*Rij;

        // Dividing by alphaNI + alphaNJ: both zero gives infinite or NaN eps, so callers must
        // supply nonzero electron counts.
        eps = 181.16 * alphaI * gJ * gI * alphaJ
                / (alphaNI + alphaNJ) * (1. / Rij6);
        // DONOR acceptor pairs:
        if (((typeI == donor) && (typeJ == acceptor)) || ((typeI == acceptor) && (typeJ == donor))) {
            // Donor-acceptor scaling is applied after eps is already computed from the unscaled
            // Rij6, so eps is not recomputed from the shorter distance; powers are recomputed for
            // the terms below.
            Rij = Rij*DARAD;
            eps = eps*DAEPS;
            Rij2 = Rij*Rij;
            Rij4 = Rij2*Rij2;
            Rij6 = Rij4*Rij2;
            Rij7 = Rij6*Rij;
        }

    // Buffered 14-7 form: at r = Rij, rRij = 1 and Y = 1, so the energy is -eps, the well minimum.
    rR = r + 0.07 * Rij;
    rR2 = rR*rR;
    rRij = 1.07 * Rij / rR;
    rRij2 = rRij*rRij;
    rRij6 = rRij2*rRij2*rRij2;
    r7R = r7 + .12 * Rij7;
    r7R2 = r7R*r7R;

    X = rRij6 * rRij;
    Y = (1.12 * Rij7) / r7R;
        
    }


public double vanDerWaals(){
    return eps * X* (Y-2);        
}

public double vanDerWaalsDer(){
 // dE/dr uses the terms cached by initVanDerWaals; it must be called after init for the current
 // pair, since the static and instance fields hold only the last pair.
 return eps*7* ((X/rR)*(Y-2) + (Y/r7R)*r6*X);
    
}

public double vanDerWaalsSecDer(){
    return eps*7*(
            8.*(X/rR2)*(Y-2) +
            7.*(X/rR)*(Y/r7R)*r6 +
            14.*(Y/r7R2)*r6*r6*X -
            6.*r4*r*(Y/r7R)*X +
            7.*(X/rR)*(Y/r7R)*r6);
}

/**
 * Computes the coefficients of a cubic fit to the VDW E(r) and returns the scaled value.
 * @param x - x-r
 */
public double scaledVanDerWaals(double x){
    vdwSecDer = vanDerWaalsSecDer();
    // Cubic A*x^3 + B*x^2 + D is fitted so that at x = r its first and second derivatives match
    // the Slater-Kirkwood curve, and value matches too via vdwD; depends on initVanDerWaals having
    // set r.
    vdwA = (r*vdwSecDer + vanDerWaalsDer()) / (3.0*r*r);
    vdwB = (vdwSecDer/2.)-(3.0*vdwA*r);
    vdwD = vanDerWaals() - (r*r*vdwSecDer)/2. + 2.0*vdwA*r*r*r;
    // vdwA and vdwB are static, so scaledVanDerWaalsDer reads whatever pair was last fitted in any
    // instance; call this first for the same pair.
    return vdwA*x*x*x + vdwB*x*x + vdwD;
}


/**
 * Computes the gradient based on the scaled (cubic fit) E(r).
 * @param x - x-r
 */

public double scaledVanDerWaalsDer(double x){
   // Minus sign because the stored derivative convention is -dE/dr, matching vanDerWaalsDer which
   // returns the positive slope magnitude of the repulsive part.
   return -(3*vdwA*x*x + 2*vdwB*x);
}


/** 
 *  Calculate van Der Waals energy from Slater-Kirkwood equation.*/
    @Deprecated
    public double vanDerWaals(double r, //distance
                                     double gI, //reduced vdW constant
                                     double alphaI, //polarizability
                                     double sI, //vdW distance
                                     double eps, //well depth (parameters file)
                                     char typeI, //donor-acceptor type
                                     double alphaJ,
                                     double gJ,
                                     double sJ,
                                     double eps1,
                                     char typeJ,
                                     double radiusI,
                                     double radiusJ,
                                     double alphaNI, //effective number of electrons (used
                                     double alphaNJ) // for polarizability)
    {         
        long t = System.currentTimeMillis();
        double B = 0.2;
        double daRadiusScale = 0.8;
        double daEpsScale = 0.5;
        int donor = 68; //'D';
        int acceptor = 65;//'A';
       if ((typeI == donor) || (typeJ == donor)) {
            B = 0.0;
        }
      
        double rIJ = 0.5 * (radiusI + radiusJ) * (1 + B * (1 - Math.exp(-12.0 * Math.pow((radiusI - radiusJ) / (radiusI + radiusJ), 2.0))));
        double epsilon = 181.16 * alphaI * gJ * gI * alphaJ / 
                        (alphaNI + alphaNJ) * (1. / Math.pow(rIJ, 6.));
        // DONOR acceptor pairs:
         if (((typeI == donor) && (typeJ == acceptor)) || ((typeI == acceptor) && (typeJ == donor))) {
            rIJ = rIJ*daRadiusScale;
            epsilon = epsilon*daEpsScale;
        }
      
      
         double value = epsilon * 
              
              Math.pow(  (1.07*rIJ/(r + 0.07 * rIJ)),7.) * 
              (  (1.12*Math.pow(rIJ,7.)/(Math.pow(r,7.)+0.12*Math.pow(rIJ,7.))) - 2  );
        
        return value;

    }
 

    /** gradient of van der Waals */
    @Deprecated
    public double vanDerWaalsDer(double r, //distance
                                     double gI, //reduced vdW constant
                                     double alphaI, //polarizability
                                     double sI, //vdW distance
                                     double eps, //well depth (parameters file)
                                     char typeI, //donor-acceptor type
                                     double alphaJ,
                                     double gJ,
                                     double sJ,
                                     double eps1,
                                     char typeJ,
                                     double radiusI,
                                     double radiusJ,
                                     double alphaNI, //effective number of electrons (used
                                     double alphaNJ) // for polarizability)
    { 
         
        long t = System.currentTimeMillis();
        double B = 0.2;
        double daRadiusScale = 0.8;
        double daEpsScale = 0.5;
        int donor = 68; //'D';
        int acceptor = 65;//'A';
       if ((typeI == donor) || (typeJ == donor)) {
            B = 0.0;
        }
      
        double rIJ = 0.5 * (radiusI + radiusJ) * (1 + B * (1 - Math.exp(-12.0 * Math.pow((radiusI - radiusJ) / (radiusI + radiusJ), 2.0))));
        double R7 = Math.pow(r,7.);
        double epsilon = 181.16 * alphaI * gJ * gI * alphaJ / 
                        (alphaNI + alphaNJ) * (1. / Math.pow(rIJ, 6.));
        
        // DONOR acceptor pairs:    
        if (((typeI == donor) && (typeJ == acceptor)) || ((typeI == acceptor) && (typeJ == donor))) {
            rIJ = rIJ*daRadiusScale;
            epsilon = epsilon*daEpsScale;
        }
      
      
      double value =  epsilon*7*( Math.pow( ((1.07*rIJ)/(r+(0.07*rIJ))), 6.) *
              ( (1.07*rIJ)/(Math.pow(r + 0.07 * rIJ,2.)) ) *
              ( (1.12*Math.pow(rIJ,7.)/(Math.pow(r,7.)+0.12*Math.pow(rIJ,7.))) - 2 ) +
                   Math.pow( (1.07*rIJ/(r + 0.07 * rIJ)) ,7.) *
                   ( (1.12*Math.pow(rIJ,7.))/(Math.pow((Math.pow(r,7.)+0.12*Math.pow(rIJ,7.)),2.)) ) *
                     Math.pow(r,6.)
                              );
      return value;
    }

    
    public double electr(double distance, double charge1, double charge2){
        // The 0.05 buffer keeps the energy finite when distance is zero.
        r05 = distance + 0.05;
        coulombE = 332.0716*charge1*charge2/r05;
        return coulombE;
    }
    public double electrDer(){
        // Reuses coulombE and r05 from the last electr call; returns -dE/dr, positive for like
        // charges.
        return coulombE/r05;
    }
    public double electrSecDer(){
        return 2.0 * coulombE / r05 / r05;
    }
    
    
    /**
     * Computes the coefficients of a cubic fit to the coulomb E(r)
     * and returns the scaled value.
     * @param x - x-switch range
     * @param switchR - the switch range as distance
     * @param charge1 - charge of atom1
     * @param charge2 - charge of atom2
     */
public double scaledElectr(double x, double switchR, double charge1, double charge2){
    // Evaluates the Coulomb term at the switch distance so the cubic matches its value and first
    // two derivatives there; this overwrites cached coulombE and r05.
    electr(switchR, charge1, charge2);
    secDerC = electrSecDer();
    aC = (switchR * secDerC + electrDer()) / (3.0 * switchR * switchR);
    bC = secDerC / 2.0 - 3.0 * aC * switchR;
    dC = coulombE - switchR * switchR * secDerC / 2.0 + 2.0 * aC * switchR * switchR * switchR;
    return aC * x * x * x + bC * x * x + dC;
}


/**
 * Computes the gradient based on the scaled coulomb E(r).
 * @param x - x-switch range
 */

public double scaledElectrDer(double x){
   // Reads aC and bC from the last scaledElectr call, so that must run first.
   return -(3 * aC * x * x + 2 * bC* x);
}
    


/**
 * The switch function s(x)
 * @param x - x-switch range
 * @param cutoff - the cutoff atoms' maximum distance
 */
protected double scale(double x, double cutoff){

        // Negative x means the pair is inside the switch start; full weight.
        if (x < 0){
            return 1.;
        }

        double y = 0;

        // Piecewise cubic falling from 1 at x = 0 to 0 at x = cutoff; at x = cutoff/2 it gives
        // 0.5. Past cutoff y stays 0.
        double mu = 16.0/(3.0*cutoff*cutoff*cutoff)*x*x*x;

        if (x >= 0 && x < cutoff/4.){
                y = 1.0-mu;
        } else if (x >= cutoff/4. && x < 0.75* cutoff){
                y =  mu - (8. / (cutoff * cutoff)) * x * x +
                                (2. / cutoff) *x+ .8333333333333334 ;
        } else if (x >= 0.75 * cutoff && x < cutoff){
                y =  - mu + (16. / (cutoff * cutoff)) * x * x -
                                (16. / cutoff) * x + 5.333333333333333;
        }
        return y;
}

/**
 * Gradient (derivative) of the switch function s(x).
 * @param x - x-switch range
 * @param cutoff - the cutoff atoms' maximum distance
 */
protected double scaleGrad(double x, double cutoff){
        double y = 0;

        double mu = 16. / (cutoff * cutoff * cutoff) * x * x;

        if (x < 0){
                y =  0;
        } else if (x >= 0 && x < cutoff / 4.){
                y =  -mu;
        } else if (x >= cutoff / 4. && x < 0.75 * cutoff){
                // Equals the derivative of the middle branch; dividing by x is safe here since x
                // is at least cutoff/4, and cutoff must be nonzero.
                y =   mu - (mu*cutoff)/(x) +2.0/cutoff;
        } else if (x >= 0.75 * cutoff && x < cutoff){
                y =  -mu +2.*(mu*cutoff)/(x) - 16. / cutoff ;
        }
        // Clamps to nonpositive because s never increases; small rounding positives are dropped.
        if (y > 0) {
            y = 0;
        }
        return y;
}



private double getNumericDerivate(double phi){
    double delta = 0.00001;
    FFFunctions ff = new FFFunctions();
    // Central difference with step 1e-5 to check torsionDer; parameters are fixed sample values.
    return ( (ff.torsion(.593, .662, 1.12, phi+delta) - ff.torsion(.593, .662, 1.12, phi-delta) )/ (2.*delta));

}
    public static void main(String[] args) {
        double numberOfPoints = 1000;
        double start= 0;
        double end = Math.PI;
        double distance = (end - start)/numberOfPoints;
        for (int i = 0; i < numberOfPoints; i++) {

            System.err.println(new FFFunctions().angleBending(1.328, start
                    + i * distance, 1.895));
        }
    }

}
