package beldetia.calculations.training.solubility;

import beldetia.calculations.VanDerWaalsVolume;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.marvin.calculations.MSAPlugin;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.calculations.PolarizabilityPlugin;
import beldetia.marvin.calculations.TopologyAnalyserPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Provides a list of solubility related descriptors in double array
 *
 */
public class Solubility
{
    /**Partial charges are hierarchized by ANO (system) and position (sign)
     * N ,O ,H ,C ,other, oCHARGE+nCHARGE and totalCharge
     */
    private double nCharge = 0.0;
    private double oCharge = 0.0;
    private double hCharge = 0.0;
    private double cCharge = 0.0;
    private double noCharge = 0.0;
    private double otherCharge = 0.0;
    private double charge = 0.0;
    private double chargeNeg = 0.0;
    private double chargePos = 0.0;
    /**
     * POLARISABILITY <br>
     */
    private double nPol = 0.0;
    private double oPol = 0.0;
    private double hPol = 0.0;
    private double cPol = 0.0;
    /**
     * VOLUME (van der Waal)
     */
    private double volume = 0.0;
    private double mw = 0.0;
    private double pol = 0.0;

    /**
     * H-BONDS
     */
    private double hAcc = 0.0;
    private double hDon = 0.0;
    /**
     * BONDE
     */
    private double bondC = 0.0;
    private double rotBondC = 0.0;
    private double chainBonds = 0.0;
    private double aliphaticBonds = 0.0;
    private double szegedIndex = 0.0;
    private double hararyIndex = 0.0;
    /**
     * ATOMS AND STRUCTURE
     */
    private double atomCount = 0.0;
    private double ringAtoms = 0.0;
    private double aliphaticAtoms = 0.0;
    /**
     * SURFACE area descriptors
     */
    private double vdwarea;
    private double sas;
    private double sasp;
    private double sasn;
    private double sash;
    private double surface_volume;
    private int microspecies;
    /**Protonation states<br>
     * solute molecule
     */
    private Molecule origMol = null;
    private Molecule mol = null;

    private Histogram water = null;
    /**
     * mol <br>
     * origMol <br>
     * the solute molecule <br>
     * water <br>
     * histogram of water <br>
     * charges <br>
     * calculated atom specific charges <br>
     * pointsOnSphere <br>
     * either points of unit sphere (surface) <br>
     * {x , y , z }[number of points] <br>
     **/
    private double[] descriptors;//array for final descriptors
    private double[] charges = null;
    private double[][] pointsOnSphere = null;
    private boolean calcNeeded;

    /**
     * selfIntegral <br>
     * histogram integrals for autocorrelation (hydrophobicity)<br> 
     * waterIntegral <br>
     * histogram integrals for water correlation (hydrophilicity)<br>
     */
    private double selfIntegral = 0.0;
    private double waterIntegral = 0.0;

    public Solubility()
    {
        this.init();
    }

    public Solubility(Molecule mol)
    {
        this.init();
        this.setMolecule(mol);
    }

    /**
     * initializing pointsOnSphere (spiral) <br>
     */
    private void init()
    {
        // This is a shared instance. scalar and di only read it, so calculations here never modify
        // it.
        this.water = Water.water;

        // These sphere points are handed to HistogramCreator in place of its own default set.
        pointsOnSphere = new SpiralOnSphere(7000).getPoints();

        calcNeeded = true;
        descriptors = new double[41];
    }

    /**
     * Calculates descriptors <br>
     * firstly adds explicit hydrogens, creates the histogram, and calculates the corresponding<br>
     * area descriptors <br>
     * writes results into the descriptor array (memberDescVal = descriptors)<br>
     * invalidates calcNeeded<br>
     * @return true if successful, else false
     * @throws PluginException
     */
    private boolean calcDescriptors() throws PluginException, AlignmentException
    {
        if (mol == null)
        {
            return false;
        }
        // The length matches the indices 0–35 written below.
        descriptors = new double[36];

        //all hydrogens are set explizitly
        mol.hydrogenize(true);
        descriptors[0] = mol.getTotalCharge();
        ChargePlugin chargePlg = new ChargePlugin();
        chargePlg.setMolecule(mol);
        chargePlg.run();
        PolarizabilityPlugin polarPlg = new PolarizabilityPlugin();
        polarPlg.setMolecule(mol);
        polarPlg.run();

        for (int i = 0; i < mol.getAtomCount(); i++)
        {
            double chargeValue = chargePlg.getTotalCharge(i);
            double polarValue = polarPlg.getPolarizability(i);
            // When the charge plugin gives NaN for an atom, its formal charge is used instead.
            if (Double.isNaN(chargeValue))
            {
                chargeValue = mol.getAtom(i).getCharge();
            }
            if (mol.getAtom(i).getAtno() == 6)
            {
                descriptors[1] += Math.abs(chargeValue); //C
                descriptors[2] += Math.abs(polarValue);
            }
            else if (mol.getAtom(i).getAtno() == 7)
            {//N
                descriptors[3] += Math.abs(chargeValue); //charge size on N
                descriptors[4] += Math.abs(polarValue);
            }
            else if (mol.getAtom(i).getAtno() == 8)
            {//O
                descriptors[5] += Math.abs(chargeValue); //charge size on O
                descriptors[6] += Math.abs(polarValue);
            }
            else if (mol.getAtom(i).getAtno() == 1)
            {//H
                descriptors[7] += Math.abs(chargeValue); //charge size on H
                descriptors[8] += Math.abs(polarValue);
            }
            else
            { //other
                descriptors[9] += Math.abs(chargeValue);
            }

            // Zero charges go into the positive sum, which does not change it.
            if (chargeValue < 0)
            { //pos and neg charge
                descriptors[10] += chargeValue;
            }
            else
            {
                descriptors[11] += chargeValue;
            }
        }

        descriptors[12] = descriptors[3] + descriptors[5]; //NO atoms charge sum

        descriptors[13] = polarPlg.getMolPolarizability();

        descriptors[14] = mol.getMass();

        TopologyAnalyserPlugin topology = new TopologyAnalyserPlugin();
        topology.setMolecule(mol);
        topology.run();
        descriptors[15] = topology.getBondCount();
        // These ratios divide by the bond count. A molecule with no bonds yields NaN or infinity.
        descriptors[16] = topology.getRotatableBondCount() / descriptors[15];
        descriptors[17] = topology.getChainBondCount() / descriptors[15];
        descriptors[18] = topology.getAliphaticBondCount() / descriptors[15];
        descriptors[19] = topology.getSzegedIndex();
        descriptors[20] = topology.getHararyIndex();
        descriptors[21] = topology.getAtomCount();
        // The same applies to a zero atom count.
        descriptors[22] = topology.getRingAtomCount() / descriptors[21];
        descriptors[23] = topology.getAliphaticAtomCount() / descriptors[21];

        HBDAPlugin clac = new HBDAPlugin();
        clac.setMolecule(mol);
        clac.run();
        descriptors[24] = clac.getAcceptorAtomCount();
        descriptors[25] = clac.getDonorAtomCount();

        MSAPlugin surf = new MSAPlugin();
        surf.setMolecule(mol);
        surf.setSurfaceAreaType(MSAPlugin.VAN_DER_WAALS);
        surf.run();
        descriptors[26] = surf.getSurfaceArea();

        MSAPlugin surf2 = new MSAPlugin();
        surf2.setMolecule(mol);
        surf2.setSurfaceAreaType(MSAPlugin.SOLVENT);
        surf2.run();
        descriptors[27] = surf2.getASA();
        descriptors[28] = surf2.getASAPlus() / descriptors[27];
        descriptors[29] = surf2.getASANegative() / descriptors[27];
        descriptors[30] = surf2.getASAHydrophobic() / descriptors[27];
        VanDerWaalsVolume vanvol3 = new VanDerWaalsVolume();
        vanvol3.setMolecule(mol);
        vanvol3.run();
        descriptors[31] = vanvol3.getVolume();
        descriptors[32] = descriptors[26] / descriptors[31];

        MajorMicrospeciesPlugin msp = new MajorMicrospeciesPlugin();
        msp.setMolecule(mol);
        msp.run();
        descriptors[33] = msp.getMicrospeciesCount();

        HistogramCreator cr = new HistogramCreator();
        cr.setMolecule(mol);
        cr.setPoints(pointsOnSphere);
        if (charges != null && charges.length != mol.getAtomCount())
        {
            cr.setCharges(charges);
        }

        // Steps: smooth, then scale to unit Euclidean length. wc is the solute histogram scaled by
        // its overlap with water, minus water. cc is a mirrored copy scaled by its overlap with
        // the unmirrored copy, minus that copy. The descriptor is the sum of squared Y.
        try
        {
            Histogram me = cr.create();
            me.smooth();
            me.euklNorm();
            Histogram me_ = me.clone();
            Histogram me__ = me.clone();
            me.multiply(me.scalar(this.water));
            Histogram wc = me.di(this.water);
            me__.mirror();
            me__.multiply(me_.scalar(me__));
            Histogram cc = me__.di(me_);
            descriptors[34] = wc.squareInt(); //WC
            descriptors[35] = cc.squareInt(); //CC
        }
        catch (PluginException ex)
        {
            ex.printStackTrace();
            throw ex;
        }

        // The results are cached until setMolecule is called again.
        calcNeeded = false;
        return true;
    }

    /**Sets up the solute molecule to process<br>
     * (Hydrogens: set explicit.<br>
     * Stereochemistry: 3D geometry calculated for spatial dependencies.)<br>
     * The molecule in the former state is stored in origMol.<br> It invalidates calcNeeded.<br> (but doesn't check valence errors)<br>
     *
     *@param origMol
     */
    public void setMolecule(Molecule origMol)
    {
        this.origMol = origMol;
        // origMol keeps the caller's molecule. All calculations use the clone, which gets explicit
        // hydrogens and, if it is below 3D, generated 3D coordinates.
        this.mol = origMol.cloneMoleculeWithDocument();
        //all hydrogens are set explicitly
        this.mol.hydrogenize(true);
        //if molecule was 2D create coordinates
        if (this.mol.getDim() < 3)
        {
            this.mol.clean(3, null);
        }
        calcNeeded = true;
    }

    public double[] getDescriptors(Molecule mol) throws PluginException, AlignmentException
    {
        // This replaces any molecule set earlier.
        this.setMolecule(mol);
        return this.getDescriptors();
    }

    /**Returns an array containing the descriptors<br>
     * in the array order (by index):<br>
     * 0.total charge 1.C charge 2.C polarizability 3.N charge 4.N polarizability<br>
     * 5.O charge 6.O polarizability 7.H charge 8.H polarizability 9.other charge<br>
     * 10.negative charge sum 11.positive charge sum 12.N+O charge 13.molecular polarizability 14.mass<br>
     * 15.bond count 16.rotatable bond ratio 17.chain bond ratio 18.aliphatic bond ratio<br>
     * 19.Szeged index 20.Harary index 21.atom count 22.ring atom ratio 23.aliphatic atom ratio<br>
     * 24.H acceptor atoms 25.H donor atoms<br>
     * 26.surface area 27.asa 28.asa+ ratio 29.asa- ratio 30.hydrophobic asa ratio<br>
     * 31.VdW vol 32.surface area/vdwvol<br>
     * 33.microspecies 34.wc 35.cc<br>
     * @return array of descriptors
     * @throws PluginException if a plugin fails during the calculation
     * @throws AlignmentException if the alignment fails during the calculation
     */
    public double[] getDescriptors() throws PluginException, AlignmentException
    {
        if (calcNeeded)
        {
            try
            {
                this.calcDescriptors();
            }
            catch (PluginException ex)
            {
                // If an exception occurs, it is logged and passed on, and calcNeeded stays true, so
                // the next call retries.
                Logger.getLogger(Solubility.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
            catch (AlignmentException ex)
            {
                Logger.getLogger(Solubility.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
        }
        return descriptors;
    }
}
