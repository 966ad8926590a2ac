package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.util.IntRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of Homology Property Types and their validator classes.
 * Provides static information and validation methods about reserved Atom Property types.
 */
public final class HomologyPropertyTypes {
    
    /**
     * The reserved Atom Property type strings applicable on the atom.
     * The returned String[] is not in any particular order.
     * 
     * @param atom the MolAtom to test.
     * @return any of the ATOM_PROPERTY_NAME static Strings, or an String[0] if none applicable.
     * 
     */
    public static String[] getApplicableReservedPropertyNames(MolAtom atom) {
        // Built in the fixed check order, so a caller that needs a stable order must sort the
        // result; an atom that passes no check yields an empty array, not null.
        List reservedAtomProperties = new ArrayList();
        
        // Size is applicable exactly when Branching is, so for any atom both names are added or
        // neither is.
        if (Branching.isApplicableOnAtom(atom)) {
            reservedAtomProperties.add(Branching.ATOM_PROPERTY_NAME);
        }
        if (Saturation.isApplicableOnAtom(atom)) {
            reservedAtomProperties.add(Saturation.ATOM_PROPERTY_NAME);
        }
        if (RingType.isApplicableOnAtom(atom)) {
            reservedAtomProperties.add(RingType.ATOM_PROPERTY_NAME);
        }
        if (Size.isApplicableOnAtom(atom)) {
            reservedAtomProperties.add(Size.ATOM_PROPERTY_NAME);
        }
        if (DeuteriumTritium.isApplicableOnAtom(atom)) {
            reservedAtomProperties.add(DeuteriumTritium.ATOM_PROPERTY_NAME);
        }
        if (Textnotes.isApplicableOnAtom(atom)) {
            reservedAtomProperties.add(Textnotes.ATOM_PROPERTY_NAME);
        }
        
        // A zero-length template is enough, since toArray allocates a correctly sized array of the
        // same runtime type.
        return (String[]) reservedAtomProperties.toArray(new String[0]);
    }

    
    /**
     * All reserved Atom Property type strings can be used.
     * The returned String[] is not in any particular order.
     * 
     * @return All the homology-related reserved Atomproperty strings. 
     */
    public static String[] getAllReservedPropertyNames() {
        List reservedAtomProperties = new ArrayList();
        
        reservedAtomProperties.add(Branching.ATOM_PROPERTY_NAME);
        reservedAtomProperties.add(Saturation.ATOM_PROPERTY_NAME);
        reservedAtomProperties.add(RingType.ATOM_PROPERTY_NAME);
        reservedAtomProperties.add(Size.ATOM_PROPERTY_NAME);
        reservedAtomProperties.add(DeuteriumTritium.ATOM_PROPERTY_NAME);
        reservedAtomProperties.add(Textnotes.ATOM_PROPERTY_NAME);
        
        // Always six names, one per nested type; a new reserved type must be added here and in
        // getApplicableReservedPropertyNames.
        return (String[]) reservedAtomProperties.toArray(new String[reservedAtomProperties.size()]);
    }

    
    /**
     *  Static class for branching properties.
     */
    public static final class Branching {
    
        /** Atom Property name for various branching properties. */
        public static final String ATOM_PROPERTY_NAME = "BRANCHING";

        /** String value 'straight' for the Atom Property 'BRANCHING'. */
        public static final String STRAIGHT = "STR";
        /** String value 'branched' for the Atom Property 'BRANCHING'. */
        public static final String BRANCHED = "BRA";

        /**
         * Test if the branching property is applicable on the argument.
         *
         * @param atom the MolAtom to test.
         * @return true if the branching property can be applied.
         */
        public static final boolean isApplicableOnAtom(MolAtom atom) {
            // Only pseudo atoms carry an alias that names a homology group, so ordinary element
            // atoms are rejected before the alias is read.
            if (!atom.isPseudo()) {
                return false;
            } else {
                String aliasString = atom.getAliasstr();
                
                // Chain-like groups (alkyl, alkenyl, alkynyl, carbon tree) and the any-group alias
                // accept branching; ring groups do not.
                if (!HomologyConstants.isAlkyl(aliasString)
                 && !HomologyConstants.isAlkenyl(aliasString)
                 && !HomologyConstants.isAlkynyl(aliasString)
                 && !HomologyConstants.isCarbonTree(aliasString)
                 && !HomologyConstants.isAnyGroup(aliasString)) {
                    return false;
                }
            }
            
            return true;
        }
    }
    
    
    /**
     *  Static class for saturation properties.
     */
    public static final class Saturation {
    
        /** Atom Property name for various saturation properties. */
        public static final String ATOM_PROPERTY_NAME = "SATURATION";

        /** String value 'saturated' for the Atom Property 'SATURATION'. */
        public static final String SATURATED = "SAT";
        /** String value 'unsaturated' for the Atom Property 'SATURATION'. */
        public static final String UNSATURATED = "UNS";

        /**
         * Test if the saturation property is applicable on the argument.
         * 
         * @param atom the MolAtom to test.
         * @return true if the saturation property can be applied.
         */
        public static final boolean isApplicableOnAtom(MolAtom atom) {
            if (!atom.isPseudo()) {
                return false;
            } else {
                String aliasString = atom.getAliasstr();
                
                // Only cyclic groups and the any-group alias can carry saturation; aryl is absent
                // from this list, unlike in RingType.
                if (!HomologyConstants.isCycloAlkyl(aliasString)
                 && !HomologyConstants.isAliphaticHeteroCyclyl(aliasString)
                 && !HomologyConstants.isFusedHetero(aliasString)
                 && !HomologyConstants.isAnyCycle(aliasString)
                 && !HomologyConstants.isAnyGroup(aliasString)) {
                    return false;
                }
            }
            
            return true;
        }
    }
    
    
    /**
     *  Static class for ring type properties.
     */
    public static final class RingType {
    
        /** Atom Property name for various ring type properties. */
        public static final String ATOM_PROPERTY_NAME = "RINGTYPE";

        /** String value 'monocyclic' for the Atom Property 'RINGTYPE'. */
        public static final String MONOCYCLIC = "MON";
        /** String value 'fused' for the Atom Property 'RINGTYPE'. */
        public static final String FUSED = "FU";

        /**
         * Test if ring type property is applicable on the argument.
         * 
         * @param atom the MolAtom to test.
         * @return true if the ring type property can be applied.
         */
        public static final boolean isApplicableOnAtom(MolAtom atom) {
            if (!atom.isPseudo()) {
                return false;
            } else {
                String aliasString = atom.getAliasstr();
                
                // Aryl is accepted here but not for saturation, so an aryl alias gets RINGTYPE
                // without SATURATION.
                if (!HomologyConstants.isCycloAlkyl(aliasString)
                 && !HomologyConstants.isAryl(aliasString)
                 && !HomologyConstants.isAnyCycle(aliasString)
                 && !HomologyConstants.isAnyGroup(aliasString)) {
                    return false;
                }
            }
            
            return true;
        }
    }
    
    
    /**
     *  Static class for overall size properties.
     */
    public static final class Size {
    
        /** Atom Property name for various overall size properties. */
        public static final String ATOM_PROPERTY_NAME = "SIZE";
        /** Separator Character between the Strings of the Atom Property 'SIZE'. */
        public static final String SEPARATOR = " ";

        /** String value 'high' for the Atom Property 'SIZE'. */
        public static final String HIGH = "HI";
        /** String value 'middle' for the Atom Property 'SIZE'. */
        public static final String MIDDLE = "MID";
        /** String value 'low' for the Atom Property 'SIZE'. */
        public static final String LOW = "LO";

        /**
         * Test if overall size property is applicable on atom argument.
         * 
         * @param atom the MolAtom to test.
         * @return true if the overall size property can be applied.
         */
        public static final boolean isApplicableOnAtom(MolAtom atom) {
            // Kept in step with Branching on purpose; changing the Branching alias list also
            // changes which atoms may carry SIZE.
            return Branching.isApplicableOnAtom(atom);
        }
        
        /**
         * Returns a SIZE Atom Property string constructed from the arguments.
         * Returns null if no argument is set to true or all arguments are true.
         * 
         * @param low - true if low is to be allowed.
         * @param middle - true if middle is to be allowed.
         * @param high - true if high is to be allowed.
         * @return a SIZE Atom Property String based on the given Settings.
         */
        public static final String getPropertyString(boolean low, boolean middle, boolean high) {
            // concatenate the string
            if (low || middle || high) {
                // Allowing all three sizes is the same as no restriction, so null is returned
                // rather than "LO MID HI".
                if (low && middle && high) {
                    return null;
                } else {
                    StringBuffer sb = new StringBuffer();
                    // Values are always written in LO, MID, HI order with a single space between,
                    // for example low and high gives "LO HI".
                    if (low) {
                        sb.append(LOW);
                    }
                    if (middle) {
                        if (sb.length() > 0) {
                            sb.append(SEPARATOR);
                        }
                        sb.append(MIDDLE);
                    }
                    if (high) {
                        if (sb.length() > 0) {
                            sb.append(SEPARATOR);
                        }
                        sb.append(HIGH);
                    }
                    // Only reached when at least one flag is true, so the result is never empty.
                    return new String(sb);
                }
            } else {
                // No size allowed at all is also reported as null, so callers cannot tell it apart
                // from the all-true case.
                return null;
            }
        }
    }
    
    
    /**
     *  Static class for deuterium and tritium count properties.
     */
    public static final class DeuteriumTritium {
    
        /** Atom Property name for deuterium and tritium count properties. */
        public static final String ATOM_PROPERTY_NAME = "DTCOUNT";

        /**
         * Test if deuterium and tritium property is applicable on atom argument.
         * 
         * @param atom the MolAtom to test.
         * @return true if it can be applied on the argument.
         */
        public static final boolean isApplicableOnAtom(MolAtom atom) {
            if (!atom.isPseudo()) {
                return false;
            } else {
                // Atomic homology groups are excluded even though they are homology aliases; only
                // non-atomic groups take DTCOUNT.
                String aliasString = atom.getAliasstr();
                // only non-atomic homology groups
                if (!HomologyConstants.isHomology(aliasString) 
                        || HomologyConstants.isAtomicHomology(aliasString)) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Returns a DTcount Atom Property string constructed from the arguments.
         * 
         * @param deut IntRangeString representing the possible deuterium values.
         * @param trit IntRangeString representing the possible tritium values.
         * @return a DTCOUNT Atom Property string.
         */
        public static final String getPropertyString(String deut, String trit) {
            // No validation is done here; for example "2" and "0-1" give "D2T0-1", which
            // isValidPropertyString then checks.
            return "D" + deut + "T" + trit;
        }
        
        /**
         * Tests if the word is a valid homology DTCOUNT Atom Property string.
         * 
         * @param word IntRange.isValidRange() type pairs.
         * @return - true if it is valid, false otherwise.
         */
        public static final boolean isValidPropertyString(String word) {
            // Splitting on D, T, d or t turns "D2T0-1" into "", "2" and "0-1"; the leading empty
            // piece is skipped below.
            String[] splitted = word.split("D|T|d|t");
            for (int i = 0; i < splitted.length; i++) {
                // Empty pieces come from a leading letter or from adjacent letters, so "DT" on its
                // own passes as valid.
                if (splitted[i].length() == 0) {
                    continue;
                } else if (!IntRange.isValidRangeString(splitted[i])) {
                    return false;
                }
            }
            return true;
        }
    }
    
    
    /**
     *  Static class for free textnotes.
     */
    public static final class Textnotes {
    
        /** Atom Property name for free textnotes properties. */
        public static final String ATOM_PROPERTY_NAME = "TEXTNOTES";
        /** Separator Character between the Strings of the Atom Property 'TEXTNOTES'. */
        public static final String SEPARATOR = ",";

        /**
         * Test if the textnotes property is applicable on the atom.
         * 
         * @param atom the MolAtom to test.
         * @return true if it can be applied on the argument.
         */
        public static final boolean isApplicableOnAtom(MolAtom atom) {
            if (!atom.isPseudo()) {
                return false;
            } else {
                String aliasString = atom.getAliasstr();
                // only non-atomic homology groups
                if (!HomologyConstants.isHomology(aliasString) 
                        || HomologyConstants.isAtomicHomology(aliasString)) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Tests if the word is a valid homology textnotes Atom Property string.
         * Parses properties objects for verification.
         * 
         * @param propertyString the full-formed property string to test
         * @return - true if it is valid, false otherwise.
         */
        public static final boolean isValidPropertyString(String propertyString) {
            // A throwaway pseudo atom with a placeholder alias lets the full HomologyProperties
            // parser check the string.
            MolAtom testAtom = new MolAtom(136);
            testAtom.setAliasstr("CHK");
            testAtom.putProperty(ATOM_PROPERTY_NAME, propertyString);

            try {
                // Any exception thrown while parsing, of whatever type, is treated as an invalid
                // string; the parsed object is discarded.
                new HomologyProperties(testAtom);
            } catch (Exception ex) {
                return false;
            }
            return true;
        }
    }
}
