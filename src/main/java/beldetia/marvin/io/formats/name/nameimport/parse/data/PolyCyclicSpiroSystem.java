package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Joins several ring structures into one molecule through spiro connections. getMol hands stereo
 * locants to the component named by each locant's parent, builds every component and fuses them.
 * It then joins atom pairs, where each locant's parent picks a component and its value picks an
 * atom in it. Locants come either as a flat list read in pairs (type 2) or as complex locants
 * holding both atoms (type 3). Several lookups use a locant's parent index the same way.
 */
public class PolyCyclicSpiroSystem extends Structure {
	
	protected ArrayList<Structure> structures;
	protected LocantList locants;
	/**
	 * Built component molecules, indexed like structures; they are refilled on each getMol call.
	 */
	protected ArrayList<Molecule> moleculeList = new ArrayList<Molecule>();

	public PolyCyclicSpiroSystem(
		ArrayList<Structure> structures, LocantList spiroLocants) 
	{
		this.structures = structures;
		// Every component gets this system as its parent.
		setParent(this.structures);
		locants = spiroLocants;
		
	}
	
	public PolyCyclicSpiroSystem(
		ArrayList<Structure> structures, ArrayList<ComplexLocant> complexLocants) 
	{
		this.structures = structures;
		setParent(this.structures);
		locants = new LocantList();
		for (Locant l : complexLocants) {
			locants.tryAddLocant(l);
		}
		
	}
	
	public ArrayList<Structure> getAllStructures() {
		return structures;
	}

	@Override
	public Structure getStructure(int index) {
		// Indexes outside the list give null instead of an exception.
		if (index > structures.size() - 1 || index < 0)
			return null;
		return structures.get(index);
	}
	
	public LocantList getLocants() {
		return locants;
	}
	
	protected String printValue(){
		String val = "Spiro: ";
		for (int i = 0; i < structures.size(); i++) {
			val += structures.get(i).printValue() + "\t";
		}
		return val;
	}

	public boolean checkSyntax(ArrayList<Token> tokens) {
		return true;
	}

	public Structure cloneStructure() {
		// The clone gets the same list and locant list, and its constructor sets itself as parent
		// of those same components.
		PolyCyclicSpiroSystem ret = new PolyCyclicSpiroSystem(this.structures, locants);
		this.cloneProperties(ret);
		return ret;
	}

	protected Molecule getMol() throws NameImportException {
		Molecule molecule = new Molecule();
		
		moleculeList = new ArrayList<Molecule>();
		// Stereo locants are distributed before the components are built; ligands are added after
		// building but before fusion.
		addStereoData();
		for (int i = 0; i < structures.size(); i++) {
			moleculeList.add(structures.get(i).buildMolecule());
		}
		addLigands();
		
		for (int i = 0; i < structures.size(); i++){
			molecule.fuse(moleculeList.get(i));
		}
		
		if (locants.getType() == 2) {
			// Type-2 locants are consumed two at a time. The first names the atom that is kept;
			// any stereo entry recorded for the second atom is reassigned to the first before they
			// are connected.
			for (int i = 0; i < locants.size(); i+=2) {
				SimpleLocant lr = (SimpleLocant) locants.getLocant(i),
						     lpr= (SimpleLocant) locants.getLocant(i+1);
				
				MolAtom r = moleculeList.get(lr.getParent()).
					getAtom(structures.get(lr.getParent()).getAtomIndex(lr.getValue())),
					pr = moleculeList.get(lpr.getParent()).
					getAtom(structures.get(lpr.getParent()).getAtomIndex(lpr.getValue()));
				
				int pos;
				if((pos = stereoData.indexOf(pr)) > -1){
					stereoData.get(pos).setAtom(r);
				}
				
				RingUtil.createSpiroConnection(molecule, r, pr);
			}
		} else if (locants.getType() == 3) {
			for (int i = 0; i < locants.size(); i++) {
				ComplexLocant cl = (ComplexLocant) locants.getLocant(i);
				// Each complex locant carries both atoms of one spiro junction.
				SimpleLocant lr = cl.getFirstLocant(),
				     lpr= cl.getSecondLocant();
				RingUtil.createSpiroConnection(
					molecule, 
					moleculeList.get(lr.getParent()).
						getAtom(structures.get(lr.getParent()).getAtomIndex(lr.getValue())),
					moleculeList.get(lpr.getParent()).
						getAtom(structures.get(lpr.getParent()).getAtomIndex(lpr.getValue()))
				);
			}
		} else {
			throw new NameImportException("Invalid numbering: " + locants);
		}
		
		// Half-aromatic bonds and stereo data are applied to the fused molecule only after all
		// connections exist.
		removeHalfAromaticBonds(hydrogenizedAtoms, molecule);
		setStereoData(stereoData,molecule, true);
		return molecule;
	}
	
	private void addStereoData() {
		for(int i = 0; i < stereoLocants.size(); i++){
			StereoNumber sn = (StereoNumber) stereoLocants.getLocant(i);
			// The parent of the stereo number's inner locant selects the receiving component;
			// every entry is cast to StereoNumber.
			int parent = sn.getLocant().getParent();
			structures.get(parent).addStereoLocant(sn);
		}
	}
	
	protected String toSmiles() {
		try {
			return this.getMolecule().toFormat("smiles");
		} catch (Exception e) {}
		return null;
	}
	
	protected void aromatizeMolecule () {
		// Aromatizes each component molecule separately, not the fused result.
		for (int i = 0; i < moleculeList.size(); i++){
			moleculeList.get(i).aromatize();
		}
	}
	
	protected void repairBeforeAcetateAttached(Molecule subMol, SimpleStructure myStruc, SimpleLocant atttachmentPoint) { 
		super.repairBeforeAcetateAttached(subMol, myStruc, atttachmentPoint);
	}
	
	protected int calcParentIndex() {
		// The first component with a non-empty spaceAttach wins; otherwise the superclass decides.
		for(int i = 0; i < structures.size(); i++){
			if(!structures.get(i).spaceAttach.isEmpty()){
				return i;
			}
		}
		return super.calcParentIndex();
	}
	
	/**
	 * @param whichAtoms IntVector that the atom numbers of this structure will be written into  
	 */
	protected void getAtomNumbers( IntVector whichAtoms ) {
		for (int i = 0; i < structures.size(); i++) {
			Structure s = structures.get(i);
			IntVector atnos = new IntVector();
			s.getAtomNumbers(atnos);
			whichAtoms.addAll(atnos);
		}
		
		// Numbers from all components are collected and then sorted ascending.
		whichAtoms.sort();
	}
	
	protected void getAtomNumbers( IntVector whichAtoms, int parent ) {
		for (int i = 0; i < structures.size(); i++) {
			Structure s = structures.get(i);
			IntVector atnos = new IntVector();
			s.getAtomNumbers(atnos, parent);
			whichAtoms.addAll(atnos);
		}
		
		whichAtoms.sort();
		
	}
	
	protected int getAtomIndex(int locantValue, int parent) throws NameImportException {
		
		return getStructure(parent).getAtomIndex(locantValue);
		
		
	}
	
	private void setParent(ArrayList<Structure> structures2) {
		for (int i = 0; i < structures2.size(); i++) {
			structures2.get(i).setParent(this);
		}
	}

	

	public boolean isBasicAtom(MolAtom maxAtom) {
		// An atom found in any built substituent molecule is never basic; otherwise it is basic if
		// some component says so.
		for (int i = 0; i < substituentCount(); i++) {
			Structure sub = null;
			if ((sub = getSubstituent(i)).molecule != null &&
				sub.getMolecule().indexOf(maxAtom) > -1) {
				return false;
			}
		}
		
		for (int i = 0; i < structures.size(); i++) {		
			if (structures.get(i).isBasicAtom(maxAtom)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean hasLocant(Locant l) {
		if (structures.size() <= l.getParent()) {return false;}
		int parent = l.getParent();
		// The locant's parent is reset to 0 for the component lookup and restored afterwards, so l
		// is modified while the call runs.
		l.setParent(0);
		boolean ret = structures.get(parent).hasLocant(l);
		l.setParent(parent);
		
		return ret;
	}

	public boolean hasAtom(String symbol) {
		// Answers true for any symbol.
		return true;
	}

	protected void setNitrogenHydrogens(Molecule mol, int radicalCount,
			ArrayList<MolAtom> atoms) {
		//do nothing
	}
	
	
}
