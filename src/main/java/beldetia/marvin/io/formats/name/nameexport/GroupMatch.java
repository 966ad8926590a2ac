package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A characteristic group found in an acyclic part: the group, its atoms by query atom, and the
 * substituents on its atoms.
 */
class GroupMatch {

    /**
     * The group's entry in the dictionary; its query's atom indexes are the indexes into map.
     */
    GroupDictionary.Structure group;
    /**
     * Structure atom index for each query atom, by query atom index.
     */
    int[] map;
    /**
     * Records of substituted atoms: the atom of the group, the first atoms of its substituents,
     * then null.
     */
    ArrayList substituentRoots;

    GroupMatch(GroupDictionary.Structure group, int[] map, ArrayList substituentRoots) {
        this.group = group;
        this.map = map;
        this.substituentRoots = substituentRoots;
    }

    /**
     * @return the matched atoms of the acyclic part's structure, by query atom
     */
    MolAtom[] getAtoms(Acyclic acyclic) {
        MolAtom[] atoms = new MolAtom[map.length];
        for (int i = 0; i < map.length; i++) {
            atoms[i] = acyclic.m.getAtom(map[i]);
        }
        return atoms;
    }

    /**
     * @return the double bond of the group whose E/Z configuration the structure gives, or null
     */
    MolBond getEZBond(Acyclic acyclic, CharacteristicGroup g) {
        Molecule q = group.query;
        for (int i = 0; i < q.getBondCount(); i++) {
            MolBond qb = q.getBond(i);
            if (qb.getType() != MolBond.DOUBLE) {
                continue;
            }
            // Query bond ends are turned into query indexes, then through map into atoms of the
            // acyclic part.
            MolAtom a1 = acyclic.m.getAtom(map[q.indexOf(qb.getAtom1())]);
            MolAtom a2 = acyclic.m.getAtom(map[q.indexOf(qb.getAtom2())]);
            // The first double bond in query bond order with a nonzero stereo value is returned.
            if (Canonicalizer.getStereo(a1, a2) != 0) {
                return a1.getBondTo(a2);
            }
        }
        return null;
    }

    /**
     * Gives the substituents on the group's atoms their special locants ("N" of amines and
     * amides): the atoms are labelled, so that substituents attached later get them too.
     */
    void setSpecialLocants(Acyclic acyclic, CharacteristicGroup g) {
        for (int i = 0; i < map.length; i++) {
            // The locants are indexed like the query atoms; null means the atom has no special
            // locant.
            String locant = group.locants[i];
            if (locant == null) {
                continue;
            }
            MolAtom a = acyclic.m.getAtom(map[i]);
            a.setExtraLabel(locant);
            g.setSubstituentLocants(a, Util.groupLocant(locant));
        }
    }

    /**
     * Records the group as the owner of its atoms, so that substituents attached to them later
     * are substituents of the group.
     */
    void setOwners(Molecule m, HashMap owner, CharacteristicGroup g) {
        for (int i = 0; i < map.length; i++) {
            // Query atoms of type ANY are not owned by the group; only atoms of a given element
            // are. The key is the atom of the whole structure, so lookups from there find the
            // group.
            if (group.query.getAtom(i).getAtno() != MolAtom.ANY) {
                owner.put(SubmoleculeBuilder.originalAtom(m.getAtom(map[i])), g);
            }
        }
    }
}
