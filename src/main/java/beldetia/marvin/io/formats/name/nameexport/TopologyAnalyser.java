/*
 * Splits a molecule into naming parts (ring systems, acyclic trees and the groups built from them)
 * and joins them into parent/substituent trees. Ring systems come from RingSystemRecognizer; the
 * atoms they cover are marked in owner, and acyclic trees are grown from their unowned neighbours
 * or from any atom left unvisited. The result is two parallel arrays, parts and neighbours,
 * sharing one index. analyse then asks ParentFinder for a parent again and again, and
 * findSubstituents attaches its neighbours recursively, nulling each slot it uses. The loop stops
 * when no parent is returned.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Analyzes and divides the topology of a molecule into topological Parts
 *   to be used by a Namer.
 */

public class TopologyAnalyser {

    /**
     * Every per-atom array here is indexed by m.indexOf of the atom in this molecule, never by an
     * index inside a part's own submolecule.
     */
    Molecule m; // The input molecule
    /**
     * Set once an atom has been placed in a part or reached from one; findTree treats a visited
     * atom as already handled and does not enter it.
     */
    boolean[] visited; // Array of visited atoms
    /**
     * A null entry means the atom belongs to no ring system or tree yet; findTree stops at any
     * atom with a non-null owner and records it as an attachment point.
     */
    Part[] owner;      // Array of owner parts for atoms


    /**
     * Indexed the same way as neighbours; findSubstituents sets a slot to null once that part has
     * been attached, so it is not used twice.
     */
    Part[] parts;     // The Parts found
    Part parent;      // The parent Part
    /**
     * neighbours[i] lists the bonds from parts[i] to other parts, and is null when parts[i]
     * touches no other part.
     */
    Neighbour[][] neighbours; // The neighbours of each Part

    private final boolean dbg = false;


    /**
     * The arrays are sized to the atom count here, so the molecule must not gain atoms after
     * construction.
     */
    TopologyAnalyser(Molecule m) {
        this.m = m;
        visited = new boolean[m.getAtomCount()];
        owner = new Part[m.getAtomCount()];
    }


    /**
     * Takes one of three paths: a single acyclic fragment becomes one part; a molecule whose whole
     * atom set is the first ring system (same atom count) is returned as that system; any other
     * molecule is split into parts and grouped into one tree per parent.
     */
    Part[] analyse() {
        SpecialPart.find(m);

        Part[] rs = RingSystemRecognizer.separateRingsSystems(m);
        if (rs.length == 0 && m.getFragCount() == 1) { // acyclic
            Part part = Acyclic.create(m);
            if (part instanceof SimplePart) { // the common cases
                findRadical((SimplePart) part);
            }
            return new Part[]{part};
        } else if (rs.length > 0 && m.getAtomCount() ==
                rs[0].originalMolecule.getAtomCount()) { // bridged or spiro
            if (rs[0] instanceof SimplePart) {
                findRadical((SimplePart) rs[0]);
            }
            return new Part[]{rs[0]};
        } else {
            // Ownership must be marked before findAllParts, so that growing a tree stops at ring
            // atoms and does not take them in.
            int i = rs.length;
            while (--i >= 0) {
                markOwner(rs[i]);
            }
            findAllParts(rs);
        }

        // now consider all the fragments and find a parent
        ArrayList ret = new ArrayList();
        // Each call removes a parent and all its substituents from parts, so the list holds one
        // entry per tree found, and the loop ends when ParentFinder returns null.
        do {
            this.parent = getNextFragment();
            if (this.parent != null) ret.add(this.parent);
        } while (this.parent != null);

        return (Part[]) ret.toArray(new Part[ret.size()]);
    }


    Part getNextFragment() {
        // this.parent is kept in a field because findSubstituents compares each neighbour's
        // isSuffixOf with it.
        this.parent = ParentFinder.parent(this.parts, this.neighbours);
        if (this.parent == null) return null;
        if (this.parent instanceof SimplePart) {
            findRadical((SimplePart) this.parent);
        }
        int index = Util.indexOf(this.parent, this.parts);
        findSubstituents(index);
        return this.parent;
    }



    /**
     * Finds every parts and neighbors of already numbered ring systems.
     */
    private void findAllParts(Part[] rs) {
        // p and n are kept the same length, so n.get(i) always holds the neighbour list of
        // p.get(i); every add to one list is matched by an add to the other.
        ArrayList<Part> p = new ArrayList<Part>();
        ArrayList<ArrayList<Neighbour>> n =
                new ArrayList<ArrayList<Neighbour>>();

        // The loop counts down, so the last ring system ends up at index 0 of p.
        int i = rs.length;
        while (--i >= 0) {
            p.add(rs[i]);
            n.add(null);
        }
        i = rs.length;
        while (--i >= 0) {
            findAcyclicParts(rs[i], p, n);
        }
        // Any atom still unvisited lies in a fragment with no ring, so it starts an isolated tree
        // with no neighbours.
        i = m.getAtomCount();
        while (--i >= 0) {
            if (!this.visited[i]) {
                this.visited[i] = true;
                p.add(findTree(m.getAtom(i), null, p, true));
                n.add(null);
            }
        }
        this.parts = p.toArray(new Part[p.size()]);
        this.neighbours = new Neighbour[n.size()][];
        for (i = n.size(); --i >= 0;) {
            ArrayList<Neighbour> v = n.get(i);
            if (v != null) {
                this.neighbours[i] =
                        v.toArray(new Neighbour[v.size()]);
            }
        }

    }


    /**
     * Marks the atoms of a part as owned by that part
     */
    private void markOwner(Part part) {
        // Each part atom is mapped back to its atom in m, because owner is indexed by position in
        // m.
        int i = part.getAtomCount();
        while (--i >= 0) {
            int j = m.indexOf(
                SubmoleculeBuilder.originalAtom(part.getAtom(i)));
            this.owner[j] = part;
        }
    }

    /**
     * Finds the first atom of the part that is a radical in the original
     * molecule and marks it as the radical of the part.
     *
     * @param spart the part which is checked to have an atomic radical
     */
    private void findRadical(SimplePart spart) {
        // The scan runs from the last atom down and stops at the first radical it meets; the
        // radical is taken from the original atom, since a submolecule copy may not carry it.
        int count = spart.getAtomCount();
        for (; --count >= 0;) {
            MolAtom atom = spart.getAtom(count);
            MolAtom original = SubmoleculeBuilder.originalAtom(atom);
            if (Chem.isRadical(original)) {
                spart.setRadical(atom, 0);
                break;
            }
        }
    }



    /**
     * Finds acyclic parts connected ring systems.
     * It is first called on Parts corresponding to ring systems.
     */
    private void findAcyclicParts(Part part, ArrayList<Part> p,
            ArrayList<ArrayList<Neighbour>> nl) {
        // For each bond leaving a ring-system atom, the ligand is either part of the same system
        // (skipped), a part already found (looked up), or an unowned atom, from which a new tree
        // is grown.
        int i = part.getAtomCount();
        while (--i >= 0) {
            MolAtom atom =
                    SubmoleculeBuilder.originalAtom(part.getAtom(i));
            this.visited[m.indexOf(atom)] = true;
            int k = atom.getBondCount();
            while (--k >= 0) {
                MolAtom start = atom.getLigand(k);
                int sindex = m.indexOf(start);
                this.visited[sindex] = true;
                Part subpart = this.owner[sindex];
                if (subpart == part) continue;
                int subindex;
                if (subpart == null) {
                    subpart = findTree(start,
                                       atom.getBondTo(start), p, false);
                    // findTree receives p and may append extra parts to it while building the
                    // tree; those are padded into nl with null lists and attached to the ring
                    // system with atom reference -1.
                    if (p.size() > nl.size()) {
                        int pos = p.size() - nl.size();
                        Part[] subs = new Part[pos];
                        int[] atomRefs = new int[pos];
                        for (int l = pos; --l >= 0;) {
                            subs[l] = p.get(nl.size());
                            atomRefs[l] = -1;
                            nl.add(null);
                        }
                        ((SimplePart) part).modifiers
                                .addSubstituents(atomRefs, subs);
                    }
                    // The index is read before the add, so it is the new tree's position in p.
                    subindex = p.size();
                    p.add(subpart);
                    nl.add(null);
                } else {
                    subindex = p.indexOf(subpart);
                }
                // The link is stored from both sides: the ring side has root = atom and start =
                // ligand, the tree side has them swapped.
                addNeighbour(part, subindex, p, nl,
                             sindex, atom, start);
                addNeighbour(subpart, p.indexOf(part), p, nl,
                             m.indexOf(atom), start, atom);
            }
        }
    }

    /**
     * Appends a link to part's list, creating the list on first use; pindex is the index of the
     * other part, and aindex is the index in m of the other part's atom.
     */
    private void addNeighbour(Part part, int pindex,
                             ArrayList<Part> p,
                             ArrayList<ArrayList<Neighbour>> nl,
                             int aindex, MolAtom root, MolAtom start) {
        int i = p.indexOf(part);
        ArrayList<Neighbour> vn = nl.get(i);
        if (vn == null) {
            vn = new ArrayList<Neighbour>();
            nl.set(i, vn);
        }
        vn.add(new Neighbour(pindex, aindex, root, start));
    }

    /**
     * Attaches the neighbouring parts of a part as its substituents,
     * recursively.
     */

    private void findSubstituents(int parentIdx) {
        // The slot is nulled first, so a later walk that reaches this part again through a
        // neighbour list skips it at the null check; this is what stops the recursion.
        Part parent = this.parts[parentIdx];
        this.parts[parentIdx] = null;

        Neighbour[] neighbour = this.neighbours[parentIdx];
        if (neighbour == null) return;

        SimplePart sp = null;
        if (parent instanceof SimplePart) sp = (SimplePart) parent;
        ArrayList<Part> subs = new ArrayList<Part>();
        IntVector atoms = new IntVector();

        for (int i = neighbour.length; --i >= 0;) {
            Neighbour n = neighbour[i];
            Part part = this.parts[n.neighbourIndex];
            if (part == null) {
                continue;
            }

            // A chain neighbour is rebuilt as a branch starting at the atom bonded to the parent,
            // and the rebuilt part replaces the slot so the recursive call below works on it.
            if (part instanceof Chain) {
                Chain c = (Chain)part;
                c.completeMolecule.clearExtraLabels();
                part = createAcyclicSubstituent(
                        c.completeMolecule, n.root, n.start,
                        c.completeAtomIndexMap, subs);
                this.parts[n.neighbourIndex] = part;
                while (subs.size() > atoms.size()) atoms.add(-1);
            } else if (part instanceof CharacteristicGroup) {
                MolBond bond = n.root.getBondTo(n.start);
                // A characteristic group is rebuilt as an acyclic branch unless it has no molecule
                // of its own or is the suffix of the current top parent, in which case it only
                // records its bond to the parent.
                if (part.originalMolecule != null &&
                        n.isSuffixOf != this.parent) {
                    part.originalMolecule.clearExtraLabels();
                    part = new Acyclic(
                            part.originalMolecule,
                            SubmoleculeBuilder.localAtom(n.start, part.originalMolecule),
                            bond, null, subs, this).branch();
                    this.parts[n.neighbourIndex] = part;
                } else {
                    ((CharacteristicGroup) part).setRootBond(bond);
                }
            }
            part.root = n.root;

            // If the parent passes the substituent on to some inner part, that part takes it;
            // otherwise it is collected here together with the parent-local index of the root
            // atom, or with no index when the parent is not a SimplePart.
            Part realPart = parent.getRealParent(part);
            if (realPart != null) {
                realPart.addSubstituent(part);
            } else {
                if (sp != null) {
                    int index;
                    // atomIndexMap maps local atom positions to indices in m, so the local
                    // position is found by searching it for root's index in m.
                    if (sp.atomIndexMap != null) {
                        index = Util.indexOf(m.indexOf(n.root), sp.atomIndexMap);
                    } else {
                        index = sp.originalMolecule.indexOf(
                                SubmoleculeBuilder.localAtom(n.root, sp.originalMolecule));
                    }
                    atoms.add(index);
                }
                subs.add(part);
            }


            // An ether keeps a link to the parent, and the walk continues from the substituent it
            // holds rather than from the ether's own slot.
            if (part instanceof EtherParent) {
                EtherParent ether = (EtherParent) part;
                ether.setParent(parent);
                this.parts[n.neighbourIndex] = null;
                int index = Util.indexOf(ether.getSubstituent(), this.parts);
                findSubstituents(index);
                continue;
            }

            // mark the attachment atom as radical and set the substituent ending
            if (part.originalMolecule != null &&
                !(part instanceof Chain) &&
                !(part instanceof EtherSubstituent)
                    ) {
                // The attachment atom becomes the substituent's radical; the ending is looked up
                // by the type of the bond to the parent, and a SimplePart that already has an
                // ending only has its locant moved.
                part.radical = SubmoleculeBuilder.localAtom(n.start, part.originalMolecule);
                int ri = part.originalMolecule.indexOf(part.radical);
                MolBond bond = n.start.getBondTo(n.root);

                if (part instanceof SimplePart) {
                    SimplePart p = (SimplePart) part;
                    if (p.modifiers.getEnding() == null) {
                        p.modifiers.setEnding(ri, Chem.substituentEnding[bond.getType()]);
                        p.modifiers.setRootBond(bond, false);
                    } else {
                        p.modifiers.setEndingLocant(ri);
                    }
                } else {
                    part.setEnding(Chem.substituentEnding[bond.getType()]);
                }
            }

            // Recurses into the neighbour, which nulls its slot and attaches its own neighbours.
            findSubstituents(n.neighbourIndex);
        }

        if (subs.size() == 0) return;
        if (sp == null) {
            if (parent instanceof SubstituablePart)
                ((SubstituablePart) parent).addSubstituents(
                    subs.toArray(new Part[subs.size()]));
            return;
        }
        // Locants and parts are handed over as parallel arrays, so atoms and subs must have the
        // same length here.
        sp.modifiers.findSuffixGroup(parent.originalMolecule, atoms, subs);

        sp.modifiers.addSubstituents(atoms.toArray(),
                                  subs.toArray(new Part[subs.size()]));
    }


    // Creates a part from the acyclic tree reachable from atom,
    // either as a standalone part (isolated tree) or as a substituent
    // attached through bond.

    private Part findTree(MolAtom atom, MolBond bond,
                          ArrayList<Part> p,
                          boolean isIsolatedVertex) {
        // Grows the tree from atom by depth-first search over unowned atoms; each bond to an owned
        // atom is saved as a pair of attachment points, with two entries per pair.
        SubmoleculeBuilder sb = new SubmoleculeBuilder(this.m);
        sb.add(atom).valenceCheck();
        findTree(atom, sb);
        Molecule mol = sb.getMolecule();
        int[] map = sb.atomIndexMap.toArray();
        IntVector roots = null;
        if (sb.attachPointIndex != 0) {
            roots = new IntVector();
            for (int i = 0; i < sb.attachPointIndex / 2; i++) {
                atom = sb.attachPoints[2 * i];
                MolAtom root = sb.attachPoints[2 * i + 1];
                // The tree-side atom of each pair is converted into its local index in mol through
                // map, which sends local indices to indices in m.
                int index = Util.indexOf(m.indexOf(root), map);
                roots.add(index);
            }
        }

        Part part;
        if (isIsolatedVertex)
            part = Acyclic.create(mol);
        else part = new Acyclic(mol, null, bond, map, p, roots, this).
                create(false, true);
        // Every tree atom is marked as owned by the new part, so later searches treat the tree as
        // an existing neighbour rather than growing it again.
        int i = mol.getAtomCount();
        while (--i >= 0) {
            this.owner[map[i]] = part;
        }
        return part;
    }



    /**
     * Creates an acyclic substituent
     */
    private Part createAcyclicSubstituent(Molecule mol, MolAtom parent,
                                          MolAtom sub, int[] map,
                                          ArrayList<Part> p) {
        // A single-atom substituent is first looked up as a simple group from the parent and
        // substituent atoms; a null result falls through to a general branch.
        if (mol.getAtomCount() == 1) {
            Part part = SimpleGroup.lookup(parent, sub);
            if (part != null) return part;
        }
        MolBond bond = parent.getBondTo(sub);
        MolAtom start = SubmoleculeBuilder.localAtom(sub, mol);
        return new Acyclic(mol,
                           start,
                           bond, map, p, this).branch();
    }


    /**
     * An owned neighbour is only recorded as an attachment point and not entered, so the walk
     * never crosses into a ring system or an earlier tree; this includes the ring atom the tree
     * was entered from.
     */
    private void findTree(MolAtom root, SubmoleculeBuilder sb) {
        for (int i = root.getBondCount(); --i >= 0;) {
            MolAtom neb = root.getLigand(i);
            int index = m.indexOf(neb);
            if (this.owner[index] != null) {
                sb.addAttachPoint(neb, root);
                continue;
            }
            if (this.visited[index]) {
                continue;
            }
            this.visited[index] = true;
            sb.addBond(root, neb);
            findTree(neb, sb);
        }
    }


    // Returns the owner part of atom a.
    Part getOwner(MolAtom a) {
        return this.owner[m.indexOf(a)];
    }


    /**
     * A link from one part to another: neighbourIndex is the other part's slot, root the atom on
     * this side, start the atom on the other side, and startIndex the index of start in m.
     */
    static class Neighbour {
        int neighbourIndex;
        int startIndex;
        MolAtom root;
        MolAtom start;
        Part isSuffixOf;

        Neighbour(int neighbourIndex, int startIndex, MolAtom root,
                  MolAtom start) {
            this.neighbourIndex = neighbourIndex;
            this.startIndex = startIndex;
            this.root = root;
            this.start = start;
        }
    }

}
