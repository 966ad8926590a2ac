/*
 * Turns a chain structure into its tert form by replacing the first three SMILES characters with
 * "C(C)(C)", and records the fourth atom under the "beta" locant.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.Molecule;

public class TertChainStr extends StructureToken {

    public static Str create(Str str) {
        String newvalue = "";
        if (str.is("oct")) {
            newvalue = "C(C)(C)CC(C)(C)C |$defaultRadical$|";
        } else {
            // E.g. a value "CCCC" becomes "C(C)(C)C", whose fourth atom follows the two methyl
            // branches.
            newvalue = "C(C)(C)" + str.getValue().substring(3);
        }
        str.setValue(newvalue);
        str.getLocantMap().put("beta", str.getAtom(new SimpleLocant(4)));
        return str;
    }

    private TertChainStr(String name, String smiles) {
        super("tert" + name, makeTert(smiles, name));
    }

    private static String makeTert(String smiles, String name) {
        return "C(C)(C)" + smiles.substring(3);
    }

    @Override
    public Molecule createParentMolecule() {
        Molecule mol = super.createParentMolecule();
        // Index 3 is the atom right after "C(C)(C)", the one create also labels "beta".
        this.addLocant(mol.getAtom(3), "beta");
        return mol;
    }
}
