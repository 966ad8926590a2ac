/*
 * Converts a Molecule into an InChI string through the JNI InChI wrapper. parseOption collects the
 * user's InChI switches into optC, and convert prefixes them with FSEP and passes them to the
 * library. convert builds a JniInchiStructure whose atoms follow the molecule's atom order, so
 * molecule indices address structure atoms throughout. It then adds bonds, tetrahedral stereo from
 * local parities and double-bond stereo. The output is the InChI line, optionally followed by an
 * AuxInfo line and an InChIKey line.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.List;
import java.util.Vector;

import net.sf.jniinchi.INCHI_BOND_TYPE;
import net.sf.jniinchi.INCHI_PARITY;
import net.sf.jniinchi.INCHI_RADICAL;
import net.sf.jniinchi.JniInchiAtom;
import net.sf.jniinchi.JniInchiBond;
import net.sf.jniinchi.JniInchiInput;
import net.sf.jniinchi.JniInchiOutput;
import net.sf.jniinchi.JniInchiStereo0D;
import net.sf.jniinchi.JniInchiStructure;
import net.sf.jniinchi.JniInchiWrapper;

/**
 * Class for exporting molecule to InChi.
 */
public class InchiExport extends MolExportModule {

    /**
     * Options.
     */
    protected Vector optC = new Vector();

    /**
     * File separator symbol for INCHI specific arguments: Windows - "/",
     * UNIX - "-".
     */
    private static final String FSEP = (System.getProperty("file.separator").startsWith("\\")) ? "/" : "-";

    @Override
    public boolean isCleanable() {
        return false;
    }

    @Override
    protected void getOptionDescriptors(String title, String description, List result) {
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {

        String result = "";

        try {
            Molecule m = preconvert(mol);
            m.dearomatize();
            // The return value is ignored, so a failed library load is not reported at this point.
            Inchi.init();
            // Slot 0 always holds WarnOnEmptyStructure and the user options follow it; for example
            // on Unix, where FSEP is "-", option "FixedH" becomes "-FixedH".
            String[] p = new String[optC.size() + 1];
            boolean auxInfo = true;
            boolean key = false;
            p[0] = FSEP + "WarnOnEmptyStructure";
            for (int i = 0; i < optC.size(); i++) {
                p[i + 1] = FSEP + (String) optC.elementAt(i);
                // "auxnone" is still passed to the library, and it also suppresses the AuxInfo
                // line in this method's own output.
                if (p[i + 1].equalsIgnoreCase(FSEP + "auxnone")) {
                    auxInfo = false;
                }
                // "key" is blanked so it is not sent as a switch; instead it triggers a separate
                // InChIKey call after the InChI is produced.
                if (p[i + 1].equalsIgnoreCase(FSEP + "key")) {
                    key = true;
                    p[i + 1] = "";
                }
            }
            // Atoms are added in molecule order, so is.getAtom(i) matches m.getAtom(i). The bond
            // and stereo code below depends on this.
            JniInchiStructure is = new JniInchiStructure();
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                JniInchiAtom ia = new JniInchiAtom(a.getX(), a.getY(), a.getZ(), a.getSymbol());
                ia.setCharge(a.getCharge());
                ia.setImplicitH(a.getImplicitHcount());
                // The shift is taken relative to the rounded average mass; for example carbon-13
                // gives 13 - round(12.011) = 1. A mass number of 0 or less adds no shift.
                if (a.getMassno() > 0) {
                    ia.setIsotopicMassShift(a.getMassno() - (int) Math.round(PeriodicSystem.getMass(a.getAtno())));
                }
                switch (a.getRadical()) {
                case 2:
                case 6:
                    ia.setRadical(INCHI_RADICAL.SINGLET);
                    break;
                case 10:
                    ia.setRadical(INCHI_RADICAL.TRIPLET);
                    break;
                case 1:
                case 3:
                case 7:
                case 11:
                    ia.setRadical(INCHI_RADICAL.DOUBLET);
                    break;
                // Radical codes not listed above leave the atom without a radical.
                default:
                    break;
                }
                is.addAtom(ia);
            }
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                // Types not listed keep NONE. Types 0, 5 and 6 abort the whole conversion.
                INCHI_BOND_TYPE bt = INCHI_BOND_TYPE.NONE;
                switch (b.getType()) {
                case 1:
                case 9:
                    bt = INCHI_BOND_TYPE.SINGLE;
                    break;
                case 2:
                    bt = INCHI_BOND_TYPE.DOUBLE;
                    break;
                case 3:
                    bt = INCHI_BOND_TYPE.TRIPLE;
                    break;
                case 4:
                case 8:
                    bt = INCHI_BOND_TYPE.ALTERN;
                    break;
                case 0:
                case 5:
                case 6:
                    throw new MolExportException("Can not convert query bonds to inchi.");
                default:
                    break;
                }
                is.addBond(new JniInchiBond(is.getAtom(m.indexOf(b.getAtom1())), is.getAtom(m.indexOf(b.getAtom2())),
                        bt));
            }
            for (int atomIdx = 0; atomIdx < m.getAtomCount(); atomIdx++) {
                MolAtom a = m.getAtom(atomIdx);
                // For a stereocentre with three ligands, the three compare-swaps sort the ligand
                // indices in ascending order. The centre atom is passed again as the first
                // neighbour, in place of the missing fourth ligand.
                if (a.getBondCount() == 3 && m.getLocalParity(atomIdx) != 0) {
                    int indLigand0 = m.indexOf(a.getLigand(0));
                    int indLigand1 = m.indexOf(a.getLigand(1));
                    int indLigand2 = m.indexOf(a.getLigand(2));
                    int tmp;
                    if (indLigand0 > indLigand1) {
                        tmp = indLigand0;
                        indLigand0 = indLigand1;
                        indLigand1 = tmp;
                    }
                    if (indLigand1 > indLigand2) {
                        tmp = indLigand1;
                        indLigand1 = indLigand2;
                        indLigand2 = tmp;
                    }
                    if (indLigand0 > indLigand1) {
                        tmp = indLigand0;
                        indLigand0 = indLigand1;
                        indLigand1 = tmp;
                    }
                    // Local parity 2 maps to EVEN and 1 to ODD. Any other nonzero parity stays
                    // UNDEFINED.
                    INCHI_PARITY parity = INCHI_PARITY.UNDEFINED;
                    if (m.getLocalParity(atomIdx) == 2) {
                        parity = INCHI_PARITY.EVEN;
                    } else if (m.getLocalParity(atomIdx) == 1) {
                        parity = INCHI_PARITY.ODD;
                    }
                    JniInchiStereo0D s0d;
                    s0d = JniInchiStereo0D.createNewTetrahedralStereo0D(is.getAtom(atomIdx), is.getAtom(atomIdx), is
                            .getAtom(indLigand0), is.getAtom(indLigand1), is.getAtom(indLigand2), parity);
                    is.addStereo0D(s0d);
                } else {
                    // The first hydrogen found among the four ligands is marked Integer.MAX_VALUE,
                    // so the six compare-swaps, a complete bubble sort, push it to the last slot.
                    // For example, ligands 7, H(2), 5, 9 sort to 5, 7, 9, MAX, and the hydrogen is
                    // restored as indLigand3. It is then passed first, giving 2, 5, 7, 9. Any
                    // further hydrogens are sorted like other ligands.
                    if (a.getBondCount() == 4 && m.getLocalParity(atomIdx) != 0) {
                        int indLigand0 = m.indexOf(a.getLigand(0));
                        int indLigand1 = m.indexOf(a.getLigand(1));
                        int indLigand2 = m.indexOf(a.getLigand(2));
                        int indLigand3 = m.indexOf(a.getLigand(3));
                        int hIndex = -1;
                        int tmp;
                        if (m.getAtom(indLigand0).getAtno() == 1) {
                            hIndex = indLigand0;
                            indLigand0 = Integer.MAX_VALUE;
                        } else if (m.getAtom(indLigand1).getAtno() == 1) {
                            hIndex = indLigand1;
                            indLigand1 = Integer.MAX_VALUE;
                        } else if (m.getAtom(indLigand2).getAtno() == 1) {
                            hIndex = indLigand2;
                            indLigand2 = Integer.MAX_VALUE;
                        } else if (m.getAtom(indLigand3).getAtno() == 1) {
                            hIndex = indLigand3;
                            indLigand3 = Integer.MAX_VALUE;
                        }
                        if (indLigand0 > indLigand1) {
                            tmp = indLigand0;
                            indLigand0 = indLigand1;
                            indLigand1 = tmp;
                        }
                        if (indLigand1 > indLigand2) {
                            tmp = indLigand1;
                            indLigand1 = indLigand2;
                            indLigand2 = tmp;
                        }
                        if (indLigand2 > indLigand3) {
                            tmp = indLigand2;
                            indLigand2 = indLigand3;
                            indLigand3 = tmp;
                        }
                        if (indLigand0 > indLigand1) {
                            tmp = indLigand0;
                            indLigand0 = indLigand1;
                            indLigand1 = tmp;
                        }
                        if (indLigand1 > indLigand2) {
                            tmp = indLigand1;
                            indLigand1 = indLigand2;
                            indLigand2 = tmp;
                        }
                        if (indLigand0 > indLigand1) {
                            tmp = indLigand0;
                            indLigand0 = indLigand1;
                            indLigand1 = tmp;
                        }
                        if (hIndex > -1) {
                            if (indLigand3 == Integer.MAX_VALUE) {
                                indLigand3 = hIndex;
                            } else {
                                throw new RuntimeException("Bad indexes or sorting.");
                            }
                        }
                        INCHI_PARITY parity = INCHI_PARITY.UNDEFINED;
                        if (m.getLocalParity(atomIdx) == 2) {
                            parity = INCHI_PARITY.EVEN;
                        } else if (m.getLocalParity(atomIdx) == 1) {
                            parity = INCHI_PARITY.ODD;
                        }
                        JniInchiStereo0D s0d;
                        s0d = JniInchiStereo0D.createNewTetrahedralStereo0D(is.getAtom(atomIdx), is
                                .getAtom(indLigand3), is.getAtom(indLigand0), is.getAtom(indLigand1), is
                                .getAtom(indLigand2), parity);
                        is.addStereo0D(s0d);
                    }
                }
            }
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond mb = m.getBond(i);
                JniInchiStereo0D s0d;
                if (mb.getType() == MolBond.DOUBLE) {
                    int stereobit = 0;
                    // A molecule with dimension 0 has no coordinates, so its stereo comes from the
                    // bond flags masked with 0xc0. Otherwise it is computed by calcStereo2.
                    if (m.getDim() == 0) {
                        // double bond stereo bits
                        stereobit = mb.getFlags() & 0xc0;
                    } else {
                        stereobit = mb.calcStereo2();
                    }
                    if (stereobit != 0) {
                        // CIS maps to ODD and TRANS to EVEN; any other nonzero value is reported
                        // as UNKNOWN. The reference atoms CTAtom1 and CTAtom4 surround the two
                        // bond atoms in the call.
                        INCHI_PARITY parity = INCHI_PARITY.UNKNOWN;
                        if (stereobit == MolBond.CIS) {
                            parity = INCHI_PARITY.ODD;
                        } else if (stereobit == MolBond.TRANS) {
                            parity = INCHI_PARITY.EVEN;
                        }
                        s0d = JniInchiStereo0D.createNewDoublebondStereo0D(is.getAtom(m.indexOf(mb.getCTAtom1())), is
                                .getAtom(m.indexOf(mb.getAtom1())), is.getAtom(m.indexOf(mb.getAtom2())), is
                                .getAtom(m.indexOf(mb.getCTAtom4())), parity);
                        is.addStereo0D(s0d);
                    }
                }
            }
            // The parts are joined with single spaces, for example "-WarnOnEmptyStructure
            // -FixedH".
            String opts = p[0];
            for (int i = 1; i < p.length; i++) {
                opts += " " + p[i];
            }
            JniInchiOutput io = JniInchiWrapper.getInchi(new JniInchiInput(is, opts));
            // OKAY and WARNING both continue, with the warning printed to stderr. EOF and every
            // other status abort.
            switch (io.getReturnStatus()) {
            case OKAY:
                break;
            case WARNING:
                System.err.println(io.getMessage());
                break;
            case EOF:
                throw new MolExportException("No structure found.");
            default:
                throw new MolExportException(io.getMessage());
            }
            result = io.getInchi() + "\n";
            // Each part ends with a newline. The AuxInfo line is added only when it was not
            // suppressed and is non-empty.
            if (auxInfo && io.getAuxInfo() != null && io.getAuxInfo().length() > 0) {
                result += io.getAuxInfo() + "\n";
            }
            if (key) {
                // The key is computed by a second wrapper call from the finished InChI string.
                String inchiKey = JniInchiWrapper.getInchiKey(io.getInchi()).getKey();
                if (inchiKey != null && inchiKey.length() > 0) {
                    result += "InChIKey=" + inchiKey + "\n";
                }
            }
        } catch (Exception e) {
            // Every exception, including the MolExportExceptions thrown above, is rewrapped here,
            // and only its message is carried over.
            throw new MolExportException(e.getMessage());
        }
        return result;
    }

    /**
     * Reads in the available options.
     * 
     * @param arg
     *            String whose substring starting at 'idx' contains the
     *            descriptions of the options as they appear in the converter's
     *            name.
     * @param idx
     *            Index of 'arg' at which reading should start.
     * @return Index to 'arg' at which description of current option ends.
     */
    @Override
    protected int parseOption(String arg, int idx) {
        // Base-class options take priority: if the superclass consumed any text, its end index is
        // returned unchanged.
        int ret = super.parseOption(arg, idx);
        if (ret != idx) {
            return ret;
        }
        int beg = idx;
        int end = idx;
        // A token runs up to the first space, comma, newline or tab.
        for (end = beg; end < arg.length(); end++) {
            char c = arg.charAt(end);
            if (' ' == c || ',' == c || '\n' == c || '\t' == c) {
                break;
            }
        }
        if (beg == end) {
            // An empty token, where idx sits on a separator, skips one character.
            return beg + 1;
        }
        String s;
        s = arg.substring(beg, end);
        // The listed names and any token starting with "SDF:" are consumed but never stored, so
        // they never reach the option string. WarnOnEmptyStructure is among them because convert
        // always adds it itself.
        if (!s.equals("D") && !s.equals("EQU") && !s.equals("Fnumber") && !s.equals("Wnumber") && !s.equals("NoLabels")
                && !s.equals("OutputSDF") && !s.equals("STDIO") && !s.equals("WarnOnEmptyStructure")
                && !s.startsWith("SDF:") && !s.equals("CML")) {
            optC.add(s);
        }
        // Returns the separator's index; for example "FixedH,key" read from 0 returns 6.
        return end;
    }
}
