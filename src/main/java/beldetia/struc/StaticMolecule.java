/*
 * Stores a molecule graph in parallel primitive arrays indexed by atom and bond number. An
 * instance is built either from a Molecule through init, which skips multicenter atoms and
 * renumbers the rest, or step by step through addAtom and addBond. Connectivity is kept in three
 * forms that must stay consistent: a packed lower-triangular connectionTable holding bond index
 * plus one per atom pair, per-atom neighbor lists with counts, and the
 * bondAtom1/bondAtom2/bondFlags bond list. Optional per-atom properties are selected by bits of
 * arrayFlags, many are allocated only on the first nonzero value, and ensureCapacity grows the
 * arrays together. Adding or removing atoms or bonds calls resetCC, so gearch rebuilds its cached
 * helper on the next request.
 */
package beldetia.struc;

import beldetia.struc.gearch.SmoleculeGearch;
import beldetia.util.BondClassifier;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Implementation of a "compact" molecule data structure. Atom and bond
 * properties are stored in arrays.
 *
 * <p>
 * Construct a <code>StaticMolecule</code> instance from a {@link Molecule}:
 *
 * <pre>
 * StaticMolecule sm = new StaticMolecule(m);
 * System.out.println(sm.getAtomCount());
 * </pre>
 *
 * You can also create a new, empty <code>StaticMolecule</code> instance and
 * add atoms and bonds to it. The arrays grow automatically as atoms and bonds
 * are added.
 */
public class StaticMolecule implements WSmolecule, Serializable {

    /**
     * Maximal number of atoms that can be stored in this stucture.
     */
    public static final int MAX_ATOM_COUNT = 255;

    /**
     * Bond type of a single bond.
     */
    public static final byte BOND_SINGLE = 1;

    /**
     * Bond type of a double bond.
     */
    public static final byte BOND_DOUBLE = 2;

    /**
     * Bond type of a triple bond.
     */
    public static final byte BOND_TRIPLE = 3;

    /**
     * Bond type for aromatic bonds in normalized molecules.
     */
    public static final byte BOND_NORMALIZED = 4;

    /**
     * Names of the properties that can be stored as query properties. The
     * property name can be passed to the
     * {@link #getQPropAsInt(int, String)} method.
     */
    public static final String[] QUERY_PROPERTY_NAME = { "v", "H" };

    /**
     * When true, init runs the per-thread BondClassifier on the source molecule and sets bit 0x400
     * in the flags of each bond it reports as a ring bond; isRingBond reads that bit.
     */
    private boolean ringPerception = false;

    private String name;
    /**
     * Bit set fixed at allocation: 1 bond list, 2 charge, 4 radical, 8 hybridization, 0x10 mass
     * number, 0x20 implicit H, 0x40 explicit H, 0x80 valence, 0x100 atom map, 0x200 R-group id,
     * 0x400 parity, 0x800 chirality; 4095 selects all twelve.
     */
    private int arrayFlags;
    /**
     * Number of atoms in use; the per-atom arrays are usually longer, and slots at or past this
     * count are spare capacity.
     */
    private int atomCount;
    /**
     * Example: pair (3,1) sits at slot 3*2/2+1 = 4. A pair's slot depends only on the pair, not on
     * the atom count, so growing the array keeps old entries in place.
     */
    private short[] connectionTable; //lower triangular matrix of atom pairs: bond index + 1, or 0 if not bonded
    private byte[] neighborCount; // number of neighbors per atom
    /**
     * Rows start with four slots and can be longer than neighborCount; only the first
     * neighborCount entries of a row are valid.
     */
    private short[][] nodeEdgeList; //neighbor atom indices per atom
    private int bondCount;
    private short[] atomType;
    /**
     * Bond k joins bondAtom1[k] and bondAtom2[k]; init always stores the lower index first, while
     * addBond keeps the order the caller gives.
     */
    private short[] bondAtom1;
    private short[] bondAtom2;
    /**
     * The low four bits hold the bond type read by getBondType; bit 0x400 marks a ring bond.
     */
    private int[] bondFlags;

    /**
     * Filled only by generateExtendedAtomType; until then it is null, and grow keeps a null array
     * null.
     */
    private int[] extendedAtomType;

    /**
     * Element numbers of LIST and NOTLIST atoms, copied by init; rows of other atoms stay null.
     */
    private byte[][] atomLists;

    private byte[] hybridization;
    /**
     * Parity in bits 0-2 (mask 7) and chirality in bits 3-4 (mask 0x18), combined in one byte per
     * atom.
     */
    private byte[] atomStereo;
    private byte[] implicitHcount;
    private byte[] explicitHcount;
    private byte[] valence;
    /**
     * Allocated by allocate for each instance regardless of flags, with one row per name and one
     * column per atom slot.
     */
    private byte[][] queryProperty; //1st dim: index of the name in QUERY_PROPERTY_NAME

    private byte[] radical;
    private byte[] charge;
    private byte[] massno;
    private short[] atomMap;
    private short[] rgroupId;

    /**
     * Symbols of SGROUP atoms, set by copyRSG; stays null when no such atom was copied.
     */
    private String[] sgroupId;

    /**
     * Lazily built search helper; resetCC discards it when atoms or bonds change so gearch()
     * builds a new one.
     */
    private SmoleculeGearch gearch;

    /**
     * One BondClassifier per thread, so init calls running on different threads do not share the
     * state that classify leaves for the isRingBond queries that follow it.
     */
    private static ThreadLocal bc = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new BondClassifier();
        }
    };

    private static BondClassifier getBondClassifier() {
        return (BondClassifier)bc.get();
    }

    /**
     * Creates a new empty instance.
     */
    public StaticMolecule() {
        // No atom or bond capacity; flags 4095 enable every property bit and the bond list, and
        // the first addAtom or addBond grows the arrays.
        allocate(0,0,4095);
    }

    /**
     * Creates a new empty instance with the specified array flags and capacity.
     * Array size can grow automatically when atoms or bonds are added.
     * @param atomCapacity initial capacity
     * @param bondCapacity initial capacity
     * @param flags arrays flags: specifies whar properties will be stored in this instance
     * @see #getArrayFlags
     */
    public StaticMolecule(int atomCapacity, int bondCapacity, int flags) {
        allocate(atomCapacity,bondCapacity,flags);
    }

    /**
     * Initializes an instance from the specified molecule. All properties of
     * the atoms and bonds will be stored in this instance.
     * @param m the molecule to reprsent as a <code>StaticMolecule</code>
     */
    public StaticMolecule(Molecule m) {
        name = m.getName();
        // init drops multicenter atoms, so the atom capacity is the source atom count minus them;
        // bond capacity is the full source bond count, which covers the bonds kept.
        int mpcSize = multicenterAtomCount(m);
        allocate(m.getAtomCount() - mpcSize, m.getBondCount(),4095);
        init(m);
    }

    /**
     * Initializes an instance from the specified molecule. All properties will
     * be stored in this instance.
     * @param m the molecule to reprsent as a <code>StaticMolecule</code>
     * @param ringPerception if true, cycle bond detection is enabled
     */
    public StaticMolecule(Molecule m, boolean ringPerception) {
        name = m.getName();
        int mpcSize = multicenterAtomCount(m);
        allocate(m.getAtomCount() - mpcSize, m.getBondCount(),4095);
        // Must be set before init, which reads it to decide whether to classify ring bonds.
        this.ringPerception = ringPerception;
        init(m);
    }

    /**
     * Creates an empty instance with the given capacities and property flags.
     */
    public WSmolecule newInstance(int atomCapacity, int bondCapacity, int flags) {
        return new StaticMolecule(atomCapacity,bondCapacity,flags);
    }
    
    /**
     * Adds a new atom initialized from the specifed atom object. The array
     * properties and other flags of this instance are used
     * @param src the source structure
     * @param ati index of the atom in the source structure
     */
    public void addAtom(Smolecule src, int ati) {
        // Index the new atom takes; addAtom(int) grows the arrays first and then increments
        // atomCount, so arrays created below take the new capacity.
        int i = atomCount;
        addAtom(src.getAtomType(ati));
        // Each property is copied only when its flag bit is set and the source value is nonzero;
        // the target array is created on demand at the current atom capacity, so molecules without
        // the property need no storage for it.
        if ((arrayFlags & 2) != 0) {
            int chg = src.getCharge(ati);
            if (chg != 0) {
                if (charge == null) {
                    charge = new byte[atomType.length];
                }
                charge[i] = (byte)chg;
            }
        }
        if ((arrayFlags & 4) != 0) {
            int rad = src.getRadical(ati);
            if (rad != 0) {
                if (radical == null) {
                    radical = new byte[atomType.length];
                }
                radical[i] = (byte)rad;
            }
        }
        if ((arrayFlags & 8) != 0) {
            int hyb = src.getHybridizationState(ati);
            if (hyb != 0) {
                if (hybridization== null) {
                    hybridization = new byte[atomType.length];
                }
                hybridization[i] = (byte)hyb;
            }
        }
        if ((arrayFlags & 0x10) != 0) {
            int masno = src.getMassno(ati);
            if (masno != 0) {
                if (massno == null) {
                    massno = new byte[atomType.length];
                }
                massno[i] = (byte)masno;
            }
        }
        if ((arrayFlags & 0x20) != 0) {
            int ihc = src.getImplicitHcount(ati);
            if (ihc != 0) {
                if (implicitHcount == null) {
                    implicitHcount = new byte[atomType.length];
                }
                implicitHcount[i] = (byte)ihc;
            }
        }
        if ((arrayFlags & 0x40) != 0) {
            int ehc = src.getExplicitHcount(ati);
            if (ehc != 0) {
                if (explicitHcount== null) {
                    explicitHcount = new byte[atomType.length];
                }
                explicitHcount[i] = (byte)ehc;
            }
        }
        if ((arrayFlags & 0x100) != 0) {
            int amap = src.getAtomMap(ati);
            if (amap != 0) {
                if (atomMap== null) {
                    atomMap = new short[atomType.length];
                }
                atomMap[i] = (short)amap;
            }
        }
        if ((arrayFlags & 0x80) != 0) {
            int val = src.getValence(ati);
            if (val != 0) {
                if (valence == null) {
                    valence = new byte[atomType.length];
                }
                valence[i] = (byte)val;
            }
        }
        if ((arrayFlags & 0x200) != 0) {
            int rgrp = src.getRgroupId(ati);
            if (rgrp != 0) {
                if (rgroupId == null) {
                    rgroupId = new short[atomType.length];
                }
                rgroupId[i] = (short)rgrp;
            }
        }
        // Parity goes to the low bits of atomStereo; a zero parity clears the whole byte, so a
        // reused slot holds no stale stereo value before chirality is applied next.
        if ((arrayFlags & 0x400) != 0) {
            int par = src.getParity(ati);
            if (par != 0) {
                if (atomStereo == null) {
                    atomStereo= new byte[atomType.length];
                }
                atomStereo[i] = (byte)par;
            } else if (atomStereo != null) {
                atomStereo[i] = 0;
            }
        }
        // Chirality is OR-ed into bits 0x18 so a parity set just above is kept, and a zero
        // chirality clears only those two bits. Example: parity 1 with chirality 0x08 gives 0x09.
        if ((arrayFlags & 0x800) != 0) {
            int chi = src.getChirality(ati);
            if (chi != 0) {
                if (atomStereo == null) {
                    atomStereo= new byte[atomType.length];
                }
                atomStereo[i] |= (byte)chi;
            } else if (atomStereo != null) {
                atomStereo[i] &= ~0x18;
            }
        }
    }

    /**
     * Adds a new atom with the specified atom type.
     */
    public void addAtom(int at) {
        // Grows the atom arrays first when the next index would pass the current capacity.
        ensureCapacity(atomCount + 1,bondCount);
        atomType[atomCount++] = (short)at;
        resetCC();
    }

    /**
     * Removes the specified atom from this structure.
     */
    public void removeAtom(int i) {
        // Bonds are removed first, then the connection table is compacted, then the per-atom
        // arrays are shifted down by one and stored atom indices above i are decremented.
        int oldAtomCount = atomCount;
        //remove all bonds of the atom first
        for (int k = getNeighborCount(i) - 1; k >= 0; k--) {
            int ka = getNeighbor(i,k);
            removeBond(connectionTable[index(i, ka)] - 1);
        }

        //shift the connection table entries of the remaining atoms to their new indices
        for (int plcf1 = 1; plcf1 < oldAtomCount; plcf1++) {
            if (plcf1 == i) {
                continue;
            }
            int plcf1_new = plcf1 < i ? plcf1 : plcf1 - 1;
            for (int plcf2 = 0; plcf2 < plcf1; plcf2++) {
                if (plcf2 == i) {
                    continue;
                }
                int plcf2_new = plcf2 < i ? plcf2 : plcf2 - 1;
                int old_arr_i = plcf1 * (plcf1 - 1) / 2 + plcf2;
                int new_arr_i = plcf1_new * (plcf1_new - 1) / 2 + plcf2_new;
                if (old_arr_i != new_arr_i) {
                    connectionTable[new_arr_i] = connectionTable[old_arr_i];
                    // Clearing the old slot leaves no entry behind for a pair that no longer
                    // exists once atomCount drops.
                    connectionTable[old_arr_i] = 0;
                }
            }
        }

        //REMOVE A SPECIFIC ATOM
        //REMOVE ROW i FROM THE SINGLE DIMENSIONAL ARRAYS
        remove(atomType,i,oldAtomCount,0);
        remove(neighborCount,i,oldAtomCount,0);
        remove(nodeEdgeList,i,oldAtomCount);
        // remove leaves the vacated last row null; a fresh row of four keeps that slot usable for
        // a later addAtom, whose addNeighbour reads the row's length.
        nodeEdgeList[oldAtomCount - 1] = new short[4];
        // modify the node indices in nodeEdgeList
        for (int j = 0; j < oldAtomCount - 1; j++) {
            byte ncount = neighborCount[j];
            short[] edgelist = nodeEdgeList[j];
            for (int k = 0; k < ncount; k++) {
                if (edgelist[k] > i) {
                    edgelist[k]--;
                }
            }
        }

        // The bond list is null when flag 1 was not set at allocation.
        if (bondAtom1 != null) {
            for (int j = 0; j < bondCount; j++) {
                if (bondAtom1[j] > i) {
                    bondAtom1[j]--;
                }
                if (bondAtom2[j] > i) {
                    bondAtom2[j]--;
                }
            }
        }

        // Optional arrays are passed as they are; remove leaves null ones alone.
        remove(extendedAtomType,i,oldAtomCount,0);
        remove(atomLists,i,oldAtomCount);
        remove(hybridization,i,oldAtomCount,0);
        remove(implicitHcount,i,oldAtomCount,0);
        remove(explicitHcount,i,oldAtomCount,0);
        remove(valence,i,oldAtomCount,0);
        if (queryProperty != null) {
            for (int j = 0; j < queryProperty.length; j++) {
                remove(queryProperty[j],i,oldAtomCount,0);
            }
        }
        remove(radical,i,oldAtomCount,0);
        remove(charge,i,oldAtomCount,0);
        remove(massno,i,oldAtomCount,0);
        remove(atomMap,i,oldAtomCount,0);
        remove(rgroupId,i,oldAtomCount,0);
        remove(atomStereo,i,oldAtomCount,0);
        remove(sgroupId, i, oldAtomCount);
        // atomCount drops only after the shifts, which use the old count as their range.
        atomCount--;
        resetCC();
    }

    public void addBond(int a1, int a2, int tp) {
        short ati1 = (short)a1;
        short ati2 = (short)a2;
        // Requires the bond list, which exists only when flag 1 was set; ensureCapacity grows it
        // when full.
        ensureCapacity(atomCount,bondCount + 1);
        bondAtom1[bondCount] = ati1;
        bondAtom2[bondCount] = ati2;
        connectionTable[index(ati1,ati2)] = (short)(bondCount + 1); //boundcount still stores the old value

        // Update neighbors
        addNeighbour(ati1, ati2);
        addNeighbour(ati2, ati1);

        bondFlags[bondCount] = tp;
        // Bonding a hydrogen (atom type 1) to an atom counts it as an explicit hydrogen of that
        // atom; removeBond undoes this.
        if (explicitHcount != null) {
            if (atomType[a1] == 1) {
                explicitHcount[a2]++;
            }
            if (atomType[a2] == 1) {
                explicitHcount[a1]++;
            }
        }
        bondCount++;
        resetCC();
    }

    public void removeBond(int bi) {

        int oldBondCount = bondCount;
        // Endpoints are saved before the arrays shift over index bi.
        short ati1 = bondAtom1[bi];
        short ati2 = bondAtom2[bi];
        // later bonds move one index down
        for (int bj = bi + 1; bj < oldBondCount; bj++) {
            int ci = index(bondAtom1[bj], bondAtom2[bj]);
            connectionTable[ci]--;
        }
        remove(bondAtom1,bi,oldBondCount,0);
        remove(bondAtom2,bi,oldBondCount,0);
        // The loop starts after bi, so the removed bond's own slot is cleared here.
        connectionTable[index(ati1,ati2)] = 0;
        remove(bondFlags,bi,oldBondCount,0);
        removeNeighbor(ati1,ati2);
        removeNeighbor(ati2, ati1);
        if (explicitHcount != null) {
            if (atomType[ati1] == 1) {
                explicitHcount[ati2]--;
            }
            if (atomType[ati2] == 1) {
                explicitHcount[ati1]--;
            }
        }
        bondCount--;
        resetCC();
    }

    /**
     * Grows the row by exactly one slot when it is full, so rows that init built at exact size are
     * extended one neighbor at a time.
     */
    private void addNeighbour(short root, short neighb) {
        byte neighbCount = neighborCount[root];
        short[] neighbList = nodeEdgeList[root];
        if (neighbCount == nodeEdgeList[root].length) {
            nodeEdgeList[root] = new short[neighbCount + 1];
            System.arraycopy(neighbList,0,nodeEdgeList[root],0,neighbCount);
        }
        nodeEdgeList[root][neighbCount] = neighb;
        neighborCount[root]++;
    }

    /**
     * Compacts the list in place, keeping order and dropping each entry equal to other; the count
     * falls by the number dropped and entries past it are left as they were.
     */
    private void removeNeighbor(int i, int other) {
        byte count = neighborCount[i];
        short[] list = nodeEdgeList[i];
        int k = 0;
        for (int j = 0; j < count; j++) {
            short nj = list[j];
            if (nj != other) {
                list[k++] = nj;
            }
        }
        neighborCount[i] = (byte)k;
    }

    /**
     * Converts this representation to a <code>Molecule</code>.
     * @return the converted molecule
     */
    public Molecule toMolecule() {
        // Atoms are created in index order so atoms[i] is atom i; only positive atom maps are
        // copied.
        Molecule mol = new Molecule(null,atomCount,bondCount);
        MolAtom[] atoms = addAtoms(mol);
        if (atomMap != null) {
            for (int i = 0; i < atomCount; i++) {
                if (atomMap[i] > 0) {
                    atoms[i].setAtomMap(atomMap[i]);
                }
            }
        }
        addBonds(mol, atoms);
        return mol;
    }

    /**
     * Converts this representation to a <code>Molecule</code>.
     * @param mcAtoms indices of atoms to attach new R group atoms to
     * @return the converted molecule
     */
    public Molecule toMolecule(int[] mcAtoms) {
        if (mcAtoms == null) {
            return toMolecule();
        }
        // Each entry of mcAtoms gets a new R-group atom numbered from 1 in list order,
        // single-bonded to that atom; duplicate entries give one R-group atom each. Example: {4,
        // 0} adds R1 bonded to atom 4 and R2 bonded to atom 0.
        Molecule mol = new Molecule(null,atomCount + mcAtoms.length,bondCount);
        MolAtom[] atoms = addAtoms(mol);
        addBonds(mol,atoms);
        for (int i = 0; i < mcAtoms.length; i++) {
            MolAtom atom = new MolAtom(MolAtom.RGROUP);
            atom.setRgroup(i + 1);
            mol.add(atom);
            mol.add(new MolBond(atoms[mcAtoms[i]],atom,MolBond.SINGLE));
        }
        return mol;
    }

    /**
     * Converts this representation to a <code>Molecule</code> marking some
     * bonds by putting them and their atoms into set 2.
     * @param colBonds indices of the bonds to be colored
     * @return the converted molecule
     */
    public Molecule toColoredMolecule(int[] colBonds) {
        Molecule mol = new Molecule(null,atomCount,bondCount);
        MolAtom[] atoms = addAtoms(mol);

        // A bond is marked when its atom pair matches the pair of any listed bond index, in either
        // endpoint order.
        for (int i = 0; i < bondCount; i++) {
            short a = bondAtom1[i];
            short b = bondAtom2[i];
            MolBond bond;
            mol.add(bond = new MolBond(atoms[a],atoms[b],getBondFlags(i)));
            if (bondInArray(a,b,colBonds)) {
                bond.setSetSeq(2);
                bond.getAtom1().setSetSeq(2);
                bond.getAtom2().setSetSeq(2);
            }
        }
        return mol;
    }

    private MolAtom[] addAtoms(Molecule mol) {
        MolAtom[] atoms = new MolAtom[atomCount];
        for (int i = 0; i < atomCount; i++) {
            mol.add(atoms[i] = new MolAtom(getAtomType(i)));
        }
        return atoms;
    }

    private void addBonds(Molecule mol, MolAtom[] atoms) {
        for (int i = 0; i < bondCount; i++) {
            short a = bondAtom1[i];
            short b = bondAtom2[i];
            mol.add(new MolBond(atoms[a],atoms[b],getBondFlags(i)));
        }
    }

    /**
     * Compares atom pairs rather than bond indices; an empty array never matches.
     */
    private boolean bondInArray(int a, int b, int[] ba) {
        for (int i = 0; i < ba.length; i++) {
            int a1 = getAtom1(ba[i]);
            int a2 = getAtom2(ba[i]);
            if ((a1 == a && a2 == b) || (a1 == b && a2 == a)) {
                return true;
            }
        }
        return false;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAtomType(int ati, byte atomType) {
        this.atomType[ati] = atomType;
    }

    public final void setAtomMap(int ai, int amap) {
        atomMap = setProperty(atomMap,ai,amap);
    }

    public void setPerceiveRingBonds(boolean bb) {
        ringPerception = bb;
    }

    /**
     * Generates the extended atom types of atoms.
     *
     */
    public void generateExtendedAtomType(boolean withHydrogens) {
        // Sized to atom capacity, so slots past atomCount are computed too; the values reflect the
        // structure at the time of the call.
        extendedAtomType = new int[atomType.length];
        for (int i = 0; i < extendedAtomType.length; i++) {
            extendedAtomType[i] = extendedAtomType(i, withHydrogens);
        }
    }

    /**
     * Counts neighbors by type: hydrogen (1), carbon (6), nitrogen (7), oxygen (8) and any other;
     * hydrogens are counted only with withHydrogens and are otherwise ignored, not added to the
     * other count.
     */
    private int extendedAtomType(int ai, boolean withHydrogens) {
        int carboncntr = 0, ncntr = 0, ocntr = 0, hcntr = 0, othercntr = 0;
        byte ncount = neighborCount[ai];
        short[] edgelist = nodeEdgeList[ai];
        for (int k = 0; k < ncount; k++) {
            // extensible switch to reveal neighbouring atoms
            switch (atomType[edgelist[k]]) {
                case 1:
                    if (withHydrogens) {
                        hcntr++;
                    }
                    break;
                case 6:
                    carboncntr++;
                    break;
                case 7:
                    ncntr++;
                    break;
                case 8:
                    ocntr++;
                    break;
                default:
                    othercntr++;
            }
        }

        // atom type followed by the neighbor counts, packed into one int
        return (((((((((atomType[ai] << 8) + carboncntr) << 4) + ncntr) << 4) + ocntr) << 4) + hcntr) << 4) + othercntr;
    }

    public void clearAtomMap(int at) {
        // Requires atomMap to exist, which happens only after a nonzero map value was stored.
        atomMap[at] = 0;
    }

    public final int getAtomMap(int ai) {
        return atomMap == null ? 0 : atomMap[ai];
    }

    protected void regenGearch() {
        gearch = new SmoleculeGearch(this);
    }

    public void reset(int flags) {
        // Properties whose flag is present in the old or the new flags are cleared or created
        // here. Connections are zeroed through the stored bond list, so this
        // must run before bondCount is reset.
        int toClear = arrayFlags | flags;
        name = null;
        // Neighbor rows keep their arrays for reuse; zeroing the counts empties them.
        Arrays.fill(neighborCount, 0, atomCount, (byte)0);
        for (int i = 0; i < bondCount; i++) {
            short a1 = bondAtom1[i];
            short a2 = bondAtom2[i];
            connectionTable[index(a1, a2)] = 0;
        }
        if ((toClear & 2) != 0) {
            charge = clearProperty(charge);
        }
        if ((toClear & 4) != 0) {
            radical = clearProperty(radical);
        }
        if ((toClear & 8) != 0) {
            hybridization = clearProperty(hybridization);
        }
        if ((toClear & 0x10) != 0) {
            massno = clearProperty(massno);
        }
        if ((toClear & 0x20) != 0) {
            implicitHcount = clearProperty(implicitHcount);
        }
        if ((toClear & 0x40) != 0) {
            explicitHcount = clearProperty(explicitHcount);
        }
        if ((toClear & 0x100) != 0) {
            atomMap = clearProperty(atomMap);
        }
        if ((toClear & 0x200) != 0) {
            rgroupId = clearProperty(rgroupId);
        }
        // One array holds parity and chirality, so either bit clears both.
        if ((toClear & 0xc00) != 0) {
            atomStereo = clearProperty(atomStereo);
        }
        // Reset after the clears because clearProperty fills only up to atomCount.
        atomCount = 0;
        bondCount = 0;
        arrayFlags = flags;
    }

    public final String getName() {
        return name;
    }

    public final int getAtomCount() {
        return atomCount;
    }

    public final int getBondCount() {
        return bondCount;
    }

    public final int getNeighborCount(int i) {
        return neighborCount[i];
    }

    public final int getNeighbor(int atom, int ni) {
        // Valid only for ni below getNeighborCount(atom); a row can hold stale entries past that.
        return nodeEdgeList[atom][ni];
    }

    public final boolean areNeighbors(int a1, int a2) {
        // Precondition: a1 != a2. index(a, a) lands on another pair's slot, e.g. (2,2) reads slot
        // 3 of pair (3,0); getBondIndex and getBondType check this case first.
        return connectionTable[index(a1, a2)] != 0;
    }

    public final int getAtom1(int i) {
        return bondAtom1[i];
    }

    public final int getAtom2(int i) {
        return bondAtom2[i];
    }

    public int getArrayFlags() {
        return arrayFlags;
    }

    public final int getAtomType(int i) {
        return atomType[i];
    }

    public final Gearch gearch() {
        // Rebuilt on the first request after resetCC dropped the cached instance.
        if (gearch == null) {
            regenGearch();
        }
        return gearch;
    }

    public final int getExtendedAtomType(int i) {
        // Requires generateExtendedAtomType to have run.
        return extendedAtomType[i];
    }

    public boolean matchingExtendedAtomType(int i, int search) {       
         return  extendedAtomType[i] == search;   
    }

    public final int getBondType(int i) {
        // Masks off flag bits such as the 0x400 ring bit, leaving the type in the low four bits.
        return bondFlags[i] & 0xf;
    }

    public final int getBondFlags(int i) {
        return bondFlags[i];
    }

    public final boolean inAtomList(int atom, int st) {
        // Rows exist only for LIST and NOTLIST atoms stored by init; st is compared with the
        // stored byte values.
        byte[] alist = atomLists[atom];
        for (int i = 0; i < alist.length; i++) {
            if (alist[i] == st) {
                return true;
            }
        }
        return false;
    }

    public final void setImplicitHcount(int ai, int ihcnt) {
        // Created at atom capacity on first use, even when the count written is zero, unlike the
        // setters that go through setProperty.
        if (implicitHcount == null) {
            implicitHcount = new byte[atomType.length];
        }
        implicitHcount[ai] = (byte)ihcnt;
    }

    public final int getImplicitHcount(int i) {
        return (implicitHcount != null) ? implicitHcount[i] : 0;
    }

    /**
     * Sums every slot of the array, capacity included, so spare slots must hold zero, as they do
     * when allocated and when remove vacates one.
     */
    public final int getImplicitHcount() {
        int c = 0;
        if (implicitHcount != null) {
            for (int i = 0; i < implicitHcount.length; i++) {
                c += implicitHcount[i];
            }
        }
        return c;
    }

    public final int getExplicitHcount(int i) {
        return (explicitHcount != null) ? explicitHcount[i] : 0;
    }

    public final int getHcount(int i) {
        // The explicit count includes values copied from the source and the changes addBond and
        // removeBond make for bonded hydrogens.
        return getExplicitHcount(i) + getImplicitHcount(i);
    }

    public final int getValence(int i) {
        return valence != null ? valence[i] : 0;
    }

    public final void setValence(int i, int v) {
        valence = setProperty(valence,i,v);
    }

    public final int getHybridizationState(int i) {
        return hybridization != null ? hybridization[i] : 0;
    }

    public void setHybridizationState(int i, int type) {
            // No on-demand allocation here: the array exists only when flag 8 was set at
            // allocation.
            hybridization[i] = (byte)type;    
    }

    public final int getCharge(int index) {
        return (charge == null) ? 0 : charge[index];
    }

    public final void setCharge(int i, int charge) {
        this.charge = setProperty(this.charge,i,charge);
    }

    public final int getMassno(int index) {
        return (massno == null) ? 0 : massno[index];
    }

    public final void setMassno(int i, int massno) {
        this.massno = setProperty(this.massno,i,massno);
    }

    public final int getRadical(int index) {
        return (radical == null) ? 0 : radical[index];
    }

    public final void setRadical(int i, int radical) {
        this.radical = setProperty(this.radical,i,radical);
    }

    public final int getBondIndex(int a1, int a2) {
        // Table entries are bond index plus one, so an unbonded pair gives -1; a self-pair also
        // gives -1 without reading the table.
        return (a1 == a2) ? -1 : connectionTable[index(a1,a2)] - 1;
    }

    public final int getBondType(int ati1, int ati2) {
        if (ati1 == ati2) {
            throw new IllegalArgumentException("no a" + ati1 + "-a" + ati2 + " bond");
        }
        short connectionIndex = connectionTable[index(ati1, ati2)];
        if (connectionIndex != 0)
        {
            return bondFlags[connectionIndex - 1] & 0xf;
        } else {
            throw new IllegalArgumentException("no a" + ati1 + "-a" + ati2 + " bond");
        }

    }

    /**
     * Returns true if the specified atoms are connected by a bond flagged as
     * a ring bond.
     * @param a1 index of an atom
     * @param a2 index of an atom
     * @return true if the bond between the atoms is a ring bond
     * @see #setPerceiveRingBonds
     */
    public final boolean isRingBond(int a1, int a2) {
        short connectionIndex = connectionTable[index(a1, a2)];
        // Bit 0x400 is set by init only when ring perception was on; bonds added by addBond carry
        // whatever flags the caller passes.
        return connectionIndex != 0 && (bondFlags[connectionIndex - 1] & 0x400) != 0;
    }

    /**
     * qpi is the atom index and s a name from QUERY_PROPERTY_NAME; an unknown name gives row -1
     * and an ArrayIndexOutOfBoundsException.
     */
    public int getQPropAsInt(int qpi, String s) {
        return queryProperty != null ? queryProperty[queryPropertyIndex(s)][qpi] : 0;
    }

    public final int getRgroupId(int atom) {
        return rgroupId == null ? 0 : (int)rgroupId[atom];
    }

    public final void setRgroupId(int index, int rgroupno) {
        // The R-group number is stored as it is, as the other writers store it, and
        // getRgroupId returns it.
        this.rgroupId = setProperty(this.rgroupId,index,rgroupno);
    }

    public final int getParity(int atom) {
        return atomStereo == null ? 0 : atomStereo[atom] & 7;
    }

    public final int getChirality(int atom) {
        // Returns the bits in place (0x08, 0x10 or both), not shifted down.
        return atomStereo == null ? 0 : atomStereo[atom] & 0x18;
    }

    public final int getAtomStereo(int atom) {
        return (atomStereo == null) ? 0 : (int)atomStereo[atom];
    }

    public void setAtomStereo(int index, int stereo) {
        atomStereo = setProperty(atomStereo,index,stereo);
    }

    public String getSGroupId(int atom) {

        return (sgroupId == null) ? null : sgroupId[atom];
    }

    private int queryPropertyIndex(String qpn) {
        // Linear search over the name table; names not listed give -1.
        for (int i = 0; i < StaticMolecule.QUERY_PROPERTY_NAME.length; i++) {
            if (StaticMolecule.QUERY_PROPERTY_NAME[i].equals(qpn)) {
                return i;
            }
        }
        return -1;
    }

    private void init(Molecule mol) {
        // Flags were set by allocate in the constructor before init runs.
        int flags = arrayFlags;

        atomCount = 0;
        bondCount = 0;
        // Maps each source atom to its index here, skipping multicenter atoms. Example: source
        // atoms C, multicenter, O give {0, 1, 1}; O becomes atom 1, and the multicenter entry is
        // never read because bonds to it are skipped.
        short[] newIndex = new short[mol.getAtomCount()];
        for (int si = 0, n = 0; si < newIndex.length; si++) {
            newIndex[si] = (short)n;
            if (mol.getAtom(si).getAtno() != MolAtom.MULTICENTER) {
                n++;
            }
        }
        // Hybridization is computed on the source molecule so the per-atom states read below are
        // available.
        if ((flags & 8) != 0) {
            mol.calcHybridization();
        }
        // Classification runs on the source molecule, so the ring lookups below use source
        // indices.
        if (ringPerception) {
            getBondClassifier().classify(mol);
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int at = a.getAtno();
            short ni = (short)atomCount; //index of the atom in this structure

            // multicenter atoms are skipped
            if (at == MolAtom.MULTICENTER) {
                continue;
            }
            // Capacity was allocated for exactly the kept atoms, so this never grows the arrays.
            addAtom(at);

            if (at == MolAtom.LIST || at == MolAtom.NOTLIST) {
                atomLists[ni] = new byte[a.getList().length];
                for (int k = 0; k < a.getList().length; k++) {
                    atomLists[ni][k] = (byte)a.getList()[k];
                }
            }
            if (at == MolAtom.RGROUP || at == MolAtom.SGROUP) {
                // copyRSG finds the source atom again from ni by skipping multicenter atoms.
                copyRSG(mol, ni);
            }
            if ((flags & 0x100) != 0) {
                if (a.getAtomMap() > 0) {
                    atomMap = setProperty(atomMap,ni,a.getAtomMap());
                }
            }
            if ((flags & 8) != 0) {
                // These arrays were created by allocate because their flags are set, so they are
                // written directly; the properties below go through setProperty, which allocates
                // on the first nonzero value.
                hybridization[ni] = (byte)a.getHybridizationState();
            }
            if ((flags & 0x20) != 0) {
                implicitHcount[ni] = (byte)a.getImplicitHcount();
            }
            if ((flags & 0x40) != 0) {
                explicitHcount[ni] = (byte)a.getExplicitHcount();
            }
            if ((flags & 0x10) != 0) {
                massno = setProperty(massno,ni,a.getMassno());
            }
            if ((flags & 2) != 0) {
                charge = setProperty(charge,ni,a.getCharge());
            }
            if ((flags & 4) != 0) {
                radical = setProperty(radical,ni,a.getRadical());
            }
            if ((flags & 0x80) != 0) {
                valence = setProperty(valence,ni,a.getValence());
            }
            // Parity is written first and chirality OR-ed in after, matching the bit layout of
            // atomStereo.
            if ((flags & 0x400) != 0) {
                int par = mol.getParity(i);
                if (par != 0) {
                    if (atomStereo == null) {
                        atomStereo = new byte[atomType.length];
                    }
                    // Stereo values are read at the source index i and written at ni, like
                    // other properties.
                    atomStereo[ni] = (byte)par;
                }
            }
            if ((flags & 0x800) != 0) {
                int chi = mol.getChirality(i);
                if (chi != 0) {
                    if (atomStereo == null) {
                        atomStereo = new byte[atomType.length];
                    }
                    atomStereo[ni] |= (byte)chi;
                }
            }

            // Query properties are copied for each kept atom regardless of flags.
            queryProperty[queryPropertyIndex("H")][ni] = (byte)a.getQPropAsInt("H");
            queryProperty[queryPropertyIndex("v")][ni] = (byte)a.getValenceProp();

            // With flag 1 unset no neighbor lists or bonds are built, only atoms and their
            // properties.
            if ((flags & 1) != 0) {
                int connCount = a.getBondCount();
                neighborCount[ni] = 0;
                // Sized to the source bond count, which can exceed the kept neighbors when
                // multicenter partners are skipped; only the first neighborCount entries are
                // valid.
                nodeEdgeList[ni] = new short[connCount];
                for (int k = 0; k < connCount; k++) {
                    MolBond b = a.getBond(k);
                    MolAtom o = b.getOtherAtom(a);
                    if (o.getAtno() == MolAtom.MULTICENTER) {
                        continue;
                    }
                    int sj = mol.indexOf(o);
                    short j = newIndex[sj];
                    // Neighbors follow the source bond order. A skipped multicenter partner
                    // is not counted. The stored value is the index j in this structure.
                    nodeEdgeList[ni][neighborCount[ni]++] = j;
                    if (ni > j) { // each bond is stored once, when its higher-index atom is processed
                        int bondFlags = b.getFlags();
                        // sj and i are source indices because the classifier ran on the source
                        // molecule.
                        if (ringPerception && getBondClassifier().isRingBond(sj,i)) {
                            bondFlags |= 0x400;
                        }
                        // The table already holds every pair of the allocated atoms, and the bond
                        // arrays were sized to the source bond count, so the capacity check does
                        // not grow them.
                        connectionTable[index(j, ni)] = (short)(bondCount + 1);
                        ensureCapacity(atomCount,bondCount + 1);
                        bondAtom1[bondCount] = j;
                        bondAtom2[bondCount] = ni;
                        this.bondFlags[bondCount] = bondFlags;
                        bondCount++;
                    }
                }
            }
        }
        resetCC();
    }

    private void resetCC() {
        gearch = null;
    }

    /**
     * A zero value never allocates, so molecules without the property keep a null array and the
     * getters return 0; new arrays take the atom capacity, nodeEdgeList.length.
     */
    private byte[] setProperty(byte[] arr, int i, int val) {
        if (val == 0) {
            if (arr != null) {
                arr[i] = 0;
            }
            return arr;
        }
        if (arr == null) {
            arr = new byte[nodeEdgeList.length];
        }
        arr[i] = (byte)val;
        return arr;
    }

    private short[] setProperty(short[] arr, int i, int val) {
        if (val == 0) {
            if (arr != null) {
                arr[i] = 0;
            }
            return arr;
        }
        if (arr == null) {
            arr = new short[nodeEdgeList.length];
        }
        arr[i] = (short)val;
        return arr;
    }

    /**
     * An existing array is zeroed over the used atoms and reused; a null one is created at
     * capacity, so after reset the property array exists even if it was null before.
     */
    private byte[] clearProperty(byte[] o) {
        if (o != null) {
            Arrays.fill(o,0,atomCount,(byte)0);
            return o;
        }
        return new byte[atomType.length];
    }

    private short[] clearProperty(short[] o) {
        if (o != null) {
            Arrays.fill(o,0,atomCount,(short)0);
            return o;
        }
        return new short[atomType.length];
    }

    private void copyRSG(Molecule mol, int ai) {
        // ai is the index in this structure; the source atom is found by skipping multicenter atoms.
        int si = 0;
        // Counts n down on each non-multicenter atom and keeps going past multicenter atoms, so
        // the loop stops on the source atom that became atom ai. Example: source multicenter, C, R
        // with ai = 1 stops at si = 2.
        for (int n = ai; n > 0 || mol.getAtom(si).getAtno() == MolAtom.MULTICENTER; si++) {
            if (mol.getAtom(si).getAtno() != MolAtom.MULTICENTER) {
                n--;
            }
        }
        MolAtom a = mol.getAtom(si);
        int atomType1 = a.getAtno();
        if (atomType1 == MolAtom.RGROUP) {
            if (rgroupId == null) {
                // Sized to the source atom count, which is at least this structure's atom count.
                rgroupId = new short[mol.getAtomCount()];
            }
            // The value is stored at ai, the index in this structure.
            rgroupId[ai] = (short)a.getRgroup();
        } else if (atomType1 == MolAtom.SGROUP) {
            if (sgroupId == null) {
                sgroupId = new String[mol.getAtomCount()];
            }
            sgroupId[ai] = a.getSymbol();
        }
    }

    // position of the atom pair in the lower triangular connection table
    private int index(int a1, int a2) {

        // Rows are laid out one after another, row a holding a entries, so for a1 > a2 the slot is
        // a1*(a1-1)/2 + a2. Example: (1,0) is 0, (2,0) and (2,1) are 1 and 2, (3,0) is 3.
        return (a1 > a2) ? a1 * (a1 - 1) / 2 + a2 : a2 * (a2 - 1) / 2 + a1;
    }

    private int multicenterAtomCount(Molecule mol) {
        int size = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            size += mol.getAtom(i).getAtno() == MolAtom.MULTICENTER ? 1 : 0;
        }
        return size;
    }

    /**
     * Only the core arrays and the flagged hydrogen, hybridization and valence arrays are created
     * here; charge, radical, mass number, atom map, R-group, stereo and S-group arrays start null
     * and are created when needed.
     */
    private void allocate(int nodeCount, int edgeCount, int flags) {
        this.arrayFlags = flags;
        atomCount = 0;
        bondCount = 0;

        // n atoms have n*(n-1)/2 pairs; with 0 atoms the expression is 0.
        connectionTable = new short[nodeCount * (nodeCount - 1) / 2];
        neighborCount = new byte[nodeCount];
        // Rows start with four slots; addNeighbour extends a full row by one.
        nodeEdgeList = new short[nodeCount][4];

        atomType = new short[nodeCount];
        atomLists = new byte[nodeCount][];

        implicitHcount = (flags & 0x20) != 0 ? new byte[nodeCount] : null;
        explicitHcount = (flags & 0x40) != 0 ? new byte[nodeCount] : null;
        hybridization = (flags & 8) != 0 ? new byte[nodeCount] : null;

        valence = (flags & 0x80) != 0 ? new byte[nodeCount] : null;
        queryProperty = new byte[QUERY_PROPERTY_NAME.length][nodeCount];

        // Flag 1 decides whether bonds are stored at all.
        if ((flags & 1) != 0) {
            bondAtom1 = new short[edgeCount];
            bondAtom2 = new short[edgeCount];
            bondFlags = new int[edgeCount];
        } else {
            bondAtom1 = null;
            bondAtom2 = null;
            bondFlags = null;
        }

    }

    private void ensureCapacity(int nodeCount, int edgeCount) {
        // Growth doubles the requested count. Example: the first atom added to an empty instance
        // gives capacity 2 and a one-slot connection table; the fifth atom at capacity 4 gives
        // capacity 10 and 45 slots.
        if (nodeCount > atomType.length) {
            nodeCount = 2 * nodeCount;
            // Old entries keep their slots, since a pair's slot does not depend on the atom count.
            connectionTable = grow(connectionTable,nodeCount * (nodeCount - 1) / 2);
            neighborCount = grow(neighborCount,nodeCount);
            nodeEdgeList = grow(nodeEdgeList,nodeCount,4);

            atomType = grow(atomType,nodeCount);

            atomLists = grow(atomLists,nodeCount);
            // grow returns null for a null array, so unused properties stay unallocated.
            implicitHcount = grow(implicitHcount,nodeCount);
            explicitHcount = grow(explicitHcount,nodeCount);
            hybridization = grow(hybridization,nodeCount);
            valence = grow(valence,nodeCount);
            // grow2 lengthens each row, keeping one row per query property name.
            queryProperty = grow2(queryProperty,nodeCount);

            extendedAtomType = grow(extendedAtomType,nodeCount);

            radical = grow(radical,nodeCount);
            charge = grow(charge,nodeCount);
            massno = grow(massno,nodeCount);
            atomMap = grow(atomMap,nodeCount);
            rgroupId = grow(rgroupId,nodeCount);
            atomStereo = grow(atomStereo,nodeCount);
            sgroupId = grow(sgroupId, nodeCount);
        }
        // Bond arrays grow only when present; their length is tracked through bondFlags.
        if (bondFlags != null && edgeCount > bondFlags.length) {
            edgeCount = 2 * edgeCount;
            bondAtom1 = grow(bondAtom1,edgeCount);
            bondAtom2 = grow(bondAtom2,edgeCount);
            bondFlags = grow(bondFlags,edgeCount);
        }
    }

    public MPropertyContainer properties() {
        return null;
    }

    /**
     * Prints the full square connection matrix (0 on the diagonal, otherwise bond index plus one
     * or 0), each atom's neighbor list and the atom types to standard output.
     */
    public void dump() {
        System.out.println("name = " + name);
        int nodeCount = atomCount;
        for (int i = 0; i < nodeCount; i++) {
            for (int j = 0; j < nodeCount; j++) {
                if (i == j) {
                    System.out.print("0 ");
                } else {
                    System.out.print(connectionTable[index(i, j)] + " ");
                }
            }
            System.out.println();
        }
        System.out.println();
        System.out.println("bondCount = " + bondCount);
        for (int i = 0; i < nodeCount; i++) {
            for (int j = 0; j < neighborCount[i]; j++) {
                System.out.print(nodeEdgeList[i][j] + ", ");
            }
            System.out.println();
        }
        System.out.println();
        for (int i = 0; i < nodeCount; i++) {
            System.out.print(atomType[i] + ", ");
        }
    }

    private static int[] grow(int[] oldarr, int l) {
        if (oldarr != null) {
            int[] nw = new int[l];                                   
            System.arraycopy(oldarr,0,nw,0,oldarr.length);
            return nw;
        }
        return null;
    }

    private static short[] grow(short[] oldarr, int l) {
        if (oldarr != null) {
            short[] nw = new short[l];
            System.arraycopy(oldarr,0,nw,0,oldarr.length);
            return nw;
        }
        return null;
    }

    private static byte[] grow(byte[] oldarr, int l) {
        if (oldarr != null) {
            byte[] nw = new byte[l];
            System.arraycopy(oldarr,0,nw,0,oldarr.length);
            return nw;
        }
        return null;
    }

    private static String[] grow(String[] oldarr, int l) {
        if (oldarr != null) {
            String[] nw = new String[l];
            System.arraycopy(oldarr,0,nw,0,oldarr.length);
            return nw;
        }
        return null;
    }

    /**
     * Copies each existing row at its own length; new rows get cc slots when cc is non-negative
     * and otherwise stay null.
     */
    private static short[][] grow(short[][] oldarr, int l, int cc) {
        if (oldarr != null) {
            short[][] nw = new short[l][];
            for (int i = 0; i < oldarr.length; i++) {
                if (oldarr[i] != null) {
                    int k = oldarr[i].length;
                    nw[i] = new short[k];
                    System.arraycopy(oldarr[i],0,nw[i],0,k);
                }
            }
            if (cc >= 0) {
                for (int i = oldarr.length; i < l; i++) {
                    nw[i] = new short[cc];
                }
            }
            return nw;
        }
        return (short[][])null;
    }

    /**
     * New rows stay null, as atomLists rows of non-list atoms are.
     */
    private static byte[][] grow(byte[][] oldarr, int l) {
        if (oldarr != null) {
            byte[][] nw = new byte[l][];
            for (int i = 0; i < oldarr.length; i++) {
                if (oldarr[i] != null) {
                    int k = oldarr[i].length;
                    nw[i] = new byte[k];
                    System.arraycopy(oldarr[i],0,nw[i],0,k);
                }
            }
            return nw;
        }
        return (byte[][])null;
    }

    /**
     * Keeps the outer length, one row per name, and lengthens each row to l.
     */
    private static byte[][] grow2(byte[][] oldarr, int l) {
        if (oldarr != null) {
            byte[][] nw = new byte[oldarr.length][l];
            for (int i = 0; i < oldarr.length; i++) {
                System.arraycopy(oldarr[i],0,nw[i],0,oldarr[i].length);
            }
            return nw;
        }
        return (byte[][])null;
    }

    /**
     * Shifts the entries after i down by one within the first l and writes df into the vacated
     * slot l-1; a null array is left alone.
     */
    private static void remove(int[] arr, int i, int l, int df) {
        if (arr != null) {
            System.arraycopy(arr,i + 1,arr,i,l - i - 1);            
            arr[l - 1] = df; 
        }
    }

    private static void remove(short[] arr, int i, int l, int df) {
        if (arr != null) {
            System.arraycopy(arr,i + 1,arr,i,l - i - 1);
            arr[l - 1] = (short)df;
        }
    }

    /**
     * The vacated last slot is set to null; removeAtom puts a fresh row there in nodeEdgeList.
     */
    private static void remove(short[][] arr, int i, int oldatcnt) {
        if (arr != null) {
            System.arraycopy(arr,i + 1,arr,i,oldatcnt - i - 1);           
            arr[oldatcnt - 1] = null;
        }
    }

    private static void remove(byte[] arr, int i, int l, int df) {
        if (arr != null) {
            System.arraycopy(arr,i + 1,arr,i,l - i - 1);
            arr[l - 1] = (byte)df;
        }
    }

    private static void remove(byte[][] arr, int i, int oldatcnt) {
        if (arr != null) {
            System.arraycopy(arr,i + 1,arr,i,oldatcnt - i - 1);
            arr[oldatcnt - 1] = null;
        }
    }

    private static void remove(String[] arr, int i, int oldatcnt) {
        if (arr != null) {
            System.arraycopy(arr,i + 1,arr,i,oldatcnt - i - 1);
            arr[oldatcnt - 1] = null;
        }
    }
}
