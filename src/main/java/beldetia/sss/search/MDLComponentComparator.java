/*
 * Compares query and target atoms by the components of a mixture or formulation they belong to.
 * `initialize` lazily builds one component number per atom for the query and for the target. It
 * rebuilds them only after `setQuery` or `setTarget` clears the matching flag. `compareAtoms`
 * filters single atom pairs. `compareHit` checks the newest pair of a partial hit against the
 * earlier pairs, so atoms of one query component stay together in one target component.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Arrays;

public class MDLComponentComparator extends MolComparator {

    /**
     * Component number per query atom, filled by `initCom`; `tCom` holds the same for the target.
     */
    int[] qCom;
    boolean isQInitialized = false;
    int[] tCom;
    boolean isTInitialized = false;

    /**
     * Reports true when either molecule has at least one Sgroup of type 13.
     */
    boolean isUseful(Molecule q, Molecule t, StructureSearch s) {
        return hasComponentSgroup(q) || hasComponentSgroup(t);
    }

    private boolean hasComponentSgroup(Molecule m) {
        int nSg = m.getSgroupCount();
        for (int i = 0; i < nSg; i++) {
            Sgroup sg = m.getSgroup(i);
            // 13: component Sgroup type
            if (sg.getType() == 13) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setQuery(Molecule q) {
        super.setQuery(q);
        isQInitialized = false;
    }

    @Override
    public void setTarget(Molecule t) {
        super.setTarget(t);
        isTInitialized = false;
    }

    /**
     * Must run before `qCom` or `tCom` is read, which is why every comparison method calls it
     * first.
     */
    final void initialize() {
        if (!isQInitialized) {
            qCom = initCom(query, qCom);
            isQInitialized = true;
        }
        if (!isTInitialized) {
            tCom = initCom(target, tCom);
            isTInitialized = true;
        }
    }

    private int[] initCom(Molecule m, int[] com) {
        int[] com1 = com;
        int na = m.getAtomCount();
        // The array may be reused, so its first `na` entries are zeroed; atoms outside every
        // type-13 Sgroup keep 0.
        com1 = ArrayTools.initArray(com1, na);
        Arrays.fill(com1, 0, na, 0);

        int nsg = m.getSgroupCount();
        for (int j = 0; j < nsg; j++) {
            Sgroup sg = m.getSgroup(j);
            if (sg.getType() == 13) {
                int c = getComNumber(m, sg, j);
                int sac = sg.getAtomCount();
                for (int i = 0; i < sac; i++) {
                    // Atoms are addressed by their index in the molecule, not by their index
                    // within the Sgroup.
                    int idx = m.indexOf(sg.getAtom(i));
                    com1[idx] = c;
                }
            }
        }
        return com1;
    }


    /**
     * Inside a formulation (a type-9 ancestor at any depth), an ordered component gets the number
     * parsed from its subscript minus the first character, and an unordered one gets 0. A null
     * subscript or one that does not parse also gives 0.
     */
    private int getComNumber(Molecule m, Sgroup sg, int sgIndex) {
        boolean isInFor = false;
        for (Sgroup parentSgroup = sg.getParentSgroup(); parentSgroup != null; parentSgroup = parentSgroup.getParentSgroup()) {
            int pType = parentSgroup.getType();
            // 9: formulation Sgroup type
            if (pType == 9) {
                isInFor = true;
            }
        }

        int cno;
        if (isInFor) {
            if (sg.isOrderedComponentSgroup()) {
                String s = sg.getSubscript();
                String noString = s == null ? null : s.substring(1);
                try {
                    cno = Integer.parseInt(noString);
                } catch (NumberFormatException e) {
                    cno = 0;
                }
            } else {
                cno = 0;
            }
        } else {
            // Components outside any formulation get a distinct negative number, e.g. Sgroup index
            // 4 gives -5, so they never equal each other or an ordered number.
            cno = -(sgIndex + 1);
        }
        return cno;
    }

    @Override
    public boolean compareAtoms(int a1, int a2) {
        initialize();

        int oaq1 = getOrigQueryAtomOrNeighbour(a1);
        int oat1 = getOrigTargetAtomOrNeighbour(a2);
        // An atom with no original counterpart is accepted without a component check.
        if (oaq1 == -1 || oat1 == -1) {
            return true;
        }
        int cq1 = qCom[oaq1];
        int ct1 = tCom[oat1];
        // A query atom in an ordered formulation component may only match a target atom whose
        // component number is also positive.
        if (cq1 > 0 && ct1 <= 0) {
            return false;
        }
        return true;
    }

    private int getOrigTargetAtomOrNeighbour(int a2) {
        int oat1 = getOrigTargetAtom(a2);
        if (oat1 == -1) {
            oat1 = getOrigTargetNeighbour(a2);
        }
        return oat1;
    }

    private int getOrigQueryAtomOrNeighbour(int a1) {
        int oaq1 = getOrigQueryAtom(a1);
        if (oaq1 == -1) {
            oaq1 = getOrigQueryNeighbour(a1);
        }
        return oaq1;
    }

    @Override
    public boolean compareHit(int[] internalHit, int internalHitLength) {
        initialize();

        int lqii = internalHitLength - 1;
        // Hit entries are 1-based target indices: with length 3 and hit {5,2,7}, the newest query
        // atom is 2 and its target is 6.
        int ltii = internalHit[internalHitLength - 1] - 1;
        int lqmi = getOrigQueryAtomOrNeighbour(lqii);
        int ltmi = getOrigTargetAtomOrNeighbour(ltii);
        if (lqmi == -1 || ltmi == -1) {
            return true;
        }

        int lqc = qCom[lqmi];
        int ltc = tCom[ltmi];
        if (lqc > 0) {
            return checkFORQueryMatching(lqc, ltc, internalHit, internalHitLength);
        } else {
            return checkMIXQueryMatching(lqc, ltc, internalHit, internalHitLength);
        }
    }

    private boolean checkMIXQueryMatching(int lqc, int ltc, int[] internalHit,
            int internalHitLength) {
        for (int i = 0; i < internalHitLength - 1; i++) {
            int ctii = internalHit[i] - 1;
            int cqmi = getOrigQueryAtomOrNeighbour(i);
            int ctmi = getOrigTargetAtomOrNeighbour(ctii);
            if (cqmi == -1 || ctmi == -1) {
                continue;
            }
            int cqc = qCom[cqmi];
            int ctc = tCom[ctmi];
            // The first earlier atom that shares the newest atom's query component decides the
            // result. A different query component must not map into the newest target component.
            if (cqc == lqc) {
                return ctc == ltc;
            } else if (ctc == ltc) {
                return false;
            }
        }
        return true;
    }

    private boolean checkFORQueryMatching(int lqc, int ltc, int[] internalHit,
            int internalHitLength) {
        for (int i = 0; i < internalHitLength - 1; i++) {
            int ctii = internalHit[i] - 1;
            int cqmi = getOrigQueryAtomOrNeighbour(i);
            int ctmi = getOrigTargetAtomOrNeighbour(ctii);
            if (cqmi == -1 || ctmi == -1) {
                continue;
            }
            int cqc = qCom[cqmi];
            int ctc = tCom[ctmi];
            if (cqc == lqc) {
                return ctc == ltc;
            } else if (cqc <= 0) {
                if (ctc == ltc) {
                    return false;
                }
            } else if (cqc > lqc) {
                if (ctc <= ltc) {
                    return false;
                }
            } else if (cqc < lqc) {
                if (ctc >= ltc) {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public int isUsefulForQuery() {
        if (hasComponentSgroup(query)) {
            return 0;
        }
        return 1;
    }

    @Override
    public int isUsefulForTarget() {
        if (hasComponentSgroup(target)) {
            return 0;
        }
        return 2;
    }

}
