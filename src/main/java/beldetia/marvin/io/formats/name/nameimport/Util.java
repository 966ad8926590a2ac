package beldetia.marvin.io.formats.name.nameimport;

import beldetia.struc.MolAtom;

import java.io.IOException;

/**
 * Atom helpers of the name parser.
 */
public class Util {

    private Util() {
    }

    /**
     * @return true for a hydroxy group or its chalcogen analog: an O, S, Se or Te atom with a
     * single bond to one heavy atom and nothing else (its hydrogen implicit or explicit)
     */
    public static boolean isOHOrAnalog(MolAtom atom) {
        int atno = atom.getAtno();
        // Only these atomic numbers pass: O, S, Se and Te.
        if (atno != 8 && atno != 16 && atno != 34 && atno != 52) {
            return false;
        }
        if (atom.getCharge() != 0) {
            return false;
        }
        int heavy = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            // Any bond that is not single rejects the atom, even a bond to hydrogen.
            if (atom.getBond(i).getType() != 1) {
                return false;
            }
            // Bonds to explicit hydrogens are not counted. An atom with no bonds, or with two
            // heavy neighbours, gives false.
            if (atom.getBond(i).getOtherAtom(atom).getAtno() != 1) {
                heavy++;
            }
        }
        return heavy == 1;
    }

    /**
     * Reads the whole answer to a URL.
     * @return the text read
     * @throws IOException if the URL cannot be read
     */
    public static String readURL(String url) throws IOException {
        return beldetia.naming.n2s.UtilLegacy.readURL(url);
    }
}
