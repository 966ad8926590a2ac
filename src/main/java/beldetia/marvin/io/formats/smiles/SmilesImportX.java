package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;

/**
 * Reaction and query bond parts of the SMILES/SMARTS import.
 */
final class SmilesImportX {

    private SmilesImportX() {
    }

    /**
     * Reads a reaction SMILES <code>reactants&gt;agents&gt;products</code>.
     * Into a reaction molecule, or an R-group molecule whose root becomes one,
     * each dot-separated molecule of the three parts goes as a reactant, agent or
     * product component; into
     * another molecule they are merged.
     * @param imp the importer, with the positions of the '&gt;' signs set
     * @param smiles the SMILES line
     * @param mol the molecule to fill
     * @return true if every part was read
     */
    static boolean readReac(SmilesImport imp, String smiles, Molecule mol) throws IOException {
        int i1 = imp.reactionIndex1;
        int i2 = imp.reactionIndex2;
        int i3 = imp.reactionIndex3;
        // Each part ends just before the next '>' sign, and the third ends before i3. For "C>O>N"
        // with signs at 1 and 3 and i3 = 5, the parts are "C", "O" and "N".
        String[] parts = {
            smiles.substring(0, i1), smiles.substring(i1 + 1, i2), smiles.substring(i2 + 1, i3)
        };
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        // An R-group molecule with no reaction root gets a new reaction root, so its parts become
        // components instead of being fused.
        if (rxn == null && mol instanceof RgMolecule) {
            rxn = new RxnMolecule();
            ((RgMolecule) mol).setRoot(rxn);
        }
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        boolean ok = true;
        for (int p = 0; p < parts.length; p++) {
            int t = types[p];
            // An empty part adds no component of that type.
            if (parts[p].length() == 0) {
                continue;
            }
            Molecule part = new Molecule();
            imp.initStereo(parts[p]);
            // Non-short-circuit: every part is still read after a failure, and the result is false
            // if any part failed.
            ok &= imp.readMol0(parts[p], part);
            if (rxn != null && part.getFragCount() > 1) {
                // Each fragment is its own component. The new fragments take the dimension of the
                // part read.
                for (Molecule frag : part.convertToFrags()) {
                    frag.setDim(part.getDim());
                    rxn.addComponent(frag, t);
                }
            } else if (rxn != null) {
                rxn.addComponent(part, t);
            } else {
                mol.fuse(part);
            }
        }
        if (rxn != null) {
            rxn.getReactionArrow(true); // the default arrow
        }
        return ok;
    }

    /**
     * Sets the query string of each query bond written with a '/' or '\'
     * to the SMARTS text of the bond, so that its CIS/TRANS meaning is kept.
     * @param mol the molecule read
     * @param smiles the SMARTS string
     * @param smilesBondIndex bond index of each character of a query bond
     */
    static void setupQueryStringsForCT(MoleculeGraph mol, String smiles, int[] smilesBondIndex) {
        // Without a bond index table, no query strings are set.
        if (smilesBondIndex == null) {
            return;
        }
        int n = Math.min(smiles.length(), smilesBondIndex.length);
        StringBuilder[] texts = new StringBuilder[mol.getBondCount()];
        boolean[] directional = new boolean[texts.length];
        boolean inAtom = false;
        for (int p = 0; p < n; p++) {
            char c = smiles.charAt(p);
            // Bond symbols inside brackets belong to the atom expression, such as '@' for
            // chirality, so they are skipped.
            if (c == '[' || c == ']') {
                inAtom = c == '[';
                continue;
            }
            int b = smilesBondIndex[p];
            // Characters without a bond index in range are skipped.
            if (inAtom || "-=#:~@!,;&/\\".indexOf(c) < 0 || b < 0 || b >= texts.length) {
                continue;
            }
            if (texts[b] == null) {
                texts[b] = new StringBuilder();
            }
            texts[b].append(c);
            directional[b] |= c == '/' || c == '\\';
        }
        for (int b = 0; b < texts.length; b++) {
            MolBond bond = mol.getBond(b);
            // Only bonds with a '/' or '\' get the collected text, for example "/=". Other bonds
            // keep their query string.
            if (directional[b] && bond instanceof QueryBond) {
                ((QueryBond) bond).setQuerystr(texts[b].toString());
            }
        }
    }
}
