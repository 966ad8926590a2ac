/*
 * Stores, for each triple of atom indices, a ring membership value and two sets of walks that end
 * at the middle atom: one set supports a ring result and the other a non-ring result. Four
 * parallel lists share one index per triple, which a linear search finds while treating the two
 * end atoms as unordered. addParentWalks and mergeParentWalks change the walks and then recompute
 * the value from which walk lists are non-empty. setRingMembership instead overwrites the value
 * and resets the walks.
 */
package beldetia.util;

import beldetia.common.util.IntVector;

import java.util.ArrayList;
import java.util.List;

class RingMembershipRecord {

    /**
     * Each entry is {atm1idx, atmidx, atm2idx} in the order first stored, and its position indexes
     * the three lists below, so all four lists must grow and change together.
     */
    private List<int[]> tuples;

    private List<RingMembership> ringMemberships;

    private List<List<IntVector>> ringParentWalks;

    private List<List<IntVector>> nonringParentWalks;

    RingMembershipRecord() {
        tuples = new ArrayList<int[]>();
        ringMemberships = new ArrayList<RingMembership>();
        ringParentWalks = new ArrayList<List<IntVector>>();
        nonringParentWalks = new ArrayList<List<IntVector>>();
    }

    /**
     * Returns null both when the triple is unknown and when null was stored for it.
     */
    RingMembership getRingMembership(final int atm1idx,
                                    final int atmidx,
                                    final int atm2idx) {
        int tupleidx = getTupleIndex(atm1idx, atmidx, atm2idx);
        return (tupleidx != -1)
               ? ringMemberships.get(tupleidx) : null;

    }

    private int getTupleIndex(final int atm1idx, final int atmidx,
                              final int atm2idx) {
        int ret = -1;
        for (int i = 0; i < tuples.size(); i++) {
            final int[] tuple = tuples.get(i);
            // The middle atom must match exactly, while the ends may come in either order, so (1,
            // 2, 3) and (3, 2, 1) share an entry; the first match wins.
            if ((tuple[1] == atmidx) &&
                (atm1idx == tuple[0] || atm1idx == tuple[2]) &&
                (atm2idx == tuple[0] || atm2idx == tuple[2])) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    void setRingMembership(final int atm1idx, final int atmidx,
                           final int atm2idx,
                           final RingMembership ringmember) {
        // Storing the value already held does nothing and keeps existing walks; because an unknown
        // triple also reads as null, setting null for a new triple adds no entry.
        if (getRingMembership(atm1idx, atmidx, atm2idx) == ringmember) {
            return;
        }

        int tupleidx = getTupleIndex(atm1idx, atmidx, atm2idx);

        if (tupleidx == -1) {
            tuples.add(new int[] {atm1idx, atmidx, atm2idx});
            ringMemberships.add(ringmember);
            ringParentWalks.add(new ArrayList<IntVector>());
            nonringParentWalks.add(new ArrayList<IntVector>());
            tupleidx = tuples.size() - 1;
        } else {
            ringMemberships.set(tupleidx, ringmember);
            // Replacing the value discards every walk gathered for the triple.
            ringParentWalks.set(tupleidx, new ArrayList<IntVector>());
            nonringParentWalks.set(tupleidx, new ArrayList<IntVector>());
        }

        // A definite value is backed by one walk holding only the middle atom, so a later
        // recomputation from the walks gives the same value; AMBIGUOUS and null leave both lists
        // empty.
        if (ringmember != RingMembership.AMBIGUOUS && ringmember != null) {
            List<List<IntVector>> list =
                ringmember == RingMembership.IN_RING ?
                    ringParentWalks
                                                 : nonringParentWalks;
            List<IntVector> walks = new ArrayList<IntVector>();
            walks.add(new IntVector(new int[] {atmidx}));
            list.set(tupleidx, walks);
        }
    }

    /**
     * An unknown triple gets a new empty list that is not stored, while a known one returns the
     * stored list itself, so changes to it alter this record.
     */
    public List<IntVector> getRingParentWalks(final int atm1idx,
                                              final int atmidx,
                                              final int atm2idx) {
        final int tupleidx = getTupleIndex(atm1idx, atmidx, atm2idx);

        if (tupleidx == -1) {
            return new ArrayList<IntVector>();
        }

        return ringParentWalks.get(tupleidx);
    }

    public List<IntVector> getNonRingParentWalks(final int atm1idx,
                                                 final int atmidx,
                                                 final int atm2idx) {
        final int tupleidx = getTupleIndex(atm1idx, atmidx, atm2idx);

        if (tupleidx == -1) {
            return new ArrayList<IntVector>();
        }

        return nonringParentWalks.get(tupleidx);
    }

    /**
     * Each walk is cloned, extended by midwalk and then atmidx, and filed as ring or non-ring;
     * walk [4,7], midwalk [9] and atmidx 2 store [4,7,9,2].
     */
    public void addParentWalks(final int atm1idx, final int atmidx,
                               final int atm2idx,
                               final List<IntVector> walks,
                               final IntVector midwalk, boolean ring) {
        final int tupleidx;
        final int i = getTupleIndex(atm1idx, atmidx, atm2idx);
        // Creating the triple as AMBIGUOUS makes setRingMembership append it, so it becomes the
        // last index.
        if (i == -1) {
            setRingMembership(atm1idx, atmidx, atm2idx,
                              RingMembership.AMBIGUOUS);
            tupleidx = tuples.size() - 1;
        } else {
            tupleidx = i;
        }

        final List<IntVector> mylist = ring ? ringParentWalks.get(tupleidx)
                                            : nonringParentWalks.get(tupleidx);
        for (IntVector mainwalk : walks) {
            final IntVector tmpwalk = (IntVector)mainwalk.clone();
            tmpwalk.addAll(midwalk);
            tmpwalk.add(atmidx);
            mylist.add(tmpwalk);
        }
        setRingMembershipAccordingToParentWalks(atm1idx, atmidx, atm2idx);
    }

    public void mergeParentWalks(final int atm1idx, final int atmidx,
                                 final int atm2idx) {
        final int tupleidx = getTupleIndex(atm1idx, atmidx, atm2idx);

        if (tupleidx == -1) {
            return;
        }

        // Each list first keeps only its shortest walks among those sharing an ending; then any
        // non-ring walk that ends with a ring walk is dropped, so the ring walk wins for that
        // ending.
        mergeParentWalkList(ringParentWalks.get(tupleidx));
        mergeParentWalkList(nonringParentWalks.get(tupleidx));


        List<IntVector> tmpringwalks = ringParentWalks.get(tupleidx);
        List<IntVector> tmpnonringwalks = nonringParentWalks.get(tupleidx);

        for (IntVector tmpringwalk : tmpringwalks) {
            for (int i = tmpnonringwalks.size() - 1; i >= 0; i--) {
                IntVector tmpnonringwalk = tmpnonringwalks.get(i);
                if (isSubsetOf(tmpringwalk, tmpnonringwalk)) {
                    tmpnonringwalks.remove(i);
                }
            }
        }

        setRingMembershipAccordingToParentWalks(atm1idx, atmidx, atm2idx);
    }

    private void setRingMembershipAccordingToParentWalks(final int atm1idx,
                                                         final int atmidx,
                                                         final int atm2idx) {
        final int tupleidx = getTupleIndex(atm1idx, atmidx, atm2idx);
        if (tupleidx == -1) {
            return;
        }

        final List<IntVector> ringwalks = ringParentWalks.get(tupleidx);
        final List<IntVector> nonringwalks = nonringParentWalks.get(tupleidx);
        // Only ring walks gives IN_RING and only non-ring walks gives NOT_RING; both or neither
        // gives AMBIGUOUS.
        if (nonringwalks.size() == 0 && ringwalks.size() != 0) {
            ringMemberships.set(tupleidx, RingMembership.IN_RING);
        } else if (nonringwalks.size() != 0 && ringwalks.size() == 0) {
            ringMemberships.set(tupleidx, RingMembership.NOT_RING);
        } else {
            ringMemberships.set(tupleidx, RingMembership.AMBIGUOUS);
        }
    }


    /**
     * For each pair where one walk ends with the other, the longer is removed; for example, [5,2]
     * and [8,5,2] leave [5,2], and of two equal walks the later goes. Running i from the end and
     * breaking after removing i keeps the indices valid.
     */
    private void mergeParentWalkList(final List<IntVector> list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            final IntVector outerwalk = list.get(i);
            for (int j = list.size() - 1; j > i; j--) {
                final IntVector innerwalk = list.get(j);
                if (isSubsetOf(outerwalk, innerwalk)) {
                    list.remove(j);
                } else if (isSubsetOf(innerwalk, outerwalk)) {
                    list.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Tests whether outerwalk is a suffix of innerwalk by comparing from the last element
     * backwards: [3,5] against [1,3,5] gives true, and [1,3] against [1,3,5] gives false. An empty
     * outerwalk always matches.
     */
    static boolean isSubsetOf(final IntVector outerwalk,
                              final IntVector innerwalk) {
        final int onum = outerwalk.size();
        final int inum = innerwalk.size();

        if (onum > inum) {
            return false;
        }

        for (int i = 1; i <= onum; i++) {
            if (outerwalk.get(onum - i) != innerwalk.get(inum - i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * If a stored walk is a suffix of walk, the result is decided at once, with ring walks checked
     * before non-ring ones. Otherwise walk is matched as a suffix of stored walks: matches in both
     * lists give AMBIGUOUS, matches in one list give that list's value, and matches in neither
     * give null.
     */
    public RingMembership getRingMembership(final int atm1idx,
                                            final int atmidx,
                                            final int atm2idx,
                                            final int[] walk) {
        final int tupleidx = getTupleIndex(atm1idx, atmidx, atm2idx);
        final IntVector midwalk = new IntVector(walk);

        final List<IntVector> mainringwalks = ringParentWalks.get(tupleidx);
        final List<IntVector> mainnonringwalks =
                nonringParentWalks.get(tupleidx);

        for (IntVector vector : mainringwalks) {
            if (isSubsetOf(vector, midwalk)) {
                return RingMembership.IN_RING;
            }
        }
        for (IntVector vector : mainnonringwalks) {
            if (isSubsetOf(vector, midwalk)) {
                return RingMembership.NOT_RING;
            }
        }


        boolean containsring = false;
        boolean containsnonring = false;

        for (IntVector vector : mainringwalks) {
            if (isSubsetOf(midwalk, vector)) {
                containsring = true;
            }
        }
        for (IntVector vector : mainnonringwalks) {
            if (isSubsetOf(midwalk, vector)) {
                containsnonring = true;
            }
        }

        if (containsring && containsnonring) {
            return RingMembership.AMBIGUOUS;
        } else if (containsring && !containsnonring) {
            return RingMembership.IN_RING;
        } else if (!containsring && containsnonring) {
            return RingMembership.NOT_RING;
        }
        return null;
    }

}
