package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.core.calculations.BondClassifier;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.util.ShortestPath;

/**
 * Can be used to generate a coordinate set based on a template structure.
 * It performs a substructure search. For the hits found, it performs
 * a partial clean with the atoms that are common in the
 * hit substructure and the matched template structure kept fixed.
 */

public class TemplateBasedClean {

    /**
     * Bits of the bond flags that hold the wedge (up/down) stereo; cleared on the target and
     * copied from the template.
     */
    private static final int STEREO1_MASK = 48;

    /** array of SubstructureSearch objects holding the template molecules */
    private MolSearch[] searchers = null;

    /** array of template molecules */
    private Molecule[] queries = null;

    /**
     * Shortest paths of the current target; null when the shortest path check is off.
     */
    private ShortestPath sp = null;

    /**
     * Shortest paths of each template, same index as queries; null when the check is off.
     */
    private ShortestPath[] sps = null;

    /**
     * Reusable buffer for path atoms, grown on demand so check does not allocate per atom pair.
     */
    private int[] path = null;

    /** array of BondClassifiers to classify the template molecules or null */
    private BondClassifier[] analysers = null;

    /** BondClassifier to classify the target or null */
    private BondClassifier analyser = null;


    public TemplateBasedClean(Molecule template) {
        this(new Molecule[] { template });
    }


    /**
     * Templates not in 2D are cloned and cleaned to 2D before use, and the clone is written back
     * into the given array, so the caller's array sees the change. Tetrahedral stereo is ignored
     * so the template only gives coordinates.
     */
    public TemplateBasedClean(Molecule[] templates) {
        searchers = new MolSearch[templates.length];
        MolSearchOptions mso = new MolSearchOptions(2);
        mso.setIgnoreTetrahedralStereo(true);
        mso.setHitIncludesRNodes(true);
        for (int i = 0; i < templates.length; ++i) {
            searchers[i] = new StandardizedMolSearch();
            searchers[i].setSearchOptions(mso);
            if (templates[i].getDim() != 2) {
                templates[i] = (Molecule) templates[i].clone();
                templates[i].clean(2, null);
            }
            searchers[i].setQuery(templates[i]);
        }
        queries = templates;

        /* By default we use a BondClassifier that guarantees that
         * ring systems are clean even if we have an aliphatic or
         * arrested aromatic template */
        setCleanTargetRings(true);

        /* Check for breaking the shortest path between two fixed target atoms */
        setShortestPathCheck(true);
    }


    /**
     * Makes this template search deal with fine details of complex ring
     * systems even if the template molecule that defines the resulting
     * coordinates does not contain everything correctly. This method is turned
     * on by default. However, it is only sensitive to details that can
     * be derived from the second order bonds (connections). If you are
     * certain that your template is a fully specified structure in terms
     * of sp3 and sp2 states of ring members, you can turn off analyzing
     * ring connectivity that can save a little time.
     */
    public void setCleanTargetRings(boolean cleanTargetRings) {
        // Templates are classified once here; the target classifier is filled on each clean call.
        // This must run after queries is set, so the constructor calls it last.
        if (cleanTargetRings) {
            analyser = new BondClassifier();
            analysers = new BondClassifier[queries.length];
            for (int i = 0; i < queries.length; ++i) {
                analysers[i] = new BondClassifier();
                analysers[i].classify(queries[i]);
            }
        }
        else {
            analyser = null;
            analysers = null;
        }
    }


    /**
     * Makes this template search prevent matches that would break the shortest
     * path between two target atoms that are common with the template.
     *
     * This method is turned on by default.
     */
    public void setShortestPathCheck(boolean shortestPathCheck) {
        // Template paths are computed once; the target's are computed at the start of each public
        // clean call.
        if (shortestPathCheck) {
            sp = new ShortestPath();
            sps = new ShortestPath[queries.length];
            for (int i = 0; i < queries.length; ++i) {
                sps[i] = new ShortestPath();
                sps[i].calculate(queries[i]);
            }
        }
        else {
            sp = null;
            sps = null;
        }
    }


    /**
     * Finds the first hit for the template searches and performs partial
     * clean afterwards using the coordinates of the matched atoms.
     * @return hit array, -1 for atoms not matched, or null if no clean succeeded
     */
    public int[] clean(Molecule target) throws SearchException {
        // Target paths must be up to date before check runs on any hit.
        if (sp != null) {
            sp.calculate(target);
        }
        int[] hit = clean(target, analyser);
        // If no hit cleans with ring analysis, one more pass runs without it, which fixes every
        // matched atom.
        if (hit == null && analyser != null) {
            hit = clean(target, null);
        }
        return hit;
    }


    /**
     * Tries the templates in order and returns the first hit that passes the path check and
     * cleans; later templates are searched only when every hit of earlier ones fails.
     */
    private int[] clean(Molecule target, BondClassifier tanalyser) throws SearchException {
        for (int i = 0; i < searchers.length; ++i) {
            searchers[i].setTarget(target);
            int[] hit = null;
            while ((hit = searchers[i].findNext()) != null) {
                if (sp != null && !check(target, sps[i], hit)) {
                    continue;
                }
                BondClassifier qanalyser = tanalyser != null
                    ? analysers[i] : null;
                if (clean(target, queries[i], qanalyser, tanalyser, hit)) {
                    return hit;
                }
            }
        }
        return null;
    }


    /**
     * Checks whether there are atoms on the shortest path between the hitted
     * atoms that are not part of the hit.
     */
    private boolean check(Molecule target, ShortestPath qsp, int[] hit) {
        // For each pair of matched template atoms: a shorter target path means the target skips
        // part of the template, so the hit is rejected. With equal length, every inner path atom
        // (ends excluded) must be in the hit, or the template ring or chain would be bridged by
        // unmatched atoms. Longer target paths are accepted.
        for (int i = 1; i < hit.length; ++i) {
            if (hit[i] >= 0) {
                for (int j = 0; j < i; ++j) {
                    if (hit[j] >= 0) {
                        /* check if the distance between the query atoms
                         * is the same as between the hitted ones */
                        int queryDist = qsp.minDist(i, j);
                        int targetDist = sp.minDist(hit[i], hit[j]);
                        if (targetDist < queryDist) {
                            return false;
                        }
                        else if (targetDist == queryDist) {
                            // A path of distance d has d+1 atoms; e.g. distance 3 needs 4 slots.
                            if (path == null || path.length < targetDist + 1) {
                                path = new int[targetDist + 1];
                            }
                            sp.getPath(hit[i], hit[j], path);
                            for (int k = targetDist - 1; k >= 1; --k) {
                                if (!contains(hit, path[k])) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * @param query the template molecule on which the hit was found
     * @param qanalyser analyzed template or null
     * @param tanalyser analyzed target or null
     */
    private boolean clean(Molecule target, Molecule query,
                          BondClassifier qanalyser, BondClassifier tanalyser,
                          int[] hit) {

        // Classified here because the target can gain hydrogens between calls.
        if (tanalyser != null) {
            tanalyser.classify(target);
        }

        /* save parities to restore them after the clean */
        int[] parities = new int[target.getAtomCount()];
        for (int i = 0; i < parities.length; ++i) {
            parities[i] = target.getParity(i);
        }

        /* save double bond stereo information to the flags */
        for (int i = target.getBondCount() - 1; i >= 0; --i) {
            MolBond b = target.getBond(i);
            MolAtom a1 = b.getCTAtom1();
            MolAtom a4 = b.getCTAtom4();
            if (a1 != null && a4 != null) {
                b.setFlags(target.getStereo2(b, a1, a4, false), StereoConstants.CTUMASK);
            }
        }

        IntVector fixed = new IntVector();

        /* See if we have to clean also implicit hydrogens !!! */
        IntVector hitsCorrectedWithAddedH = new IntVector();
        boolean expHAdded = false;
        for (int i = 0; i < hit.length; ++i) {
            int hitIdx = hit[i];
            if (hitIdx >= 0) {
                // With ring analysis on, a target ring atom keeps its coordinates free unless its
                // template atom is also in a ring, so a template that is not cyclic there cannot
                // flatten the ring.
                if (tanalyser == null || qanalyser.isRingAtom(i)
                    || !tanalyser.isRingAtom(hitIdx)) {

                    MolAtom qatom = query.getAtom(i);
                    target.getAtom(hitIdx).setXY(qatom.getX(), qatom.getY());
                    fixed.addElement(hitIdx);
                }
            }
            else {
                // check, whether explicit h added
                MolAtom qatom = query.getAtom(i);
                MolBond qbond = qatom.getBond(0);
                int n = query.indexOf(qatom.getLigand(0));
                int targetIdx = -1;

                if (n >= 0) {
                    targetIdx = hit[n];
                }
                if (targetIdx >= 0) {
                    MolAtom tatom = target.getAtom(targetIdx);
                    if (tatom.getImplicitHcount() > 0) {
                        expHAdded = true;
                        MolAtom H = new MolAtom(1, qatom.getX(),
                                                qatom.getY(), 0.0);
                        target.add(H);
                        // The new bond keeps the template bond's direction and flags, so a wedge
                        // starting at the hydrogen still starts there.
                        MolBond b = qbond.getAtom1() == qatom
                            ? new MolBond(H, tatom, qbond.getFlags())
                            : new MolBond(tatom, H, qbond.getFlags());
                        target.add(b);
                        hitIdx = target.indexOf(H);
                        fixed.addElement(hitIdx);
                    }
                }
            }
            // Index of the added H, or the original value (-1 or not fixed), so the list stays one
            // to one with hit.
            hitsCorrectedWithAddedH.addElement(hitIdx);
        }

        // Added atoms extend the target; hit and parities are rebuilt to match. New atoms get
        // parity 0.
        if (expHAdded) {
            int[] tmp = new int[hitsCorrectedWithAddedH.size()];
            hitsCorrectedWithAddedH.copyInto(tmp);
            hit = tmp;
            tmp = new int[target.getAtomCount()];
            System.arraycopy(parities, 0, tmp, 0, parities.length);
            parities = tmp;
            // Later searches see the added hydrogens, so the target paths are computed again.
            if (sp != null) {
                sp.calculate(target);
            }
        }

        boolean queryHasWedge = false;
        /* Clean wedges out of the target only if template has wedges */
        for (int i = 0; i < query.getBondCount() && !queryHasWedge; ++i) {
            queryHasWedge = (query.getBond(i).getFlags() & STEREO1_MASK) != 0;
        }
        if (queryHasWedge) {
            for (int bi = 0; bi < target.getBondCount(); ++bi) {
                target.getBond(bi).setFlags(0, STEREO1_MASK);
            }
        }

        // Only the fixed atoms keep their given coordinates during the partial clean.
        boolean success = target.partialClean(2, fixed.toArray(), "p");

        if (queryHasWedge && query.getDim() == 2) {
            BondTable targetBtab = null;
            int bc = query.getBondCount();
            for (int bi = 0; bi < bc; ++bi) {
                MolBond b = query.getBond(bi);
                if ((b.getFlags() & STEREO1_MASK) != 0) {
                    MolAtom a1 = b.getAtom1();
                    MolAtom a2 = b.getAtom2();
                    int queryIdx1 = query.indexOf(a1);
                    int queryIdx2 = query.indexOf(a2);
                    // The hit array may hold indices of added hydrogens, so template wedges to
                    // them are copied too.
                    int ti1 = hit[queryIdx1];
                    int ti2 = hit[queryIdx2];
                    if (ti1 >= 0 && ti2 >= 0) {
                        if (targetBtab == null) {
                            targetBtab = target.getBondTable();
                        }
                        MolBond tb = target.getBond(targetBtab.getBondIndex(ti1, ti2));
                        // Wedges point from atom 1, so the target bond is turned to start at the
                        // atom matching the template bond's start.
                        if (target.indexOf(tb.getAtom1()) != ti1) {
                            tb.swap();
                        }
                        /* copy the wedge of the template bond to the target bond */
                        tb.setFlags(b.getFlags() & STEREO1_MASK,
                                    STEREO1_MASK);
                    }
                }
            }
        }

        /* restore chirality stuff */
        if (!target.setParity(parities)) {
            System.err.println("Warning: Partial parity information is applied.");
        }
        return success;
    }


    private static boolean contains(int[] array, int element) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == element) {
                return true;
            }
        }
        return false;
    }

}
