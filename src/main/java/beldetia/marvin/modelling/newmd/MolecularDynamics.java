/*
 * Runs molecular dynamics on one molecule and writes each result back into that molecule. The
 * setters store options in an MDSettings object. InitMD then builds a Dreiding or MMFF94 force
 * field for the molecule, wraps it in a ProjectedVelocityVerlet integrator along with the stored
 * monitors, and clears the elapsed step and time counters. RunMD re-initialises and performs a
 * fixed number of integrator updates, while NextStep advances one update from the current
 * integrator state. After stepping, coordinates are copied into the molecule, total energy is set
 * as a property, and frames can go to a MOL or SDF trajectory stream. Debug output goes through
 * the static Debug level and stream, which every instance shares.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class MolecularDynamics {
	private MDSettings settings = null;
	private Molecule mol;
	/**
	 * Number of steps RunMD performs; setStepNo keeps it at least 1, and NextStep also raises it
	 * by one per call.
	 */
	private int stepno = 1000;
	/**
	 * Both counters are zeroed by InitMD; each successful integrator update adds one step and the
	 * current step size.
	 */
	private int elapsedstep = 0;
	private double elapsedtime = 0;
	/**
	 * Reusable coordinate buffer for NextStep, reallocated whenever its length stops matching
	 * three values per atom.
	 */
	private double[] coordinates = null;
	private Monitor stepMonitor = null;
	private MonitorI numericMonitor = null;
	private Monitor analyticMonitor = null;

	private ForceField ff = null;
	private ProjectedVelocityVerlet integrator = null;

	/**
	 * Energies from the end of the latest RunMD or NextStep call; the total is always potential
	 * plus kinetic.
	 */
	private double lastenergy = 0;
	private double lastpotenergy = 0;
	private double lastkinenergy = 0;

	/**
	 * TRAJ_MOL and TRAJ_SDF share the value 2, so once stored the two kinds are handled
	 * identically.
	 */
	public static final int TRAJ_NONE = 0;
	public static final int TRAJ_XTC  = 1;
	public static final int TRAJ_MOL  = 2;
	public static final int TRAJ_SDF  = 2;

	private int trajectorytype = TRAJ_NONE;
	private String trajectoryfile = "-";
	/**
	 * Destination for trajectory frames; it stays null until setTrajectory picks a file or
	 * standard output.
	 */
	OutputStream trajectorystream = null;
	MolExporter trajectorymolexporter;
	
	
	public MolecularDynamics() {
		super();
		settings = new MDSettings();
	}

	public MolecularDynamics(MDSettings settings) {
		super();
		this.settings = settings;
		// Enables every debug bit up to 255 with output to standard error; settings is assigned
		// first because bit 8 makes setDebugLevel read it.
		setDebugLevel(255, "-");
	}
	
	/**
	 * Constructor for MolecularDynamics.
	 */
	public MolecularDynamics(MDSettings settings, Molecule mol)
			throws MDException {
		super();

		this.settings = settings;
		// setInputMolecule rejects a null or empty molecule and otherwise runs InitMD, so the
		// object can step once the constructor returns.
		setInputMolecule(mol);
	}

	/**
	 * Constructor for MolecularDynamics, with stepno.
	 */
	public MolecularDynamics(MDSettings settings, Molecule mol, int stepno)
			throws MDException {
		super();
		this.settings = settings;
		setInputMolecule(mol);
		setStepNo(stepno);
	}

	public void setStepNo(int steps) {
		// Non-positive counts are clamped to one: setStepNo(0) and setStepNo(-5) both leave stepno
		// at 1.
		if (steps > 0)
			stepno = steps;
		else
			stepno = 1;
	}

	/**
	 * Method getTimeStep.
	 * @return double
	 */
	public double getTimeStep() {
		return settings.getStepSize();
	}

	/**
	 * Method setTimeStep.
	 * @param timestep String
	 */
	public void setTimeStep(String timestep) {
		// Null or empty text falls back to a step of 0.1; other text goes to Double.valueOf, which
		// throws NumberFormatException on unparsable input and leaves the step size unchanged.
		if ((timestep == null) || (timestep.length() <= 0))
			settings.setStepSize(0.1);
		else
			settings.setStepSize(Double.valueOf(timestep));
	}

	/**
	 * Method setTemperature.
	 * @param temperature double
	 */
	public void setTemperature(double temperature) {
		// Zero is accepted as given; any negative temperature is replaced with 300.
		if (temperature >= 0) {
			settings.setTemperature(temperature);
		} else {
			settings.setTemperature(300);
		}
	}

	/**
	 * Method setCenterMolecule.
	 * @param center boolean
	 */
	public void setCenterMolecule(boolean center) {
		// The flag is passed to the settings' cool-internals option; nothing here moves the
		// molecule.
		settings.setCoolInternals(center);
	}

	/**
	 * Method setTrajectory.
	 * 
	 * @param traj
	 *            String
	 * @param filename
	 *            String
	 */
	public void setTrajectory(String traj, String filename) {
		trajectoryfile = filename;
		// Null, empty or "-" names select standard output; a file that cannot be opened also falls
		// back to standard output, with the name reset to "-".
		if ((trajectoryfile == null) || (trajectoryfile.length() <= 0)
				|| trajectoryfile.equals("-")) {
			trajectoryfile = "-";
			trajectorystream = System.out;
		} else {
			try {
				trajectorystream = new FileOutputStream(trajectoryfile);
			} catch (java.io.IOException ex) {
				trajectoryfile = "-";
				trajectorystream = System.out;
			}
		}

		// The kind is reset before matching, so any text other than mol or sdf (case ignored)
		// leaves trajectory output off; an exporter that fails to construct also turns it off.
		trajectorytype = TRAJ_NONE;
		if ((traj != null) && (traj.length() > 0)) {
			if (traj.equalsIgnoreCase("mol")) {
				trajectorytype = TRAJ_MOL;
				try {
					trajectorymolexporter = new MolExporter(trajectorystream, "mol");
				} catch (IllegalArgumentException ex) {
					trajectorytype = TRAJ_NONE;
				} catch (IOException e) {
					trajectorytype = TRAJ_NONE;
				}
			}
			if (traj.equalsIgnoreCase("sdf")) {
				trajectorytype = TRAJ_SDF;
				try {
					trajectorymolexporter = new MolExporter(trajectorystream, "sdf");
				} catch (IllegalArgumentException ex) {
					trajectorytype = TRAJ_NONE;
				} catch (IOException e) {
					trajectorytype = TRAJ_NONE;
				}
			}
		} 
	}

	/**
	 * Method setDebugLevel.
	 * 
	 * @param debuglevel
	 *            int
	 * @param outfile
	 *            String
	 */
	public void setDebugLevel(int debuglevel, String outfile) {
		// Bits tested in this class: 1 reports the force field choice, 4 prints per-step energies
		// and coordinates, 8 prints parameters and the input atom table. A level of zero or below
		// is stored as 0 with standard error as the stream.
		Debug.debuglevel = debuglevel;
		if (Debug.debuglevel > 0) {
			// A real file name opens a new debug file; if opening fails, output goes to standard
			// error instead.
			if (outfile != null && outfile.length() > 0
					&& !outfile.equals("-")) {
				try {
					FileOutputStream stream = new FileOutputStream(outfile);
					Debug.debugstream = new PrintStream(stream);
				} catch (java.io.IOException ex) {
					Debug.debugstream = System.err;
				}
			} else {
				Debug.debugstream = System.err;
			}
			if ((Debug.debuglevel & 8) > 0) {
				Debug.debugstream
						.println("Calculation parameters:");
				Debug.debugstream.println("TrRot projection: "
						+ settings.isCoolTranslationRotation());
				Debug.debugstream.println("Forcefield: "
						+ settings.getForceFieldNames()[settings.getForceFieldType()]);
				Debug.debugstream.println("Integrator code: "
						+ settings.getIntegratorNames()[settings.getIntegratorType()]);
				Debug.debugstream.println("Steptime: " + settings.getStepSize() + " fs");
				// This prints whatever stepno holds now; the one-argument settings constructor
				// calls this before any step count is given, so it shows the default 1000.
				Debug.debugstream.println("Stepno: " + stepno);
				Debug.debugstream.println("Debug level: " + debuglevel);
				Debug.debugstream.println("Debug output: " + outfile + "\n\n");

			}
		} else {
			Debug.debuglevel = 0;
			Debug.debugstream = System.err;
		}

	};

	/**
	 * Method setInputMolecule.
	 * 
	 * @param molecule
	 *            Molecule
	 */
	public void setInputMolecule(Molecule molecule) throws MDException {
		mol = molecule;
		// A null or empty molecule is rejected before any force field is built, though the field
		// still holds it afterwards.
		if ((mol == null) || (mol.isEmpty())) {
			throw new MDException("Molecule is empty");
		} else {
			if ((Debug.debuglevel & 8) > 0) {
				int atomnum = mol.getAtomCount();
				Debug.debugstream
						.println("Atom number: " + mol.getName());
				Debug.debugstream
						.println("No.\tRendszam\tTomeg\tX\tY\tZ\n");
				for (int i = 0; i < atomnum; ++i) {
					MolAtom atom = mol.getAtom(i);
					Debug.debugstream.println(i + "\t" + atom.getAtno() + "\t"
							+ atom.getMass() + "\t" + atom.getX() + "\t"
							+ atom.getY() + "\t" + atom.getZ());
				}
				Debug.debugstream.println();
			}
			// Setting a molecule always rebuilds the force field and integrator and zeroes the
			// elapsed counters.
			InitMD();
		}
	}

	/**
	 * Method getLastTemperature.
	 * 
	 * @return double
	 */
	public double getLastTemperature() {
		// Requires a prior InitMD, which creates the integrator; getVelocities and setVelocities
		// share that precondition.
		return integrator.getRealTemperature();
	}

	/**
	 * Method getStepNo.
	 * 
	 * @return int
	 */
	public int getStepNo() {
		return stepno;
	}

	/**
	 * Method getCurrentStepNo.
	 * 
	 * @return double
	 */
	public double getCurrentStepNo() {
		// The int step counter is widened to double on return.
		return elapsedstep;
	}

	/**
	 * Method getElapsedTime.
	 * 
	 * @return double
	 */
	public double getElapsedTime() {
		return elapsedtime;
	}

	/**
	 * Method getLastTotalEnergy.
	 * 
	 * @return double
	 */
	public double getLastTotalEnergy() {
		return lastenergy;
	}

	/**
	 * Method getLastPotentialEnergy.
	 * 
	 * @return double
	 */
	public double getLastPotentialEnergy() {
		return lastpotenergy;
	}

	/**
	 * Method getLastKineticEnergy.
	 * 
	 * @return double
	 */
	public double getLastKineticEnergy() {
		return lastkinenergy;
	}

	/**
	 * Method getVelocities.
	 * 
	 * @return double[]
	 */
	public double[] getVelocities() {
		return integrator.getVelocities();
	}

	/**
	 * Method setVelocities.
	 * 
	 * @param velocities
	 *            double[]
	 */
	public void setVelocities(double[] velocities) throws MDException {
		integrator.setVelocities(velocities);
	}

	/**
	 * Method InitMD.
	 */
	public void InitMD() throws MDException {
		// Resets the static debug level to 0 and the stream to standard error, so later bit tests
		// see level 0 until setDebugLevel is called again.
		setDebugLevel(0, null);
		// Every initialisation forces the forced thermostat, whatever the settings held.
		settings.setThermostat(MDSettings.THERMOSTAT_FORCED);
		// Dreiding is built for FF_DREIDING and for any unknown code; only FF_MMFF94 selects
		// MMFF94.
		ff:
			switch (settings.getForceFieldType()) {
				case MDSettings.FF_DREIDING: {
					Dreiding dreiding = new Dreiding();
					dreiding.init(mol);
					ff = dreiding; 
					if ((Debug.debuglevel & 1) > 0) {
						Debug.debugstream
								.println("MMFF Force field selected");
					}
					break ff;
				}

				// If MMFF94 can't be set up or init fails (atoms without MMFF94 parameters), an
				// MDException is raised, so no integrator is built with it.
				case MDSettings.FF_MMFF94:
					try {
						ff = new MMFF94();
						if (!ff.init(mol)) {
							throw new MDException("MMFF94 initialisation failed for the molecule");
						}
					} catch (MMFF94Exception e) {
						// The stack trace is printed, then the cause's message is carried on in an
						// MDException.
						e.printStackTrace();
						throw new MDException("MMFF94 initialisation failed: " + e.getMessage());
					}
					break ff;

				default: {
					Dreiding dreiding = new Dreiding();
					dreiding.init(mol);
					ff = dreiding; 
					if ((Debug.debuglevel & 1) > 0) {
						Debug.debugstream
								.println("Dreiding Force field selected");
					}
					break ff;
				}
				}

		// every integrator type uses the projected velocity Verlet integrator
		integrator:
			switch (settings.getIntegratorType()) {
				default:
					integrator = new ProjectedVelocityVerlet(settings, mol, ff);
					break integrator;
			}

		// Monitors reach the integrator only here, so a monitor set after initialisation takes
		// effect at the next InitMD.
		integrator.setStepMonitor(stepMonitor);
		integrator.setAnalyticMonitor(analyticMonitor);
		integrator.setNumericMonitor(numericMonitor);
		// Each new integrator gets fresh initial velocities, so re-initialising discards any set
		// earlier with setVelocities.
		integrator.setInitialVelocities();
		
		elapsedstep = 0;
		elapsedtime = 0;
	}


	/**
	 * Method setForceField.
	 * @param forcefield String
	 */
	public void setForceField(String forcefield)
	{
			// Null picks MMFF94, unrecognised names keep the stored type, and both "newdreiding"
			// and "dreiding" map to Dreiding; the choice applies at the next InitMD.
			if (forcefield != null)
			{
				if (forcefield.equalsIgnoreCase("mmff")) settings.setForceFieldType(MDSettings.FF_MMFF94);
				if (forcefield.equalsIgnoreCase("newdreiding")) settings.setForceFieldType(MDSettings.FF_DREIDING);
				if (forcefield.equalsIgnoreCase("dreiding")) settings.setForceFieldType(MDSettings.FF_DREIDING);
				
			} else
			{
				settings.setForceFieldType(MDSettings.FF_MMFF94);
			};
	};




	/**
	 * Method setIntegrator.
	 * @param integrator String
	 */
	public void setIntegrator(String integrator)
	{
			// Null picks velocity Verlet and unrecognised names keep the stored type; InitMD
			// builds the same projected integrator regardless of this value.
			if (integrator != null)
			{
				if (integrator.equalsIgnoreCase("positionverlet")) settings.setIntegratorType(MDSettings.INTEGRATOR_POSITIONVERLET);
				if (integrator.equalsIgnoreCase("leapfrog")) settings.setIntegratorType(MDSettings.INTEGRATOR_LEAPFROG);
				if (integrator.equalsIgnoreCase("stabilizedvelocityverlet")) settings.setIntegratorType(MDSettings.INTEGRATOR_VELOCITYVERLET);
				
			} else
			{
				settings.setIntegratorType(MDSettings.INTEGRATOR_VELOCITYVERLET);
			};
	};


	/**
	 * Method RunMD.
	 * 
	 * @return Molecule
	 */
	public Molecule RunMD() throws MDException {
		// This buffer is replaced by the integrator's array at the first per-step write-back.
		double[] newcoordinates = new double[mol.getAtomCount() * 3];
		// Calc loop
		InitMD();
		if ((Debug.debuglevel & 4) > 0) {
			Debug.debugstream.println("Step time: "
					+ settings.getStepSize() + " fs");
			Debug.debugstream.println("Step number: " + stepno);
		}
		for (int stepcounter = 0; stepcounter < stepno; ++stepcounter) {
			double steptime = settings.getStepSize();
			// next() on the update result yields an MDException or null; a non-null value aborts
			// the run before the counters advance for that step.
			MDException ex = (MDException)integrator.Update().next();
			if (ex != null)
				throw ex;
			++elapsedstep;
			elapsedtime += steptime;

			// Per-step write-back and trajectory output happen only with debug bit 4, kind 2 (MOL
			// or SDF) or XTC; otherwise the molecule receives coordinates only after the loop.
			if (((Debug.debuglevel & 4) > 0)
					|| (trajectorytype == TRAJ_MOL)
					|| (trajectorytype == TRAJ_XTC)) {
				newcoordinates = integrator.getCoordinates();
				if ((Debug.debuglevel & 4) > 0) {
				

					double potenergy = integrator.getPotentialEnergy();
					double kinenergy = integrator.getKineticEnergy();
					double totalenergy = potenergy + kinenergy;
					Debug.debugstream
							.println("Stepno: " + elapsedstep);
					Debug.debugstream.println("Steptime: " + steptime);
					Debug.debugstream.println("Time: " + elapsedtime);
					Debug.debugstream
							.println("Pot. energy: " + potenergy + " kcal/mol");
					Debug.debugstream
							.println("Kin. energy: " + kinenergy + " kcal/mol");
					Debug.debugstream
							.println("Sum. energy: " + totalenergy + " kcal/mol");
					Debug.debugstream
							.println("Temperature: "
									+ integrator.getTemperature() + " K");
					
					Debug.debugstream.println("\t\tx\ty\tz");
					for (int i = 0; i < mol.getAtomCount(); i++) {
						Debug.debugstream.println(i + ".\t" + newcoordinates[i*3]
								+ "\t" + newcoordinates[i*3+1] + "\t" + newcoordinates[i*3+2]);
					}
					Debug.debugstream.println();
				}

				// 3D coord MOL backmapping
				integrator.storeCoordinates(mol, newcoordinates);
				saveTrajectory(mol);
			}
		}

		// Setting molecule energy
		double potenergy = integrator.getPotentialEnergy();
		double kinenergy = integrator.getKineticEnergy();
		double totalenergy = potenergy + kinenergy;
		lastenergy = totalenergy;
		lastkinenergy = kinenergy;
		lastpotenergy = potenergy;

		integrator.storeCoordinates(mol, integrator.getCoordinates());
		// For an elapsed time of 2.5 the comment reads "Time 2.5 fs".
		mol.setComment("Time " + Double.toString(elapsedtime) + " fs");
		mol.setProperty("Energy", Double.toString(totalenergy));

		return mol;
	}


	/**
	 * Method NextStep.
	 * 
	 * @return Molecule
	 */
	public Molecule NextStep() throws MDException {
			if (stepMonitor!= null) stepMonitor.start();
			double steptime = settings.getStepSize();
			// No re-initialisation happens here, so counters continue; after a 1000-step RunMD and
			// three NextStep calls, getStepNo returns 1003.
			++stepno;
			++elapsedstep;
			elapsedtime += steptime;
			// A new buffer is allocated only when the atom count changed since the last
			// allocation.
			if ((coordinates == null)
					|| (coordinates.length != mol.getAtomCount() * 3)) {
				coordinates = new double[mol.getAtomCount() * 3];
			}
			// begin integrator
			MDException ex = (MDException)integrator.Update().next();
			if (ex != null)
				throw ex;
			// end integrator

			
			
			double potenergy = integrator.getPotentialEnergy();
			double kinenergy = integrator.getKineticEnergy();
			double totalenergy = potenergy + kinenergy;
			lastenergy = totalenergy;
			lastkinenergy = kinenergy;
			lastpotenergy = potenergy;
			if ((Debug.debuglevel & 4) > 0) {
				Debug.debugstream
						.println("Stepno: " + elapsedstep);
				Debug.debugstream.println("Steptime: " + steptime);
				Debug.debugstream.println("Time: " + elapsedtime);
				Debug.debugstream
						.println("Pot. energy: " + potenergy + " kcal/mol");
				Debug.debugstream
						.println("Kin. energy: " + kinenergy + " kcal/mol");
				Debug.debugstream
						.println("Sum. energy: " + totalenergy + " kcal/mol");
				Debug.debugstream.println("Temperature: "
						+ integrator.getTemperature() + " K");
				coordinates = integrator.getCoordinates();
				// The printed index is the flat array offset, so atoms appear as 0, 3, 6 and so
				// on.
				for (int i = 0; i < coordinates.length; i += 3) {
					Debug.debugstream.println("\t\tx\ty\tz");
					Debug.debugstream.println(i + ".\t" + coordinates[i]
							+ "\t" + coordinates[i + 1] + "\t"
							+ coordinates[i + 2]);
				}
			}

			//  temporary coord array
			coordinates = integrator.getCoordinates();

			// 3D coord MOL backmapping
			integrator.storeCoordinates(mol, coordinates);
			saveTrajectory(mol);

			
			// Title of change conf.
			mol.setComment("MD Step " + Double.toString(elapsedstep));

			// Setting molecule energy
			mol.setProperty("Energy", Double.toString(totalenergy));

			if (stepMonitor!= null) stepMonitor.stop();

			return mol;
		}

	private void saveTrajectory(Molecule mol) {
		// Frames are written only when the kind is 2, which covers both MOL and SDF; write errors
		// print a stack trace and stepping continues.
		if (trajectorytype == TRAJ_MOL || trajectorytype == TRAJ_MOL) {
			try {
				trajectorymolexporter.write(mol);
			 } catch (IOException e) {
					e.printStackTrace();
			 }
		}
	}


	/**
	 * Get the time elapsed in projection calculation
	 * 
	 * @return time in millisec or 0 if no integrator is yet instantiated
	 */
	public long getProjectionTime() {
		// Zero is returned until InitMD has created an integrator; the two timing getters below
		// follow the same rule.
		long retval = 0;
		if (integrator != null)
			retval = integrator.getProjectionTime();  
		return retval;
	}
	
	/**
	 * Get the time elapsed in B matrix calculation
	 * 
	 * @return time in millisec or 0 if no integrator is yet instantiated
	 */
	public long getBMatrixTime() {
		long retval = 0;
		if (integrator != null)
			retval = integrator.getBMatrixTime();
		return retval;
	}
	
	/**
	 * Get the time elapsed in numerical integration calculation
	 * 
	 * @return time in millisec or 0 if no integrator is yet instantiated
	 */
	public long getMdTime() {
		long retval = 0;
		if (integrator != null)
			retval = integrator.getMdTime();
		return retval;
	}
	
	/**
	 * 
	 * @return current step monitor instance
	 */
	public Monitor getStepMonitor() {
		return stepMonitor;
	}

	/*
	 * monitor started and stopped around each NextStep call
	 */
	public void setStepMonitor(Monitor stepMonitor) {
		// NextStep uses this monitor directly around each step, and InitMD also hands it to the
		// integrator.
		this.stepMonitor = stepMonitor;
	}

	/**
	 * 
	 * @return current numeric monitor instance
	 */
	public MonitorI getNumericMonitor() {
		return numericMonitor;
	}

	/*
	 * numeric monitor passed to the integrator
	 */
	public void setNumericMonitor(MonitorI monitor) {
		this.numericMonitor = monitor;
	}

	/**
	 * 
	 * @return current analytic monitor instance
	 */
	public Monitor getAnalyticMonitor() {
		return analyticMonitor;
	}

	/*
	 * analytic monitor passed to the integrator
	 */
	public void setAnalyticMonitor(Monitor analyticMonitor) {
		this.analyticMonitor = analyticMonitor;
	}
}
