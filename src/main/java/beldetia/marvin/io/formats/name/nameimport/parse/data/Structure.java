package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * The structure that the older name parser entry point gives: the parsed name, built into a
 * molecule on request.
 */
public class Structure {

    private final Str str;

    public Structure(Str str) {
        this.str = str;
    }

    /**
     * @return the molecule of the name
     */
    public Molecule getMolecule() {
        // This class keeps no molecule; each call asks the kept parse result again.
        return str.getCompleteStructureClear();
    }
}
