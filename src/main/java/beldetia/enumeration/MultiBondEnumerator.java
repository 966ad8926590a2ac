/*
 * Expands one bond that has an end with atomic number 137 lying in a multicenter sgroup. Each
 * output is a clone in which that bond is replaced by a bond from one candidate atom on side 1 to
 * one on side 2, with one of the allowed types. Each end with atomic number 137 is removed after
 * its sgroup is ungrouped. The nested MultiBond holds the candidate index lists and types and
 * steps through the triples as a counter in sequential mode. In random mode branchElement maps a
 * flat branch index to the same triple, with all branches weighted equally.
 */
package beldetia.enumeration;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.Arrays;
import java.util.Enumeration;

public class MultiBondEnumerator extends MolEnumerator {
	private Molecule mol = null;
	
	private MultiBond multiBond = null;
	/**
	 * Random-mode branch cursor; sequential mode uses MultiBond's own counter instead.
	 */
	private int branchIndex = 0;
	

	/**
	 * finds one multibond in a molecule: 137 atom that belongs to multiCenterSgroup. 
	 */
	private static MultiBond findMultiBond(final Molecule mol) {
		for (int i =0; i < mol.getBondCount(); ++i) {
			MolBond mb = mol.getBond(i);
			MolAtom aptr1 = mb.getAtom1();
			MolAtom aptr2 = mb.getAtom2();

			boolean a1137 = aptr1.getAtno() == 137;
			boolean a2137 = aptr2.getAtno() == 137;
			if (a1137 || a2137) {
				if (isMarkedAtom(aptr1) && isMarkedAtom(aptr2)) {
					if(mb.getType() != 9) {


						MulticenterSgroup ms1 = a1137 ? mol.findContainingMulticenterSgroup(aptr1) :
							null;
						MulticenterSgroup ms2 = a2137 ? mol.findContainingMulticenterSgroup(aptr2) :
							null;

						if (ms1 != null || ms2 != null) {
							return new MultiBond(mol, aptr1, ms1, aptr2, ms2, i);
						}
					}
				}
			}
		}
		return null;
	}
	
	public MultiBondEnumerator() {}
	
	public MultiBondEnumerator(Molecule mol) {
		this.setMol(mol);
	}
	
	public void setMol(Molecule mol) {
		this.mol = mol;
		multiBond = findMultiBond(this.mol);
		if (multiBond != null) {
			// All weights are 1, so every atom-atom-type combination is equally likely.
			this.randomPossibilities = new double[getBranchCount()];
			Arrays.fill(this.randomPossibilities, 1);
		} else {
			this.randomPossibilities = null;
		}
	}
	
	public Object clone() {
		MultiBondEnumerator cloned = (MultiBondEnumerator) super.clone();
		cloned.mol = this.mol;
		// The clone walks the variants with its own copy of the cursor.
		cloned.multiBond = this.multiBond == null ? null : (MultiBond) this.multiBond.clone();
		// The weight array is shared with the original, and branchIndex is already copied by
		// Object.clone.
		cloned.randomPossibilities = this.randomPossibilities;
		return cloned;
	}
	
	
	protected int getBranchIndex() {
		return branchIndex;
	}
	protected int getBranchCount() {
		return multiBond.getBranchCount();
	}

	protected int getRandomBranchIndex() {
		return randomGenerator.generate(randomPossibilities);
	}

	protected int incrementAndGetBranchIndex() {
		return ++branchIndex;
	}

	protected boolean hasMoreElements0() {
		if (multiBond == null) return false;

		if (!random) {
			return multiBond.hasMoreElements();
		} else {
			return numOfEnums - numOfGeneratedEnumerates > 0;
		}
	}

	/**
	 * Returns null if there are no more elements.
	 */
	protected Molecule nextElement0(boolean randomMode) {
		if (hasMoreElements0()) {
			return generateOutMol(randomMode);
		}
		return null;
	}
	

	
	
	private Molecule generateOutMol(boolean randomMode) {
		Molecule outMol = mol.cloneMolecule();
		outMol.setValenceCheckEnabled(false);

		// Quotas are created on the first random call.
		if (randomMode && (numOfEnumsFromBranch == null)) {
			initNumOfEnumsFromBranch();
		}



		// array: {atomIdx A, atomIdx B, bond type}

		final int[] ptrArr = randomMode ?
				multiBond.branchElement(getIndexOfBranchToEnumerateFrom()) :
				(int[]) multiBond.nextElement();

		MolBond newBond = new MolBond(
				outMol.getAtom(ptrArr[0]),
				outMol.getAtom(ptrArr[1]));
		newBond.setType(ptrArr[2]);

		MolBond oldBond = outMol.getBond(multiBond.bondIndex);
		MolAtom atom1 = oldBond.getAtom1();
		MolAtom atom2 = oldBond.getAtom2();

		boolean a1137 = atom1.getAtno() == 137;
		boolean a2137 = atom2.getAtno() == 137;

		// For an end whose atomic number is not 137, its ligand order is saved before the swap so
		// it can be restored with the new partner in the old partner's place.
		MolAtom[] cloneLigands1 = !a1137 ? MolImportUtil.getLigandsInOrder(atom1) : null;
		MolAtom[] cloneLigands2 = !a2137 ? MolImportUtil.getLigandsInOrder(atom2) : null;

		    // remove old bond
			outMol.removeBond(oldBond);

			// add new bond
			outMol.add(newBond);

			if (a1137) {
				    MulticenterSgroup ms1 = outMol.findContainingMulticenterSgroup(atom1);
				    outMol.ungroupSgroup(ms1);
				    outMol.removeAtom(atom1);
		    } else {
			// change ATOM SEQUENCE on atom1 ligands
			ExpansionUtil.replace(cloneLigands1, atom2, newBond.getOtherAtom(atom1));
			MolImportUtil.setLigandOrders(atom1, cloneLigands1);

		    }

		    if (a2137) {
			    MulticenterSgroup ms2 = outMol.findContainingMulticenterSgroup(atom2);
			    outMol.ungroupSgroup(ms2);
			    outMol.removeAtom(atom2);
		    } else {
			// change ATOM SEQUENCE
			ExpansionUtil.replace(cloneLigands2, atom1, newBond.getOtherAtom(atom2));
			MolImportUtil.setLigandOrders(atom2, cloneLigands2);
		    }

		    if (getEnumCodeNeeded()) {
			    String str;
			    if (a1137) {
				    if (a2137) {
				        // Both ends have atomic number 137: old and new end indices, each
				        // EnumIndex plus 1, for example EnumIndex 2 and 4 and then 0 and 5 give
				        // "PV3-5:1-6".
				        str =
				            "PV" +
				            (oldBond.getAtom1().getQPropAsInt("EnumIndex") + 1) + "-" +
				            (oldBond.getAtom2().getQPropAsInt("EnumIndex") + 1) + ":" +
				            (newBond.getAtom1().getQPropAsInt("EnumIndex") + 1) + "-" +
				            (newBond.getAtom2().getQPropAsInt("EnumIndex") + 1);
				    } else {
				        // Only end 1 has atomic number 137, so only the old and new side-1 atoms
				        // are coded.
				        str = "PV" + (oldBond.getAtom1().getQPropAsInt("EnumIndex") + 1) + ":" +
				        	(newBond.getAtom1().getQPropAsInt("EnumIndex") + 1);
				    }
			    } else {
			        str = "PV" + (oldBond.getAtom2().getQPropAsInt("EnumIndex") + 1) + ":" +
			        (newBond.getAtom2().getQPropAsInt("EnumIndex") + 1);
			    }

			    addMarkushCodeToMolecule(outMol, str);
		    }
		    return outMol;

	}
		
	
	/**
	 * Candidate index lists and bond types for one bond, plus a three-level cursor in which the
	 * type index changes fastest, then the side-2 atom, then the side-1 atom.
	 */
	private static class MultiBond implements Enumeration, Cloneable {
		int bondIndex = -1;
		    int[] atomIndexes1 = null;
		    int[] atomIndexes2 = null;
		    int[] types = null;
		    private int index1 = 0;
		private int index2 = 0;
		private int td = 0; // type index
        /**
            * The MulticenterSgroups are allowed to be null. In such case their
            * corresponding atom1, atom2 will be enumerated
            */

		MultiBond(Molecule scf, MolAtom atom1, MulticenterSgroup ms1,
		            MolAtom atom2, MulticenterSgroup ms2, int bondIndex) {
			    MolAtom[] atoms1;
			    MolAtom[] atoms2;

                            if (ms1 == null) {
                                atoms1 = new MolAtom[]{atom1};
                            } else {
                                atoms1 = ms1.getAtomArray();
                            }
                            if (ms2 == null) {
                                atoms2 = new MolAtom[]{atom2};
                            } else {
                                atoms2 = ms2.getAtomArray();
                            }

                        this.atomIndexes1 = getAtomIndexes(scf, atoms1);
                        this.atomIndexes2 = getAtomIndexes(scf, atoms2);
		        MolBond mb = scf.getBond(bondIndex);
		        // The allowed types are looked up in ExpansionUtil.BOND_TYPES by the original
		        // bond's type.
		        this.types = ExpansionUtil.BOND_TYPES[mb.getType()];
		        this.bondIndex = bondIndex;
		    }

		private static int[] getAtomIndexes(Molecule mol, MolAtom[] atoms) {
			    int[] idxArr = new int[atoms.length];
			    for (int j = 0; j < atoms.length; j++) {
				    idxArr[j] = mol.indexOf(atoms[j]);
				}
			    return idxArr;
			}

		    public boolean hasMoreElements() {
			    return index1 < atomIndexes1.length;
			}

		    /**
		     * Returns the current triple and then advances the cursor. Example: with 2 side-1
		     * atoms, 3 side-2 atoms and 1 type, it returns 6 triples and then null.
		     */
		    public Object nextElement() {
			    if (index1 == atomIndexes1.length) {
				    return null;
				}
			    int[] tmp = new int[]{atomIndexes1[index1], atomIndexes2[index2], types[td]};
			    td++;
			    if (td == types.length) {
				    td = 0;
				    index2++;
				    if (index2 == atomIndexes2.length) {
					        index2 = 0;
					        index1++;
					    }
				}

			    return tmp;
			}
		
		/**
		 * Decodes b = i1 * (d2 * d3) + i2 * d3 + t, in the same order as nextElement. Example: d2
		 * = 3, d3 = 2, b = 9 give turnLength 6, i1 = 1, i2 = (9 - 6) / 2 = 1, t = 9 - 6 - 2 = 1.
		 */
		private int[] branchElement(final int branchIndex) {
			final int d2 = atomIndexes2.length;
			final int d3 = types.length;
			final int turnLength = d2 * d3;
			final int atomIndex1 = branchIndex / turnLength;
			final int mod1 = atomIndex1 * turnLength;
			final int atomIndex2 = (branchIndex - mod1) / d3;
			final int mod2 = d3 * atomIndex2;
			final int typeIndex = branchIndex - mod1 - mod2;

			return new int[] {
				atomIndexes1[atomIndex1],
				atomIndexes2[atomIndex2],
				types[typeIndex]
			};
		
		}
		
		/**
		 * Number of distinct triples; for example 2 * 3 * 1 = 6.
		 */
		private int getBranchCount() {
			return atomIndexes1.length * atomIndexes2.length * types.length;
		}

		/** The index arrays are never changed, so they are shared; the cursor is copied. */
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
		
	}


}
