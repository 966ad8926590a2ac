package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class CanonicTautomer {

    /**
     * Working molecule: a clone made in setMolecule, replaced by each accepted winning tautomer.
     */
    Molecule mol;
    /**
     * The caller's own object; getCanonicalTautomer may overwrite its contents in place and return
     * it.
     */
    Molecule molCopy;
    /**
     * Stays null until some tautomer beats the starting best scores; getCanonicalTautomer branches
     * on this.
     */
    Molecule canTau;
    
    int tCount;
    Tautomerization canonicStruc;
    Charge charge;
    /**
     * sphere is the breadth-first queue filled by setAtomSphere, -1 past its end. usedAtom marks
     * atoms already counted in a delocalization island (-1 = not yet).
     */
    int sphere[], usedAtom[];
    /**
     * Depth of each atom reached by setAtomSphere, 0 for unvisited; setDelocProxyScore reads it
     * right after.
     */
    int sAtom[];
    /**
     * Per-tautomer score arrays, indexed by tautomer number and sized tCount in
     * setScoreOfTautomers.
     */
    double[] polarScore,aromScore;
    int[] delocRScore;
    double fgScore[],delocScore[],radicalScore[];
    int[] delocProxyScore;
    /**
     * Scores of the running best candidate in getLargestFitIndex, later compared by isMoreFit.
     */
    double actPolarScore,actAromScore;
    int actDRScore;
    double actFGScore,actRadicalScore,actDelocScore;
    int actDelocProxyScore;
    /**
     * Best scores accepted so far across rounds. Radical and proxy scores start at 10000000
     * because lower values win for those two.
     */
    double bPolarScore,bAromScore;
    int bDelocRScore;
    double bFGScore,bRadicalScore,bDelocScore;
    int bDelocProxyScore;
    /**
     * Path length criterion handed to Tautomerization in both init methods.
     */
    int pL = 4;
    boolean showWigglyBond=true;

    int sphereSize, atomCount;

    final int KNOWN = 1;
    final int UNKNOWN = -1;
    final int MAXi = 10000000;

    boolean structureError;

    Molecule[] taurus;
    boolean CanonicalParentConserved = true;
    boolean calcDominantCanonic = false;     // default: canonic-calculation
    /**
     * When true, up to 10 rounds run, each rebuilding the enumerator from the last winner, and the
     * species count is capped at 100 or 200.
     */
    boolean itAllowed = false; // allows iterating to overcome a local maximum
    /**
     * Explicit-hydrogen flag read from the enumerator in the first round; finishCalc restores it.
     */
    boolean expH = false;
    boolean protectAromAtomCount = true;
    boolean protectAntiAromAtomCount = true;
    boolean exclChgAtoms = true;
    boolean protectCTInfo = false;
    boolean excludeSCC = false;
    boolean excludeCC = false;
    boolean protectAmideGroups = false;
    boolean protectSulfuracidGroups = false;
    
    /**
     * Side output of isExocyclicBond: the double-bonded non-aromatic neighbour it found, or -1.
     */
    int actExoAtom;
    
    /**
     * Index of the winning tautomer for setExplicitHydrogens; -1 when none won or the winner was
     * the last tautomer.
     */
    int bTauIndx;
    int[] catIndx;
    boolean partialNeutralization = false;
    /**
     * Charge of the atom being scored; set right before every setFGScore call.
     */
    int actCHG;
    
    public void setParentOfCanonicalStructureConserved(boolean av){
      CanonicalParentConserved = av;
    }
    
    public boolean isParentOfCanonicalStructureConserved(){
       return CanonicalParentConserved;
    }

    public void setCanonicType(boolean av){
      calcDominantCanonic = av;
    }

    /**
     * Without a winner, returns the enumerator's neutralized molecule when it neutralized the
     * input or found resonance forms; otherwise it returns the dearomatized input. Requires
     * calcCanonicalTautomer to have run, since canonicStruc is used here.
     */
    public Molecule getCanonicalTautomer(){
      if(canTau == null){          
         if(canonicStruc.oMolNeutralized || !canonicStruc.noResonant) return canonicStruc.getNeutraloMol();
         molCopy.dearomatize();
         return molCopy;
      }
      canTau.dearomatize();
      if(canonicStruc.protectExpH) canonicStruc.setExplicitHydrogens(canTau,bTauIndx);
      // Copying the result into molCopy keeps the caller's object reference valid as the holder of
      // the result.
      if(CanonicalParentConserved){
        molCopy.removeAll();
        molCopy.fuse(canTau);
        return molCopy;
      }
      return canTau;
    }
    
    /**
     * The calculation works on a clone, so the caller's molecule is untouched until
     * getCanonicalTautomer writes into it.
     */
    public void setMolecule(Molecule mm){
      molCopy = mm;
      mol = mm.cloneMoleculeWithDocument();
    }
    
    public void setPartialNeutralization(boolean value){
	 partialNeutralization=value;
    }
    
    public Molecule getMolecule(){
      return molCopy;
    }
    
    public boolean getCriticalErrorFlag(){
      return canonicStruc.getCriticalErrorFlag();
    }

    public void setTautomerPathLengthCriteria(int av){
      pL = av;
    }
    
    public void setWigglyBondVisibility(boolean av){
      showWigglyBond = av;
    }
    
    public void protectAmideGoups(boolean av){
      protectAmideGroups = av;
    }
    
    public void protectSulfurAcidGroups(boolean av){
      protectSulfuracidGroups = av;
    }
    
    public void protectAromaticAtomCount(boolean av){
      protectAromAtomCount=av;
    }

    public void protectAntiAromaticAtomCount(boolean av){
      protectAntiAromAtomCount = av;
    }

    public void protectCT(boolean av){
      protectCTInfo = av;
    }

    public void excludeStrictChiralCenter(boolean av){
      excludeSCC = av;
    }
    
    public void excludeChiralCenter(boolean av){
      excludeCC = av;
    }

    public void excludeChargedAtoms(boolean av){
      exclChgAtoms = av;
    }

    /**
     * Builds a fresh enumerator for non-dominant mode. Unlike initDomCalc, it also sets amide and
     * sulfur-acid protection, resonance-charge calculation and partial neutralization, and caps
     * species at 100 rather than 200.
     */
    private void initCalc(Molecule mol) {
      canonicStruc = new Tautomerization();
      canonicStruc.setMolecule(mol);
      canonicStruc.setTakeDominantTautomers(false);
      canonicStruc.setTautomerPathLengthCriteria(pL);
      canonicStruc.setWigglyBondVisibility(showWigglyBond);
      canonicStruc.setProtectAmideGroups(protectAmideGroups);
      canonicStruc.setProtectSulfurAcidGroups(protectSulfuracidGroups);
      canonicStruc.setSymmetryFiltering(false);
      canonicStruc.setResChargeCalc(false);
      canonicStruc.setCanTaur(true);
      canonicStruc.setPartialNeutralization(partialNeutralization);
      canonicStruc.protectAromaticity(protectAromAtomCount);
      canonicStruc.excludeAntiAroma(protectAntiAromAtomCount);
      canonicStruc.protectCharge(exclChgAtoms);
      canonicStruc.setProtectDoubleBondStereo(protectCTInfo);
      canonicStruc.setProtectLabeledTetrahedralStereoCenters(excludeSCC);
      canonicStruc.setProtectAllTetrahedralStereoCenters(excludeCC);
      // The species cap applies only in iterative mode.
      if(itAllowed) canonicStruc.setMaxSpeciesCount(100);
      charge = new Charge();
      charge.setCanTaurFlag(true);
    }
    
    private void initDomCalc(Molecule mol){
      canonicStruc = new Tautomerization();
      canonicStruc.setMolecule(mol);
      canonicStruc.setTakeDominantTautomers(true);
      canonicStruc.setSymmetryFiltering(false);
      canonicStruc.setCanTaur(true);
      canonicStruc.setTautomerPathLengthCriteria(pL);
      canonicStruc.setWigglyBondVisibility(showWigglyBond);
      canonicStruc.protectAromaticity(protectAromAtomCount);
      canonicStruc.excludeAntiAroma(protectAntiAromAtomCount);
      canonicStruc.protectCharge(exclChgAtoms);
      canonicStruc.setProtectDoubleBondStereo(protectCTInfo);
      canonicStruc.setProtectLabeledTetrahedralStereoCenters(excludeSCC);
      canonicStruc.setProtectAllTetrahedralStereoCenters(excludeCC);
      if(itAllowed) canonicStruc.setMaxSpeciesCount(200);
      charge = new Charge();
      charge.setCanTaurFlag(true);
    }
    
    /**
     * Resets the enumerator and Charge flags and restores explicit-hydrogen protection. Every exit
     * path of calcCanonicalTautomer calls it.
     */
    private void finishCalc(){
      canonicStruc.setResChargeCalc(false);
      canonicStruc.setCanTaur(false);
      charge.setCanTaurFlag(false);
      canonicStruc.setTakeDominantTautomers(false);
      canonicStruc.protectExplicitHydrogens(expH);
    }

    public int[] getcatIndx(){
      return catIndx;
    }

    /**
     * The best scores start at a floor that almost any tautomer passes. For example, one with
     * aromScore 0, fgScore 0 and 0 radicals wins on radicals, since 0 < 10000000.
     */
    public void calcCanonicalTautomer(){
      bPolarScore = 0.0;
      bAromScore = 0.0;
      bDelocRScore = 0;
      bFGScore = 0.0;
      bRadicalScore = 10000000;
      bDelocScore = 0.0;
      bDelocProxyScore = 10000000;
        
      boolean changed = true;
      int act_it = 0;
       
      int max_it;
       
      canTau = null;
      if(calcDominantCanonic){
        initDomCalc(mol);
        if(itAllowed){
          max_it= 10;
        } else {
          max_it = 1;
        }
      } else {
        initCalc(mol);
        if(itAllowed){
          max_it= 10;
        } else {
          max_it = 1;
        }
      }
      
      bTauIndx = -1;

      // Stops after max_it rounds or once a round produces no better tautomer. Without itAllowed,
      // exactly one round runs.
      while((changed)&&(act_it<max_it)){
        canonicStruc.createDACouples();
        tCount = canonicStruc.getTCount();
        
        if(act_it==0){
          // A single tautomer means nothing to choose; canTau stays null, so getCanonicalTautomer
          // falls back to the input.
          if(tCount == 1){
             finishCalc();
             return;
          }
          expH = canonicStruc.getExplicitHFlag();
          canonicStruc.protectExplicitHydrogens(false);
          // This count sizes every per-atom array. Neighbour indices at or above it are treated as
          // hydrogens throughout the scoring helpers.
          atomCount = canonicStruc.getImplicitizedAtomCount();
          catIndx = canonicStruc.getFixedAtomIndexesForPartialClean();
        }

        if(canonicStruc.getCriticalErrorFlag()) {
           finishCalc();
           return;
        }
        
        tCount = canonicStruc.getTCount();
        changed = false;

        if(tCount>1){
          setScoreOfTautomers();
          if(canonicStruc.getCriticalErrorFlag()) { 
             finishCalc();
             return;
          }
          // Finds the best tautomer of this round, then accepts it only if it beats the best of
          // earlier rounds.
          int indxOfLargestScore = getLargestFitIndex();
          if(isMoreFit(bAromScore,bPolarScore,bFGScore,bDelocScore,bDelocProxyScore,bDelocRScore,
                       bRadicalScore,indxOfLargestScore)){
            bPolarScore = actPolarScore;
            bAromScore = actAromScore;
            bDelocRScore = actDRScore;
            bFGScore = actFGScore;
            bRadicalScore = actRadicalScore;
            bDelocScore = actDelocScore;
            bDelocProxyScore = actDelocProxyScore;
            // The winner becomes the working molecule. canTau is a clone so later rounds cannot
            // alter it.
            mol = canonicStruc.getTMolecule(indxOfLargestScore);
            mol.aromatize(2);
            canTau = mol.cloneMoleculeWithDocument();            
            changed = true;
            // Only iterative mode rebuilds the enumerator from the winner, so the next round
            // enumerates around it.
            if(!calcDominantCanonic){
              if(itAllowed){
                 initCalc(mol);
              }
            } else {
              if(itAllowed) initDomCalc(mol);
            }
            if(indxOfLargestScore==tCount-1){
               bTauIndx = -1;
            } else {
               bTauIndx = indxOfLargestScore;
            }
          }
        }   
        act_it++;
      }  
      finishCalc();
    }
       
    /**
     * For each tautomer this aromatizes, runs Charge, and drops hyperconjugated atoms from
     * delocalization. It sums polarity, proxy, island and ring double-bond scores over
     * delocalizable atoms, adds a functional-group term for every atom, and finishes with the
     * aromatic score.
     */
    private void setScoreOfTautomers(){
      polarScore = new double[tCount];
      fgScore = new double[tCount];
      delocScore = new double[tCount];
      delocProxyScore = new int[tCount];
      aromScore = new double[tCount];
      delocRScore = new int[tCount];
      radicalScore = new double[tCount];  

      usedAtom = new int[atomCount];
      
      for(int i = 0; i<tCount; i++){
        Molecule m = canonicStruc.getTMolecule(i);
        // Arrays start at zero, so this simply stores the enumerator's radical count.
        radicalScore[i]+=canonicStruc.getRadCount(i);
        m.aromatize(2);
        // Forces Charge to rebuild its base data for this tautomer instead of reusing the previous
        // one's.
        charge.baseInfoAvailable = false;
        charge.aromatizationType = 2;
        charge.setMolecule(m);
        charge.calcCharges();
        excludeHConjAtoms();
        // On error, later tautomers keep zero scores; the caller checks the same flag and stops.
        if(canonicStruc.getCriticalErrorFlag()) { 
              finishCalc();
              return;
        }
        
        polarScore[i] = 0.0;
        delocScore[i] = 0.0;
        delocRScore[i] = 0;
        fgScore[i] = 0.0;
        delocProxyScore[i] = 0;
        
        // Reset per tautomer so each delocalization island is counted once within it.
        for(int j = 0; j<atomCount; j++) usedAtom[j] = -1;

        for(int j = 0; j<atomCount; j++){
          if(charge.delocAble[j]==1){
            polarScore[i] += setAtomSphere(j,atomCount,0.75);
            // Must follow setAtomSphere for the same atom, because it reads the sphere and depth
            // buffers that call fills.
            delocProxyScore[i] += setDelocProxyScore(j);
            setDelocScore(m,j,atomCount,i);
            if((charge.isInRing[j]) &&(isDBonded(m,j))) delocRScore[i]++;
          }
          actCHG = m.getAtom(j).getCharge();
          setFGScore(m,j,i);
        }
        setAromCountScore(m,i);
      }  
    }

    /**
     * Scans heavy neighbours and returns true at the first double bond; bonds of other types are
     * passed over.
     */
    private boolean isDBonded(Molecule m, int indx){
      MolBond b;
      int nbIndx;
      for(int j = 0; j<charge.cHtab[indx].length; j++){
        nbIndx = charge.cHtab[indx][j];
        if(nbIndx<atomCount){
          b = m.getBond(charge.bHtab[indx][nbIndx]);
          if(b.getType() == 1) continue;
          if(b.getType() == 2) return true; 
        }
      }
      return false;
    }
    
    /**
     * If Charge produced no hyperconjugation data, raises criticalError on
     * canonicStruc.HBDA.charge and stops; the caller then checks the enumerator's error flag.
     */
    private void excludeHConjAtoms(){
      for(int j = 0; j<atomCount; j++){
        if(charge.hconj==null){
          canonicStruc.HBDA.charge.criticalError = true;
          return;
        }
        if(charge.hconj[j]==1) charge.delocAble[j]=-1;
      }   
    }

    /**
     * Adds a weight for each atom with an aromatic bond. Group-coded atoms get 0.5 or 1.5.
     * Otherwise: exocyclic double bond to oxygen 0.5, other exocyclic 0.25, NH that is not
     * pyrrole-like 0.5, else 1.0. Example: six plain ring carbons give 6.0, or 5.5 if one bears an
     * exocyclic C=O.
     */
    private void setAromCountScore(Molecule m,int indx){
      m.aromatize(2);
      aromScore[indx] = 0.0;
      for(int j = 0; j<atomCount; j++){
        if(m.getAtom(j).hasAromaticBond()){
          if(this.charge.pg.carboxy[j]==1){
            aromScore[indx] += 0.5;
          } else if(this.charge.pg.carboxy[j]==2){
            aromScore[indx] += 1.5;
          } else if((this.charge.pg.carboxy[j]==200)||
                    (this.charge.pg.carboxy[j]==500)){
            aromScore[indx] += 1.5;
          } else {
            if(isExocyclicBond(m,j)){
               // actExoAtom was set by the isExocyclicBond call just above.
               if(this.charge.atomArray[actExoAtom].getAtno()==8){
                  aromScore[indx] += 0.5; 
               } else {
                  aromScore[indx] += 0.25; 
               }
            } else {
               if((isNH(j)) && (!isPyrroleLikeN(j))){
                  aromScore[indx] += 0.5;
               } else {
                  aromScore[indx] += 1.0;
               }
            }
          }
        }
      }
    }
    
    // Picks the best tautomer comparing the scores in priority order:
    // aromaticity, functional groups, radicals, ring delocalization, proxy, delocalization, polarity.
    private int getLargestFitIndex(){
      // Strict comparisons keep the earliest index on ties. The index stays -1 if no tautomer
      // clears a comparison, for instance when all have aromScore 0 and negative fgScore.
      actAromScore = 0.0;
      actFGScore = 0.0;
      actRadicalScore = 10000000;
      actPolarScore = 0.0;
      actDelocScore = 0.0;
      actDelocProxyScore = 10000000;
      int indxOfLargestScore = -1;
      for(int i = 0; i<tCount; i++){
        if(aromScore[i]>actAromScore){
          actAromScore = aromScore[i];
          actDRScore = delocRScore[i];
          actFGScore = fgScore[i];
          actRadicalScore = radicalScore[i];
          actDelocScore = delocScore[i];
          actDelocProxyScore = delocProxyScore[i];
          actPolarScore = polarScore[i];
          indxOfLargestScore = i;
        } else if(aromScore[i]==actAromScore){
          if(fgScore[i]>actFGScore){
            actFGScore = fgScore[i];
            actRadicalScore = radicalScore[i];
            actDRScore = delocRScore[i];
            actDelocScore = delocScore[i];
            actDelocProxyScore = delocProxyScore[i];
            actPolarScore = polarScore[i];
            indxOfLargestScore = i;
          } else if(fgScore[i]==actFGScore){
            if(radicalScore[i]<actRadicalScore){
              actRadicalScore = radicalScore[i];
              actDRScore = delocRScore[i];
              actDelocScore = delocScore[i];
              actDelocProxyScore = delocProxyScore[i];
              actPolarScore = polarScore[i];
              indxOfLargestScore = i;
            } else if(radicalScore[i]==actRadicalScore){
              if(delocRScore[i]>actDRScore){
                actDRScore = delocRScore[i];
                actDelocScore = delocScore[i];
                actDelocProxyScore = delocProxyScore[i];
                actPolarScore = polarScore[i];
                indxOfLargestScore = i;
              } else if(delocRScore[i]==actDRScore){
                if(delocProxyScore[i]<actDelocProxyScore){
                 actDelocScore = delocScore[i];
                 actDelocProxyScore = delocProxyScore[i];
                  actPolarScore = polarScore[i];
                  indxOfLargestScore = i;
                } else if(delocProxyScore[i]==actDelocProxyScore){
                  if(delocScore[i]>actDelocScore){
                    actDelocScore = delocScore[i];
                    actPolarScore = polarScore[i];
                    indxOfLargestScore = i;
                  } else if(delocScore[i]==actDelocScore){
                    if(polarScore[i]>actPolarScore){
                      actPolarScore = polarScore[i];
                      indxOfLargestScore = i;
                    }
                  }
                }
              }
            }
          }
        }
      }  
      return indxOfLargestScore;
    }

    /**
     * Uses the same priority as getLargestFitIndex, comparing the round's best with the best kept
     * across rounds. A complete tie returns false, so the loop sees no change and ends.
     */
    private boolean isMoreFit(double bArom, double bPolar, double bFG, double bDelocS, int bDelocProxy, int bDela, double bRadical, int index){
      if(index==-1){
        return false;
      }
      
      if(actAromScore>bArom) {
         return true;
      } else if(actAromScore==bArom) {
         if(actFGScore > bFG) {
            return true;
         } else if(actFGScore == bFG){
            if(actRadicalScore < bRadical) {
              return true;
            } else if(actRadicalScore == bRadical){
              if(actDRScore > bDela) {
                return true;
              } else if(actDRScore == bDela){
                if(actDelocProxyScore < bDelocProxy) {
                  return true;
                } else if(actDelocProxyScore == bDelocProxy){
                  if(actDelocScore > bDelocS) {
                    return true;
                  } else if(actDelocScore == bDelocS){
                    if(actPolarScore > bPolar) {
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

    // Walks the neighbour shells of the atom breadth-first and sums the atom
    // polarizabilities weighted by coeff^(depth-1); hydrogens count separately.
    private double setAtomSphere(int indx, int atomAMount, double coeff){
      // The depth cap equals the atom count, so in practice the walk ends when the queue runs out
      // or has been read atomCount times.
      int maxDepth = atomAMount;
      int actAtom = indx;
      int it = 0;
      sphereSize = 0;

      double cBSum = 0;
      sAtom = new int[atomCount];
      sphere = new int[atomCount];
      for(int i = 0; i<atomCount; i++) sphere[i] = -1;

      int depth = 1;
      int nbIndx;
      boolean cont = true;
      int hCount = 0;
      double am = 0.0;
      double bmt = 0.0;
      double tt;
      while(((depth<maxDepth+1)&(cont))){
        if(actAtom!=-1){
          for(int i = 0; i<charge.cHtab[actAtom].length; i++){
            nbIndx = charge.cHtab[actAtom][i];
            if(nbIndx<atomCount){
              // The centre atom never enters the queue, and each heavy atom enters once, at its
              // first depth.
              if((sAtom[nbIndx]==0)&&(nbIndx!=indx)){
                sAtom[nbIndx] = depth;
                sphere[sphereSize] = nbIndx;
                sphereSize++;
              } 
            } else {
               // Hydrogens use the depth of the atom being expanded. For coeff 0.75, an H on the
               // centre adds 0.314 and one on a depth-1 neighbour adds 0.2355.
               hCount++;
               bmt += 0.314 * Math.pow(coeff,depth-1);
            }
          }
        }
        // Advances to the next queued atom; its neighbours get depth one more than its own.
        if(sphere[it]!=-1){
          actAtom = sphere[it];
          depth = sAtom[actAtom] + 1;
          cont = true;
        } else {
          cont = false;
        }
        it++;
        if(it == atomCount) cont=false;
      }
      double[]pCdet;
      for(int i = 0; i<sphereSize; i++){
        actAtom = sphere[i];
        depth = sAtom[actAtom];
        pCdet = charge.getAtomPol_CanTaur(actAtom);
        am += pCdet[0] * Math.pow(coeff,depth-1);
        cBSum += pCdet[1];
      }
      // Example: one heavy neighbour with polarizability entries [a, b] and no hydrogens gives
      // 4a²/b. A depth-2 atom would add a with weight 0.75.
      tt = (am + bmt)*(am + bmt)*4.0;

      return tt/(cBSum +hCount);
    }

    /**
     * Collects the island of delocalizable atoms connected to indx and adds a weight per island
     * atom. Ring atoms get 1.1 for a cross atom; 2.0, 1.2 or 1.5 when centred on three ring
     * neighbours; otherwise 1.2 or 2.0. Chain atoms get 0 for a cross atom, otherwise 1.0.
     * Parameter tCount is the tautomer index.
     */
    private void setDelocScore(Molecule m, int indx, int aCount, int tCount){
      double bDScore;
      int crossA;

      // Atoms already counted through another member of their island are skipped.
      if(usedAtom[indx]!=-1) return;
      charge.getDelocalizationIsland(indx,aCount);
      bDScore = 0.0;
      boolean threeRingCentered;
      boolean DblDoubleThreeC;
      int sphereS = charge.getSphereSize();
      int aIndx;
      for(int j = 0; j<sphereS;j++){
        aIndx = charge.sAtoms[j];
        crossA = isCrossAtom(m,aIndx);
        if(charge.isInRing[aIndx]){
          if(crossA == 3){
            bDScore +=1.1;
          } else {
            threeRingCentered = isThreeRingCentered(aIndx);
            if(threeRingCentered){
              DblDoubleThreeC  = isDoubleThreeCentered(m,aIndx);
              if(DblDoubleThreeC){
                bDScore +=2.0;
              } else {
                if(crossA == 2){
                  bDScore +=1.2;
                } else {
                  bDScore +=1.5;
                }
              }
            } else {
              bDScore += isRingAliBond(m,aIndx)?1.2:2.0;
            }
          }
        } else {
          if(crossA == 3) {
            bDScore += 0.0;
          } else {
            bDScore+=1.0;
          }
        }
        usedAtom[aIndx] = 1;
      }
      // Keeps the highest island, not a sum. Islands scoring 4.0 and 6.0 leave 6.0.
      if(delocScore[tCount]<bDScore) delocScore[tCount] = bDScore;
    }

    /**
     * Returns 3 only for an atom with three delocalizable neighbours, two single bonds and one
     * double bond. Otherwise it returns the count of delocalizable neighbours, or 0 when the atom
     * does not have exactly three connections or has its three delocalizable neighbours in
     * another bond pattern (e.g. two aromatic bonds and a single one).
     */
    private int isCrossAtom(Molecule m, int indx){
      int actAtom = indx;
      if(charge.cHtab[actAtom].length!=3) return 0;
      int conjCount = 0;
      for(int i = 0; i<charge.cHtab[actAtom].length; i++){
        int nbIndx = charge.cHtab[actAtom][i];
        if(nbIndx<atomCount){
          if(charge.delocAble[nbIndx]==1) conjCount++;
        }
      }
      if(conjCount==3){
        int sBCount = 0;
        int dBCount = 0;
        // Reaching this loop means all three neighbours passed the heavy-atom test, so the bHtab
        // lookups need no index filter.
        for(int i = 0; i<charge.cHtab[actAtom].length; i++){
          int nbIndx = charge.cHtab[actAtom][i];
          if(m.getBond(charge.bHtab[actAtom][nbIndx]).getType()==1){
            sBCount++;
          } else if(m.getBond(charge.bHtab[actAtom][nbIndx]).getType()==2){
            dBCount++;
          }
        }
        if((sBCount==2)&&(dBCount == 1)){
          return 3;
        }
        return 0;
      } 
      return conjCount;    
    }

    /**
     * True only when exactly three heavy neighbours are ring atoms; the atom's own ring membership
     * is not checked here.
     */
    private boolean isThreeRingCentered(int indx){
      int actAtom = indx;
      int ringNbCounter = 0;
      for(int i = 0; i<charge.cHtab[actAtom].length; i++){
        int nbIndx = charge.cHtab[actAtom][i];
        if(nbIndx<atomCount){
          if(charge.isInRing[nbIndx]) ringNbCounter++;
        }
      }
      if(ringNbCounter == 3) { 
        return true;
      } else {
        return false;
      }
    }

    /**
     * True when a double bond leads to a delocalizable ring neighbour that itself has three ring
     * neighbours.
     */
    private boolean isDoubleThreeCentered(Molecule m, int indx){
      int actAtom =  indx;
      for(int i = 0; i<charge.cHtab[actAtom].length; i++){
        int nbIndx = charge.cHtab[actAtom][i];
        if(nbIndx<atomCount){
          if((charge.delocAble[nbIndx]==1) && (charge.isInRing[nbIndx])){
            if((m.getBond(charge.bHtab[actAtom][nbIndx]).getType()==2) && (isThreeRingCentered(nbIndx))) return true;
          }
        }
      }
      return false;
    }

    /**
     * True when a double bond leads to a delocalizable neighbour outside any ring.
     */
    private boolean isRingAliBond(Molecule m, int indx){
      int actAtom = indx;
      for(int i = 0; i<charge.cHtab[actAtom].length; i++){
        int nbIndx = charge.cHtab[actAtom][i];
        if(nbIndx<atomCount){
          if(charge.delocAble[nbIndx]==1&& (!charge.isInRing[nbIndx])){
            if(m.getBond(charge.bHtab[actAtom][nbIndx]).getType()==2) return true;
          }
        }
      }
      return false;
    }

    /**
     * Returns at the first heavy neighbour that is non-aromatic and double-bonded, recording it in
     * actExoAtom; actExoAtom is reset to -1 on every call.
     */
    private boolean isExocyclicBond(Molecule m, int indx){
      int actAtom = indx;
      actExoAtom = -1;
      for(int i = 0; i<charge.cHtab[actAtom].length; i++){
        int nbIndx = charge.cHtab[actAtom][i];
        if(nbIndx<atomCount){
          if(!charge.isArom[nbIndx]){
            if(m.getBond(charge.bHtab[actAtom][nbIndx]).getType()==2){
               actExoAtom = nbIndx;
               return true;
            }
          }
        }
      }
      return false;
    }

    /**
     * Adds a per-atom functional group term. The ketene carbon check comes first and excludes
     * every later case. actCHG is the charge of the atom set by the caller. Both scoring loops
     * assign it before each call.
     */
    private void setFGScore(Molecule m, int indx, int tCount){
      if(isKeteneCarbon(m,indx)){
        fgScore[tCount]+= -0.5;
      } else {
        if(this.charge.pg.carboxy[indx] != -1){
          int oxyDef = charge.pg.carboxy[indx];
          int grProp = charge.pg.groupProperty[indx];
          int grType = charge.pg.groupType[indx];
          // This bonus is added on top of whichever group case below applies, so such a nitrogen
          // can collect two terms.
          if(isPyrroleLikeN(indx)) fgScore[tCount]+=1.0;
          if(oxyDef==2){
            fgScore[tCount]+=1.0;
          } else if((oxyDef==100)|| (oxyDef==1300)){
            fgScore[tCount]+=1.0;
          } else if((oxyDef==600)|| (oxyDef==700)){
            if(grProp!=3500){
              fgScore[tCount]+=1.0;
            }
          } else if(oxyDef==300){
            if(grType==870){
              fgScore[tCount]+=-0.5;
            } else if((grProp!=600)&& (grProp!=800)){
              fgScore[tCount]+=1.0;
            }
          } else if(grType==850){
            fgScore[tCount]+=1.5;
          } else if((oxyDef==1000)|| (oxyDef==400)|| (oxyDef==800)){
            fgScore[tCount]+=1.0;
          } else if((oxyDef==1700)&& (grProp==3200)){
            fgScore[tCount]+=-1.0;
          } else if((oxyDef==1700)&& (grProp==-1)){
            fgScore[tCount]+=0.5;
          } else if((oxyDef==200)&& (grProp==409)){
            fgScore[tCount] += 1.0;
          } else if((oxyDef==500)&& (grProp==409)){
            fgScore[tCount] += 1.0;
          } else if((oxyDef==200)&& (grProp==410)){
            fgScore[tCount] += 1.0;
          } else if((oxyDef==500)&& (grProp==410)){
            fgScore[tCount] += 1.0;
          } else if((oxyDef==200)&& (grProp==411)){
            fgScore[tCount] += 1.0;
          } else if((oxyDef==500)&& (grProp==411)){
            fgScore[tCount] += 1.0;
          } else if(grProp==700){
            fgScore[tCount] += 1.0;
          } else if((oxyDef==1)&& (grProp!=1100)){
            fgScore[tCount] += 1.0;
          } else if(grProp==422){
            fgScore[tCount] += 1.0;
          } else if(oxyDef==1600){
            fgScore[tCount] += 1.0;
          } else if(oxyDef==1500){
            fgScore[tCount] += 1.0;
          } else if(oxyDef==1200){
            fgScore[tCount] += 0.45;
          } else if((oxyDef==900)&& (isSemiAraEsterCanBeFormed(m,indx))) {
            fgScore[tCount] += -0.5;
          }
        } else if(charge.isArA(indx)) {
          if(actCHG==0){
             if(isExocyclicBond(m,indx)){
               fgScore[tCount] += 0.5;
             } else {
               fgScore[tCount] += 1.0;
             }
          } else if(actCHG!=0){
            if(charge.getSymbol(indx).equals("C")){
              fgScore[tCount] += 0.5;  
            } else {
              fgScore[tCount] += 0.85; 
            }
          } else {
            fgScore[tCount] += 0.85; 
          }
        } else if(charge.sAra[indx]==1){
          if(actCHG==0){
             if(isExocyclicBond(m,indx)){
               fgScore[tCount] += 0.5;
             } else {
               fgScore[tCount] += 1.0;
             }
          } else if(actCHG!=0){
            if(charge.getSymbol(indx).equals("C")){
              fgScore[tCount] += 0.5;  
            } else {
              fgScore[tCount] += 0.85; 
            }
          } else {
            fgScore[tCount] += 0.85; 
          }
        } else if(actCHG>0){
          if(charge.getSymbol(indx).equals("N")){
            if(isEXoNbExist(indx,m)){
              fgScore[tCount] += -0.5; 
            }
          } else if(!charge.getSymbol(indx).equals("C")){
            if((isDBonded(m,indx))&&(isMetalNbExist(indx,m))){
              fgScore[tCount] += 1.0; 
            }
          }
        }
      } 
    }

    /**
     * Metal detection is left to Charge.isMetal, given the neighbour's atomic number and atom.
     */
    private boolean isMetalNbExist(int indx, Molecule m){
      int nbIndx;
      int atno;
      MolAtom a = null;
      for(int i = 0; i<charge.cHtab[indx].length; i++){
        nbIndx = charge.cHtab[indx][i];
        if(nbIndx<atomCount){
          a = m.getAtom(nbIndx);
          atno = a.getAtno();
          if(charge.isMetal(atno,a)){
            return true;
          }
        }
      }
      return false;
    }

    /**
     * isExocyclicBond on the neighbour also sees the bond back to indx. So for a non-aromatic
     * nitrogen, any double bond to a heavy atom already returns true.
     */
    private boolean isEXoNbExist(int indx, Molecule m){
      int nbIndx;
      for(int i = 0; i<charge.cHtab[indx].length; i++){
        nbIndx = charge.cHtab[indx][i];
        if(nbIndx<atomCount){
          if(m.getBond(charge.bHtab[indx][nbIndx]).getType() == 2){
            if(isExocyclicBond(m,nbIndx)) return true;
          }
        }
      }
      return false;
    }

    /**
     * Looks two bonds out through aromatic neighbours at neutral aromatic atoms. Carbon with three
     * connections or nitrogen with two counts as a donor; O, S, Se or Te counts as an acceptor.
     * True only for exactly one of each. hCount holds the connection count, hydrogens included.
     */
    private boolean isSemiAraEsterCanBeFormed(Molecule m, int indx){
      int nbIndx, nbIndx1;
      int carbonDonor = 0;
      int acceptor = 0;
      for(int i = 0; i<charge.cHtab[indx].length; i++){
        nbIndx = charge.cHtab[indx][i];
        if(nbIndx<atomCount){
          if(charge.isArom[nbIndx]){
            for(int j = 0; j<charge.cHtab[nbIndx].length; j++){
              nbIndx1 = charge.cHtab[nbIndx][j];
              if(nbIndx1<atomCount){
                if(charge.isArom[nbIndx1]){
                  int atno = charge.atomArray[nbIndx1].getAtno();
                  int charge_local = charge.atomArray[nbIndx1].getCharge();
                  int hCount = charge.cHtab[nbIndx1].length;
                  if(charge_local == 0){
                     if((atno == 6)&&(hCount == 3)){
                       carbonDonor++;
                     } else if((atno == 7)&&(hCount == 2)){
                       carbonDonor++;
                     } else if((atno == 8)||(atno == 16)||(atno == 34)||(atno==52)){
                       acceptor++;
                     }
                  }
                }
              }
            }
          }
        }
      }
      if((carbonDonor == 1)&& (acceptor==1)){
         return true;
      }
      return false;
    }

    /**
     * Matches a non-aromatic carbon with exactly two connections, both double bonds to heavy
     * atoms, such as the centre of C=C=O.
     */
    private boolean isKeteneCarbon(Molecule m, int indx){
       if(charge.cHtab[indx].length == 2){
         if((charge.atomArray[indx].getAtno()==6)&&(!charge.isArom[indx])){
           int bondCount = 0;
           for(int i = 0; i<charge.cHtab[indx].length; i++){
              int nbIndx = charge.cHtab[indx][i];
              if(nbIndx<atomCount){
                if(m.getBond(charge.bHtab[indx][nbIndx]).getType() == 2){
                     bondCount++;
                }
              }
           }
           if(bondCount==2) return true;
         }
       }
       return false;
    }

    /**
     * Example: a pyrrole NH has three connections and no charge, and its smallest aromatic ring
     * has five atoms, so it is odd and returns true. Pyridine N has two connections and no charge,
     * so it returns false at the third check.
     */
    private boolean isPyrroleLikeN(int indx){
       if((!charge.isInRing[indx])&&(!charge.isArom[indx])) return false;
       if(!charge.getSymbol(indx).equals("N")) return false;
       if((charge.cHtab[indx].length==2)&&((charge.atomArray[indx].getCharge()==0))) return false;
       if((charge.cHtab[indx].length==3)&&((charge.atomArray[indx].getCharge()==+1))) return false;
       if(charge.isArom[indx]){
          int aRingNum = charge.findSmallestAraRing(indx);
          if(aRingNum!=-1){
             if((charge.aAtoms[aRingNum].length & 1)==1){
               return true;
             }
          }
       }

       // Falls back to a non-aromatic ring of type 100 or 200. An odd-sized ring qualifies a
       // neutral three-connected N or an anionic two-connected N.
       int indxOfNonArings = charge.getNonARingIndex(indx);
       if(indxOfNonArings!=-1){
         int ringType = charge.isSemiAromaticRing(indxOfNonArings);
         if((ringType == 100) || (ringType == 200)){
           if((charge.nonAring[indxOfNonArings].length & 1)==1){
             if((charge.cHtab[indx].length == 3)&&((charge.atomArray[indx].getCharge()==+0))) return true;
             if((charge.cHtab[indx].length == 2)&&((charge.atomArray[indx].getCharge()==-1))) return true;
           }
         }
       }
       return false;
    }

    /**
     * Matches N with two connections and charge -1, or three connections and no charge; connection
     * counts include hydrogens.
     */
    private boolean isNH(int indx){
       if(charge.getSymbol(indx).equals("N")){
         if((charge.cHtab[indx].length == 2)){
            if((charge.atomArray[indx].getCharge()==-1)){
               return true;
            }
            return false;
          }
          if((charge.cHtab[indx].length == 3)&&((charge.atomArray[indx].getCharge()==+0))){
             return true;
          }
       }
       return false;
    }

    /**
     * Sums the depths of delocalizable atoms found by the last setAtomSphere call; lower ranks
     * better. Two such atoms at depth 1 and one at depth 2 give 4.
     */
    private int setDelocProxyScore(int centerAtom){
       int hu = 0;
       for(int i = 0; i<sphereSize; i++){
         int actAtom = sphere[i];
         if((charge.delocAble[actAtom]==1)&&(actAtom!=centerAtom)){
            hu+=sAtom[actAtom];
         }
       }
       return hu;
    }
    
    /**
     * Scores one molecule without enumeration, running the same per-atom steps as
     * setScoreOfTautomers on a clone. Here atomCount is the full atom count. It returns 0.0 if
     * Charge yields no hyperconjugation data.
     */
    public double calcTautomerScore(Molecule mol)
    {
      this.molCopy = mol;

      double tScore = 0.0;

      Molecule m = mol.cloneMoleculeWithDocument();
      tCount = 1;
      polarScore = new double[1];
      fgScore = new double[1];
      delocScore = new double[1];
      delocProxyScore = new int[1];
      aromScore = new double[1];
      delocRScore = new int[1];
      atomCount = m.getAtomCount();

      usedAtom = new int[atomCount];
      
      charge = new Charge();
      m.aromatize(2);
      charge.setMolecule(m);
      charge.baseInfoAvailable = false;
      charge.aromatizationType = 2;
      charge.setChargeCalcType(true);
      charge.setCanTaurFlag(true);
      charge.calcCharges();
      charge.setCanTaurFlag(false);

      for(int j = 0; j<atomCount; j++){
        if(charge.hconj==null){
          return tScore;
        }
        if(charge.hconj[j]==1) charge.delocAble[j]=-1;
      }   

      polarScore[0] = 0.0;
      delocScore[0] = 0.0;
      delocRScore[0] = 0;
      fgScore[0] = 0.0;
      delocProxyScore[0] = 0;
      
      for(int j = 0; j<atomCount; j++) usedAtom[j] = -1;
      
      for(int j = 0; j<atomCount; j++){
        if(charge.delocAble[j]==1){
          polarScore[0] += setAtomSphere(j,atomCount,0.75);
          delocProxyScore[0] += setDelocProxyScore(j);
          setDelocScore(m,j,atomCount,0);
          if((charge.isInRing[j]) &&(isDBonded(m,j))) delocRScore[0]++;
        }
        actCHG = m.getAtom(j).getCharge();
        setFGScore(m,j,0);
      }
      setAromCountScore(m,0);

      // Example: polar 8.0, island 4.0 and ring count 0 give 3.0; adding fg 1.0 and arom 6.0
      // returns 10.0. Radical and proxy scores play no part.
      return 0.25*(polarScore[0] + delocScore[0] + delocRScore[0]) + fgScore[0] + aromScore[0];
    }
}
