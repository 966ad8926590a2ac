package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.core.calculations.BondClassifier;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntIntQuickSort;
import java.util.Arrays;

class StructureSearch extends Search {

    private int initMode = 1;
    protected int matomLength = -1;
    boolean hasQueryProperty = false;

    private boolean queryPropertiesInitialized = false;
    private boolean chiralityInitialized = false;

    MolAtom[] atoms;
    int atomsLength = -1;

    /**
     * <p>
     * Maps an atom index to unsorted atom the used {@link beldetia.struc.Molecule} object. The Molecule object used can be
     * target molecule or query molecule is this Search object refers to the query.
     * </p> <p>
     * Atoms can be enumerated multiple times or only a subset can be obtained from the used Molecule instance. E.g.:
     * atomsLength == 6 and atoms[]== [2,5,1,1,1,0]
     * </p>
     */
    int[] atomIdxInAtomsArray;
    /**
     * Maps a matom index to an atom insex in the atoms[] array. (atom index in the Molecule used). Atom indexes in the
     * range of <0..atomsLength) to their corresponding matom values. <br> If different atoms in the molecule are defined by
     * the same atom in matoms, only one of them is searched during the subsearch process. (Subsearches will find a match
     * for atom defined twice only in case it has one).
     */
    protected int[] idxAtomInMatomArray;
    int[] abonds;
    int[] bondidx;
    int[] btyp;
    int btypLength = -1;
    int[] bFrom;
    int[] bto;
    private int btoLength = -1;
    int[] connection;
    protected int connectionLength = -1;
    int[] explConnection;
    protected int explConnectionLength = -1;
    int[] valence;
    int valenceLength = -1;
    int hydrogenLength = -1;

    private int implHLength = -1;
    int[] aromatic;
    private int aromaticLength = -1;
    int[] ringCount;
    private int ringCountLength = -1;
    int[] smallestRingSize;
    private int smallestRingSizeLength = -1;
    protected int[] substCount;
    protected int substCountLength = -1;
    int[] ringBondCount;
    private int ringBondCountLength = -1;
    protected boolean hasUnSaturatedFlag = false;

    /**
     * stereo[i] has stereochemistry information for matom[i]. Basic stereo information.
     */
    int[] atomStereo;
    private boolean hasAtomStereo;
    private int[] stereoGroupType;
    private int[] stereoGroupNumber;
    private int[] prevIndexInStereoGroup;

    /**
     * parity[i] has stereochemistry information for matom[i]. Complete stereo information.
     */
    int[] parity;
    private int parityLength = -1;

    /**
     * StructureSearch object link to the sub-query structure the original super-structure search cam be broken into.
     */
    protected StructureSearch sub;
    /**
     * True if this object describes the query.
     */
    protected boolean _IAmTheQuery = false;
    /**
     * <p>list of nodes handled in a frozen sate at the previous recursion level</p> <p>Structure:
     * [recurrionQueryAtomIdx,frozenQueryBondType,recurrionTargetAtomIdx,claimed_bond_idx] <br> E.g.: [18,5, 28, 9] 18=atom
     * index of recuurent Query atom 5= freezed query bond type 28= matched targe (case of previous level) atom index 9= idx
     * of the claimed bons (case of previous level) <br> sub.ctiRecordsLength &lt;= this.sub.rLength*4 can store ctiRecords
     * </p> <p> During the molecule reduction ctiRecords is created. It is used to initialize the bond stereo stereoquest
     * list.</p>
     */
    protected int ctiRecordsLength = 0;
    /**
     * see: ctiRecordsLength
     */
    protected int[] ctiRecords = null;
    /**
     * This table helps to seek for the ctiRecords entries to be checked at Super search.
     * <ul>
     * <li>Size should be same as ctiRecords[]</li>
     * <li>Entries in the natural order: [0..ctiRecordsLength)</li>
     * <li>Table is sorted parallelly with dBSRecord[]</li>
     * </ul>
     * This functionality is required when claiming doublebonds.
     */
    protected int[] dBSWaitsFor = null;
    /**
     * This table helps to seek for the ctiRecords entries to be checked at Super search.
     * <ul>
     * <li>Size should be same as ctiRecords[]</li>
     * <li>Table is sorted parallelly with dBSWaitsFor[]</li>
     * </ul>
     * This functionality is required when claiming doublebonds.
     */
    protected int[] dBSRecord = null;
    private boolean isSymmetrical[] = null;
    protected Molecule molecule;
    protected boolean optIsExactQueryAtomMatching = false;

    /**
     * Stores the constraints for atoms. atomTrees[i] == null if there is no constraint for match atom i.
     */
    public SimpleNode[] smartsAtomTrees = null;

    InitializationIndicator targetInit = new InitializationIndicator();

    int[] bondTopology = null;
    public SimpleNode[] smartsBondTrees = null;

    private int[] componentLevelGrouping = null;

    private int componentLevelGroupingLength = -1;


    /**
     * Indexes of the chiral query atoms, ordered parallelly with chiralAtomWaitsFor.
     */
    private int[] chiralAtoms;
    /**
     * Contains the highest index an atoms neighbour so the chiral atom should have been claimed at that time.
     * Array elements are ordered.
     */
    private int[] chiralAtomWaitsFor;
    private int chiralAtomsLenght;

    private boolean hasLP;

    private boolean hasSpecificAtomStereo = false;

    protected boolean hasAmbigArom = false;


    protected void initDBStereo(boolean isDaylightFormat) {
        int[] grinv = null;

        for (int bondIdx = 0; bondIdx < btoLength; bondIdx++) {
            // Only bonds of type 2 carry cis/trans information; every other bond type is skipped
            // before the molecule lookup.
            if (btyp[bondIdx] != 2) {
                continue;
            }
            int atom1 = bFrom[bondIdx];
            int atom2 = bto[bondIdx];
            int origAtom1 = atomIdxInAtomsArray[atom1];
            int origAtom2 = atomIdxInAtomsArray[atom2];
            // bFrom/bto hold indexes in the search's own atom order, so the bond is looked up
            // again in the Molecule through the original atom indexes.
            int origBondIdx = molecule.getBondTable().getBondIndex(origAtom1, origAtom2);
            MolBond bond = molecule.getBond(origBondIdx);
            if (!isCTCheckNeeded(bond, isDaylightFormat)) {
                continue;
            }
            storeCTIForBond(bondIdx, bond, atom1, atom2);
            // Only stereo model 1 needs the symmetry marking; the CTI record above is stored
            // regardless of the model.
            if (searchOptions.getStereoModel() != 1) {
                continue;
            }
            // Graph invariants are computed once per call and only when the stereo model is 1 and
            // a checked double bond exists; the array is indexed by original molecule atom index.
            if (grinv == null) {
                grinv = new int[molecule.getAtomCount()];
                molecule.getGrinv(grinv, 3);
            }
            // Either end of the double bond with two equivalent neighbours makes the cis/trans
            // check meaningless for that bond; both calls pass origAtom1 on purpose, since the
            // implicit/explicit H check in isSymm reads atoms[origAtom1].
            if (isSymm(atom1, atom2, grinv, origAtom1) || isSymm(atom2, atom1, grinv, origAtom1)) {
                // isSymmetrical is allocated only when the first symmetrical double bond is found,
                // so it stays null for molecules without one and is sized by btypLength to be
                // indexed by bond index.
                isSymmetrical = ArrayTools.initArray(isSymmetrical, btypLength);
                isSymmetrical[bondIdx] = true;
            }
        }
    }

    //looks for symmetry related neighbour atoms on both ends of a double bond
    //if atom2 is symmetrical on atom1 then the two side of the double bond are equivalent 
    private boolean isSymm(int atom1, int atom2, int[] grinv, int origAtom1) {
        int nBonds = abonds[atom1];
        // Only an end atom with two or three bonds can have one or two neighbours besides the
        // other double bond atom; any other count is never treated as symmetrical.
        if (nBonds >= 4 || nBonds <= 1) {
            return false;
        }

        // At most two neighbours remain after excluding atom2, because nBonds is at most 3 here.
        int[] n = new int[2];
        int nc = 0;

        for (int i = 0; i < nBonds; i++) {
            int n1 = bto[bondidx[atom1] + i];
            if (n1 != atom2) {
                n[nc++] = n1;
            }
        }

        for (int i = 0; i < nc; i++) {
            n[i] = atomIdxInAtomsArray[n[i]];
        }

        if (nc == 2) {
            // A neighbour with no original atom (-1) gets class -1, so two such neighbours compare
            // equal, and one such neighbour never equals a real invariant class.
            int g0 = n[0] == -1 ? -1 : grinv[n[0]];
            int g1 = n[1] == -1 ? -1 : grinv[n[1]];

            return g0 == g1;
        } else {
            // With a single other neighbour, the side counts as symmetrical only when that
            // neighbour has no original atom and the end atom carries exactly one hydrogen in
            // total (implicit plus explicit).
            int g0 = n[0] == -1 ? -1 : grinv[n[0]];
            if (g0 == -1) {
                MolAtom a = atoms[origAtom1];
                return a.getImplicitHcount() + a.getExplicitHcount() == 1;
            }
            return false;
        }
    }

    /**
     * Initialize dBSWaitsFor nad dBSRecord arrays.
     */
    protected void initDBSWaitsFor() {
        dBSWaitsFor = ArrayTools.initArray(dBSWaitsFor, ctiRecordsLength);
        //List should have same size, but those members has to be manged in a parallel way.
        dBSRecord = ArrayTools.initArray(dBSRecord, ctiRecordsLength);
        //prepare list to be sorted. Needed to seek for claims quickly;
        for (int i = 0; i < ctiRecordsLength; i++) {
            dBSRecord[i] = i;
            //Checks the geometry when:
            int max = ctiRecords[(i * 4) + 1]; //master bond was searched recently
            max = Math.max(max, ctiRecords[(i * 4) + 2]); //current neighbor was searched recently
            //all bonds on the same side of the double bond was searched recently
            int bi = ctiRecords[(i * 4) + 0];
            int a1 = bFrom[bi];
            max = Math.max(max, a1);
            int a2 = bto[bi];
            max = Math.max(max, a2);

            dBSWaitsFor[i] = max;
        }
        //sort waits parallelly wit the records                
        IntIntQuickSort sorter = new IntIntQuickSort(1, dBSWaitsFor, dBSRecord);
        // qsort takes an inclusive upper bound; with ctiRecordsLength 0 it gets (0,-1), an empty
        // range.
        sorter.qsort(0, ctiRecordsLength - 1);
        if (searchOptions.verbose) {
            System.err.println("DBSWaitsFor:" + Arrays.toString(dBSWaitsFor));
            System.err.println("DBSRecord  :" + Arrays.toString(dBSRecord));
        }
    }

    /**
     * Initializes the parity[] and atomStereo[] arrays.
     */
    private void initChirality() {
        int ac = atomsLength;
        atomStereo = ArrayTools.initArray(atomStereo, matomLength);
        parity = ArrayTools.initArray(parity, matomLength);
        parityLength = matomLength;
        hasAtomStereo = false;
        hasSpecificAtomStereo = false;
        stereoGroupType = null;
        stereoGroupNumber = null;

        int[] atomsStereoGroupType = null;
        int[] atomsStereoGroupNumber = null;

        atomsStereoGroupType = ArrayTools.initArrayAndFill(atomsStereoGroupType, atomsLength, -1);
        atomsStereoGroupNumber = ArrayTools.initArrayAndFill(atomsStereoGroupNumber, atomsLength, -1);

        prevIndexInStereoGroup = null;
        int k = 0;
        for (int i = 0; i < ac; i++) {
            // An atom that repeats an earlier one has -1 here and gets no matom slot, so k
            // advances only for distinct atoms and stays the matom index.
            if (idxAtomInMatomArray[i] == -1) {
                continue; // already enumerated
            }
            parity[k] = getTetrahedralParity(i);
            // This must run after parity[k] is set, because it reads that parity and may replace
            // it with 2.
            correctSingleAtomEnh(k, i, atomsStereoGroupType, atomsStereoGroupNumber);
            atomStereo[k] = SearchUtil.getAtomStereo(atoms[i], parity[k]);

            if (atomStereo[k] != 0) {
                if (!hasAtomStereo) {
                    hasAtomStereo = true;
                    initEnhStereoArrays();
                }
                // Parity bit 4 marks a non-specific value; any stereo atom without it makes the
                // molecule count as having specific atom stereo.
                if ((parity[k] & 4) == 0) {
                    hasSpecificAtomStereo = true;
                }
                MolAtom ma = molecule.getAtom(i);
                int sgt = ma.getStereoGroupType();
                int sgtn = -1;
                if (2 == sgt || 3 == sgt) {
                    sgtn = ma.getStereoGroupNumber();
                }

                boolean enantiomerAndNoEnh = sgtn == -1 && searchOptions.getStereoSearchType() == 4;
                // Atoms with no stereo group, and atoms in stereo search type 4 that have no group
                // number, are grouped as follows: in a relative-stereo context, or for the type 4
                // case, they join one shared group of type 3 with number -2; otherwise they become
                // type 1.
                if (0 == sgt || enantiomerAndNoEnh) {
                    if (!molecule.isAbsStereo() && !searchOptions.isTargetAbsoluteStereo() || enantiomerAndNoEnh) {
                        sgt = 3;
                        sgtn = -2;
                    } else {
                        sgt = 1;
                    }
                }
                stereoGroupType[k] = sgt;
                stereoGroupNumber[k] = sgtn;

            }
            k++;
        }
        // Matom slots past the real atom count stay free of stereo data; parityLength equals
        // matomLength, so this range is empty whenever matomLength is no larger than atomsLength.
        for (int i = ac; i < parityLength; i++) {
            atomStereo[i] = 0;
            parity[i] = 0;
        }
        if (_IAmTheQuery) {
            // A query with no stereo atoms still gets the stereo arrays when the target side needs
            // chirality, so the later chiral checks can index them.
            if (targetInit.isChiralityNeeded && !hasAtomStereo) {
                hasAtomStereo = true;
                initEnhStereoArrays();
            }
            if (hasAtomStereo) {
                chiralAtoms = new int[matomLength];
                chiralAtomWaitsFor = new int[matomLength];
                chiralAtomsLenght = 0;
                for (int j = 0; j < matomLength; j++) {
                    if (atomStereo[j] == 0) {
                        continue;
                    }
                    // A chiral query atom can be checked only once it and all its neighbours are
                    // matched, so its wait value is the highest index among them.
                    int max = j;
                    for (int l = 0; l < abonds[j]; l++) {
                        int neigh = bto[bondidx[j] + l];
                        if (neigh > max) {
                            max = neigh;
                        }
                    }
                    //Insert j atom before bondAtom 
                    int insertionPoint = ArrayTools.binarySearch(chiralAtomWaitsFor, max, 0, chiralAtomsLenght - 1);
                    if (insertionPoint < 0) {
                        insertionPoint = -1 - insertionPoint;
                    }
                    System.arraycopy(chiralAtoms, insertionPoint, chiralAtoms, insertionPoint + 1, chiralAtomsLenght - insertionPoint);
                    System.arraycopy(chiralAtomWaitsFor, insertionPoint, chiralAtomWaitsFor, insertionPoint + 1, chiralAtomsLenght - insertionPoint);
                    chiralAtoms[insertionPoint] = j;
                    chiralAtomWaitsFor[insertionPoint] = max;
                    chiralAtomsLenght++;
                }
                if (searchOptions.verbose) {
                    System.err.println("chiralAtomsLength = " + chiralAtomsLenght);
                    System.err.println("chiralAtoms:" + Arrays.toString(chiralAtoms));
                    System.err.println("chiralAtomWaitsFor:" + Arrays.toString(chiralAtomWaitsFor));
                }
                if (hasAtomStereo) {
                    // Each atom of stereo group type 2 or 3 is linked to the first chiral atom in
                    // wait order with the same group type and number. The first atom of a group
                    // finds itself and keeps -1. The scan always stops, because chAtom itself is
                    // in the list.
                    for (int i = 1; i < chiralAtomsLenght; i++) {
                        int chAtom = chiralAtoms[i];
                        int stGT = stereoGroupType[chAtom];
                        if (stGT == 0 || stGT == 1) {
                            continue;
                        }
                        int otherChIdx = 0;
                        int otherChAtom = chiralAtoms[otherChIdx];

                        while (stereoGroupType[otherChAtom] != stereoGroupType[chAtom]
                                || stereoGroupNumber[otherChAtom] != stereoGroupNumber[chAtom]) {
                            otherChIdx++;
                            otherChAtom = chiralAtoms[otherChIdx];
                        }
                        if (otherChAtom != chAtom) {
                            prevIndexInStereoGroup[chAtom] = otherChAtom;
                        }
                    }
                    for (int j = 0; j < matomLength; j++) {
                    }
                }
            }
        }
        if (searchOptions.verbose) {
            System.err.println("parity:" + Arrays.toString(parity) + " isQuery:" + _IAmTheQuery);
        }
        chiralityInitialized = true;
    }

    private void correctSingleAtomEnh(int matomInd, int atInd, int[] atomsStereoGroupType, int[] atomsStereoGroupNumber) {
        if (!isEnhancedCorrectionNeeded(matomInd, atInd)) {
            return;
        }
        // The group arrays are filled from the molecule only on first use; entry 0 still at -1
        // shows that no atom has been loaded yet.
        if (atomsStereoGroupType[0] == -1) {
            for (int i = 0; i < atomsLength; i++) {
                MolAtom atom = molecule.getAtom(i);
                atomsStereoGroupNumber[i] = atom.getStereoGroupNumber();
                atomsStereoGroupType[i] = atom.getStereoGroupType();
            }
        }
        if (atomsStereoGroupType[atInd] == 0) {
            return;
        }
        // An atom that is the only member of its enhanced stereo group is given parity 2; an atom
        // that shares its group, or has group type 0, keeps its parity.
        for (int i = 0; i < atomsLength; i++) {
            if (i != atInd &&
                    atomsStereoGroupNumber[i] == atomsStereoGroupNumber[atInd] &&
                    atomsStereoGroupType[i] == atomsStereoGroupType[atInd]) {
                return;
            }
        }
        parity[matomInd] = 2;
    }

    private boolean isEnhancedCorrectionNeeded(int matomInd, int atInd) {
        int atomParity = parity[matomInd];
        // Stereo model 2 corrects only parity 3; other models correct any parity other than 1 or 2
        // when the molecule reports parity type 1.
        if (searchOptions.getStereoModel() == 2) {
            return atomParity == 3;
        }
        return atomParity != 1 &&
                atomParity != 2 &&
                molecule.getParityType(atInd) == 1;
    }


    private void initEnhStereoArrays() {
        stereoGroupType = ArrayTools.initArrayAndFill(stereoGroupType, matomLength, 0);
        stereoGroupNumber = ArrayTools.initArrayAndFill(stereoGroupNumber, matomLength, -1);
        prevIndexInStereoGroup = ArrayTools.initArrayAndFill(prevIndexInStereoGroup, matomLength, -1);
    }


    private final int getTetrahedralParity(int i) {
        // Parity type 2 yields 0, so such atoms carry no tetrahedral stereo.
        if (molecule.getParityType(i) == 2) {
            return 0;
        }
        return searchOptions.getStereoModel() == 2 ?
                molecule.getParity(i) : molecule.getLocalParity(i);

    }

    private void initAromatic() {
        aromaticLength = -1;
        hasAmbigArom = false;
        if (this._IAmTheQuery || this.optIsExactQueryAtomMatching) {
            int j = 0;
            for (int i = 0; i < atomsLength; i++) {
                MolAtom atom = atoms[i];
                if (idxAtomInMatomArray[i] == -1) {
                    continue; // already enumerated
                }
                int value = getQueryAromaticity(atom, j);
                if (value != 0) {
                    // aromatic[] is created and filled with 0 only when the first atom with a
                    // non-zero value is found; aromaticLength -1 tells later code that no
                    // aromaticity constraint exists.
                    if (aromaticLength < matomLength) {
                        aromatic = ArrayTools.initArrayAndFill(aromatic, matomLength, 0);
                        aromaticLength = matomLength;
                    }
                    targetInit.isAromaticityNeeded = true;
                    // Value 3 is stored as 0, so it puts no constraint on the atom even though it
                    // sets the flag.
                    aromatic[j] = (value == 3) ? 0 : value;
                }
                j++;
            }
        } else {
            if (!isAromaticityNeededInTarget()) {
                return;
            }
            aromatic = ArrayTools.initArray(aromatic, matomLength);
            aromaticLength = matomLength;
            int j = 0;
            for (int i = 0; i < atomsLength; i++) {
                if (idxAtomInMatomArray[i] == -1) {
                    continue; // already enumerated
                }
                aromatic[j] = getTargetAromaticity(j);
                j++;
            }
            // In init mode 2, matom slots beyond the real atoms are marked aliphatic (2).
            if (initMode == 2) {
                for (int i = atomsLength; i < matomLength; i++) {
                    aromatic[i] = 2;
                }
            }
        }
    }

    /**
     * Returns true if the target aromaticity should be calculated. This is neccessary if aromatic[] is not empty.
     */
    protected boolean isAromaticityNeededInTarget() {
        // The target computes aromaticity when its query counterpart has an aromatic[] array or
        // the flag was set during query init, so the query side has to be initialized first.
        return sub.aromaticLength >= 0 || targetInit.isAromaticityNeeded;
    }


    private int getQueryAromaticity(MolAtom atom, int atomIdx) {
        int v = atom.getQueryAromaticity();
        if (v == 3) {
            v = 0;
        }
        //if exact matching: the query aromaticity is kept both shifted and in the low bits

        int vq = v;
        // With exact matching, the query value sits shifted left by 5 bits while the low bits keep
        // the query value, or, when the query value is unspecified, the target's own aromatic (1)
        // value. For example, a query value of 1 gives (1<<5)|1 = 33.
        if (optIsExactQueryAtomMatching) {
            v = v << 5;
            v |= vq;
        }
        if ((vq == 1) || (vq == 2)) {        // query: specified aromaticity  
            return v;
        }
        // target: calculate aromaticity          
        int ta = getTargetAromaticity(atomIdx);
        // Target values 2 and 3 are merged into the unspecified low bits, so only a target value
        // of 1 is added.
        if ((ta == 2) || (ta == 3)) {
            ta = 0; // unspecified
        }
        v |= ta;
        return v;
    }

    /**
     * Returns the atom aromaticity: 1 = aromatic (has an aromatic bond), 2 = aliphatic.
     */
    protected int getTargetAromaticity(int atomIdx) {
        int bi = bondidx[atomIdx];

        //search for aro bond
        for (int i = 0; i < abonds[atomIdx]; i++) {
            if (btyp[bi + i] == 4) {
                return 1; // aromatic
            }
        }
        return 2; // aliphatic
    }


    private void initQueryProperties() throws SearchException {
        // All lengths are reset to -1 first, because each array is reused across calls and a
        // length of -1 means that no atom of this structure carries that property.
        connectionLength = -1;
        valenceLength = -1;
        hydrogenLength = -1;
        ringCountLength = -1;
        smallestRingSizeLength = -1;
        implHLength = -1;
        explConnectionLength = -1;
        substCountLength = -1;
        ringBondCountLength = -1;
        hasUnSaturatedFlag = false;
        if (this._IAmTheQuery || this.optIsExactQueryAtomMatching) {
            hasQueryProperty = false;
            int j = 0;
            for (int i = 0; i < atomsLength; i++) {
                MolAtom atom = atoms[i];
                if (idxAtomInMatomArray[i] == -1) {
                    continue; // already enumerated
                }

                if (smartsAtomTrees != null && smartsAtomTrees[i] != null) {
                    hasQueryProperty = true;
                }

                if (isNonInitH(atom.getAtno(), i)) {
                    continue;
                }

                int value = atom.getQPropAsInt("X");
                if (value != -1) {
                    // Each property array is created on first use, filled with -1 (no constraint),
                    // and sized by matomLength.
                    if (connectionLength < matomLength) {
                        connection = ArrayTools.initArrayAndFill(connection, matomLength, -1);
                        connectionLength = matomLength;
                    }
                    targetInit.isConnectionNeeded = true;
                    hasQueryProperty = true;
                    connection[j] = value;
                }

                value = atom.getValenceProp();

                if (value != -1 && searchOptions.isValenceMatching()) {
                    if (valenceLength < matomLength) {
                        valence = ArrayTools.initArrayAndFill(valence, matomLength, -1);
                        valenceLength = matomLength;
                    }
                    targetInit.isValenceNeeded = true;
                    hasQueryProperty = true;
                    valence[j] = value;
                }

                initH_hProp(j, atom);

                value = atom.getQPropAsInt("D");
                if (value != -1) {
                    if (explConnectionLength < matomLength) {
                        explConnection = ArrayTools.initArrayAndFill(explConnection, matomLength, -1);
                        explConnectionLength = matomLength;
                    }
                    hasQueryProperty = true;
                    explConnection[j] = value;
                }

                value = atom.getQPropAsInt("R");
                if (value != -1) {
                    if (ringCountLength < matomLength) {
                        ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
                        ringCountLength = matomLength;
                    }
                    hasQueryProperty = true;
                    // Ring count values 256 and 0 ask only about ring membership, so the cheaper
                    // membership data is requested from the target instead of ring counts.
                    if (value != 256 && value != 0) {
                        targetInit.isRingCountNeeded = true;
                    } else {
                        targetInit.isRingMembershipNeeded = true;
                    }
                    ringCount[j] = value;
                }

                value = atom.getQPropAsInt("r");
                if (value != -1) {
                    // An "r" value of 256 is stored in ringCount, not in smallestRingSize, so it
                    // behaves like a ring membership request.
                    if (value == 256) {
                        targetInit.isRingMembershipNeeded = true;
                        if (ringCountLength < matomLength) {
                            ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
                            ringCountLength = matomLength;
                        }
                        hasQueryProperty = true;
                        ringCount[j] = value;
                    } else {
                        if (smallestRingSizeLength < matomLength) {
                            smallestRingSize = ArrayTools.initArrayAndFill(smallestRingSize, matomLength, -1);
                            smallestRingSizeLength = matomLength;
                        }
                        targetInit.isRingSizeNeeded = true;
                        hasQueryProperty = true;
                        smallestRingSize[j] = value;
                    }
                }

                value = atom.getQPropAsInt("c");
                if (value != -1) {
                    if (componentLevelGroupingLength < matomLength) {
                        componentLevelGrouping = ArrayTools.initArrayAndFill(componentLevelGrouping, matomLength, -1);
                        componentLevelGroupingLength = matomLength;
                    }
                    hasQueryProperty = true;
                    targetInit.isComponentNumberNeeded = true;
                    componentLevelGrouping[j] = value;
                }

                value = atom.getQPropAsInt("s");
                if (value != -1) {
                    if (substCountLength < matomLength) {
                        substCount = ArrayTools.initArrayAndFill(substCount, matomLength, -1);
                        substCountLength = matomLength;
                    }
                    hasQueryProperty = true;
                    // Substituent counts above 6 are capped at 6. A value of -2 is replaced by an
                    // encoded value of the form 1000000 + 1000*substituents + substituents that
                    // can match H, which cannot be confused with a plain count. For example, 3
                    // substituents with 1 possible H give 1003001.
                    if (value > 6) {
                        value = 6;
                    } else if (value == -2) {
                        int qSubst = 0;
                        int qCanBeH = 0;
                        for (int l = 0; l < abonds[j]; l++) {
                            int n = bto[bondidx[j] + l];
                            if (!isPlainH(n)) {
                                qSubst++;
                                if (canMatchToH(n, true)) {
                                    qCanBeH++;
                                }
                            }
                        }
                        //this has to differ from not empty list
                        value = 1000000 + 1000 * qSubst + qCanBeH;
                    }
                    substCount[j] = value;
                }

                value = atom.getQPropAsInt("rb");
                if (value != -1) {
                    if (ringBondCountLength < matomLength) {
                        ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, matomLength, -1);
                        ringBondCountLength = matomLength;
                    }
                    hasQueryProperty = true;
                    targetInit.isRingMembershipNeeded = true;
                    // For -2 the value becomes 1000 plus the number of ring bonds, counting bonds
                    // whose topology flag equals 1024 as ring bonds too. For example, 2 ring bonds
                    // give 1002. Explicit values above 4 are capped at 4.
                    if (value == -2) {
                        value = 1000;
                        BondClassifier qbc = new BondClassifier();
                        qbc.classify(molecule);
                        int atomiInMol = molecule.indexOf(atom);
                        int[] ctabForAtom = molecule.getCtab()[atomiInMol];
                        for (int l = 0; l < ctabForAtom.length; l++) {
                            int n = ctabForAtom[l];
                            MolBond bond = atom.getBond(l);
                            int top = bond.getFlags() & 0xc00;
                            if (qbc.isRingBond(atomiInMol, n) || top == 1024) {
                                value++;
                            }
                        }
                    } else if (value > 4) {
                        value = 4;
                    }
                    ringBondCount[j] = value;
                }

                value = atom.getQPropAsInt("u");
                if (value != -1) {
                    hasUnSaturatedFlag = true;
                    hasQueryProperty = true;
                }
                j++;
            }

            // Bond topology or SMARTS bond constraints alone are enough to mark the query as
            // having query properties.
            if (bondTopology != null || smartsBondTrees != null) {
                hasQueryProperty = true;
            }
            if (hasLP) {
                initLPQuery();
            }
        } else {
            initTargetForQueryProperties();
        }
        queryPropertiesInitialized = true;
    }

}
