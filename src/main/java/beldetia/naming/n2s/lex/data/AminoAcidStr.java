/*
 * Amino acid structure token with defaultStereo 3 that counts as an ester parent when its locant
 * map has an "ester" entry, and that rewrites alanine's structure string before building the
 * parent when locantInParent is beta.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.Molecule;

public class AminoAcidStr extends StructureToken {

    AminoAcidStr(String name, String structure) {
        super(name, structure);

        defaultStereo = 3;
    }

    public boolean isEsterParent() {
        if (getLocantMap().get("ester") != null) {
            return true;
        }
        return super.isEsterParent();
    }

    public Molecule createParentMolecule(){
        // Clearing locantInParent after setValue means a later call no longer sees the beta locant
        // and keeps the rewritten structure.
        if (is("alanine") && locantInParent != null && locantInParent.isBeta()){
            setValue("NCCC(O)=O |$N;3;2;1;ester;$|");
            locantInParent = null;
        }
        return super.createParentMolecule();
    }
}
