/*
 * Reads InChI records one at a time from a line stream and builds a Molecule from each through the
 * JNI InChI wrapper. readMol calls readInput to get the InChI line and any AuxInfo line after it.
 * It rebuilds the structure either from the InChI or, when AuxInfo is present, from the AuxInfo.
 * It then copies atoms, bonds, implicit hydrogen isotopes and 0D stereo into the molecule. The
 * istream and options fields must be set through initMolImport and setOptions before readMol runs,
 * and auxInfo carries state from readInput to readMol.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import net.sf.jniinchi.INCHI_BOND_TYPE;
import net.sf.jniinchi.INCHI_RADICAL;
import net.sf.jniinchi.INCHI_RET;
import net.sf.jniinchi.INCHI_STEREOTYPE;
import net.sf.jniinchi.JniInchiAtom;
import net.sf.jniinchi.JniInchiBond;
import net.sf.jniinchi.JniInchiException;
import net.sf.jniinchi.JniInchiInputData;
import net.sf.jniinchi.JniInchiInputInchi;
import net.sf.jniinchi.JniInchiOutputStructure;
import net.sf.jniinchi.JniInchiStereo0D;
import net.sf.jniinchi.JniInchiStructure;
import net.sf.jniinchi.JniInchiWrapper;

public class InchiImport extends MolImportModule {
    /**
     * Prefix for InChI library option switches: "/" when the platform file separator starts with a
     * backslash, "-" otherwise.
     */
    private static final String FSEP = System.getProperty("file.separator").startsWith("\\") ? "/" : "-";
    private MolInputStream istream;
    private String auxInfo = null;
    private Vector options;
	
    /**
     * readMol reads options.size(), so this must run before the first readMol; the vector it
     * leaves here holds no entries.
     */
    public void setOptions(String options) {
        this.options = new Vector();
        this.options.clear();
    }
    public void initMolImport(MolInputStream istream) {
            this.istream = istream;
    }
	
    /**
     * Reads one record: the InChI line plus any following lines up to the next "InChI=" line,
     * which is pushed back for the next call. A first line without the prefix is rejected, and at
     * end of input null is returned.
     */
    private String readInput() throws IOException {
        StringBuffer ret = new StringBuffer();
        String line = istream.readLine();
        if(line == null) {
            return null;
        }
        if(!line.startsWith("InChI=")) {
            throw new MolFormatException("InChI string not starting with \"InChI=\"");
        }
        ret.append(line);
        // Reset for each record so an AuxInfo line from the previous record is not reused; if a
        // record has several AuxInfo lines, the last one wins.
        auxInfo = null;
        int actline = 0;
        while((line = istream.readLine()) != null) {
            if(line.startsWith("InChI=")) {
                istream.putBackLine();
                break;
            } else if(line.startsWith("AuxInfo=")) {
                auxInfo = line;
                continue;
            }
            // Only lines that are neither InChI nor AuxInfo are counted; the eleventh such line in
            // one record aborts the read.
            if(++actline > 10) {
                throw new MolFormatException("Data stops to be in InChI format");
            }
        }
        return ret.toString();
    }
	
    public boolean readMol(Molecule mol) throws IOException {
		
            Inchi.init();
            String inchi = readInput();
            if(inchi == null) {
                return false;
            }
            // This check sees the AuxInfo of the record just read, because readInput runs before
            // it.
            if(auxInfo == null) {
                mol.setDim(0);
            }
            int mdim = 0;
            JniInchiAtom at;

            // With no extra options on a non-backslash platform, the option string becomes
            // "-OutputSDF -WarnOnEmptyStructure".
            String args[] = new String[2+options.size()];
            args[0] = FSEP+"OutputSDF";
            args[1] = FSEP+"WarnOnEmptyStructure";
            for(int i = 0; i < options.size(); ++i) {
                args[2+i] = FSEP+(String)options.elementAt(i);
            }
            try {
                // This local string hides the options field for the rest of the try block.
                String options = args[0];
                for(int i = 1; i < args.length; ++i) options += " "+args[i];
                INCHI_RET ret = INCHI_RET.OKAY;
                String message = "";
                JniInchiStructure inchiStructure;
                // Without AuxInfo the structure comes from the InChI text alone; with AuxInfo it
                // comes from the AuxInfo, which carries coordinates.
                if(auxInfo == null || auxInfo.length() < 1) {
                    JniInchiInputInchi in = new JniInchiInputInchi(inchi, options);
                    JniInchiOutputStructure out = JniInchiWrapper.getStructureFromInchi(in);
                    ret = out.getReturnStatus();
                    message = out.getMessage();
                    inchiStructure = out;
                } else {
                    JniInchiInputData out = JniInchiWrapper.getInputFromAuxInfo(auxInfo);
                    inchiStructure = out.getInput();
                    ret = out.getReturnValue();
                    message = out.getErrorMessage();
                }

                // A warning is only printed and reading goes on; EOF and any other non-OKAY status
                // stop the read with an exception.
                switch(ret) {
                case OKAY: break;
                case WARNING: System.err.println(message); break;
                case EOF: throw new MolExportException("No structure found.");
                default: throw new MolExportException(message);
                }
			
                List deuts = new LinkedList();
                List trits = new LinkedList();
                // Atoms are added in structure order, so atom i of the structure becomes atom i of
                // the molecule when the molecule starts empty; the bond and stereo lookups below
                // rely on this.
                for(int i = 0; i < inchiStructure.getNumAtoms(); ++i) {
                    at = inchiStructure.getAtom(i);
                    MolAtom a = new MolAtom(MolAtom.numOf(at.getElementType()), at.getX(), at.getY(), at.getZ());
                    // One non-zero coordinate on any atom is enough to keep the dimension; if
                    // every atom sits at the origin the molecule is set to dimension 0.
                    if(mdim == 0 && (at.getX() != 0.0 || at.getY() != 0.0 || at.getZ() != 0.0)) {
                        mdim = 1;
                    }
                    a.setCharge(at.getCharge());
                    // A negative implicit H count leaves the atom's own count untouched.
                    if(at.getImplicitH() > -1) {
                        a.setImplicitHcount(at.getImplicitH());
                    }
                    if(at.getIsotopicMass() != 0) {
                        // Example: carbon has a rounded average mass of 12, so an isotopic mass of
                        // 10001 gives mass number 12 + 10001 - 10000 = 13; values up to 500 are
                        // taken as the mass number itself.
                        if(at.getIsotopicMass() > 500) {
                            // mass given as an offset of 10000 from the rounded average mass
                            a.setMassno((int)Math.round(PeriodicSystem.getMass(a.getAtno()))+at.getIsotopicMass() - 10000);
                        } else {
                            a.setMassno(at.getIsotopicMass());
                        }
                    }
                    // Radical values other than these three leave the atom without a radical set.
                    if(at.getRadical() == INCHI_RADICAL.SINGLET) {
                        a.setRadical(2);
			
                    } else if(at.getRadical() == INCHI_RADICAL.DOUBLET) {
                        a.setRadical(MolAtom.RAD1);
                    } else if(at.getRadical() == INCHI_RADICAL.TRIPLET) {
                        a.setRadical(10);
                    }

                    mol.add(a);
                    // The atom is queued once per implicit deuterium or tritium so each becomes
                    // its own explicit hydrogen later.
                    for(int j = 0; j < at.getImplicitDeuterium(); ++j)
                        deuts.add(a);
                    for(int j = 0; j < at.getImplicitTritium(); ++j)
                        trits.add(a);
                }
                if(mdim == 0) {
                    mol.setDim(0);
                }
                for(int i = 0; i < inchiStructure.getNumBonds(); ++i) {
                    JniInchiBond b = inchiStructure.getBond(i);
                    // Both end atoms are found by identity in the structure and then by the same
                    // index in the molecule.
                    MolBond bond = new MolBond(mol.getAtom(atomIndex(inchiStructure, b.getOriginAtom())), mol.getAtom(atomIndex(inchiStructure, b.getTargetAtom())));
                    // Bond types other than these four get no setType call.
                    if(b.getBondType() == INCHI_BOND_TYPE.SINGLE) {
                        bond.setType(MolBond.SINGLE);
                    } else if(b.getBondType() == INCHI_BOND_TYPE.DOUBLE) {
                        bond.setType(MolBond.DOUBLE);
                    } else if(b.getBondType() == INCHI_BOND_TYPE.TRIPLE) {
                        bond.setType(MolBond.TRIPLE);
                    } else if(b.getBondType() == INCHI_BOND_TYPE.ALTERN) {
                        bond.setType(MolBond.AROMATIC);
                    }
                    mol.add(bond);
                }
                // Isotopic hydrogens are appended only after all bonds are built, so they take
                // indices past the structure atoms and the index mapping stays valid for the
                // stereo pass.
                for(Iterator it = deuts.iterator(); it.hasNext(); ) {
                    MolAtom a = (MolAtom)it.next();
                    MolAtom d = new MolAtom(1);
                    d.setMassno(2);
                    mol.add(d);
                    mol.add(new MolBond(a,d));
                }
                for(Iterator it = trits.iterator(); it.hasNext(); ) {
                    MolAtom a = (MolAtom)it.next();
                    MolAtom t = new MolAtom(1);
                    t.setMassno(3);
                    mol.add(t);
                    mol.add(new MolBond(a,t));
                }
                mol.valenceCheck();
			
                // Stereo is read after the valence check, so the hydrogen tests below see the
                // finished atoms.
                for(int i = 0; i < inchiStructure.getNumStereo0D(); ++i) {
                    JniInchiStereo0D st = inchiStructure.getStereo0D(i);
				
                    // Tetrahedral parity maps EVEN to 2, ODD to 1, and UNDEFINED or UNKNOWN to 3;
                    // p then tracks whether the neighbour list needs an odd number of swaps to
                    // reach ascending order, and a true p exchanges 1 and 2.
                    if(st.getStereoType() == INCHI_STEREOTYPE.TETRAHEDRAL) {
                        int par = 0;
                        switch(st.getParity()) {
                        case EVEN: par = 2; break;
                        case ODD: par = 1; break;
                        case UNDEFINED:
                        case UNKNOWN: par = 3;
                            break;
                        }
					
                        boolean p = false;
                        int n1 = atomIndex(inchiStructure, st.getNeighbors()[0]);
                        int n2 = atomIndex(inchiStructure, st.getNeighbors()[1]);
                        int n3 = atomIndex(inchiStructure, st.getNeighbors()[2]);
                        int n4 = atomIndex(inchiStructure, st.getNeighbors()[3]);
                        int c = atomIndex(inchiStructure, st.getCentralAtom());
                        // When the centre itself is listed as a neighbour, its slot stands for an
                        // implicit hydrogen; each branch counts one swap to bring that slot to the
                        // front, except when it is already first, and then counts the inversions
                        // among the other three.
                        if(c == n1) {
                            if(n2 > n3) p = (p == false);
                            if(n3 > n4) p = (p == false);
                            if(n2 > n4) p = (p == false);
                        } else if(c == n2) {
                            p = (p == false);
                            if(n1 > n3) p = (p == false);
                            if(n3 > n4) p = (p == false);
                            if(n1 > n4) p = (p == false);
                        } else if(c == n3) {
                            p = (p == false);
                            if(n2 > n1) p = (p == false);
                            if(n1 > n4) p = (p == false);
                            if(n2 > n4) p = (p == false);
                        } else if(c == n4) {
                            p = (p == false);
                            if(n2 > n3) p = (p == false);
                            if(n3 > n1) p = (p == false);
                            if(n2 > n1) p = (p == false);
                        } else {
                            // Otherwise the first plain protium neighbour gets Integer.MAX_VALUE
                            // so it sorts last, and all six pairs are compared. Example:
                            // neighbours 5, 3, 7, 9 give one inversion, and the final flip brings
                            // p back to false, so the parity stays as read.
                            if(mol.getAtom(n1).getAtno() == 1
                               && mol.getAtom(n1).getMass() == 1.0) n1 = Integer.MAX_VALUE;
                            else if(mol.getAtom(n2).getAtno() == 1
                                    && mol.getAtom(n2).getMass() == 1.0) n2 = Integer.MAX_VALUE;
                            else if(mol.getAtom(n3).getAtno() == 1
                                    && mol.getAtom(n3).getMass() == 1.0) n3 = Integer.MAX_VALUE;
                            else if(mol.getAtom(n4).getAtno() == 1
                                    && mol.getAtom(n4).getMass() == 1.0) n4 = Integer.MAX_VALUE;

                            if(n1 > n2) p = (p == false);
                            if(n1 > n3) p = (p == false);
                            if(n1 > n4) p = (p == false);
                            if(n2 > n3) p = (p == false);
                            if(n2 > n4) p = (p == false);
                            if(n3 > n4) p = (p == false);
                            p = (p == false);
                        }
                        if(p) {
                            if(par == 1) {
                                par = 2;
                            } else if(par == 2) {
                                par = 1;
                            }
                        }
                        // Each centre's parity is applied in its own call.
                        mol.setLocalParity(new int[] {c}, new int[] {par}, true);
                    } else if(st.getStereoType() == INCHI_STEREOTYPE.DOUBLEBOND) {
                        // Double-bond parity maps EVEN to 64, ODD to 128, and UNDEFINED or UNKNOWN
                        // to 192.
                        int par = 0;
                        switch(st.getParity()) {
                        case EVEN: par = 64; break;
                        case ODD: par = 128; break;
                        case UNDEFINED:
                        case UNKNOWN: par = 192;
                            break;
                        }

                        MolAtom at1, at2, at3, at4;
                        at1 = mol.getAtom(atomIndex(inchiStructure, st.getNeighbor(0)));
                        at2 = mol.getAtom(atomIndex(inchiStructure, st.getNeighbor(1)));
                        at3 = mol.getAtom(atomIndex(inchiStructure, st.getNeighbor(2)));
                        at4 = mol.getAtom(atomIndex(inchiStructure, st.getNeighbor(3)));
					
                        // Neighbours 1 and 2 are the double-bond atoms, and 0 and 3 are the
                        // reference substituents on each side; if the molecule has no bond between
                        // them, no stereo is set.
                        MolBond b = at2.getBondTo(at3);
                        if(b!=null) {
                            // The references are swapped so the first one passed lies on the side
                            // of the bond's first atom.
                            if(b.getAtom1() == at3) {
                                MolAtom amx = at1;
                                at1 = at4;
                                at4 = amx;
                            }
                            b.setStereo2Flags(at1, at4, par);
                        }
                    } else if(st.getStereoType() == INCHI_STEREOTYPE.ALLENE) {
                        // ignored
                    }
                }
                return true;
            } catch (JniInchiException e) {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }
        }

	
        /**
         * The index of an atom in the structure (the library keeps its own lookup package-private).
         */
        private static int atomIndex(JniInchiStructure s, JniInchiAtom a) {
            for (int i = 0; i < s.getNumAtoms(); ++i) {
                if (s.getAtom(i) == a) {
                    return i;
                }
            }
            return -1;
        }

        public Molecule createMol() {
            return new Molecule();
        }
	
}
