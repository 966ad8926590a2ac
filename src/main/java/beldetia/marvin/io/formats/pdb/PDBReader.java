package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the first model of a Protein Data Bank file: the atoms of the ATOM and
 * HETATM records with their coordinates, and the bonds of the CONECT records.
 * A bond listed more than once is a multiple bond when bond types are fixed.
 * Without CONECT records the bonds are made from the atom distances.
 */
public class PDBReader {
    private MolInputStream input;
    private boolean fixBondTypes = false;
    private int hydrogenize = 0;

    /**
     * Sets the stream read.
     * @param mis the stream
     */
    public void setInput(MolInputStream mis) {
        input = mis;
    }

    /**
     * Sets whether bonds listed more than once in CONECT records get that order.
     * @param b true for multiple bonds, false for single bonds only
     */
    public void setFixBondTypes(boolean b) {
        fixBondTypes = b;
    }

    /**
     * Sets which explicit hydrogens are made implicit after reading.
     * @param flags the flags of {@link beldetia.struc.MoleculeGraph#implicitizeHydrogens(int)},
     *        0 to keep them
     */
    public void setHydrogenize(int flags) {
        hydrogenize = flags;
    }

    /**
     * Reads the molecule.
     * @return the molecule, or null if the stream holds no atoms
     * @throws IOException if reading fails
     */
    public Molecule read() throws IOException {
        Molecule mol = new Molecule();
        Map<Integer, MolAtom> bySerial = new HashMap<Integer, MolAtom>();
        Map<Long, Integer> conect = new HashMap<Long, Integer>();
        String line;
        boolean modelDone = false;
        while ((line = input.readLine()) != null) {
            // The record name is columns 1-6 (indices 0-5); a shorter line uses the whole trimmed
            // line.
            String rec = line.length() >= 6 ? line.substring(0, 6).trim() : line.trim();
            // Lines after END are ignored, CONECT records included.
            if (rec.equals("END")) {
                break;
            } else if (rec.equals("ENDMDL")) {
                // After the first ENDMDL, ATOM and HETATM records are skipped, but CONECT records
                // are still read.
                modelDone = true;
            } else if (rec.equals("COMPND") && mol.getName().length() == 0) {
                mol.setName(field(line, 10, 80));
            } else if (!modelDone && (rec.equals("ATOM") || rec.equals("HETATM"))) {
                // The symbol is taken from columns 77-78. If these are blank, the first letter of
                // the atom name in columns 13-16 is used, or carbon if there is none; e.g. " CA "
                // gives "C".
                String sym = field(line, 76, 78);
                if (sym.length() == 0) {
                    sym = field(line, 12, 16).replaceAll("[^A-Za-z]", "");
                    sym = sym.length() > 0 ? sym.substring(0, 1) : "C";
                }
                // The symbol case is normalized, e.g. "FE" to "Fe". A non-positive atomic number
                // gives carbon.
                int z = PeriodicSystem.getAtomicNumber(Character.toUpperCase(sym.charAt(0))
                        + sym.substring(1).toLowerCase());
                // x, y and z come from columns 31-38, 39-46 and 47-54. A blank column gives 0.
                MolAtom a = new MolAtom(z > 0 ? z : 6, number(line, 30, 38), number(line, 38, 46),
                                        number(line, 46, 54));
                mol.add(a);
                // The serial is in columns 7-11; a blank or non-numeric serial throws
                // NumberFormatException. A repeated serial replaces the earlier atom here, so
                // CONECT bonds go to the later atom.
                bySerial.put(Integer.valueOf(field(line, 6, 11)), a);
            } else if (rec.equals("CONECT")) {
                int from = Integer.parseInt(field(line, 6, 11));
                // Up to four bonded serials are read, 5 columns each, from columns 12-31.
                for (int c = 11; c < 31; c += 5) {
                    String s = field(line, c, c + 5);
                    if (s.length() == 0) {
                        continue;
                    }
                    int to = Integer.parseInt(s);
                    // The key is the unordered pair, smaller serial in the high half: 3 and 7 give
                    // (3 << 32) | 7, so records from both ends count on one key.
                    long key = ((long) Math.min(from, to) << 32) | Math.max(from, to);
                    Integer n = conect.get(key);
                    // Every listing of the pair is counted, from either end's record.
                    conect.put(key, n == null ? 1 : n + 1);
                }
            }
        }
        if (mol.getAtomCount() == 0) {
            return null;
        }
        // Bonds are made from the distances only when no CONECT record was seen. With any CONECT
        // record, only the listed pairs are bonded.
        if (conect.isEmpty()) {
            new BondsFromCoords().calc(mol);
        } else {
            for (Map.Entry<Long, Integer> e : conect.entrySet()) {
                MolAtom a = bySerial.get((int) (e.getKey() >> 32));
                MolAtom b = bySerial.get((int) (e.getKey() & 0xffffffffL));
                // A pair naming a serial that was not read, e.g. one from a later model, is
                // dropped.
                if (a != null && b != null) {
                    MolBond bond = new MolBond(a, b);
                    // each end lists the bond, so a double bond appears four times
                    int order = Math.min(3, Math.max(1, e.getValue() / 2));
                    // A pair listed from one end only gives 1 / 2 = 0, which is raised to 1. Seven
                    // or more listings still give a triple bond. Without fixBondTypes every bond
                    // is single.
                    bond.setType(fixBondTypes ? order : MolBond.SINGLE);
                    mol.add(bond);
                }
            }
        }
        // This runs after all bonds are made, so hydrogens bonded by CONECT or by distance are
        // both covered.
        if (hydrogenize != 0) {
            mol.implicitizeHydrogens(hydrogenize);
        }
        return mol;
    }

    private static String field(String line, int from, int to) {
        // Columns past the end of a short line read as empty instead of throwing.
        if (line.length() <= from) {
            return "";
        }
        return line.substring(from, Math.min(to, line.length())).trim();
    }

    private static double number(String line, int from, int to) {
        String s = field(line, from, to);
        // A non-numeric field throws NumberFormatException.
        return s.length() > 0 ? Double.parseDouble(s) : 0;
    }
}
