/*
 * Flags superatom s-groups of a molecule that are contracted, expanded or both, as chosen by two
 * switches set through a constructor or the setters. The base class's final check method rejects a
 * null molecule and checks the license before calling check1. check1 sorts superatom s-groups into
 * a contracted and an expanded list. It then gathers the molecule's s-group atoms plus each listed
 * group's atoms that the molecule itself holds, and wraps them with the groups in a result whose
 * error type tells whether only one kind was found.
 */
package beldetia.checkers;

import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * AbbreviatedGroupChecker is used to detect abbreviated groups of molecule.
 */
public class AbbreviatedGroupChecker extends AbstractStructureChecker {

    public static final String PROPERTY_KEY_EXPANDED = "expanded";
    public static final String PROPERTY_KEY_CONTRACTED = "contracted";
    private boolean searchContracted;
    private boolean searchExpanded;

    /**
     * Constructor.
     */
    public AbbreviatedGroupChecker() {
        super(StructureCheckerErrorType.ABBREVIATED_GROUP);
        this.searchContracted = true;
        this.searchExpanded = true;
    }

    /**
     * Boolean.parseBoolean gives false for a null or anything but "true" in any case, so a missing
     * key turns that search off, unlike the no-argument constructor, which turns both on.
     */
    public AbbreviatedGroupChecker(final Map<String, String> properties) {
        super(StructureCheckerErrorType.ABBREVIATED_GROUP);
        this.searchContracted = Boolean.parseBoolean(properties.get(PROPERTY_KEY_CONTRACTED));
        this.searchExpanded =  Boolean.parseBoolean(properties.get(PROPERTY_KEY_EXPANDED));
    }

    /**
     * Returns if contracted superatom s-groups checked.
     * @return true if contracted superatom s-groups checked
     */
    public boolean isSearchContracted() {
        return searchContracted;
    }

    /**
     * Returns if expanded superatom s-groups checked.
     * @return true if expanded superatom s-groups checked
     */
    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    /**
     * Checks the given molecule for abbreviated s-groups.
     * @param mol a {@link Molecule} object
     */
    @Override
    protected StructureCheckerResult check1(final Molecule mol) {

        if (mol.getSgroupCount() == 0)
            return null;

        //sgroup list for contracted superatom s-groups
        final List<Sgroup> contracted = new ArrayList<Sgroup>();
        //sgroup list for expanded superatom s-groups
        final List<Sgroup> expanded = new ArrayList<Sgroup>();

        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup group = mol.getSgroup(i);
            // The else-if means a group reporting both states lands only in the contracted list;
            // s-groups that are not superatoms are never collected.
            if (searchContracted && (group instanceof SuperatomSgroup) && ((SuperatomSgroup)group).isContracted()) {
                contracted.add(group);
            }
            else if (searchExpanded && (group instanceof SuperatomSgroup) && ((SuperatomSgroup)group).isExpanded()) {
                expanded.add(group);
            }
        }

        if (expanded.isEmpty() && contracted.isEmpty()) {
            return null;
        }
        
        // Expanded groups come first; the combined size picks the message text, e.g. 2 expanded
        // plus 1 contracted gives "3 " followed by the more-errors message.
        List<Sgroup> groups = new ArrayList<Sgroup>(expanded);
        groups.addAll(contracted);

        List<MolAtom> checkedItems = new ArrayList<MolAtom>();
        //adding s-group atoms of the molecule
        for (int i = 0; i < mol.getAtomArray().length; i++) {
            // Atoms are appended with no duplicate check, so an s-group atom that also belongs to
            // a listed group appears twice.
            if (mol.getAtom(i) instanceof SgroupAtom) {
                checkedItems.add(mol.getAtom(i));
            }
        }
        // add atoms of the group to the result
        List<MolAtom> molAtoms = Arrays.asList(mol.getAtomArray());
        //for expanded groups
        for (Sgroup g : expanded) {
            addSgroupAtomsToList(checkedItems, molAtoms, g);
        }
        //for contracted groups
        for (Sgroup g : contracted) {
            addSgroupAtomsToList(checkedItems, molAtoms, g);
        }
        
        // Both flags are false when both kinds were found, which falls back to the general
        // abbreviated-group type.
        StructureCheckerErrorType errType = calcErrorType(contracted.size() > 0 && expanded.size() == 0, 
        		contracted.size() == 0 && expanded.size() > 0);

        // Groups may be found yet null returned when no collected atom is present in the molecule.
        return checkedItems.isEmpty() ? null : new SgroupCheckerResult(
                this, checkedItems, new ArrayList<>(), errType, mol,
                getErrorDescription(groups.size()), groups,
                getName(), getLocalMenuName(), getHelpText(), getIcon());

    }
    
    private StructureCheckerErrorType calcErrorType(boolean contractedOnly, boolean expandedOnly){
    	StructureCheckerErrorType errType = null;
    	if (contractedOnly) errType = StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED;

    	else if (expandedOnly) errType = StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED;
    	
    	else errType = this.errorType;
    	
    	return errType;
    }
    
    private void addSgroupAtomsToList(List<MolAtom> checkedItems, List<MolAtom> molAtoms, Sgroup s){
        List<MolAtom> sAtoms = Arrays.asList(s.getAtomArray());
        for (MolAtom atom : sAtoms) {
        	// indexOf is a linear search by equals, so the cost grows with molecule atoms times
        	// group atoms.
        	if (molAtoms.indexOf(atom) != -1){
        		checkedItems.add(atom);
        	}
        }
    }
    
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		// The cast holds because super.equals already required the same class.
		AbbreviatedGroupChecker other = (AbbreviatedGroupChecker) obj;
		if (this.searchContracted != other.searchContracted) {
			return false;
		}
        return this.searchExpanded == other.searchExpanded;
    }

	@Override
	public int hashCode() {
		int hash = super.hashCode();
		// The flags add 31 and 62, so the four switch combinations hash to distinct offsets: 0,
		// 31, 62 and 93.
		hash = hash + 31 * (this.searchContracted ? 1 : 0);
		hash = hash + 31 * (this.searchExpanded ? 2 : 0);
		return hash;
	}

    @Override
    public String getEditorClassName() {
        return "AbbreviatedGroupCheckerEditor";
    }
    
    /**
     * Setters only affect later checks, not results already returned.
     */
    public void setSearchExpanded(boolean searchExpanded){
    	this.searchExpanded = searchExpanded;
    }
    
    public void setSearchContracted(boolean searchContracted){
    	this.searchContracted = searchContracted;
    }
}
