/*
 * Names a structure of one atom. recognize offers a single numbering, nameDescriptor gives the
 * mononuclear parent hydride name, and getName tries retained names, then monoatomic ion or
 * element names, before falling back to the superclass. Each decision uses the atom's atomic
 * number, hydrogen count, charge and radical state, all read from the original structure.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A structure of one atom: a mononuclear parent hydride ("methane", "silane"), one of the retained
 * names (water, ammonia, ammonium, hydroxide) or a monoatomic ion ("sodium", "chloride").
 */
class MonoNuclear extends SimplePart {

    /**
     * Each row holds the atomic number as text, the element name, and the anion name or null.
     * getName uses a null anion name to choose the cation and neutral-atom names.
     */
    private static final String[][] ELEMENTS = {
            {"1", "hydrogen", "hydride"}, {"3", "lithium", null}, {"11", "sodium", null},
            {"19", "potassium", null}, {"37", "rubidium", null}, {"55", "caesium", null},
            {"4", "beryllium", null}, {"12", "magnesium", null}, {"20", "calcium", null},
            {"38", "strontium", null}, {"56", "barium", null}, {"13", "aluminium", null},
            {"26", "iron", null}, {"27", "cobalt", null}, {"28", "nickel", null},
            {"29", "copper", null}, {"30", "zinc", null}, {"47", "silver", null},
            {"79", "gold", null}, {"80", "mercury", null}, {"25", "manganese", null},
            {"24", "chromium", null}, {"9", "fluorine", "fluoride"}, {"17", "chlorine", "chloride"},
            {"35", "bromine", "bromide"}, {"53", "iodine", "iodide"}, {"8", "oxygen", "oxide"},
            {"16", "sulfur", "sulfide"}, {"34", "selenium", "selenide"}, {"7", "nitrogen", "nitride"},
            {"15", "phosphorus", "phosphide"}};

    MonoNuclear(Molecule m) {
        super(m);
    }

    /**
     * The part's atom is mapped back to the original structure, so charge, hydrogen count and
     * radical state come from there.
     */
    private MolAtom atom() {
        return SubmoleculeBuilder.originalAtom(getAtom(0));
    }

    @Override
    int[][][] recognize() {
        // There is only one numbering: the single atom gets locant 1.
        return new int[][][]{{Util.int0, {1}}};
    }

    @Override
    String nameDescriptor(int[] atomIndexes, int[] locants, boolean skipTypeCode, boolean useIndicatedHydrogen) {
        // Count 1 asks for a mononuclear hydride. A null result means the element has no such
        // name, and naming stops with UnsupportedError.
        String name = Chem.hydrideName(atom().getAtno(), 1);
        if (name == null) {
            throw new IUPACNamer.UnsupportedError("no parent hydride of " + atom().getSymbol());
        }
        return name;
    }

    @Override
    String getName() {
        MolAtom a = atom();
        int atno = a.getAtno();
        int charge = a.getCharge();
        int h = Chem.getHCount(a);
        String element = null;
        String anion = null;
        // The loop does not break. Each atomic number appears once in ELEMENTS, so at most one row
        // matches.
        for (String[] e : ELEMENTS) {
            if (Integer.parseInt(e[0]) == atno) {
                element = e[1];
                anion = e[2];
            }
        }
        // The retained names need an exact hydrogen count and charge. For example, oxygen with 1 H
        // and charge -1 gives "hydroxide", while 2 H and charge 0 gives "water".
        if (atno == 8 && h == 2 && charge == 0) {
            return "water";
        }
        if (atno == 8 && h == 1 && charge == -1) {
            return "hydroxide";
        }
        if (atno == 7 && h == 3 && charge == 0) {
            return "ammonia";
        }
        if (atno == 7 && h == 4 && charge == 1) {
            return "ammonium";
        }
        // Only bare atoms that are not radicals get an ion or element name. Anything carrying
        // hydrogens, such as CH4, falls through to super.getName().
        if (h == 0 && !Chem.isRadical(a)) {
            // && binds tighter than ||, so H+ is caught here even though hydrogen has an anion
            // name. Na +1 gives "sodium", Na +2 gives "sodium(2+)", and Fe +3 gives "iron(3+)".
            if (charge > 0 && element != null && anion == null || atno == 1 && charge == 1) {
                // the cation of a metal; a charge other than the usual one is cited
                return atno == 1 ? "hydron" : isUsualCharge(atno, charge)
                        ? element : element + "(" + charge + "+)";
            }
            // Any negative charge maps to the anion name: Cl with -1 gives "chloride".
            if (charge < 0 && anion != null) {
                return anion;
            }
            // Only neutral elements without an anion name get here, so Na gives "sodium". A
            // neutral bare Cl atom falls through to the superclass.
            if (charge == 0 && element != null && anion == null) {
                return element;
            }
        }
        return super.getName();
    }

    /**
     * Alkali metals and silver are usual at +1, alkaline earths and zinc at +2, and aluminium at
     * +3. Every other element returns false, so its charge is always cited.
     */
    private static boolean isUsualCharge(int atno, int charge) {
        switch (atno) {
            case 3: case 11: case 19: case 37: case 55: case 47:
                return charge == 1;
            case 4: case 12: case 20: case 38: case 56: case 30:
                return charge == 2;
            case 13:
                return charge == 3;
            default:
                return false;
        }
    }

    @Override
    boolean needsLocants() {
        return false;
    }

    @Override
    int parentSeniority() {
        // ParentFinder.compare ranks the lower value as senior. Monocycle values stay below
        // 0x20000000, so any ring outranks a single atom.
        return 0x48000000;
    }
}
