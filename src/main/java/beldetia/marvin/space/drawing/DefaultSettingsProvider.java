/*
 * Supplies drawing sizes, flags and per-atom or per-bond colors, reading them live from the
 * wrapped VisibleMolecule, so a change to that molecule's fields shows up on the next call. The
 * color methods branch on the integer color type, and each branch picks a table or palette from
 * atom, residue, chain, secondary-structure or B-factor data. Cases that match no branch fall back
 * to the constant color or to gray. Several branches cast the passed molecule interface to
 * MoleculeVisualizer or PolymerVisualizer, so callers must pass the matching kind for the active
 * color type.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.VisibleMolecule;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;

/**
 * The main incarnation of the ISettingsProvider
 */
public class DefaultSettingsProvider implements ISettingsProvider {
    /**
     * Source of every live setting; the constructor keeps the reference, so reads see the
     * molecule's current field values.
     */
    VisibleMolecule _visibleMolecule;

    public DefaultSettingsProvider(VisibleMolecule m) {
        _visibleMolecule = m;
    }

    /**
     * Molecule used by the overloads that take no molecule interface argument.
     */
    private MoleculeIterators.MoleculeInterface GetMoleculeInterface() {
        return _visibleMolecule.molecule;
    }

    @Override
    public float GetBondRadius() {
        return (float)_visibleMolecule.bondRadius;
    }

    @Override
    public float GetJointRadius() {
        return (float) _visibleMolecule.jointRadius;
    }

    @Override
    public float GetDoubleBondRadius() {
        // Half the bond radius, e.g. a bond radius of 0.2 gives 0.1.
        return GetBondRadius() / 2.0f;
    }

    @Override
    public float GetStickRadius() {
        return (float) _visibleMolecule.stickRadius;
    }

    @Override
    public float GetLineWidth() {
        return (float) _visibleMolecule.lineWidth;
    }

    @Override
    public float GetSelectedLineWidth() {
        // One unit wider than the normal line, e.g. 2 becomes 3.
        return GetLineWidth() + 1;
    }

    @Override
    public int GetBondDistance() {
        return _visibleMolecule.bondDistance;
    }

    @Override
    public int GetBondWidth() {
        return _visibleMolecule.bondWidth;
    }

    @Override
    public int GetColorType() {
        return _visibleMolecule.colorType;
    }

    @Override
    public float GetBallRadius() {
        return (float) _visibleMolecule.ballRadius / 1.0f;
    }

    @Override
    public float GetDefaultInset() {
        // Fixed inset that is not read from the molecule; GetARingInset returns the same value.
        return 0.1f;
    }

    @Override
    public float GetARingInset() {
        return GetDefaultInset();
    }

    @Override
    public float GetARingR1() {
        // The first aromatic-ring radius follows the bond radius, so the two change together.
        return GetBondRadius();
    }

    @Override
    public float GetARingDefaultR2() {
        return 1.0f;
    }

    /**
     * May be null; the bond getColor checks for null before using it for color type 12.
     */
    public Palette GetFactorPalette() {
        return _visibleMolecule.bfactorPalette;
    }

    @Override
    public boolean GetDrawHydrogens() {
        return _visibleMolecule.drawHydrogens;
    }

    @Override
    public boolean GetDrawLonePairs() {
        return _visibleMolecule.drawLonePairs;
    }

    @Override
    public boolean GetScaledBalls() { return _visibleMolecule.scaledBalls; }

    /**
     * Atom property source used by drawBondOnePiece to compare the B-factors of the two bond ends.
     */
    private MoleculeIterators.AtomPropertyInterface GetAtomPropertyInterface() {
        return _visibleMolecule.props;
    }

    @Override
    public byte[] getConstantColor() {
        return getConstantColor(GetMoleculeInterface());
    }

    @Override
    public byte[] getConstantColor(MoleculeIterators.MoleculeInterface mi) {
        // Type 2 takes the visualizer's color at half intensity, e.g. (200, 100, 50) gives (100,
        // 50, 25). Halving keeps each component at 127 or less, so the signed byte stays
        // non-negative. mi must then be a MoleculeVisualizer, or the cast throws
        // ClassCastException.
        if (GetColorType() == 2) {
            Color c = ((MacroMoleculeComponent.MoleculeVisualizer)mi).getColor();
            return new byte[]{(byte)(c.getRed()/2), (byte)(c.getGreen()/2), (byte)(c.getBlue()/2)};
        }
        // Any other color type gets silver.
        return Colors.silver;
    }

    @Override
    public byte[] getColor(MoleculeIterators.BondIteratorInterface bii, int i) {
        return getColor(GetMoleculeInterface(), bii, i);
    }

    /**
     * Bond-end color without fading, where i selects the end. Type 11 has no branch here, so it
     * falls through to the constant color.
     */
    @Override
    public byte[] getColor(MoleculeIterators.MoleculeInterface mi, MoleculeIterators.BondIteratorInterface bii, int i) {
        if (GetColorType() == 1)
            return Colors.getCPKByteColor(bii.getAtomType(i));

        // Types 3 and 5 need polymer bond data; other bond iterators fall back to the visualizer
        // color halved, as in getConstantColor.
        if (GetColorType() == 3) {
            if (bii instanceof MacroMolecule.Polymer.BondIterator) {
                return Colors.getResidueByteColor(((MacroMolecule.Polymer.BondIterator)bii).getResidueType(i));
            } else {
                Color colors = ((MacroMoleculeComponent.MoleculeVisualizer)mi).getColor();
                return new byte[]{(byte)(colors.getRed()/2), (byte)(colors.getGreen()/2), (byte)(colors.getBlue()/2)};
            }
        }

        if (GetColorType() == 4) {
            return Colors.getChainColor(((PolymerVisualizer)mi).getChainNumber());
        }

        if (GetColorType() == 5) {
            if (bii instanceof MacroMolecule.Polymer.BondIterator) {
                return Colors.getSecondaryTypeColor(((MacroMolecule.Polymer.BondIterator)bii).getSecondaryStructureType(i));
            } else {
                Color colors = ((MacroMoleculeComponent.MoleculeVisualizer)mi).getColor();
                return new byte[]{(byte)(colors.getRed()/2), (byte)(colors.getGreen()/2), (byte)(colors.getBlue()/2)};
            }
        }

        // The B-factor of end i's atom is mapped through the palette; with a null palette this
        // branch is skipped and the constant color is used.
        if (GetColorType() == 12 && GetFactorPalette() != null) {
            float f = ((PolymerVisualizer) mi).getAtomProperty().getBFactor(bii.getAtomIndex(i));
            return GetFactorPalette().getByteColor(f);
        }

        // Any type not handled above, including 2, ends here.
        return getConstantColor(mi);
    }

    /**
     * Returns whether both ends would get the same color under the current type, comparing end 1
     * with end 2 by atom type, residue type or B-factor. Every other type returns true.
     */
    @Override
    public boolean drawBondOnePiece(MoleculeIterators.BondIteratorInterface bii) {
        switch (GetColorType()) {
            case 1:
                return bii.getAtomType(1) == bii.getAtomType(2);
            case 3:
                return bii.getResidueType(1) == bii.getResidueType(2);
            case 12:
                // Exact float equality, so B-factors that differ even slightly make this false.
                return (GetAtomPropertyInterface().getBFactor(bii.getAtomIndex(1)) ==
                        GetAtomPropertyInterface().getBFactor(bii.getAtomIndex(2)));
        }
        return true;
    }

    /**
     * Atom color with fading applied. Unlike the bond overload, the type 3 fallback uses the full
     * visualizer color rather than half, and unmatched cases give gray rather than the constant
     * color.
     */
    @Override
    public byte[] getColor(MoleculeIterators.AtomIteratorInterface aii, MoleculeIterators.MoleculeInterface mi) {
        // Faded atoms are gray whatever the color type, so this check has to come first.
        if (_visibleMolecule.isAtomFaded(aii.current())) {
            return Colors.gray;
        }
        if (GetColorType() == 1) {
            return Colors.getCPKByteColor(aii.getAtomType());
        }
        if (GetColorType() == 3) {
            if (aii instanceof MacroMolecule.Polymer.AtomIterator) {
                return Colors.getResidueByteColor(((MacroMolecule.Polymer.AtomIterator) aii).getResidueType());
            } else {
                Color colors = ((MacroMoleculeComponent.MoleculeVisualizer)mi).getColor();
                return new byte[]{(byte)colors.getRed(), (byte)colors.getGreen(), (byte)colors.getBlue()};
            }
        }

        if (GetColorType() == 4) {
            return Colors.getChainColor(((PolymerVisualizer)mi).getChainNumber());
        }

        if (GetColorType() == 5) {
            return Colors.getSecondaryTypeColor(aii.getSecondaryStructureType());
        }

        // Type 11 scans the C-alpha atoms from the start and counts residues until one shares the
        // current atom's residue. With startIndex 5 and a match at the third C-alpha (i = 2), the
        // palette color at 7 is returned. No match, a null palette or a non-protein iterator falls
        // through to gray.
        if (GetColorType() == 11) {
            if (aii instanceof MacroMolecule.Protein.AtomIterator) {
                if (_visibleMolecule.rainbowPalette != null) {
                    MacroMolecule.Protein.AtomIterator cIt = ((MacroMolecule.Protein) ((PolymerVisualizer) mi).getPolymer()).getCAlphaAtomIterator();
                    // Reset so the count starts at the first residue; the search is linear on each
                    // call.
                    cIt.reset();
                    for (int i = 0; cIt.hasNext(); ++i) {
                        if (cIt.sameResidue(cIt.current(), aii.current())) {
                            return _visibleMolecule.rainbowPalette.getByteColor(_visibleMolecule.startIndex + i);
                        }
                        cIt.next();
                    }
                }
            }
        } else if (GetColorType() == 12) {
            if (_visibleMolecule.bfactorPalette != null) {
                float f = ((PolymerVisualizer) mi).getAtomProperty().getBFactor(aii.current());
                return _visibleMolecule.bfactorPalette.getByteColor(f);
            }
        }
        return Colors.gray;
    }

    @Override
    public byte[] setGetColor(MoleculeIterators.BondIteratorInterface bii, int i, MoleculeIterators.MoleculeInterface mi) {
        // Same rules as the atom overload, applied to end i of the bond.
        if (_visibleMolecule.isAtomFaded(bii.getAtomIndex(i))) {
            return Colors.gray;
        }
        if (GetColorType() == 1) {
            return Colors.getCPKByteColor(bii.getAtomType(i));
        }
        if (GetColorType() == 3) {
            if (bii instanceof MacroMolecule.Polymer.BondIterator) {
                return Colors.getResidueByteColor(((MacroMolecule.Polymer.BondIterator) bii).getResidueType(i));
            } else {
                Color colors = ((MacroMoleculeComponent.MoleculeVisualizer)mi).getColor();
                return new byte[]{(byte)colors.getRed(), (byte)colors.getGreen(), (byte)colors.getBlue()};
            }
        }

        if (GetColorType() == 4) {
            return Colors.getChainColor(((PolymerVisualizer)mi).getChainNumber());
        }

        if (GetColorType() == 5) {
            return Colors.getSecondaryTypeColor(bii.getSecondaryStructureType(i));
        }

        if (GetColorType() == 11) {
            if (bii instanceof MacroMolecule.Protein.BondIterator) {
                if (_visibleMolecule.rainbowPalette != null) {
                    MacroMolecule.Protein.AtomIterator cIt = ((MacroMolecule.Protein) ((PolymerVisualizer) mi).getPolymer()).getCAlphaAtomIterator();
                    cIt.reset();
                    for (int c = 0; cIt.hasNext(); ++c) {
                        // The residue lookup uses end 1's atom index whatever i is, so both ends
                        // get the same rainbow color.
                        if (cIt.sameResidue(cIt.current(), bii.getAtomIndex(1))) {
                            return _visibleMolecule.rainbowPalette.getByteColor(_visibleMolecule.startIndex + c);
                        }
                        cIt.next();
                    }
                }
            }
        } else if (GetColorType() == 12) {
            if (_visibleMolecule.bfactorPalette != null) {
                float f = ((PolymerVisualizer) mi).getAtomProperty().getBFactor(bii.getAtomIndex(i));
                return _visibleMolecule.bfactorPalette.getByteColor(f);
            }
        }
        return Colors.gray;
    }
}
