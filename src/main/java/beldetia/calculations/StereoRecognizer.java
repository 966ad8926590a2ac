package beldetia.calculations;

import beldetia.core.util.BondTable;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

/**
 * Recognizer for stereogenic elements of a molecule graph.
 * 
 * Elements recognized:
 * -tetrahedral stereo centres
 * -double bonds for which a cis,trans descriptor can be calculated
 * -stereo axes (cumulenes and biphenyl-type bonds)
 */
public final class StereoRecognizer {
	
	private MoleculeGraph mol = null;
	private BitSet activeAtomSet = null;

	//each one of the elements describes a stereogroup:
	// {stereo_type,stereo parity,atom-d1,atom-d2,low-prior left lig, others...}
	private ArrayList<int[]> stereoGroup = null;

	//TH - tetrahedral atom
	//CT - cis/trans double bond
	//AXIAL - stereo axis
	public static final int TH = 1;
    public static final int CT = 2;
    public static final int AXIAL = 3;

	//parity values
    public static final int ODD = 1;
    public static final int EVEN = 2;
    private static final int ODDEVEN = 3;

	//bond environment flags on an atom
    private static final int ONE_DB_BOND = 1;
    private static final int TWO_DB_BOND = 2;
    private static final int MORE_DB_BOND = 4;
	
    private static final int ONE_AROM_BOND = 8;
    private static final int TWO_AROM_BOND = 16;
    private static final int MORE_AROM_BOND = 32;
	
    private static final int HASWEDGE = 64;
	
    private static final int GRINV_COMMON_RINGBOND_2 = 64;
    private static final int GRINV_COMMON_RINGBOND_3 = 128;
	private static final int GRINV_MORE_COMMON_IN_RING = 256;
	private static final int FOUR_DIFF_GRINV = 512;
	private static final int THREE_DIFF_GRINV = 1024;
	private static final int RIGID = 2048;
    private static final int RINGATOM = 4096;
	
	private static final double DET2_THRESHOLD = 1e-16;

	
    /**
     * Returns false for 0D or 1D input; results are then empty. Stereo definitions and active
     * atoms refer to atom indices of the input, which the clone keeps.
     */
    public boolean calculateStereoAtoms(MoleculeGraph cmpd) {		
		final int atomnumber = cmpd.getAtomCount();
		activeAtomSet = null;
		stereoGroup = new ArrayList<int[]>();
		if (cmpd.getDim() < 2) {					
			return false;
		}
		initialize(cmpd);
		int[] grinv = new int[atomnumber];
		int[] iflag = new int[atomnumber];
		BitSet activeAtoms = getActiveAtoms(mol, grinv, iflag);		
		generateDescriptorPairs(activeAtoms,grinv,iflag);				
		// Active atoms are reduced to those that ended up in a stereo group.
		activeAtomSet = keepUsedAtoms(activeAtoms,stereoGroup);
		return true;
	}
	
	private void initialize(MoleculeGraph cmpd){
		// Works on a clone because aromatize changes bond types; the caller's molecule stays
		// unchanged.
		mol = (MoleculeGraph)cmpd.clone();
		mol.aromatize();
	}

	public int[][] getStereoDefinitions() {
		if (stereoGroup == null) {
			return new int[0][0];
		}
		return stereoGroup.toArray(new int[stereoGroup.size()][]);
	}

	public BitSet getActiveAtoms() {
		if (activeAtomSet == null) {
			return new BitSet(0);
		}
		return activeAtomSet;
	}

	/**
	 * The given set is cleared and reused as the result. TH groups add the centre only; CT and
	 * AXIAL groups add both pillar atoms.
	 */
	private static BitSet keepUsedAtoms(BitSet atoms, ArrayList<int[]> stereoGroup) {
		atoms.clear();
		for(int[] element: stereoGroup){			
			switch(element[0]){
				case TH:{		
					atoms.set(element[2]);
					break;
				}	
				case CT:
                case AXIAL:{		
					atoms.set(element[2]);
					atoms.set(element[3]);
					break;
				}	
				default:System.err.println("no such stereo element");
			}	
		}
		return atoms;
    }

	/**
    Gets all those atoms that can be stereogenic and sets the bond environment flags of the atoms.
    <ul>
    	<li> atom with three or four single or aromatic bonds having at least three different neighbours
    	<li> atom with one double bond and different substituents
    </ul> 
    @param m The molecule
    @param grinv grinv values of atoms
    @param iflag bond environment flags of atoms
    @return A BitSet marking the possible stereoatoms.
             size of the bitset is the number of atom in the molecule.
    */
	private static BitSet getActiveAtoms(MoleculeGraph m, int[] grinv, int[] iflag) {		
		final int atomnumber = m.getAtomCount();
		BitSet pyramidalRR = new BitSet(atomnumber);
		int[][] ctab = m.getCtab();
		final int[] neighbor_iv = new int[4];

		// Grinv ranks are filled into the caller's array and reused by later steps.
		m.getGrinv(grinv,3);							

		for (int i = 0; i < atomnumber; i++) {
			//check pyramidal basis atoms
			MolAtom atom = m.getAtom(i);
			final int degree = atom.getBondCount();		
			if(degree >=2 && degree <=4){
				// initialize neighbor valence array
				for (int k = degree; k < 4; k++) {
					neighbor_iv[k] = -1;
				}

				int[] neighborIdArr = ctab[i];				
				int cdb = 0;
				int parj = 0;
				int caroma=0;
				boolean done = false;

				// Any bond that is not single, double or aromatic stops the scan and the atom gets
				// no flags at all.
				for (int j = 0; j < degree && !done; j++) {
					MolBond bond1 = atom.getBond(j);					
					int bt = bond1.getFlags();
					if((bt & MolBond.STEREO1_MASK) != 0){//up or down wedge
						iflag[i] |= HASWEDGE;
					}					
					bt = bond1.getType();
					if(bt == MolBond.DOUBLE){
						cdb++;
						continue;
					}else if (bt == MolBond.SINGLE) {
						neighbor_iv[parj++] = grinv[neighborIdArr[j]];						
						continue;
					}
					else if(bt==MolBond.AROMATIC){
						caroma++;
						neighbor_iv[parj++] = grinv[neighborIdArr[j]];						
						continue;						
					}
					done = true;
				}
				if(!done){// only if everything is single, double or aromatic bond							
					//check pyramidal stereocentres:
					if (cdb == 0) {	//pyramidal basis						
						// A three-coordinated centre needs all three neighbours ranked; grinv -1
						// marks an unranked neighbour.
						if (parj == 3 && neighbor_iv[0] != -1 && neighbor_iv[1] != -1 && neighbor_iv[2] != -1) {
							// center cannot be stereo if two or more same grin
							if (threeDifferent(neighbor_iv)) {
								pyramidalRR.set(i);
							}							
						} else if(parj==4) {
							if (threeDifferent(neighbor_iv)) {
								pyramidalRR.set(i);
							}														
						}
					}
					//check double bond-stereocentres:
					else if(cdb==1){
						// A double-bonded atom is marked rigid so the chain walk can pass through
						// it.
						iflag[i] =  iflag[i]|ONE_DB_BOND|RIGID;
						// One double bond plus one single ligand is enough; the implicit hydrogen
						// is the second substituent.
						if (parj == 1 && neighbor_iv[0] != -1) {	//grin!=-1						
							pyramidalRR.set(i);
						} else if (parj == 2 && neighbor_iv[0] != neighbor_iv[1]) {
							pyramidalRR.set(i);
						}						
					}else if(cdb==2){
						iflag[i] |= TWO_DB_BOND|RIGID;
					}else if(cdb>2){
						iflag[i] |= MORE_DB_BOND|RIGID;
					}
					//mark aromatic
					switch(caroma){
						case 0:break;
						case 1:iflag[i] |= ONE_AROM_BOND;break;
						case 2:iflag[i] |= TWO_AROM_BOND;break;
						default:iflag[i] |= MORE_AROM_BOND;
					}
				}// if doesnt terminate early										
			}
		}// atom.for		
		return pyramidalRR;		
    }

	private void generateDescriptorPairs(BitSet activeAtoms, int[] grinv, int[] iflag){
		MoleculeGraph m = mol;
		int natom = m.getAtomCount();		
		int[][] ctab = mol.getCtab();//the connection table
		// A copy is used so later group builders can clear used atoms without changing the
		// original candidate set.
		BitSet activeAtomSet = (BitSet)activeAtoms.clone();		
		long[] sssrBondIs = m.getSSSRBondSetInLong();
		setRingAtoms(sssrBondIs,iflag,m);
		//find all double bond stereo centre
		simpleDoubleBondStereo(m,ctab,activeAtomSet);		
		stereoGroup.addAll(biphenilNonTH(m,activeAtoms,grinv,sssrBondIs,iflag));		
		BondTable bondTable = m.getBondTable();
		//calculate grinv stuff
		for(int i = activeAtomSet.nextSetBit(0);i>=0;i=activeAtomSet.nextSetBit(i+1)){
			int flag = calcGrinvDiffs(i,iflag[i],ctab[i],grinv,sssrBondIs,bondTable);
			iflag[i] |= flag;
		}
		for(int i = activeAtomSet.nextSetBit(0);i>=0;i=activeAtomSet.nextSetBit(i+1)){			
			int flag = iflag[i];
			if((flag & FOUR_DIFF_GRINV)!=0){// tetrahedral stereocentre
				// Only atoms that really became tetrahedral are removed from the candidate set.
				if(isTHStereo(i,m)){					
					addTetrahedralST(i,m,ctab[i],stereoGroup);
					activeAtomSet.clear(i);										
				}
			}
			else if((flag&ONE_DB_BOND)!=0){
				// The path set starts with the start atom so the search never returns to it.
				BitSet rigidSet = new BitSet(natom);
				rigidSet.set(i);
				locateRigidStrDB(i,m,ctab,iflag,stereoGroup,0,activeAtomSet,sssrBondIs,rigidSet);	
			}
		}
		
	}

	private void setRingAtoms(long[] sssrBondIs, int[] iflag,MoleculeGraph m){
		int nbond = m.getBondCount();
		for(int i=0;i<nbond;i++){						
			if(get(i,sssrBondIs)){
				MolBond b = m.getBond(i);
				int i1 = m.indexOf(b.getAtom1());
				int i2 = m.indexOf(b.getAtom2());
				iflag[i1] |= RINGATOM;
				iflag[i2] |= RINGATOM;
			}
		}	
	}	
	
	/**
	 looks for rigid stereo groups starting at the double bonds of an atom
	 modifies activeAtoms: used atoms are deleted
	 @param atom1 the starting atom
	 @param level recursion level
	 @param rigidSet atoms of the current path
	 */	
	private static void locateRigidStrDB(int atom1,MoleculeGraph m, int[][] ctab, int[] iflag, ArrayList<int[]> sGroup,
								   int level, BitSet activeAtoms, long[] sssrBondIs, BitSet rigidSet){
        final int[] neighbor1 = ctab[atom1];
		final MolAtom atom = m.getAtom(atom1);
		for (int j = 0; j < neighbor1.length; j++) {
			int atom2 = neighbor1[j];			
			int Bt = atom.getBond(j).getType();
			// Only neighbours flagged rigid are followed; the path set is restored after each
			// branch so sibling branches see the same path.
			if (Bt == MolBond.DOUBLE && (iflag[atom2]&RIGID)!=0) {				
				rigidSet.set(atom2);
        locateRigidStrThoughDB(atom2,atom1,m,ctab,iflag,sGroup,level+1,atom1,activeAtoms,sssrBondIs,rigidSet);
        rigidSet.clear(atom2);
			}
		}						
	}

  /**
   recursive function to locate a pillars of the rigid double bond stereoatoms
   with two stereo pillars
   @param atom current atom
   @param fromatom "previous" atom
   @param level - recursion level
   @param curatom - the starting pillar atom
	 */	 
  private static void locateRigidStrThoughDB(int atom, int fromatom, MoleculeGraph m, int[][] ctab, int[] iflag,
                                     ArrayList<int[]> sGroup, int level, int curatom,BitSet activeAtoms,long[] sSSRBondIS,BitSet rigidSet){
		final MolAtom a = m.getAtom(atom);//molAtom of atom
    final int[] neighbors = ctab[atom];
		int flag = iflag[atom];
		// A chain end with one double bond closes a group; a non-ring end must still be a
		// candidate, and a ring end is followed through the ring.
		if ((flag & ONE_DB_BOND) != 0) {//end of the double bond chain
			if ((flag & RINGATOM) == 0 && activeAtoms.get(atom)) {
				rigidSet.set(atom);
				addTwoPillarStereoGroup(m,ctab,sGroup,level,activeAtoms,curatom,atom,rigidSet);

			} else if ((flag & RINGATOM) != 0) {//ringatom
				locateRigidStrThroughRR(atom,fromatom,m,ctab,iflag,sGroup,level+1,curatom,activeAtoms,sSSRBondIS,rigidSet);
			}
		} else if((flag & TWO_DB_BOND) != 0) {//cumulated double bonds
			for (int j=0;j<neighbors.length;j++) {				
				int atom2 = neighbors[j];
				int type = a.getBond(j).getType();				
				if (atom2 != fromatom && type == MolBond.DOUBLE && (iflag[atom2] & RIGID) != 0) {
					rigidSet.set(atom2);
          locateRigidStrThoughDB(atom2,atom,m,ctab,iflag,sGroup,level+1,curatom,activeAtoms,sSSRBondIS,rigidSet);
          rigidSet.clear(atom2);
				}
			}
		}
	}
	
	//odd level: cis/trans group, even level: axial group
	private static void addTwoPillarStereoGroup(MoleculeGraph m,int[][] ctab,ArrayList<int[]> sGroup,
												int level,BitSet activeAtoms,int atom1, int atom2, BitSet rigidSet){
		// An odd number of double bonds gives cis/trans geometry; an even number gives an axis, as
		// in allenes.
		if (level % 2 == 1) {
			addStereoGroupCT(atom1,atom2,m,ctab,sGroup,activeAtoms,rigidSet);
		} else {
			addStereoGroupAxial(atom1,atom2,m,ctab,sGroup,activeAtoms,rigidSet);				
		}		
  }

  private static void locateRigidStrThroughRR(int atom, int fromatom, MoleculeGraph m, int[][] ctab, int[] iflag, 
                                       ArrayList<int[]> sGroup, int level, int curatom, BitSet activeAtoms, long[] sSSRBondIS,BitSet rigidSet){
    // A ring atom with fewer than three neighbours has no substituent and cannot end a group.
    if(ctab[atom].length < 3){
      return;          
    }    
    BitSet targets = locateFacingNodes(atom, fromatom, rigidSet, m, ctab,sSSRBondIS);
    
    for(int i = targets.nextSetBit(0);i>=0;i=targets.nextSetBit(i+1)){
      if(activeAtoms.get(i)){
        addTwoPillarStereoGroup(m,ctab,sGroup,level,activeAtoms,curatom,i,rigidSet);        
      }      
    }    
  }

  private static BitSet locateFacingNodes(int atom1, int atom2, BitSet rigidSet, MoleculeGraph mol, int[][] ctab, long[] sSSRBondIS){      
    final int natoms = ctab.length;
    BitSet activeatomSet = new BitSet(natoms);
    boolean hit = false;
    int[] valencyIs = new int[natoms];
    BondTable bt = mol.getBondTable();
    // Both the ring entry atom and the atom before it are marked visited so the search runs only
    // around the ring.
    rigidSet.set(atom1);
    activeatomSet.set(atom1);
    rigidSet.set(atom2);
    // Breadth-first steps over ring bonds only, until some atom is reached from two directions or
    // no atoms are left.
    do{      
      hit = stepBranch(activeatomSet,rigidSet,valencyIs,ctab,bt,sSSRBondIS);
    }while(!hit && activeatomSet.cardinality()>0);

    //atoms reached from more than one direction
    BitSet returnSet = new BitSet();

    for (int j = 0; j < valencyIs.length; j++) {
      if (valencyIs[j]>1){
        returnSet.set(j);      
      }
    }    
    return returnSet;
  }

  private static boolean stepBranch(BitSet currentset, BitSet visitedset, int[] valencyIs, int[][] ctab, BondTable bt, long[] sSSRBondIS){
    boolean hit = false;        
    // Counts are cleared before each step; the caller reads the last step's counts.
    Arrays.fill(valencyIs,0);
    for (int i = currentset.nextSetBit(0);i>=0;i=currentset.nextSetBit(i+1)) {
      final int[] neighbors = ctab[i];
      for (int j=0;j<neighbors.length;j++) {
        final int newatom = neighbors[j];
        if (!visitedset.get(newatom)) {
          int bnum = bt.getBondIndex(i,newatom);
          if (get(bnum,sSSRBondIS)){
            // Counts how many current atoms reach this atom over a ring bond in this step.
            valencyIs[newatom] += 1;            
          }
        }
      }
    }
    currentset.clear();
    int number = valencyIs.length;
    for (int i=0;i<number;i++) {
      if (valencyIs[i] > 0){
        if (valencyIs[i] > 1){
          hit = true;
        }
        visitedset.set(i);
        currentset.set(i);
      }
    }
    return hit;
  }

	/** adds an axial stereo group for the two pillar atoms
	 */
	private static void addStereoGroupAxial(int atom1, int atom2, MoleculeGraph m, int[][] ctab,ArrayList<int[]> sGroup,BitSet activeAtoms,BitSet rigidSet){
		switch(m.getDim()){
			case 2:addStereoGroupAxial2D(atom1,atom2,m,ctab,sGroup,activeAtoms,rigidSet); break;
			case 3:addStereoGroupAxial3D(atom1,atom2,m,ctab,sGroup,activeAtoms,rigidSet); break;
			default:System.err.println("Not supported Molecule dimension.");
		}
	}
	
	private static void addStereoGroupAxial2D(int atom1, int atom2, MoleculeGraph m, int[][] ctab,ArrayList<int[]> sGroup,BitSet activeAtoms,BitSet rigidSet){
		final int[] neighborIds1 = ctab[atom1];
		MolAtom a1 = m.getAtom(atom1);
		// The wedged ligand is put first so the 2D parity can use its flag.
		int[] gli = getFirstOrWedgeLigandIdx(a1,neighborIds1,rigidSet);
		int l1i1 = gli[0];
		int l1_1 = neighborIds1[l1i1];
		int l1_2 = gli[1]==-1?-1:neighborIds1[gli[1]];		
		MolBond b1 = a1.getBond(l1i1);
		MolAtom l1 = a1.getLigand(l1i1);
		final int[] neighborIds2 = ctab[atom2];		
		MolAtom a2  = m.getAtom(atom2);
		int[] gli2 = getFirstOrWedgeLigandIdx(a2,neighborIds2,rigidSet);
		int l2i1 = gli2[0];
		int l2_1 = neighborIds2[l2i1];
		int l2_2 = gli2[1]==-1?-1:neighborIds2[gli2[1]];		  				  
		MolBond b2 = a2.getBond(l2i1);
		MolAtom l2 = a2.getLigand(l2i1);
		int parity = axialParity(l1,a1,a2,l2,b1,b2);
		if(parity==0){
			return;
		}
		// Layout: type, parity, atom1, atom2, first ligand of each pillar, then second ligands or
		// -1.
		int[] descriptor = new int[2+6];
		//{type-parity-atom1-atom2-1stgr left-1st gr right-2nd gr left-2nd gr right}
		descriptor[0] = AXIAL;
		descriptor[1] = parity;
		descriptor[2] = atom1;
		descriptor[3] = atom2;
		descriptor[4] = l1_1;
		descriptor[5] = l2_1;
		descriptor[6] = l1_2;
		descriptor[7] = l2_2;		
		sGroup.add(descriptor);					
		activeAtoms.clear(atom1);
		activeAtoms.clear(atom2);				
	}
	
	private static void addStereoGroupAxial3D(int atom1, int atom2, MoleculeGraph m, int[][] ctab,ArrayList<int[]> sGroup,BitSet activeAtoms,BitSet rigidSet){
		final int[] neighborIds1 = ctab[atom1];
		MolAtom a1 = m.getAtom(atom1);
		int[] gli = getFirstLigandIdx(neighborIds1,rigidSet);
		int l1i1 = gli[0];//first unused
		int l1_1 = neighborIds1[l1i1];
		int l1_2 = gli[1]==-1?-1:neighborIds1[gli[1]];		
		MolBond b1 = a1.getBond(l1i1);
		MolAtom l1 = a1.getLigand(l1i1);
		final int[] neighborIds2 = ctab[atom2];		
		MolAtom a2  = m.getAtom(atom2);
		int[] gli2 = getFirstLigandIdx(neighborIds2,rigidSet);
		int l2i1 = gli2[0];
		int l2_1 = neighborIds2[l2i1];
		int l2_2 = gli2[1]==-1?-1:neighborIds2[gli2[1]];		  				  
		MolBond b2 = a2.getBond(l2i1);
		MolAtom l2 = a2.getLigand(l2i1);
		int parity = axialParity(l1,a1,a2,l2,b1,b2);
		if(parity==0){
			return;
		}
		int[] descriptor = new int[2+6];
		//{type-parity-atom1-atom2-1stgr left-1st gr right-2nd gr left-2nd gr right}
		descriptor[0] = AXIAL;
		descriptor[1] = parity;
		descriptor[2] = atom1;
		descriptor[3] = atom2;
		descriptor[4] = l1_1;
		descriptor[5] = l2_1;
		descriptor[6] = l1_2;
		descriptor[7] = l2_2;	
		sGroup.add(descriptor);					
		activeAtoms.clear(atom1);
		activeAtoms.clear(atom2);				
	}

	private static void addStereoGroupCTDB(int atom1, int atom2, MoleculeGraph m, int[][] ctab, 
	                                       ArrayList<int[]> sGroup,BitSet activeAtoms){
		final int[] neighborIds1 = ctab[atom1];
		MolAtom a1 = m.getAtom(atom1);
		int[] gli = getDBFirstLigandIdx(a1);
		int l1i1 = gli[0];//first unused
		int l1_1 = neighborIds1[l1i1];
		int l1_2 = gli[1]==-1?-1:neighborIds1[gli[1]];		
		MolAtom l1 = a1.getLigand(l1i1);
		final int[] neighborIds2 = ctab[atom2];		
		MolAtom a2  = m.getAtom(atom2);  				  
		int[] gli2 = getDBFirstLigandIdx(a2);
		int l2i1 = gli2[0];
		int l2_1 = neighborIds2[l2i1];
		int l2_2 = gli2[1]==-1?-1:neighborIds2[gli2[1]];		
		MolAtom l2 = a2.getLigand(l2i1);
		int[] descriptor = new int[2+6];
		//{type-parity-atom1-atom2-1stgr left-1st gr right-2nd gr left-2nd gr right}
		descriptor[0] = CT;
		descriptor[2] = atom1;
		descriptor[3] = atom2;
		descriptor[4] = l1_1;
		descriptor[5] = l2_1;
		descriptor[6] = l1_2;
		descriptor[7] = l2_2;
		// Parity comes from the first non-double ligand of each end.
		int parity = MolBond.calcStereo2(l1,a1,a2,l2);
		descriptor[1] = parity;
		sGroup.add(descriptor);					
		activeAtoms.clear(atom1);
		activeAtoms.clear(atom2);
	}
	
	private static void addStereoGroupCT(int atom1, int atom2, MoleculeGraph m, int[][] ctab, 
	                                     ArrayList<int[]> sGroup,BitSet activeAtoms,BitSet rigidSet){
		final int[] neighborIds1 = ctab[atom1];
		MolAtom a1 = m.getAtom(atom1);
		int[] gli = getFirstLigandIdx(neighborIds1,rigidSet);
		int l1i1 = gli[0];//first unused
		int l1_1 = neighborIds1[l1i1];
		int l1_2 = gli[1]==-1?-1:neighborIds1[gli[1]];		
		MolAtom l1 = a1.getLigand(l1i1);
		final int[] neighborIds2 = ctab[atom2];		
		MolAtom a2  = m.getAtom(atom2);  				  
		int[] gli2 = getFirstLigandIdx(neighborIds2,rigidSet);
		int l2i1 = gli2[0];
		int l2_1 = neighborIds2[l2i1];
		int l2_2 = gli2[1]==-1?-1:neighborIds2[gli2[1]];		
		MolAtom l2 = a2.getLigand(l2i1);
		int[] descriptor = new int[2+6];
		//{type-parity-atom1-atom2-1stgr left-1st gr right-2nd gr left-2nd gr right}
		descriptor[0] = CT;
		descriptor[2] = atom1;
		descriptor[3] = atom2;
		descriptor[4] = l1_1;
		descriptor[5] = l2_1;
		descriptor[6] = l1_2;
		descriptor[7] = l2_2;
		int parity = MolBond.calcStereo2(l1,a1,a2,l2);
		descriptor[1] = parity;
		sGroup.add(descriptor);					
		activeAtoms.clear(atom1);
		activeAtoms.clear(atom2);
  }

  // find the indexes of the first two ligands not in the given set
	private static int[] getFirstLigandIdx(int[] ligandIds,BitSet excluded){
		int[] returnarr = new int[2];
		Arrays.fill(returnarr,-1);		
		int retind = 0;
		int natom = ligandIds.length;
		for (int j = 0; j < natom; j++) {		   
		    // At most two ligands may be outside the set; a third would overflow the two-slot
		    // result.
		    if(!excluded.get(ligandIds[j])){
		    	returnarr[retind++]=j;
		    }				
		}		
		return returnarr;
	}
	
	//find the indexes of the first two ligands not in the given set,
	//a ligand connected with a wedge is always returned first
	private static int[] getFirstOrWedgeLigandIdx(MolAtom a1,int[] ligandIds,BitSet excluded){
		int[] returnarr = new int[2];
		Arrays.fill(returnarr,-1);
		int retind = 0;
		int natom = ligandIds.length;
		for (int j = 0; j < natom; j++) {
			MolBond bond = a1.getBond(j);		   
		    if(!excluded.get(ligandIds[j])){
						int flag = bond.getFlags();
						if((flag & MolBond.STEREO1_MASK) != 0){//up or down wedge
							// A wedged ligand goes to slot 0; if slot 0 is already taken, the
							// earlier ligand moves to slot 1.
							if(retind==0){
								retind++;
							}else{
								swap(returnarr);
							}
							returnarr[0]=j;
						}else{
				  		returnarr[retind++] = j;
						}		    	
		    }				
		}		
		return returnarr;
	}
	
	// find the first two ligand indexes whose bonds are not double bonds
	private static int[] getDBFirstLigandIdx(MolAtom a1){
		int[] returnarr = new int[2];
		Arrays.fill(returnarr,-1);
		final int natom = a1.getBondCount();
		int retind = 0;
		for (int j = 0; j < natom; j++) {
			int bondType = a1.getBond(j).getType();
			// Skips the double bond between the pillars; more than two other bonds would overflow
			// the result.
			if(bondType != MolBond.DOUBLE){
				returnarr[retind++] = j;
			}
		}
		return returnarr;
	}

	private static void swap(int[] arr){
		int tmp = arr[1];
		arr[1]=arr[0];
		arr[0] = tmp;
	}
	
	/**
	 finds stereo axes of biphenyl-type (atropisomeric) single bonds
	 between ring atoms that are not ring bonds
	*/
	private static ArrayList<int[]> biphenilNonTH(MoleculeGraph m, BitSet activeAtoms, int[] grinv, long[] sSSRBondIS, int[] iflag) {
		ArrayList<int[]> sGroup = new ArrayList<int[]>();
		int[][] ctab = m.getCtab();
		int[] values = new int[7];
		int bn = m.getBondCount();
		for (int j = 0; j < bn; j++) {
			if (get(j, sSSRBondIS)) {
				continue;
			}		  //ring bond
			MolBond b = m.getBond(j);
			MolAtom bat1 = b.getAtom1();
			int atom1Idx = m.indexOf(bat1);
			MolAtom bat2 = b.getAtom2();
			int atom2Idx = m.indexOf(bat2);
			if (b.getType() != MolBond.SINGLE) {
				continue;
			}
			if ((iflag[atom1Idx] & RINGATOM) == 0 || (iflag[atom2Idx] & RINGATOM) == 0) {
				continue;
			}
			if (bat1.getBondCount() != 3 || bat2.getBondCount() != 3) {
				continue;
			}
			// Slots 3 to 5 are reset only here, so the wedge counters of the second atom add to
			// those of the first.
			values[0] = 0;
			values[3] = values[4] = values[5] = 0;
			values[1] = values[2] = -1;
			values[6] = -1;
			checkAtropAtomLigand(bat1,b,ctab[atom1Idx],values);
			int ligandcount = values[0];
			if (ligandcount <= 1) {
				continue; //both atoms should have different substituents
			}
			int ligand1 = values[1];
			int ligand2 = values[2];
			int sbond1 = values[3];
			int dbond1 = values[4];
			int arbond1 = values[5];
			int wedindex1 = values[6];
			MolBond wedgebond1 = wedindex1 == -1 ? null : bat1.getBond(wedindex1);
			// Fewer than two aromatic ligands leaves a slot at -1; such atoms get no axis.
			if (ligand1 < 0 || ligand2 < 0) {
				continue; //one of the ligand is H: impossible to model stereodescriptor here
			}
			// Equal grinv ligands on one side make the axis non-stereogenic.
			if (grinv[ligand1] == grinv[ligand2]) {
				continue;
			}
			//the counters of the first atom are kept
			values[1] = values[2] = -1;
			values[6] = -1;
			checkAtropAtomLigand(bat2,b,ctab[atom2Idx],values);
			int ligandcount2 = values[0];
			if (ligandcount2 <= 1) {
				continue;
			}
			int ligand3 = values[1];
			int ligand4 = values[2];
			int sbond2 = values[3];
			int dbond2 = values[4];
			int arbond2 = values[5];
			int wedindex2 = values[6];
			MolBond wedgebond2 = wedindex2 == -1 ? null : bat2.getBond(wedindex2);
			if (ligand3 < 0 || ligand4 < 0) {
				continue;
			}	//its imposible to model steredescriptor here
			if (grinv[ligand3] == grinv[ligand4]) {
				continue;
			}

			int arcount = 0;
			for (int k = 0; k < bat1.getBondCount(); k++) {
				MolBond kb = bat1.getBond(k);
				if (kb.getType() == MolBond.AROMATIC) {
					// Only aromatic neighbours with more than two bonds count, that is ring fusion
					// or substituted positions.
					if (kb.getOtherAtom(bat1).getBondCount() > 2) {
						arcount++;
					}
				}
			}
			if (arcount == 0) {
				continue;
			}
			int arcount2 = 0;
			for (int k = 0; k < bat2.getBondCount(); k++) {
				MolBond kb = bat2.getBond(k);
				if (kb.getType() == MolBond.AROMATIC) {
					MolAtom other = kb.getOtherAtom(bat2);
					if (other.getBondCount() > 2) {
						arcount2++;
					}
				}
			}
			if (arcount2 == 0) {
				continue;
			}
			// An axis is only kept when at least one side has more than one such aromatic
			// neighbour.
			if (arcount > 1 || arcount2 > 1) {
				MolAtom ligandMolAtom1 = m.getAtom(ligand1);
				MolAtom ligandMolAtom2 = m.getAtom(ligand3);
				int wedgecount = sbond2 + dbond2;
				// In 2D the parity is only computed when the second atom has exactly one up or
				// down wedge; otherwise 0 drops the axis. Other stereo flags on the second atom
				// give ODDEVEN.
				int axialParity = m.getDim() == 2 && (wedgecount > 1 || wedgecount == 0) ? 0
				    : arbond2 > 0 ? ODDEVEN : axialParity(ligandMolAtom1,bat1,bat2,ligandMolAtom2,wedgebond1,wedgebond2);
				if (axialParity != 0) {
					int[] descriptor = new int[2 + 6];
					//{type-parity-atom1-atom2-1stgr left-1stgr right-2ndgr left-2ndgr right}					
					descriptor[0] = AXIAL;
					descriptor[1] = axialParity;
					descriptor[2] = atom1Idx;
					descriptor[3] = atom2Idx;
					descriptor[4] = ligand1;
					descriptor[5] = ligand3;
					descriptor[6] = ligand2;
					descriptor[7] = ligand4;					
					sGroup.add(descriptor);
				}
			}
		}
		return sGroup;
	}		
    
	/** Retrieves the aromatic neighbor ligands and some bond properties.
	 pattern  
	 0-ligand count,1-first ligand, 2-second ligand,3-wedge up count
	 4-wedge down count, 5-other stereo flag count, 6-index of the wedged or the first aromatic bond
	 @param atom1 from this pillar-atom
	 @param bond the axis bond
	 @param neighbors index of ligands
	 @param values building up the result in packed format
	 */
	private static void checkAtropAtomLigand(MolAtom atom1,MolBond bond,int[] neighbors,int[] values) {
		// Result slots start at 1; at most two aromatic ligands fit, and reaching a third writes
		// into slot 3 before the early return.
		int curind = 1;
		for (int i = 0; i < atom1.getBondCount(); i++) {
			MolBond kb2 = atom1.getBond(i);			
			if (bond != kb2) {
				if (kb2.getType() == MolBond.AROMATIC) {

					int bn = neighbors[i];
					values[curind++] = bn;
					// Slot 6 keeps the first aromatic bond index until a flagged bond replaces it.
					if(values[6]==-1){values[6]=i;}
					int flag = getBondFlag(kb2,atom1,true);					
					if(flag != 0){
						if(flag==MolBond.UP){//wedge up
							values[3]++;
						}else if(flag==MolBond.DOWN){//wedge down
							values[4]++;
						}else{
							values[5]++;
						}
						values[6]=i;
					    // A flagged bond found as the second ligand is moved to slot 1, so the
					    // wedged ligand is always first.
					    if(curind>2){//flag found at the second bond: swap first two index
				    		int tmp = values[2];
				    		values[2]=values[1];
				    		values[1]=tmp;
					    }
					}
					values[0] = values[0] + 1;
					if (curind > 3) {
						System.err.println("We should not arrive here");
						return;
					}
				}
			}
		}
	}
	
	private static int axialParity(MolAtom o,MolAtom a,MolAtom b,MolAtom o2,MolBond wedged1,MolBond wedged2){
		DPoint3 v1 = new DPoint3(a.getX()-o.getX(),a.getY()-o.getY(),a.getZ()-o.getZ());//atom 1
		DPoint3 v2 = new DPoint3(a.getX()-b.getX(),a.getY()-b.getY(),a.getZ()-b.getZ());//atom 1
		DPoint3 v3 = new DPoint3(b.getX()-o2.getX(),b.getY()-o2.getY(),b.getZ()-o2.getZ());//atom 2	
		int dim = 3;//dimension of the coordinates
		// Coordinates count as 2D only when all three vectors lie exactly in the z=0 plane; wedge
		// flags below then lift a ligand out of the plane to give the triple product a sign.
		if(v1.z==0 && v2.z==0 && v3.z==0){			
			dim = 2;
		}
		// Only a wedge that starts at the pillar atom counts, and only when the vector has no z
		// component of its own; a stereo flag other than up or down makes the axis undecidable.
		int flag = getBondFlag(wedged1,a,true);
		if(flag != 0  && v1.z==0){
        if(flag == 16){//wedge up
				v1.z = 1;
        } else if(flag == 32){//wedge down
				v1.z=-1;
        } else{
          return ODDEVEN;             
        }
		}
		flag = getBondFlag(wedged2,b,true);
		if(flag != 0 && v3.z==0){
			if(flag==16){//wedge up
				v3.z = 1;
			} else if(flag==32){//wedge down
				v3.z=-1;
			} else{
				return ODDEVEN;
			}
		}
		int det = determinantToParity(v1.x,v1.y,v1.z,v2.x,v2.y,v2.z,v3.x,v3.y,v3.z,dim);
		// An undecidable determinant is turned into 0, which callers treat as no stereo group.
		if (det == ODDEVEN){
			det=0;
		}

		return det;		
    }

	private static boolean isTHStereo(int atom1,MoleculeGraph m){
		boolean allowsDoubleBond = false;		
		MolAtom anatom = m.getAtom(atom1);
		// N, P and S may be centres with double bonds, as in sulfoxides or phosphine oxides.
		switch(anatom.getAtno()){
			case 7://pyramidal N	
			case 15://P 3-coordinated
			case 16://S 3-coordinated
				allowsDoubleBond=true; break;
			default:allowsDoubleBond=false;
		}
		final int degree = anatom.getBondCount();
        int cdb = 0;
        for(int i=0;i<degree;i++){
			int bondType = anatom.getBond(i).getType(); 
			if(bondType==MolBond.DOUBLE){
				cdb++;
				if(!allowsDoubleBond){
					return false;
				}else{
					MolAtom ligand = anatom.getLigand(i);
					if(cdb>2){
						return false;
					}else if(ligand.getBondCount()!=1 && ligand.getCharge()==0){
						return false;
					}
				}
			}else if(bondType > MolBond.DOUBLE){
		  	return false;
			}
        }	
		return true;
	}

	/**
	* adds a tetrahedral stereo group
	*/
	private static void addTetrahedralST(int atom1,MoleculeGraph m,int[] neighbors0,ArrayList<int[]>  sGroup){    
		int ligc = m.getAtom(atom1).getBondCount();
		// A parity of 0 means the local geometry does not define one, and no group is added.
		int parity = m.getLocalParity(atom1);
		if(parity==0){
        return;//no parity
		}    
		int[] values = new int[3 + ligc];
		//format type,parity,atom,ligands
		values[0] = TH;
		values[1] = parity;
		values[2] = atom1;
		// Ligands are listed in connection table order.
		for (int i=0;i<neighbors0.length;i++){	  
			values[3 + i] = neighbors0[i];
		}

		sGroup.add(values);
	}
	
	private void simpleDoubleBondStereo(MoleculeGraph m,int[][] ctab,BitSet activeAtoms){
		int bond_number = m.getBondCount();
		for (int j = 0; j < bond_number; j++) {
			MolBond b = m.getBond(j);
			if (b.getType() == MolBond.DOUBLE ) {
				int atom1 = m.indexOf(b.getAtom1());
				int atom2 = m.indexOf(b.getAtom2());				
				// Both ends must still be candidates; adding the group clears them so each bond is
				// used once.
				if(activeAtoms.get(atom1) && activeAtoms.get(atom2)){
					addStereoGroupCTDB(atom1,atom2,m,ctab,stereoGroup,activeAtoms);
				}
			}
		}
	}
	
	private static int calcGrinvDiffs(int atom1,int iflag,int[] neighbor1,
	                                   int[] grinv, long[] sSSRBondIS, BondTable bt){
		int result=0;
		// An atom with one double bond has three ligand positions; otherwise four. Each equal
		// grinv pair lowers the count, so FOUR_DIFF_GRINV needs four distinct neighbours.
		int ligcount = (iflag & ONE_DB_BOND)!=0?3:4; 			
		int moreincommon = 0;
		int in_ring = -1;
		boolean atomInRR = false;
		int degree = neighbor1.length; 
		// count equal grinv values in the neighbourhood
		for (int j=0;j<degree;j++) {
			int grinv1 = grinv[neighbor1[j]];
			boolean isrr1 = get(bt.getBondIndex(atom1,neighbor1[j]),sSSRBondIS);
			atomInRR |= isrr1;
			// An unranked neighbour on an atom with fewer than four bonds cancels all flags for
			// this atom.
			if(grinv1==-1 && degree<4){ 
				return 0;
			}
			for(int k=j+1;k<degree;k++) {
				int grinv2 = grinv[neighbor1[k]];
				boolean isrr2 = get(bt.getBondIndex(atom1,neighbor1[j]),sSSRBondIS); 
				atomInRR |= isrr2;
				if (grinv1 == grinv2) {
					ligcount--;
                    if (isrr1 && isrr2) {
                    	moreincommon++;
                    }					                    
					// in_ring records the first repeated grinv value; -5 marks that a second,
					// different repeated value was seen.
					if(in_ring==-1){
						in_ring = grinv1;					
					}else if (in_ring!=grinv1) {
						in_ring = -5;
					}
				}
			}
		}		
		if(atomInRR){result|=RINGATOM|RIGID;}
		// Two shared ring pairs are only accepted when they come from different grinv values.
		switch(moreincommon){
		  	case 1:result |= GRINV_COMMON_RINGBOND_2; break;
		  	case 2:{
			    if(in_ring==-5){	
					result |= GRINV_MORE_COMMON_IN_RING;
				}else{
					System.err.println("We should not have COMMON_RINGBOND_3");
					result |= GRINV_COMMON_RINGBOND_3;					
				}
				break;
			}			
			default:{
				switch(ligcount){
					case 3:result |= THREE_DIFF_GRINV;break;
					case 4:result |= FOUR_DIFF_GRINV;break;
				}
			}
		}		
		return result;
	}

	/** false if more than one pair of equal values is found in the array
	*/
	private static boolean threeDifferent(int[] arr){
		// count is shared across all i, so it counts total equal pairs; a third pair (or a triple
		// value) returns false. The -1 padding of a three-ligand atom is unique and does not add a
		// pair.
		int val;
		int count = 1;
		int len = arr.length;		
	    for(int i=0;i<len;i++){			
	    	val = arr[i];
	        for (int j=i+1;j<len;j++) {
		      if(val==arr[j]){
		          count++;
		      }
		    	if(count>2) {
		    		return false;
		    	}
			}
	    }
		return true;
	}

  /** stereo flag of the bond seen from the given atom
  @param bnd
  @param centratom
  @param onlyFrom true: 0 unless the bond starts at centratom
  */
  private static int getBondFlag(MolBond bnd, MolAtom centratom, boolean onlyFrom){
    // The flag is read before the start atom check; with onlyFrom set, a bond drawn from the other
    // end always gives 0.
    int flag = bnd.getStereo1(centratom);
    if (onlyFrom && bnd.getAtom1() != centratom) {
      return 0;
    }
    
    return flag;
  }
  
    /**
     * Tests bit index in a packed bit set where bit 0 is the most significant bit of values[0];
     * e.g. index 65 tests bit 62 of values[1]. The index must lie below 64 times values.length.
     */
    private static boolean get(int index, long[] values) {
		int off = index / 64;
		return (values[off] & 1l << 63 - (index % 64)) != 0L;
    }
    
/**
  Parity from the sign of the triple product of the vectors A, B and C.
  For three dimensional input (nearly) coplanar vectors are undecidable.
  @param dim dimension of the coordinates
  @return ODD, EVEN or ODDEVEN if undecidable
*/
	static int determinantToParity(double x0,double y0,double z0,double x1,
                                    double y1,double z1,double x2,double y2,double z2,int dim){
	  int Det1;
	  double D1i=y0*z1 - z0*y1;
	  double D1j=z0*x1 - x0*z1;
	  double D1k=x0*y1 - y0*x1;
	  double D2i=y0*z2 - z0*y2;
	  double D2j=z0*x2 - x0*z2;
	  double D2k=x0*y2 - y0*x2;

	  double v1aadd= x0*x0 + y0*y0 + z0*z0;
	  double v2badd= x1*x1 + y1*y1 + z1*z1;
	  double v3badd= x2*x2 + y2*y2 + z2*z2;

	  // In 2D all z components are zero except those set from wedges, so the normal comparison is
	  // skipped and only the determinant decides.
	  if(dim > 2){//otherwise the problem is 2D
	    double UC1length = D1i*D1i + D1j*D1j + D1k*D1k;
	    double UC2length = D2i*D2i + D2j*D2j + D2k*D2k;
	    double uc1x = D1i/(Math.sqrt(UC1length));
	    double uc1y = D1j/(Math.sqrt(UC1length));
	    double uc1z = D1k/(Math.sqrt(UC1length));
	    double uc2x = D2i/(Math.sqrt(UC2length));
	    double uc2y = D2j/(Math.sqrt(UC2length));
	    double uc2z = D2k/(Math.sqrt(UC2length));	  	

	    double Det2i = uc1x - uc2x;
	    double Det2j = uc1y - uc2y;
	    double Det2k = uc1z - uc2z;	  
	    double Det2 = Math.sqrt(Det2i*Det2i + Det2j*Det2j+Det2k*Det2k);
	    // For unit normals the difference length lies in [0,2]; 0 means parallel and 2
	    // antiparallel, and both mean the three vectors are nearly coplanar.
	    double Det2Mod = Det2 < Math.abs(Det2 - 2) ? Det2 : Math.abs(Det2 - 2);  // unit normals (anti)parallel: coplanar
	    if(Det2Mod < 0.1){
			  return ODDEVEN;
      }
	  }// if threedimentional

	  double determinant1 = D1i*x2 + D1j*y2 + D1k*z2;
	  // Relative threshold: the squared triple product is compared with the product of the squared
	  // lengths, so the test does not depend on coordinate scale. Near-zero volume is reported as
	  // undecidable.
	  if((determinant1*determinant1)<(DET2_THRESHOLD*v1aadd*v2badd*v3badd)){
		  	return ODDEVEN;
	  }
	  // A positive triple product maps to EVEN, a negative one to ODD.
	  Det1 = determinant1>0?EVEN:ODD;						
	  return Det1;
	}
	
	/**
	 debug function: convert int_rep stereo vec to string representation
	*/
	private static String toString(int[] vec){
		// These debug values for cis and trans are not the ODD and EVEN codes stored in
		// descriptors.
		int k = 128;//cis
		int l = 64;//trans
		StringBuffer sb = new StringBuffer();
		int type = vec[0];	
		sb.append(type==TH?"TH ":type==CT?"CT ":"?? ");
		type = vec[1];	
		sb.append(type==k?"CIS ":type==l?"TRANS ":type==ODD?"ODD ":type==EVEN?"EVEN ":"?? ");		
		for(int i=2;i<vec.length;i++){		
			sb.append(vec[i]+" ");			
		}		
		return sb.toString();
	}
		
	/**
	 debug method : convert the vertex flag to string
	 */
	private static String toStringFlag(int i){
		StringBuffer sb = new StringBuffer();
		sb.append((i&ONE_DB_BOND) != 0? " ONE_DB_BOND":"");
		sb.append((i&TWO_DB_BOND) != 0? " TWO_DB_BOND":"");
		sb.append((i&MORE_DB_BOND) != 0? " MORE_DB_BOND":"");
		sb.append((i&ONE_AROM_BOND) != 0? " ONE_AROM_BOND":"");
		sb.append((i&TWO_AROM_BOND) != 0? " TWO_AROM_BOND":"");
		sb.append((i&MORE_AROM_BOND) != 0? " MORE_AROM_BOND":"");
		sb.append((i&HASWEDGE) != 0? " HASWEDGE":"");
		sb.append((i&GRINV_COMMON_RINGBOND_2) != 0? " GRINV_COMMON_RINGBON_2":"");
		sb.append((i&GRINV_COMMON_RINGBOND_3) != 0? " GRINV_COMMON_RINGBON_3":"");
		sb.append((i&GRINV_MORE_COMMON_IN_RING) != 0? " GRINV_MORE_COMMON_IN_RING":"");
		sb.append((i&FOUR_DIFF_GRINV) != 0? " FOUR_DIFF_GRINV":"");
		sb.append((i&THREE_DIFF_GRINV) != 0? " THREE_DIFF_GRINV":"");
		sb.append((i&RIGID) != 0? " RIGID":"");
		sb.append((i&RINGATOM) != 0? " RINGATOM":"");
		return sb.toString();
	}
}
