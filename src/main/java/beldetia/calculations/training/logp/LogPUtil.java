package beldetia.calculations.training.logp;

import beldetia.calculations.Ionizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Several methods to help the identification of logP model descriptors.
 */
public class LogPUtil {

	/**
	 * Counts charged atoms by class; fields are package visible so LogPUserModel can read them
	 * directly.
	 */
	protected static final class IonicDescriptor{
		int araAnion_N = 0;
		int aliAnion_N = 0;
		int araKation = 0;
		int aliKation = 0;
		int aliAnion_CO = 0;
		int aliAnion_O = 0;
		int aliAnion_S = 0;
		int aliAnion_C = 0;
		int aliAnion_XOOO = 0;
		
		protected IonicDescriptor(Molecule molecule, Ionizer ionizer){
			processMolecule(molecule, ionizer);
		}
		
		private void processMolecule(Molecule molecule, Ionizer ionizer){
			for(int i = 0; i < molecule.getAtomCount(); i++){
				processAtom(molecule, i, ionizer);
			}
		}
		
		private void processAtom(Molecule molecule, int atomid, Ionizer ionizer){
			int[] arr = getAtomID(molecule, atomid);
			int atno = molecule.getAtom(atomid).getAtno();
			int charge = molecule.getAtom(atomid).getCharge();
			// Covers charged nitrogens whose bond count plus hydrogens (arr[0]) is 1 or 2.
			if(
				atno == 7
				&&
				(
					arr[0] == 1
					||
					arr[0] == 2
				)
				&&
				charge != 0
			){
				switch(arr[1]){
				case 12: aliAnion_N++; break;
				case 36 :
				case 72 :
				case 156 : break;
				case 200 : aliKation++; break;
				case 2592 : araAnion_N++; break;
				default :
					// In the default branch a count of 400 from the ionizer marks a cation;
					// anything else is counted as an anion.
					if(ionizer.getCarboxy(atomid) == 400){
						aliKation++; 
					} else {
						aliAnion_N++; break; 
					}
				}
			}
			if(
				atno == 7
				&&
				charge != 0
				&&
				arr[0] == 3
			){
				switch(arr[1]){
				case 223 :
				case 228 :
				case 267 : aliKation++; break;
				case 2593 :
				case 2598 :
				case 9078 :
				case 9108 : araKation++; break; //aza aromatic 
				default :
					// A trivalent charged nitrogen counts as an aliphatic cation unless the
					// ionizer reports 1200.
					if(ionizer.getCarboxy(atomid) != 1200){
						aliKation++; 
					}
				}
			}
			if(
				atno == 7
				&&
				charge != 0
				&&
				arr[0] == 4
			){
				aliKation++;
			}

			if(
				atno == 8
				&&
				charge != 0
				&&
				arr[0] == 1
			){
				switch(arr[1]){
				case  6 : aliAnion_CO++; break; //carboxy
				case 50 : aliAnion_O++; break;
				case 36 : aliAnion_XOOO++; break;
				default : aliAnion_O++;
				}
			}
			if(
				atno == 16
				&&
				charge != 0
			){
				aliAnion_S++;
			}
			if(
				atno == 6
				&&
				charge != 0
				&&
				arr[0] == 3
			){
				aliAnion_C++;
			}
		}
	}
	
	/**
	 * Calculates the atom id values defined as hybrid state and environment
	 * attributes of an atom of a molecule.
	 *
	 * @param molecule molecule which contains the atom given
	 * @param atomid index of the atom whose id pair will be returned
	 * @return int array of the hybrid state and the neighbour type code of the atom
	 * @see MolAtom
	 */
    public static int[] getAtomID(Molecule molecule, int atomid) {
		MolAtom atom = molecule.getAtom(atomid);
		int[] grp1;
		int grp1type = getHybridState(atom);
		int atypecounter = 0;
		int imph = atom.getImplicitHcount();
		// The connection table row lists the indices of the atom's neighbours.
		grp1 = molecule.getCtab()[atomid];
		for (int j = 0; j < grp1.length; j++) {
			atypecounter += getAtomTypeCounter(atom, molecule.getAtom(grp1[j]));
		}
		// The first value is bond count plus implicit hydrogens; the second adds the implicit
		// hydrogens to the summed neighbour codes.
		return new int[]{grp1type, atypecounter + imph};
	}


	private static int getHybridState(MolAtom atom) {
		return atom.getImplicitHcount() + atom.getBondCount();
	}
	

	// Encodes the type of the neighbour atom and of the bond to it as a weighted code
	private static int getAtomTypeCounter(MolAtom center, MolAtom nb) {
		int natno = nb.getAtno();
		int bo = center.getBondTo(nb).getType();
		int carbon = 0;
		int othin = 0;
		int carben = 0;
		int carin = 0;
		int narom = 0;
		int sp2ish = 0; //non-aromatic
		int arom = 0;
		int ntrip = 0;
		// Bond type 4 is aromatic; a carbon neighbour adds to one category, chosen by bond type,
		// then by aromaticity.
		if (natno == 6) {
			if (bo == 4) {
				carin = carin + 1;
			}  else if (bo == 2) {
				carben = carben + 1;
			}  else if (nb.hasAromaticBond()) {
				arom = arom + 1;
			}  else carbon = carbon + 1;
		} else if (bo == 4) {
			int nbgt = getHybridState(nb); //neigbour graph type
			if (nbgt == 3) {
				sp2ish = sp2ish + 1;
			} else if (nbgt == 2) {
				{
					double charge = nb.getCharge();
					if (charge == 0) {
						if (natno == 7) {
							narom = narom + 1;
						}  else sp2ish = sp2ish + 1;
					} else if (charge == -1) {
						sp2ish = sp2ish + 1;
					}
				}
			}  else narom = narom + 1;
		} else if (bo == 3) {
			ntrip = ntrip + 1;
		} else othin = othin + 1;
		// The weights separate categories, e.g. one single bonded aliphatic carbon gives 6 and a
		// second gives 12.
		return 6 * carbon + 36 * othin + 216 * carben + 1296 * carin + 7776 * narom 
			+ 46656 * sp2ish + 50 * arom + 150 * ntrip;
	}

}
