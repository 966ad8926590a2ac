/*
 * Builds spiro names for a ring tree whose ring systems are single rings joined at shared spiro
 * atoms, choosing the numbering by walking the rings. recognize starts at every smallest terminal
 * ring, walks each ring from a spiro atom toward the nearer next spiro atom, numbers atoms in
 * visiting order and recurses into the ring joined at each spiro atom it meets. Along the way it
 * records how many atoms lie between junctions. Each finished walk goes to addResult, which keeps
 * only the candidates tied for best under compareResults. nameDescriptor turns one chosen prefix
 * array into the bracketed descriptor and the chain name.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class SpiroNamer extends SimplePart {
    private RingSystemRecognizer.RingTree tree;

    /**
     * Only purely monocyclic trees get this class; any other tree is handed to
     * GeneralSpiroNamer.create.
     */
    static Part createPart(RingSystemRecognizer.RingTree tree, Molecule originalMolecule) {
        if (tree.purelyMonocyclic) {
            return new SpiroNamer(tree, originalMolecule);
        } else {
            return GeneralSpiroNamer.create(tree, originalMolecule);
        }
    }

    SpiroNamer(RingSystemRecognizer.RingTree tree, Molecule originalMolecule) {
		super(originalMolecule);
        this.tree = tree;
    }

    private int getSpiroCount() {
		// tree.size minus one, less the entries of threeRingSpiroAtoms; e.g. size 3 with one such
		// atom gives 3 - 1 - 1 = 1.
		return tree.size - 1 - tree.threeRingSpiroAtoms.size();
	}
	
    String nameDescriptor(int[] locants, int[] descriptorLocants, boolean ineffective, boolean uncertainCLocant) {
        StringBuffer result = new StringBuffer();
        // d is a third of the array length, and a Chem.greek multiplying prefix is written only
        // when it exceeds 1; e.g. 6 entries give d = 2.
        int d = locants.length / 3;
        if (d > 1)
            result.append(Chem.greek(d));

        result.append("spiro[");

        for (int i = 0; i < locants.length; ++i) {
            if (i > 0)
                result.append('.');

            result.append(locants[i]);

            // A negative entry after a number holds a descriptor stored as value +
            // Integer.MIN_VALUE, and subtracting MIN_VALUE wraps back to it, e.g. MIN_VALUE + 5
            // gives 5; ++i consumes the entry so it is never printed as a plain number.
            if (i+1 < locants.length && locants[i+1] < 0) {
                int descriptorLocant = locants[++i] - Integer.MIN_VALUE;

                if (tree.size > 2) { // for simple spiro compounds don't write descriptors
                    if (Options.unicode)
                        result.append(Util.unicodeSuperscriptNumber(descriptorLocant));
                    else
                        result.append("^{").append(descriptorLocant).append('}');
                }
            }

        }
        result.append(']');

        // The chain name uses the atom count of the whole molecule; e.g. {4, 5} with 11 atoms
        // gives spiro[4.5] followed by the chain name for 11.
        if (! uncertainCLocant)
            result.append(Chem.carbonChainName(originalMolecule.getAtomCount()));

        return result.toString();
    }

    int[][][] recognize(){
        IntVector terminals = new IntVector();
        // Each smallest terminal ring is a start point, and every start adds into the same result
        // list, so only the best candidates over all starts survive.
        findSmallestTerminals(0, newVisit(), terminals, Integer.MAX_VALUE);
        ArrayList result = new ArrayList();
        for (int i=0; i < terminals.size(); ++i){
            recognize(terminals.get(i), result);
        }
        return Util.intArrayArrayArray(result);
    }

    /**
     * Returns the size of the smallest ring without two spiro junctions or the parameter
     * minimum if all rings had two spiro junctions.
     * Side-effect: puts the indices of the smallest such rings into results
     * PRECONDITION: visited is instantiated by newVisit()
     */
    int findSmallestTerminals(int start, boolean[] visited, IntVector results, int minimum) {
        // visited makes each ring system count once, even when connections lead back to one
        // already seen.
        if (visited[start])
            return minimum;

        visited[start] = true;

        RingSystem ringSystem = tree.ringSystems[start];
        IntVector connections = ringSystem.connections;

        int ringSize = ringSystem.getRingSize();
        // A tie appends and a strictly smaller ring clears earlier hits first; sizes 6, 5, 5 in
        // visit order leave the two 5-rings in results and return 5.
        if (! ringSystem.spiroAtoms.hasSeveralValues() && ringSize <= minimum) {
            if (ringSize < minimum) {
                results.clear();
                minimum = ringSize;
            }
            results.add(start);
        }

        for (int i = 0; i < connections.size(); ++i)
            minimum = findSmallestTerminals(connections.get(i), visited, results, minimum);

        return minimum;
    }

    private void recognize(int ringSystemIndex, ArrayList results) {
        IntVector prefixes = new IntVector();
        RingSystem ringSystem = tree.ringSystems[ringSystemIndex];
        // locants is indexed by atom, with 0 meaning not yet numbered; the walk begins at the
        // terminal ring's first listed spiro atom with no bond marked visited.
        int[] locants = new int[originalMolecule.getAtomCount()];
        recognize(ringSystemIndex, ringSystem.spiroAtoms.get(0), newEdgeVisit(), prefixes, locants, 0, results);
    }

    private void recognize(int ringSystemIndex, int startAtom, boolean[] visitedBonds, 
			IntVector prefixes, int[] locants, int locantIndex, ArrayList results) {
		RingSystem ringSystem = tree.ringSystems[ringSystemIndex];
		IntVector connections = ringSystem.connections;
		int[] ring = ringSystem.getRing();
		int n = ring.length;

        int startPos = Util.indexOf(startAtom, ring);
        if (startPos == -1)
            throw new IUPACNamer.Failure("Unexpected situation");

        // -2 means both ring bonds at the start atom are used, so this walk ends and its prefixes
        // and locants become a candidate. 0 means both ways are equally near and both are tried.
        // Otherwise step and limit both equal the nearer direction, so the loop runs once.
        int direction = findDirection(ring, ringSystem.spiroAtoms, visitedBonds, startPos);
		if (direction == -2){
			addResult(new int[][] {prefixes.toArray(), locants}, results);
        	return;
		}
		int step;
		int limit;
		if (direction == 0){
			step = -1;
			limit = 1;
		} else {
			step = direction;
			limit = direction;
		}
		
		class Backup {
			boolean[] visitedBonds;
			IntVector prefixes;
			int[] locants;
			int locantIndex;
		}
		Backup bsup = null;
		for (; step <= limit; step += 2){				
			// both directions are tried: save the state before the first, restore it before the second
			if (direction == 0 && step == -1){
				bsup = new Backup();
				bsup.visitedBonds = visitedBonds.clone();
				bsup.prefixes = (IntVector)prefixes.clone();
				bsup.locants = locants.clone();
				bsup.locantIndex = locantIndex;
			} else {
				if (direction == 0){
					visitedBonds = bsup.visitedBonds;
					prefixes = bsup.prefixes;
					locants = bsup.locants;
					locantIndex = bsup.locantIndex;
				}
			}
			int pos = startAtom;
			int prefix = 1;
			while (true){ // loop iterator is prefix and pos variables
				int posPrev = pos;
				// Adding 2*n keeps the index non-negative when step is -1; e.g. n = 5, startPos 0,
				// prefix 1 gives (0 + 10 - 1) % 5 = 4.
				pos = ring[(startPos + 2*n + step*prefix) % n];
				visitedBonds[Util.getBondIndex(originalMolecule, posPrev, pos)] = true;
				// An atom gets the next number the first time it is reached; one numbered earlier
				// keeps its number.
				if (locants[pos] == 0){
					locantIndex += 1;
					locants[pos] = locantIndex;
				}	
				int spiroBranchIndex = ringSystem.spiroAtoms.indexOf(pos);
				if (spiroBranchIndex != -1){
					
                    // prefix - 1 is the number of atoms passed between the starting spiro atom and
                    // this one.
                    prefixes.add(prefix - 1);
					
                    // A spiro atom numbered earlier has its old number appended as a negative
                    // entry, which nameDescriptor prints as a superscript.
                    if (locants[pos] != locantIndex)
                        prefixes.add(locants[pos] + Integer.MIN_VALUE);
					
					// If this atom appears again later in spiroAtoms, it opens several branches,
					// so each branch is tried from a copy of the state taken before the first.
					int sumSpiroAtomsBefore = 
						ringSystem.spiroAtoms.indexOf(pos, spiroBranchIndex+1);
					if (sumSpiroAtomsBefore == -1){
						recognize(connections.get(spiroBranchIndex), pos, visitedBonds,
								prefixes, locants, locantIndex, results);	                        
					} else {
						Backup bsup2 = new Backup();
						bsup2.visitedBonds = visitedBonds.clone();
						bsup2.prefixes = (IntVector)prefixes.clone();
						bsup2.locants = locants.clone();
						bsup2.locantIndex = locantIndex;
						while (spiroBranchIndex != -1){						
							recognize(connections.get(spiroBranchIndex), pos, visitedBonds,
									prefixes, locants, locantIndex, results);	                        
							spiroBranchIndex = ringSystem.spiroAtoms.indexOf(pos, spiroBranchIndex+1);
							if (spiroBranchIndex != -1){
								visitedBonds = bsup2.visitedBonds;
								prefixes = bsup2.prefixes;
								locants = bsup2.locants;
								locantIndex = bsup2.locantIndex;
							}
						}	
					}					
					// The walk goes on inside the recursive calls, so this loop stops at the first
					// spiro atom it reaches.
					break;// while (true)
				}
				prefix += 1;
			}
		}
	}

    private int findDirection(int[] ring, IntVector spiroAtoms, boolean[] visitedBonds, int startPos) {
        int pd = distanceToNextSpiro(ring, spiroAtoms, startPos, visitedBonds, +1);
        int nd = distanceToNextSpiro(ring, spiroAtoms, startPos, visitedBonds, -1);
        // A tie at MAX_VALUE means both bonds at the start are used, which gives -2; any other tie
        // gives 0.
        if (pd == nd)
            return pd == Integer.MAX_VALUE ? -2 : 0;
        else
            return pd < nd ? 1 : -1;
    }

    private int distanceToNextSpiro(int[] ring, IntVector spiroAtoms, int startPos, boolean[] visitedBonds, int direction) {
        int start = ring[startPos];
        int ringSize = ring.length;
        int neighbour = ring[(startPos + ringSize + direction) % ringSize];
        // If the first bond in this direction is already used, this way is closed.
        if (visitedBonds[Util.getBondIndex(originalMolecule, start, neighbour)])
            return Integer.MAX_VALUE;

        int prefix = 1;
        // Counts steps to the first spiro atom; e.g. in a 6-ring with spiro atoms at positions 0
        // and 2, starting at 0 gives 2 going +1 and 4 going -1.
        while (true) {
            int step = ring[(startPos + 2*ringSize + prefix*direction) % ringSize];
            if (spiroAtoms.indexOf(step) != -1)
                break;
            prefix += 1;
        }

        return prefix;
    }

    boolean[] newVisit() {
        return new boolean[tree.ringSystems.length];
    }

    boolean[] newEdgeVisit() {
        return new boolean[originalMolecule.getBondCount()];
    }

    int compareResults(int[] locants1, int[] locants2, int[] prefixes1, int[] prefixes2) {
        // Lower wins. A shorter first array wins outright; otherwise Util.setComparison decides on
        // the first arrays, then on the second arrays with threeRingSpiroAtoms. A point-to-point
        // comparison of the first arrays breaks any remaining tie.
        if (locants1.length != locants2.length)
            return locants1.length < locants2.length ? -1 : 1;

        int c = Util.setComparison(locants1, locants2);
        if (c != 0)
            return c;;

        c = Util.setComparison(prefixes1, prefixes2, tree.threeRingSpiroAtoms);
        if (c != 0)
            return c;

        return Util.pointToPointComparison(locants1, locants2);
    }

    void addResult(int[][] partialResult, ArrayList results) {
        // results holds only candidates tied for best. A tie is appended, a better candidate (the
        // current result compares greater) replaces them all, and a worse one is dropped.
        if (results.size() == 0){
            results.add(partialResult);
		}
        else {
            int[][] currentResult = (int[][])results.get(0);
            int res = compareResults(currentResult[0], partialResult[0], currentResult[1],
						partialResult[1]);
            if (res == 0){
                results.add(partialResult);
            }
            else if (res > 0) {
                results.clear();
                results.add(partialResult);
            }
        }
    }
	
	int parentSeniority() {
		// Fewer spiro junctions give a higher value.
		return 0x10000000 + (0x08000000 - getSpiroCount());
	}
    
    boolean cyclic(){
        return true;
    }
    
}
