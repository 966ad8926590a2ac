/*
 * Builds a fixed 8-byte screening descriptor for a molecule: six fingerprint bytes of atom-class
 * bits and then two count bytes. The fingerprint bytes cover all atoms, ring atoms, positively
 * charged atoms, negatively charged atoms, atoms with a mass number, and radical atoms. The count
 * bytes hold the number of ring atoms and the number of ring atoms with three or more ring bonds.
 * generateDescriptor transforms multicenters in place, screens either the molecule or the root of
 * an R-group query, fills the sections in a fixed order, and then restores the multicenters. An
 * UNKNOWN classification sets bits and counts in target mode but adds nothing in query mode, so a
 * query's descriptor never demands more than a matching target has.
 */
package beldetia.sss.screen.composite;

import beldetia.common.util.TernaryBoolean;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.screen.util.AtomTypeClassifier;
import beldetia.sss.screen.util.RingMembershipUtil;
import beldetia.sss.search.options.AtomPropertyMatchingOption;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

public class CompositeScreenGenerator {
    
    /**
     * Section widths: the first FP_BYTE_COUNT (6) bytes are compared bit by bit and the last
     * STAT_BYTE_COUNT (2) bytes are compared as numbers, so the order of sections here is the
     * layout the handler depends on.
     */
    private static final int ATOMTYPE_EXIST_BYTE_COUNT = 2;
    private static final int CHARGE_EXIST_BYTE_COUNT = 2;
    private static final int ISOTOPE_EXIST_BYTE_COUNT = 1;
    private static final int RADICAL_EXIST_BYTE_COUNT = 1;
    static final int FP_BYTE_COUNT = ATOMTYPE_EXIST_BYTE_COUNT
        + CHARGE_EXIST_BYTE_COUNT + ISOTOPE_EXIST_BYTE_COUNT
        + RADICAL_EXIST_BYTE_COUNT;
    private static final int RING_INFO_STAT_BYTE_COUNT = 2;
    static final int STAT_BYTE_COUNT = RING_INFO_STAT_BYTE_COUNT;
    static final int LENGTH_IN_BYTES = FP_BYTE_COUNT + STAT_BYTE_COUNT;
    
    /**
     * Every class mask includes bit 0, so any classified non-hydrogen atom also sets the
     * heavy-atom bit; for example nitrogen gives 0x21.
     */
    private static final byte HEAVY_ATOM_BITMASK = 1 << 0; // bit 0
    private static final byte HETERO_BITMASK = HEAVY_ATOM_BITMASK | 1 << 1; // heavy atom bit and bit 1
    private static final byte METAL_BITMASK = HEAVY_ATOM_BITMASK | 1 << 2; // heavy atom bit and bit 2
    private static final byte HALOGEN_BITMASK = HEAVY_ATOM_BITMASK | 1 << 3; // heavy atom bit and bit 3
    private static final byte S_BITMASK = HEAVY_ATOM_BITMASK | 1 << 4; // heavy atom bit and bit 4
    private static final byte N_BITMASK = HEAVY_ATOM_BITMASK | 1 << 5; // heavy atom bit and bit 5
    private static final byte O_BITMASK = HEAVY_ATOM_BITMASK | 1 << 6; // heavy atom bit and bit 6
    /**
     * The cast is needed because 1 << 7 is 128, outside the byte range; the result 0x81 is stored
     * as -127.
     */
    private static final byte C_BITMASK = (byte)(HEAVY_ATOM_BITMASK | 1 << 7); // heavy atom bit and bit 7
    /**
     * Used only in the isotope byte, where getAtomBitMask adds nothing for hydrogen; it shares bit
     * 2 with the metal mask.
     */
    private static final byte H_BITMASK_FOR_ISOTOPE = 1 << 2; // bit 2
    
    /**
     * screenOptions is read only when queryMode is true, because each && stops first, so target
     * callers may pass null. A section skipped under IGNORE stays zero, and pos still advances by
     * that section's width so later sections keep fixed offsets.
     */
    static byte[] generateDescriptor(
        Molecule mol, boolean queryMode, ScreenOptions screenOptions) {
        byte[] data = new byte[LENGTH_IN_BYTES];
        int pos = 0;

        // This changes mol in place; the restore call before the return must stay paired with it.
        MulticenterTransform mct = new MulticenterTransform();
        mct.transformMulticenters(mol);

        Molecule correctedMol = takeMustFragmentForQuery(mol, queryMode);
        MolAtom[] atoms = correctedMol.getAtomArray();
        // Built on correctedMol, so the index i passed to it in the loops below matches positions
        // in the atoms array.
        RingMembershipUtil ringInfo = new RingMembershipUtil(correctedMol);
        
        data[pos] = getTotalAtomBits(atoms, queryMode);
        data[pos + 1] = getCyclicAtomBits(atoms, queryMode, ringInfo);
        pos += ATOMTYPE_EXIST_BYTE_COUNT;
        
        boolean ignoreChargeBits = queryMode
            && screenOptions.getChargeMatchingOption() == AtomPropertyMatchingOption.IGNORE;
        if (!ignoreChargeBits) {        
            data[pos] = getPosChargeBits(atoms, queryMode);
            data[pos + 1] = getNegChargeBits(atoms, queryMode);
        }
        pos += CHARGE_EXIST_BYTE_COUNT;
        
        boolean ignoreIsotopeBits = queryMode
            && screenOptions.getIsotopeMatchingOption() == AtomPropertyMatchingOption.IGNORE;
        if (!ignoreIsotopeBits) {
            data[pos] = getIsotopeBits(atoms, queryMode);
        }
        pos += ISOTOPE_EXIST_BYTE_COUNT;
        
        boolean ignoreRadicalBits = queryMode
            && screenOptions.getRadicalMatchingOption() == AtomPropertyMatchingOption.IGNORE;
        if (!ignoreRadicalBits) {
            data[pos] = getRadicalBits(atoms, queryMode);
        }
        pos += RADICAL_EXIST_BYTE_COUNT;
        
        // Writes the two count bytes at offsets 6 and 7.
        computeRingStat(atoms, ringInfo, queryMode, data, pos);
        
        mct.restoreMulticenters(mol);
        return data;
    }
    
    /**
     * For a query that is an RgMolecule, only the root's atoms are screened; otherwise the
     * molecule is used unchanged.
     */
    private static Molecule takeMustFragmentForQuery(Molecule mol, boolean queryMode) {
        if (queryMode && mol instanceof RgMolecule) {
            return ((RgMolecule)mol).getRoot();
        }
        return mol;
    }
    
    private static byte getTotalAtomBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;

        for (MolAtom atom : atoms) {
            value |= getAtomBitMask(atom, queryMode);
        }
        return value;
    }
    
    /**
     * An atom adds its class bits when it is definitely in a ring, or when ring membership is
     * UNKNOWN and a target is being built.
     */
    private static byte getCyclicAtomBits(
        MolAtom[] atoms, boolean queryMode, RingMembershipUtil ringInfo) {
        
        byte value = 0;

        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];
            TernaryBoolean tb = ringInfo.isRingAtom(atom, i, queryMode);
            if (tb == TernaryBoolean.TRUE
                || (tb == TernaryBoolean.UNKNOWN && !queryMode)) {
                
                value |= getAtomBitMask(atom, queryMode);
            }
        }        
        return value;
    } 
    
    private static byte getPosChargeBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;
        
        for (MolAtom atom : atoms) {
            if (atom.getCharge() > 0) {
                value |= getAtomBitMask(atom, queryMode);
            }
        }
        return value;
    }
    
    private static byte getNegChargeBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;
        for (MolAtom atom : atoms) {
            if (atom.getCharge() < 0) {
                value |= getAtomBitMask(atom, queryMode);
            }
        }   
        return value;
    }
    
    /**
     * Any atom with a nonzero mass number contributes. A hydrogen adds only H_BITMASK_FOR_ISOTOPE,
     * because getAtomBitMask returns 0 for it, while heavier atoms add their class mask.
     */
    private static byte getIsotopeBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;

        for (MolAtom atom : atoms) {
            if (atom.getMassno() != 0) {
                TernaryBoolean tb = AtomTypeClassifier.isHydrogen(atom);
                if (tb == TernaryBoolean.TRUE
                    || (tb == TernaryBoolean.UNKNOWN && !queryMode)) {
                    
                    value |= H_BITMASK_FOR_ISOTOPE;
                }    
                value |= getAtomBitMask(atom, queryMode);
            }
        }        
        return value;
    }
    
    private static byte getRadicalBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;
        
        for (MolAtom atom : atoms) {
            if (atom.getRadicalCount() != 0) {             
                value |= getAtomBitMask(atom, queryMode);
            }
        }
        return value;
    }
    
    /**
     * Returns 0 for hydrogen, and also for possible hydrogen in query mode. The first class that
     * is definitely TRUE returns that class mask alone, checked in the order C, N, O, S, halogen,
     * metal, hetero. In target mode each UNKNOWN class is ORed into the result, so an atom unknown
     * in every class yields 0xFF. In query mode UNKNOWN classes are skipped.
     */
    private static byte getAtomBitMask(MolAtom atom, boolean queryMode) {
        TernaryBoolean tb = AtomTypeClassifier.isHydrogen(atom);
        if (tb == TernaryBoolean.TRUE) {
            return 0;
        } else if (queryMode && tb == TernaryBoolean.UNKNOWN) {
            return 0;
        }
        
        // Starting from the heavy-atom bit means a query atom with no definite class still returns
        // 0x01.
        byte value = HEAVY_ATOM_BITMASK;
        // carbon
        tb = AtomTypeClassifier.isChemicalAtom(atom, 6);
        if (tb == TernaryBoolean.TRUE) {
            return C_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= C_BITMASK;
    }
    
        // nitrogen
        tb = AtomTypeClassifier.isChemicalAtom(atom, 7);
        if (tb == TernaryBoolean.TRUE) {
            return N_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= N_BITMASK;
}

        // oxygen
        tb = AtomTypeClassifier.isChemicalAtom(atom, 8);
        if (tb == TernaryBoolean.TRUE) {
            return O_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= O_BITMASK;
        }

        // sulfur
        tb = AtomTypeClassifier.isChemicalAtom(atom, 16);
        if (tb == TernaryBoolean.TRUE) {
            return S_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= S_BITMASK;
        }

        tb = AtomTypeClassifier.isHalogen(atom);
        if (tb == TernaryBoolean.TRUE) {
            return HALOGEN_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= HALOGEN_BITMASK;
        }
        
        tb = AtomTypeClassifier.isMetal(atom);
        if (tb == TernaryBoolean.TRUE) {
            return METAL_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= METAL_BITMASK;
        }

        tb = AtomTypeClassifier.isHetero(atom);
        if (tb == TernaryBoolean.TRUE) {
            return HETERO_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= HETERO_BITMASK;
        }
        
        return value;
    }
    
    /**
     * Atoms for which this returns true are left out of the multi-connected count even when they
     * have three or more ring bonds.
     */
    private static boolean canRepresentMoreAtoms(MolAtom atom, boolean queryMode) {
        return atom.getAtno() == 134 || HomologyConstants.isHomology(atom.getAliasstr());
    }
    
    /**
     * An atom counts as a ring atom if it is definitely in a ring, or UNKNOWN in target mode, or
     * has any ring bond. It is also counted as multi-connected when it has at least three ring
     * bonds and canRepresentMoreAtoms is false.
     */
    private static void computeRingStat(
        MolAtom[] atoms, RingMembershipUtil ringInfo, boolean queryMode,
        byte[] data, int start) {
        
        int ringAtomCount = 0;
        int multiConnRingAtomCount = 0;

        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];
            TernaryBoolean isRingAtom = ringInfo.isRingAtom(atom, i, queryMode);
            int ringBondCount = ringInfo.getNumberOfRingBonds(atom, i, queryMode);
            if (isRingAtom == TernaryBoolean.TRUE
                || (isRingAtom == TernaryBoolean.UNKNOWN && !queryMode)
                || ringBondCount > 0) {
                ringAtomCount++;
                if (ringBondCount >= 3
                    && !canRepresentMoreAtoms(atom, queryMode)) {                    
                    multiConnRingAtomCount++;
                }
            }
        }

        // Clamping to 127 keeps the cast from wrapping to a negative byte; for example 200 ring
        // atoms store 127. The handler compares these bytes as signed values.
        data[start] = (byte)Math.min(ringAtomCount, Byte.MAX_VALUE);
        data[start + 1] = (byte)Math.min(multiConnRingAtomCount, Byte.MAX_VALUE);
    }
}
