/*
 * Records a part's saturation state in its Modifiers in one of two ways. For a part with a
 * retained name, it lists the atoms that have only single bonds and still carry hydrogen, a
 * radical or a qualifying ionic type. For any other part, it lists every non-single bond. The two
 * analyse overloads differ only in whether atom indexes are filtered against retained atoms and
 * translated through a mapping. The saturation, isMancude and isSaturated checks are standalone
 * whole-molecule tests.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
* Responsible for deciding which atoms of a molecule are saturated.
*/
abstract class SaturationAnalyser {
    
    static final int saturated = 1;
    static final int unsaturated = 2;
    static final int triple = 3;
    
    /**
     * Atoms in retainedAtoms are excluded before the remaining atom and bond indexes are
     * translated through atomMappings into the caller's numbering.
     */
    static void analyse(SimplePart part, int[] atomMappings,
            IntVector retainedAtoms, Modifiers modifiers) {
        Molecule component = part.originalMolecule;
        if (part.hasRetainedName()) {
            addSaturatedAtoms(part.originalMolecule,
                    part.hasSaturatedBase(), retainedAtoms, atomMappings,
                    modifiers);
        } else {
            findBonds(component, atomMappings, modifiers);
        }
    }

    static void analyse(SimplePart part, Modifiers modifiers) {
        Molecule component = part.originalMolecule;
        if (part.hasRetainedName()) {
            addSaturatedAtoms(component, part.hasSaturatedBase(), null, null, modifiers);
        } else {
            findBonds(component, null, modifiers);
        }
    }
    
    /**
     * A triple bond anywhere returns triple at once, so a molecule with one double and one triple
     * bond gives triple. A molecule with no bonds gives saturated.
     */
    static int saturation(Molecule m) {
        int result = saturated;
        for (int i=m.getBondCount(); --i>=0;) {
            int type = m.getBond(i).getType(); 
            if (type == MolBond.TRIPLE) {
                return triple;
            }
            if (type != MolBond.SINGLE) {
                result = unsaturated; 
            }
        }
        return result;
    }

    /**
     * Bonds are visited from the highest index down, and each one is compared with the bond
     * visited just before it. The comparison is made only when both endpoints have a valence other
     * than 2 and at most two bonds, and an equal type then fails. Any bond type other than single
     * or double fails outright.
     */
    static boolean isMancude(Molecule m) {
        int lastType = -1;
        int lastAttachedTo = -1;
        for (int i=m.getBondCount(); --i>=0;) {
            MolBond b = m.getBond(i);
            int type = b.getType(); 
            if (type != MolBond.SINGLE &&
                    type != MolBond.DOUBLE) {
                return false;
            }
            // lastType is still updated for bonds that skip this test, so the comparison is always
            // with the immediately preceding bond index.
            if (lastType != -1 &&
                  b.getAtom1().getValence() != 2 && b.getAtom1().getBondCount() <= 2 &&
                  b.getAtom2().getValence() != 2 && b.getAtom2().getBondCount() <= 2) {
                if (type == lastType) {
                    return false;
                }
            }
            lastType = type;
        }
        return true;
    }
    
    static boolean isSaturated(Molecule m) {
        for (int i=m.getBondCount(); --i>=0;) {
            if (m.getBond(i).getType() != MolBond.SINGLE) {
                return false;
            }
        }
        return true;
    }

    private static int[] analyseSaturation(Molecule m, boolean assumeBaseIsSaturated) {
        if (assumeBaseIsSaturated && isSaturated(m)) {
            return Util.int0;
        }

        IntVector saturated = new IntVector();
        for (int i=m.getAtomCount(); --i>=0;) {

            MolAtom a = m.getAtom(i);
            // Find if all bonds are single?
            boolean foundUnsaturated = false;
            for (int j=a.getBondCount(); --j>=0;) {
                if (a.getBond(j).getType() != MolBond.SINGLE) {
                    foundUnsaturated = true;
                    break;
                }
            }
            if (foundUnsaturated) {
                continue;
            }            

            // The ionic type is taken from the atom in m, before it may be swapped for its
            // original atom below. The hydrogen and radical tests use the swapped atom.
            int ionicType = Chem.getIonicType(a);
            if (!Options.indicateSubstitutedHydrogens) {
                a = SubmoleculeBuilder.originalAtom(a);
            }
            if (a.getImplicitHcount() == 0 && !Chem.isRadical(a) &&
                    (ionicType == 0 || ionicType == 2)) {
                continue;
            }
            // Indexes are collected from the highest down, so the returned array is in descending
            // order.
            saturated.add(i);
        }
        return saturated.toArray();
    }

    private static void addSaturatedAtoms(Molecule m,
            boolean assumeBaseIsSaturated,
            IntVector retainedAtoms, int[] atomMapping, Modifiers modifiers) {

        int[] saturatedAtoms = analyseSaturation(m, assumeBaseIsSaturated);

        // Some saturated atoms are used by the retained name, remove them.
        if (retainedAtoms != null) {
            saturatedAtoms = Util.remove(retainedAtoms, saturatedAtoms);
        }
        // The mapping and the Modifiers call are skipped when no atoms remain, so Modifiers never
        // receives an empty list.
        if (saturatedAtoms.length > 0) {
            if (atomMapping != null) {
                saturatedAtoms = Util.apply(atomMapping, saturatedAtoms);
            }
            modifiers.addSaturatedAtoms(saturatedAtoms);
        }
    }

    private static void findBonds(Molecule m, int[] atomMappings, Modifiers modifiers) {
        for (int i=m.getBondCount(); --i>=0;) {
            MolBond b = m.getBond(i);
            int type = b.getType();
            if (type == MolBond.SINGLE) {
                continue;
            }
            // Endpoint indexes are positions in m, and they are translated only when a mapping is
            // given.
            int atom1 = m.indexOf(b.getAtom1());
            int atom2 = m.indexOf(b.getAtom2());
            if (atomMappings != null) {
                atom1 = atomMappings[atom1];
                atom2 = atomMappings[atom2];
            }
            modifiers.addBond(type, atom1, atom2);
        }
    }

}
