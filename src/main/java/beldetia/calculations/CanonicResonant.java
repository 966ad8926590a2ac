/*
 * Finds the most favourable resonance structure of a charged or radical molecule. Resonance
 * species are generated by a Tautomerization object, and each one is scored on eight criteria:
 * total absolute charge, radical count, a functional-group score, open-valence atoms,
 * electronegativity sums of negative and positive atoms, and two polarizability sums. The per-atom
 * data behind these scores comes from a Charge object and a LonePairCounter. setMolecule must come
 * first; calcCanonicalResonant then fills the shared score arrays, picks the best species with
 * getOptimalIndex, and keeps it only if isDarwinistic finds it strictly better than the best so
 * far. getCanonicResonant returns the result.
 */
package beldetia.calculations;

import beldetia.marvin.modules.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Scores, flags and the chosen structure live in instance fields, so one instance runs one
 * calculation at a time.
 */
public class CanonicResonant {
    /**
     * molCopy is the caller's own object, used for output; mol is the working clone, which
     * calcCanonicalResonant replaces with the chosen species; canRes stays null unless a species
     * is accepted.
     */
    Molecule mol,molCopy,canRes;
    Tautomerization canonicStruc ;
    LonePairCounter LPc ;
    Charge charge;
    int atomCount; 
    /**
     * The b fields hold the best scores accepted so far; the act fields hold the best candidate of
     * the current species set. Charge, radical, valence, PaulingP and polarN scores are better
     * when lower; FG, PaulingN and polarP scores are better when higher.
     */
    int bChargeScore,bRadicalScore,bValenceScore;
    double bFGScore,bPaulingNScore,bPaulingPScore,bPolarNScore,bPolarPScore;
    int actChargeScore,actRadicalScore,actValenceScore;
    double actFGScore,actPaulingNScore,actPaulingPScore,actPolarNScore,actPolarPScore;
    /**
     * These arrays are indexed by species number, sized tCount, and rebuilt by each
     * setResonantScore call.
     */
    double[] PaulingNScore,PaulingPScore,polarNScore,polarPScore;
    int[] chargeScore ,radicalScore,valenceScore ;
    double[] fgScore ;
  
    /**
     * This is the start value for lower-is-better scores, so any real candidate beats it.
     */
    final int upperB=10000000;
    final int UNKNOWN=-1;
    boolean rError;
    /**
     * actCHG is the charge of the atom being scored. setResonantScore writes it before calling
     * setFGScore, which reads it.
     */
    int tCount, actCHG;
    boolean CanonicalParentConserved = true;
    /**
     * Set to -1 when the chosen species is the last one generated, otherwise to its index.
     */
    int bTauIndx;
    boolean showWigglyBond = true;
    
    /**
     * When true, getCanonicResonant writes the result into the caller's molecule object instead of
     * returning a separate clone.
     */
    public void setParentOfCanonicalStructureConserved(boolean CParentConserved){
    	this.CanonicalParentConserved = CParentConserved;
    }
    
    /**
     * Sets if wiggly bonds are displayed.
     * @param wigglyBondVisibility the visibility of wiggly bonds
     */
    public void setWigglyBondVisibility(boolean wigglyBondVisibility){
    	this.showWigglyBond = wigglyBondVisibility;
    }
    
    
    public boolean isParentOfCanonicalStructureConserved(){
    	return this.CanonicalParentConserved;
    }
    
  /* returns true if critical error occurred during 
   * the calculation, otherwise false
   */
   public boolean getCriticalErrorFlag() { return rError; }

    /**
     * This is also true when the molecule was skipped as neutral, when the calculation failed, or
     * when it never ran.
     */
    public boolean isThesame(){
	if (canRes==null)
	    return true;
	return false;
    }
    /**
     * With no result, the caller's molecule is dearomatized and returned. Otherwise the result
     * replaces the contents of the caller's object via removeAll and fuse, so references the
     * caller holds still see the new structure.
     */
    public Molecule getCanonicResonant(){
    	if (canRes==null){
    		molCopy.dearomatize();
    	    return molCopy;
    	}    	
    	canRes.dearomatize();
    	if(CanonicalParentConserved){
	     molCopy.removeAll();
	     molCopy.fuse(canRes);	     
	    return molCopy;
    	}
    	return canRes;
    }
    /**
     * Only the clone is worked on, so the caller's object is not touched until getCanonicResonant.
     */
    public void setMolecule(Molecule m){ molCopy = m ; mol = m.cloneMoleculeWithDocument();}
    public Molecule getMolecule() { return molCopy; }


   /**
    * Builds a fresh Tautomerization in resonance mode with symmetry filtering, at most 200 species
    * and tetrahedral stereocentres protected. It also makes a new Charge and clears the error
    * flag. finishCalc undoes the mode flags.
    */
   private void
    initCalc(Molecule mol){
	canonicStruc = new Tautomerization() ;
	canonicStruc.setMolecule(mol);
	canonicStruc.setSymmetryFiltering(true);
	canonicStruc.setResChargeCalc(false);
	canonicStruc.setResonantCalc(true);
	canonicStruc.setCanReso(true);
	canonicStruc.setMaxSpeciesCount(200);
	canonicStruc.setProtectAllTetrahedralStereoCenters(true);
	canonicStruc.setWigglyBondVisibility(showWigglyBond);
	charge = new Charge() ;
	rError = false;
    }

    //The species is more stable which contain more bonds with better score!
    public void
    calcCanonicalResonant() {
	// canRes stays null if no resonant structure better than the parent was found
	canRes = null;
	// The scoring loops read atoms 0 to atomCount-1, and this count leaves out explicit hydrogens.
	atomCount = mol.getAtomCount() - mol.getExplicitHcount();
	
	// A molecule whose counted atoms carry no charge and no radical returns at once with canRes
	// null.
	if (!isCalcable())
	    return ;
	
	        
	this.initCalc(mol);
	tCount = 0;
	// Lower-is-better fields start at upperB and higher-is-better fields at 0, so the first
	// comparison only fails when no index was found.
	bChargeScore=upperB;bRadicalScore=upperB;bValenceScore=upperB;
	bPaulingNScore=0;bPaulingPScore=upperB;bPolarNScore=upperB;bPolarPScore=0;
	bFGScore=0;
	boolean isDisor = true;
	int optia = UNKNOWN;
	int bestdarw = 0;
	// Because of k<1 the body runs exactly once, whatever isDisor becomes.
	for (int k=0; isDisor& k<1; ++k){ // single pass
	    canonicStruc.createDACouples();
	    if (canonicStruc.getCriticalErrorFlag()){
		rError = true;
		this.finishCalc();
		return ; }
	    tCount = canonicStruc.getTCount() ;
	    isDisor =false;
	    // With fewer than two species there is nothing to choose between, and canRes stays null.
	    if (tCount >1) {
		this.setResonantScore();
		if (canonicStruc.getCriticalErrorFlag()||rError){rError = true; this.finishCalc(); return ; }
		optia = getOptimalIndex();
		// On the first pass the b fields still hold their start values, so any found index passes.
		// For example, an actChargeScore of 2 against 10000000 returns true at the first test.
		if(!isDarwinistic(bChargeScore, bRadicalScore, bPaulingNScore, bPaulingPScore, bPolarNScore, bPolarPScore, bValenceScore, bFGScore, optia)) continue;

		bChargeScore = actChargeScore ;bRadicalScore = actRadicalScore ;
		bValenceScore = actValenceScore ;bPaulingNScore = actPaulingNScore ;
		bPaulingPScore = actPaulingPScore ;bPolarNScore = actPolarNScore ;
		bPolarPScore = actPolarPScore ;bFGScore= actFGScore ;
		// The winner is aromatized with the same mode 2 used during scoring before it is cloned as
		// the result.
		mol =  canonicStruc.getTMolecule(optia);
		mol.aromatize(2);		
		canRes = mol.cloneMoleculeWithDocument();

        bTauIndx = optia == tCount - 1? -1 : optia;
		
		
		isDisor =true;
		// If every score is zero, nothing can do better, so the calculation stops here.
		if (isGlobalMin()){
		    this.finishCalc(); 
		    return ;}
		
		this.initCalc(mol);

	    }
	}
	this.finishCalc();    
    }

    private void
    finishCalc(){
	// Called on every exit after initCalc, so the Tautomerization object is left out of resonance
	// mode.
	canonicStruc.setResonantCalc(false);
	canonicStruc.setCanReso(false);
	canonicStruc.setProtectAllTetrahedralStereoCenters(false);
    }
    private boolean
    isGlobalMin(){
	// The non-short-circuit & evaluates all eight terms; the result is true only if each one is
	// exactly zero.
	if (bChargeScore == 0 & bRadicalScore == 0 & bValenceScore == 0 & 
	    bFGScore == 0 & bPaulingNScore == 0 & bPaulingPScore == 0 & bPolarNScore == 0 & bPolarPScore == 0)
	    return true;
	return false;
    }
 
    /**
     * Compares the act scores with the given best lexicographically, in the order charge, radical,
     * FG, valence, PaulingN, PaulingP, polarN, polarP, which differs from the parameter order. It
     * returns true only on a strict improvement, so a full tie keeps the old best. Example:
     * charges 2 and 2, radicals 0 and 0, FG 1.5 against 1.0 returns true at the FG step.
     */
    private boolean
    isDarwinistic(int bCharge, int bRadical, double bPaulingN, double bPaulingP, double bPolarN, double bPolarP, int bValence, double bFG,  int opti){
	if (opti==UNKNOWN)  
	    return false;

	if (actChargeScore<bCharge)
	    return true;
	if(actChargeScore==bCharge){
	    if(actRadicalScore<bRadical)
		return true;
	    if(actRadicalScore==bRadical){
		if(actFGScore>bFG)
		    return true;
		if(actFGScore==bFG){ 
		  if(actValenceScore<bValence)
		    return true;
		   if(actValenceScore==bValence){		    
		       if(actPaulingNScore>bPaulingN)
			   return true;
		       if(actPaulingNScore==bPaulingN) {			
			   if(actPaulingPScore<bPaulingP)
			       return true;
			   if(actPaulingPScore==bPaulingP) {
			       if(actPolarNScore<bPolarN)
				   return true;
			       if(actPolarNScore==bPolarN){			    
				   if(actPolarPScore>bPolarP)
				       return true;
			       }   
			   }
		       }
		   }	    
		}
	    }
	}
	return false;
    }
    
    private boolean
    isCalcable(){    	
    	// Returns on the first charged or radical atom. An empty molecule gives false.
    	for (int i=0; i<atomCount; ++i){
    	    MolAtom matom = mol.getAtom(i) ; 
    	    if (matom.getCharge()!=0 || matom.getRadicalCount() != 0)
    	    	return true; 	    
    	    
    	}
    	return false;
        }


    /**
     * Uses the same priority order as isDarwinistic, with strict comparisons, so among species
     * with equal tuples the lowest index wins. As a side effect it leaves the winner's scores in
     * the act fields. Example: species 0 has charge 2 and species 1 has charge 0; species 0 is
     * taken first, then species 1 replaces it at the first test, and 1 is returned.
     */
    private int
    getOptimalIndex(){ 	
       	actChargeScore = upperB;
    	actRadicalScore = upperB;
    	actValenceScore = upperB;
        actPaulingNScore = 0;
        actPaulingPScore = upperB;
        actPolarNScore = upperB;
        actPolarPScore = 0;
        actFGScore = 0;
    	int val =UNKNOWN;
    	for(int i=0; i<tCount; ++i){
    	    // Each improvement overwrites every lower-priority act field with this species'
    	    // values, so later ties are compared against the current leader, not a mix of species.
    	    if(chargeScore[i]<actChargeScore){
    		actChargeScore = chargeScore[i];
    		actRadicalScore = radicalScore[i];
    		actFGScore = fgScore[i];
    		actValenceScore = valenceScore[i];
    		actPaulingNScore = PaulingNScore[i];
    		actPaulingPScore = PaulingPScore[i];
    		actPolarNScore = polarNScore[i];
    		actPolarPScore = polarPScore[i];
    		val=i;
    	    } 
    	    else if(chargeScore[i]==actChargeScore){
    		if(radicalScore[i]<actRadicalScore){
    		    actRadicalScore = radicalScore[i];
    		    actFGScore = fgScore[i];
    		    actValenceScore = valenceScore[i];
    		    actPaulingNScore = PaulingNScore[i];
    		    actPaulingPScore = PaulingPScore[i];
    		    actPolarNScore = polarNScore[i];
    		    actPolarPScore = polarPScore[i];
    		    val=i;
    		}
    		else if (radicalScore[i]==actRadicalScore){
    		    if (fgScore[i]>actFGScore){
    			actFGScore=fgScore[i];
    			actValenceScore = valenceScore[i];    		    
    			actPaulingNScore = PaulingNScore[i];
    			actPaulingPScore = PaulingPScore[i];
    			actPolarNScore = polarNScore[i];
    			actPolarPScore = polarPScore[i];
    			val=i;
    		    }
    		    else if (fgScore[i]==actFGScore){
    			if (valenceScore[i]<actValenceScore){
    			    actValenceScore=valenceScore[i];
    			    actPaulingNScore = PaulingNScore[i];
    			    actPaulingPScore = PaulingPScore[i];
    			    actPolarNScore = polarNScore[i];
    			    actPolarPScore = polarPScore[i];
    			    val=i;
    			}
    			else if(valenceScore[i]==actValenceScore){
    			    if(PaulingNScore[i]>actPaulingNScore){
    				actPaulingNScore=PaulingNScore[i];
    				actPaulingPScore = PaulingPScore[i];
    				actPolarNScore = polarNScore[i];
    				actPolarPScore = polarPScore[i];
    				val=i;
    			    }  
    			    else if(PaulingNScore[i]==actPaulingNScore){	
    				if(PaulingPScore[i]<actPaulingPScore){
    				    actPaulingPScore=PaulingPScore[i];	
    				    actPolarNScore = polarNScore[i];
    				    actPolarPScore = polarPScore[i];
    				    val=i;
    				}
    				else if(PaulingPScore[i]==actPaulingPScore){
    				    if(polarNScore[i]<actPolarNScore){
    					actPolarNScore=polarNScore[i];
    					actPolarPScore = polarPScore[i];
    					val=i;
    				    }
    				    else if(polarNScore[i]==actPolarNScore){
    					if(polarPScore[i]>actPolarPScore){			    
    					    actPolarPScore=polarPScore[i];	
    	    				    val=i;
    					}
    				    }
    				}
    			    }
    			}
    		    }
    		}
    	    }
    	}
    	return val;  
    }
    



    private void
    setResonantScore(){
	// Java zero-fills the new arrays, and the += accumulations below depend on that.
	PaulingNScore = new double[tCount];
	PaulingPScore = new double[tCount];
	chargeScore  = new int[tCount];
	radicalScore = new int[tCount];
	valenceScore  = new int[tCount];
	polarNScore  = new double[tCount];
	polarPScore  = new double[tCount];
	fgScore = new double[tCount];	
	for (int k=0; k< tCount; ++k){
		
	    Molecule resMol = canonicStruc.getTMolecule(k);
	    resMol.aromatize(2);	    
	    // calcCharges fills the cHtab, bHtab, pg, isArom and sAra data that setPolSize, setFGScore
	    // and the neighbour helpers read, so it must run on this same species first.
	    charge.setMolecule(resMol);		    
	    charge.baseInfoAvailable=false;
	    charge.aromatizationType = 2;
	    charge.setChargeCalcType(true);
	    charge.calcCharges();	    
	    // An error leaves the arrays partly filled; the caller sees rError and abandons the run.
	    if (charge.getCriticalErrorFlag()) { rError=true; return;}
	    
	    for (int i=0; i<atomCount; ++i){
		MolAtom matom = resMol.getAtom(i) ; 
		int actCHG = matom.getCharge();
		// This adds the absolute charge. For example, one +1 atom and one -1 atom give 2.
		chargeScore[k] += actCHG<0 ? -actCHG : actCHG;
		int actRAD = matom.getRadicalCount();
		radicalScore[k] += actRAD;
		this.actCHG = actCHG;
		if (actCHG != 0){
	    	    // The electronegativity of a charged atom goes into the negative or positive sum
	    	    // depending on its charge sign, and the atom's polarizability goes into the
	    	    // matching polar sum.
	    	    int actEN = MolAtom.electronegOf(matom.getAtno());
	    	    if (actCHG <0) {
	    		PaulingNScore[k] += actEN;
	    		polarNScore[k] += setPolSize(i, atomCount, 0.75 );
	    	    }	    
	    	    else if (actCHG >0) {
	    		PaulingPScore[k] += actEN;
	    		polarPScore[k] += setPolSize(i, atomCount, 0.75 );		    
	    	    }
			    } 
	// Runs for every counted atom, charged or neutral, after actCHG has been set for that atom.
	setFGScore(resMol, i, k) ; 
	
	}
	// The open-valence count needs the whole species, so it runs once after the atom loop.
	setOpenValenceCount(resMol,k);
    }
	
   }
   


	// breadth-first walk from the start atom; neighbours are weighted by pRate per level
	private double
	    setPolSize(int startAtomIdx, int upto, double pRate){
	    // nodeTab holds each reached atom's level, with 0 meaning unvisited. stack is a queue: act
	    // is the read position and next is the write position.
	    int atomIdx = startAtomIdx, level = 1, act = 0,next = 0, count = 0;
	    double sum = 0, polarSize = 0;
	    double[]  polSiz = new double[3];	
	    int[] nodeTab = new int[atomCount];		
	    int[] stack = new int[atomCount];

	    // A -1 slot means the queue is used up, which ends the walk.
	    for (int i=0; i<atomCount; ++i)	    stack[i] = -1;
	    boolean maxLevel = true;
	    
	    // upto limits the depth; the callers pass atomCount.
	    while (level<upto+1 & maxLevel){
	 
			if (atomIdx != UNKNOWN){
		    		int length = charge.cHtab[atomIdx].length ;
		    		for (int i=0; i<length; ++i){
		    			int havingNb = charge.cHtab[atomIdx][i];
		    			// Neighbours with an index of atomCount or more are not queued. Instead
		    			// they add 0.314·pRate^(level-1) to sum and 1 to count.
		    			if (havingNb < atomCount ){ 
		    				// The start atom is excluded so the walk cannot come back to it.
		    				if (nodeTab[havingNb] == 0 & havingNb != startAtomIdx )    {
		    		    			nodeTab[havingNb] = level;
		    		    			stack[next] = havingNb;
		    		    			++next;
		    				}
		    		
		    			}
		    			else {sum += 0.314 * Math.pow(pRate,level-1) ; ++count;}
		    		}
	 			}      
	 		if (stack[act] != -1) {
	 				atomIdx = stack[act];
	    				// Atoms found from this one will sit one level deeper.
	    				level = nodeTab[atomIdx] + 1;
	    				maxLevel = true;
	    		}
			else 
	  				maxLevel = false;	
	 	 ++act;
	  	 // After atomCount reads the queue cannot hold any more entries.
	  	 if (act == atomCount)  maxLevel = false;
	    }
	    
	    double nbSum=0,nbCount=0;
	    for (int j=0; j<next; ++j){
		int actAtom=stack[j];
		int actLevel = nodeTab[actAtom];	
		// Element 0 of the returned pair is weighted by pRate^(level-1); element 1 adds to the
		// divisor unweighted.
		double atomsPolarity[] = charge.getAtomPol_CanTaur(actAtom);
		nbSum += atomsPolarity[0] * Math.pow(pRate,actLevel-1);
		nbCount += atomsPolarity[1];
	    }
	    // Example: a start atom whose only neighbours are two beyond-range ones at level 1 gives
	    // sum 0.628 and count 2, so the result is 4·0.394384/2 = 0.788768.
	    polarSize = 4*Math.pow((nbSum+sum),2)/(nbCount+count); 
	    return    polarSize;
	}

	/**
	 * Adds one to valenceScore[k] for each charged atom with a nonzero group number whose electron
	 * count from LonePairCounter fails the rule. Below atomic number 11, any count other than 8
	 * fails. For group above 5, an odd count below 13 fails. Otherwise, an odd count below 11 or
	 * any count of 11 or more fails. Example: a charged carbon with 6 electrons adds 1.
	 */
	private void
	    setOpenValenceCount(Molecule resMol, int k){
				
	    LPc   = new LonePairCounter ();
			
	    LPc.callback("nothing",resMol);	  
	    int[] eCount = LPc.getAllEC();
		
	    for (int i=0; i<atomCount; ++i){			   
		MolAtom matom = resMol.getAtom(i) ; 
		int atno = matom.getAtno();
		int group = canonicStruc.getGroupNumber(atno); 
		int charge = matom.getCharge() ;
		if(group!=0&charge!=0) {
		    if(atno<11){
			if(eCount[i] != 8)
			    ++valenceScore[k];	
		    }
		    else{
			if(group>5){
			    if (eCount[i]<13&canonicStruc.isOddNumber(eCount[i]))
				++valenceScore[k];
			}
			else if(group<6){
			    if (eCount[i]<11){
				if(canonicStruc.isOddNumber(eCount[i]))
				    ++valenceScore[k];
			    }
			    else{
				++valenceScore[k];			    	
			    }
			}   
		    }
		}		   
	    }
	}

    /**
     * Despite the name, the code checks whether the atom has a type-2 bond to a counted neighbour
     * that isArom does not mark.
     */
    private boolean
	    isExocyclic(Molecule mol, int atomIdx){
    	int length = charge.cHtab[atomIdx].length ;
    	for (int j = 0; j<length; ++j){
	    int Nb = charge.cHtab[atomIdx][j]; 
	    if (Nb>=atomCount||(charge.isArom[Nb])) continue;			
	    // bHtab is indexed by atom and then neighbour atom, and gives the bond index.
	    MolBond B = mol.getBond(charge.bHtab[atomIdx][Nb]);
	    int actOrder = B.getType();
	    
	    if (actOrder == 2) return true;		
    	}	
    	return false;
    }	
      
    /**
     * Adds to fgScore[structIndex] for one atom. If Charge gave the atom a carboxy code, the code
     * and its groupProperty and groupType pick the amount. If not, the aromatic tests isArA and
     * sAra, and then the sign of actCHG, decide. Within each chain the first matching branch wins,
     * so reordering them changes scores. Example: code 300 with groupType 870 gives -0.5.
     */
    private void
	    setFGScore(Molecule mol, int actIdx, int structIndex){
    	// A value of -1 means the atom has no carboxy code.
    	if(charge.pg.carboxy[actIdx]!=-1) {
    	    int actCar = charge.pg.carboxy[actIdx];
    	    int groupProperty = charge.pg.groupProperty[actIdx];
    	    int groupType = charge.pg.groupType[actIdx];
    	    if (actCar == 2) ++fgScore[structIndex];
    	    else if (actCar == 100 | actCar == 1300) ++fgScore[structIndex];
    	    else if (actCar == 300) {
    	    	if (groupType == 870) fgScore[structIndex] -= 0.5;
    	    	else if (groupProperty != 600 & groupProperty != 800) ++fgScore[structIndex];
    	    }
    	    else if (groupType == 850) fgScore[structIndex] += 1.5;
    	    else if (actCar == 1000 |
    		     actCar == 400 |
    		     actCar == 800 |
    		     (actCar == 200 && groupProperty == 409) |
    		     actCar == 600 |
    		     actCar == 700) 	
    		++fgScore[structIndex];
    	    else if ((actCar == 200 | actCar == 500) &&
    		     (groupProperty == 409 | groupProperty == 410 | groupProperty == 411)) 	
    		++fgScore[structIndex];
    	    else if (groupProperty == 700) ++fgScore[structIndex];
    	    else if (actCar == 1 && groupProperty != 1100)  	++fgScore[structIndex];
    	    else if (actCar == 1 && groupProperty == 1100) fgScore[structIndex] -= 0.5;
    	    else if (groupProperty == 422) ++fgScore[structIndex];
    	    else if (actCar == 1600 | actCar == 1500)  	fgScore[structIndex] += 1;
    	    else if (actCar == 1700) {
    		if (charge.sAra[actIdx] == 1 || charge.isArA(actIdx)) ++fgScore[structIndex];
    		else if (isEXoNbExist(actIdx, mol)) fgScore[structIndex] -= 0.5;
    	    }
    	    else if (actCar == 1200)  	fgScore[structIndex] += 1;
    	    else if (charge.isArA(actIdx))  fgScore[structIndex] += 1;
    	}
    	else if (charge.isArA(actIdx)) {	    		
    	    // actCHG is the field set in setResonantScore for this same atom. A neutral atom
    	    // scores 0.5 when isExocyclic holds and 1.0 otherwise.
    	    if (actCHG == 0 ) 
    	    	if (isExocyclic(mol, actIdx)) fgScore[structIndex] += 0.5;
    	    	else fgScore[structIndex] += 1.0;	
    	    else if (actCHG != 0){		
    	    	// A charged carbon scores -0.5 if positive and +0.5 if negative; any other charged
    	    	// element scores +0.85.
    	    	if (charge.getSymbol(actIdx).equals("C")) {
    	    		if (actCHG > 0) fgScore[structIndex] -= 0.5;
    	    		else fgScore[structIndex] += 0.5;
    	    	}
    	    	else fgScore[structIndex] += 0.85;
    	    }
    	    else fgScore[structIndex] += 0.85;
    	}
    	else if (charge.sAra[actIdx] == 1) {	    		
    		// The same rules as the isArA branch, applied to atoms with sAra equal to 1.
    		if (actCHG == 0 ) 
    			if (isExocyclic(mol, actIdx)) fgScore[structIndex] += 0.5;
    			else fgScore[structIndex] += 1.0;    		
    		else if (actCHG != 0){
    			if (charge.getSymbol(actIdx).equals("C")) {
    				if (actCHG > 0) fgScore[structIndex] -= 0.5;
    				else fgScore[structIndex] += 0.5;
    			}
    			else fgScore[structIndex] += 0.85;
    	    }
    		else fgScore[structIndex] += 0.85;
    	}

    	else if (actCHG > 0) {
    		// For a positive atom that is neither aromatic nor coded: nitrogen loses 0.5 when
    		// isEXoNbExist holds; another non-carbon gains 1 when it has both a multiple bond and
    		// a metal neighbour; carbon with three cHtab entries loses 1.
    		if (charge.getSymbol(actIdx).equals("N")) {
    			if (isEXoNbExist(actIdx, mol))  fgScore[structIndex] -= 0.5;
    		} else if (!charge.getSymbol(actIdx).equals("C")) {
    			if (isDBondExist(actIdx, mol) && isMetalNbExist(actIdx, mol))  ++fgScore[structIndex];
    		} else if (charge.cHtab[actIdx].length == 3) --fgScore[structIndex];
    	}
    }
	
    private boolean
	    isMetalNbExist(int j, Molecule mol){
    	// Only counted neighbours are checked for being a metal.
    	int length = charge.cHtab[j].length ;
    	for (int i = 0; i<length; ++i){
	    int Nb = charge.cHtab[j][i]; 
	    if (Nb<atomCount){
		MolAtom NbA = mol.getAtom(Nb);
		int nbAno = NbA.getAtno();
		if(charge.isMetal(nbAno, NbA)) return true;
	    } 
    	}
    	return false;
    }
    private boolean
	    isDBondExist(int actIdx, Molecule mol){
    	int length = charge.cHtab[actIdx].length ;
    	for (int j = 0; j<length; ++j){
	    int Nb = charge.cHtab[actIdx][j]; 
	    if (Nb>=atomCount) continue;			
	    MolBond B = mol.getBond(charge.bHtab[actIdx][Nb]);
	    int actOrder = B.getType();
	    
	    // Bond types 2 and above count here, unlike isExocyclic, which accepts only type 2.
	    if (actOrder >= 2) return true;		
    	}	
    	return false;
    }
    /**
     * Holds when a counted neighbour is joined to this atom by a type-2 bond and isExocyclic holds
     * for that neighbour.
     */
    private boolean
	    isEXoNbExist(int actIdx, Molecule mol){	
    	int length = charge.cHtab[actIdx].length ;
    	for (int j = 0; j<length; ++j){
	    int Nb = charge.cHtab[actIdx][j]; 
	    if (Nb>=atomCount) continue;
	    MolBond B = mol.getBond(charge.bHtab[actIdx][Nb]);
	    int actOrder = B.getType();
	    
	    if (actOrder == 2 && isExocyclic(mol,Nb)) return true;		
    	}	
    	return false;
    }
}
