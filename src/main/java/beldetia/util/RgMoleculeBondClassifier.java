package beldetia.util;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.StaticRgMoleculeUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Classifies ring membership of atoms and bonds across all R-group definitions through the graph
 * union. Results are cached per (attach, atom, parent) triple in ringMembershipRecords.
 */
public class RgMoleculeBondClassifier implements RingClassifier, RgMoleculeRingClassifier {

    private RgMolecule rgMol = null;
    private MoleculeGraph union = null;
    
    private BondClassifier unionClassifier = null;
    private BondClassifier bondClassifier = null;

    private StaticRgMoleculeUtil srgm = null;
    private int[][] ctab = null;
    
    private RingMembershipRecord[] ringMembershipRecords = null;

    @Override
    public void classify(MoleculeGraph mol) {
        if (!(mol instanceof Molecule)) {
            throw new IllegalArgumentException("RgMoleculeBondClassifier accepts only Molecule objects.");
        }
        if (mol instanceof RgMolecule) {
            this.rgMol = (RgMolecule) mol;
        } else {
            rgMol = new RgMolecule();
            rgMol.setRoot((Molecule) mol);
        }
        this.union = rgMol.getGraphUnion();
        this.ctab = null;
        ringMembershipRecords = new RingMembershipRecord[union.getAtomCount()];
        for (int i = 0; i < ringMembershipRecords.length; i++) {
            ringMembershipRecords[i] = new RingMembershipRecord();
        }
        this.bondClassifier = new BondClassifier();
        this.unionClassifier = new BondClassifier();
        unionClassifier.classify(union);
        this.srgm = new StaticRgMoleculeUtil(rgMol);
    }

    @Override
    public boolean isRingAtom(int atomIdx) {
        return getRingmembershipOfAtom(atomIdx) == RingMembership.IN_RING;
    }

    @Override
    public boolean isRingBond(int atomIdx, int parentIdx) {
        return getRingmembershipOfBond(atomIdx, parentIdx) == RingMembership.IN_RING;
    }

    /**
     * <p>Returns {@link RingMembership#IN_RING} if the atom, to be exact the first atom parameter
     * is in ring (even if it is also in nonring). {@link RingMembership#NOT_RING} if it is never in RING.
     * {@link RingMembership#AMBIGUOUS} if it is in RING via one parent and not in RING via another.</p>
     * <p>If it returns AMBIGUOUS you can call {@link #getRingmembershipOfAtom(int, int[])} as well to get better result.</p>
     * @param attachIndex neighbor of atomIdx. -1 means no neighbor. In this case it is ignored.
     * @param atomIdx if negative always returns {@link RingMembership#NOT_RING}
     * @param parentIndex another neighbor of atomIdx.
     *          -1 means no neighbor. In this case it is ignored.
     * @return the ring membership of the atom
     */
    private RingMembership getRingmembership(int attachIndex, int atomIdx, int parentIndex) {
        if (atomIdx < 0) {
            return RingMembership.NOT_RING;
        }
        RingMembership ring = ringMembershipRecords[atomIdx].getRingMembership(attachIndex, atomIdx, parentIndex);
        if (ring != null) {
            return ring;
        }
        MolAtom atom = union.getAtom(atomIdx);
        MoleculeGraph parent = atom.getParent();
        if (!(parent instanceof Molecule)) {
            return RingMembership.NOT_RING;
        }
        Molecule mol = (Molecule) parent;
        int bondCount = MolImportUtil.countBondsAndAttachments(atom);
        // Fewer than two bonds and attachments: not in ring, unless it is a single-bonded atom of atomic number 138
        if (bondCount < 2 && (bondCount != 1 || atom.getAtno() != MolAtom.ATTACH_POINT)) {  
            ringMembershipRecords[atomIdx].setRingMembership(attachIndex, atomIdx, parentIndex, RingMembership.NOT_RING);
            return RingMembership.NOT_RING;
        }
        if (areAllInRingInUnion(attachIndex, atomIdx, parentIndex)) {
            // If ring all atoms in union it is in ring
            ringMembershipRecords[atomIdx].setRingMembership(attachIndex, atomIdx, parentIndex, RingMembership.IN_RING);
            return RingMembership.IN_RING;
        }
        return getRingmembershipThroughParents(attachIndex, atomIdx, parentIndex, mol);
    }

    /**
     * Results are written into the atom's record, so later calls with the same triple hit the
     * cache.
     */
    private RingMembership getRingmembershipThroughParents(int attachIndex, int atomIdx, int parentIndex, Molecule parentMol) {
        // Collects the ring and non-ring walks of the parent R-atoms and merges them
        // into the record of this atom.
        MolAtom[] attachments = MolImportUtil.getAttachments(parentMol);
        
        // PARENT LEVEL
        if (parentMol.getAtomCount() == 1 && attachments.length == 0) {
            // the definition is a single atom without attachments
            int[] parentRAtoms =  getParentRAtoms(atomIdx);
            if (parentRAtoms.length == 0) {
                ringMembershipRecords[atomIdx].setRingMembership(attachIndex, atomIdx, parentIndex, RingMembership.NOT_RING);
                return RingMembership.NOT_RING;
            }
            for (int parIdx: parentRAtoms) {
                // A single-atom definition has no attachments, so every path through a parent
                // R-atom counts, with no neighbours fixed.
                getParentsParentWalksAndAddIt(new int[]{-1, atomIdx, -1},new int[]{-1, parIdx, -1}, new IntVector());
            }
            ringMembershipRecords[atomIdx].mergeParentWalks(attachIndex, atomIdx, parentIndex);
            return ringMembershipRecords[atomIdx].getRingMembership(attachIndex, atomIdx, parentIndex);
        } else {
            IntVector parents = new IntVector(getParentRAtoms(atomIdx));
            ArrayList<IntVector> currentWalkList =initWalkTillParents(parents);           
            for (int i = 0; i < parents.size(); i++) {
                int parIdx = parents.get(i);
                IntVector currentWalk = currentWalkList.get(i);
                MolAtom parAtom = union.getAtom(parIdx);
                MoleculeGraph par = parAtom.getParent();
                if (!(par instanceof Molecule)) {
                    continue;
                }                
                if (par.getAtomCount() == 1) {
                    // single-atom parent definition: continue with its own parents
                    addSingleDefinitionsParentsAndWalks(parents, currentWalkList, i);
                    continue;
                }

                Molecule molPar = (Molecule)par;

                for (int at1Num = 0; at1Num < attachments.length; at1Num++) {
                    // The inner loop bound at1Num must stay exclusive so each unordered pair of
                    // attachments is tested once. Ligand order numbers are one-based.
                    for (int at2Num = 0; at2Num < at1Num; at2Num++) // to avoid 'double checking' of the same walk, 
                                                                 //but at2Num has to be smaller
                        if (isAtomBetweenAttachments(attachments[at1Num], attachments[at2Num], attachIndex, atomIdx, parentIndex, parentMol)) {
                            int at1Index = getLigandIndexByOrder(parIdx, at1Num+1);
                            int at2Index = getLigandIndexByOrder(parIdx, at2Num+1);
                            MolAtom at2 = MolImportUtil.getLigandByOrder(parAtom,at2Num+1);
                            if (at1Index != -1 && at2Index != -1) {
                                getParentsParentWalksAndAddIt(new int[]{attachIndex, atomIdx, parentIndex}, new int[]{at1Index, parIdx, at2Index}, currentWalk);
                            }
                        }
                }
            }
        }

        // With no ring walks found through any parent, the triple is stored as not in a ring
        // before the merge.
        if (ringMembershipRecords[atomIdx].getRingParentWalks(attachIndex, atomIdx,parentIndex).size() == 0) {
            ringMembershipRecords[atomIdx].setRingMembership(attachIndex, atomIdx,parentIndex,RingMembership.NOT_RING);
        }
        ringMembershipRecords[atomIdx].mergeParentWalks(attachIndex, atomIdx, parentIndex);
        return ringMembershipRecords[atomIdx].getRingMembership(attachIndex, atomIdx,parentIndex);
    }

    /**
     * Makes sure the parent triple is resolved first, which may recurse, then copies both its ring
     * and its non-ring walks into the child triple, prefixed with currentWalk.
     */
    private void getParentsParentWalksAndAddIt(int[] walkMup, int[] walkDef1, IntVector currentWalk) {
        int mup1Idx = walkMup[0];
        int mup2Idx = walkMup[2];
        int muupIdx = walkMup[1];
        int def1Idx = walkDef1[0];
        int def2Idx = walkDef1[2];
        int defIdx = walkDef1[1];
        getRingmembership(def1Idx, defIdx, def2Idx);

        List<IntVector> parentWalks = ringMembershipRecords[defIdx].getRingParentWalks(def1Idx, defIdx, def2Idx);
        List<IntVector> nonRingParentWalks = ringMembershipRecords[defIdx].getNonRingParentWalks(def1Idx, defIdx, def2Idx);
        ringMembershipRecords[muupIdx].addParentWalks(mup1Idx, muupIdx, mup2Idx, parentWalks, currentWalk, true);
        ringMembershipRecords[muupIdx].addParentWalks(mup1Idx, muupIdx, mup2Idx, nonRingParentWalks, currentWalk, false);
    }

    private int getLigandIndexByOrder(int atomIdx, int order) {
        // The union connection table is built lazily on first use after each classify call.
        if (ctab == null) {
            this.ctab = union.getCtab();
        }
        int[] neighs = ctab[atomIdx];
        MolAtom atom = union.getAtom(atomIdx);
        for (int n: neighs) {
            if (atom.getLigandOrder(union.getAtom(n)) == order) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Appends the parents of a single-atom parent to the worklist so the caller's loop reaches
     * them. Every appended parent shares one walk extended by par, which keeps currentWalkList
     * aligned with parents index for index.
     */
    private void addSingleDefinitionsParentsAndWalks(IntVector parents, ArrayList<IntVector> currentWalkList, int i) {
        int par = parents.get(i);
        int[] del = getParentRAtoms(par);
        parents.addAll(new IntVector(del));
        IntVector newWalks = new IntVector();
        newWalks.addAll(currentWalkList.get(i));
        newWalks.add(par);
        for (int a : del) {
            currentWalkList.add(newWalks);
        }
    }

    private ArrayList<IntVector> initWalkTillParents(IntVector parents) {
        ArrayList<IntVector> currentWalkList = new ArrayList<IntVector>();
        for (int j = 0; j < parents.size(); j++) {
            currentWalkList.add(new IntVector());
        }
        return currentWalkList;
    }

    public int[] getParentRAtoms(int atomIdx) {
        if (atomIdx<0) {
            return new int[0];
        }
        IntVector ris = srgm.getParentIndexes(atomIdx);        
        return ris.toArray();
    }

    /**
     *
     * @param at1     real attachment atom
     * @param at2     real attachment atom
     * @param atomIdx  the atom which is checked
     * @param parMol the parent, from which the minimal definitions are created
     * @return true if atomIdx is between [at1..at2]
     */
    private boolean isAtomBetweenAttachments(MolAtom at1, MolAtom at2, int attachIndex, int atomIdx, int parentIndex, Molecule parMol) {
        MolAtom atom = union.getAtom(atomIdx);
        if (atom == at1 || atom == at2) {
            return true;
        }
        boolean ret = false;
        if (at1 != at2 && !at1.isBoundTo(at2)) {
            // temporarily connect the two attachment atoms and check whether the atom gets into a ring
            MolBond tmp  = new MolBond(at1,at2);
            parMol.add(tmp);
            ret = areAllInRingInDef(parMol,attachIndex, atomIdx, parentIndex);
            parMol.removeBond(tmp);
        }
        return ret;
    }


    private boolean areAllInRingInDef(Molecule mol, int attachIndex, int atomIdx, int parentIndex) {
        MolAtom atom = union.getAtom(atomIdx);
        bondClassifier.classify(mol);
        int molAtomIdx = mol.indexOf(atom);
        if (!bondClassifier.isRingAtom(molAtomIdx)) {
            return false;
        }
        // Whether the bonds to the given neighbors are in ring.
        for (int i: new int[]{attachIndex, parentIndex}) {
            if (i < 0) {
                continue;
            }
            MolAtom nei = union.getAtom(i);
            int molNeiIdx = mol.indexOf(nei);
            if (!bondClassifier.isRingBond(molAtomIdx, molNeiIdx)) {
                return false;                
            }
        }
        return true;

    }

    /**
     * An index of -1 means that neighbour is not constrained. With fewer than four bonds, two ring
     * bonds are treated as sharing a ring. Atoms with more bonds need an SSSR ring that contains
     * all three atoms.
     */
    private boolean areAllInRingInUnion(int attachIndex, int atomIdx, int parentIndex) {
        if (attachIndex == -1 && parentIndex == -1) {
            return unionClassifier.isRingAtom(atomIdx);
        }
        
        if (attachIndex == -1) {
            return unionClassifier.isRingBond(atomIdx, parentIndex);
        }
        if (parentIndex == -1) {
            return unionClassifier.isRingBond(atomIdx, attachIndex);
        }
        
        if (union.getAtom(atomIdx).getBondCount()<4) {
            return unionClassifier.isRingBond(atomIdx, parentIndex) && unionClassifier.isRingBond(atomIdx, attachIndex);
        }        
        if (!unionClassifier.isRingBond(atomIdx, parentIndex) || !unionClassifier.isRingBond(atomIdx, attachIndex)) {
            return false;
        }            
        // Atom and both of its neighbors are in ring
        // But is there any ring which contains all of them?
        MolAtom atom = union.getAtom(atomIdx);
        MoleculeGraph parent = atom.getParent();
        if (parent == null) {
            return false;
        }
        int parIdx = parent.indexOf(atom);
        int pindex = parent.indexOf(union.getAtom(attachIndex));
        int sindex = parent.indexOf(union.getAtom(parentIndex));
        int[][] rings =parent.getSSSR();
        for (int[] ring : rings) {
            if (ArrayTools.contains(ring, pindex) && ArrayTools.contains(ring, parIdx) && ArrayTools.contains(ring, sindex)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RingMembership getRingmembershipOfAtom(int atomIdx ) {        
        return getRingmembership(-1, atomIdx, -1);
    }

    @Override
    public RingMembership getRingmembershipOfAtom(int atomIdx, int[] path) {        
        RingMembership ret = getRingmembershipOfAtom(atomIdx);
        if (ret != RingMembership.AMBIGUOUS) {
            return ret;
        }
        int[] recorded = removeRepeatedIndexes(path);
        return ringMembershipRecords[atomIdx].getRingMembership(-1, atomIdx, -1, recorded);
    }

    @Override
    public RingMembership getRingmembershipOfBond(int atomIdx, int bondIdx) {
        MolAtom atom = rgMol.getAtom(atomIdx);
        MolAtom bat = rgMol.getAtom(bondIdx);
        if (atom.getBondTo(bat) == null) {
            return null;
        }
        // The bond is keyed with the smaller index as the atom and the larger as its attach
        // neighbour, so both argument orders share one cache entry. It returns null when the atoms
        // are not bonded.
        return getRingmembership(atomIdx<bondIdx?bondIdx:atomIdx,  atomIdx<bondIdx?atomIdx:bondIdx, -1);
    }

    @Override
    public RingMembership getRingmembershipOfBond(int atomIdx, int bondIdx, int[] path) {
        RingMembership ret = getRingmembershipOfBond(atomIdx, bondIdx);
        if (ret != RingMembership.AMBIGUOUS) {
            return ret;
        }    
        int smaller = atomIdx < bondIdx ? atomIdx : bondIdx;
        int bigger = atomIdx < bondIdx ? bondIdx : atomIdx;
        int[] recorded = removeRepeatedIndexes(path);
        // The path end is rewritten to the smaller index so it matches the key orientation used
        // for bonds.
        if (recorded.length >0 && recorded[recorded.length-1] == bigger) {
            recorded[recorded.length-1] = smaller;
        }
        return ringMembershipRecords[smaller].getRingMembership(bigger, smaller, -1, recorded);
    }

    /**
     * Collapses consecutive duplicates only. Example: {1, 1, 2, 1} becomes {1, 2, 1}. Paths
     * shorter than two are returned unchanged.
     */
    private int[] removeRepeatedIndexes(int[] path) {
        if (path.length < 2) {
            return path;
        }
        IntVector recorded = new IntVector(path);
        for (int i = recorded.size() - 1; i >= 1; i--) {
            int num = recorded.get(i);
            if (num == recorded.get(i - 1)) {
                recorded.remove(i);
            }
        }
        return recorded.toArray();
    }
        
}
