/*
 * Builds the SMILES of a von Baeyer polycyclic ring system from its bridge-length numbering and
 * one or two ring elements, then reads it into a parent Molecule. createParentMolecule goes
 * through toSmiles and getComplexRing to one of two buildSmiles overloads; each writes the main
 * ring, then the main bridge, then every secondary bridge, keeping a running atom number that
 * labels each atom in a "|$...$|" block.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class VonBaeyerStr extends Str {

    /**
     * The first three values are the atom counts of the two main-ring branches and of the main
     * bridge; any later entries must be RingNumber instances describing a secondary bridge.
     */
    protected LocantList numbering; //{2,7,9}

    protected int atom;

    /**
     * -1 means the ring uses only the element in atom; otherwise this element takes the
     * odd-numbered positions.
     */
    protected int atom2 = -1;

    protected boolean aromatic = false;

    @Override
    public Str cloneMe() {
        return clone();
    }

    @Override
    public Molecule createParentMolecule() {
        final Molecule mol = StructureLegacy.readMol(toSmiles());
        final MolAtom[] atoms = mol.getAtomArray();
        for (MolAtom atom : atoms) {
            atom.setValenceProp(-1);
            // Bridgeheads have three ring bonds, so the bracket H count is recomputed from them.
            atom.setImplicitHcount(-1);
        }
        return mol;
    }

    public VonBaeyerStr(LocantList numbering, int atom, int atom2) {
        this.name = "VonBaeyer";
        this.numbering = numbering;
        this.atom = atom;
        this.atom2 = atom2;
    }

    public VonBaeyerStr(LocantList numbering, int atom) {
        this.name = "VonBaeyer";
        this.numbering = numbering;
        this.atom = atom;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    protected String printValue() {
        final String num2 = atom2 == -1 ? "" : " " + atom2;
        // E.g. atom 6 with atom2 unset prints the numbering text followed by " 6", all inside
        // double quotes.
        return '"' + numbering.toString() + " " + atom + num2 + '"';
    }

    private String toSmiles() {
        final String smiles = getComplexRing();
        return aromatic ? smiles.toLowerCase() : smiles;
    }

    private String getComplexRing() {
        final String errorMessage = "Invalid ring-numbering";
        String receivedSmiles;
        try {
            if (atom2 != -1) {
                receivedSmiles = buildSmiles(numbering, atom2, atom);
            } else {
                receivedSmiles = buildSmiles(numbering, atom);
            }
        } catch (Exception e) {
            throw new NameImportException(errorMessage);
        }
        return receivedSmiles;
    }

    private String buildSmiles(LocantList locs, int atno) {
        String a = PeriodicSystem.getSymbol(atno);
        // Two-letter symbols need brackets in SMILES, so they get explicit hydrogens equal to the
        // standard valence minus 2.
        if (a.length() == 2) {
            // A standard valence of 4, for example, gives a bracket atom with H2, matching an atom
            // with two ring bonds.
            int nH = Chem.standardValence(atno) - 2;
            a = '[' + a + "H" + nH + ']';
        }
        final StringBuffer sb = new StringBuffer();
        final StringBuffer sb2 = new StringBuffer("|$");
        int atomnum = 0;
        int ring = 1;
        atomnum++;
        RingUtil.appendAtom(sb, sb2, a, atomnum);
        sb.append(ring);
        // Main ring: atom 1 opens closure 1, then locant 0 atoms, the second bridgehead, locant 1
        // atoms, and closure 1 back to atom 1; for [2.2.1] that gives atoms 1 to 6 with atom 4 as
        // bridgehead.
        for (int i = 0; i < locs.getLocant(0).getValue(); i++) {
            atomnum++;
            RingUtil.appendAtom(sb, sb2, a, atomnum);
        }
        atomnum++;
        RingUtil.appendAtom(sb, sb2, a, atomnum);
        for (int i = 0; i < locs.getLocant(1).getValue(); i++) {
            atomnum++;
            RingUtil.appendAtom(sb, sb2, a, atomnum);
        }
        sb.append(ring);
        int smallest;
        int bridge = locs.getLocant(2).getValue();
        ring++;
        // dist is the second bridgehead's number (locant 0 plus 2, e.g. 4 for [2.2.1]); the bridge
        // atoms start at the next number, 7 there, and atomnum is then moved to the bridge's last
        // atom.
        int dist = locs.getLocant(0).getValue() + 2;
        final int size = 1;
        RingUtil.appendBridge(sb, sb2, size, dist, bridge, ring, a, ++atomnum);
        atomnum += locs.getLocant(2).getValue() - 1;
        // Each secondary bridge gets a new ring-closure number and joins the two atoms given by
        // its RingNumber's second and first values.
        for (int i = 3; i < locs.size(); i++) {
            RingNumber rn = (RingNumber) locs.getLocant(i);
            dist = (rn).getSecond();
            smallest = (rn).getFirst();
            bridge = rn.getValue();
            ring++;
            RingUtil.appendBridge(sb, sb2, dist, smallest, bridge, ring, a, ++atomnum);
            atomnum += rn.getValue() - 1;
        }
        // Removes the last character written to the label list before closing it with "$|"; the
        // result is the SMILES and label block joined by a space.
        sb2.deleteCharAt(sb2.length() - 1);
        sb2.append("$|");
        return sb.toString() + ' ' + sb2.toString();
    }

    private String buildSmiles(LocantList locs, int atno1, int atno2) {
        String a = PeriodicSystem.getSymbol(atno1);
        String b = PeriodicSystem.getSymbol(atno2);
        // Two-letter symbols are bracketed as in the one-element builder.
        if (a.length() == 2) {
            a = '[' + a + "H" + (Chem.standardValence(atno1) - 2) + ']';
        }
        if (b.length() == 2) {
            b = '[' + b + "H" + (Chem.standardValence(atno2) - 2) + ']';
        }
        final StringBuffer sb = new StringBuffer();
        final StringBuffer sb2 = new StringBuffer("|$");
        int atomnum = 0;
        int ring = 1;
        final String[] atom = {a, b};
        RingUtil.appendAtom(sb, sb2, atom[0], ++atomnum);
        sb.append(ring);
        for (int i = 0; i < locs.getLocant(0).getValue(); i++) {
            // atom[atomnum % 2] is read before the increment, so atom 1 and every odd-numbered
            // atom get a and even-numbered atoms get b: atoms 1 to 4 are a, b, a, b.
            RingUtil.appendAtom(sb, sb2, atom[atomnum % 2], ++atomnum);
        }
        RingUtil.appendAtom(sb, sb2, atom[atomnum % 2], ++atomnum);
        for (int i = 0; i < locs.getLocant(1).getValue(); i++) {
            RingUtil.appendAtom(sb, sb2, atom[atomnum % 2], ++atomnum);
        }
        sb.append(ring);
        int smallest;
        int bridge = locs.getLocant(2).getValue();
        ring++;
        int dist = locs.getLocant(0).getValue() + 2;
        final int size = 1;
        RingUtil.appendBridge(sb, sb2, size, dist, bridge, ring, atom, 1, ++atomnum);
        atomnum += locs.getLocant(2).getValue() - 1;
        for (int i = 3; i < locs.size(); i++) {
            RingNumber rn = (RingNumber) locs.getLocant(i);
            String s = sb.toString();
            int yVal;
            // yVal is 0 when a was written later than b in the SMILES so far, otherwise 1, and is
            // passed with the element pair for this bridge.
            yVal = s.lastIndexOf(a) > s.lastIndexOf(b) ? 0 : 1;
            dist = (rn).getSecond();
            smallest = (rn).getFirst();
            bridge = rn.getValue();
            ring++;
            RingUtil.appendBridge(sb, sb2, dist, smallest, bridge, ring, atom, yVal, ++atomnum);
            atomnum += rn.getValue() - 1;
        }
        sb2.deleteCharAt(sb2.length() - 1);
        sb2.append("$|");
        return sb.toString() + ' ' + sb2.toString();
    }
}
