/*
 * Fills a table once, when the class loads, mapping upper-case symbols to generic query atoms:
 * eight letter queries plus one group query for each periodic column from 1 to 18. Lookups by
 * symbol read from this table. Each entry tests an atomic number with its own rule, mostly through
 * PeriodicSystem.
 */
package beldetia.sss.screen.util;

import beldetia.struc.PeriodicSystem;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the various generic query atoms (e.g. X, AH), looked up by symbol.
 * 
 */
public class GenericQueryAtomHandler {

    public static GenericQueryAtom fromSymbol(final String symbol) {
        if (symbol == null) {
            return null;
        }
        // Upper-casing the argument gives case-insensitive lookup only because every key is stored
        // in upper case. An unknown symbol returns null.
        return GENERIC_ATOMS.get(symbol.toUpperCase());
    }

    private static final Map<String, GenericQueryAtom> GENERIC_ATOMS;
    
    private static final GenericQueryAtom X = new GenericQueryAtom("X") {

        @Override
        public boolean isRepresentedAtomType(final int atomType) {
            // astatine (85) is excluded
            return PeriodicSystem.isHalogen(atomType) && atomType != 85;
        }

    };

    private static final GenericQueryAtom A = new GenericQueryAtom("A") {

        @Override
        public boolean isRepresentedAtomType(final int atomType) {
            return atomType > 1;
        }

    };

    private static final GenericQueryAtom Q = new GenericQueryAtom("Q") {

        @Override
        public boolean isRepresentedAtomType(final int atomType) {
            // Excludes hydrogen and carbon: 7 gives true, while 1, 6 and 0 give false.
            return atomType > 0 && atomType != 1 && atomType != 6;
        }

    };

    private static final GenericQueryAtom M = new GenericQueryAtom("M") {

        @Override
        public boolean isRepresentedAtomType(final int atomType) {
            return PeriodicSystem.isMetal(atomType);
        }

    };

    private static final GenericQueryAtom XH = new GenericQueryAtom("XH") {

        @Override
        public boolean isRepresentedAtomType(final int atomType) {
            return (PeriodicSystem.isHalogen(atomType) && atomType != 85) || atomType == 1;
        }

    };

    private static final GenericQueryAtom AH = new GenericQueryAtom("AH") {

        @Override
        public boolean isRepresentedAtomType(final int atomType) {
            return atomType > 0;
        }

    };

    private static final GenericQueryAtom QH = new GenericQueryAtom("QH") {

        @Override
        public boolean isRepresentedAtomType(final int atomType) {
            // Unlike Q, hydrogen counts here: 1 gives true, while 6 and 0 give false.
            return atomType != 6 && atomType > 0;
        }

    };

    private static final GenericQueryAtom MH = new GenericQueryAtom("MH") {

        @Override
        public boolean isRepresentedAtomType(final int atomType) {
            return PeriodicSystem.isMetal(atomType) || atomType == 1;
        }

    };

    static {

        GENERIC_ATOMS = new HashMap<String, GenericQueryAtom>(32);

        // These reads work because the static block comes after the fields X to MH in the class
        // text; moved above them, it would read null.
        GENERIC_ATOMS.put(X.getSymbol(), X);
        GENERIC_ATOMS.put(A.getSymbol(), A);
        GENERIC_ATOMS.put(Q.getSymbol(), Q);
        GENERIC_ATOMS.put(M.getSymbol(), M);
        GENERIC_ATOMS.put(XH.getSymbol(), XH);
        GENERIC_ATOMS.put(AH.getSymbol(), AH);
        GENERIC_ATOMS.put(QH.getSymbol(), QH);
        GENERIC_ATOMS.put(MH.getSymbol(), MH);

        // Adds G_{1} to G_{18} after the eight entries above, making 26 keys in all.
        for (int groupId = 1; groupId <= 18; ++groupId) {
            final GroupQueryAtom gqa = new GroupQueryAtom(groupId);
            GENERIC_ATOMS.put(gqa.getSymbol(), gqa);
        }

    }

    static class GroupQueryAtom extends GenericQueryAtom {

        private final int groupId;

        GroupQueryAtom(final int groupId) {
            // The key takes the form G_{n}, so group 17 becomes G_{17}; only that exact form finds
            // a group entry.
            super("G_{" + groupId + "}");
            this.groupId = groupId;
        }

        @Override
        public boolean isRepresentedAtomType(final int atomType) {
            // The result depends entirely on the column PeriodicSystem reports for the atomic
            // number.
            return PeriodicSystem.getColumn(atomType) == groupId;
        }

    }

}
