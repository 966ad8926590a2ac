/*
 * Holds the mutable options for a molecular dynamics run: force field, integrator, thermostat,
 * time step, cooling flags, output file names, virtual resistance and target temperature. Integer
 * type codes double as indices into the matching name arrays, which is how the settings window
 * maps a combo box selection to a thermostat. Each instance starts at default values, and
 * setDefaults() restores most of them.
 */
package beldetia.marvin.modelling.newmd;

public class MDSettings {
	
	// Supported force fields
	public static final int FF_DREIDING = 0;
	public static final int FF_UFF = 1;
	public static final int FF_MMFF94 = 2;
	
	// Default force field name
	private static final String[] DEFAULT_FF_NAMES = new String[]{
		"CX-Dreiding",
		"UFF (Not yet implemented)",
		"MMFF94",
	};
	
	// Supported integrators
	public static final int INTEGRATOR_POSITIONVERLET = 0;
	public static final int INTEGRATOR_VELOCITYVERLET = 1;
	public static final int INTEGRATOR_LEAPFROG = 2;
	
	// Default integrator names
	public static final String[] DEFAULT_INTEGRATOR_NAMES = new String[]{
			"Position Verlet",
			"Velocity Verlet",
			"LeapFrog"
	};

	// Supported thermostats
	public static final int THERMOSTAT_NONE = 0;
	public static final int THERMOSTAT_FORCED = 1;
	public static final int THERMOSTAT_NOSE_HOOVER = 2;
	
	// Default thermostat names
	public static final String[] DEFAULT_THERMOSTAT_NAMES = new String[]{
			"None",
			"Forced",
			"Nose-Hoover",
	};
	
	// Default values for MD settings
	public static final int DEFAULT_FF = FF_DREIDING;
	public static final int DEFAULT_INTEGRATOR = INTEGRATOR_VELOCITYVERLET;
	public static final int DEFAULT_THERMOSTAT = THERMOSTAT_FORCED;
	public static final double DEFAULT_THERMOSTAT_TIME_CONSTANT = 10; // In femtoseconds (fs)
	public static final double DEFAULT_STEPSIZE = 0.5; // In femtoseconds (fs)
	public static final boolean DEFAULT_COOLINTERNALS = true;
	public static final boolean DEFAULT_COOLSTRETCH = true;
	public static final boolean DEFAULT_COOLANGLE = true;
	public static final boolean DEFAULT_COOLTRANSLATIONROTATION = true;
	public static final boolean DEFAULT_ANGLESELECETION = true;
	public static final boolean DEFAULT_COLLECTCONFORMATIONS = false;
	public static final boolean DEFAULT_RESISTANCE = false;
	public static final double DEFAULT_RESISTANCECOEFFICIENT = 100;
	/**
	 * The settings window's temperature spinner accepts 0 to 5000 K, so this default sits at its
	 * upper limit.
	 */
	public static final double DEFAULT_MD_TEMPERATURE=5000;
	public static final double DEFAULT_MD_TEMPERATUREGRADIENT=1;
	
	// Currently selected settings
	private int forceFieldType = DEFAULT_FF;
	private String[] forceFieldNames = DEFAULT_FF_NAMES;
	/**
	 * This field, thermostatTimeConstant and stepSize do not read DEFAULT_INTEGRATOR,
	 * DEFAULT_THERMOSTAT_TIME_CONSTANT or DEFAULT_STEPSIZE, so editing those constants alone does
	 * not change a new instance.
	 */
	private int integratorType = INTEGRATOR_VELOCITYVERLET;
	private String[] integratorNames = DEFAULT_INTEGRATOR_NAMES;
	private int thermostat = DEFAULT_THERMOSTAT;
	private double thermostatTimeConstant = 10; // In femtoseconds (fs)
	private String[] thermostatNames = DEFAULT_THERMOSTAT_NAMES;
	private double stepSize = 0.5; // In femtoseconds (fs)
	private boolean coolInternals = DEFAULT_COOLINTERNALS;
	private boolean coolStrech = DEFAULT_COOLSTRETCH;
	private boolean coolAngle = DEFAULT_COOLANGLE;
	private boolean coolTranslationRotation = DEFAULT_COOLTRANSLATIONROTATION;
	private boolean angleSelection = DEFAULT_ANGLESELECETION;
	/**
	 * Null means no file name has been set; neither name is checked here.
	 */
	private String trajectoryFileName = null;
	private boolean collectConformations = DEFAULT_COLLECTCONFORMATIONS;
	private String conformationsFileName = null;
	/**
	 * Starts false, matching DEFAULT_RESISTANCE; MD turns it off again after its settings window
	 * closes.
	 */
	private boolean resistance = false;
	private double resistanceCoefficient = DEFAULT_RESISTANCECOEFFICIENT;
	private double temperature = DEFAULT_MD_TEMPERATURE;

	public MDSettings(){
		super();
	}
	
	/**
	 * Restores every field except thermostatTimeConstant, which keeps its current value; the name
	 * arrays go back to the shared default arrays, not copies.
	 */
	public void setDefaults(){
		forceFieldType = DEFAULT_FF;
		forceFieldNames = DEFAULT_FF_NAMES;
		integratorType = DEFAULT_INTEGRATOR;
		integratorNames = DEFAULT_INTEGRATOR_NAMES;
		thermostat = DEFAULT_THERMOSTAT;
		thermostatNames = DEFAULT_THERMOSTAT_NAMES;
		stepSize = 0.5;
		coolInternals = DEFAULT_COOLINTERNALS;
		coolStrech = DEFAULT_COOLSTRETCH;
		coolAngle = DEFAULT_COOLANGLE;
		coolTranslationRotation = DEFAULT_COOLTRANSLATIONROTATION;
		angleSelection = DEFAULT_ANGLESELECETION;
		trajectoryFileName = null;
		collectConformations = DEFAULT_COLLECTCONFORMATIONS;
		conformationsFileName = null;
		resistance = DEFAULT_RESISTANCE;
		resistanceCoefficient = DEFAULT_RESISTANCECOEFFICIENT;
		temperature = DEFAULT_MD_TEMPERATURE;
	}
	
	public int getForceFieldType(){
		return forceFieldType;
	}

	public void setForceFieldType(int forceFieldType){
		this.forceFieldType=forceFieldType;
	}
	
	public String[] getForceFieldNames(){
		return forceFieldNames;
	}
	
	/**
	 * Stores the caller's array itself, so later edits by the caller show through
	 * getForceFieldNames().
	 */
	public void setForceFieldNames(String[] forceFieldNames){
		this.forceFieldNames=forceFieldNames;
	}
	
	public int getThermostat(){
		return thermostat;
	}
	
	/**
	 * No range check is made, but the settings window selects this value as a list index, so a
	 * code outside the thermostat names makes its setSelectedIndex throw IllegalArgumentException.
	 */
	public void setThermostat(int thermostat){
		this.thermostat = thermostat;
	}
	
	public String[] getThermostatNames(){
		return thermostatNames;
	}
	
	public void setThermostatNames(String[] thermostatNames){
		this.thermostatNames = thermostatNames;
	}

	public double getStepSize() {
		return stepSize;
	}

	/**
	 * Stored unchecked; the settings window limits it to 0 to 3 fs in steps of 0.5.
	 */
	public void setStepSize(double stepSize) {
		this.stepSize = stepSize;
	}

	public boolean isCoolInternals() {
		return coolInternals;
	}

	public void setCoolInternals(boolean coolInternals) {
		this.coolInternals = coolInternals;
	}

	public boolean isCoolStrech() {
		return coolStrech;
	}

	public void setCoolStrech(boolean coolStrech) {
		this.coolStrech = coolStrech;
	}

	public boolean isCoolAngle() {
		return coolAngle;
	}

	public void setCoolAngle(boolean coolAngle) {
		this.coolAngle = coolAngle;
	}

	public boolean isCoolTranslationRotation() {
		return coolTranslationRotation;
	}

	public void setCoolTranslationRotation(boolean coolTranslationRotation) {
		this.coolTranslationRotation = coolTranslationRotation;
	}

	public boolean isAngleSelection() {
		return angleSelection;
	}

	public void setAngleSelection(boolean angleSelection) {
		this.angleSelection = angleSelection;
	}

	public String getTrajectoryFileName() {
		return trajectoryFileName;
	}

	public void setTrajectoryFileName(String trajectoryFileName) {
		this.trajectoryFileName = trajectoryFileName;
	}

	public boolean isCollectConformations() {
		return collectConformations;
	}

	public void setCollectConformations(boolean collectConformations) {
		this.collectConformations = collectConformations;
	}

	public String getConformationsFileName() {
		return conformationsFileName;
	}

	public void setConformationsFileName(String conformationsFileName) {
		this.conformationsFileName = conformationsFileName;
	}

	public boolean isResistance() {
		return resistance;
	}

	public void setResistance(boolean resistance) {
		this.resistance = resistance;
	}

	public double getResistanceCoefficient() {
		return resistanceCoefficient;
	}

	public void setResistanceCoefficient(double resistanceCoefficient) {
		this.resistanceCoefficient = resistanceCoefficient;
	}

	public double getTemperature(){
		return temperature;
	}

	/**
	 * Updated live by the settings window each time its temperature spinner changes.
	 */
	public void setTemperature(double targetTemperature){
		this.temperature = targetTemperature;
	}

	public int getIntegratorType() {
		return integratorType;
	}

	public void setIntegratorType(int integratorType) {
		this.integratorType = integratorType;
	}

	public String[] getIntegratorNames() {
		return integratorNames;
	}

	public void setIntegratorNames(String[] integratorNames) {
		this.integratorNames = integratorNames;
	}

	public double getThermostatTimeConstant() {
		return thermostatTimeConstant;
	}

	public void setThermostatTimeConstant(double thermostatTimeConstant) {
		this.thermostatTimeConstant = thermostatTimeConstant;
	}
}
