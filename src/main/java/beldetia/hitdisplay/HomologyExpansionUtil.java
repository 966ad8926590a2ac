package beldetia.hitdisplay;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;

/**
 * Class for expanding the HG atoms in the target and hit array based on the
 * specific definitions taken from the query.
 */
//package protected util class
class HomologyExpansionUtil {

    //private to prevent instantiation
    private HomologyExpansionUtil() {
    }

    /**
     * Expands HG atoms in target based on the definition from query.
     * Since the HG definition is a Molecule class, thats the root, thats put
     * into the target. While doing so, the hit indexes are updated. Also, with
     * the definition molecule, we can't be sure, how many attachment points
     * will we get, so some additional bonds might be added.
     * 
     * @param mol target with stored HGs
     * @param query the full query description
     * @param hit the hit array describing the target mol - full target mapping
     * @return the hit array with modified hit indexes
     */
    static int[] expand(Molecule mol, Molecule query, int[] hit) {
        // Iterates from the last atom down because removeAtom shifts every later index down by
        // one, while lower, unvisited indexes stay valid. The atoms fused in go to the end, above
        // i, so the loop never visits them.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom hgAtom = mol.getAtom(i);
            if (HomologyConstants.isHandledHomology(hgAtom.getAliasstr())) {
                // These are the query atom indexes whose hit is this target atom. If the list is
                // empty, no query atom maps onto the HG, and the atom is left unexpanded.
                int[] qHgInd = getAtomsMatchingOnHG(hit, i);
                if(qHgInd.length == 0){
                    continue;
                }
                
                //declare (will need it later) - set in the following function
                ArrayList<MolAtom> targetOuterAtoms = new ArrayList<MolAtom>();
                ArrayList<MolAtom> defBorderAtoms = new ArrayList<MolAtom>();
                // Fills both lists pairwise: the target neighbour at position k bonds to the
                // definition atom at position k.
                Molecule hgDef = getHomologyPart(query, mol, qHgInd, targetOuterAtoms, defBorderAtoms, hit);

                
                //adding attachments based on the number of HG bonds in target
                addMissingAttachments(hgAtom, hgDef, targetOuterAtoms, defBorderAtoms);                

                //fuse the definition and bond it to the atoms the HG was bonded to
                mol.fuse(hgDef);
                // Must run before removeAtom, which drops hgAtom's bonds. Each new bond copies the
                // HG atom's bond to that neighbour.
                for (int l = 0; l < targetOuterAtoms.size(); l++) {
                    MolBond bond = hgAtom.getBondTo(targetOuterAtoms.get(l));
                    mol.add(bond.cloneBond(targetOuterAtoms.get(l), defBorderAtoms.get(l)));
                }
                //remove atom, and update bond inds... Can be done here, because
                //we have the query hit atom indexes
                mol.removeAtom(hgAtom);
                // Must follow fuse and removeAtom, because the new hit indexes are taken from the
                // final atom count.
                updateHitIndexes(hit, mol, throwOutGroupHitIndexes(qHgInd, query), i);

            }
        }
        return hit;
    }

    private static void addMissingAttachments(MolAtom hgAtom, Molecule hgDef,ArrayList<MolAtom> targetOuterAtoms, ArrayList<MolAtom> defBorderAtoms) {
        //two cases possible: more/less attachment points in target than the query
        int fixAttachNum = defBorderAtoms.size();
        // Each bond of the HG atom in the target needs one attachment in the definition.
        int neededAttachNum = hgAtom.getBondCount();
        if (fixAttachNum == neededAttachNum) {
            return;
        }
        //move the fix attachments from def border atoms to a temp location (int literals)
        for (int i = 0; i < fixAttachNum; i++) {
            // Numbers the existing border atoms as attachments 1..fixAttachNum, so the random
            // attachments are added after them.
            defBorderAtoms.get(i).addRgroupAttachmentPoint(i + 1, 1);
        }
        //add random attachment points up to the needed number
        HomologyConversionUtil.addRandomAttachmentPoints(hgDef, neededAttachNum, hgAtom.getAliasstr(), fixAttachNum);

        //get the final outer attachset
        MolAtom[] attachAtoms = MolImportUtil.getAtomsWithAttachments(hgDef);
        defBorderAtoms.clear();
        // Entries may be null; they are skipped. All attachment marks are cleared once the border
        // list is rebuilt.
        for (MolAtom atom : attachAtoms) {
            if (atom != null) {
                defBorderAtoms.add(atom);
                //clear them up, they are either in fixed or random attachments at this point
                MolImportUtil.clearAttachments(atom);
            }
        }

        //need to fill the outer atoms list too, it might not have every new bond covered
        //in the second loop
        int i = targetOuterAtoms.size();
        int needed = defBorderAtoms.size();
        // Tops up targetOuterAtoms to the size of defBorderAtoms. Each extra entry is the first HG
        // ligand not yet listed.
        for (; i < needed; i++) {
            //add one not yet used ligand of the HG atom per missing attachment
            boolean found = false;
            int n = hgAtom.getBondCount();
            for (int j = 0; j < n && !found; j++) {
                MolAtom ligand = hgAtom.getLigand(j);
                if (!targetOuterAtoms.contains(ligand)) {
                    targetOuterAtoms.add(ligand);
                    found = true;
                }
            }
        }
    }

    /**
     * After hgInd is removed, every hit above it moves down by one. Entries equal to hgInd lose
     * their atom (-1); those of the definition atoms are set below.
     */
    private static void updateHitIndexes(int[] hit, Molecule mol, int[] qHgInd, int hgInd) {
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] > hgInd) { //greater, so it is not the hg atom

                hit[i]--;
            } else if (hit[i] == hgInd) {
                hit[i] = -1;
            }
        }
        //hit to the newly added atoms
        int targetAtNum = mol.getAtomCount();
        for (int i = 0; i < qHgInd.length; i++) {
            // The last qHgInd.length atoms are the fused definition, assigned in qHgInd order.
            // Example: 10 atoms, HG at 3, 2-atom definition. After fuse there are 12 atoms, after
            // removal 11, so the query atoms get 9 and 10.
            hit[qHgInd[i]] = targetAtNum - qHgInd.length + i;
        }
    }

    private static Molecule getHomologyPart(Molecule query, Molecule target, int[] qHgInd,
            ArrayList<MolAtom> targetOuterAtoms, ArrayList<MolAtom> defBorderAtoms, int[] hit) {
        Molecule res = new Molecule();
        // The hit array may be longer than the query's atom count. Indexes past the atom range are
        // dropped before cloning.
        qHgInd = throwOutGroupHitIndexes(qHgInd, query);

        // For an RgMolecule the definition is cloned from the root structure.
        if (query instanceof RgMolecule) {
            ((RgMolecule) query).getRoot().clonecopy(qHgInd, res);
        } else {
            query.clonecopy(qHgInd, res);
        }

        //we need to get the same atoms as HGs first bonds in target
        for (int i = 0; i < qHgInd.length; i++) {
            MolAtom atom = query.getAtom(qHgInd[i]);
            int n = atom.getBondCount();
            for (int j = 0; j < n; j++) {
                MolAtom other = atom.getLigand(j);
                int otherInd = query.indexOf(other);
                // A neighbour inside the definition is an internal bond, not a border.
                if (ArrayTools.foundInArray(qHgInd, otherInd)) {
                    continue;
                }
                //if its not part of HGdef
                int othersHit = hit[otherInd];
                // Only neighbours matched in the target (hit >= 0) give a border pair. A
                // definition atom with several outer neighbours is listed once per neighbour.
                if (othersHit >= 0) {
                    targetOuterAtoms.add(target.getAtom(othersHit));
                    defBorderAtoms.add(res.getAtom(i));
                }
            }
        }

        return res;
    }

    private static int[] throwOutGroupHitIndexes(int[] qHgInd, Molecule query) {
        int atomCount = query.getAtomCount();
        IntVector res = new IntVector();
        for (int elem : qHgInd) {
            if (elem < atomCount) {
                res.add(elem);
            }
        }
        return res.toArray();
    }

    private static int[] getAtomsMatchingOnHG(int[] hit, int hgInd) {
        IntVector atomV = new IntVector();
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] == hgInd) {
                atomV.add(i);
            }
        }
        return atomV.toArray();
    }
}
