/*
 * Turns a lexed chemical-name token list into one structure tree by repeated local rewriting.
 * parse first offers the list to Compound.parseRatio, then parse0 calls rewriteOnce until no rule
 * in the ordered rewriters array matches anywhere; a successful rule replaces some tokens, usually
 * by attaching substituents, suffixes, locants or hydro prefixes to a Str that stays in the list.
 * The base Rewriter tries start positions left to right, BackwardsRewriter right to left,
 * GlobalRewriter only the whole list, and PrettyRewriter adds a cursor with matching helpers.
 * Structures a rule moves out (outsideComponent) gather in components and are joined with the
 * final token.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.AzaLocant;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.EtherStr;
import beldetia.naming.n2s.lex.data.HydrazoneStr;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * BracketRewriter is the only non-static rule class, because it calls this parser's rewriteOnce
 * and sets lastRewriter; that is why the rule array is an instance field rather than static. The
 * other rules keep their per-attempt state (before, current, pass, outsideComponent) in their own
 * fields, so one rule object is shared by every round of one parse.
 */
public class RevolutionParser {

    /**
     * When set, each rewrite round prints the token list and the name of the rule that produced
     * it, and parse prints every finished component.
     */
    public static boolean debug = false;

    /**
     * Runs rewrite rounds until no rule fires, then expects the list to have collapsed to exactly
     * one token, which is returned as the root structure. An empty list gives null, so parse
     * returns only the structures that rules moved into components; two or more leftover tokens
     * raise a ParseException.
     */
    private Str parse0(List<Token> tokens) {
        // Captured before any rewrite, because the rules mutate the list in place and the error
        // message needs the starting token sequence.
        String string0 = tokens.toString();
        while (true) {
            if (debug) {
                // lastRewriter is the rule that fired in the previous round, so each printed line
                // shows a state and the rule that led to it; the first line has no arrow.
                System.out.println(tokens + (lastRewriter == null ? "" : " <- " + lastRewriter.getName()));
            }
            // rewriteOnce reports true only after a rule changed the list, so each round makes
            // progress and the loop ends when a full pass over all rules finds nothing to do.
            if (!rewriteOnce(tokens, false)) {
                break;
            }
        }
        if (tokens.size() == 1) {
            Token structure = tokens.get(0);
            return (Str) structure;
        }
        // With size one handled above, this condition holds only for an empty list, which happens
        // when the last rule moved every remaining token out into components.
        if (tokens.size() < 2 && tokens.size() != 1) {
            return null;
        }
        throw new NameImportException.ParseException("Could not parse: " + tokens + " in " + string0);
    }

    /**
     * Combines the ratio shortcut, the rewrite loop and the components list. Components added
     * during rewriting come first and the root from parse0 is appended last; every entry is
     * flagged isRoot. One entry is returned as is, otherwise all of them are wrapped in an
     * AggregateStr, for example a structure moved out by ExplicitSalt plus the remaining root.
     */
    public Str parse(List<Token> tokens) {
        // A non-null result means the whole name was handled as a ratio, so no rewriting happens
        // and components is left untouched.
        Str ratio = Compound.parseRatio(tokens);
        if (ratio != null) {
            return ratio;
        }
        // parse0 mutates the caller's list, so after this call the list holds at most the root
        // token.
        Str root = parse0(tokens);
        if (root != null) {
            components.add(root);
        }
        for (Str structure : components) {
            structure.isRoot = true;
            if (debug) {
                System.out.println(structure.display());
            }
        }
        if (components.size() == 1) {
            return components.get(0);
        }
        return new AggregateStr(components);
    }

    /**
     * Used only for the debug trace. BracketRewriter records itself only when it unwraps a single
     * token; when it delegates to a nested round, the rule that fired inside the bracket is the
     * one kept.
     */
    private Rewriter lastRewriter;

    /**
     * Tries each rule in array order and stops at the first that changes the list somewhere, so
     * array position is rule priority. insideBrackets is true only for the nested round
     * BracketRewriter runs on a bracket's contents. A rule that moved a structure out of the list
     * hands it over through outsideComponent, which is appended to components here.
     */
    boolean rewriteOnce(List<Token> tokens, boolean insideBrackets) {
        if (tokens.isEmpty()) {
            return false;
        }
        // Before every round the last token, when it is a Str, is marked as a root, because the
        // rightmost structure in a name is the candidate parent.
        if (tokens.get(tokens.size() - 1) instanceof Str) {
            ((Str) tokens.get(tokens.size() - 1)).isRoot = true;
        }
        for (Rewriter rule : rewriters) {
            if (rule.rewriteSomewhere(tokens, insideBrackets)) {
                // One static counter shared by all rules and all parser instances, incremented for
                // every successful application.
                Rewriter.applications++;
                if (rule.outsideComponent != null) {
                    components.add(rule.outsideComponent);
                }
                // BracketRewriter is skipped because a nested round inside the bracket has already
                // recorded the rule that actually fired.
                if (!(rule instanceof BracketRewriter)) {
                    lastRewriter = rule;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Scans a run of hetero-atom prefixes starting at current and appends one HeteroAtomStr per
     * atom, counting multipliers. Returns the index of the first token that is not part of the
     * run, or -1 when the run cannot be a ring hetero-atom list. For example a multiplier 2
     * followed by a mono-atomic Str whose name ends in "a" adds two entries and moves past both
     * tokens.
     */
    static int parseHeteros(List<Token> tokens, int current, ArrayList<HeteroAtomStr> heteros) {
        while (true) {
            if (name(tokens, current, "imid")) {
                // These two names are recognised directly with fixed atom numbers, one entry each
                // and no multiplier.
                heteros.add(new HeteroAtomStr("imid", 7));

            } else if (name(tokens, current, "sulfon")) {
                heteros.add(new HeteroAtomStr("sulfon", 16));

            } else {
                // A multiplier is optional; when absent the following token counts once and
                // current does not move.
                int multi = multiplier(get(tokens, current));
                if (multi == -1) {
                    multi = 1;
                } else {
                    String mn = tokens.get(current).getName();
                    // Multiplier names ending in "s" and the name "bi" reject the whole run rather
                    // than multiply a hetero atom.
                    if (mn.endsWith("s") || mn.equals("bi")) {
                        return -1;
                    }
                    current++;
                }

                if (get(tokens, current) instanceof Str) {
                    Str hetero = (Str) tokens.get(current);
                    if (hetero.isMonoAtomic() || hetero.is("azo")) {

                        // Values beginning with "C", the oxy and hydroxy prefixes, and values
                        // carrying a radical mark are not ring hetero atoms here, so the run is
                        // rejected.
                        if (hetero.getValue().startsWith("C")
                            || hetero.is("oxy") || hetero.is("hydroxy")
                            || hetero.getValue().indexOf("Radical:") != -1) {
                            return -1;
                        }
                        if (hetero.isModified()) {
                            return -1;
                        }
                        String name = hetero.getName();
                        // thio and azo are accepted by name; any other name ending in "o" rejects
                        // the run, while names with other endings pass.
                        if (hetero.is("thio") || hetero.is("azo") || !name.endsWith("o")) {
                            for (int i = 0; i < multi; i++) {
                                HeteroAtomStr he;
                                // azo is always recorded with atom number 7 rather than through
                                // HeteroAtomStr.create.
                                if (hetero.is("azo")) {
                                    he = new HeteroAtomStr("azo", 7);
                                } else {
                                    he = HeteroAtomStr.create(hetero);
                                }
                                heteros.add(he);
                            }
                        } else {
                            return -1;
                        }
                    } else {
                        return -1;
                    }
                } else if (multi > 1) {
                    return -1;
                } else {
                    // The run ends here: this is either the token after the last hetero atom, or
                    // the token after a multiplier of 1, which is thereby swallowed.
                    return current;
                }
            }
            // Steps past the hetero-atom Str just used (or the imid/sulfon token) before looking
            // for the next member of the run.
            current++;
        }
    }

    /**
     * Assigns ring positions to the hetero atoms collected by parseHeteros. Explicit locants are
     * first expanded to the atom count and must match it exactly, which is the only failing case.
     * Without locants, ring size v chooses defaults: two atoms in a 6-ring get 1,4, two in any
     * ring above 3 get 1,3, three in a 6-ring get 1,3,5; any other combination numbers the atoms
     * 1, 2, 3 and so on.
     */
    public static boolean setLocants(ArrayList<HeteroAtomStr> heteros, LocantList locants,
                                     int v) {
        if (locants != null) {
            locants = locants.expandOMP(heteros.size());
            if (heteros.size() != locants.size()) {
                return false;
            }
        } else {
            if (heteros.size() == 2 && v == 6) {
                locants = LocantList.simpleList(1, 4);
            } else if (heteros.size() == 2 && v > 3) {
                locants = LocantList.simpleList(1, 3);
            } else if (heteros.size() == 3 && v == 6) {
                locants = LocantList.simpleList(1, 3, 5);
            }
        }
        int i = 0;
        for (HeteroAtomStr hetero : heteros) {
            // When locants is still null the pre-increment makes the fallback numbering start at
            // 1, so three atoms in a 5-ring get 1, 2 and 3.
            hetero.setLocantInParent(locants != null ? locants.getLocant(i++) : new SimpleLocant(++i));
        }
        return true;
    }

    /**
     * True for a simple-locant list whose every entry is a StereoNumber. A simple list with no
     * entries also passes because the loop has nothing to reject.
     */
    static boolean stereo(Token token) {
        if (!(token instanceof LocantList)) {
            return false;
        }
        LocantList list = (LocantList) token;
        if (list.getType() != LocantList.SIMPLE_LOCANTS) {
            return false;
        }
        for (Locant locant : list.getLocantsList()) {
            if (!(locant instanceof StereoNumber)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prints each rule's name and pass with the static application counter.
     */
    public void printStats() {
        for (Rewriter rr : rewriters) {
            System.out.println(rr.getName() + "\t" + Rewriter.applications + " apps");
        }
    }

    /**
     * HeteroAtomStr tokens and a fixed set of prefix-only names cannot take substituents; the
     * substituent rules use this to refuse attaching onto them.
     */
    static boolean cannotBeParent(Token token) {
        if (token instanceof HeteroAtomStr) {
            return true;
        }
        String name = token.getName();
        return name.equals("epi") || name.equals("hydroxy") || name.equals("oxo") || name.equals("oxa") || name.equals("thioxo") || name.equals("chloro") || name.equals("iodo") || name.equals("bromo") || name.equals("fluoro") || name.equals("imido") || name.equals("nitro") || name.equals("nitroso") || name.equals("cyano");
    }

    /**
     * Extends cannotBeParent with the oxo and oxy forms (compared through is rather than exact
     * name), which the suffix rules must not extend either.
     */
    static boolean cannotHaveSuffix(Token token) {
        if (cannotBeParent(token)) {
            return true;
        }
        return token.is("oxo") || token.is("oxy");
    }

    /**
     * Priority-ordered rule list; rewriteOnce applies the first rule that matches anywhere, then
     * starts again from the top. Several classes appear more than once with different pass values,
     * which the rule reads to relax or tighten its conditions, so an early copy can decline a case
     * that a later copy accepts. ComplexSpiro is listed twice without a pass, and BracketRewriter
     * appears once unpassed and once at pass 2, where it also unwraps single structures.
     */
    final Rewriter[] rewriters = {
        new LocantEater(),
        new SpiroLocantsBeforeLocants(),
        new ComplexSpiro(),
        new BracketRewriter(),
        new Epi(),
        new AcidModifier(),
        new Tolyl(),
        new AcidAmide(),
        new Carbox(),
        new Methylene(),
        new EthyleneGlycol(),
        new Phosphoro(),
        new CasMultiplierAtEnd(),
        new MultiplierDash(),
        new OxyRewriter(),
        new AtomModifierRewriter().pass(1),
        new Disulfide(),
        new Hydrogen(),
        new DoubleLocantBeforeRewriter(),
        new HeteroChainRewriter(),
        new PhenoIne(),
        new HeterAnthrene(),
        new SpecialPolyFused(),
        new FusedLocantsBeforeLocants(),
        new BenzoFused(),
        new HantzschWidman(),
        new AnnuleneRewriter(),
        new Ano(),
        new SecTert(),
        new Cyclo(),
        new Fused(),
        new SimpleSpiro(),
        new ComplexSpiro(),
        new SpiroMulStruct(),
        new MultiplierDashRemover(),
        new Biphenyl(),
        new LocantsBeforeRewriter().pass(0),
        new StereoRewriter().pass(1),
        new HydroRewriter(),
        new EndingWithoutLocant(),
        new EndingWithLocant(),
        new AtomModifierRewriter().pass(2),
        new SubstituentWithLocant(),
        new SubstituentWithoutLocant().pass(0),
        new StereoRewriter().pass(2),
        new ExplicitSalt(),
        new SaltRewriter(),
        new MultipliedSystemRewriter(),
        new AggregateRewriter(),
        new ExplicitEster(),
        new ImplicitEsterRewriter(),
        new DiDiEther(),
        new SpaceClass(),
        new AlcoholRewriter(),
        new StructureSuffixRewriter(),
        new SuffixWithHydro(),
        new Ion(),
        new Lambda(),
        new MultipliedAcid(),
        new NumberAsChain(),
        new EndingAsStructure(),
        new DashRemover(),
        new NbSpRemover(), // U+200B remove
        new MonoRemover(),
        new MultipliedStructureAfter().pass(0),
        new Poly(),
        new ThiolBreaker(),
        new Benzo(),
        new LocantsBeforeRewriter().pass(1),
        new MultipliedStructure(),
        new DetachedSubstituent(),
        new DetachedSuffix(),
        new SpaceSubstituent(),
        new BracketRewriter().pass(2), // more greedy
        new BracketedLocants(),
        new LocantsBeforeRewriter().pass(2),
        new MultipliedStructureAfter().pass(1),
        new SubstituentWithoutLocant().pass(1),
        new BracketRemover(),
        new SpaceClass().pass(2),
    };

    /**
     * Structures that rules took out of the token list (via outsideComponent) for the parse in
     * progress. The list belongs to the parser instance and parse does not clear it.
     */
    List<Str> components = new ArrayList<Str>();

    public RevolutionParser() {
    }

    /**
     * Name of the zero-width-space separator token (U+200B) that several rules accept in the place
     * of, or next to, a dash.
     */
    static final String zeroWidthSpace = "\u200b";

    /**
     * Attaches a located ending to the structure before it. It matches structure, dash, locants,
     * dash, ending, where the ending is an EndingToken or an ending-like Str; and the multiplied
     * form structure, dash, locants, dash, multiplier, ending, where the locants are expanded to
     * the multiplier count. For hexane, dash, 1,6, dash, di, amine the parent gets one amine
     * suffix with locants 1,6 and multiplicity 2.
     */
    static class EndingWithLocant extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            Token dash = get(tokens, 1);
            if (!(tokens.get(0) instanceof Str) || !sep(dash, "-")) {
                return false;
            }
            Str parent = (Str) tokens.get(0);
            if (cannotHaveSuffix(parent)) {
                return false;
            }
            if (get(tokens, 2) instanceof LocantList && sep(tokens.get(3), "-") && isEnding(tokens.get(4))) {
                // Stereo descriptors in the locant position are left for StereoRewriter.
                if (((LocantList) get(tokens, 2)).isStereo()) {
                    return false;
                }
                // Tokens are removed from the highest index down so the lower indexes stay valid
                // for the following removals.
                EndingToken ending = asEnding(tokens.remove(4));
                tokens.remove(3);
                LocantList locants = (LocantList) tokens.remove(2);
                tokens.remove(1);
                parent.addSuffix(suffix(ending, locants, 1));
                return true;
            }
            if (get(tokens, 2) instanceof LocantList && sep(tokens.get(3), "-")
                && multiplier(tokens.get(4)) != -1 && isEnding(tokens.get(5))) {
                // A multiplied "yl" followed by another multiplier is the bridging pattern handled
                // by MultipliedStructureAfter, so it is left alone here.
                if (name(tokens, 5, "yl") && multiplier(get(tokens, 6)) != -1) {
                    return false;
                }
                EndingToken ending = asEnding(tokens.remove(5));
                int multi = multiplier(tokens.remove(4));
                tokens.remove(3);
                LocantList locants = ((LocantList) tokens.remove(2)).expandOMP(multi);
                tokens.remove(1);
                // The count is checked after expandOMP, so shorthand locant lists that expand to
                // the multiplier count pass; the message shows the list after the matched tokens
                // were removed.
                if (multi != locants.size()) {
                    throw new NameImportException.ParseException("Number of locants (" + locants.size() + ") does not match multiplier (" + multi + ") in " + tokens);
                }
                parent.addSuffix(suffix(ending, locants, multi));
                return true;
            }
            return false;
        }
    }

    /**
     * Attaches a substituent without locants to the structure right after it: optional multiplier,
     * substituent (bare, in a single-structure bracket, or a bracket holding multiplier plus
     * structure), then the parent Str. The substituent is attached multi times with a null locant
     * and the prefix tokens are removed, leaving the parent at the start position. The many early
     * returns hand cases to other rules; pass 0 refuses more cases than pass 1.
     */
    static class SubstituentWithoutLocant extends PrettyRewriter {

        @Override
        boolean rewrite() {
            int k = 0;
            int multi = multiplier();
            if (multi == -1) {
                multi = 1;
            } else {
                // A preceding "locants -" whose count matches the multiplier belongs to this
                // substituent, so the locant-aware rule must handle it instead.
                if (sep(get(-1), "-") && get(-2) instanceof LocantList) {
                    LocantList locants = (LocantList) get(-2);
                    if (locants.size() == multi && !locants.isStereo()) {
                        return false;
                    }
                }
                // k is the offset of the substituent token from the start position: 0 without a
                // multiplier, 1 after one.
                k = 1;
            }
            Str sub = structureMaybeInBrackets(get(k));
            if (sub == null && multi == 1 && get(k) instanceof BracketToken) {
                // bracket holding a multiplier and a structure
                BracketToken bracket = (BracketToken) get(k);
                // Only a bracket with exactly two inner tokens, a multiplier and a structure, is
                // read this way; the inner multiplier replaces the implicit 1.
                if (bracket.inside.size() != 2) {
                    return false;
                }
                multi = RevolutionParser.multiplier(bracket.inside.get(0));
                if (multi == -1) {
                    return false;
                }
                sub = structureMaybeInBrackets(bracket.inside.get(1));
            }
            if (sub == null || !(get(k + 1) instanceof Str)) {
                return false;
            }
            Str parent = (Str) get(k + 1);
            // The parent is not the final token. Several refusals apply only in that case, because
            // the last token is the only candidate root and must accept whatever precedes it.
            boolean notLast = k + 1 < length() - 1;
            if (cannotBeParent(parent) && notLast) {
                return false;
            }
            // In the first pass a chain is not attached onto another chain unless that chain ends
            // the list, which leaves room for other groupings to be found first.
            if (pass == 0 && sub.isChain() && parent.isChain() && notLast) {
                return false;
            }
            // A bracketed substituent that follows a Str and is followed by another structure
            // after the parent is ambiguous, so nothing is attached here.
            if (get(k) instanceof BracketToken && get(k - 1) instanceof Str
                && structureMaybeInBrackets(get(k + 2)) != null) {
                return false;
            }
            // Parents that need a locant wait for the locant-aware rule in pass 0; pass 1 attaches
            // without one.
            if (pass == 0 && parent.needsLocant()) {
                return false;
            }
            if (multi > 1 && (parent.is("oxy") || parent.is("oxo")) && parent.substituents == null) {
                return false;
            }
            if (sub.is("amino") && parent.is("imino") && notLast) {
                return false;
            }
            // Before an "amine" parent, a preceding N-locant prefix (the literal "N" or a list of
            // aza locants, followed by a dash) means the substituent belongs on the nitrogen
            // through another rule. offset shifts the look-back by one when a multiplier sits just
            // before the start.
            if (name(k + 2, "amine")) {
                int offset = 0;
                if (multi == 1 && RevolutionParser.multiplier(get(-1)) != -1) {
                    offset = -1;
                }
                if (offset == 0 && multi == 1) {
                    if (name(-2, "N") && name(-1, "-")) {
                        return false;
                    }
                } else if (isNLocantList(get(offset - 2)) && name(offset - 1, "-")) {
                    return false;
                }
            }
            if (sub.is("sulfone") || sub.getName().endsWith("ano!")) {
                return false;
            }
            if (sub.is("oximeXXX")) {
                return false;
            }
            // For a single hydrazone substituent or an oxime parent the roles swap: the parent is
            // attached under the substituent as a space-separated part and removed. k is lowered
            // so the removal loop below keeps the substituent token, which becomes the new
            // structure in this place.
            if (sub instanceof HydrazoneStr && multi == 1 || parent.is("oxime")) {
                parent.setSpaceSeparated(true);
                sub.addSubstituent(null, parent);
                remove(k + 1);
                k--;
            } else if (sub.is("oxime")) {
                // An oxime is attached once and carries the count in multiplicity instead of being
                // cloned.
                sub.multiplicity = multi;
                parent.addSubstituent(null, sub);
            } else {
                for (int i = 0; i < multi; i++) {
                    if (multi > 1) {
                        // With a multiplier each attachment is a fresh clone; with no multiplier
                        // the original token object itself is attached.
                        sub = sub.cloneMe();
                    }
                    parent.addSubstituent(null, sub);
                }
            }
            // Removes the substituent and any multiplier at offsets k down to 0, which shifts the
            // parent to the start position.
            for (int i = k; i >= 0; i--) {
                remove(i);
            }
            return true;
        }
    }

    /**
     * Attaches a substituent at explicit locants: locants, dash, optional stereo descriptors and
     * dash, optional multiplier, optional dash atom-locant dash, substituent, optional dash and
     * zero-width space, parent. Each locant gets a clone of the substituent, and the locants are
     * checked against the parent. When a locant fits the substituent instead of the parent, it is
     * moved onto the substituent and the parent is left alone.
     */
    static class SubstituentWithLocant extends PrettyRewriter {

        {
            // After success the base class also drops a dash directly before the start position
            // when the token before that dash can precede a dash.
            removeDashBefore = true;
        }

        @Override
        boolean rewrite() {
            // simpleLocants requires a dash or zero-width space after the list and consumes both;
            // stereo lists are left for StereoRewriter.
            LocantList locants = simpleLocants();
            if (locants == null || locants.isStereo()) {
                return false;
            }
            LocantList stereoList = null;
            // Stereo descriptors between the locants and the substituent are kept aside and added
            // to the parent only when the substituent is attached to it.
            if (stereo(get(current)) && sep(get(current + 1), "-")) {
                stereoList = (LocantList) get(current);
                current += 2;
            }
            int multi = multiplier();
            if (multi == -1) {
                multi = 1;
            }
            AtomLocant atomLocant = null;
            // A dash-enclosed single atom locant refines every substituent locant through merge; a
            // dash here without such a locant and a closing dash rejects the match.
            if (name("-")) {
                atomLocant = atomLocant();
                if (atomLocant == null || !name("-")) {
                    return false;
                }
            }
            Str sub = structure();
            // True when the substituent was read from a single-structure bracket, since
            // structure() has just stepped past that token.
            boolean bracketed = get(current - 1) instanceof BracketToken;
            // optional only documents intent: name advances the cursor when the zero-width space
            // is present and the match continues either way.
            if (sep(get(current), "-") && sep(get(current + 1), zeroWidthSpace)) {
                current += 2;
            } else {
                optional(name(zeroWidthSpace));
            }
            Str parent = structureNoBracket();
            if (parent == null || parent.is("oxy") || parent.is("oxo") || cannotBeParent(parent)) {
                return false;
            }
            // Index of the first token to remove; it goes to -2 when a single locant standing
            // before the start position is borrowed.
            int first = 0;
            LocantList expanded = locants.expandOMP(multi);
            // A count mismatch is tolerated only when the parent ends the list. For example, with
            // 2, dash, 3, dash, di, methyl, parent and the start at 3, the single expanded locant
            // 3 gains the borrowed 2, giving 2,3, and the removal loop later also deletes the 2
            // and dash before the start.
            if (multi != expanded.size()) {
                if (!eol()) {
                    return false;
                }
                if (multi == 2 && expanded.size() == 1 && name(-1, "-") && get(-2) instanceof LocantList
                    && ((LocantList) get(-2)).size() == 1) {
                    first = -2;
                    expanded.addFirstLocant(((LocantList) get(-2)).getLocant(0));
                } else if (expanded.size() == 1 && parent.hasLocant(expanded.getLocant(0))) {
                    for (int i = 1; i < multi; i++) {
                        expanded.addLocant(expanded.getLocant(0));
                    }
                } else {
                    // Otherwise the locants are tried as the substituent's own; on success
                    // expanded becomes null and the copies are attached without locants.
                    if (!sub.tryAddLocantsBefore(expanded, true)) {
                        throw new NameImportException.ParseException("Number of locants (" + expanded.size() + ") does not match multiplier (" + multi + ") in " + tokens());
                    }
                    expanded = null;
                }
            }
            if (expanded != null) {
                for (Locant loc : expanded.getLocantsList()) {
                    if (parent.hasLocantForSubstituent(loc)) {
                        continue;
                    }
                    // A locant the parent cannot take is moved onto the substituent only when it
                    // is the single locant of an unbracketed substituent that has that position;
                    // otherwise the match is refused.
                    if (bracketed || !sub.hasLocant(loc) || expanded.size() != 1) {
                        return false;
                    }
                    if (sub.is("acet") || sub.is("benzyl") || sub.is("benzoyl") || sub.is("phen")
                        || sub.is("meth")) {
                        return false;
                    }
                    // the locant belongs to the substituent itself
                    if (!sub.tryAddLocantsBefore(LocantList.simpleList(loc), true)) {
                        // If the strict attempt fails and a later structure before the next space
                        // has this locant, the locant is left for that structure.
                        if (anyStructureHas(loc, remainingTokens())) {
                            return false;
                        }
                        if (!sub.tryAddLocantsBefore(LocantList.simpleList(loc), false)) {
                            sub.setLocantBefore(loc);
                        }
                    }
                    // Only the locant list and its dash are removed; the substituent and parent
                    // stay for later rounds.
                    remove(1);
                    remove(0);
                    return true;
                }
            }
            if (stereoList != null) {
                parent.addStereo(stereoList);
            }
            // The parent sits at current - 1, so removal starts one below it and runs down to
            // first, deleting all matched prefix tokens.
            int end = this.current - 1;
            while (--end >= first) {
                remove(end);
            }
            if (expanded == null) {
                // Unlike the locant-free rule, every copy here is a clone, even when the
                // multiplier is 1.
                for (int i = 0; i < multi; i++) {
                    parent.addSubstituent(null, sub.cloneMe());
                }
            } else {
                for (Locant loc : expanded.getLocantsList()) {
                    parent.addSubstituent(merge(loc, atomLocant), sub.cloneMe());
                }
            }
            return true;
        }

        /**
         * Returns the plain locant unless an atom locant was given, in which case a new AtomLocant
         * combines this locant's value with the atom locant's parent and value.
         */
        private Locant merge(Locant locant, AtomLocant atom) {
            if (atom == null) {
                return locant;
            }
            return new AtomLocant(locant.getValue(), atom.getParent(), atom.getValue());
        }
    }

    /**
     * Attaches an ending with no locants: structure, optional multiplier, ending. The ending
     * becomes a suffix with the multiplier as its count; refusals keep amine, ane and yl cases for
     * other rules or for a structure that can take them.
     */
    static class EndingWithoutLocant extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            int k = 1;
            int multi = multiplier(get(tokens, 1));
            if (multi != -1) {
                k = 2;
            } else {
                multi = 1;
            }
            if (!(tokens.get(0) instanceof Str) || !isEnding(get(tokens, k))) {
                return false;
            }
            // A multiplied "yl" followed by another multiplier is left for
            // MultipliedStructureAfter.
            if (multi > 1 && name(tokens, k, "yl") && multiplier(get(tokens, k + 1)) != -1) {
                return false;
            }
            Str parent = (Str) tokens.get(0);
            if (cannotHaveSuffix(parent)) {
                return false;
            }
            // A parent that already has a yl suffix accepts only a genuine EndingToken or amine,
            // not an ending-like Str.
            if (parent.hasSuffixName("yl") && !(get(tokens, k) instanceof EndingToken)
                && !name(tokens, k, "amine")) {
                return false;
            }
            if (get(tokens, k) instanceof Str && ((Str) get(tokens, k)).substituents != null) {
                return false;
            }
            // && binds tighter than ||, so a single amine is refused after a multiplier, on meth
            // with a yl suffix, or on any cyclic parent.
            if (name(tokens, k, "amine") && multi == 1 && (multiplier(before) != -1
                || parent.is("meth") && parent.hasSuffixName("yl") || parent.isCyclic())) {
                return false;
            }
            // The ane ending is never multiplied and is accepted only where the parent allows it.
            if (name(tokens, k, "ane")) {
                if (multi > 1) {
                    return false;
                }
                if (!parent.acceptsAne()) {
                    return false;
                }
            }
            // The ending is removed before the multiplier at index 1 so that index k still points
            // at the ending.
            EndingToken ending = asEnding(tokens.remove(k));
            if (k != 1) {
                tokens.remove(1);
            }
            // Adding a yl-type suffix drops an existing an or ane suffix, so a parent with an ane
            // suffix becomes a yl substituent rather than carrying both.
            if (parent.suffixes != null && ending.getName().startsWith("yl")) {
                for (Suffix suffix : parent.suffixes) {
                    if (suffix.getName().equals("an") || suffix.getName().equals("ane")) {
                        parent.suffixes.remove(suffix);
                        // Leaving the loop right after the removal avoids continuing an iteration
                        // over a list that was just modified.
                        break;
                    }
                }
            }
            parent.addSuffix(suffix(ending, null, multi));
            return true;
        }
    }

    /**
     * Attaches hydro prefixes to the ring after them. A dash before the match is removed after
     * success when the token before it can precede a dash.
     */
    static class HydroRewriter extends Rewriter {

        {
            removeDashBefore = true;
        }

        /**
         * Two forms: optional multiplier, Hydro, optional dash, cyclic ring, where the Hydro is
         * added once per count; and locants, dash, multiplier, Hydro, optional dash, ring, where
         * the multiplier must equal the locant count and the located hydros are added. Non-cyclic
         * targets are refused.
         */
        static boolean hydro(List<Token> tokens) {
            int k = 0;
            if (multiplier(get(tokens, 0)) != -1) {
                k = 1;
            }
            Token dash = sep(get(tokens, k + 1), "-") ? tokens.get(k + 1) : null;
            int pos = dash == null ? k + 1 : k + 2;
            if (get(tokens, k) instanceof Hydro && tokens.get(pos) instanceof Str) {
                Str ring = (Str) tokens.get(pos);
                if (!ring.isCyclic()) {
                    return false;
                }
                if (dash != null) {
                    tokens.remove(k + 1);
                }
                Hydro hydro = (Hydro) tokens.remove(k);
                // For di, hydro, dash, ring: the dash and hydro are removed, the multiplier left
                // at index 0 is then removed and read as 2, and the ring gets two Hydro entries.
                int n = k == 0 ? 1 : multiplier(tokens.remove(0));
                for (int i = 0; i < n; i++) {
                    ring.addHydro(hydro);
                }
                return true;
            }
            if (get(tokens, 0) instanceof LocantList && sep(get(tokens, 1), "-")
                && multiplier(get(tokens, 2)) != -1 && get(tokens, 3) instanceof Hydro) {
                Hydro hydro = (Hydro) get(tokens, 3);
                int pos2 = 4;
                if (sep(get(tokens, 4), "-")) {
                    pos2 = 5;
                }
                if (get(tokens, pos2) instanceof Str) {
                    Str ring = (Str) tokens.get(pos2);
                    int multi = multiplier(tokens.get(2));
                    LocantList locants = (LocantList) tokens.get(0);
                    if (multi != locants.size()) {
                        return false;
                    }
                    // Removes every token before the ring, which keeps the ring at index 0.
                    int end = pos2;
                    while (--end >= 0) {
                        tokens.remove(end);
                    }
                    ring.addHydros(locants, hydro);
                    return true;
                }
            }
            return false;
        }

        @Override
        boolean rewrite(List<Token> tokens) {
            if (hydro(tokens)) {
                return true;
            }
            // Lets the match start after a dash that follows a structure-like token. The sublist
            // writes through to tokens, so once hydro has shrunk it the dash is still at index 1
            // and is removed: X, dash, di, hydro, ring becomes X, ring.
            if (beforeDash(tokens.get(0)) && sep(get(tokens, 1), "-")
                && hydro(tokens.subList(2, tokens.size()))) {
                tokens.remove(1);
                return true;
            }
            return false;
        }
    }

    /**
     * Builds a polycyclic spiro system from "spiro" followed by a bracket holding exactly
     * structure, dash, locants, dash, structure, where the locants include a primed one. The two
     * bracket contents become the rings and the spiro and bracket tokens are replaced by the
     * system.
     */
    static class ComplexSpiro extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (!name(tokens, 0, "spiro")) {
                return false;
            }
            if (!(get(tokens, 1) instanceof BracketToken)) {
                return false;
            }
            List<Token> inside = ((BracketToken) get(tokens, 1)).inside;
            if (inside.size() != 5) {
                return false;
            }
            if (!(get(inside, 0) instanceof Str) || !sep(get(inside, 1), "-")
                || !(get(inside, 2) instanceof LocantList) || !sep(get(inside, 3), "-")
                || !(get(inside, 4) instanceof Str)) {
                return false;
            }
            Str first = (Str) get(inside, 0);
            Str second = (Str) get(inside, 4);
            LocantList locants = (LocantList) get(inside, 2);
            if (!hasPrime(locants)) {
                return false;
            }
            ArrayList<Str> rings = new ArrayList<Str>();
            rings.add(first);
            rings.add(second);
            PolyCyclicSpiroSystem system = new PolyCyclicSpiroSystem(rings, locants);
            tokens.remove(1);
            tokens.remove(0);
            tokens.add(0, str(system));
            return true;
        }
    }

    /**
     * Reads optional locants (bare or bracketed), then "spiro", a multiplier and a structure, and
     * replaces them with a MultipliedSpiroStr; missing locants, multiplier or structure means no
     * match.
     */
    static class SpiroMulStruct extends PrettyRewriter {

        @Override
        boolean rewrite() {
            LocantList locants = locants();
            if (!name("spiro")) {
                return false;
            }
            int multi = multiplier();
            Str structure = structure();
            if (locants == null || multi == -1 || structure == null) {
                return false;
            }
            MultipliedSpiroStr spiro = new MultipliedSpiroStr(structure, multi, locants);
            // The loop removes every consumed token from current - 1 down to the start before the
            // new structure is inserted there.
            int end = this.current;
            while (--end >= 0) {
                remove(end);
            }
            add(0, str(spiro));
            return true;
        }
    }

    /**
     * Builds a monocyclic spiro system from optional multiplier, "spiro", ring-numbering locants
     * and a structure. A hetero chain gives its atom or atom pair; any other structure gives the
     * default atom value 6.
     */
    static class SimpleSpiro extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            // k starts at -1 so that after the optional multiplier it lands on the spiro token:
            // index 0 without a multiplier and 1 with one.
            int k = -1;
            int multi = multiplier(tokens.get(0));
            if (multi == -1) {
                multi = 1;
            } else {
                k++;
            }
            k++;
            if (!name(tokens, k, "spiro")) {
                return false;
            }
            k++;
            if (!(get(tokens, k) instanceof LocantList)) {
                return false;
            }
            LocantList locants = (LocantList) get(tokens, k);
            if (locants.getType() != LocantList.RING_NUMBERING) {
                return false;
            }
            k++;
            Str ring = structureMaybeInBrackets(get(tokens, k));
            if (ring == null) {
                return false;
            }
            // Removes the structure and everything before it, all of which the new spiro token
            // replaces.
            for (int i = k; i >= 0; i--) {
                tokens.remove(i);
            }
            MonoCyclicSpiroSytem system;
            if (ring instanceof HeteroChainStr) {
                HeteroChainStr chain = (HeteroChainStr) ring;
                if (chain.hasBoth()) {
                    system = new MonoCyclicSpiroSytem(locants, chain.getAtom(), chain.getAtom2());
                } else {
                    system = new MonoCyclicSpiroSytem(locants, chain.getAtom());
                }
            } else {
                system = new MonoCyclicSpiroSytem(locants, 6);
            }
            tokens.add(0, str(system));
            return true;
        }
    }

    /**
     * Joins two structures around fused locants: structure, optional "o", optional space or dash,
     * fusion locants, optional space or dash, structure. optional just lets the consuming name
     * call run without affecting the match.
     */
    static class Fused extends PrettyRewriter {

        @Override
        boolean rewrite() {
            Str first = structure();
            if (first == null) {
                return false;
            }
            optional(name("o"));
            optional(name(" ") || name("-"));
            LocantList fusion = fusion();
            if (fusion == null) {
                return false;
            }
            optional(name(" ") || name("-"));
            Str second = structure();
            if (second == null) {
                return false;
            }
            // Removes tokens from the start until the second structure is first, then that
            // structure, then inserts the FusedStr in their place.
            while (get(0) != second) {
                remove(0);
            }
            remove(0);
            add(0, str(new FusedStr(first, second, fusion)));
            return true;
        }
    }

    /**
     * Unwraps a bracket holding only a locant list that directly follows fused locants, inserting
     * a dash after it. This recasts the pair into the "locants, dash" shape that later rules read.
     */
    static class FusedLocantsBeforeLocants extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (!(get(tokens, 0) instanceof LocantList)) {
                return false;
            }
            if (((LocantList) get(tokens, 0)).getType() != LocantList.FUSED_LOCANTS) {
                return false;
            }
            if (!(get(tokens, 1) instanceof BracketToken)) {
                return false;
            }
            BracketToken bracket = (BracketToken) get(tokens, 1);
            if (bracket.inside.size() != 1) {
                return false;
            }
            if (!(bracket.inside.get(0) instanceof LocantList)) {
                return false;
            }
            LocantList inner = (LocantList) bracket.inside.get(0);
            tokens.remove(1);
            tokens.add(1, inner);
            tokens.add(2, new Separator('-'));
            return true;
        }
    }

    /**
     * Unwraps a bracket holding only a locant list that follows primed locants and a dash,
     * inserting a dash after it so the inner locants stand in the plain "locants, dash" form.
     */
    static class SpiroLocantsBeforeLocants extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (!(get(tokens, 0) instanceof LocantList)) {
                return false;
            }
            if (!hasPrime((LocantList) get(tokens, 0))) {
                return false;
            }
            if (!sep(get(tokens, 1), "-")) {
                return false;
            }
            if (!(get(tokens, 2) instanceof BracketToken)) {
                return false;
            }
            BracketToken bracket = (BracketToken) get(tokens, 2);
            if (bracket.inside.size() != 1) {
                return false;
            }
            if (!(bracket.inside.get(0) instanceof LocantList)) {
                return false;
            }
            LocantList inner = (LocantList) bracket.inside.get(0);
            tokens.remove(2);
            tokens.add(2, inner);
            tokens.add(3, new Separator('-'));
            return true;
        }
    }

    /**
     * Offers locants (bare or bracketed) and an optional multiplier, passed as -1 when absent, to
     * the following structure through consume. When the structure accepts them the prefix tokens
     * are removed and the structure, now at the start, remains.
     */
    static class LocantEater extends PrettyRewriter {

        {
            removeDashBefore = true;
        }

        @Override
        boolean rewrite() {
            LocantList locants = locants();
            int multi = multiplier();
            Str structure = structure();
            if (locants == null || structure == null) {
                return false;
            }
            if (!structure.consume(locants, multi)) {
                return false;
            }
            // The structure is at current - 1, so removal begins below it.
            int end = this.current - 1;
            while (--end >= 0) {
                remove(end);
            }
            return true;
        }
    }

    /**
     * Builds a ring from "cyclo": optional multiplier, "cyclo", optional ring-numbering locants, a
     * body, optional hetero atom. With locants a von Baeyer ring is built, otherwise a Cycle whose
     * size comes from a hetero chain's multiplicity, a chain structure's SMILES length, or a
     * carbon-chain number. A multiplier without locants is refused.
     */
    static class Cyclo extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            int k = 0;
            int multi = multiplier(tokens.get(k));
            if (multi != -1) {
                k = 1;
            }
            if (!name(tokens, k++, "cyclo")) {
                return false;
            }
            LocantList locants = null;
            if (get(tokens, k) instanceof LocantList) {
                locants = (LocantList) get(tokens, k++);
                if (locants.getType() != LocantList.RING_NUMBERING) {
                    return false;
                }
            }
            if (multi != -1 && locants == null) {
                return false;
            }
            HeteroChainStr chain = null;
            if (get(tokens, k) instanceof HeteroChainStr) {
                chain = (HeteroChainStr) get(tokens, k);
            }
            int size = -1;
            if (locants == null) {
                if (chain != null) {
                    size = chain.getMultiplicity();
                } else if (get(tokens, k) instanceof StructureToken) {
                    StructureToken token = (StructureToken) tokens.get(k);
                    // A body ending in "ylene" is not turned into a ring; only the cyclo token is
                    // removed and the body stays for later rules.
                    if (multi == -1 && token.getName().endsWith("ylene")) {
                        tokens.remove(0);
                        return true;
                    }
                    if (!token.isChain()) {
                        return false;
                    }
                    // Each character of the basic SMILES counts as one ring atom, so a body whose
                    // basic SMILES is "CCCCCC" gives size 6.
                    size = token.basicSmiles().length();
                } else {
                    size = chainLength(get(tokens, k));
                    if (size == -1) {
                        return false;
                    }
                }
            }
            int atom = 6;
            int atom2 = -1;
            // A hetero atom after the body sets the ring atom unless the body name ends in "an"; k
            // moves onto it so the removal below also deletes it.
            if (hetero(tokens, k + 1) && !get(tokens, k).endsWith("an")) {
                k++;
                atom = HeteroAtomStr.create(tokens.get(k)).getAtno();
            } else if (chain != null) {
                atom = chain.getAtom();
                atom2 = chain.getAtom2();
            }
            Str ring;
            if (locants != null) {
                ring = new VonBaeyerStr(locants, atom, atom2);
            } else {
                ring = new Cycle(size, atom, atom2);
            }
            // Removes tokens k down to 0, all of which the new ring token replaces.
            int end = k + 1;
            while (--end >= 0) {
                tokens.remove(end);
            }
            tokens.add(0, str(ring));
            return true;
        }
    }

    /**
     * Handles disulfide, diselenide and ditelluride names at the start of the list: optional 1,1'
     * locants and dash, optional multiplier, substituent, space, then "disulfide" or "di", selen
     * or tellur, "ide". The substituent, space-separated, is attached multi times to the sulfide
     * or to the chalcogen token, which becomes the parent.
     */
    static class Disulfide extends GlobalRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            int k = 0;
            if (get(tokens, 0) instanceof LocantList && sep(get(tokens, 1), "-")) {
                LocantList locants = (LocantList) get(tokens, 0);
                if (locants.size() != 2) {
                    return false;
                }
                // Only the exact locant pair 1 and 1' is accepted before the substituent.
                if (!locants.getLocant(0).equals(Locant.One) || !locants.getLocant(1).equals(Locant.OnePrime)) {
                    return false;
                }
                k = 2;
            }
            int multi = multiplier(get(tokens, k));
            if (multi == -1) {
                multi = 1;
            } else {
                k++;
            }
            if (structureMaybeInBrackets(get(tokens, k)) == null || !sep(get(tokens, k + 1), " ")) {
                return false;
            }
            Str sub = structureMaybeInBrackets(tokens.get(k));
            Str parent;
            if (name(tokens, k + 2, "disulfide")) {
                parent = (Str) get(tokens, k + 2);
            } else {
                if (!name(tokens, k + 2, "di")
                    || !name(tokens, k + 3, "selen") && !name(tokens, k + 3, "tellur")
                    || !name(tokens, k + 4, "ide")) {
                    return false;
                }
                parent = (Str) tokens.get(k + 3);
                // The chalcogen token is turned into the doubled form: its value is concatenated
                // with itself plus a fixed annotation and its name is wrapped as di...ide.
                parent.setValue(parent.getValue() + parent.getValue() + " |$ester;ester$|");
                parent.setName("di" + parent.getName() + "ide");
                // For methyl, space, di, selen, ide these removals leave methyl, space, selen, and
                // the loop below leaves only selen.
                tokens.remove(k + 4);
                tokens.remove(k + 2);
            }
            for (int i = k + 1; i >= 0; i--) {
                tokens.remove(i);
            }
            for (int i = 0; i < multi; i++) {
                if (multi > 1) {
                    sub = sub.cloneMe();
                }
                sub.setSpaceSeparated(true);
                parent.addSubstituent(null, sub);
            }
            return true;
        }
    }

    /**
     * Moves a locant list that stands before a structure onto that structure. Because it is a
     * BackwardsRewriter, start positions are tried from the right, so the rightmost such pair
     * binds first. Pass 0 only acts when another locant list precedes the match; passes below 2
     * accept only the strict placement, and pass 2 falls back to addLocantsBefore.
     */
    static class LocantsBeforeRewriter extends BackwardsRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (pass == 0 && !(before instanceof LocantList)) {
                return false;
            }
            if (!(tokens.get(0) instanceof LocantList)) {
                return false;
            }
            if (!sep(get(tokens, 1), "-") && !sep(get(tokens, 1), zeroWidthSpace)) {
                return false;
            }
            if (!(get(tokens, 2) instanceof Str)) {
                return false;
            }
            Str structure = (Str) get(tokens, 2);
            // Mono-atomic structures do not take leading locants here, except oxy.
            if (structure.isMonoAtomic() && !structure.is("oxy")) {
                return false;
            }
            LocantList locants = (LocantList) tokens.get(0);
            if (locants.getType() == LocantList.FUSED_LOCANTS) {
                return false;
            }
            if (!structure.tryAddLocantsBefore(locants, true)) {
                if (pass < 2) {
                    return false;
                }
                if (!structure.addLocantsBefore(locants)) {
                    return false;
                }
            }
            tokens.remove(1);
            tokens.remove(0);
            return true;
        }
    }

    /**
     * Gives bracketed locants to a structure that ends the list, removing the bracket token when
     * addLocantsBefore accepts them.
     */
    static class BracketedLocants extends PrettyRewriter {

        @Override
        boolean rewrite() {
            LocantList locants = bracketedLocants();
            Str structure = structure();
            if (locants == null || structure == null || !eol()) {
                return false;
            }
            if (!structure.addLocantsBefore(locants)) {
                return false;
            }
            remove(0);
            return true;
        }
    }

    /**
     * For a list of exactly cyclic structure, dash, single locant, dash, structure, inserts a "yl"
     * ending before the last structure. The locant then precedes an ending, which EndingWithLocant
     * can attach to the ring.
     */
    static class StructureSuffixRewriter extends GlobalRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() != 5) {
                return false;
            }
            if (!(get(tokens, 0) instanceof Str) || !sep(get(tokens, 1), "-")
                || simpleLocant(get(tokens, 2)) == null || !sep(get(tokens, 3), "-")
                || !(get(tokens, 4) instanceof Str)) {
                return false;
            }
            Str parent = (Str) get(tokens, 0);
            if (!parent.isCyclic()) {
                return false;
            }
            tokens.add(4, new EndingToken("yl", "|"));
            return true;
        }
    }

    /**
     * Replaces "sec" or "tert", dash and a chain structure with the matching branched chain. The
     * sec form needs a "yl" to follow; peek checks it without consuming, so that ending stays in
     * the list.
     */
    static class SecTert extends PrettyRewriter {

        @Override
        boolean rewrite() {
            boolean sec;
            if (name("sec")) {
                sec = true;
            } else if (name("tert")) {
                sec = false;
            } else {
                return false;
            }
            if (!name("-")) {
                return false;
            }
            Str chain = structure();
            if (chain == null) {
                return false;
            }
            if (sec && !peek(name("yl"))) {
                return false;
            }
            // All tokens from current - 1 down to the start are removed, and the new chain takes
            // their place.
            int end = this.current;
            while (--end >= 0) {
                remove(end);
            }
            add(0, str(sec ? SecChainStr.create(chain) : TertChainStr.create(chain)));
            return true;
        }
    }

    /**
     * Turns "epi" followed by a bridge structure into an epi token carrying the bridge, renamed
     * with an "epi" prefix, as a substituent. Optional leading locants and dash become the epi
     * token's locantsBefore. An epi token that already has substituents is skipped, so each one is
     * handled once.
     */
    static class Epi extends Rewriter {

        {
            removeDashBefore = true;
        }

        @Override
        boolean rewrite(List<Token> tokens) {
            int k = 0;
            if (get(tokens, 0) instanceof LocantList && sep(get(tokens, 1), "-")) {
                k = 2;
            }
            if (!name(tokens, k, "epi")) {
                return false;
            }
            if (structureMaybeInBrackets(get(tokens, k + 1)) == null) {
                return false;
            }
            Str epi = (Str) tokens.get(k);
            if (epi.substituents != null) {
                return false;
            }
            Str bridge = structureMaybeInBrackets(tokens.remove(k + 1));
            if (k == 2) {
                tokens.remove(1);
                epi.locantsBefore = (LocantList) tokens.remove(0);
            }
            bridge.setName("epi" + bridge.getName());
            epi.addSubstituent(null, bridge);
            return true;
        }
    }

    static class Ano extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (!name(tokens, 1, "ano")) {
                return false;
            }
            throw new RuntimeException("TODO");
        }
    }

    static class SpecialPolyFused extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (multiplier(tokens.get(0)) == -1) {
                return false;
            }
            return false;
        }
    }

    /**
     * A hetero atom followed by "anthrene" becomes a PhenoIneStr built from that single atom with
     * no second atom.
     */
    static class HeterAnthrene extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (hetero(tokens, 0) && name(tokens, 1, "anthrene")) {
                tokens.remove(1);
                tokens.add(0, str(PhenoIneStr.create(HeteroAtomStr.create(tokens.remove(0)), null)));
                return true;
            }
            return false;
        }
    }

    /**
     * Reads "phen" without suffixes or substituents, optional "o", a hetero atom, then
     * "phosphine", "arsine", or a second hetero atom and "ine", and replaces them with a
     * PhenoIneStr. When the second hetero atom is absent but "ine" follows, the structure is built
     * with a null second atom.
     */
    static class PhenoIne extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (!token("phen")) {
                return false;
            }
            optional(name("o"));
            HeteroAtomStr first = hetero();
            if (first == null) {
                return false;
            }
            HeteroAtomStr second;
            if (name("phosphine")) {
                second = new HeteroAtomStr("phosphine", 15);
            } else if (name("arsine")) {
                second = new HeteroAtomStr("arsine", 33);
            } else {
                second = hetero();
                if (!name("ine")) {
                    return false;
                }
            }
            int end = this.current;
            while (--end >= 0) {
                remove(end);
            }
            add(0, str(PhenoIneStr.create(first, second)));
            return true;
        }
    }

    static class AnnuleneRewriter extends PrettyRewriter {

        @Override
        boolean rewrite() {
            boolean benzo = false;
            if (name("benz")) {
                if (!name("o")) {
                    return false;
                }
                benzo = true;
            }
            LocantList locants = bracketedLocants();
            if (locants == null) {
                return false;
            }
            if (locants.getSimpleLocant() == null) {
                return false;
            }
            if (!name("annulene")) {
                return false;
            }
            throw new RuntimeException("TODO");
        }
    }

    /**
     * Builds Hantzsch–Widman rings: optional locants (no stereo or primed ones, and including 1 or
     * an ortho/meta/para one), a hetero run from parseHeteros, and an optional ending, from which
     * HantzschWidmanStr.create builds the ring or returns null. An "ol" ending followed by "ine"
     * or "id" is read as "oline" or "olid".
     */
    static class HantzschWidman extends PrettyRewriter {

        @Override
        boolean rewrite() {
            // The ox plus ine pair is matched first and replaced by a fixed structure token
            // instead of going through the ring builder.
            if (name(0, "ox") && name(1, "ine")) {
                remove(1);
                remove(0);
                add(0, StructureToken.create("oxine", "OC1=CC=CC2=C1N=CC=C2 |$;;7;;5;;;;;;$|"));
                return true;
            }
            LocantList locants = locants();
            if (locants != null) {
                if (locants.isStereo() || hasPrime(locants)) {
                    return false;
                }
                if (!hasOne(locants)) {
                    return false;
                }
            }
            ArrayList<HeteroAtomStr> heteros = new ArrayList<HeteroAtomStr>();
            // tokens() starts at the current start position, so the relative cursor can be passed
            // straight to parseHeteros and its result used as the new cursor.
            this.current = parseHeteros(tokens(), this.current, heteros);
            if (this.current == -1 || heteros.isEmpty()) {
                return false;
            }
            EndingToken ending = ending();
            String endingName = null;
            if (ending != null) {
                if (ending.equalsName("ol")) {
                    if (name("ine")) {
                        endingName = "oline";
                    } else if (name("id")) {
                        endingName = "olid";
                    }
                }
                if (endingName == null) {
                    endingName = ending.getName();
                }
            }
            HantzschWidmanStr ring = HantzschWidmanStr.create(locants, heteros, endingName);
            if (ring == null) {
                return false;
            }
            int end = this.current;
            while (--end >= 0) {
                remove(end);
            }
            add(0, str(ring));
            return true;
        }
    }

    /**
     * Builds a benzo-fused hetero ring: optional locants, "benz" plus optional "o", "benzo" or
     * "benzoyl", optional dash and locants, a hetero run, then a ring-size ending: ole or yl 5,
     * ine 6, epine 7. Missing locants default by hetero count: one gives 1, two give 1,4 in a
     * 7-ring and 1,3 otherwise, three give 1,2,3; setLocants then assigns them.
     */
    static class BenzoFused extends PrettyRewriter {

        @Override
        boolean rewrite() {
            LocantList locants = locants();
            // && binds tighter than ||, so the first alternative is "benz" with an optional "o".
            if (name("benz") && optional(name("o")) || name("benzo") || name("benzoyl")) {
                if (locants == null && token("-")) {
                    locants = locants();
                    if (locants == null) {
                        return false;
                    }
                }
                ArrayList<HeteroAtomStr> heteros = new ArrayList<HeteroAtomStr>();
                // A "thiole" token is split: the cursor steps back onto it, a "thi" structure is
                // inserted before it and it is renamed "ol", so the hetero run sees thi.
                if (name("thiole")) {
                    // split "thiole" into "thi" + "ol"
                    this.current--;
                    add(this.current, StructureToken.create("thi", "S"));
                    get(this.current + 1).setName("ol");
                }
                this.current = parseHeteros(tokens(), this.current, heteros);
                if (this.current == -1 || heteros.isEmpty()) {
                    return false;
                }
                int size;
                if (name("ole")) {
                    size = 5;
                    // After "ole" an "ine" is consumed if present; its result does not affect the
                    // ring size.
                    name("ine");
                } else if (name("yl")) {
                    size = 5;
                    // "yl" fixes size 5 but is stepped back over so it stays in the list for later
                    // rules.
                    this.current--;
                } else if (name("ine")) {
                    size = 6;
                } else if (name("epine")) {
                    size = 7;
                } else {
                    return false;
                }
                if (locants == null) {
                    switch (heteros.size()) {
                        case 1:
                            locants = LocantList.simpleList(new int[]{1});
                            break;
                        case 2:
                            if (size == 7) {
                                locants = LocantList.simpleList(1, 4);
                            } else {
                                locants = LocantList.simpleList(1, 3);
                            }
                            break;
                        case 3:
                            locants = LocantList.simpleList(1, 2, 3);
                            break;
                        default:
                            return false;
                    }
                }
                if (!setLocants(heteros, locants, size)) {
                    return false;
                }
                int end = this.current;
                while (--end >= 0) {
                    remove(end);
                }
                add(0, str(new BenzoFusedStr(size, heteros, locants)));
                return true;
            }
            return false;
        }
    }

    /**
     * At the start of the list, structure, space, "alcohol" becomes the alcohol token with the
     * structure attached as a space-separated substituent.
     */
    static class AlcoholRewriter extends GlobalRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 3) {
                return false;
            }
            if (!(tokens.get(0) instanceof Str) || !sep(get(tokens, 1), " ") || !name(tokens, 2, "alcohol")) {
                return false;
            }
            Str alcohol = (Str) get(tokens, 2);
            tokens.remove(1);
            Str sub = (Str) tokens.remove(0);
            sub.setSpaceSeparated(true);
            alcohol.addSubstituent(null, sub);
            return true;
        }
    }

    /**
     * Handles space-separated class names such as ethers, ketones, oxides or salts: the
     * substituent before the space is attached to the class word after it. The match must start
     * the list or follow a space; from pass 2 a single leading locant is allowed and must exist on
     * the parent.
     */
    static class SpaceClass extends PrettyRewriter {

        /**
         * Class words are recognised by name endings or exact names, or by a single "salt" suffix,
         * or by "sulf" with a single "ide" suffix.
         */
        static boolean isSpaceClass(Token token) {
            if (!(token instanceof Str)) {
                return false;
            }
            String name = token.getName();
            if (name.endsWith("oxide") || name.endsWith("one") || name.equals("ketoxime")
                || name.equals("ketone oxime") || name.endsWith("ether") || name.equals("anhydride")) {
                return true;
            }
            Str s = (Str) token;
            if (s.suffixes != null && s.suffixes.size() == 1) {
                String suffixName = s.suffixes.get(0).getName();
                if (suffixName.equals("salt")) {
                    return true;
                }
                if (name.equals("sulf") && suffixName.equals("ide")) {
                    return true;
                }
            }
            return false;
        }

        @Override
        boolean rewrite() {
            if (get(-1) != null && !sep(get(-1), " ")) {
                return false;
            }
            Locant locant = null;
            if (pass >= 2) {
                LocantList locants = locants();
                if (locants != null) {
                    if (locants.size() != 1) {
                        return false;
                    }
                    locant = locants.getLocant(0);
                }
            }
            int multi = multiplier();
            // explicitSingle records that the name spelled a multiplier of 1, as distinct from
            // none at all.
            boolean explicitSingle = multi == 1;
            if (multi == -1) {
                multi = 1;
            }
            Str sub = structure();
            if (sub == null || !name(" ")) {
                return false;
            }
            if (sub.is("hydrogen")) {
                return false;
            }
            int n = 1;
            // If "mon" or "mono" matches it is consumed and n stays 1; only "di" after the space
            // sets the parent multiplicity to 2.
            if (!name("mon") && !name("mono") && name("di")) {
                n = 2;
            }
            Str parent = structure();
            if (parent == null) {
                return false;
            }
            // Apart from the class words, a single sodium before a parent is also accepted.
            if (!isSpaceClass(parent) && (!sub.is("sodium") || n != 1)) {
                return false;
            }
            if (locant != null && !parent.hasLocant(locant)) {
                return false;
            }
            // A sulf parent needs a substituent with an explicit radical; without substituents it
            // is replaced by a fresh EtherStr(16).
            if (parent.is("sulf")) {
                if (!sub.hasExplicitRadical()) {
                    return false;
                }
                if (!parent.hasSubstituents()) {
                    parent = new EtherStr(16);
                }
            }
            parent.multiplicity = n;
            String name = parent.getName();
            // A symmetric class word with one unmultiplied substituent at the list start (for
            // example a single alkyl before "ketone") gets that substituent twice.
            if (multi == 1 && get(-1) == null && (parent.isSimpleEther() || parent.is("ketone")
                || parent.is("sulfone") || name.endsWith("oxide") && !name.equals("hydroxide"))
                && parent.substituents == null) {
                // symmetric class name: the single substituent counts twice
                multi = 2;
            }
            // Removes every consumed token and puts the parent, possibly the new EtherStr, at the
            // start.
            int end = this.current;
            while (--end >= 0) {
                remove(end);
            }
            add(0, parent);
            // An ether preceded by an "...ethylene glycol" structure stores it through setEther
            // instead of as a substituent.
            if (parent.is("ether") && sub.getName().endsWith("ethylene glycol")) {
                ((EtherStr) parent).setEther(sub);
                return true;
            }
            if (sub.is("oxime")) {
                // An oxime is attached once with its count in multiplicity; other substituents are
                // cloned per count and marked space-separated.
                sub.explicitSingle = explicitSingle;
                sub.multiplicity = multi;
                parent.addSubstituent(locant, sub);
            } else {
                for (int i = 0; i < multi; i++) {
                    if (multi > 1) {
                        sub = sub.cloneMe();
                    }
                    sub.setSpaceSeparated(true);
                    sub.explicitSingle = explicitSingle;
                    parent.addSubstituent(locant, sub);
                }
            }
            return true;
        }
    }

    /**
     * Reads multiplier, "hydrogen", space, optional multiplier and an acid structure, and adds one
     * space-separated hydro structure per count to the acid. Only the tokens before pos are
     * removed, so a multiplier after the space stays in front of the acid: di, hydrogen, space,
     * phosphate leaves just phosphate.
     */
    static class Hydrogen extends PrettyRewriter {

        @Override
        boolean rewrite() {
            int multi = multiplier();
            if (multi == -1 || !name("hydrogen") || !name(" ")) {
                return false;
            }
            int pos = current;
            optional(multiplier());
            Str structure = structure();
            if (structure == null || !structure.isAcid()) {
                return false;
            }
            // A template clone whose own clones are attached, so every attachment is a separate
            // object.
            StructureToken hydro = new StructureToken("hydro", "[H+]").cloneMe();
            hydro.setSpaceSeparated(true);
            while (--multi >= 0) {
                structure.addSubstituent(null, hydro.cloneMe());
            }
            while (--pos >= 0) {
                remove(pos);
            }
            return true;
        }
    }

    /**
     * Handles two single locants before a structure that is followed by an ending or a separator.
     * The second locant and its dash are taken out; if an EndingToken follows and the structure
     * has no default locants, they are put back after the structure: l1, dash, l2, dash, S, E
     * becomes l1, dash, S, dash, l2, dash, E. Otherwise the second locant goes to the structure
     * through addLocantsBefore.
     */
    static class DoubleLocantBeforeRewriter extends BackwardsRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            // must be 1,2-ylene
            if (tokens.size() < 5) {
                return false;
            }
            if (simpleLocant(tokens.get(0)) == null
                || !sep(get(tokens, 1), "-")
                || simpleLocant(tokens.get(2)) == null
                || !sep(get(tokens, 3), "-")
                || !(get(tokens, 4) instanceof Str)
                || !(get(tokens, 5) instanceof EndingToken || get(tokens, 5) instanceof Separator)) {
                return false;
            }
            Str s = (Str) get(tokens, 4);
            Token dash = tokens.remove(3);
            LocantList l = (LocantList) tokens.remove(2);
            if (get(tokens, 3) instanceof EndingToken && !s.hasDefaultLocants()) {
                tokens.add(3, dash);
                tokens.add(4, l);
                tokens.add(5, dash);
            } else {
                s.addLocantsBefore(l);
            }
            return true;
        }
    }

    /**
     * Attaches a stereo-descriptor list to the structure that follows, with an optional dash
     * between. In pass 1 the list is left alone when any later token has all the listed locants,
     * since it could belong there.
     */
    static class StereoRewriter extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (!stereo(get(0))) {
                return false;
            }
            current++;
            optional(name("-"));
            Str structure = structure();
            if (structure == null) {
                return false;
            }
            LocantList locants = (LocantList) get(0);
            if (pass == 1) {
                if (anyStructureHas(locants, remainingTokens())) {
                    return false; // ambig
                }
            }
            structure.addStereo(locants);
            // The structure sits at current - 1; removal runs from just below it to the start,
            // deleting the descriptors and dash.
            int end = this.current - 1;
            while (--end >= 0) {
                remove(end);
            }
            return true;
        }
    }

    /**
     * Processes bracket tokens. A bracket with several tokens gets one nested rewrite round on its
     * contents through the parser's rewriteOnce, which re-enters the same rule objects and
     * collects any moved-out structure into components. A bracket with one token is replaced by
     * that token when it is another bracket, a MultipliedSystemStr, or, from pass 2, any Str.
     */
    class BracketRewriter extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (!(get(0) instanceof BracketToken)) {
                return false;
            }
            List<Token> inside = ((BracketToken) get(0)).inside;
            if (inside.size() > 1) {
                // The inner list is the bracket's own, so the nested round edits the bracket in
                // place and the outer token list does not change shape.
                return rewriteOnce(inside, true);
            } else {
                Token token = inside.get(0);
                if (canRemoveSingle(token)) {
                    remove(0);
                    add(0, token);
                    lastRewriter = this;
                    return true;
                }
                return false;
            }
        }

        private boolean canRemoveSingle(Token token) {
            if (token instanceof BracketToken) {
                return true;
            }
            if (token instanceof Str
                && (pass >= 2 || token instanceof MultipliedSystemStr)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Attaches a salt or hydrate to the acid structure at the match start, unless a multiplier
     * precedes it. Acid, optional space, "hydrate" gives a hydrate suffix; otherwise optional
     * multiplier, optional Hydro and a mono-atomic base with exactly one SALT suffix and no
     * substituents give a SaltEnding carrying the base value and count.
     */
    static class SaltRewriter extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (multiplier(before) != -1) {
                return false;
            }
            if (tokens.size() < 3) {
                return false;
            }
            if (!(tokens.get(0) instanceof Str)) {
                return false;
            }
            Str acid = (Str) tokens.get(0);
            if (acid.is("hydrogen")) {
                return false;
            }

            int k = 1;
            if (sep(get(tokens, 1), " ")) {
                k++;
            }
            if (name(tokens, k, "hydrate")) {
                acid.addSuffix(suffix((EndingToken) tokens.get(k), null, 1));
                for (int i = k; i > 0; i--) {
                    tokens.remove(i);
                }
                return true;
            }

            // bonded is set when a hydro token sits between the multiplier and the base and is
            // passed into the SaltEnding.
            boolean bonded = false;
            int multi = multiplier(get(tokens, k));
            if (multi == -1) {
                multi = 1;
            } else {
                k++;
            }
            if (get(tokens, k) instanceof Hydro) {
                bonded = true;
                k++;
            }

            if (get(tokens, k) instanceof Str) {
                Str base = (Str) get(tokens, k);
                if (!base.isMonoAtomic()) {
                    return false;
                }
                if (base.suffixes == null || base.suffixes.size() != 1 || base.substituents != null) {
                    return false;
                }
                Suffix suffix = base.suffixes.get(0);
                if (suffix.getType() != Suffix.SALT) {
                    return false;
                }
                // A sulf base with an ide suffix is refused when the acid has an explicit radical.
                if (base.is("sulf") && suffix.is("ide")) {
                    if (acid.hasExplicitRadical()) {
                        return false;
                    }
                }
                // Removes the tokens from the base at index k down to index 1, so only the acid
                // remains.
                for (int i = k; i > 0; i--) {
                    tokens.remove(i);
                }
                SaltEnding e = new SaltEnding(suffix.getValue(), multi, base.getValue(), 1, bonded);
                e.setName(suffix.getName());
                acid.addSuffix(e);
                return true;
            }
            return false;
        }

        /**
         * True for a PolyMethylene or a structure with an ene or ylene suffix.
         */
        private boolean isEne(Str acid) {
            if (acid instanceof PolyMethylene) {
                return true;
            }
            if (acid.hasSuffixName("ene") || acid.hasSuffixName("ylene")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Moves a "... salt" structure out of the token list into the parser's components. It must
     * start the list or follow a space, comma or zero-width space; the optional multiplier becomes
     * the moved structure's multiplicity. After success a space before the start position is
     * removed as well.
     */
    static class ExplicitSalt extends PrettyRewriter {

        {
            removeSpaceBefore = true;
        }

        @Override
        boolean rewrite() {
            if (get(-1) != null) {
                if (!name(-1, " ") && !name(-1, ",") && !name(-1, zeroWidthSpace)) {
                    return false;
                }
            }
            int multi = multiplier();
            if (multi == -1) {
                multi = 1;
            }
            Str structure = structure();
            if (structure == null || !name(" ") || !name("salt")) {
                return false;
            }
            // Steps back so ending() re-reads the salt token, which is converted into the
            // structure's suffix.
            current--; // suffix
            structure.addSuffix(suffix(ending(), null, 1));
            this.outsideComponent = structure;
            this.outsideComponent.multiplicity = multi;
            // Every matched token is removed, so afterwards the structure exists only as
            // outsideComponent, which rewriteOnce adds to components.
            int end = this.current;
            while (--end >= 0) {
                remove(end);
            }
            return true;
        }
    }

    /**
     * For di, A, di, B, space, ether, the removals leave di, space, ether and a bracket holding A
     * and B is inserted after the first di, so both substituents share one multiplier before the
     * ether.
     */
    static class DiDiEther extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (multiplier() != 2) {
                return false;
            }
            Str a = structure();
            if (a == null) {
                return false;
            }
            if (multiplier() != 2) {
                return false;
            }
            Str b = structure();
            if (b == null) {
                return false;
            }
            if (name(" ") && name("ether")) {
                remove(3);
                remove(2);
                remove(1);
                add(1, new BracketToken(a, b));
                return true;
            }
            return false;
        }
    }

    /**
     * Removes the last space separator that has at least one token after it, when a structure
     * stands before it and a Str after it, and marks the left structure as space-separated. The
     * search runs from the right, so only the rightmost space is considered. Class words,
     * disulfide, ester, ester parents and acetal after the space refuse the match unless the left
     * structure is hydrogen, in which case those checks are skipped.
     */
    static class SpaceSubstituent extends GlobalRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            int k = tokens.size() - 3;
            for (; k >= 0; k--) {
                if (sep(get(tokens, k + 1), " ")) {
                    break;
                }
            }
            if (k < 0) {
                return false;
            }
            if (structureMaybeInBrackets(get(tokens, k)) == null) {
                return false;
            }
            Str a = structureMaybeInBrackets(get(tokens, k));
            if (!(get(tokens, k + 2) instanceof Str)) {
                return false;
            }
            Str b = (Str) get(tokens, k + 2);
            if (a.is("hydrogen")) {
                // use Hydrogen rewriter instead
            } else if (SpaceClass.isSpaceClass(b)
                || b.is("disulfide") || b.is("ester") || b.isEsterParent()
                || b.is("acetal")) {
                return false;
            }
            a.setSpaceSeparated(true);
            tokens.remove(k + 1);
            return true;
        }
    }

    /**
     * Reads an ester-like name: optional simple locants and dash, optional multiplier, structure
     * A, space, structure B. The ester parent receives A, space-separated, once per count, at the
     * given locants. If B is not an ester parent but A is, the roles swap, provided there are no
     * locants or multiplier and A is not a separate fragment.
     */
    static class ImplicitEsterRewriter extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (before != null && !sep(before, " ") && !sep(before, zeroWidthSpace)) {
                return false;
            }
            LocantList locants = null;
            int k = 0;
            if (simpleLocants(tokens.get(0)) && sep(get(tokens, 1), "-")) {
                locants = (LocantList) tokens.get(0);
                if (locants.isOrthoMetaPara()) {
                    return false;
                }
                k = 2;
            }
            int multi = multiplier(tokens.get(k));
            boolean explicitSingle = multi == 1;
            if (multi != -1) {
                k++;
            } else {
                multi = 1;
            }
            if (structureMaybeInBrackets(get(tokens, k)) != null) {
                if (sep(get(tokens, k + 1), " ") && get(tokens, k + 2) instanceof Str) {
                    Str a = structureMaybeInBrackets(tokens.get(k));
                    Str b = (Str) get(tokens, k + 2);
                    // Locants refer to positions on the parent after the space, so a parent
                    // without them rules out this reading.
                    if (locants != null && !b.hasLocants(locants)) {
                        return false;
                    }
                    if (!b.isEsterParent()) {
                        if (SpaceClass.isSpaceClass(b)) {
                            return false;
                        }

                        if (!a.isEsterParent() || multi != 1 || locants != null) {
                            return false; //methyltoluene
                        }
                        if (a.isSeparateFragment()) {
                            return false; //water dioxide
                        }
                        Str tmp = b;
                        b = a;
                        a = tmp;
                    }
                    // A count mismatch is only checked once the ester reading is settled, and then
                    // raises an error instead of declining.
                    if (locants != null && multi != locants.size()) {
                        throw new NameImportException.ParseException("Number of locants (" + locants.size() + ") does not match multiplier (" + multi + ") in " + tokens);
                    }
                    // After removing the space and A, B is at index k, so the loop deletes B and
                    // every earlier match token, and the chosen parent is put back at index 0;
                    // with locants, 1, dash, A, space, B becomes just the parent.
                    tokens.remove(k + 1);
                    tokens.remove(k);
                    while (k >= 0) {
                        tokens.remove(k--);
                    }
                    tokens.add(0, b);
                    for (int i = 0; i < multi; i++) {
                        if (multi > 1) {
                            a = a.cloneMe();
                        }
                        a.setSpaceSeparated(true);
                        a.explicitSingle = explicitSingle;
                        b.addSubstituent(locants == null ? null : locants.getLocant(i), a);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Builds an explicit ester: one or more "optional multiplier, structure, space" groups up to
     * the word "ester", then optionally space and an ester parent. Without that trailing parent
     * the first collected structure must be one and becomes the parent. The new EsterStr gets the
     * others as space-separated substituents, then the parent, and replaces every matched token.
     */
    static class ExplicitEster extends GlobalRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 5) {
                return false;
            }

            int k = 0;
            List<Str> cats = new ArrayList<Str>();
            // Each step skips a structure and its space; a missing structure or space ends
            // collection early.
            for (; !name(tokens, k, "ester"); k += 2) {
                int multi = multiplier(get(tokens, k));
                boolean explicitSingle = multi == 1;
                if (multi == -1) {
                    multi = 1;
                } else {
                    k++;
                }
                if (structureMaybeInBrackets(get(tokens, k)) == null) {
                    break;
                }
                if (!sep(get(tokens, k + 1), " ")) {
                    break;
                }
                Str cation = structureMaybeInBrackets(tokens.get(k));
                if (cation.isSalt()) {
                    return false;
                }
                // A multiplied group is expanded into clones, so cats holds one entry per copy.
                for (int i = 0; i < multi; i++) {
                    if (multi > 1) {
                        cation = cation.cloneMe();
                    }
                    cation.explicitSingle = explicitSingle;
                    cats.add(cation);
                }
            }
            if (cats.isEmpty()) {
                return false;
            }
            if (!get(tokens, k).getName().equals("ester")) {
                return false;
            }
            // For methyl, space, ester, space, X the tokens collapse to one EsterStr holding
            // methyl then X.
            Str ester = new EsterStr();
            Str structure;
            if (sep(get(tokens, k + 1), " ")) {
                if (!(get(tokens, k + 2) instanceof Str)) {
                    return false;
                }
                structure = (Str) get(tokens, k + 2);
                if (!structure.isEsterParent()) {
                    return false;
                }
                tokens.remove(k + 2);
                tokens.remove(k + 1);
            } else {
                if (!cats.get(0).isEsterParent()) {
                    return false;
                }
                structure = cats.remove(0);
            }
            int end = k + 1;
            while (--end >= 0) {
                tokens.remove(end);
            }
            tokens.add(0, ester);
            for (Str cat : cats) {
                cat.setSpaceSeparated(true);
                ester.addSubstituent(null, cat);
            }
            ester.addSubstituent(null, structure);
            return true;
        }
    }

    /**
     * Joins two structures, the second optionally preceded by a space and a multiplier, into an
     * AggregateStr when at least one is a separate fragment and neither has an explicit radical.
     * With multiplier 2 the aggregate holds the first structure and two clones of the second.
     */
    static class AggregateRewriter extends PrettyRewriter {

        @Override
        boolean rewrite() {
            Str structure1 = structure();
            if (structure1 == null) {
                return false;
            }
            optional(name(" "));
            int multi = multiplier();
            Str structure2 = structure();
            if (structure2 == null) {
                return false;
            }
            if (!structure1.isSeparateFragment() && !structure2.isSeparateFragment()) {
                return false;
            }
            if (structure1.hasExplicitRadical() || structure2.hasExplicitRadical()) {
                return false;
            }
            int end = this.current;
            while (--end >= 0) {
                remove(end);
            }
            if (multi == -1) {
                add(0, new AggregateStr(structure1, structure2));
            } else {
                List<Str> strs = new ArrayList<Str>(multi + 1);
                strs.add(structure1);
                for (int i = 0; i < multi; i++) {
                    strs.add(structure2.clone());
                }
                add(0, new AggregateStr(strs));
            }
            return true;
        }
    }

    /**
     * For structure, space, "peroxide", space, structure, both structures are attached
     * space-separated to the peroxide token at offset 2, and the other four tokens are removed by
     * skipping offset 2 in the loop.
     */
    static class Oxide extends PrettyRewriter {

        @Override
        boolean rewrite() {
            Str left = structure();
            if (left == null) {
                return false;
            }
            if (!name(" ")) {
                return false;
            }
            if (!name("peroxide")) {
                return false;
            }
            if (!name(" ")) {
                return false;
            }
            Str right = structure();
            if (right == null) {
                return false;
            }
            Str s = (Str) get(2);
            s.addSubstituent(null, left);
            s.addSubstituent(null, right);
            left.setSpaceSeparated(true);
            right.setSpaceSeparated(true);
            int end = this.current;
            while (--end >= 0) {
                if (end != 2) {
                    remove(end);
                }
            }
            return true;
        }
    }

    static class MultipliedStructure extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (insideBrackets) {
                return false;
            }
            if (!atBeginningOrAfterSpace()) {
                return false;
            }
            if (multiplier() == -1) {
                return false;
            }
            Str s = structure();
            if (s == null) {
                return false;
            }
            if (s.substituents != null) {
                return false;
            }
            if (!atEndOrBeforeSpace()) {
                return false;
            }
            throw new RuntimeException("Multiplied Structure");
        }
    }

    /**
     * For a list of exactly locants, dash, multiplier, structure, where the locant count equals
     * the multiplier and the structure has no substituents, the four tokens are replaced by one
     * MultipliedSystemStr.
     */
    static class MultipliedSystemRewriter extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() != 4) {
                return false;
            }
            if (!(tokens.get(0) instanceof LocantList)) {
                return false;
            }
            LocantList locants = (LocantList) tokens.get(0);
            if (!sep(get(tokens, 1), "-")) {
                return false;
            }
            int multi = multiplier(get(tokens, 2));
            if (multi == -1) {
                return false;
            }
            if (locants.size() != multi) {
                return false;
            }
            Str structure = structureMaybeInBrackets(get(tokens, 3));
            if (structure == null || structure.substituents != null) {
                return false;
            }
            MultipliedSystemStr mults = new MultipliedSystemStr(multi, structure, locants);
            for (int i = 3; i >= 0; i--) {
                tokens.remove(i);
            }
            tokens.add(0, mults);
            return true;
        }
    }

    /**
     * A "benz" structure followed by "o" gets a fixed structure value and the "o" token is
     * removed.
     */
    static class Benzo extends PrettyRewriter {

        @Override
        boolean rewrite() {
            Str structure = structure();
            if (structure == null || !structure.is("benz")) {
                return false;
            }
            if (!name("o")) {
                return false;
            }
            remove(1);
            structure.setValue("Cc1ccccc1 |$1;;2;3;4;5;6;$|");
            return true;
        }
    }

    /**
     * A "thiole" token is split into a "thi" structure and an "ol" ending.
     */
    static class ThiolBreaker extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (name(tokens, 0, "thiole")) {
                tokens.remove(0);
                tokens.add(0, StructureToken.create("thi", "S"));
                tokens.add(1, new EndingToken("ol", "O"));
                return true;
            }
            return false;
        }
    }

    /**
     * "poly" followed by a bracket with one inner token is replaced by that inner token, and the
     * shared conversion state is marked approximate. bracket() does not move the cursor, so the
     * bracket is at offset 1.
     */
    static class Poly extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (!name("poly")) {
                return false;
            }
            BracketToken bracket = bracket();
            if (bracket == null || bracket.inside.size() != 1) {
                return false;
            }
            remove(1);
            remove(0);
            add(0, bracket.inside.get(0));
            N2S.getState().approximate = true;
            return true;
        }
    }

    /**
     * A bracket whose only content is an ending is replaced by that ending.
     */
    static class BracketRemover extends PrettyRewriter {

        @Override
        boolean rewrite() {
            BracketToken br = bracket();
            if (br == null) {
                return false;
            }
            if (br.inside.size() != 1) {
                return false;
            }
            Token token = br.inside.get(0);
            if (!(token instanceof EndingToken)) {
                return false;
            }
            this.remove(0);
            this.add(0, token);
            return true;
        }
    }

    /**
     * Drops a "mono" token; "mono" followed by "anhydride" raises a ParseException instead.
     */
    static class MonoRemover extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (name("mono")) {
                if (name("anhydride")) {
                    throw new NameImportException.ParseException("monoanhydride not supported yet");
                }
                remove(0);
                return true;
            }
            return false;
        }
    }

    /**
     * Drops a zero-width space separator, except after a locant list whose entries are all numeric
     * or Greek.
     */
    static class NbSpRemover extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (sep(get(tokens, 0), RevolutionParser.zeroWidthSpace)) {
                if (before instanceof LocantList) {
                    if (((LocantList) before).isAllNumGreek()) {
                        return false;
                    }
                }
                tokens.remove(0);
                return true;
            }
            return false;
        }
    }

    /**
     * Drops the dash in multiplier, dash, structure.
     */
    static class MultiplierDashRemover extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 3) {
                return false;
            }
            if (sep(get(tokens, 1), "-") && get(tokens, 2) instanceof Str) {
                if (multiplier(get(tokens, 0)) != -1) {
                    tokens.remove(1);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Drops the dash between a structure (bare or in a single-structure bracket) and a following
     * structure or ending, trying start positions from the right.
     */
    static class DashRemover extends BackwardsRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 3) {
                return false;
            }
            if (!sep(get(tokens, 1), "-")) {
                return false;
            }
            Token t = get(tokens, 2);
            if (!(t instanceof Str || t instanceof EndingToken)) {
                return false;
            }
            if (structureMaybeInBrackets(get(tokens, 0)) != null) {
                tokens.remove(1);
                return true;
            }
            return false;
        }
    }

    /**
     * An acid-type ending standing on its own becomes a structure token with the same name and
     * value.
     */
    static class EndingAsStructure extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (!(get(tokens, 0) instanceof EndingToken)) {
                return false;
            }
            EndingToken e = (EndingToken) get(tokens, 0);
            if (e.getType() == EndingToken.ACID_ENDING) {
                tokens.remove(0);
                tokens.add(0, StructureToken.create(e.getName(), e.getValue()));
                return true;
            }
            return false;
        }
    }

    /**
     * For a parent whose name ends in "methylene", an optional space and a following structure,
     * that structure's SMILES is added to the parent as a suffix. The loop stops at offset 1, so
     * only the parent remains.
     */
    static class MethyleneSuffix extends PrettyRewriter {

        @Override
        boolean rewrite() {
            Str parent = structure();
            if (parent == null) {
                return false;
            }
            if (!parent.nameEndsWith("methylene")) {
                return false;
            }
            optional(name(" "));
            Str s = structure();
            if (s == null) {
                return false;
            }
            parent.addSuffix(SuffixFactory.createSuffix(s.getMolPublic().toFormat("smiles"), s.getName(), (LocantList) null, 1, Suffix.NOT_SET));
            int end = this.current; // keep only parent
            while (--end > 0) {
                remove(end);
            }
            return true;
        }
    }

    /**
     * Multiplier, "meth", "ylene" become a PolyMethylene named by the removed tokens' names. The
     * cursor is set to 1, just after it, so that a following space and "glycol" can be folded in
     * as a glycol suffix with count 2.
     */
    static class Methylene extends PrettyRewriter {

        @Override
        boolean rewrite() {
            int multi = multiplier();
            if (multi == -1) {
                return false;
            }
            if (!name("meth")) {
                return false;
            }
            if (!name("ylene")) {
                return false;
            }
            Str pm = PolyMethylene.create(removeAllAndGetName(), multi);
            add(0, pm);
            current = 1;
            if (name(" ") && name("glycol")) {
                remove(2);
                remove(1);
                pm.addSuffix(SuffixFactory.createSuffix("O", "glycol", (LocantList) null, 2, Suffix.NOT_SET));
            }
            return true;
        }
    }

    /**
     * Builds chains of repeated CC units between hetero atoms. Optional multiplier, "eth",
     * "ylene", then space plus "glycol" (O) or a multiplier plus "amine" where that multiplier is
     * one more than the first (N); a different count raises an error. For multiplier 2 with amine
     * the value is NCCNCCN with annotation " |$def,N;;;;;;N'$|", one entry per atom.
     */
    static class EthyleneGlycol extends PrettyRewriter {

        @Override
        boolean rewrite() {
            String hetero;
            int multi = multiplier();
            if (multi == -1) {
                multi = 1;
            }
            if (name("eth") && name("ylene")) {
                int m2;
                if (name(" ")) {
                    if (!name("glycol")) {
                        return false;
                    }
                    hetero = "O";
                } else if ((m2 = multiplier()) == -1 || !name("amine")) {
                    return false;
                } else if (m2 == multi + 1) {
                    hetero = "N";
                } else {
                    throw new NameImportException.ParseException("Invalid ethylene");
                }
                String name = removeAllAndGetName();
                String comment = " |$def";
                // hetero holds one of the two literals assigned just above, so reference
                // comparison with the same literals selects the branch.
                if (hetero == "N") {
                    comment += ",N";
                } else if (hetero == "O") {
                    comment += ",ester";
                }
                String smiles = hetero;
                while (multi-- > 0) {
                    smiles += "CC" + hetero;
                    comment += ";;;";
                }
                if (hetero == "N") {
                    comment += "N'";
                } else if (hetero == "O") {
                    comment += "ester";
                }
                comment += "$|";
                add(0, StructureToken.create(name, smiles + comment));
                return true;
            }
            return false;
        }
    }

    /**
     * Multiplier followed by one or two chain hetero atoms becomes a HeteroChainStr; a second atom
     * that is not a chain atom is stepped back over. A single atom whose name ends in an or ane
     * passes unless a two-entry locant list stands two tokens before the start. Other
     * non-chalcogen atoms need an ane or ene to confirm the chain; chalcogens otherwise decline.
     */
    static class HeteroChainRewriter extends PrettyRewriter {

        @Override
        boolean rewrite() {
            int multi = multiplier();
            if (multi == -1) {
                return false;
            }
            HeteroAtomStr a = hetero();
            if (a == null) {
                return false;
            }
            if (a.isModified()) {
                return false;
            }
            if (!ParserUtilLegacy.isHeteroChainAtom(a)) {
                return false;
            }
            HeteroAtomStr b = hetero();
            if (b != null && !ParserUtilLegacy.isHeteroChainAtom(b)) {
                b = null;
                current--;
            }
            String name = a.getName();
            if (b == null && (name.endsWith("ane") || name.endsWith("an"))) {
                if (get(-2) instanceof LocantList) {
                    LocantList l = (LocantList) get(-2);
                    if (l.size() == 2 && !(l.getLocant(0) instanceof NonStdValenceLocant)) {
                        return false; // 6,6'-dibromo
                    }
                }
            } else if (!Chem.isChalcogen(a.getAtno())) {
                // name("ane") consumes the word so it is removed with the match, while
                // peek(name("ene")) only checks and leaves "ene" in place.
                if (!(b != null && b.getName().endsWith("ane"))
                    && !name("ane") && !peek(name("ene")) && !a.hasSuffixName("ane") && !a.hasSuffixName("ene")) {
                    return false;
                }
            } else {
                return false;
            }
            for (int i = current - 1; i >= 0; i--) {
                remove(i);
            }
            HeteroChainStr hetstr;
            if (b == null) {
                hetstr = new HeteroChainStr(a, multi);
            } else {
                // With two atoms the second one read is passed first, and the suffixes are also
                // taken from the last atom read.
                hetstr = new HeteroChainStr(b, a, multi);
            }
            hetstr.addSuffixes((b != null ? b : a).suffixes);
            add(0, hetstr);
            return true;
        }
    }

    /**
     * A multiplier of 5 or more used as a parent chain becomes a carbon-chain structure with
     * locants 1..n. It applies only before an acid, amide, oate or number token, or before a dash
     * and a locant list whose size differs from the number. For 5 the value is "CCCCC
     * |$loc1,1;2;3;4;5,loc2$|".
     */
    static class NumberAsChain extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            Token t = tokens.get(0);
            int i = multiplier(t);
            if (i == -1 || i < 5) {
                return false;
            }
            if (!canFollowParent(i, tokens, 1)) {
                return false;
            }
            tokens.remove(0);
            StringBuilder value = new StringBuilder();
            int k = i;
            while (--k >= 0) {
                value.append("C");
            }
            value.append(" |$loc1,");
            k = 0;
            while (++k <= i) {
                if (k > 1) {
                    value.append(';');
                }
                value.append(Integer.toString(k));
            }
            value.append(",loc2$|");
            tokens.add(0, StructureToken.create(t.getName(), value.toString()));
            return true;
        }

        private boolean canFollowParent(int i, List<Token> tokens, int j) {
            Token t = get(tokens, j);
            String name = t.getName();
            if (name.equals("oic acid") || name.equals("amide") || name.equals("oate") || t instanceof beldetia.naming.n2s.lex.data.Number) {
                return true;
            } else if (sep(t, "-") && get(tokens, j + 1) instanceof LocantList) {
                if (((LocantList) get(tokens, j + 1)).size() != i) {
                    return true; //nonane-tetrol
                }
            }
            return false;
        }
    }

    /**
     * A multiplier before a phosphate acid builds a linear chain of that many phosphate units and
     * rewrites the structure's value, removing the multiplier. For 2 the SMILES is
     * [O-]P(=O)([O-])OP(=O)([O-])[O-], nine atoms, and the annotation built below also has nine
     * entries. Other acids are not matched.
     */
    static class MultipliedAcid extends PrettyRewriter {

        @Override
        boolean rewrite() {
            int multi = multiplier();
            Str structure = structure();
            if (multi == -1 || structure == null || !structure.isAcid()) {
                return false;
            }
            if (structure.is("phosphate")) {
                String phosphateO = "P(=O)([O-])O";
                StringBuilder sb = new StringBuilder("[O-]");
                int k = multi;
                while (--k >= 0) {
                    sb.append(phosphateO);
                }
                // Drops the bridging O of the last unit before the terminal [O-] is appended.
                sb.deleteCharAt(sb.length() - 1);
                sb.append("[O-]");
                sb.append(" |$ester;");
                // end starts at multi + 2 and is decreased once per unit, so the last entry
                // written after the loop gets 2.
                int end = multi + 2;
                for (int i = 0; i < multi * 2; i += 2) {
                    String marker = ";;" + end + ",ester;";
                    if (i == 0) {
                        marker = "defCon" + marker;
                    }
                    sb.append(marker);
                    if (i + 2 < multi * 2) {
                        sb.append(";");
                    }
                    end--;
                }
                sb.append(end).append(",ester");
                sb.append("$|");
                structure.setValue(sb.toString());
                end = this.current - 1;
                while (--end >= 0) {
                    remove(end);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * A single non-standard-valence locant and a structure that has it: the locant is added before
     * the structure and the locant tokens are removed.
     */
    static class Lambda extends PrettyRewriter {

        @Override
        boolean rewrite() {
            LocantList l = locants();
            if (l == null) {
                return false;
            }
            if (l.size() != 1) {
                return false;
            }
            if (!(l.getLocant(0) instanceof NonStdValenceLocant)) {
                return false;
            }
            Str structure = structure();
            if (structure == null) {
                return false;
            }
            if (!structure.hasLocants(l)) {
                return false;
            }
            if (!structure.addLocantsBefore(l)) {
                return false;
            }
            int end = this.current - 1;
            while (--end >= 0) {
                remove(end);
            }
            return true;
        }
    }

    /**
     * A structure followed by a bracket holding one ion-numbering locant list gets an ION suffix;
     * the sign comes from the first locant's sign and the count from its magnitude, so -2 gives
     * "-" twice. A following space and "ion" are removed as well.
     */
    static class Ion extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (!(get(0) instanceof Str)) {
                return false;
            }
            Str atom = (Str) get(0);
            if (!(get(1) instanceof BracketToken)) {
                return false;
            }
            BracketToken b2 = (BracketToken) get(1);
            if (b2.inside.size() != 1 || !(b2.inside.get(0) instanceof LocantList)) {
                return false;
            }
            LocantList list = (LocantList) b2.inside.get(0);
            if (list.getType() != LocantList.ION_NUMBERING) {
                return false;
            }
            int value = list.getLocant(0).getValue();
            String sign;
            if (value < 0) {
                sign = "-";
                value = -value;
            } else {
                sign = "+";
            }
            Suffix s = new Suffix(sign, null, value, Suffix.ION, 1);
            s.setName("ion");
            atom.addSuffix(s);
            remove(1);
            if (sep(get(1), " ") && name(2, "ion")) {
                remove(2);
                remove(1);
            }
            return true;
        }
    }

    /**
     * For a cyclic structure with no suffixes, dash, one or more Hydro tokens, then locants
     * (optionally after a dash), the Hydro tokens move onto the structure. S, dash, H1, H2, dash,
     * L becomes S, dash, L.
     */
    static class SuffixWithHydro extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (!(get(tokens, 0) instanceof Str) || !sep(get(tokens, 1), "-") || !(get(tokens, 2) instanceof Hydro)) {
                return false;
            }
            Str parent = (Str) get(tokens, 0);
            if (parent.suffixes != null || !parent.isCyclic()) {
                return false;
            }
            int i = 2;
            while (get(tokens, i + 1) instanceof Hydro) {
                i++;
            }
            if (!(get(tokens, i + 1) instanceof LocantList)
                && !(sep(get(tokens, i + 1), "-") && get(tokens, i + 2) instanceof LocantList)) {
                return false;
            }
            if (sep(get(tokens, i + 1), "-")) {
                tokens.remove(i + 1);
            }
            for (int j = 2; j <= i; j++) {
                parent.addHydro((Hydro) tokens.remove(2));
            }
            return true;
        }
    }

    /**
     * Handles bridging patterns: optional substituent locants and dash, optional parent locants
     * and dash, a parent (or di thio), optional dash, locants and dash, a count, optional yl and
     * second count, then the repeated structure. The parent receives nsub clones, each optionally
     * with a yl or ylidene radical suffix at its own locant. Missing parent locants are taken from
     * its yl, ylidene or ylidyne suffix, which is then removed; the parent's name gets "bis"
     * appended.
     */
    static class MultipliedStructureAfter extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            int k = 0;
            LocantList pl = null, msl = null;
            // 1: attach as yl, 2: attach as ylidene
            int grp = 1;
            if (get(tokens, 0) instanceof LocantList && sep(get(tokens, 1), "-")) {
                pl = (LocantList) get(tokens, 0);
                if (pl.isStereo()) {
                    return false;
                }
                k = 2;
            }
            if (get(tokens, k) instanceof LocantList && sep(get(tokens, k + 1), "-")) {
                msl = (LocantList) get(tokens, k);
                k += 2;
            }
            Str parent = structureMaybeInBrackets(tokens.get(k));
            if (parent == null) {
                // di, thio, multiplier with no parent structure uses the thio token as a two-atom
                // parent with default locants 1,2.
                if (name(tokens, k, "di") && name(tokens, k + 1, "thio") && multiplier(get(tokens, k + 2)) != -1) {
                    if (msl == null) {
                        msl = LocantList.simpleList(1, 2);
                    }
                    parent = (Str) tokens.get(k + 1);
                    parent.setValue("SS |$1;2$|");
                    k++;
                } else {
                    return false;
                }
            }
            if (msl == null && sep(get(tokens, k + 1), "-")
                && get(tokens, k + 2) instanceof LocantList && sep(get(tokens, k + 3), "-")) {
                msl = (LocantList) get(tokens, k + 2);
                k += 3;
            }
            int nsub = multiplier(get(tokens, k + 1));
            if (nsub == -1) {
                return false;
            }
            int ylMulti = -1;
            if (name(tokens, k + 2, "yl")) {
                ylMulti = nsub;
                k += 2;
                nsub = multiplier(get(tokens, k + 1));
                if (nsub == -1) {
                    return false;
                }
            }
            // Pass 0 only acts when a yl or substituent locants confirm the bridge; pass 1 accepts
            // bare cases too.
            if (pass == 0 && ylMulti == -1 && pl == null) {
                return false;
            }
            Str s = structureMaybeInBrackets(get(tokens, k + 2));
            if (s == null) {
                return false;
            }
            if (msl != null) {
                msl = msl.expandOMP(nsub);
                if (msl.size() != nsub) {
                    return false;
                }
            }
            if (pl != null) {
                pl = pl.expandOMP(nsub);
                if (nsub != pl.size()) {
                    return false;
                }
            }
            for (int i = k + 2; i >= 0; i--) {
                tokens.remove(i);
            }
            tokens.add(0, parent);
            if (parent.getName().equals("ethylene")) {
                // fix name in special case (1,1'-ethylenebis)
                parent.setValue("CC");
            }
            parent.removeSuffixName("ylene");
            parent.setName(parent.getName() + "bis");
            // For yl bridges, oxy and acetonitrile, the first locants refer to the parent, so they
            // are moved there when no parent locants were given.
            if (ylMulti != -1 || s.is("oxy") || s.is("acetonitrile")) {
                if (msl == null) {
                    msl = pl;
                    pl = null;
                }
            }
            if (msl == null && pl != null && pl.isOrthoMetaPara()) {
                msl = pl;
                pl = null;
            }
            boolean ontoSubstituents = false;
            // When the parent already has exactly nsub substituents, each copy is attached to one
            // of them (after dropping its ylene suffix) instead of to the parent.
            if (parent.substituents != null && parent.substituents.size() == nsub) {
                ontoSubstituents = true;
            }
            if (msl == null) {
                Suffix suffix;
                if ((suffix = parent.getSuffix("yl")) != null && suffix.hasLocant() && suffix.getLocant().size() == nsub) {
                    msl = suffix.getLocant();
                    parent.suffixes.remove(suffix);
                    ontoSubstituents = false;
                } else if ((suffix = parent.getSuffix("ylidene")) != null) {
                    // An ylidene suffix whose locant count is half of nsub, or has no locants, has
                    // each locant doubled (no locants gives 1,1); a count equal to nsub is used as
                    // is and the copies get ylidene suffixes (grp 2).
                    if (suffix.hasLocant() && 2 * suffix.getLocant().size() != nsub) {
                        if (suffix.getLocant().size() == nsub) {
                            msl = new LocantList();
                            for (Locant locant : suffix.getLocant().getLocantsList()) {
                                msl.addLocant(locant);
                            }
                            parent.suffixes.remove(suffix);
                            ontoSubstituents = false;
                            grp = 2;
                        }
                    } else {
                        if (!suffix.hasLocant()) {
                            msl = LocantList.simpleList(1, 1);
                        } else {
                            msl = new LocantList();
                            for (Locant locant : suffix.getLocant().getLocantsList()) {
                                for (int i = 0; i < 2; i++) { // ylidene
                                    msl.addLocant(locant);
                                }
                            }
                        }
                        parent.suffixes.remove(suffix);
                        ontoSubstituents = false;
                    }
                } else if ((suffix = parent.getSuffix("ylidyne")) != null
                    && (!suffix.hasLocant() || suffix.getLocant().size() * 3 == nsub)) {
                    if (!suffix.hasLocant()) {
                        msl = LocantList.simpleList(1, 1);
                        msl.tryAddLocant(new SimpleLocant(1));
                    } else {
                        msl = new LocantList();
                        for (Locant locant : suffix.getLocant().getLocantsList()) {
                            for (int i = 0; i < 3; i++) { // ylidyne
                                msl.addLocant(locant);
                            }
                        }
                    }
                    parent.suffixes.remove(suffix);
                    ontoSubstituents = false;
                }
            }
            if (msl == null && parent.is("ethbis")) {
                // fix name in special case (1,1'-ethylenebis)
                msl = LocantList.simpleList(1, 2);
            }
            s.cloneMe();
            for (int i = 0; i < nsub; i++) {
                Str sub = s.cloneMe();
                if (pl != null) {
                    Locant loc = pl.getLocant(i);
                    // Primes are removed from the locant object in pl itself before it is used on
                    // the copy.
                    loc.removePrimes();
                    Suffix ss;
                    if (grp == 1) {
                        ss = SuffixFactory.createSuffix("|", "yl", loc, 1, Suffix.RADICAL);
                    } else if (grp == 2) {
                        ss = SuffixFactory.createSuffix("|=", "ylidene", loc, 1, Suffix.RADICAL);
                    } else {
                        throw new RuntimeException();
                    }
                    sub.addSuffix(ss);
                }
                Locant msloc = null;
                if (msl != null) {
                    msloc = msl.getLocant(i);
                }
                if (ontoSubstituents) {
                    Str ms = parent.substituents.get(i);
                    ms.removeSuffixName("ylene");
                    ms.addSubstituent(msloc, sub);
                } else {
                    parent.addSubstituent(msloc, sub);
                }
            }
            return true;
        }
    }

    /**
     * A cyclic structure followed by a structure whose name ends in " acid" gets an ACID suffix
     * with that structure's value and name, and the acid token is removed.
     */
    static class AcidStructureEndingRewriter extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 2) {
                return false;
            }
            if (!(tokens.get(0) instanceof Str)) {
                return false;
            }
            if (!(tokens.get(1) instanceof Str)) {
                return false;
            }
            Str parent = (Str) tokens.get(0);
            Str acid = (Str) tokens.get(1);
            if (!parent.isCyclic()) {
                return false;
            }
            if (!acid.getName().endsWith(" acid")) {
                return false;
            }
            Suffix suffix = new Suffix(acid.getValue(), null, 1, Suffix.ACID, 1);
            suffix.setName(acid.getName());
            parent.addSuffix(suffix);
            tokens.remove(1);
            return true;
        }
    }

    /**
     * Applies thio, seleno or telluro modifiers to the following structure through consumeAtom. It
     * applies when the match does not follow a dash or number, or the parent is phen, or an atom
     * locant stands two tokens before. A dash between modifier and parent must be followed by a
     * zero-width space. From pass 2 a phen that refuses is rewritten as the modifier name plus
     * "phene".
     */
    static class AtomModifierRewriter extends PrettyRewriter {

        @Override
        boolean rewrite() {
            Str modifier = structure();
            if (name("-") && !name(zeroWidthSpace)) {
                return false;
            }
            Str parent = structure();
            if (modifier == null || parent == null) {
                return false;
            }
            if (modifier.isModified()) {
                return false;
            }
            if (!name(-1, "-") && !(get(-1) instanceof beldetia.naming.n2s.lex.data.Number)
                || parent.is("phen") || atomLocant(get(-2))) {
                if (modifier.is("thio") || modifier.is("seleno") || modifier.is("telluro")) {
                    // The second argument tells consumeAtom whether the modifier starts the list.
                    if (!parent.consumeAtom(modifier, this.get(-1) == null)) {
                        if (this.pass > 1 && parent.is("phen")) {
                            parent.setName(modifier.getName() + "phene");
                            parent.setValue(modifier.getValue() + "1cccc1 |$1;2;3;4;5$|");
                        } else {
                            return false;
                        }
                    }
                    int end = this.current - 1;
                    while (--end >= 0) {
                        remove(end);
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * True for a locant list with exactly one entry, which is an AtomLocant.
         */
        private boolean atomLocant(Token token) {
            if (!(token instanceof LocantList)) {
                return false;
            }
            LocantList a = (LocantList) token;
            if (a.size() != 1) {
                return false;
            }
            return a.getLocant(0) instanceof AtomLocant;
        }
    }

    /**
     * "carbo meth oxy" is folded into a carbomethoxy structure; meth followed by oxy, or thi
     * followed by oxo, attaches the first token as a substituent of the second and removes it.
     */
    static class OxyRewriter extends Rewriter {

        boolean isOxyUnit(List<Token> tokens) {
            if (name(tokens, 0, "meth") && name(tokens, 1, "oxy")) {
                return true;
            }
            if (name(tokens, 0, "thi") && name(tokens, 1, "oxo")) {
                return true;
            }
            return false;
        }

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 2) {
                return false;
            }
            if (name(tokens, 0, "carbo") && name(tokens, 1, "meth") && name(tokens, 2, "oxy")) {
                Str oxy = (Str) tokens.get(2);
                oxy.setValue("COC=O |$;;1;;$|");
                oxy.setName("carbomethoxy");
                tokens.remove(1);
                tokens.remove(0);
                return true;
            } else if (isOxyUnit(tokens)) {
                Str oxy = (Str) tokens.remove(0);
                ((Str) tokens.get(0)).addSubstituent(null, oxy);
                return true;
            }
            return false;
        }
    }

    /**
     * "carbox" followed by an acid ending is dropped, and a "Radical: 0" mark in the ending's
     * value is changed to "Radical:1".
     */
    static class Carbox extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (name(tokens, 0, "carbox")) {
                if (get(tokens, 1) instanceof EndingToken) {
                    EndingToken ending = (EndingToken) tokens.get(1);
                    if (ending.getType() != EndingToken.ACID_ENDING) {
                        return false;
                    }
                    if (ending.getValue().indexOf("Radical:") != -1) {
                        ending.setValue(ending.getValue().replaceAll("Radical:[ ]*0", "Radical:1"));
                    }
                    tokens.remove(0);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Turns "...ic acid, space, optional multiplier, amide" into an amide by replacing one O with
     * N per count, then drops the amide tokens. A value starting with a lone O changes that O,
     * otherwise the first O after a character other than '=' changes. If any round finds no O the
     * rule declines, and since setValue comes after the loop the token is unchanged: "OC(=O)C"
     * with multiplier 2 becomes "NC(=O)C", then finds no such O and fails.
     */
    static class AcidAmide extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            Token t = tokens.get(0);
            if (!t.getName().endsWith("ic acid")) {
                return false;
            }
            if (!sep(get(tokens, 1), " ")) {
                return false;
            }
            int k = 2;
            int multi = multiplier(get(tokens, k));
            if (multi == -1) {
                multi = 1;
            } else {
                k++;
            }
            if (!name(tokens, k, "amide")) {
                return false;
            }
            String value = t.getValue();
            for (int i = 0; i < multi; i++) {
                if (value.startsWith("O") && !value.startsWith("O=")) {
                    value = "N" + value.substring(1);
                } else if (value.matches(".*([^=])O.*")) {
                    value = value.replaceFirst("([^=])O", "$1N");
                } else {
                    return false;
                }
            }
            t.setValue(value);
            t.setName(t.getName() + " amide");
            while (k > 0) {
                tokens.remove(k--);
            }
            return true;
        }
    }

    /**
     * Ortho/meta/para locants, dash, "tol": the locants are added to the tol structure and the
     * locant and dash tokens are removed.
     */
    static class Tolyl extends Rewriter {

        {
            removeDashBefore = true;
        }

        @Override
        boolean rewrite(List<Token> tokens) {
            if (!(tokens.get(0) instanceof LocantList)) {
                return false;
            }
            LocantList locants = (LocantList) tokens.get(0);
            if (!locants.isOrthoMetaPara()) {
                return false;
            }
            if (!sep(get(tokens, 1), "-")) {
                return false;
            }
            if (!name(tokens, 2, "tol")) {
                return false;
            }
            if (!((Str) tokens.get(2)).addLocantsBefore(locants)) {
                return false;
            }
            tokens.remove(1);
            tokens.remove(0);
            return true;
        }
    }

    /**
     * A hetero atom before an acid structure token replaces that acid's last O through
     * replaceLastO, and the hetero token is removed. It does not apply after a multiplier, to
     * nitrogen, to hetero atoms with substituents, or to acids whose first atom is substitutable.
     */
    static class AcidModifier extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (RevolutionParser.multiplier(get(-1)) != -1) {
                return false;
            }
            HeteroAtomStr he = hetero();
            Str a = structureNoBracket();
            if (he == null || a == null) {
                return false;
            }
            if (he.getAtno() == 7) {
                return false; // amine!
            }
            if (he.substituents != null) {
                return false; //hydroxy methyl
            }
            if (!a.isAcid()) {
                return false;
            }
            if (a.firstAtomSubstituable()) {
                return false;
            }
            if (!(a instanceof StructureToken)) {
                return false;
            }
            if (!((StructureToken) a).replaceLastO(he)) {
                return false;
            }
            remove(0);
            return true;
        }
    }

    /**
     * For parent, space, locants, structure at the end of the list or before a space, the
     * structure is attached to the parent at the single simple locant. The loop stops at offset 1,
     * so only the parent remains.
     */
    static class DetachedSubstituent extends PrettyRewriter {

        @Override
        boolean rewrite() {
            Str parent = structure();
            if (!name(" ")) {
                return false;
            }
            LocantList locants = locants();
            Str s = structure();
            if (parent == null || s == null || locants == null) {
                return false;
            }
            if (parent.hasSuffixName("yl")) {
                return false;
            }
            SimpleLocant loc = locants.getSimpleLocant();
            if (loc == null) {
                return false;
            }
            if (!eol() && !peek(name(" "))) {
                return false;
            }
            parent.addSubstituent(loc, s);
            int end = this.current;
            while (--end > 0) {
                remove(end);
            }
            return true;
        }
    }

    /**
     * For structure, space, optional locants and dash, optional multiplier, ending, the ending
     * becomes a space-separated suffix of the structure and the other tokens are removed.
     */
    static class DetachedSuffix extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (structureMaybeInBrackets(get(tokens, 0)) == null) {
                return false;
            }
            if (!sep(get(tokens, 1), " ")) {
                return false;
            }
            LocantList locants = null;
            int k = 2;
            if (get(tokens, 2) instanceof LocantList && sep(get(tokens, 3), "-")) {
                locants = (LocantList) tokens.get(2);
                k = 4;
            }
            int n = multiplier(get(tokens, k));
            if (n == -1) {
                n = 1;
            } else {
                k++;
            }
            if (get(tokens, k) instanceof EndingToken) {
                EndingToken et = (EndingToken) tokens.get(k);
                while (k > 0) {
                    tokens.remove(k--);
                }
                Str s = structureMaybeInBrackets(tokens.get(0));
                Suffix suffix = suffix(et, locants, n);
                suffix.setSpaceSeparated(true);
                s.addSuffix(suffix);
                return true;
            }
            return false;
        }
    }

    /**
     * "phosphoro", count, mono-atomic structure and ite, idite, ate or idate become one P
     * structure: the atom in brackets count times, then (O) for the remaining places up to three.
     * With count 2 and value X the SMILES starts P([X])([X])(O); the ending adds a fixed suffix,
     * with =O for the ate forms.
     */
    static class Phosphoro extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (!name(tokens, 0, "phosphoro")) {
                return false;
            }
            int n = multiplier(get(tokens, 1));
            if (n == -1) {
                return false;
            }
            if (!(get(tokens, 2) instanceof Str)) {
                return false;
            }
            Str s = (Str) get(tokens, 2);
            if (!s.isMonoAtomic()) {
                return false;
            }
            String smilesEnding = "";
            int k = 3;
            if (name(tokens, 3, "ite")) {
                smilesEnding = " |$0;0;0;0;$|";
            } else if (name(tokens, 3, "id") && name(tokens, 4, "ite")) {
                smilesEnding = "  |$0;0;0;0;$|";
                k = 4;
            } else if (name(tokens, 3, "ate")) {
                smilesEnding = "=O  |$0;0;0;0;$|";
            } else if (name(tokens, 3, "id") && name(tokens, 4, "ate")) {
                smilesEnding = "=O  |$0;0;0;0;$|";
                k = 4;
            } else {
                return false;
            }
            // The name is built from the tokens' toString forms in order, skipping an "id" token
            // at index 3.
            String name = "" + tokens.get(0) + tokens.get(1) + tokens.get(2) + tokens.get(k);
            while (k >= 0) {
                tokens.remove(k--);
            }
            String smiles = "P";
            for (int i = 0; i < n; i++) {
                smiles += "([" + s.getValue() + "])";
            }
            for (int i = n; i < 3; i++) {
                smiles += "(O)";
            }
            tokens.add(0, StructureToken.create(name, smiles + smilesEnding));
            return true;
        }
    }

    /**
     * "bi", "phen", "yl" become the phen token renamed biphenyl with a fixed value; the bi and yl
     * tokens are removed.
     */
    static class Biphenyl extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (!name(tokens, 0, "bi")) {
                return false;
            }
            if (!name(tokens, 1, "phen") || !name(tokens, 2, "yl")) {
                return false;
            }
            Str biphenyl = (Str) tokens.get(1);
            tokens.remove(2);
            tokens.remove(0);
            biphenyl.setName("biphenyl");
            biphenyl.setValue("c1ccc(cc1)c1ccccc1 |$4;3;2;1;6;5;1';2';3';4';5';6'$|");
            return true;
        }
    }

    /**
     * For X, dash, zero-width space: after locants only the zero-width space is removed, after a
     * multiplier both separators are.
     */
    static class CasMultiplierAtEnd extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (sep(get(tokens, 1), "-") && sep(get(tokens, 2), zeroWidthSpace)) {
                if (tokens.get(0) instanceof LocantList) {
                    tokens.remove(2);
                    return true;
                } else if (multiplier(tokens.get(0)) != -1) {
                    tokens.remove(2);
                    tokens.remove(1);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Drops a dash after a multiplier, unless locants follow the dash.
     */
    static class MultiplierDash extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (multiplier(get(tokens, 0)) != -1 && sep(get(tokens, 1), "-")) {
                if (get(tokens, 2) instanceof LocantList) {
                    return false; // 5(OH)-diol
                }
                tokens.remove(1);
                return true;
            }
            return false;
        }
    }

    /**
     * Tries start positions from the right. k starts at size - 1 and is decremented before the
     * first try, so the first sublist starts at size - 2 and the last token alone is never tried;
     * position 0 comes last with before null. For five tokens the order is 3, 2, 1, then 0.
     */
    static abstract class BackwardsRewriter extends Rewriter {

        @Override
        boolean rewriteSomewhere(List<Token> tokens) {
            int k = tokens.size() - 1;
            while (--k >= 1) {
                before = tokens.get(k - 1);
                List<Token> sub = tokens.subList(k, tokens.size());
                if (rewrite(sub)) {
                    return true;
                }
            }
            before = null;
            if (rewrite(tokens)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Adds a cursor to the rule: tokens is the whole list, currentStart the start position being
     * tried, and current an offset from it that the matching helpers advance on success. get and
     * remove use offsets from the start, so get(-1) reads the token before the match, and
     * out-of-range reads return null.
     */
    static abstract class PrettyRewriter extends Rewriter {

        private List<Token> tokens;
        private int currentStart;

        abstract boolean rewrite();

        public String toString() {
            return tokens.toString() + " [start=" + currentStart + "]";
        }

        int length() {
            return tokens.size() - this.currentStart;
        }

        Token get(int i) {
            i += this.currentStart;
            if (i >= 0 && i < tokens.size()) {
                return tokens.get(i);
            } else {
                return null;
            }
        }

        Token remove(int i) {
            return tokens.remove(this.currentStart + i);
        }

        List<Token> tokens() {
            return tokens.subList(this.currentStart, tokens.size());
        }

        /**
         * Tokens from the cursor to the end, which is where the ambiguity checks look for other
         * owners of a locant.
         */
        List<Token> remainingTokens() {
            return tokens.subList(this.currentStart + current, tokens.size());
        }

        int current = 0;

        /**
         * Removes tokens from offset current - 1 down to the start and returns their names
         * concatenated in original order.
         */
        String removeAllAndGetName() {
            return removeAndGetName(tokens(), 0, this.current - 1);
        }

        boolean name(String string) {
            if (name(current, string)) {
                current++;
                return true;
            }
            return false;
        }

        /**
         * Like name, but a matched Str with suffixes or substituents is refused and the cursor is
         * moved back.
         */
        boolean token(String string) {
            if (!name(string)) {
                return false;
            }
            Token t = get(current - 1);
            // to prevent paraformaldehyde parsing
            if (!(t instanceof Str)) {
                return true;
            }
            Str s = (Str) t;
            if (s.suffixes == null && s.substituents == null) {
                return true;
            }
            current--;
            return false;
        }

        boolean name(int k, String string) {
            return RevolutionParser.name(this.get(k), string, false);
        }

        int multiplier() {
            int i = RevolutionParser.multiplier(this.get(current));
            if (i != -1) {
                current++;
            }
            return i;
        }

        /**
         * Undoes the cursor advance of a successful match, so a condition can be checked without
         * consuming the token.
         */
        boolean peek(boolean bool) {
            if (bool) {
                current--;
            }
            return bool;
        }

        boolean peek(Token token) {
            return peek(token != null);
        }

        /**
         * Always true; it wraps a consuming match so it can sit inside an && chain while its own
         * success does not matter.
         */
        boolean optional(Object b) {
            return true;
        }

        /**
         * True when the cursor has reached the end of the whole list, not just the sublist.
         */
        boolean eol() {
            return current + currentStart == tokens.size();
        }

        boolean atBeginningOrAfterSpace() {
            if (this.get(-1) == null) {
                return true;
            }
            return this.name(-1, " ");
        }

        boolean atEndOrBeforeSpace() {
            if (this.get(current) == null) {
                return true;
            }
            return this.name(current, " ");
        }

        void add(int i, Token token) {
            tokens.add(this.currentStart + i, token);
        }

        void set(int i, Token token) {
            tokens.set(this.currentStart + i, token);
        }

        LocantList fusion() {
            if (!(this.get(current) instanceof LocantList)) {
                return null;
            }
            LocantList l = (LocantList) this.get(current);
            if (l.getType() != LocantList.FUSED_LOCANTS) {
                return null;
            }
            current++;
            return l;
        }

        LocantList simpleLocants() {
            int current0 = this.current;
            LocantList l = locants(false, false);
            if (RevolutionParser.simpleLocants(l)) {
                return l;
            } else {
                this.current = current0;
                return null;
            }
        }

        LocantList locants() {
            return locants(true, false);
        }

        /**
         * A plain locant list counts only when a dash or zero-width space follows it, and both
         * tokens are consumed; with brack set, a bracket holding only a locant list is accepted
         * too.
         */
        LocantList locants(boolean brack, boolean allowComma) {
            if (this.get(current) instanceof LocantList) {
                Token sep = this.get(current + 1);
                if (RevolutionParser.sep(sep, "-")
                    || RevolutionParser.sep(sep, RevolutionParser.zeroWidthSpace)) {
                    current += 2;
                    return (LocantList) this.get(current - 2);
                } else {
                    return null;
                }
            } else if (brack) {
                return bracketedLocants();
            } else {
                return null;
            }
        }

        LocantList bracketedLocants() {
            if (this.get(current) instanceof BracketToken) {
                BracketToken b = (BracketToken) this.get(current);
                if (b.inside.size() != 1) {
                    return null;
                }
                if (!(b.inside.get(0) instanceof LocantList)) {
                    return null;
                }
                current++;
                return (LocantList) b.inside.get(0);
            } else {
                return null;
            }
        }

        AtomLocant atomLocant() {
            if (this.get(current) instanceof LocantList) {
                LocantList l = (LocantList) this.get(current);
                if (l.size() != 1) {
                    return null;
                }
                if (!(l.getLocant(0) instanceof AtomLocant)) {
                    return null;
                }
                current++;
                return (AtomLocant) l.getLocant(0);
            } else {
                return null;
            }
        }

        Str structure() {
            Str structure = RevolutionParser.structureMaybeInBrackets(this.get(current));
            if (structure != null) {
                current++;
            }
            return structure;
        }

        Str structureNoBracket() {
            Token token = this.get(current);
            if (token instanceof Str) {
                current++;
                return (Str) token;
            }
            return null;
        }

        HeteroAtomStr hetero() {
            Token token = this.get(current);
            if (!RevolutionParser.hetero(token)) {
                return null;
            }
            current++;
            return HeteroAtomStr.create(token);
        }

        EndingToken ending() {
            Token token = this.get(current);
            if (token instanceof EndingToken) {
                current++;
                return (EndingToken) token;
            }
            return null;
        }

        /**
         * Unlike the other helpers, this does not advance the cursor.
         */
        BracketToken bracket() {
            Token token = this.get(current);
            if (token instanceof BracketToken) {
                return (BracketToken) token;
            }
            return null;
        }

        /**
         * Tries rewrite at each start position from the left, resetting the cursor each time.
         * After success a space or dash before the start is removed when the rule asks for it, the
         * dash only after a token that can precede one. Fields are saved and restored because a
         * nested bracket round may re-enter this same rule object mid-attempt.
         */
        @Override
        boolean rewriteSomewhere(List<Token> tokens) {
            List<Token> oldTokens = this.tokens;
            int oldStart = this.currentStart;
            int oldCurrent = this.current;
            try {
                this.tokens = tokens;
                int k = 0;
                while (k < tokens.size()) {
                    this.currentStart = k++;
                    this.current = 0;
                    if (this.rewrite()) {
                        if (removeSpaceBefore && this.name(-1, " ")) {
                            this.remove(-1);
                        }
                        if (removeDashBefore && this.name(-1, "-")
                            && RevolutionParser.beforeDash(this.get(-2))) {
                            this.remove(-1);
                        }
                        return true;
                    }
                }
                return false;
            } finally {
                this.tokens = oldTokens;
                this.currentStart = oldStart;
                this.current = oldCurrent;
            }
        }

        @Override
        boolean rewrite(List<Token> tokens) {
            throw new NameImportException.Failure("Not used in PrettyRewriter");
        }
    }

    /**
     * Only ever tries the whole list, with no preceding token.
     */
    abstract static class GlobalRewriter extends Rewriter {

        @Override
        boolean rewriteSomewhere(List<Token> tokens) {
            before = null;
            if (this.rewrite(tokens)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Base for every rule: rewrite tries to change the list at the start of the given sublist, and
     * rewriteSomewhere chooses the sublists. pass is -1 unless set through pass(), which returns
     * the rule so the array can chain it.
     */
    static abstract class Rewriter {

        int pass = -1;

        Rewriter pass(int i) {
            this.pass = i;
            return this;
        }

        abstract boolean rewrite(List<Token> tokens);

        /**
         * Saves and restores insideBrackets around the scan, so a nested bracket round does not
         * leave the flag set for the outer round.
         */
        final boolean rewriteSomewhere(List<Token> t, boolean insideBrackets) {
            boolean before = this.insideBrackets;
            this.insideBrackets = insideBrackets;
            try {
                return rewriteSomewhere(t);
            } finally {
                this.insideBrackets = before;
            }
        }

        /**
         * Tries the whole list, then each later start position with before set to the previous
         * token. A rule's edits through the sublist write through to the full list. The dash
         * before the match is removed when asked for and the match began at index 1 or the token
         * before the dash can precede one; a space before it is removed when asked for.
         */
        boolean rewriteSomewhere(List<Token> tokens) {
            before = null;
            if (rewrite(tokens)) {
                return true;
            }
            int k = 1;
            while (k < tokens.size()) {
                before = tokens.get(k - 1);
                List<Token> sub = tokens.subList(k, tokens.size());
                if (rewrite(sub)) {
                    if (removeDashBefore && sep(before, "-")
                        && (k == 1 || beforeDash(tokens.get(k - 2)))) {
                        tokens.remove(k - 1);
                    }
                    if (removeSpaceBefore && sep(before, " ")) {
                        tokens.remove(k - 1);
                    }
                    return true;
                }
                k++;
            }
            return false;
        }
        /**
         * The token just before the sublist being tried, or null at the list start; some rules
         * read it to decide.
         */
        Token before; // hacky
        boolean insideBrackets;
        boolean removeDashBefore = false;
        boolean removeSpaceBefore = false;
        /**
         * Set by a rule that took a structure out of the token list; rewriteOnce moves it into the
         * parser's components.
         */
        Str outsideComponent;

        static int applications = 0;

        public String getName() {
            return getClass().getSimpleName()
                + (pass == -1 ? "" : "(pass " + pass + ")");
        }

        public String toString() {
            return getName();
        }
    }

    private static Str str(Str s) {
        return s;
    }

    static boolean hetero(List<Token> tokens, int j) {
        return hetero(get(tokens, j));
    }

    /**
     * A Str that is mono-atomic and unmodified counts as a hetero atom, except meth.
     */
    static boolean hetero(Token token) {
        if (!(token instanceof Str)) {
            return false;
        }
        if (token.is("meth")) {
            return false;
        }
        Str s = (Str) token;
        return s.isMonoAtomic() && !s.isModified();
    }

    /**
     * Returns the only locant of a one-entry list when it is a SimpleLocant or AtomLocant,
     * otherwise null.
     */
    static Locant simpleLocant(Token t) {
        if (!(t instanceof LocantList)) {
            return null;
        }
        LocantList l = (LocantList) t;
        if (l.size() != 1) {
            return null;
        }
        Locant loc = l.getLocant(0);
        if (!(loc instanceof SimpleLocant) && !(loc instanceof AtomLocant)) {
            return null;
        }
        return loc;
    }

    static boolean simpleLocants(Token token) {
        if (!(token instanceof LocantList)) {
            return false;
        }
        LocantList l = (LocantList) token;
        if (l.getType() != LocantList.SIMPLE_LOCANTS
            && l.getType() != LocantList.ATOM_LOCANT) {
            return false;
        }
        return true;
    }

    /**
     * True when every entry is an AzaLocant; a list with no entries also passes.
     */
    static boolean isNLocantList(Token token) {
        if (!(token instanceof LocantList)) {
            return false;
        }
        LocantList l = (LocantList) token;
        for (Locant a : l.getLocantsList()) {
            if (!(a instanceof AzaLocant)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A locant with a non-zero parent value counts as primed.
     */
    static boolean hasPrime(LocantList l) {
        for (Locant locant : l.getLocantsList()) {
            if (locant.getParent() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if some locant has value 1 or is ortho/meta/para.
     */
    static boolean hasOne(LocantList l) {
        for (Locant locant : l.getLocantsList()) {
            if (locant.getValue() == 1) {
                return true;
            }
            if (locant.isOrthoMetaPara()) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 is the sentinel for "not a multiplier"; only Number tokens of MULTIPLIER or BOTH type
     * give their data value. chainLength below uses the same sentinel for CARBONCHAIN or BOTH.
     */
    static int multiplier(Token t) {
        if (!(t instanceof beldetia.naming.n2s.lex.data.Number)) {
            return -1;
        }
        beldetia.naming.n2s.lex.data.Number n = (beldetia.naming.n2s.lex.data.Number) t;
        if (!(n.getType() == beldetia.naming.n2s.lex.data.Number.MULTIPLIER || n.getType() == beldetia.naming.n2s.lex.data.Number.BOTH)) {
            return -1;
        }
        return n.getData();
    }

    static int chainLength(Token t) {
        if (!(t instanceof beldetia.naming.n2s.lex.data.Number)) {
            return -1;
        }
        beldetia.naming.n2s.lex.data.Number n = (beldetia.naming.n2s.lex.data.Number) t;
        if (!(n.getType() == beldetia.naming.n2s.lex.data.Number.CARBONCHAIN || n.getType() == beldetia.naming.n2s.lex.data.Number.BOTH)) {
            return -1;
        }
        return n.getData();
    }

    /**
     * Returns a bare Str, or the single Str inside a one-token bracket, marking that inner Str as
     * a root even if the calling rule then declines. Tokens named "ester" are never treated as
     * structures.
     */
    static Str structureMaybeInBrackets(Token t) {
        if (t == null) {
            return null;
        }
        if (t.getName().equals("ester")) {
            return null;
        }
        if (t instanceof Str) {
            return (Str) t;
        }
        if (t instanceof BracketToken) {
            BracketToken b = (BracketToken) t;
            if (b.inside.size() == 1) {
                if (b.inside.get(0) instanceof Str) {
                    Str s = (Str) b.inside.get(0);
                    s.isRoot = true;
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Tokens after which a dash may be removed as a plain joiner: structures, brackets and
     * endings.
     */
    static boolean beforeDash(Token t) {
        if (t instanceof Str
            || t instanceof BracketToken
            || t instanceof EndingToken) {
            return true;
        }
        return false;
    }

    /**
     * Endings are EndingTokens, or unsubstituted, suffix-free tokens named amine or one of a few
     * amide and hydrazide words.
     */
    static boolean isEnding(Token t) {
        if (t instanceof EndingToken) {
            return true;
        }
        if (t == null) {
            return false;
        }
        if (t instanceof Str) {
            Str s = (Str) t;
            if (s.suffixes != null || s.substituents != null) {
                return false; // prevent (aniline|amine|something else)
            }
        }
        if (t.is("amine")) {
            return true;
        }
        String name = t.getName();
        if (name.equals("sulfinamide") || name.equals("sulfonamide")
            || name.equals("carboxamide")
            || name.equals("carbohydrazide")) {
            return true;
        }
        return false;
    }

    /**
     * An ending-like Str is converted to an EndingToken with its name and value; any other token
     * gives null.
     */
    static EndingToken asEnding(Token t) {
        if (t instanceof EndingToken) {
            return (EndingToken) t;
        }
        if (t instanceof Str) {
            Str a = (Str) t;
            return new EndingToken(a.getName(), a.getValue());
        }
        return null;
    }

    /**
     * Removes indices k down to 0, prepending each name, so the result reads in the original
     * order; j is not read.
     */
    static String removeAndGetName(List<Token> tokens, int j, int k) {
        String name = "";
        while (k >= 0) {
            name = tokens.remove(k--).getName() + name;
        }
        return name;
    }

    /**
     * True if some token has every locant of the list.
     */
    static boolean anyStructureHas(LocantList l, List<Token> tokens) {
        for (Token token : tokens) {
            boolean ok = true;
            for (Locant a : l.getLocantsList()) {
                if (!token.hasLocant(a)) {
                    ok = false;
                }
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks structures up to the first exact space separator for the locant; tokens after that
     * space are not considered.
     */
    static boolean anyStructureHas(Locant l, List<Token> tokens) {
        for (Token token : tokens) {
            if (name(token, " ", true)) {
                return false;
            }
            if (token instanceof Str) {
                if (((Str) token).hasLocant(l)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * strict compares names exactly; otherwise UtilLegacy.isName decides the match.
     */
    static boolean name(Token name, String what, boolean strict) {
        if (name == null) {
            return false;
        }
        if (strict) {
            return name.getName().equals(what);
        }
        return UtilLegacy.isName(name.getName(), what);
    }

    static boolean sep(Token t, String s) {
        if (!(t instanceof Separator)) {
            return false;
        }
        return ((Separator) t).getName().equals(s);
    }

    static boolean name(List<Token> tokens, int j, String string) {
        return name(tokens, j, string, false);
    }

    static boolean name(List<Token> tokens, int j, String string, boolean strict) {
        return name(get(tokens, j), string, strict);
    }

    /**
     * Indexes past the end give null instead of throwing, so rules can look ahead without size
     * checks.
     */
    static Token get(List<Token> tokens, int j) {
        if (j < tokens.size()) {
            return tokens.get(j);
        } else {
            return null;
        }
    }

    /**
     * True for equal names or when both start with "yl", so yl-family suffixes count as
     * interchangeable.
     */
    static boolean shouldReplaceSuffix(String name, String name2) {
        if (name.equals(name2)) {
            return true;
        }
        if (name.startsWith("yl") && name2.startsWith("yl")) {
            return true;
        }
        return false;
    }

    /**
     * Builds a Suffix from an ending with the given locants and count; a salt ending gets an empty
     * value. Names ending in "ate", and "one", lose their final "e": "oate" becomes "oat".
     */
    static Suffix suffix(EndingToken ending, LocantList l, int multi) {
        String value = ending.getValue();
        if (ending.getName().equals("salt")) {
            value = "";
        }
        int type = SuffixFactory.getSuffixType(ending, null, 1);
        Suffix s = new Suffix(value, l, multi, type, 1);
        String name = ending.getName();
        if (name.endsWith("ate") || name.equals("one")) {
            name = name.substring(0, name.length() - 1);
        }
        s.setName(name);
        return s;
    }
}
