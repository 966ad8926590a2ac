package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import javax.swing.Icon;

/**
 * Abstract class for structure checkers.
 * It checks the license in the check method.
 *
 */
public abstract class AbstractStructureChecker implements StructureChecker, Licensable, Cloneable {

	protected final StructureCheckerErrorType errorType;
	private String name;
	private String localMenuName;
	private String noErrorMessage;
	private String oneErrorMessage;
	private String moreErrorMessage;
	
	private String helpText;
	private String description;
	private Icon icon;
	
	/**
	 * Constructor for checker without brief information
	 * @param errorType
	 */
	public AbstractStructureChecker(StructureCheckerErrorType errorType){
		this.errorType = errorType;
	}

	/**
	 * Returns the name. The name is part of the brief information.
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name){
		this.name = name;
	}
	
	@Override
	public void setNoErrorMessage (String noErrorMessage){
		this.noErrorMessage = noErrorMessage;
	}
	
	@Override
	public void setOneErrorMessage (String oneErrorMessage){
		this.oneErrorMessage = oneErrorMessage;
	}

	@Override
	public void setMoreErrorMessage (String moreErrorMessage){
		this.moreErrorMessage = moreErrorMessage;
	}
	
	/**
	 * Return the description of the result numbered by the <code>numberOfErrors</code>.
	 */
	protected String getErrorDescription(int numberOfErrors){
		return numberOfErrors == 0 ? noErrorMessage : 
			numberOfErrors == 1 ? numberOfErrors+" "+oneErrorMessage : numberOfErrors+" "+moreErrorMessage;
	}
	
	/**
	 * Returns the name that is desplayed in menus associated with this checker.
	 */
	@Override
	public String getLocalMenuName() {
		return localMenuName;
	}
	
	@Override
	public void setLocalMenuName(String localMenuName){
		this.localMenuName = localMenuName;
	}
	
	/**
	 * Returns a text that can be used as tooltip.
	 */
	@Override
	public String getHelpText(){
		return helpText;
	}
	
	@Override
	public void setHelpText(String helpText){
		this.helpText = helpText;
	}
	
	/**
	 * Returns an optional icon image. Intended to be used to visually sign the
	 * results produced with this checker.
	 */
	@Override
	public Icon getIcon(){
		return icon;
	}
	
	@Override
	public void setIcon(Icon icon){
		this.icon = icon;
	}
	
	/**
	 * Checks the given molecule and returns the result.
	 *
	 * @param molecule	The molecule to be checked.
	 * @return a {@link StructureCheckerResult}
	 * @throws NullPointerException if the molecule parameter is null.
	 * @throws LicenseException
	 */
	@Override
	public final StructureCheckerResult check(Molecule molecule) throws NullPointerException, LicenseException {
		if (molecule == null){
			throw new NullPointerException("Molecule is null!");
		}
		checkLicense();
		return check1(molecule);
	}

	protected abstract StructureCheckerResult check1(Molecule molecule);

	/**
	 * Returns true if the checker is licensed.
	 */
	@Override
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Structure Checker");
	}

	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Structure Checker");
	}

	/**
	 * Sets the environment of the license. Only a few special
	 * license setup needs to define the environment.
	 */
	@Override
	public void setLicenseEnvironment(String env) {
		//do nothing
	}

	/**
	 * Returns the error type of the checker.
	 */
	@Override
	public StructureCheckerErrorType getErrorType(){
		return errorType;
	}
	
	/**
	 * @return the name of the GUI part of the checker, to manage instances of this checker-
	 * See {@link StructureChecker#getEditorClassName()} for more information
	 */
	@Override
	public String getEditorClassName(){
		return "beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor";
	}
	
	/**
	 * Gives back an optional explanation on what this structure checker does.
	 * This property can be edited.
	 * @return an optional description of the checker, or null.
	 */
	@Override
	public String getDescription(){
		return description;
	}
	
	/**
	 * @return a copy of the checker produced by calling {@link AbstractStructureChecker#clone()},
	 * or null if cloning fails
	 */
	@Override
	public StructureChecker cloneItem(){
		StructureChecker ret = null;
		try {
			ret = (StructureChecker) this.clone();
		} catch (CloneNotSupportedException e) {
		}
		return ret;
	}
	
	/**
	 * Clones the actual instance of AbstractStructureChecker.
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public void setDescription(String description){
		this.description = description;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((errorType == null) ? 0 : errorType.hashCode());
		result = prime * result + ((helpText == null) ? 0 : helpText.hashCode());
		result = prime * result + ((icon == null) ? 0 : icon.hashCode());
		result = prime * result + ((localMenuName == null) ? 0 : localMenuName.hashCode());
		result = prime * result + ((moreErrorMessage == null) ? 0 : moreErrorMessage.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((noErrorMessage == null) ? 0 : noErrorMessage.hashCode());
		result = prime * result + ((oneErrorMessage == null) ? 0 : oneErrorMessage.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null){
			return false;
		}
		if (getClass() != obj.getClass()){
			return false;
		}
		AbstractStructureChecker other = (AbstractStructureChecker) obj;
		if (description == null) {
			if (other.description != null){
				return false;
			}
		} else if (!description.equals(other.description)){
			return false;
		}
		if (errorType == null) {
			if (other.errorType != null){
				return false;
			}
		} else if (!errorType.equals(other.errorType)){
			return false;
		}
		if (helpText == null) {
			if (other.helpText != null){
				return false;
			}
		} else if (!helpText.equals(other.helpText)){
			return false;
		}
		if (icon == null) {
			if (other.icon != null){
				return false;
			}
		} else if (!icon.equals(other.icon)){
			return false;
		}
		if (localMenuName == null) {
			if (other.localMenuName != null){
				return false;
			}
		} else if (!localMenuName.equals(other.localMenuName)){
			return false;
		}
		if (moreErrorMessage == null) {
			if (other.moreErrorMessage != null){
				return false;
			}
		} else if (!moreErrorMessage.equals(other.moreErrorMessage)){
			return false;
		}
		if (name == null) {
			if (other.name != null){
				return false;
			}
		} else if (!name.equals(other.name)){
			return false;
		}
		if (noErrorMessage == null) {
			if (other.noErrorMessage != null){
				return false;
			}
		} else if (!noErrorMessage.equals(other.noErrorMessage)){
			return false;
		}
		if (oneErrorMessage == null) {
			if (other.oneErrorMessage != null){
				return false;
			}
		} else if (!oneErrorMessage.equals(other.oneErrorMessage)){
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "AbstractStructureChecker [description=" + description + ", errorType=" + errorType + ", helpText=" + helpText + ", icon=" + icon + ", localMenuName=" + localMenuName + ", moreErrorMessage="
				+ moreErrorMessage + ", name=" + name + ", noErrorMessage=" + noErrorMessage + ", oneErrorMessage=" + oneErrorMessage + "]";
	}
	
	
	
}
