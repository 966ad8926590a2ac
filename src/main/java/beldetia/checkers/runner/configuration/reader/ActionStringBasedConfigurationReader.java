/*
 * Turns a single configuration string into structure checkers plus a map of default fixers keyed
 * by error type. getCheckerList splits the string into ".."-separated segments. Each segment names
 * a checker by a short action word, optionally followed by ":"-separated key=value parameters and
 * by "->" and a fixer action word. The two static tables translate those words into the names
 * handed to StructureCheckerFactory and StructureFixerFactory. Default fixers chosen in segments
 * are written into the same map that getErrorTypeDefaultFixerMap returns, so that map holds them
 * only after getCheckerList has run; before that it holds just the constructor's two entries.
 */
package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerFactory;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation the {@link ConfigurationReader} interface where the configuration information is
 * represented by action strings.
 */
public class ActionStringBasedConfigurationReader implements ConfigurationReader {

    /**
     * Lookup keys are lowercase and are compared against the lowercased action word, so "Valence"
     * and "VALENCE" both select the checker named for "valence". Several keys may resolve to the
     * same checker name, and a word not present here is skipped without error.
     */
    private static Map<String, String> actionStringCheckerNameMap = new HashMap<String, String>();
    static {
        actionStringCheckerNameMap.put("abbrevgroup", "AbbreviatedGroupChecker");
        actionStringCheckerNameMap.put("alias", "AliasChecker");
        actionStringCheckerNameMap.put("aromaticity", "AromaticityErrorChecker");
        actionStringCheckerNameMap.put("atommap", "AtomMapChecker");
        actionStringCheckerNameMap.put("atomvalue", "AtomValueChecker");
        actionStringCheckerNameMap.put("attacheddata", "AttachedDataChecker");
        actionStringCheckerNameMap.put("bondangle", "BondAngleChecker");
        actionStringCheckerNameMap.put("bondlength", "BondLengthChecker");
        actionStringCheckerNameMap.put("chiralflag", "ChiralFlagErrorChecker");
        actionStringCheckerNameMap.put("crosseddoublebond", "CrossedDoubleBondChecker");
        actionStringCheckerNameMap.put("covalentcounterion", "CovalentCounterIonChecker");
        actionStringCheckerNameMap.put("coordsystem", "CoordinationSystemErrorChecker");
        actionStringCheckerNameMap.put("doublebondstereo", "RingStrainErrorChecker");
        actionStringCheckerNameMap.put("empty", "EmptyStructureChecker");
        actionStringCheckerNameMap.put("explicith", "ExplicitHydrogenChecker");
        actionStringCheckerNameMap.put("explicitlp", "ExplicitLonePairChecker");
        actionStringCheckerNameMap.put("empty", "EmptyStructureChecker");
        actionStringCheckerNameMap.put("isotope", "IsotopeChecker");
        actionStringCheckerNameMap.put("missingatommap", "MissingAtomMapChecker");
        actionStringCheckerNameMap.put("metallocene", "MetalloceneErrorChecker");
        actionStringCheckerNameMap.put("multicenter", "MultiCenterChecker");
        actionStringCheckerNameMap.put("multicomponent", "MultiComponentChecker");
        actionStringCheckerNameMap.put("moleculecharge", "MoleculeChargeChecker");
        actionStringCheckerNameMap.put("ocr", "OCRErrorChecker");
        actionStringCheckerNameMap.put("overlappingatoms", "OverlappingAtomsChecker");
        actionStringCheckerNameMap.put("overlappingbonds", "OverlappingBondsChecker");
        actionStringCheckerNameMap.put("pseudoatom", "PseudoAtomChecker");
        actionStringCheckerNameMap.put("queryatom", "QueryAtomChecker");
        actionStringCheckerNameMap.put("querybond", "QueryBondChecker");
        actionStringCheckerNameMap.put("racemate", "RacemateChecker");
        actionStringCheckerNameMap.put("radical", "RadicalChecker");
        actionStringCheckerNameMap.put("rare", "RareElementChecker");
        actionStringCheckerNameMap.put("reactionmap", "ReactionMapErrorChecker");
        actionStringCheckerNameMap.put("ringstrainerror", "RingStrainErrorChecker");
        actionStringCheckerNameMap.put("smallringerror", "RingStrainErrorChecker");
        actionStringCheckerNameMap.put("solvent", "SolventChecker");
        actionStringCheckerNameMap.put("staratom", "StarAtomChecker");
        actionStringCheckerNameMap.put("3d", "ThreeDimensionChecker");
        actionStringCheckerNameMap.put("valence", "ValenceErrorChecker");
        actionStringCheckerNameMap.put("wedge", "WedgeErrorChecker");
        actionStringCheckerNameMap.put("wigglydoublebond", "WigglyDoubleBondChecker");
        actionStringCheckerNameMap.put("substructure", "SubstructureChecker");
    }
    /**
     * Same scheme for the part after "->": lowercase keys map to fixer names for
     * StructureFixerFactory, and an unknown fixer word leaves the default-fixer map unchanged.
     */
    private static Map<String, String> actionStringFixerNameMap = new HashMap<String, String>();
    static {
        actionStringFixerNameMap.put("aliastoatom", "ConvertToAtomFixer");
        actionStringFixerNameMap.put("aliastocarbon", "ConvertToCarbonFixer");
        actionStringFixerNameMap.put("aliastogroup", "ConvertAliasToGroupFixer");
        actionStringFixerNameMap.put("clean", "CleanFixer");
        actionStringFixerNameMap.put("clearabsstereo", "AbsoluterStereoFixer");
        actionStringFixerNameMap.put("contractgroup", "ContractGroupFixer");
        actionStringFixerNameMap.put("converttocrosseddoublebond", "WigglyDoubleBondFixer");
        actionStringFixerNameMap.put("converttoionicform", "CovalentCounterionFixer");
        actionStringFixerNameMap.put("converttometalloceneform", "DistanceBasedMetalloceneFixer");
        actionStringFixerNameMap.put("converttoelementalform", "IsotopeFixer");
        actionStringFixerNameMap.put("crossedtowiggly", "CrossedDoubleBondFixer");
        actionStringFixerNameMap.put("dearomatize", "DearomatizeFixer");
        actionStringFixerNameMap.put("expandgroup", "ExpandGroupFixer");
        actionStringFixerNameMap.put("fixvalence", "ValenceFixer");
        actionStringFixerNameMap.put("mapmolecule", "MapMoleculeFixer");
        actionStringFixerNameMap.put("mapreaction", "MapReactionFixer");
        actionStringFixerNameMap.put("neutralize", "NeutralizeChargeFixer");
        actionStringFixerNameMap.put("pseudotogroup", "ConvertPseudoToGroupFixer");
        actionStringFixerNameMap.put("partialclean", "PartialCleanFixer");
        actionStringFixerNameMap.put("rearomatize", "RearomatizeFixer");
        actionStringFixerNameMap.put("removealias", "RemoveAliasFixer");
        actionStringFixerNameMap.put("removeatom", "RemoveAtomFixer");
        actionStringFixerNameMap.put("removeatommap", "RemoveAtomMapFixer");
        actionStringFixerNameMap.put("removeatomvalue", "RemoveAtomValueFixer");
        actionStringFixerNameMap.put("removeattacheddata", "RemoveAttachedDataFixer");
        actionStringFixerNameMap.put("removebond", "RemoveBondFixer");
        actionStringFixerNameMap.put("removeexplicith", "ExplicitHydrogenFixer");
        actionStringFixerNameMap.put("removeradical", "RemoveRadicalFixer");
        actionStringFixerNameMap.put("ungroup", "UngroupFixer");
        actionStringFixerNameMap.put("wedgeclean", "WedgeCleanFixer");
    }
    private final String configString;
    /**
     * Shared between the constructor's predefined entries and the entries added by each
     * getCheckerList call; a later put for the same error type replaces the earlier fixer.
     */
    private final Map<StructureCheckerErrorType, StructureFixer> errorTypeDefaultFixerMap;
    private final StructureFixerFactory fixerFactory;

    /**
     * Constructs conigurationreader instance with the action string identifying the checkers.
     * 
     * @param configString the action string identifying the checkers.
     */
    public ActionStringBasedConfigurationReader(final String configString) {
        this.errorTypeDefaultFixerMap = new HashMap<StructureCheckerErrorType, StructureFixer>();
        this.fixerFactory = new StructureFixerFactory();
        this.configString = configString;

        // add predefined default fixers
        errorTypeDefaultFixerMap.put(StructureCheckerErrorType.ABBREVIATED_GROUP, fixerFactory.getFixer("ContractGroupFixer"));
        // These two defaults exist from construction on, and a segment whose checker reports
        // either error type together with a known fixer word overrides them.
        errorTypeDefaultFixerMap.put(StructureCheckerErrorType.ALIAS, fixerFactory.getFixer("ConvertAliasToGroupFixer"));
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see beldetia.checkers.runner.configuration.reader.ConfigurationReader#getCheckerList()
     */
    public List<StructureChecker> getCheckerList() {
        // A new list and new checker instances are built on every call, so calling twice yields
        // distinct checkers and repeats the puts into the default-fixer map.
        List<StructureChecker> checkerList = new ArrayList<StructureChecker>();
        
        // get the StructureChecker instances Factory
        StructureCheckerFactory factory = new StructureCheckerFactory();
        
        // The argument is a regular expression matching two literal dots. For example,
        // "Valence->FixValence..wedge" gives the segments "Valence->FixValence" and "wedge". An
        // empty string gives one empty segment that matches no checker, so the result is an empty
        // list, and a null string throws NullPointerException here.
        for (String currentConfig : configString.split("\\.\\.")) {
            
            // if the strings own a -> character then the second part of the string identifies a fixer
            String fixerActionString = null;
            StructureChecker checker = null;

            // identify the string that defines the checker and the optional fixer
            int index = currentConfig.indexOf("->");
            String checkerActionString;
            // Without "->" the whole segment is the checker part and fixerActionString stays null,
            // so no default fixer is recorded for it.
            if (index == -1) {
                checkerActionString = currentConfig;
            } else {
                checkerActionString = currentConfig.substring(0, index);
                // Skips the two characters of "->": in "Valence->FixValence" the index is 7,
                // giving checker "Valence" and fixer "FixValence".
                fixerActionString = currentConfig.substring(index + 2);
            }

             // if the checker string doesn't contain ":" it has no parameters
             index = checkerActionString.indexOf(":");
             // No ":" means no parameters, so the checker is created with an empty parameter map;
             // for example, "Valence" lowercases to "valence" and yields ValenceErrorChecker.
             if (index == -1) {
                 if (actionStringCheckerNameMap.containsKey(checkerActionString.toLowerCase())) {
                     checker = factory.getChecker(actionStringCheckerNameMap.get(checkerActionString.toLowerCase()),
                                                                    new HashMap<String, String>());
                     checkerList.add(checker);
                 }
             } else {
                 // With parameters, only the text before the first ":" is looked up, so
                 // "rare:a=1:b=2" selects the checker for "rare" and passes on the parameter text
                 // "a=1:b=2".
                 String checkerId = checkerActionString.substring(0, index);
                 if (actionStringCheckerNameMap.containsKey(checkerId.toLowerCase())) {
                     // parse the checkerActionString where the parameters are separated by ':' characters 
                     String[] parameterStringArray = checkerActionString.substring(index + 1).split(":");
                     
                     // fill the parameter map
                     Map<String, String> parameterMap = new HashMap<String, String>();
                     for (String currentParameterActionString : parameterStringArray) {
                         // Splits on the first "=", so "a=x=y" gives key "a" and value "x=y", and
                         // a repeated key keeps the last value. A parameter with no "=" makes
                         // indexOf return -1, and substring(0, -1) then throws
                         // StringIndexOutOfBoundsException.
                         int splitIndex = currentParameterActionString.indexOf("=");
                         parameterMap.put(currentParameterActionString.substring(0, splitIndex), currentParameterActionString.substring(splitIndex + 1));
                     }
                     checker = factory.getChecker(actionStringCheckerNameMap.get(checkerId.toLowerCase()), parameterMap);
                     checkerList.add(checker);
                 }
             }

            // create the default fixer for the errortype
            if (fixerActionString != null && checker != null && actionStringFixerNameMap.containsKey(fixerActionString.toLowerCase())) {
                // The fixer is stored under the error type the newly built checker reports. This
                // happens only when the checker word was recognised, since checker remains null
                // otherwise; for example, "fixvalence" stores a ValenceFixer for the valence
                // checker's error type.
                errorTypeDefaultFixerMap.put(checker.getErrorType(), fixerFactory.getFixer(actionStringFixerNameMap.get(fixerActionString.toLowerCase())));
            }
        }
        // Checkers appear in the order of their segments in the configuration string, and skipped
        // segments leave no gap.
        return checkerList;
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.checkers.runner.configuration.reader.ConfigurationReader#getErrorTypeDefaultFixerMap()
     */
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
        // Returns the field itself rather than a copy, so entries added by later getCheckerList
        // calls show through to callers already holding it.
        return errorTypeDefaultFixerMap;
    }
}
