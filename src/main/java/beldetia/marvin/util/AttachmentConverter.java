package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the R-group attachment points of a molecule, which the molecule
 * holds as attachment atoms bonded to the attaching atoms, into the order
 * values of the attaching atoms, as molecule files write them. The
 * attachment atoms are removed from the (copied) molecule.
 */
public class AttachmentConverter {

    /**
     * A linked map, so the atom lists come out in the order the atoms were met.
     */
    private final Map<MolAtom, ArrayList<Integer>> orders =
            new LinkedHashMap<MolAtom, ArrayList<Integer>>();

    /**
     * Collects the attachment points and removes the attachment atoms.
     * @param mol the molecule to write (a copy: it is changed)
     */
    public AttachmentConverter(MoleculeGraph mol) {
        List<MolAtom> points = new ArrayList<MolAtom>();
        // an R-group molecule's members are in its graph union
        MoleculeGraph all = mol.getGraphUnion();
        for (int i = 0; i < all.getAtomCount(); i++) {
            MolAtom a = all.getAtom(i);
            // Attachment atoms are the points themselves, not attaching atoms.
            if (a.getAtno() == MolAtom.ATTACH_POINT) {
                continue;
            }
            ArrayList<Integer> list = new ArrayList<Integer>();
            for (int k = 0; k < a.getLigandCount(); k++) {
                MolAtom l = a.getLigand(k);
                if (l.getAtno() == MolAtom.ATTACH_POINT) {
                    int o = a.getLigandOrder(l);
                    // A point without a positive order is numbered by its position among this
                    // atom's points so far. For example, two unnumbered points give 1 and 2.
                    list.add(o > 0 ? o : list.size() + 1);
                    // Removal waits until after the walk, since removing atoms during it would
                    // shift the indices being walked.
                    points.add(l);
                }
            }
            int flags = getRgroupAttach(a);
            for (int o = 1; o <= 2; o++) {
                // Flag bits 1 and 2 add orders 1 and 2, unless an attachment atom already gave
                // that order.
                if ((flags & o) != 0 && !list.contains(o)) {
                    list.add(o);
                }
            }
            if (!list.isEmpty()) {
                // Sorted, so getOrderValues lists the orders in rising order.
                java.util.Collections.sort(list);
                orders.put(a, list);
            }
        }
        for (MolAtom p : points) {
            mol.removeAtom(p);
        }
    }

    /**
     * Gets the R-group attachment flags of an atom: the flags of an atom of a superatom
     * S-group are the attachment points of the group (SAP), not R-group attachments.
     * @param a the atom
     * @return the flags (1 first, 2 second, 3 both)
     */
    static int getRgroupAttach(MolAtom a) {
        // S-groups can only be looked up through a Molecule parent. An atom with any other parent
        // keeps its flags.
        if (a.getParent() instanceof Molecule) {
            for (Sgroup sg : ((Molecule) a.getParent()).findAllSgroupContaining(a)) {
                if (sg instanceof SuperatomSgroup) {
                    return 0;
                }
            }
        }
        return a.getAttach();
    }

    /**
     * @return the attaching atoms whose points fit the V2 molfile (orders 1 and 2 only)
     */
    public ArrayList getAtomListForSimpleAttachment() {
        ArrayList<MolAtom> list = new ArrayList<MolAtom>();
        for (Map.Entry<MolAtom, ArrayList<Integer>> e : orders.entrySet()) {
            boolean simple = true;
            for (int o : e.getValue()) {
                // A single order other than 1 or 2 keeps the atom out of the simple list.
                simple &= o == 1 || o == 2;
            }
            if (simple) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    /**
     * @return every attaching atom
     */
    public ArrayList getAtomListForMultipleAttachment() {
        return new ArrayList<MolAtom>(orders.keySet());
    }

    /**
     * @param atom an atom
     * @return the V2 order value of the atom: 1 or 2, 3 for both, 0 if none
     */
    public int getOrderValue(MolAtom atom) {
        int v = 0;
        List<Integer> list = orders.get(atom);
        if (list != null) {
            for (int o : list) {
                if (o == 1 || o == 2) {
                    v |= o;
                }
            }
        }
        return v;
    }

    /**
     * @param atom an atom
     * @return a new list of the attachment orders of the atom (empty if none)
     */
    public ArrayList getOrderValues(MolAtom atom) {
        List<Integer> list = orders.get(atom);
        return list != null ? new ArrayList<Integer>(list) : new ArrayList<Integer>();
    }
}
