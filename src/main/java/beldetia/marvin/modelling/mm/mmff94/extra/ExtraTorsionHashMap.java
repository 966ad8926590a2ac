/*
 * Builds torsion parameters by heuristic rules for four atoms a-b-c-d when no table entry is used.
 * getParams maps the atom indices to atom types and starts a TorsionParameters with V1, V2 and V3
 * at zero. It then walks a chain of general rules keyed on properties of the two central types b
 * and c: linearity, aromaticity, pi lone pairs, multiple-bond class, coordination and valence. It
 * returns at the first rule that matches, having set at most one of V2 or V3. Per-element
 * empirical values of the two central atoms set the size of the term. xmlImport reads nothing, so
 * no parameters come from a file.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.TorsionParameters;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;
import beldetia.struc.MolAtom;

/**
 * Heuristic torsion type assignment algorithm
 */
public class ExtraTorsionHashMap extends FFProviderHM {
    /**
     * Property table for atom types; every rule queries it with the types of the two central
     * atoms.
     */
    private AtomTypeProperties p;

    /**
     * Constructor
     * @param ffpt A Molecule wrapper that provides mechanical atom type assignment support
     */
    public ExtraTorsionHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
        this.p = ffpt.getAtomTypeProp();
    }

    @Override
    public void xmlImport(XMLParser xmlp) {
    }

    @Override
    public FFComponentProvider getParams(int[] a) {
        // a holds four atom indices; the parameters are keyed by their atom types, not by the
        // indices.
        int a0 = ffpt.getAtomType(a[0]);
        int a1 = ffpt.getAtomType(a[1]);
        int a2 = ffpt.getAtomType(a[2]);
        int a3 = ffpt.getAtomType(a[3]);

        // Element numbers of the central atoms select the empirical values and the row, carbon,
        // oxygen and sulfur special cases below.
        int atomnoB = ffpt.getInputMolecule().getAtom(a[1]).getAtno();
        int atomnoC = ffpt.getInputMolecule().getAtom(a[2]).getAtno();

        // Entry 0 of each empirical pair scales the two-fold V2 terms; entry 1 feeds the
        // three-fold V3 term.
        double Upsilon0 = AtomTypeProperties.getEmpTorsPar(atomnoB)[0];
        double Upsilon1 = AtomTypeProperties.getEmpTorsPar(atomnoC)[0];

        double empUpsilonSinProd = AtomTypeProperties.getEmpTorsPar(atomnoB)[1]
                * AtomTypeProperties.getEmpTorsPar(atomnoC)[1];

        // Only the aromatic branch changes these defaults, and it returns, so every later branch
        // uses a scale of 6.
        double twoFoldFactor = 0.3;
        double twoFoldScale = 6d;


        // Every branch that returns without setting a term leaves all three barriers at zero.
        TorsionParameters tp = new TorsionParameters(ffpt);
        tp.setI(a0);
        tp.setJ(a1);
        tp.setK(a2);
        tp.setL(a3);
        tp.setSource("extra torsion");
        tp.setV1(0.);
        tp.setV2(0.);
        tp.setV3(0.);

        // General rule 1

        if (p.getLin(a1) == 1 || p.getLin(a2) == 1) {
            // set V2, V3 = 0
            return tp;
        } else

        // General rule 2

            if (p.getArom(a1) == 1 && p.getArom(a2) == 1) {
                // Two aromatic centres with no pi lone pair get the larger factor of 0.5.
                if (p.getPilp(a1) == 0 && p.getPilp(a2) == 0) {
                    twoFoldFactor = 0.5;
                }

                // Valence 3 next to valence 4, in either order, halves the scale; for example a
                // factor of 0.5, a scale of 3 and Upsilon0 = Upsilon1 = 2 give V2 = 3 * 0.5 * 2 =
                // 3.
                if ((p.getVal(a1) == 3 && p.getVal(a2) == 4)
                        || (p.getVal(a1) == 4 && p.getVal(a2) == 3)) {
                    twoFoldScale = 3d;
                }

                tp.setV2(twoFoldScale * twoFoldFactor * Math.sqrt(Upsilon0 * Upsilon1));
                return tp;
            } else

        // General rules 3 and 5

            if (p.getMltb(a1) != 2 && p.getMltb(a2) != 2) {

                // The six cases below return all zeros: a four-coordinate centre next to a
                // three-coordinate partner with valence 4 or 34 or a nonzero mltb, or next to a
                // two-coordinate partner with valence 3 or a nonzero mltb. They are checked with b
                // as the four-coordinate atom, then mirrored with c.
                if (p.getCrd(a1) == 4 && p.getCrd(a2) == 3 && (p.getVal(a2) == 4
                        || p.getVal(a2) == 34)) {
                    return tp;
                } else if (p.getCrd(a1) == 4 && p.getCrd(a2) == 3 && p.getMltb(a2) != 0) {
                    return tp;
                } else if (p.getCrd(a1) == 4 && p.getCrd(a2) == 2 && (p.getVal(a2) == 3
                        || p.getMltb(a2) != 0)) {
                    return tp;
                } else if (p.getCrd(a2) == 4 && p.getCrd(a1) == 3 && (p.getVal(a1) == 4
                        || p.getVal(a1) == 34)) {
                    return tp;
                } else if (p.getCrd(a2) == 4 && p.getCrd(a1) == 3 && p.getMltb(a1) != 0) {
                    return tp;
                } else if (p.getCrd(a2) == 4 && p.getCrd(a1) == 2 && (p.getVal(a1) == 3
                        || p.getMltb(a1) != 0)) {
                    return tp;
                } else if (p.getCrd(a1) != 4 && p.getCrd(a2) != 4) {

                    // The bond table gives the index of the b-c bond; its type must be 1 (single)
                    // for the sp2 branch.
                    BondTable bt = ffpt.getInputMolecule().getBondTable();

                    if (ffpt.getInputMolecule().getBond(bt.getBondIndex(a[1], a[2])).getType() == 1
                            && ((p.getMltb(a1) != 0
                                && p.getMltb(a2) != 0)
                            || (p.getMltb(a1) != 0
                                && p.getPilp(a2) != 0)
                            || (p.getPilp(a1) != 0
                                && p.getMltb(a2) != 0))) {
                        // single bond between sp2 centres: (not aromatic)

                        if (p.getPilp(a1) == 1 && p.getPilp(a2) == 1) {
                            // set all to zero
                            return tp;
                        } else if (p.getPilp(a1) != 0
                                && p.getMltb(a2) != 0) {
                            // Lone-pair atom on b next to a multiple-bonded c: V2 = 6 * zeta *
                            // sqrt(U0*U1), with zeta chosen by b's mltb and by the rows of both
                            // elements.
                            double periodicityFactor = twoFoldScale;
                            // Example: mltb(b) = 1 gives zeta 0.5, and with Upsilon0 * Upsilon1 =
                            // 4 this yields V2 = 6 * 0.5 * 2 = 6.
                            double zetaFactor;
                            if (p.getMltb(a1) == 1) {
                                zetaFactor = 0.5;
                            } else if (MolAtom.getRow(atomnoB) == 2 && MolAtom.getRow(atomnoC) == 2) {
                                zetaFactor = 0.3;
                            } else {
                                zetaFactor = 0.15;
                            }
                            tp.setV2(periodicityFactor * zetaFactor * Math.sqrt(Upsilon0 * Upsilon1));
                            return tp;
                        } else if (p.getPilp(a2) != 0
                                && p.getMltb(a1) != 0) {
                            // Mirror case with the lone-pair atom on c; it also scales by
                            // twoFoldScale, 6 here.
                            double periodicityFactor = twoFoldScale;
                            double zetaFactor;
                            if (p.getMltb(a2) == 1) {
                                zetaFactor = 0.5;
                            } else if (MolAtom.getRow(atomnoB) == 2 && MolAtom.getRow(atomnoC) == 2) {
                                zetaFactor = 0.3;
                            } else {
                                zetaFactor = 0.15;
                            }
                            tp.setV2(periodicityFactor * zetaFactor * Math.sqrt(Upsilon0 * Upsilon1));
                            return tp;
                        } else {
                            // Zeta is 0.15 unless one centre has mltb 1 and the pair is not
                            // carbon-carbon, in which case it is 0.4.
                            double periodicty = twoFoldScale;
                            double zetaFactor;
                            if ((p.getMltb(a1) != 1 && p.getMltb(a2) != 1) || (atomnoB == 6 && atomnoC == 6)) {
                                zetaFactor = 0.15;
                            } else {
                                zetaFactor = 0.4;
                            }
                            tp.setV2(periodicty * zetaFactor * Math.sqrt(Upsilon0 * Upsilon1));
                            return tp;
                        }
                    } else {
                        // Oxygen and sulfur centres use fixed factors, 2 for O and 8 for S: O-O
                        // gives V2 = -2, O-S gives -sqrt(16) = -4, S-S gives -8.
                        if ((atomnoB == 8 || atomnoB == 16) && (atomnoC == 8 || atomnoC == 16)) {
                            // use special 2-fold parameters

                            double f_a1 = 2.0;
                            double f_a2 = 2.0;

                            if (atomnoB == 16) {
                                f_a1 = 8.0;
                            }

                            if (atomnoC == 16) {
                                f_a2 = 8.0;
                            }

                            tp.setV2(-Math.sqrt(f_a1*f_a2));
                            return tp;
                        } else {
                            // use MMFF94 term
                            tp.setV3(Math.sqrt(empUpsilonSinProd) / ((p.getCrd(a1) - 1d) * (p.getCrd(a2) - 1d)));
                            return tp;
                        }
                    }
                } else {
                    // use MMFF94 term
                    tp.setV3(Math.sqrt(empUpsilonSinProd) / ((p.getCrd(a1) - 1d) * (p.getCrd(a2) - 1d)));
                    return tp;
                }
            }

        // General rule 4: mltb = 2

        else {
            // Reached only when at least one centre has mltb 2; when both do, V2 = 6 * 1.0 *
            // sqrt(Upsilon0 * Upsilon1), e.g. 18 for Upsilon0 = Upsilon1 = 3, and otherwise the
            // factor is 0.4.
            double twoFoldFact = 0.4;
            if (p.getMltb(a1) == 2 && p.getMltb(a2) == 2) {
                twoFoldFact = 1.0;
            }
            tp.setV2(twoFoldScale * twoFoldFact * Math.sqrt(Upsilon0 * Upsilon1));
            return tp;
        }
    }
}
