package beldetia.sss.search;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntVector;
import beldetia.enumeration.ExpansionUtil;
import beldetia.marvin.util.CleanUtil;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.ratom.LigandHandler;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * <p>Generator class to create a markush structure from a markush query.
 *
 */

public class MarkushGenerator {

    /**
     * One decomposition object is reused for every target in generate.
     */
    private RGroupDecomposition rgdecomp = null;
    private Molecule targets[] = null;
    private boolean skipped[] = null;
    private DuplicateCheck duplicateChecker = null;

    public static final String NO_UNDEF_RGROUP = "The query should contain at least one undefined R-atom.";

    public MarkushGenerator() {
        rgdecomp = new RGroupDecomposition();
        rgdecomp.setSearchOptions(new MolSearchOptions(4));
        rgdecomp.setAttachmentType(1);
    }

    /**
     * Sets decomposition options.
     *
     * @param options structure search options
     */
    public void setSearchOptions(SearchOptions options) {
        rgdecomp.setSearchOptions(options);
    }

    /**
     * @return decomposition options set with {@link #setSearchOptions}
     */
    public MolSearchOptions getSearchOptions() {
        return rgdecomp.getSearchOptions();
    }

    /**
     * Set a standardizer to standardize the query and/or the target before the
     * decomposition. This setting may significantly slow down the decomposition
     * procedure.
     *
     * @param st       standardizer instance
     * @param useForQ  true if the standardizer should be broadcasted to the query
     * @param useForT  true to broadcast the standardizer to the target
     */
    public void setStandardizer(Standardizer st, boolean useForQ, boolean useForT) {
        rgdecomp.setStandardizer(st, useForQ, useForT);
    }

    /**
     * Check the specified query and throw an <code>SearchException</code>
     * if the query has no undefined R-atom, or an
     * <code>IllegalArgumentException</code> if it contains multicenters,
     * link nodes or repeating units.
     *
     * @param query query molecule
     */

    public void setQuery(Molecule query) throws SearchException, IllegalArgumentException {
        if (!SearchUtil.hasUndefinedRAtom(query)) {
            throw new SearchException(NO_UNDEF_RGROUP);
        }
        if (ExpansionUtil.containsMulticenter(query)
                || ExpansionUtil.containsLinkNode(query)
                || ExpansionUtil.containsRepeatingUnit(query)) {
            throw new IllegalArgumentException("Markush query is not handled by MarkushGenerator.");
        }
        rgdecomp.setQuery(query);
        // getSkippedTargetIndexes returns null until generate runs again.
        skipped = null;
    }

    /**
     * Get a reference to the stored query.
     * Warning: the query is not cloned before the return!
     *
     * @return current query
     */
    public Molecule getQuery() {
        return rgdecomp.getQuery();
    }

    /**
     * Sets the new target molecules
     *
     * @param mols target molecules
     */
    public void setTargets(Molecule mols[]) {
        // The array is stored as given, not copied.
        targets = mols;
        skipped = null;
    }

    /**
     * Get a reference to the cloned array of target molecules
     *
     * @return current target molecules
     */

    public Molecule[] getTargets() {
        if (targets == null) {
            return null;
        }
        Molecule[] res = new Molecule[targets.length];
        System.arraycopy(targets, 0, res, 0, targets.length);
        return res;
    }


    public RgMolecule generate() throws SearchException {
        // setTargets must be called first, or targets.length throws NullPointerException.
        skipped = new boolean[targets.length];
        RgMolecule rgmol = null;

        // determine r-ids
        Molecule query = rgdecomp.getRGroupedQuery();
        if (query instanceof RgMolecule) {
            rgmol = (RgMolecule) query.clone();
        } else {
            rgmol = new RgMolecule();
            rgmol.setRoot(query);
        }

        boolean cleanNeeded = false;

        for (int t = 0; t < targets.length; t++) {
            // A target with dimension 0 has no coordinates. One such target makes the whole result
            // get a full clean instead of only arranging components.
            if (targets[t].getDim() == 0) {
                cleanNeeded = true;
            }
            rgdecomp.setTarget(targets[t]);
            Decomposition decomp = rgdecomp.findDecomposition();
            // A target with no decomposition is recorded as skipped and adds no members.
            if (decomp == null) {
                skipped[t] = true;
                continue;
            }
            Molecule[] rligands = decomp.getLigands();
            // Ligand i belongs to query atom i. Only R-atom positions hold ligands.
            for (int i = 0; i < rligands.length; i++) {
                if (rligands[i] != null) {
                    // 134: R-atom
                    assert (query.getAtom(i).getAtno() == 134);
                    int rid = query.getAtom(i).getRgroup();
                    assert (rid > 0);
                    if (LigandHandler.isHLigand(rligands[i])) {
                        fixHCharge(rligands[i]);
                    }
                    // A member equal to one already in the R-group is dropped.
                    addRgroupMember(rgmol, rid, rligands[i]);
                }
            }
        }
        if (cleanNeeded) {
            Cleaner.clean(rgmol, 2, null);
        } else {
            CleanUtil.arrangeComponents(rgmol);
        }
        return rgmol;
    }


    /**
     * Resets the charge of the hydrogen atoms of a hydrogen ligand.
     *
     * @param mol abstract hydrogen ligand
     */
    private static void fixHCharge(MoleculeGraph mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (mol.getAtom(i).getAtno() == 1) {
                mol.getAtom(i).setCharge(0);
            }
        }
    }


    private boolean addRgroupMember(RgMolecule rgmol, int rid, Molecule member) throws SearchException {
        // Created once and kept for later generate calls.
        if (duplicateChecker == null) {
            duplicateChecker = new DuplicateCheck();
        }
        if (duplicateChecker.containsRgroupMember(rgmol, rid, member)) {
            return false;
        }
        rgmol.addRgroup(rid, member);
        return true;
    }

    /**
     * Gives back an int array with the index of targets for those structures which do not match to the query
     *
     * @return indexes of targets which not matching to the query structure
     */
    public int[] getSkippedTargetIndexes() {
        // Null before the first generate or after the query or targets change.
        if (skipped == null) {
            return null;
        }
        IntVector v = new IntVector();
        for (int i = 0; i < skipped.length; i++) {
            if (skipped[i]) {
                v.add(i);
            }
        }
        return v.toArray();
    }

}
