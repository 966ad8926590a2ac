/*
 * Assigns integer group IDs to atoms for a logP training model by overriding the per-atom-type
 * hooks of LogPTrainingModel. Most hooks first let the superclass fill the plusOneGroups list,
 * then append, insert, remove or replace entries depending on the inherited fragmentId and on
 * tests of actualAtom made through ionizer and the connection table cHtab. The result is usually
 * the list's first entry, or -1 when the list is empty. The hooks read fragmentId and actualAtom
 * instead of setting them, so the caller must set both before each call. Several paths also write
 * the shared UNKNOWN, structInc and SulfurSnInc fields.
 */
package beldetia.calculations.training.logp;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class LogPVGModel extends LogPTrainingModel {

	/**
	 * Delegates unchanged to the superclass; the override adds no behaviour of its own.
	 */
	@Override
	public double[] getDescriptors(Molecule molecule, boolean useExp) {
		return super.getDescriptors(molecule, useExp);
	}
	/**
	 * Accepts any descriptor array, so this model rejects no molecule at the validation step.
	 */
	@Override
	protected boolean validate(int[] molDescriptors) {
		return true;
	}
	
	/**
	 * Builds a fresh two-element list [8, 16] on every call, so a caller that changes it does not
	 * affect later results.
	 */
	@Override
	protected List<Integer> getAlphaKetoHeteroAtoms() {
		List<Integer> atoms = new ArrayList<>();
		atoms.add(8);
		atoms.add(16);
		return atoms;
	}
	
	/**
	 * Turns on the inherited structInc flag for every sp3 carbon visited by this model; the ID
	 * itself comes unchanged from the superclass.
	 */
	@Override
	protected int getSp3CarbonID(int atomIdx, List<Integer> plusOneGroups) {
		structInc = true;
		return super.getSp3CarbonID(atomIdx, plusOneGroups);
	}
		
	@Override
	protected int getSp2CarbonID(int atomIdx, List<Integer> plusOneGroups) {
		// For charged atoms the superclass is skipped: the flag is set, 140 (fragment 18) or 141
		// is appended, and the first entry is returned, which is the appended value only if the
		// caller passed an empty list.
		if (isCharged(actualAtom)) {
			UNKNOWN = true;
			plusOneGroups.add((fragmentId == 18) ? 140 : 141);
			return plusOneGroups.get(0).intValue();
		}
		
		// The superclass return value is ignored because the result is recomputed from the list
		// after the fragment-specific edits below.
		super.getSp2CarbonID(atomIdx, plusOneGroups);
		// Appended IDs (cases 78, 87, 122, 267, 272/316, 49248) become the result only when the
		// superclass left the list empty; cleared-and-replaced lists (48, 258, 47958) make the
		// replacement the result.
		switch (fragmentId) {
			case 48:
				if (isSemiAraAtom(actualAtom)) {
					plusOneGroups.clear();
					plusOneGroups.add(28);
				}
				break;
			case 78:
				if (isEtenEstherInc(actualAtom))
					plusOneGroups.add(183);
				break;
			case 87:
				plusOneGroups.add(161);
				break;
			case 122:
				if (isAraEstherInc(actualAtom))
					plusOneGroups.add(182);
				break;
			// Inserting at index 0 makes 159 the result, e.g. a superclass list [X] becomes [159,
			// X] and 159 is returned.
			case 253:
				if (!isSemiAraAtom(actualAtom))
					plusOneGroups.add(0, 159);
				break;
			case 258:
				if (isSemiAraAtom(actualAtom)) {
					plusOneGroups.clear();
					plusOneGroups.add(26);
				}
				break;
			case 267:
				plusOneGroups.add(158);
				break;
			case 272: case 316:
				plusOneGroups.add(184);
				break;
			case 47958:
				if (isAraS(actualAtom)) {
					plusOneGroups.clear();
					plusOneGroups.add(28);
				}
				break;
			case 49248:
				plusOneGroups.add(157);
				break;
		}
		if (plusOneGroups.isEmpty())
			return -1;
		return plusOneGroups.get(0).intValue();
	}
	
	@Override
	protected int getSpCarbonID(int atomIdx, List<Integer> plusOneGroups) {
		// Fragments 186 and 200 append 174 and 164, so they are returned only when the superclass
		// produced no entry.
		super.getSpCarbonID(atomIdx, plusOneGroups);
		switch (fragmentId) {
			case 186:
				plusOneGroups.add(174);
				break;
			case 200:
				plusOneGroups.add(164);
				break;
        }
		if (plusOneGroups.isEmpty())
			return -1;
		return plusOneGroups.get(0).intValue();
	}
	
	@Override
	protected int getQuaternerNitrogenID(int atomIdx, List<Integer> plusOneGroups) {
		// Sets the flag on every path; the superclass is never called here, so the list holds only
		// what the caller passed in plus what this method adds.
		UNKNOWN = true;
		
		// The early returns give 142 directly, regardless of what the list already held.
		if (fragmentId != 60) {
			plusOneGroups.add(142);
			return 142;
		}
		
		int esterAtom = getEsterAtomInCarbamoylSalt(actualAtom);
		if (esterAtom == -1) {
			plusOneGroups.add(142);
			return 142;
		}
		
		// When a matching neighbour exists, the neighbour's group type chooses the entry, but the
		// returned value is the list's first entry, so a non-empty incoming list keeps its own
		// head as the result.
		switch (ionizer.getGroupType(esterAtom)) {
			case 14:
				plusOneGroups.add(144);
				break;
			case 19:
				plusOneGroups.add(142);
				break;
			case 20:
				plusOneGroups.add(144);
				break;
			// The default adds 145 only to an empty list, so a list that already holds entries is
			// left unchanged.
			default: if (plusOneGroups.isEmpty()){
				plusOneGroups.add(145);
			}
		}
		
		if (plusOneGroups.isEmpty())
			return -1;
		
		return plusOneGroups.get(0).intValue();
	}
	
	/**
	 * Scans neighbours in cHtab order and returns the first one whose getCarboxy value is 2; an
	 * atom with no such neighbour, or no neighbours at all, gives -1.
	 */
	private int getEsterAtomInCarbamoylSalt(int atomIdx) {
		for (int i = 0; i < cHtab[atomIdx].length; i++) 
			if (ionizer.getCarboxy(cHtab[atomIdx][i]) == 2)
				return cHtab[atomIdx][i];
				
		return -1;
	}
	
	@Override
	protected int getNPlusR4NitrogenID(int atomIdx, List<Integer> plusOneGroups) {
		UNKNOWN = true;
		
		// Charged atoms take a value from the table below without calling the superclass; the
		// value is appended and returned directly, and any fragment not listed gets 151, the same
		// as 88.
		if (isCharged(actualAtom)) {
			int vg_group = -1;
			switch (fragmentId) {
        	    case 14: vg_group = 147; break;
        	    case 19: vg_group = 146; break;
        	    case 24: vg_group = 197; break;
        	    case 53: vg_group = 148; break;
        	    case 58: vg_group = 149; break;
        	    case 63: vg_group = 150; break;
        	    case 68: vg_group = 198; break;
        	    case 88: vg_group = 151; break;
        	    default: vg_group = 151;
        	}
        	
        	plusOneGroups.add(vg_group);
        	return vg_group;
		}
		
		super.getNPlusR4NitrogenID(atomIdx, plusOneGroups);
		
		switch (fragmentId) {
			case 54: 
				if (ionizer.getCarboxy(actualAtom) == 1200) {
					plusOneGroups.add(152);
					// Returns the constant 76 even though 152 was the value appended, so the list
					// head and the return value can differ on this path.
					return 76;
				}	
				plusOneGroups.add(153);
				break;
			case 2634: 
				plusOneGroups.add(154);
				break;
			default:
				// Unless getCarboxy is 1, only 187 is appended; when it is 1, both 76 and 152 are
				// appended, in that order.
				if (ionizer.getCarboxy(actualAtom) != 1) {
					plusOneGroups.add(187);
					break;
				}
				plusOneGroups.add(76);
				plusOneGroups.add(152);
				break;
		}		
		
		if (plusOneGroups.isEmpty())
			return -1;
		return plusOneGroups.get(0).intValue();
	}
		
	/**
	 * Maps fragmentId to a group value with no list involved; every branch assigns a value, so the
	 * method never returns -1. Example: fragment 223 for an amidine or guanidine atom returns 160
	 * at once, otherwise 156.
	 */
	@Override
	protected int getChargedSP3Nitrogen() {
		int vg_group = -1;
			
		switch (fragmentId) {
			case 267:
				vg_group = 155;
				break;
			case 2593:
				vg_group = 155;
				break;
			case 2598:
				vg_group = 199;
				break;	
			case 9078:
				vg_group = 156;
				break;
			case 9108:
				vg_group = 155;
				break;
			case 223:
				if (isAmidineorGuanidine(actualAtom))
					return 160;
				vg_group = 156;
				break;
			case 228:
				vg_group = (isAmidineorGuanidine(actualAtom)) ? 196 : 146;
				break;
			default:
				if (ionizer.getCarboxy(actualAtom) == 1200) {
					vg_group = 191;
					break;
				}
				vg_group = (isAmidineorGuanidine(actualAtom)) ? 160 : 146;
		}
				
		return vg_group;
	}
	

	@Override 
	protected int getSP3NitrogenID(int atomIdx, List<Integer> plusOneGroups) {
		int vg_group = -1;
		if (isCharged(actualAtom)) {
			vg_group = getChargedSP3Nitrogen();
			// Assigns the flag rather than only setting it, so 196 or 199 clears a true value left
			// by an earlier atom; e.g. fragment 228 with an amidine atom gives 196 and sets the
			// flag to false.
			UNKNOWN = (vg_group != 196 && vg_group != 199);
			if (vg_group > -1)
				plusOneGroups.add(vg_group);

			return vg_group;
		}
		
		super.getSP3NitrogenID(atomIdx, plusOneGroups);
		// On the alpha-keto path 162 is appended, except for fragment 57 or polar property 420,
		// and it becomes the result only if the superclass list was empty.
		if (isAlphaKeto(actualAtom)) {
			if (fragmentId != 57 && ionizer.getPolarGroupProperty(actualAtom) != 420) 
				plusOneGroups.add(Integer.valueOf(162));
			return plusOneGroups.get(0).intValue();
		} else {
			// Cases 48, 62, 87 and 9078/9122 insert at index 0, so their ID becomes the result;
			// cases 78 and 122 replace the whole list with 191 unless getCarboxy is 100 or 1300
			// respectively.
			switch (fragmentId) {
				case 48:
					plusOneGroups.add(0, Integer.valueOf(162));
					break;
				case 62:
					if (!isSemiAraAtom(actualAtom))
						plusOneGroups.add(0, Integer.valueOf(163));
					break;
				case 78:
					if (ionizer.getCarboxy(actualAtom) != 100) {
						plusOneGroups.clear();
						plusOneGroups.add(191);
					}
					break;
				case 87: //is it a hydrazine?
					if (isHydrazine(actualAtom))
						plusOneGroups.add(0, 176);
					else
						plusOneGroups.add(0, 177);
					break;
				case 122:
					if (ionizer.getCarboxy(actualAtom) != 1300) {
						plusOneGroups.clear();
						plusOneGroups.add(191);
					}
					break;
				case 9078: case 9122:
					plusOneGroups.add(0, 175);
					break;
			}
		}
		
		return (plusOneGroups.isEmpty()) ? -1 : plusOneGroups.get(0).intValue(); 
	}
	
	
	/**
	 * Uses the same test as the first check in addArAGuanidineInc: the index-0 basic type equal to
	 * 3.
	 */
	private boolean isAmidineorGuanidine(int atom) {
		return ionizer.getpKaBasicType(atom, 0) == 3;  
	}
	
	/**
	 * True if any neighbour has getAtno 7; neighbour indices at or past atomArray.length are
	 * skipped, and the bound check runs first so atomArray is never indexed out of range.
	 */
	private boolean isHydrazine(int atom) {
		for (int i=0; i < cHtab[atom].length; i++) {
			int otherAtom = cHtab[atom][i];
			if (otherAtom < atomArray.length && atomArray[otherAtom].getAtno() == 7)
				return true;
		}
		
		return false;
	}
	
	@Override
	protected int getSP2NitrogenID(int atomIdx, List<Integer> plusOneGroups) {
		// Charged atoms skip the superclass; the charged ID is appended and the list head is
		// returned.
		if (isCharged(actualAtom)) {
			plusOneGroups.add(getChargedSp2NitrogenId());
			return plusOneGroups.get(0).intValue();
		}
		
		super.getSP2NitrogenID(atomIdx, plusOneGroups);
		// Alpha-keto atoms append 162 but return the constant 72, so the list head and the return
		// value can differ.
		if (isAlphaKeto(actualAtom)) {
			plusOneGroups.add(162);
			return 72;
		}
			
		switch (fragmentId) {
			case 72: 
			case 86:
				plusOneGroups.add(167);
				break;
			// The superclass's first entry is removed before new IDs are appended. Example: [A]
			// becomes [], then for a non-semi-aromatic atom whose guanidine increment is 180 it
			// becomes [180, 78, 167] and 180 is returned.
			case 266:
				plusOneGroups.remove(0);
				if (isSemiAraAtom(actualAtom))
				    plusOneGroups.add(75);
				else {
					int arag = addArAGuanidineInc(actualAtom);
					if (arag > -1)
						plusOneGroups.add(arag);
					plusOneGroups.add(78);
					
					plusOneGroups.add(167);
				}
				break;
				
			case 150:
				plusOneGroups.add(173);
				break;
				
			case 252:
				if (isDiHydrazono(actualAtom)) {
					plusOneGroups.add(172);
				}
				break;
			case 9072:
				if (isArAza(actualAtom)) {
					plusOneGroups.add(166);
				}
				break;
		}
		
		return (plusOneGroups.isEmpty()) ? -1 : plusOneGroups.get(0).intValue();
	}
	
	/**
	 * Returns a fixed ID per fragment with no list involved; fragments 156 and 72 share 281, and
	 * unlisted fragments fall back to 282 or 279 depending on whether getCarboxy is 400.
	 */
	private int getChargedSp2NitrogenId() {
		switch (fragmentId) {
			case 156:
				return 281;
			case 72:
				return 281;
			case 200:
				return 280;
			case 12:
				return (ionizer.getPolarGroupProperty(actualAtom) == 410) ? 278 : 279;
			case 2592:
				return 277;
			case 36:
				return 282;
			default:
				return (ionizer.getCarboxy(actualAtom) == 400) ? 282 : 279;
		}
		
	}
	
	/**
	 * Same test as isHydrazine: true when any in-range neighbour has getAtno 7.
	 */
	private boolean isArAza(int atomIdx) {
		for (int i = 0; i < cHtab[atomIdx].length; i++) {
			int otherAtom = cHtab[atomIdx][i];
			if (otherAtom >= atomArray.length)
				continue;
			if (atomArray[otherAtom].getAtno() == 7) {
				return true;
			}
		}
	
		return false;
	}

	/**
	 * bHtab gives the index of the bond between the two atoms, and that index is passed to
	 * mol.getBond. A nitrogen neighbour counts when its implicit H count plus its number of
	 * connections is 2 and its charge is 0; e.g. one implicit H and one connection gives 2, so the
	 * method returns true.
	 */
	private boolean isDiHydrazono(int atomIdx) {
		int bond = -1;
		int otherAtom = -1;
		int charge = 0;
		int Hcount = 0;
		
		for (int i = 0; i < cHtab[atomIdx].length; i++) {
			otherAtom = cHtab[atomIdx][i];
			if (otherAtom >= atomArray.length)
				continue;
			if (atomArray[otherAtom].getAtno() == 7) {
				bond = bHtab[atomIdx][otherAtom];
				// only a single bonded N neighbour counts
				if (mol.getBond(bond).getType() == 1) {
					charge =  atomArray[otherAtom].getCharge();
					Hcount =  atomArray[otherAtom].getImplicitHcount();
					if ((Hcount + cHtab[otherAtom].length) == 2 && charge == 0)	 
						return true;	
				} 
			}
		}
		
		return false;
	}
	
	/**
	 * Returns -1 unless the index-0 basic type is 3. For index-1 categories 1, 12 or 14, the
	 * index-2 value is passed to ionizer.isInRing, giving 143 when true and 171 otherwise; any
	 * other category gives 180.
	 */
	private int addArAGuanidineInc(int atom) {
		if (ionizer.getpKaBasicType(atom, 0) == 3) {
			int pHcategory = ionizer.getpKaBasicType(atom, 1);
			if (pHcategory == 1 || pHcategory == 12 || pHcategory == 14) {
				
				// The pHcategory variable is reused here to hold the index-2 value.
				pHcategory = ionizer.getpKaBasicType(atom, 2);
				
				return (ionizer.isInRing(pHcategory)) ? 143 : 171;
			}
			return 180; 
		}
		return -1;
	}

	
	@Override
	protected int get1OxigenID(int atomIdx, List<Integer> plusOneGroups) {
		// The superclass runs first, and only charged atoms are adjusted afterwards; for uncharged
		// atoms the superclass result is kept.
		super.get1OxigenID(atomIdx, plusOneGroups);
		if (isCharged(actualAtom)) {
			switch (fragmentId) {
				case 6:
					plusOneGroups.clear();
					plusOneGroups.add((isArOHVinil(actualAtom))? 186 : 187);
					break;
				// Fragment 36 deliberately leaves the superclass list as it is.
				case 36:
					break;
				case 50:
					plusOneGroups.clear();
					plusOneGroups.add((isHeteroRing(actualAtom))? 188 : 189);
					break;
				default:
					// An empty list, or one headed by 0, is replaced with [151] and the flag is
					// set, yet the method returns -1 rather than the 151 now in the list.
					if (plusOneGroups.isEmpty() || plusOneGroups.get(0).intValue() == 0) {
						plusOneGroups.clear();
						plusOneGroups.add(151);
						UNKNOWN = true;
						return -1;
					}
			}
			
		}
		
		return (plusOneGroups.isEmpty()) ? -1 : plusOneGroups.get(0).intValue();
	}
	
	@Override
	protected int get2OxigenID(int atomIdx, List<Integer> plusOneGroups) {
		super.get2OxigenID(atomIdx, plusOneGroups);
		
		switch (fragmentId) {
			case 7:
				// Reads the inherited alphaKeto field here, whereas case 12 calls isAlphaKeto on
				// the atom.
				if (!alphaKeto && !isEnol(actualAtom))
					plusOneGroups.add(180);
				break;
			case 12:
				if (!isAlphaKeto(actualAtom)) {
					plusOneGroups.add(59);
					// Integer.valueOf selects remove(Object), which removes the first entry equal
					// to 60; a plain int argument would select remove(int) and remove the entry at
					// index 60.
					plusOneGroups.remove(Integer.valueOf(60));
				}
				break;
			case 56:
				if (ionizer.getPolarGroupProperty(actualAtom) == 412)
					plusOneGroups.add(178);
				break;
			case 37:
				plusOneGroups.add(168);
				break;
			default:
				// A charged atom with no superclass entry gets 284 and sets the flag; an uncharged
				// one with an empty list returns -1.
				if (plusOneGroups.isEmpty() && isCharged(actualAtom)) {
					UNKNOWN = true;
				    plusOneGroups.add(284);
				}
				break;
		}
		return (plusOneGroups.isEmpty()) ? -1 : plusOneGroups.get(0).intValue();
	}
	
	@Override
	protected int get3OxigenID(int atomIdx, List<Integer> plusOneGroups) {
		// Appends 179 before delegating, so the superclass sees a list that already holds 179; the
		// superclass return value is passed through unchanged.
		plusOneGroups.add(179);
		return super.get3OxigenID(atomIdx, plusOneGroups);
	}
	
	@Override
	protected int getSulfurID(int atomIdx, List<Integer> plusOneGroups) {
		int sulfurID = super.getSulfurID(atomIdx, plusOneGroups);
		// Charged atoms keep the superclass result with no further edits.
		if (isCharged(actualAtom))
			return sulfurID;
			
		if (isIsothioCyanate(actualAtom)) {
			plusOneGroups.clear();
			plusOneGroups.add(169);
			return 169;
		}
			
	
		// Every branch leaves at least one entry (an appended ID, or 107 added to an empty list),
		// so the final get(0) always finds a value.
		switch (fragmentId) {
			case 100:
				plusOneGroups.add(165);
				break;
			case 136: 
				plusOneGroups.add(185);
				break;
			case 9072:
				plusOneGroups.add(115);
				break;
			default:
				if (plusOneGroups.isEmpty())
					plusOneGroups.add(107);
				break;
		}
		
		return plusOneGroups.get(0).intValue();
	}
	
	
	/**
	 * True for an atom with exactly one neighbour and no implicit H whose neighbour is in range,
	 * has exactly two connections, no implicit H and getAtno 6; the atom's own element is not
	 * tested here.
	 */
	private boolean isIsothioCyanate(int atomIdx) {
		int Hcount = atomArray[atomIdx].getImplicitHcount();

		if (cHtab[atomIdx].length != 1)
			return false;
			
		if (Hcount != 0)
			return false;
		
		int otherAtom = cHtab[atomIdx][0];
		if (otherAtom >= atomArray.length)
			return false;
		
		Hcount = atomArray[otherAtom].getImplicitHcount();
		if (cHtab[otherAtom].length != 2)
			return false;
			
		if (Hcount != 0)
			return false;
		
		if (atomArray[otherAtom].getAtno() != 6)
			return false;
		
		return true;
	}
	
	
	@Override
	protected int getMinoricAtomID(int atomIdx, List<Integer> plusOneGroups) {
		super.getMinoricAtomID(atomIdx, plusOneGroups);
		// Switches on the element of atomIdx, not actualAtom. Each listed element except 15
		// replaces the list with a single per-element ID and returns it.
		switch (atomArray[atomIdx].getAtno()) {
			case 5://B
                int bId = getBId(fragmentId, atomIdx);
                plusOneGroups.clear();
                plusOneGroups.add(bId);
				return bId;
			case 11://Na+ 
			     int naId = getNaId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(naId);
			     return naId;
			case 12://Mg++
			     int mgId = getMgId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(mgId);
			     return mgId;
			case 13://Al+3
			     int alId = getAlId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(alId);
			     return alId;
			case 14://Si
			     int siId = getSiId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(siId);
			     return siId;
			case 15://P
				// If the superclass added nothing, 192 is used; fragment 18 replaces a non-empty
				// list with 117; otherwise the superclass head is kept.
				if (plusOneGroups.isEmpty())
					plusOneGroups.add(192);
				else if (fragmentId == 18) {
					plusOneGroups.clear();
					plusOneGroups.add(117);
				}
				return plusOneGroups.get(0).intValue();
			case 19://K+
			     int kaliumId = getKaliumId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(kaliumId);
			     return kaliumId;
			case 20://Ca++
			     int caId = getCaId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(caId);
			     return caId;
			case 24: //Cr
			     int crId = getCrId(fragmentId); 
			     plusOneGroups.clear();
			     plusOneGroups.add(crId);
			     return crId;
			case 25://Mn++
			     int mnId = getMnId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(mnId);
			     return mnId;
			case 26://Fe
			     int feId = getFeId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(feId);
			     return feId;
			case 27://Co++
			     int coId = getCoId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(coId);
			     return coId;
			case 28://Ni
			     int niId = getNiId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(niId);
			     return niId;
			case 29://Cu+
			     int cuId = getCuId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(cuId);
			     return cuId;
			case 30://Zn++
			     int znId = getZnId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(znId);
			     return znId;
			case 33://As
     			     int asId = getAsId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(asId);
			     return asId;
			case 38://Sr++
     			     int srId = getSrId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(srId);
			     return srId;
			case 47://Ag
			     int agId = getAgId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(agId);
			     return agId;
			case 48://Cd
			     int cdId = getCdId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(cdId);
			     return cdId;
			case 50://Sn
			     int snId = getSnId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(snId);
			     return snId;
			case 51://Sb
    			     int sbId = getSbId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(sbId);
			     return sbId;
			case 56: //Barium
			     int baId = getBaId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(baId);
			     return baId;
			case 78: //Pt
			     int ptId = getPtId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(ptId);
			     return ptId;
			case 79://Au
			     int auId = getAuId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(auId);
			     return auId;
			case 80://Hg
			     int hgId = getHgId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(hgId);
			     return hgId;
			case 81://Tl
			     int tlId = getTlId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(tlId);
			     return tlId;
			case 82://Pb
			     int pbId = getPbId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(pbId);
			     return pbId;
			
			case 83://Bi
			     int biId = getBiId(fragmentId);
			     plusOneGroups.clear();
			     plusOneGroups.add(biId);
			     return biId;
		} 
		
		// Only elements missing from the switch reach this line and set the flag.
		UNKNOWN = true;
		return (plusOneGroups.isEmpty()) ? -1 : plusOneGroups.get(0).intValue();
	}
	
	@Override
	protected boolean skipPhosphor() {
		// Returning false keeps phosphorus atoms in the processing, since this model assigns them
		// IDs in getMinoricAtomID.
		return false;
	}
	
	//K+
	private int getKaliumId(int fragId) {
		switch (fragId) {
			case 36:
			    // Only fragment 36 distinguishes oxygen-connected atoms (215) from other atoms
			    // (216); every other fragment gets 215.
			    return (isOxigenConnect(actualAtom)) ? 215 : 216;
		}
		return 215;
	}
	
	//Hg
	private int getHgId(int fragId) {
		switch (fragId) {
			case 42:
			     // Fragment 42 depends on isAraConnect; fragments not listed share 208 with
			     // fragment 86.
			     return (isAraConnect(actualAtom))? 208 : 209;
			case 86:
				return 208;
			case 100:
				return 213;
			case 56:
				return 212;
			case 12:
				return 211;
			case 6:
				return 210;
			case 0:
				return 214;

		}
		return 208;
	}
	
	//Pb
	private int getPbId(int fragId) {
		switch (fragId) {
			case 86: 
			     return 204;
			case 74: 
			     return 206;
			case 144: 
			     return 205;
		}
		return 207;
	}
	
	
	//Na
	private int getNaId(int fragId) {
		switch (fragId) {
			case 36: 
			     return (isOxigenConnect(actualAtom)) ? 200 : 201;
			case 0:
				 return 202;
		}
		
		// Fragment 0 gets 202, and every fragment not listed, including anything other than 36 and
		// 0, gets 203.
		return 203;
	}
	
	//Si
	private int getSiId(int fragId) {
		switch (fragId) {
			case 114:
			case 158:
			     return 131;
			case 24: case 54: 
			case 68: case 88: 
			case 112: case 142: 
			     return 133;
			case 144:
			     return 134;
			case 74: case 84: 
			case 172: case 186:
			case 123: 
			     return 132;
			case 109: 
			     return 135;
			       
		}
		
		return 136;
	}
	
    //Boron
	private int getBId(int fragId, int atomIdx) {
		// The outer switch is on the valence state from ionizer; each inner switch returns on
		// every path, so the outer cases never fall through despite having no break. Example:
		// valence 4 with fragment 144 returns 128, and any other fragment returns 129.
		switch (ionizer.getValenceState(atomIdx)) {
			case 3:
				switch (fragId) {
			        case 48:
			    	    return 127;
			   	    case 78:
			        case 108:
			            return 126;
			        case 122:
			            return 119;
				        		    
				    default:
				        return 126;
		        }
		    case 4: 
	            switch (fragId) {
				    case 144: 	
				        return 128;
				    default:
				        return 129;
				} 
		    case 5: 
		    	switch (fragId) {
		    	    case 180: 		
					    return 128;
					default:
					    return 129;
				}   
		    case 9: 	
			    return 130;
	                default:
		            return 118;	    
		}
	
	}
	
	//Cu+
	private int getCuId(int fragId) {
		switch (fragId) {
			case 12: case 56: 
			case 100: 
			     return 121;
			case 72:
			     // Only fragment 72 tests ring membership of actualAtom: 122 in a ring, 123
			     // otherwise.
			     return (ionizer.isInRing(actualAtom)) ? 122 : 123;
			case 42: 
			case 86:
			     return 124;
			case 36:
			     return 123;
		}
		return 125;
	}
	
	//Sb
	private int getSbId(int fragId) {
		// Every fragment, listed or not, returns 217.
		switch (fragId) {
			case 18: 
		        return 217;
			case 122: 
				return 217;
		}
		
		return 217;
	}
	
	//Al+3
	private int getAlId(int fragId) {
		switch (fragId) {
			case 48:
		    	return 218;
			case 78:
				return 221;
			case 108:
		    	return (isHalogenConnected(actualAtom)) ? 219 : 220;
			case 122:
                return 221;
			case 150:
				return 222;
		}
		
		return 223;
	}
	
	/**
	 * True when any neighbour has getCarboxy equal to 1400; used only for fragment 108 in getAlId.
	 */
	private boolean isHalogenConnected(int atomIdx) {
		for (int i=0; i < cHtab[atomIdx].length; i++) {
			if (ionizer.getCarboxy(cHtab[atomIdx][i]) == 1400)
				return true;			
		}
		
		return false;
	}
	
	//Mg++
	private int getMgId(int fragId) {
		switch(fragId) {
			case 42: 
				return 224;
			case 86:
				return 225;
			case 72:
				 // For fragment 72 the result depends on ring membership of actualAtom, the same
				 // rule as in getCuId and getCdId.
				 return (ionizer.isInRing(actualAtom)) ?  226 : 227;
			case 100:
			case 12: 
				return 228;
			case 0:
				return 229;			
				
		}
		return 225;
	}
	
	//Bi
	private int getBiId(int fragId) {
		switch(fragId) {
			case 108: case 86: 
				return 230;
		}
		return 230;
	}
	
	//Cd++
	private int getCdId(int fragId) {
		switch(fragId) {
			case 12: 
			     return 231;
			case 42: case 72:
			     return (ionizer.isInRing(actualAtom)) ? 232 : 233;
			case 86:
				 return 234;
			case 0:
				return 235;
			                 
		}
		
		return 236;
	}
	
	//Fe
	private int getFeId(int fragId) {
		switch(fragId) {
			case 0:
			     return 238;
			case 86:
				return 237;
				                 
		}
		
		return 237;
	}
	
	//Ag+
	private int getAgId(int fragId) {
		switch(fragId) {
			case 36: 
			     return 240;
			case 86:
				return 239;
				                 
		}
		
		return 239;
	}
	
	
	//As
	private int getAsId(int fragId) {
		switch(fragId) {
			case 84: 
			     return 242;
			case 48: 
     		     return 245;
	    	case 78:
		    case 122:
		         return 243;
			case 136:
			case 114:
			    return 241;
			case 86:
			    return 244;
		    case 108:
				return 246;
			
		}
		
		return 246;
	}
	
	//Co++
	private int getCoId(int fragId) {
		switch(fragId) {
			case 0:
				return 249;
			case 72:
				return 247;
			case 108:
				return 248;
		}
		
		return 247;
	}
	
	//Ca++
	private int getCaId(int fragId) {
		switch(fragId) {
			case 0:
				return 251;
			case 12:
				return 250;
		}
		
		return 250;
	}
	
	//Tl
	private int getTlId(int fragId) {
		switch(fragId) {
			case 36:
				return 254;
			case 86:
				return 252;
			case 144:
				return 253;
		}
		
		return 252;
	}
	
	//Au
	private int getAuId(int fragId) {
		// Shares getTlId's table, so a change there also changes the IDs for this element and for
		// getPtId.
		return getTlId(fragId);
	}
	
	//Pt
	private int getPtId(int fragId) {
		return getTlId(fragId);
	}
	
	//Ba++
	private int getBaId(int fragId) {
		// Ignores the fragment and returns a constant; getSrId does the same with 256.
		return 255;
	}
	
	//Sr++
	private int getSrId(int fragId) {
		return 256;
	}
	
	//Zn++
	private int getZnId(int fragId) {
		switch(fragId) {
			case 42: case 86:
			     return 259;
			case 12: 
			case 56: 
			case 100:
				 return 257;	
			case 72: 
				return 258;               
	    }
		
		return 260;
	}
	
	//Ni
	private int getNiId(int fragId) {
	    // Uses the same ID values as getZnId, except that fragment 36 also maps to 258 here.
	    switch(fragId) {
		    case 42: case 86:
			    return 259;
			case 12: case 56: 
			case 100:
			    return 257;	
		    case 36:
		    	return 258;
		    case 72:
			    return 258;             
	}
	
	return 260;
}
	
	//Mn+2
	private int getMnId(int fragId) {
		switch(fragId) {
			case 42: case 86:
			     return 262;
			case 12: case 56: 
			case 100:
				 return 257;	
			case 36:
			case 72:
				return 261;
			case 144: case 108: 
			case 158: case 114:
				return 258;      
		    // Any fragment not listed gets 283; getCrId reuses this whole table.
		    default: return 283;
		}	
    }
    
    
    //Cr
    private int getCrId(int fragId) {
	    return getMnId(fragId);
    }
    

    //Sn
    private int getSnId(int fragId) {
	    // The sulfur count is computed first, but it is written to SulfurSnInc only on some paths:
	    // fragments 24, 14, 156, 200 and 112 return without writing it, so the field keeps its
	    // earlier value there.
	    int SnAtoms = getSulfurSnCount(actualAtom);
		switch(fragId) {
			case 172:
				SulfurSnInc = SnAtoms;
				return 268;
			case 158:
				SulfurSnInc = SnAtoms;
				return 268;
			case 74:
		      	SulfurSnInc = SnAtoms; 
			    return 269; 
			case 84:
				SulfurSnInc = SnAtoms;
			    return 270;
			case 24:
				return 271;   
			case 14:
				return 272;
			case 114: 
			    SulfurSnInc = SnAtoms; 
			    return 267;
			    
			case 186:
				SulfurSnInc = SnAtoms;
				return 264;
			case 144:
				SulfurSnInc = SnAtoms;
				return 275;
				
			case 156:
		        return 265;
			case 200:
			    return 274;
			case 112:
			    return 266;
			case 54:
				SulfurSnInc = SnAtoms;
				return 273;
			 
		}
		
		SulfurSnInc = SnAtoms;
		return 276;
	}
	
	
	//needed only for Sn
	private int getSulfurSnCount(int atomIdx) {
		// Counts in-range neighbours whose getAtno is 16; out-of-range indices are skipped before
		// atomArray is read.
		int n_o = 0;
		int otherAtom;
		
		for (int i = 0; i < cHtab[atomIdx].length; i++) {
			otherAtom = cHtab[atomIdx][i];
			if (otherAtom < atomArray.length && atomArray[otherAtom].getAtno() == 16)
				n_o++;
		}
		
		return n_o;
	}
	
	@Override
	protected int getStrucInc(int atomIdx) {
		// Returns 1 only when getCarboxy is 400 and 0 in all other cases.
		return (ionizer.getCarboxy(atomIdx) == 400) ? 1 : 0;
	}
	
	protected boolean isHeteroRing(int atomIdx) {
		int otherAtom;
		
		// Looks only at the first neighbour, so the atom must have at least one entry in cHtab; a
		// -1 entry counts as no ring.
		otherAtom = cHtab[atomIdx][0];
		if (otherAtom == -1)
			return false;	
			
		int ind_ = ionizer.findSmallestAraRing(otherAtom);
		if (ind_ == -1)
			return false;
		
		// True as soon as one atom of the smallest ring has getAtno other than 6; e.g. a
		// five-member ring with one atom of getAtno 7 returns true, and an all-carbon ring returns
		// false.
		for (int i = 0; i < ionizer.getAraAtoms()[ind_].length; i++) {
			otherAtom = ionizer.getAraAtoms()[ind_][i];
			if (atomArray[otherAtom].getAtno() != 6)
				return true;
		}
		
		return false;
	}
}
