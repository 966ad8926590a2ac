package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Spiro assemblies of two ring systems with one spiro atom ("spiro[cyclohexane-1,1'-indene]",
 * "1,1'-spirobi[indene]").
 */
class MonoSpiroNamer extends UnbranchedSpiroNamer {

    /**
     * Adds nothing to UnbranchedSpiroNamer; the type marks assemblies with one spiro atom.
     */
    MonoSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(tree, m);
    }
}
