/*
 * Expands one R-group node of an RgMolecule into its members, yielding one product per member.
 * init finds the first marked node whose R-group has a definition and records the member count.
 * Sequential mode steps rgroupMemberIndex from 0, while random mode picks members weighted by
 * per-member expansion counts through the MolEnumerator branch hooks. Each product is a clone with
 * an aromatized copy of the chosen member inserted at the node, optionally tagged with a code
 * naming node and member.
 */
package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Enumerates the members of an R-group at an R-group node of a Markush
 * structure.
 */
public class RgroupEnumerator extends MolEnumerator {
	private ExpansionCounter ec = new ExpansionCounter();

	/////////////////// Private Members. ////////////////////////////////////
	private RgMolecule mol = null;
	private int rgroupNode = -1;
	private int rgroupIndex = -1;
	private int rgroupMemberIndex = -1;
	private int rgroupMemberCount = -1;
	private ArrayList helperAtomList = new ArrayList();

	private boolean fromHomology = false;

	/////////////////// Class Members. //////////////////////////////////////
	public static final String REAGENT_RGROUP_LABEL = "reagent";

	/**
	 * Returns the first atom that is marked, has atom number 134 and whose R-group number has a
	 * definition; -1 for other molecule types or when no atom matches, which is how callers tell
	 * that no R-group node is left.
	 */
	private static int findRgroupNode(Molecule mol) {
		if (!(mol instanceof RgMolecule)) {
			return -1;
		}

		RgMolecule rgmol = (RgMolecule) mol;
		int atomCount = rgmol.getAtomCount();

		for (int i = 0; i < atomCount; i++) {
			MolAtom ma = rgmol.getAtom(i);
			if (!isMarkedAtom(ma)) {
				continue;
			}

			if (ma.getAtno() == 134
					&& rgmol.findRgroupIndex(ma.getRgroup()) != -1) {
				return i;
			}
		}

		return -1;
	}

	/////////////////// Constructors. ///////////////////////////////////////

	/**
	 * Constructs a RgroupEnumerator with no outer Molecule.
	 */
	public RgroupEnumerator() {
	}

	/**
	 * Constructs a RgroupEnumerator with an outer molecule to be enumerated
	 * from.
	 */
	public RgroupEnumerator(Molecule mol) {
		setMol(mol);
	}

	/////////////////// Public Instance Methods. ////////////////////////////
	/**
	 * Sets the a molecule to be enumerated from.
	 */
	public void setMol(Molecule mol) {
		// Any other molecule clears the enumerator, leaving rgroupNode at -1 so hasMoreElements0
		// reports false.
		if (mol instanceof RgMolecule) {
			this.mol = (RgMolecule) mol;
			init();
		} else {
			this.mol = null;
			rgroupNode = -1;
		}
	}

	public Object clone() {
		RgroupEnumerator re = (RgroupEnumerator) super.clone();
		re.mol = mol;
		re.rgroupNode = rgroupNode;
		re.rgroupIndex = rgroupIndex;
		re.rgroupMemberIndex = rgroupMemberIndex;
		re.rgroupMemberCount = rgroupMemberCount;
		re.numOfEnums = numOfEnums;
		return re;
	}

	private void init() {
		rgroupNode = findRgroupNode(mol);
		if (rgroupNode != -1) {
		    fromHomology = HomologyConstants.isHomologyRAtom(mol.getAtom(rgroupNode));
			rgroupIndex = mol.findRgroupIndex(mol.getAtom(rgroupNode)
					.getRgroup());
			rgroupMemberCount = mol.getRgroupMemberCount(rgroupIndex);
			rgroupMemberIndex = 0;
		}
	}

	protected boolean hasMoreElements0() {
		// Sequential enumeration ends after rgroupMemberCount products; in random mode it also
		// ends once numOfGeneratedEnumerates reaches numOfEnums.
		boolean result = rgroupNode != -1
				&& rgroupMemberIndex < rgroupMemberCount;
		if (random) {
			if ((numOfEnums - numOfGeneratedEnumerates) <= 0) {
				result = false;
			}
		}
		return result;
	}

	protected Molecule nextElement0(boolean random) {
		assert random == this.random;  
		if (hasMoreElements0()) {
			return generateOutMol(random);
		}
		return null;
	}

	private void dbgBranchSwitching(String msg) {
		System.out.print(
				"Switching branch on RG in " +  msg + ", ");
		System.out.print(Arrays.toString(numOfEnumsFromBranch));
		System.out.println(" branch index: " + rgroupMemberIndex + 
				" (" + numOfEnumsFromBranch.length + ")");
	}


	@Override
	protected int getBranchIndex() {
	    return rgroupMemberIndex;
    }

	@Override
	protected int getBranchCount() {
	    return rgroupMemberCount;
    }

	@Override
	protected int getRandomBranchIndex() {
		    return randomGenerator.generate(randomPossibilities);
    }

	@Override
	protected int incrementAndGetBranchIndex() {
	    return ++rgroupMemberIndex;
	}

	private Molecule generateOutMol(boolean random) throws IllegalArgumentException {
		RgMolecule outmol = (RgMolecule) mol.clone();
		outmol.setValenceCheckEnabled(false);

		// The new MDocument around the copy receives the sets of the source document so set-based
		// coloring carries over.
		if (isRgroupColoring()) {
			MDocument document = new MDocument(outmol);
			MDocument document2 = mol.getDocument();
			document.cloneSets(document2);
		}

		MolAtom rgroupNodeAtom = outmol.getAtom(rgroupNode); 
		
		final int rgroupMemberIndex;
		if (random) {
			// Weights are built once: member i gets its count from
			// countExpansionsInRgroupMemberNodesLarge, so counts 2, 5, 1 make the second member
			// drawn five times as often as the third; if counting fails every member gets weight
			// 1.
			if (randomPossibilities == null) {
				ec.setEnumerateHomology(isHomologyEnumerated());
				ec.setMolecule(mol);

				randomPossibilities = new double[rgroupMemberCount];
				try {
					BigInteger[] pfound = ec
							.countExpansionsInRgroupMemberNodesLarge(
									rgroupNode);
					for (int i = 0; i < rgroupMemberCount; i++) {
						randomPossibilities[i] = pfound[i].doubleValue();
					}
				} catch (ExpansionException e) {
					for (int i = 0; i < rgroupMemberCount; i++) {
						randomPossibilities[i] = 1;
					}
				}
			}

			if (numOfEnumsFromBranch == null) {
				initNumOfEnumsFromBranch();
			}

			rgroupMemberIndex = getIndexOfBranchToEnumerateFrom();
		} else {
			// The local shadows the field: the current index is used and the field moves on, so
			// the next call takes the following member.
			rgroupMemberIndex = this.rgroupMemberIndex++;	
		}


		Molecule rgroupMember = mol.getRgroupMember(rgroupIndex,
				rgroupMemberIndex);
		// The member definition is cloned so aromatizing and recoloring leave the definition kept
		// in mol untouched.
		Molecule copyOfRgroupMember = rgroupMember.cloneMolecule();
		copyOfRgroupMember.setValenceCheckEnabled(false);
		ExpansionUtil.aromatize(rgroupNodeAtom, copyOfRgroupMember);
		// Only nodes carrying an AMBIG_RING query property get the extra markushAromatize step.
		if (rgroupNodeAtom.getQProp("AMBIG_RING") != null) {
			ExpansionUtil.markushAromatize(rgroupNodeAtom, copyOfRgroupMember);
		}

		if (isRgroupColoring()) {
			// Every atom, bond and superatom of the inserted copy takes the node's set sequence.
			final int setSeq = rgroupNodeAtom.getSetSeq();
			for (int i = copyOfRgroupMember.getAtomCount() - 1; i >= 0; --i) {
				copyOfRgroupMember.getAtom(i).setSetSeq(setSeq);
			}
			for (int i = copyOfRgroupMember.getBondCount() - 1; i >= 0; --i) {
				copyOfRgroupMember.getBond(i).setSetSeq(setSeq);
			}
			for (int i = copyOfRgroupMember.getSgroupCount() - 1; i >= 0; --i) {
				final Sgroup sgroup = copyOfRgroupMember.getSgroup(i);
				if (sgroup instanceof SuperatomSgroup) {
					((SuperatomSgroup) sgroup).getSuperAtom().setSetSeq(setSeq);
				}
			}
		}

		ExpansionUtil.insertRgroupMember(outmol, rgroupNodeAtom,
				copyOfRgroupMember, true);
		
		if (getEnumCodeNeeded()) {
			String reagentId = null;
			boolean reagentFound = false;

			// The reagent id is the data of the first data sgroup whose field name equals
			// "reagent" ignoring case; otherwise it is the EnumIndex of the member's first atom
			// plus 1.
			int sgroupCount = rgroupMember.getSgroupCount();
			if (sgroupCount > 0) {
				for (int i = 0; i < sgroupCount; i++) {
					Sgroup sgroup = rgroupMember.getSgroup(i);
					// type 10: data sgroup
					if (sgroup.getType() == 10) {
						DataSgroup dsgroup = (DataSgroup) sgroup;
						if (dsgroup.getFieldName().equalsIgnoreCase(
								REAGENT_RGROUP_LABEL)) {
							reagentId = dsgroup.getData();
							reagentFound = true;
							break;
						}
					}
				}
			}
			if (!reagentFound) {
				reagentId = ""
						+ (rgroupMember.getAtom(0).getQPropAsInt("EnumIndex") + 1);
			}
			// For example, node R1 with EnumIndex 1 and reagent id 5 gives "R1(2):5".
			String rgroupEnumCode = "R"
					+ mol.getAtom(rgroupNode).getRgroup() + "("
					+ (mol.getAtom(rgroupNode).getQPropAsInt("EnumIndex") + 1)
					+ ")" + ":" + reagentId;
			// While the product still has an R-group node the code is added directly; once none is
			// left, fixRgroupDefs builds the returned molecule and the code is appended after any
			// "Markush code" read from the product beforehand, separated by ", ".
			if (findRgroupNode(outmol) != -1) {
				addMarkushCodeToMolecule(outmol, rgroupEnumCode);
				return outmol;
			}
			String oldEnumCode = outmol.getProperty("Markush code");
			Molecule newOutmol = ExpansionUtil.fixRgroupDefs(outmol);
			addMarkushCodeToMolecule(newOutmol, oldEnumCode == null ? rgroupEnumCode : oldEnumCode + ", " +rgroupEnumCode);
			return newOutmol;
		}
		// Without codes the same rule holds: the copy is returned while a node remains, otherwise
		// the result of fixRgroupDefs.
		if (findRgroupNode(outmol) != -1) {
			return outmol;
		}
		return ExpansionUtil.fixRgroupDefs(outmol);
	}
	

	@Override
	protected int getEnumeratorLabel() {
	    // The label of this enumerator is the index of its R-group definition.
	    return rgroupIndex;
	}
}
