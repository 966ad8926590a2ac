package beldetia.sss.search.ratom;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cuts a target into the scaffold and the ligands of a group hit of an R-group query. A group
 * hit gives, for each query atom, the target atoms matched to it: one atom for an ordinary query
 * atom, the atoms of the whole substituent (possibly none, for hydrogen) for an R atom. The
 * ligand of an R atom is that substituent as a molecule of its own; where it was bonded to the
 * scaffold it carries an attachment as the attachment type says. An attachment placeholder atom
 * remembers, in a query property that its clones keep, the query atom that it stands for
 * ({@link #getAttachQueryIndex(MolAtom)}).
 */
public class LigandHandler {

    /** No mark where the ligand was bonded. */
    public static final int ATTACHMENT_NONE = 0;
    /** An attachment point on the ligand atom. */
    public static final int ATTACHMENT_POINT = 1;
    /** The R-group number as atom map of the ligand atom. */
    public static final int ATTACHMENT_MAP = 2;
    /** A pseudo atom labelled with the R-group. */
    public static final int ATTACHMENT_LABEL = 3;
    /** A copy of the scaffold atom. */
    public static final int ATTACHMENT_ATOM = 4;
    /** An R atom of the R-group. */
    public static final int ATTACHMENT_RLABEL = 5;

    /**
     * Compared with getAtno() to recognise R atoms, any-atom marks and pseudo atoms; RATOM must
     * agree with the value in QueryModifier.
     */
    private static final int RATOM = 134;
    private static final int ANY = 131;
    private static final int PSEUDO = 136;

    /**
     * With no call to setAttachmentType, each scaffold bond becomes a marked copy of the scaffold
     * atom.
     */
    private int attachmentType = ATTACHMENT_ATOM;
    private boolean align = false;
    private Molecule query;
    private Molecule target;
    private int[] excludedQueryAtoms;
    private Molecule[] queryToRLigand;
    private Molecule scaffold;

    /**
     * Sets how the ligands mark where they were bonded to the scaffold.
     * @param type one of the ATTACHMENT_ constants
     */
    public void setAttachmentType(int type) {
        attachmentType = type;
    }

    /**
     * Sets whether the ligands and the scaffold take the orientation of the query.
     * @param align true to align
     */
    public void setAlign(boolean align) {
        this.align = align;
    }

    /** @param query the R-group query */
    public void setQuery(Molecule query) {
        this.query = query;
    }

    /** @return the R-group query */
    public Molecule getQuery() {
        return query;
    }

    /** @param target the target */
    public void setTarget(Molecule target) {
        this.target = target;
    }

    /** @return the target */
    public Molecule getTarget() {
        return target;
    }

    /** @param excluded the query atoms left out of the search, may be null */
    public void setExcludedQueryAtoms(int[] excluded) {
        excludedQueryAtoms = excluded;
    }

    /**
     * @param i a query atom index
     * @return true if the atom is left out of the search
     */
    public boolean isExcludedQueryAtomIndex(int i) {
        // Null means no query atom is excluded.
        if (excludedQueryAtoms == null) {
            return false;
        }
        for (int e : excludedQueryAtoms) {
            if (e == i) {
                return true;
            }
        }
        return false;
    }

    /** @return the ligand of each R atom of the query by its index, null for other atoms */
    public Molecule[] getQueryToRLigand() {
        return queryToRLigand;
    }

    /** @return the scaffold part of the target of the last conversion */
    public Molecule getScaffold() {
        return scaffold;
    }

    /**
     * Cuts the target along a group hit.
     * @param groupHit the target atoms of each query atom
     * @param fullSearch true if every target atom must belong to the hit
     * @return false if the hit can't be cut (a target atom in no group in a full search, or a
     * target atom in two groups)
     */
    public boolean convertToLigands(int[][] groupHit, boolean fullSearch) {
        // owner[t] is the query atom that target atom t was assigned to, -1 if none.
        int tn = target.getAtomCount();
        int[] owner = new int[tn];
        Arrays.fill(owner, -1);
        // Group hit entries beyond the query's atoms are ignored, as are null entries and target
        // indexes out of range.
        for (int i = 0; i < groupHit.length && i < query.getAtomCount(); i++) {
            if (groupHit[i] == null) {
                continue;
            }
            for (int t : groupHit[i]) {
                if (t < 0 || t >= tn) {
                    continue;
                }
                // Only two R atoms may claim the same target atom; the later, higher query index
                // then owns it. Any other double claim rejects the hit.
                if (owner[t] != -1 && owner[t] != i) {
                    if (!isR(owner[t]) || !isR(i)) {
                        return false;
                    }
                }
                owner[t] = i;
            }
        }
        // In a full search, only hydrogens may be left with no owner.
        if (fullSearch) {
            for (int t = 0; t < tn; t++) {
                if (owner[t] == -1 && target.getAtom(t).getAtno() != 1) {
                    return false;
                }
            }
        }
        Molecule source = target;
        // Aligning works on a clone, so the target keeps its own coordinates.
        if (align) {
            source = target.cloneMolecule();
            int[] map = new int[query.getAtomCount()];
            Arrays.fill(map, -1);
            for (int i = 0; i < map.length && i < groupHit.length; i++) {
                // Only ordinary query atoms matched to exactly one target atom give alignment
                // pairs; all others stay -1.
                if (!isR(i) && groupHit[i] != null && groupHit[i].length == 1) {
                    map[i] = groupHit[i][0];
                }
            }
            new beldetia.util.MolHandler(query).align(source, map);
        }
        queryToRLigand = new Molecule[query.getAtomCount()];
        for (int i = 0; i < query.getAtomCount() && i < groupHit.length; i++) {
            if (isR(i)) {
                queryToRLigand[i] = ligand(source, i, groupHit, owner);
            }
        }
        // Atoms owned by ordinary query atoms form the scaffold; atoms with no owner end up in
        // neither the scaffold nor any ligand.
        scaffold = part(source, owner, false, -1, new HashMap<Integer, MolAtom>());
        return true;
    }

    private boolean isR(int queryAtom) {
        return query.getAtom(queryAtom).getAtno() == RATOM;
    }

    /** The ligand of R atom r with its attachments. */
    private Molecule ligand(Molecule source, int r, int[][] groupHit, int[] owner) {
        // copies maps target indexes to their clones in the ligand, so bonds leaving the ligand
        // can be found from the target side.
        Map<Integer, MolAtom> copies = new HashMap<Integer, MolAtom>();
        Molecule lig = part(source, owner, true, r, copies);
        int rid = query.getAtom(r).getRgroup();
        for (int t : groupHit[r] == null ? new int[0] : groupHit[r]) {
            MolAtom ta = source.getAtom(t);
            MolAtom la = copies.get(t);
            if (la == null) {
                continue;
            }
            for (int k = 0; k < ta.getBondCount(); k++) {
                MolAtom other = ta.getLigand(k);
                int o = source.indexOf(other);
                // Only bonds to scaffold atoms get a mark. Bonds inside the ligand, to atoms with
                // no owner, or to another R atom's group are skipped.
                if (owner[o] == r || owner[o] == -1 || isR(owner[o])) {
                    continue;
                }
                // a bond to the scaffold atom matched to query atom owner[o]
                MolBond tb = ta.getBond(k);
                switch (attachmentType) {
                case ATTACHMENT_POINT:
                    // The first scaffold bond sets 1, and any further bond on the same ligand atom
                    // sets 3.
                    la.setAttach(la.getAttach() == 0 ? 1 : 3);
                    break;
                case ATTACHMENT_MAP:
                    // Repeated scaffold bonds write the same R-group number again.
                    la.setAtomMap(rid);
                    break;
                case ATTACHMENT_NONE:
                    break;
                default:
                    MolAtom mark;
                    // A new mark atom is added for each scaffold bond. It is bonded with the
                    // target bond's flags.
                    if (attachmentType == ATTACHMENT_ATOM) {
                        mark = (MolAtom) other.clone();
                        // The cloned scaffold atom is turned into an any-atom, so it is ignored in
                        // isHLigand.
                        if (mark.getAtno() != ANY) {
                            mark.setAtno(ANY);
                        }
                    } else if (attachmentType == ATTACHMENT_RLABEL) {
                        mark = new MolAtom(RATOM);
                        mark.setRgroup(rid);
                    } else {
                        mark = new MolAtom(PSEUDO);
                        mark.setAliasstr("R" + rid);
                    }
                    lig.add(mark);
                    lig.add(new MolBond(la, mark, tb.getFlags()));
                    // The mark records which scaffold query atom it stands for;
                    // getAttachQueryIndex reads this back.
                    mark.setQProp(ATTACH_INDEX, owner[o]);
                    break;
                }
            }
        }
        return lig;
    }

    /**
     * The part of the source made of the atoms owned by the given R atom (ligand) or of the atoms
     * owned by no R atom (scaffold), with the bonds between them.
     */
    private Molecule part(Molecule source, int[] owner, boolean ligand, int r,
            Map<Integer, MolAtom> copies) {
        Molecule m = new Molecule();
        for (int t = 0; t < source.getAtomCount(); t++) {
            // The ligand is the atoms owned by R atom r. The scaffold is the atoms owned by a
            // non-R query atom.
            boolean in = ligand ? owner[t] == r : owner[t] != -1 && !isR(owner[t]);
            if (in) {
                MolAtom c = (MolAtom) source.getAtom(t).clone();
                copies.put(t, c);
                m.add(c);
            }
        }
        for (int b = 0; b < source.getBondCount(); b++) {
            MolBond bond = source.getBond(b);
            MolAtom a1 = copies.get(source.indexOf(bond.getAtom1()));
            MolAtom a2 = copies.get(source.indexOf(bond.getAtom2()));
            // A bond is copied only when both of its ends are in the part.
            if (a1 != null && a2 != null) {
                m.add(new MolBond(a1, a2, bond.getFlags()));
            }
        }
        m.setDim(source.getDim());
        return m;
    }

    /**
     * Collects the attachment placeholder atoms of a ligand or of its clone.
     * @param out the list filled (cleared first)
     * @param fragment the ligand or a clone of it
     */
    public void getAttachmentAtoms(List<MolAtom> out, Molecule fragment) {
        out.clear();
        for (int i = 0; i < fragment.getAtomCount(); i++) {
            MolAtom a = fragment.getAtom(i);
            if (getAttachQueryIndex(a) >= 0) {
                out.add(a);
            }
        }
    }

    /**
     * Gets the query atom that an attachment placeholder stands for.
     * @param atom a placeholder atom, of a ligand or of its clone
     * @return the query atom index, -1 if the atom is no placeholder
     */
    public int getAttachQueryIndex(MolAtom atom) {
        int q = atom.getQPropAsInt(ATTACH_INDEX);
        // Any negative value means the atom is no placeholder; clearAttachQueryIndexes writes -1.
        return q >= 0 ? q : -1;
    }

    private static final String ATTACH_INDEX = "attachQueryIndex";

    /**
     * Forgets the placeholders of a ligand.
     * @param ligand the ligand
     */
    public void clearAttachQueryIndexes(Molecule ligand) {
        for (int i = 0; i < ligand.getAtomCount(); i++) {
            ligand.getAtom(i).setQProp(ATTACH_INDEX, -1);
        }
    }

    /**
     * Puts the groups of the R atoms of one R-group bonded to the same query atom into the order
     * of their first target atom, so that hits that only swap them are the same.
     * @param target the target
     * @param groupHit the group hit, reordered in place
     */
    public void reorderGroups(Molecule target, int[][] groupHit) {
        // Only R atoms with the same R-group number and the same set of query neighbours are
        // swapped among themselves.
        int n = Math.min(query.getAtomCount(), groupHit.length);
        boolean[] done = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (!isR(i) || done[i]) {
                continue;
            }
            List<Integer> same = new ArrayList<Integer>();
            // Starting at j = i puts i itself first in its set; done stops an R atom from joining
            // two sets.
            for (int j = i; j < n; j++) {
                if (isR(j) && !done[j] && query.getAtom(j).getRgroup() == query.getAtom(i).getRgroup()
                        && sameNeighbours(i, j)) {
                    same.add(j);
                    done[j] = true;
                }
            }
            if (same.size() < 2) {
                continue;
            }
            List<int[]> groups = new ArrayList<int[]>();
            for (int j : same) {
                groups.add(groupHit[j]);
            }
            // Example: R1 atoms 5 and 6 hold {9,10} and {3}; afterwards 5 holds {3} and 6 holds
            // {9,10}. Ties keep their order.
            groups.sort((a, b) -> Integer.compare(first(a), first(b)));
            for (int k = 0; k < same.size(); k++) {
                groupHit[same.get(k)] = groups.get(k);
            }
        }
    }

    private static int first(int[] g) {
        // Null and empty groups (hydrogen or nothing) sort last.
        return g == null || g.length == 0 ? Integer.MAX_VALUE : g[0];
    }

    private boolean sameNeighbours(int i, int j) {
        MolAtom a = query.getAtom(i);
        MolAtom b = query.getAtom(j);
        // Equal bond counts, and every neighbour of a also bonded to b, mean the neighbour sets
        // are the same.
        if (a.getBondCount() != b.getBondCount()) {
            return false;
        }
        for (int k = 0; k < a.getBondCount(); k++) {
            if (b.getBondTo(a.getLigand(k)) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether a ligand is a hydrogen (apart from its attachment marks).
     * @param ligand the ligand
     * @return true if it holds one hydrogen and nothing else but attachment placeholders
     */
    public static boolean isHLigand(Molecule ligand) {
        int h = 0;
        int other = 0;
        for (int i = 0; i < ligand.getAtomCount(); i++) {
            int z = ligand.getAtom(i).getAtno();
            if (z == 1) {
                h++;
            } else if (z != ANY && z != RATOM && z != PSEUDO) {
                other++;
            }
        }
        return h == 1 && other == 0;
    }
}
