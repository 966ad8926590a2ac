package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Amino acid residues of peptide structures: abbreviated groups (superatoms) labelled with the
 * three-letter code of an amino acid, which the namer keeps contracted.
 */
class AminoAcid {

    private static final Set<String> CODES = new HashSet<String>(Arrays.asList(
            "Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile", "Leu", "Lys",
            "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val", "Sec", "Pyl"));

    private AminoAcid() {
    }

    /**
     * @return true if the atom is an abbreviated group labelled with an amino acid code
     */
    static boolean isAminoAcid(MolAtom atom) {
        return atom != null && CODES.contains(atom.getSymbol());
    }
}
