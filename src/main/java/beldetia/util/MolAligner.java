/*
 * Superimposes a target molecule onto a pattern molecule using a given atom matching, one
 * connected target fragment at a time. Setting the target saves its S-group expansion states and
 * then expands them. calculate builds one aligner per hit fragment, in 2D or 3D, and sums their
 * RMSD values into error. align then applies the stored rotations, restores the S-group states and
 * rearranges the components. Set both molecules before calculate, and call calculate before align.
 */
package beldetia.util;

import beldetia.marvin.alignment.AlignRigidEasy;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.HitAlignment2D;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Molecule alignment   
 */
public class MolAligner {

    private Molecule patternMol;
    private Molecule targetMol;
    
    /**
     * One slot per target fragment, filled only for fragments that contain at least one hit; the
     * other slots stay null, and align skips them.
     */
    private HitAlignment2D[] align2D;
    private AlignRigidEasy[] align3D;
    
    private int fragCount;
    private double error;
    private boolean is3D = false;

    private int sgCount;    
    /**
     * Expansion states of the target's S-groups, recorded before expandSgroups so that
     * loadSgStates can restore them after alignment.
     */
    private int[] sgStates;
    
    /**
     * Rebuilt on each calculate: fragId gives each target atom's fragment number, fragRot marks
     * fragments with hits, fragMin maps each parent graph to its lowest atom index, and
     * fragParents holds each atom's parent.
     */
    int[] fragId;
    boolean[] fragRot;
    HashMap<MoleculeGraph,Integer> fragMin;
    MoleculeGraph[] fragParents;
    
    public MolAligner() {    
    }
    
    /**
     * 
     * @param pattern a molecule containing 2D or 3D coordinates
     * @param target may contain 2D or 3D coordinates.
     *               If it is 2D it will be aligned in 2D too.
     *               Otherwise it is aligned in 3D.
     *               Both can be multimolecules.
     */
    public MolAligner(Molecule pattern, Molecule target) {
        setPatternMolecule(pattern);
        setTargetMolecule(target);
    }

    public void setPatternMolecule(Molecule pattern) {
        this.patternMol = pattern;    
        initMol(pattern);
    }

    public void setTargetMolecule(Molecule target) {
        this.targetMol = target;
        saveSgStates(target);
        initMol(target);
        fragCount = target.getFragCount();
    }
    
    private void saveSgStates(Molecule mol) {
        sgCount = mol.getSgroupCount();
        sgStates = new int[sgCount];
        for (int i = 0; i < sgCount; i++) {
            sgStates[i] = mol.getSgroup(i).getXState();
        }
        mol.expandSgroups();
    }
    
    private void loadSgStates(Molecule mol) {
        for (int i = 0; i < sgCount; i++) {
            mol.getSgroup(i).setXState(sgStates[i]);
        }
    }
    
    /**
     * A molecule without coordinates is first cleaned in 2D; is3D is only ever set to true, so
     * once any molecule with more than two dimensions is set, calculate uses 3D.
     */
    private void initMol(Molecule mol) {
        if (mol.getDim()==0) {
            mol.clean(2,null);
            is3D |= false;
        } else if (mol.getDim()>2){
            is3D = true;
        }
    }
        
    public double getError() {
        return error;
    }
    
    /**
     * hits[i] is the target atom index matched to pattern atom i; negative or out-of-range values
     * are ignored, and error ends up as the sum of the per-fragment RMSD values.
     */
    public void calculate(int[] hits) {
        error = 0;
        if (is3D) {            
            calculate3D(hits);                
        } else {
            calculate2D(hits);
        }
    }
    
    private void calculate2D(int[] hits) {   
        align2D = new HitAlignment2D[fragCount];  
        initFragData(hits);
        for (int i=0; i<fragRot.length; i++) {
            if (fragRot[i]) {
                align2D[i] = new HitAlignment2D(patternMol);
                ArrayList<int[]> hitPairs = new ArrayList<int[]>();
                int targetFragHit = transformFragHit(i, hits, hitPairs);            
                align2D[i].setMoleculeToRotate((Molecule)targetMol.getAtom(targetFragHit).getParent());    
                try {
                    align2D[i].align(hitPairs.toArray(new int[0][0]));
                } catch (AlignmentException ae) {
                    error = Double.MAX_VALUE;
                }
                error += align2D[i].rmsd();   
            }
        }
    }
    
    private void calculate3D(int[] hits) {
        align3D = new AlignRigidEasy[fragCount];   
        initFragData(hits);
        for (int i=0; i<fragRot.length; i++) {
            if (fragRot[i]) {                
                align3D[i] = new AlignRigidEasy();
                align3D[i].setReference(patternMol);
                ArrayList<int[]> hitPairs = new ArrayList<int[]>();
                int targetFragHit = transformFragHit(i, hits, hitPairs);            
                align3D[i].setRotatable((Molecule)targetMol.getAtom(targetFragHit).getParent());                
                align3D[i].align(hitPairs.toArray(new int[0][0]));         
                error += align3D[i].rmsd();         
            }
        }
    }
    
    /**
     * Example: target atoms 0-2 belong to one parent and 3-5 to another, with hits {4,-1,5}; for
     * fragment 1 this adds pairs {0,1} and {2,2} and returns 5.
     */
    private int transformFragHit(int fragIdx, int[] patternHits, ArrayList<int[]> hitPairs) {
        int[] fragHits = new int[patternHits.length];
        Arrays.fill(fragHits, -1);
        
        int targetFragHit = 0;
        
        for (int i=0; i<patternHits.length; i++) {
            if (patternHits[i]<0 || patternHits[i]>=fragId.length) {
                continue;
            }
            if (fragId[patternHits[i]]==fragIdx) {
                // The offset from the fragment's lowest atom index gives the atom's position
                // inside its own fragment molecule, which is the index the fragment aligner works
                // with.
                fragHits[i] = patternHits[i]-fragMin.get(fragParents[patternHits[i]]);
                targetFragHit = patternHits[i];
            } else {
                fragHits[i] = -1;
            }
        }        
        for (int i=0; i<fragHits.length; i++) {
            if (fragHits[i]>=0) {
                hitPairs.add(new int[] {i, fragHits[i]});
            }
        }
        return targetFragHit; 
    }
    
    /**
     * Fragments are numbered 0, 1, 2 in the order their parent graph is first met while scanning
     * target atoms by index.
     */
    private void initFragData(int[] patternHits) {
        int targetFragAtomCount = targetMol.getAtomCount();
        fragId = new int[targetFragAtomCount];
        
        int fragidx = -1;     
        fragRot = new boolean[fragCount];
        fragParents = new MoleculeGraph[targetFragAtomCount];
        fragMin = new HashMap<MoleculeGraph,Integer>();
        
        for (int i=0; i<targetFragAtomCount; i++) {
            fragParents[i] = targetMol.getAtom(i).getParent();
            if (!fragMin.containsKey(fragParents[i])) {
                fragMin.put(fragParents[i], i);
                fragidx++;
            }
            fragId[i] = fragidx;
        }
        
        for (int i=0; i<patternHits.length; i++) {
            if (patternHits[i]>=0 && patternHits[i]<fragId.length) {
                fragRot[fragId[patternHits[i]]] = true;
            }
        }
    }
    
    /**
     * Rotates each hit fragment using the aligners built by the last calculate, then restores
     * S-group states and lays out the components.
     */
    public void align() {
        if (is3D) {
            for (int i=0; i<fragCount; i++) {
                if (align3D[i]!=null) {
                    align3D[i].getRotatedMolecule();
                }    
            }            
        } else {
            for (int i = 0; i < fragCount; i++) {
                if (align2D[i]!=null) {
                    align2D[i].getRotatedMoleculeAndFilpBonds();
                }                
            }    
        }
        loadSgStates(targetMol);
        CleanUtil.arrangeComponents(targetMol);
    }
    
    public void align(int[] hits) {    
        calculate(hits);
        align();
    }       
}
