package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;

/**
* Responsible for identifying separate ring systems of a molecule.
*/
abstract class RingSystemRecognizer {

    static final int VISIT_STARTED = 1;
    static final int VISIT_DONE = 2;

    /**
    * Identify separate ring systems of a component. For each tree of
    * spiro connected ring systems, we return a part.
    */
    static Part[] separateRingsSystems(Molecule component) {
        
        // Step 1 - get all rings of the molecule and find fused ring
        // systems.
        int[][] rings = clone(component.getSSSR());
        // One flag per SSSR ring; a ring reached through a fusion is marked here, so the outer
        // loop only opens a new ring system for rings no earlier system absorbed.
        boolean[] visitedRings = new boolean[rings.length];
        ArrayList ringSystems = new ArrayList(); 
        for (int i = 0; i < rings.length; i++) {
            findRingSystem(i, rings, visitedRings, ringSystems, null);
        }
        RingSystem[] ringsSystemsArray =
                (RingSystem[])ringSystems.toArray(new RingSystem[ringSystems.size()]);
        
        // Step 2 - find trees of spiro connected ring systems.
        int[] visitState = new int[ringSystems.size()];
        ArrayList trees = new ArrayList();
        for (int i = 0; i < ringSystems.size(); i++) {
            // Each call that starts from an unvisited system creates a new tree, so the number of
            // trees equals the number of spiro-connected groups.
            findRingTree(i, ringsSystemsArray, visitState, trees, null);
        }
        
        // Step 3 - convert each ring tree to chemical parts.
        Part[] ringTreeParts = new Part[trees.size()];
        int cnt = 0;
        for (Iterator i = trees.iterator(); i.hasNext();) {
            RingTree ringTree = (RingTree)i.next();
            ringTreeParts[cnt++] = ringTree.getPart(component);
        }
        
        // A component without rings yields an empty array.
        return ringTreeParts;
    }

    /**
    * Clone rings.
    */
    private static int[][] clone(int[][] rings) {
        // Copies each ring so the returned arrays can be changed without touching the arrays
        // getSSSR handed out.
        int[][] clonedRings = new int[rings.length][];
        for (int i=rings.length; --i>=0;) {
            clonedRings[i] = rings[i].clone();
        }
        return clonedRings;
    }

    /**
    * This function identifies a ring system.
    * The rings are grown from an initial ring together with all fused rings.
    */
    static void findRingSystem(int ringIndex, int[][] rings, 
            boolean[] visitedRings, ArrayList ringSystems, RingSystem ringSystem)
    {
        if (visitedRings[ringIndex]) {
            return;
        }
        // Marking before recursing stops two fused rings from calling each other forever.
        visitedRings[ringIndex] = true;
        
        // Did we reach a (new) ring system?
        if (ringSystem == null) {
            ringSystem = new RingSystem();
            ringSystems.add(ringSystem);
        }
        ringSystem.add(rings[ringIndex]);
        
        // Now examine other rings connected to the current ring
        for (int connectedRingIndex = 0; connectedRingIndex < rings.length; connectedRingIndex++) {
            // The connected ring candidate is the same?
            if (connectedRingIndex == ringIndex) {
                continue;
            }
            int[] intersect =
                    Util.intersection(rings[ringIndex], rings[connectedRingIndex], 2);
            // The connection between ring candidates is an atom?
            if (intersect[0] < 2) {
                continue;
            }
            findRingSystem(connectedRingIndex, rings, visitedRings, ringSystems, ringSystem);
            // More than two shared atoms means the rings share more than one bond, so the system
            // is flagged as not simply ortho-fused.
            if (intersect[0] > 2) {
                ringSystem.notFused = true;
            }  else if (intersect[0] == 2) {
                // Now the 2 fused rings are found, remember which bonds they are fused.
                ringSystem.addFusion(rings[ringIndex], rings[connectedRingIndex], intersect[1], intersect[2]);
            }
        }
    }
    
    /**
    * Find trees of spiro connected ring systems.
    */
    static void findRingTree(int visitedRingSystemIndex, RingSystem[] allRingSystems,
            int[] visitState, ArrayList trees, RingTree tree)
    {
        // Both the started and the done state stop re-entry, which keeps the walk from cycling in
        // a spiro wheel.
        if (visitState[visitedRingSystemIndex] >= VISIT_STARTED) {
            return;
        }
        visitState[visitedRingSystemIndex] = VISIT_STARTED;
        RingSystem visitedRingSystem = allRingSystems[visitedRingSystemIndex];
        if (tree == null) {
            tree = new RingTree(allRingSystems.length);
            trees.add(tree);
        }
        tree.add(visitedRingSystem);
        for (int i = 0; i < allRingSystems.length; i++) {
            // Finished systems are skipped, but a started one is still checked, so the ring that
            // closes a cycle still records its connection.
            if (i == visitedRingSystemIndex || visitState[i] == VISIT_DONE) {
                continue;
            }
            // Takes the first atom any ring of one system shares with any ring of the other; -1
            // means they share no atom.
            int connectingAtom = intersection(visitedRingSystem, allRingSystems[i]);
            if (connectingAtom < 0) {
                continue;
            }
            findRingTree(i, allRingSystems, visitState, trees, tree);
            // Recorded after the recursion, so the neighbour is already in the tree and
            // Util.indexOf can find it.
            tree.addConnection(visitedRingSystem, allRingSystems[i], connectingAtom);
        }
        visitState[visitedRingSystemIndex] = VISIT_DONE;
    }
    
    private static int intersection(RingSystem a, RingSystem b) {
        for (int i = 0; i < a.rings.size(); i++) {
            for (int j = 0; j < b.rings.size(); j++) {
                int[] x = Util.intersection((int[])a.rings.get(i), (int[])b.rings.get(j), 1);
                // x[0] holds the count of shared atoms and x[1] the first one, judging by how
                // findRingSystem reads the result.
                if (x[0] != 0) {
                    return x[1];
                }
            }
        }
        return -1;
    }
    
    /**
    * Represents a tree of connected ring systems.
    * (E.g. in case of a spiro wheel.)
    */
    static class RingTree {
        
        /**
         * Sized to the total number of ring systems, because one tree may hold them all.
         */
        RingSystem[] ringSystems; 
        int size = 0;
        boolean purelyMonocyclic = true;
        IntVector threeRingSpiroAtoms = new IntVector();
        
        RingTree(int size) {
            ringSystems = new RingSystem[size];
        }
        
        void add(RingSystem ringSystem) {
            ringSystems[size++] = ringSystem;
            if (ringSystem.rings.size() > 1) {
                purelyMonocyclic = false;
            }
        }
        
        void addConnection(RingSystem a, RingSystem b, int atom) {
            int aa = Util.indexOf(a, ringSystems);
            int bb = Util.indexOf(b, ringSystems);
            // The walk can reach the same pair from both ends; a known neighbour is ignored so
            // connections and spiroAtoms stay free of duplicates.
            if (a.connections.indexOf(bb) != -1) {
                return;
            }
            // An atom already used as a spiro atom of system a, now joining a third system, is
            // recorded once as a spiro atom shared by three rings.
            if (threeRingSpiroAtoms.indexOf(atom) == -1 && 
                    a.spiroAtoms.indexOf(atom) != -1) {
                threeRingSpiroAtoms.add(atom);
            }
            a.connections.add(bb);
            a.spiroAtoms.add(atom);
            b.connections.add(aa);
            b.spiroAtoms.add(atom);
        }
        
        Part getPart(Molecule component) {
            // A single ring system keeps its own indexes; only trees with several systems are
            // built as one molecule and named by SpiroNamer.
            if (size == 1) {
                RingSystem ringSystem = ringSystems[0];
                SubmoleculeBuilder builder = ringSystem.computeMolecule(component);
                ringSystem.updateIndexes(builder);
                return ringSystem.create(builder.getMolecule(), builder.atomIndexMap.toArray());
            } else {
                SubmoleculeBuilder builder = new SubmoleculeBuilder(component);
                // All systems must be added to the builder before any indexes are updated, so
                // every new index already exists.
                for (int i = size; --i >= 0;) {
                    ringSystems[i].computeMolecule(builder);
                }
                for (int i = size; --i >= 0;) {
                    ringSystems[i].updateIndexes(builder);
                }
                // Spiro atoms are stored as indexes into the component and must be mapped into the
                // built molecule's numbering.
                for (int i = threeRingSpiroAtoms.size(); --i >= 0;) {
                    threeRingSpiroAtoms.set(i,
                            builder.getNewIndex(threeRingSpiroAtoms.get(i)));
                    
                }
                return SpiroNamer.createPart(this, builder.getMolecule());
            }
        }
    }

}
