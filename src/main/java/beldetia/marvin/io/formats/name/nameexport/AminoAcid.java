package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.HashMap;
import java.util.Map;

/**
 * Amino acid residues of peptide structures: abbreviated groups (superatoms) labelled with the
 * three-letter code of an amino acid, which the namer keeps contracted and names by the retained
 * names of the amino acids (IUPAC P-103.1).
 */
class AminoAcid {

    /**
     * Each row holds the code, the amino acid name and the acyl prefix. The code is matched
     * exactly and case-sensitively against the atom symbol.
     */
    private static final String[][] RESIDUES = {
            {"Ala", "alanine", "alanyl"}, {"Arg", "arginine", "arginyl"},
            {"Asn", "asparagine", "asparaginyl"}, {"Asp", "aspartic acid", "aspartyl"},
            {"Cys", "cysteine", "cysteinyl"}, {"Gln", "glutamine", "glutaminyl"},
            {"Glu", "glutamic acid", "glutamyl"}, {"Gly", "glycine", "glycyl"},
            {"His", "histidine", "histidyl"}, {"Ile", "isoleucine", "isoleucyl"},
            {"Leu", "leucine", "leucyl"}, {"Lys", "lysine", "lysyl"},
            {"Met", "methionine", "methionyl"}, {"Phe", "phenylalanine", "phenylalanyl"},
            {"Pro", "proline", "prolyl"}, {"Ser", "serine", "seryl"},
            {"Thr", "threonine", "threonyl"}, {"Trp", "tryptophan", "tryptophyl"},
            {"Tyr", "tyrosine", "tyrosyl"}, {"Val", "valine", "valyl"},
            {"Sec", "selenocysteine", "selenocysteinyl"}, {"Pyl", "pyrrolysine", "pyrrolysyl"}};

    private static final Map<String, String[]> CODES = new HashMap<String, String[]>();

    static {
        for (String[] r : RESIDUES) {
            // The codes are distinct, so each maps to its own row.
            CODES.put(r[0], r);
        }
    }

    private AminoAcid() {
    }

    /**
     * @return true if the atom is an abbreviated group labelled with an amino acid code
     */
    static boolean isAminoAcid(MolAtom atom) {
        return atom != null && CODES.containsKey(atom.getSymbol());
    }

    /**
     * @return true if the chain is one amino acid residue
     */
    static boolean isAminoAcid(MolAtom[] chain) {
        // Only a chain of exactly one residue atom counts.
        return chain != null && chain.length == 1 && isAminoAcid(chain[0]);
    }

    /**
     * @return the name of the amino acid of a residue ("alanine")
     */
    static String name(MolAtom residue) {
        // The symbol is read from the given atom as it is, not from its original atom.
        String[] r = CODES.get(residue.getSymbol());
        if (r == null) {
            throw new IUPACNamer.Failure("not an amino acid residue: " + residue.getSymbol());
        }
        return r[1];
    }

    /**
     * @return the acyl prefix of a residue bonded through its carboxy group ("alanyl")
     * @param residue the residue
     * @param root the atom the residue is bonded to, or null
     */
    static String acylName(MolAtom residue, MolAtom root) {
        // The residue may be a copy in a substructure, so the code is looked up on its atom in the
        // whole structure.
        String[] r = CODES.get(SubmoleculeBuilder.originalAtom(residue).getSymbol());
        if (r == null) {
            throw new IUPACNamer.Failure("not an amino acid residue: " + residue.getSymbol());
        }
        return r[2];
    }

    /**
     * @return the atom of the residue's group that a substituent of the residue is bonded to, or
     *         the residue itself if it holds no group
     */
    static MolAtom findAtomConnectedTo(MolAtom substituent, MolAtom residue) {
        MolAtom r = SubmoleculeBuilder.originalAtom(residue);
        // Only group atoms have an inner attach atom. Otherwise the original residue atom is
        // returned, not the argument.
        if (r instanceof SgroupAtom) {
            MolAtom attach = ((SgroupAtom) r).getSgroup().findAttachAtom();
            if (attach != null) {
                return attach;
            }
        }
        return r;
    }
}
