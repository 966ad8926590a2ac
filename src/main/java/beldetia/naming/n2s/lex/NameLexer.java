/*
 * Turns a chemical name into a flat list of lexical tokens. The name goes through PreLexer, then
 * parseName scans it left to right and hands off to the locant, ratio, bracket, separator, lambda
 * and word parsers. The list is then adjusted and checked by PostLexer. Brackets recurse:
 * parseName is called again with the expected closing character, and its result is either wrapped
 * in a BracketToken or merged into the outer list. Locant parsing passes its working state through
 * the fields num, primes, locant, ringNumbering and dropBracket, so parseLocantList,
 * parseOneLocant, parsePrimes and makeLocantObject must run in that sequence on one instance.
 */
package beldetia.naming.n2s.lex;

import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.AzaLocant;
import beldetia.naming.n2s.lex.data.BondNumber;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.FusedLocant;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.IonNumber;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

public class NameLexer extends Lexer {

    /**
     * Passed to PreLexer and PostLexer. Inside a bracket it also lets any closing bracket end the
     * content.
     */
    private final boolean dataMining;
    /**
     * Numeric part of the locant being read, or -1 when no digits were found. A trailing letter
     * folds into it, so "3b" becomes 3*100+2 = 302.
     */
    int num;
    /**
     * Prime count of the current locant: each double quote adds two and each apostrophe adds one.
     */
    int primes;
    /**
     * Locant built by parseOneLocant. When it is null but num is set, makeLocantObject builds a
     * plain one from num and primes.
     */
    Locant locant;
    /**
     * Set when the '(' of a form such as "(2H)" has been skipped, so that the matching ')' is
     * consumed after the hydro or stereo part.
     */
    boolean dropBracket;
    /**
     * Turned on by a superscript or by a '.' inside brackets. While set, bare numbers become
     * RingNumber objects and '.' separates list entries.
     */
    boolean ringNumbering;


    /**
     * Lexes a chemical name into a list of lexical tokens.
     *
     * @param name the input name
     * @param dataMining switch on data mining mode
     * @return the list of tokens
     * @throws beldetia.naming.NameFormatException  if format error occured
     */
    public static ArrayList<Token> parse(String name, boolean dataMining) throws NameFormatException {
        return new NameLexer(name, dataMining).parseName();
    }


    /**
     * Lexes the text exactly as given, with no PreLexer pass and with data mining off.
     */
    NameLexer(String name) {
        super(name);
        this.dataMining = false;
    }

    /**
     * PreLexer runs before the base lexer stores the text, so all positions refer to the
     * preprocessed string.
     */
    private NameLexer(String name, boolean dataMining) {
        super(preParse(name, dataMining));
        this.dataMining = dataMining;
    }


    private static String preParse(String name, boolean dataMining) {
        return PreLexer.preParseName(name, dataMining);
    }

    /**
     * Top-level pass with bracket 0, so the loop ends only at end of input; the fixed list must
     * pass canBeValidName or the whole name is rejected.
     */
    private ArrayList<Token> parseName() throws NameFormatException {
        ArrayList<Token> tokens = PostLexer.fix(parseName((char) 0));
        if (!PostLexer.canBeValidName(tokens, dataMining)) {
            throw new NameImportException("Invalid name: " + this.name);
        }
        return tokens;
    }


    /**
     * Reads tokens until the closing character bracket is consumed or the input runs out. The
     * checks run in a set order: the closing bracket first, then fused locants, other locants and
     * ratios, then bracket openers. This way "[a]" and "(1:2)" are not taken as nested brackets.
     */
    private ArrayList<Token> parseName(char bracket) throws NameFormatException {
        ArrayList<Token> tokens = new ArrayList<Token>();
        while (hasMore()) {
            if (read(bracket)) {
                return tokens;
            }
            // In data mining mode a mismatched closer also ends the content, so "(abc]" closes at
            // ']'.
            if (dataMining && bracket != 0 && (read(')') || read('}') || read(']'))) {
                return tokens;
            }
            // Any locant or ratio parser that consumed input restarts the loop.
            if (peek() == '[' && parseFusedLocants(tokens) ||
                    parseLocants(tokens, bracket) ||
                    parseRatio(tokens)) {
                continue;
            }
            if (read('{')) {
                parseBracket(tokens, '{', '}');
                continue;
            }
            if (read('(')) {
                parseBracket(tokens, '(', ')');
                continue;
            }
            if (read('[')) {
                parseBracket(tokens, '[', ']');
                continue;
            }
            // A doubled separator such as "--" is consumed whole and yields one Separator token
            // holding that character.
            if (read('-') || read(' ')) {
                read(prev());
                tokens.add(new Separator(prev()));
                continue;
            }
            // "rel-" only sets a flag on the shared N2S state and adds no token.
            if (read("rel-")) {
                N2S.getState().rel = true;
                continue;
            }
            // For the "$l^{n}" form, parseLambda reads n between the brackets and the result
            // becomes a one-entry list holding a NonStdValenceLocant.
            if (read("$l")) {
                int val = parseLambda();
                LocantList locant = new LocantList();
                locant.tryAddLocant(new NonStdValenceLocant(val));
                tokens.add(locant);
                continue;
            }
            // The lambda sign or word is followed directly by the integer, for example "λ5".
            if (read("\u03bb") || read("lambda")) {
                int val = readInt();
                LocantList locant = new LocantList();
                locant.tryAddLocant(new NonStdValenceLocant(val));
                tokens.add(locant);
                continue;
            }
            if (Character.isLetter(peek())) {
                parseText(tokens);
                continue;
            }
            if (read('\u200b')) {
                tokens.add(new Separator('\u200b'));
                continue;
            }
            if (read('/')) {
                tokens.add(new Separator('/'));
                continue;
            }
            
            // Any character that no branch above accepts ends lexing with the unread remainder in
            // the message.
            throw new NameImportException("Unrecognized name format: '" + remainder() + "'");
        }
        return tokens;
    }

    /**
     * The recursive call consumes through bracket2. The content is merged into the outer list when
     * avoidBrackets judges the bracket redundant; otherwise it stays nested.
     */
    private void parseBracket(ArrayList<Token> tokens, char bracket1, char bracket2) throws NameFormatException {
        ArrayList<Token> bracketContent = parseName(bracket2);
        if (avoidBrackets(bracketContent, tokens, bracket1)) {
            tokens.addAll(bracketContent);
        } else {
            tokens.add(new BracketToken(bracket1, bracket2, bracketContent));
        }
    }

    /**
     * Brackets are dropped for "locants, separator, locants" content, or for a single token that
     * has type 5, has type 2 outside square brackets, or is a Hydro.
     */
    private boolean avoidBrackets(ArrayList<Token> brackets, ArrayList<Token> tokens, char oBracket) {
        if (brackets.size() == 3 && brackets.get(0) instanceof LocantList && brackets.get(1) instanceof Separator && brackets.get(2) instanceof LocantList) {
            return true;
        }
        if (brackets.size() != 1) {
            return false;
        }
        Token token = brackets.get(0);
        if (token.getType() == 5) {
            return true;
        }
        if (token.getType() == 2 && oBracket != '[') {
            return true;
        }
        if (token instanceof Hydro) {
            return true;
        }
        // A single type-0 token is unwrapped only at the start of the list or after a token that
        // is neither an EndingToken nor a Separator.
        return (tokens.size() == 0 || !(tokens.get(tokens.size() - 1) instanceof EndingToken || tokens.get(tokens.size() - 1) instanceof Separator)) && token.getType() == 0;
    }

    /**
     * Stereo words such as "cis-" are tried first. They consume their hyphen, so the position
     * steps back one; the main loop then reads that '-' as a Separator.
     */
    private boolean parseLocants(ArrayList<Token> tokens, char bracket) {
        Locant locant = parseSpecialLocant();
        if (locant == null) {
            return parseLocantList(tokens, bracket);
        } else {
            LocantList list = new LocantList();
            list.tryAddLocant(locant);
            tokens.add(list);
            if (prev() == '-') {
                move(-1);
            }
            return true;
        }
    }

    /**
     * Gathers comma-separated locants into one list. A ':' after an even, nonzero count marks the
     * list as complex, so "1,2:3,4" becomes ComplexLocant pairs (1,2) and (3,4). Hydro tokens are
     * added to tokens directly, which is why added is tracked apart from the list.
     */
    boolean parseLocantList(ArrayList<Token> tokens, char bracket) {
        boolean added = false;
        ringNumbering = false;
        dropBracket = false;
        LocantList list = new LocantList();
        boolean complex = false;
        locant = null;
        while (hasMore()) {
            if (parseOneLocant(tokens, bracket)) {
                added = true;
                continue;
            }
            // parseOneLocant found a number or a locant, so it is finished here. Otherwise only a
            // list separator can continue the loop.
            if (num != -1 || locant != null) {
                makeLocantObject();
            } else {
                if (read(',') || ringNumbering && read(".")) {
                    continue;
                } else {
                    int len = list.getLocantsList().size();
                    if (len > 0 && len % 2 == 0 && read(":")) {
                        complex = true;
                        continue;
                    } else {
                        break;
                    }
                }
            }
            // A bracketed number after a locant gives a bond number: "1(6)" yields
            // BondNumber(1,6). The two bare read() calls skip '(' and ')'.
            if (remainder().matches("\\(\\d+'*\\).*")) {
                SimpleLocant a1 = (SimpleLocant) locant;
                locant = null;
                read();
                parseOneLocant(tokens, bracket);
                makeLocantObject();
                SimpleLocant a2 = (SimpleLocant) locant;
                locant = new BondNumber(a1, a2);
                read();
            } else if (peek() == '-' && list.getLocantsList().size() == 1 && Character.isLowerCase(next()) && peek(2) == bracket) {
                read();
                char c = read();
                int a1 = list.getLocant(0).getValue();
                int a2 = locant.getValue();
                list = new LocantList();
                locant = new FusedLocant(a1, a2, c);
            }
            addLocant(list, locant);
            // Before "(2H)" or a bracketed R/S, the '(' is skipped and dropBracket is set so the
            // closer is eaten later.
            if (peek() == '(' && (remainder().matches("\\(\\d+H(\\)|,).*") || remainder().matches("\\([RS](\\)|,).*") && list.size() == 0)) {
                dropBracket = true;
                move(1);
            }
        }
        if (complex) {
            list = makeComplexLocant(list);
        }
        // Returns true if a locant list was added or if Hydro tokens were emitted along the way.
        if (list.hasLocant()) {
            tokens.add(list);
            return true;
        }
        return added;
    }

    /**
     * When a stereo descriptor follows atom locants, each atom locant is converted to a
     * StereoNumber and moved into a nested list; a failed conversion throws.
     */
    private void addLocant(LocantList list, Locant locant) {
        if (list.size() > 0 && locant instanceof StereoNumber && list.getType() == LocantList.ATOM_LOCANT) {
            LocantList stereo = new LocantList();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                StereoNumber sn = ((AtomLocant) list.removeLocant(0)).toStereoNumber();
                if (sn == null) {
                    throw new NameImportException("Numbering cannot be parsed.");
                }
                stereo.addLocant(sn);
            }
            list.tryAddLocant(stereo);
        }
        list.addLocant(locant);
    }

    /**
     * An existing locant only takes the prime count via setParent. Otherwise the bare number
     * becomes a RingNumber in ring mode or a SimpleLocant.
     */
    private void makeLocantObject() {
        if (locant != null) {
            locant.setParent(primes);
        } else if (ringNumbering) {
            locant = new RingNumber(num);
        } else {
            locant = new SimpleLocant(num, primes);
        }
    }

    /**
     * Reads a single locant at the current position with no token list and returns the object
     * built from it.
     */
    Locant parseLocant() {
        parseOneLocant(null, (char) 0);
        makeLocantObject();
        return locant;
    }

    /**
     * Returns true only when it emits a Hydro token. Otherwise its result is left in num, primes
     * and locant for the caller. Greek α, β, γ and ω become the four highest int values. Latin
     * a/b/c count as those letters only when a '-' follows.
     */
    private boolean parseOneLocant(ArrayList<Token> tokens, char bracket) {
        locant = null;
        if (read("\u03b1") || peek(1) == '-' && !eol(2) && (read("a") || read("A"))) {
            locant = new SimpleLocant(Integer.MAX_VALUE - 3);
            return false;
        }
        if (read("\u03b2") || peek(1) == '-' && !eol(2) && (read("b") || read("B"))) {
            locant = new SimpleLocant(Integer.MAX_VALUE - 2);
            return false;
        }
        if (read("\u03b3") || peek(1) == '-' && !eol(2) && (read("c") || read("C"))) {
            locant = new SimpleLocant(Integer.MAX_VALUE - 1);
            return false;
        }
        if (read("\u03c9")) {
            locant = new SimpleLocant(Integer.MAX_VALUE);
            return false;
        }
        // Right after '(', a signed number such as "(+2" or "(-2" becomes a charge IonNumber of 2
        // or -2.
        if (prev() == '(' && read("+")) {
            int ionLocant = readInt();
            locant = new IonNumber(ionLocant);
            return false;
        }
        if (prev() == '(' && read("-")) {
            int ionLocant = readInt();
            locant = new IonNumber(-ionLocant);
            return false;
        }
        num = readOptionalInt();
        if (num != -1) {
            skipSpaces();
        }
        if (num == -1) {
            // Ortho, meta and para, in word or letter form, map to positions 2, 3 and 4.
            if (read("ortho", "-", ",") || read("o", "-", ",", "'") || readToEnd("o")) {
                locant = new SimpleLocant(2, true);
            } else if (read("meta", "-", ",") || read("m", "-", ",", "'") || readToEnd("m")) {
                locant = new SimpleLocant(3, true);
            } else if (read("para", "-", ",") || read("p", "-", ",", "'") || readToEnd("p")) {
                locant = new SimpleLocant(4, true);
            }
        }
        // An atom letter is a locant only when a prime, '-', ',', E, Z, a digit 1-9 or nothing
        // follows it. "N" gives AzaLocant "N", and "N1" gives "1-N".
        if (num == -1 && locant == null && isAtomLocant(peek(), 1)) {
            if (read('N') || read('n')) {
                num = readOptionalInt();
                if (num == -1) {
                    locant = new AzaLocant("N");
                } else {
                    locant = new AzaLocant(num + "-N");
                }
            } else {
                locant = new AtomLocant(read() + "");
            }
        }
        // Primes may come before or after a letter suffix: "3a'" and "3'a" both give num 301 with
        // one prime. The letter is folded in only when no second lowercase letter follows, so a
        // word start like "3al" is left alone.
        primes = parsePrimes();
        if (num != -1 && isLatinLowerCase(peek()) && !isLatinLowerCase(peek(1))) {
            num *= 100;
            num += read() - 'a' + 1;
        }
        if (primes == 0) {
            primes = parsePrimes();
        }
        // "2H" or "2(H)" emits a Hydro token at once. If the '(' of "(2H)" was skipped, its ')' is
        // consumed here and replaced by a '-' separator.
        if (read('H') || read("(H)")) {
            tokens.add(new Hydro(num, primes));
            if (dropBracket && read(')')) {
                dropBracket = false;
                tokens.add(new Separator('-'));
            }
            return true;
        }
        // Superscript ring numbering such as "2^(3,5)" requires a preceding number.
        if (read('^')) {
            ringNumbering = true;
            if (num == -1) {
                throw new NameImportException("Unexpected superscript");
            }
            locant = parseRingNumbering(num);
        }
        // When no stereo letter directly follows a number, "(R)" or "(S)" is accepted. That
        // bracketed form is emitted at once as its own one-entry list and the locant is cleared.
        char c = stereoLetter();
        boolean rs = false;
        if (num != -1 && c == 0) {
            if (read("(R)")) {
                c = 'R';
            } else if (read("(S)")) {
                c = 'S';
            }
            rs = true;
        }
        // A star is accepted only after R, S, r or s. With no number the descriptor gets num 1 and
        // is flagged fake.
        if (c > 0) {
            skipSpaces();
            boolean star = false;
            if ("RSrs".indexOf(c) != -1 && read('*')) {
                star = true;
            }
            if (locant != null) {
                locant = new StereoNumber(locant, c, star);
            } else {
                boolean fake = num == -1;
                if (num == -1) {
                    num = 1;
                }
                locant = new StereoNumber(num, c, star, fake);
            }
            // A trailing "-cis" or "-trans" is recorded on the stereo number just built.
            if (read("-cis")) {
                ((StereoNumber) locant).setExtraCis();
            } else if (read("-trans")) {
                ((StereoNumber) locant).setExtraTrans();
            }
            if (dropBracket && read(')')) {
                dropBracket = false;
            }
            if (rs) {
                tokens.add(LocantList.simpleList(locant));
                locant = null;
            }
        }
        // Suffixes that can follow a plain number: "2+)" and "2-)" for charges, "-N" for aza, "-O"
        // style atom locants, lambda forms, α/β, and cis/trans/exo/endo. Inside brackets, a
        // following '.' switches to ring numbering.
        if (locant == null && num != -1) {
            if (peek(1) == ')' && read('+')) {
                locant = new IonNumber(num);
            } else if (peek(1) == ')' && read('-')) {
                locant = new IonNumber(-num);
            } else if (read("-N")) {
                locant = new AzaLocant(num + "-N");
            } else if (isAtomLocant(peek(1), 2) && read("-")) {
                char atom = read();
                locant = new AtomLocant(num, primes, atom);
            } else if (read("$l")) {
                locant = new NonStdValenceLocant(num, 0, parseLambda());
            } else if (read("\u03bb") || read("lambda") || read("-lambda")) {
                locant = new NonStdValenceLocant(num, 0, readInt());
            } else if (read("\u03b1") || read("-\u03b1")) {
                locant = new SimpleLocant(num, 'a');
            } else if (read("\u03b2") || read("-\u03b2")) {
                locant = new SimpleLocant(num, 'b');
            } else if (read("-cis")) {
                locant = new StereoNumber(num, "cis");
            } else if (read("-trans")) {
                locant = new StereoNumber(num, "trans");
            } else if (read("-exo")) {
                locant = new StereoNumber(num, "exo");
            } else if (read("-endo")) {
                locant = new StereoNumber(num, "endo");
            } else if (peek() == '.' && bracket != 0 && locant == null) {
                locant = new RingNumber(num);
                ringNumbering = true;
            }
        }
        return false;
    }

    /**
     * Lowercase r/s count as stereo letters only when no letter follows, so a word starting with
     * "s" is not consumed.
     */
    private char stereoLetter() {
        if ("EZRS".indexOf(peek()) != -1) {
            return read();
        }
        if ("rs".indexOf(peek()) != -1 && !Character.isLetter(peek(1))) {
            return read();
        }
        return 0;
    }

    /**
     * Primes are counted only after a number or locant. Double quotes are read before apostrophes,
     * so `3"'` gives 3.
     */
    private int parsePrimes() {
        int primes = 0;
        if (num != -1 || locant != null) {
            while (read('"')) {
                primes += 2;
            }
            while (read('\'')) {
                primes++;
            }
        }
        return primes;
    }

    private static boolean isLatinLowerCase(char c) {
        return c >= 'a' && c <= 'z';
    }

    /**
     * Optical rotation marks and d-/l- prefixes are consumed even when nothing is returned. "D-"
     * is tested before "DL-", but "DL-" does not start with "D-", so both still match.
     */
    private Locant parseSpecialLocant() {
        if (read("cis-")) {
            return StereoNumber.cis;
        }
        if (read("trans-")) {
            return StereoNumber.trans;
        }
        // optical rotation signs and d-/l- prefixes are skipped
        if (read("(+)") || read("(-)") || read("(+-)") || read("(.+-.)")) {
            if (!read(' ')) {
                read('-');
            }
        }
        if (!read("d-")) {
            read("l-");
        }
        if (read("endo-") || read("(endo)")) {
            return StereoNumber.endo;
        }
        if (read("exo-") || read("(exo)")) {
            return StereoNumber.exo;
        }
        if (read("D-") || read("(D)")) {
            return new StereoNumber(StereoNumber.STEREO_D);
        }
        if (read("L-") || read("(L)")) {
            return new StereoNumber(StereoNumber.STEREO_L);
        }
        if (read("DL-") || read("(DL)")) {
            return new StereoNumber(StereoNumber.STEREO_DL);
        }
        return null;
    }

    /**
     * After '^', reads an opening bracket and one or two integers, and the matching closer must
     * follow: "(3)" gives RingNumber(n,3) and "(3,5)" gives RingNumber(n,3,5).
     */
    private Locant parseRingNumbering(int number) {
        char bracket = read();
        final int num1 = readInt();
        char ch = read();
        if (ch == closingBracket(bracket)) {
            return new RingNumber(number, num1);
        }
        if (ch != ',') {
            throw new NameImportException("Comma or bracket expected in ring number");
        }
        final int num2 = readInt();
        ch = read();
        if (ch != closingBracket(bracket)) {
            throw new NameImportException(closingBracket(bracket) + " expected, " + ch + " found");
        }
        return new RingNumber(number, num1, num2);
    }

    /**
     * Pairs consecutive entries into ComplexLocants. An odd count throws, and every entry must be
     * a SimpleLocant.
     */
    private static LocantList makeComplexLocant(LocantList list) {
        ArrayList<Locant> locants = list.getLocantsList();
        if (locants.size() % 2 != 0) {
            throw new NameImportException("Invalid locant format");
        }
        LocantList complexList = new LocantList();
        for (int i = 0; i < locants.size(); ) {
            SimpleLocant l1 = (SimpleLocant) locants.get(i++);
            SimpleLocant l2 = (SimpleLocant) locants.get(i++);
            complexList.tryAddLocant(new ComplexLocant(l1, l2));
        }
        return complexList;
    }

    private static boolean isAtomLocantStart(char c) {
        return "CNOPSn".indexOf(c) != -1;
    }

    /**
     * Checks the letter c and the character at offset. End of input, a prime, '-', ',', E, Z or a
     * digit 1-9 there means c is an atom locant.
     */
    private boolean isAtomLocant(char c, int offset) {
        if (!isAtomLocantStart(c)) {
            return false;
        }
        char ch = peek(offset);
        if (ch == 0) {
            return true;
        }
        if ("'\"-,EZ123456789".indexOf(ch) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only "[x]" or "[xy]" with lowercase letters. The argument order gives consecutive
     * pairs, so "[ab]" yields FusedLocant(1,2,'a') and FusedLocant(2,3,'b').
     */
    private boolean parseFusedLocants(ArrayList<Token> tokens) {
        int len = 0;
        if (Character.isLowerCase(peek(1)) && peek(2) == ']') {
            len = 1;
        } else if (Character.isLowerCase(peek(1)) && Character.isLowerCase(peek(2)) && peek(3) == ']') {
            len = 2;
        } else {
            return false;
        }
        read();
        LocantList list = new LocantList();
        int num = 1;
        for (int i = 1; i <= len; i++) {
            char c = read();
            list.tryAddLocant(new FusedLocant(num++, num, c));
        }
        tokens.add(list);
        read();
        return true;
    }

    /**
     * After '^' and an opening bracket, takes the text up to the matching closer as an integer and
     * moves index past it: "^{5}" gives 5. A non-numeric body makes parseInt throw.
     */
    private int parseLambda() {
        mustRead('^');
        char b2 = closingBracket(read());
        if (b2 == 0) {
            throw new NameImportException("Bracket expected");
        }
        int i = name.indexOf(b2, index);
        if (i == -1) {
            throw new NameImportException("Missing closing bracket");
        }
        String num = name.substring(index, i);
        index = i + 1;
        return Integer.parseInt(num);
    }

    /**
     * Matches exactly five characters "(d:d)" with single digits, where '?' as the second gives
     * -1. Any other character makes parseInt fail, and false is returned with nothing consumed.
     */
    private boolean parseRatio(ArrayList<Token> tokens) {
        if (peek(0) == '(' && peek(2) == ':' && peek(4) == ')') {
            char cx = peek(1);
            char cy = peek(3);
            try {
                int x = Integer.parseInt(cx + "");
                int y = cy == '?' ? -1 : Integer.parseInt(cy + "");
                String matched = remainder().substring(0, 5);
                move(5);
                Token token = new RatioToken(x, y);
                token.setName(matched);
                tokens.add(token);
                return true;
            } catch (NumberFormatException ex) {
            }
        }
        return false;
    }

    /**
     * Collects letters and spaces, plus '.' right after "compd" or "mixt". It then rewinds to the
     * word start and advances only by the part StructureLexer accepted, leaving the rest for the
     * main loop. Exceptions are rebuilt with the already-lexed text prepended, so they describe
     * the whole name.
     */
    private void parseText(ArrayList<Token> tokens) throws NameFormatException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            char ch = peek();
            if (Character.isLetter(ch) || ch == ' ' || ch == '.' && (sb.toString().equals("compd") || sb.toString().equals("mixt"))) {
                sb.append(read());
            } else {
                break;
            }
        }
        String word = sb.toString();
        // drop the trailing 'a' of a cyclo word followed by '['
        if (word.contains("cyclo") && word.endsWith("a") && peek() == '[') {
            word = word.substring(0, word.length() - 1);
        }
        try {
            index -= word.length();
            String parsed = parseText(word, tokens);
            index += parsed.length();
        } catch (UnknownTokenException e) {
            String start = alreadyLexed();
            throw new UnknownTokenException(e.getUnknownToken(), start + e.getPrefix());
        } catch (NamePrefixException e) {
            String start = alreadyLexed();
            throw new NamePrefixException(start + e.getParsed(), e.token);
        }
    }

    /**
     * Tries the whole text first. On an unknown token it retries the part before the last space,
     * recursively, so "a b c" falls back to "a b" and then "a". If every shorter try fails, the
     * first exception is rethrown.
     */
    private String parseText(String text, ArrayList<Token> tokens) throws NameFormatException {
        try {
            parseFullText(text, tokens);
            return text;
        } catch (UnknownTokenException e) {
            int spaceIdx = text.lastIndexOf(' ');
            if (spaceIdx == -1) {
                throw e;
            }
            try {
                return parseBeforeSpace(text, spaceIdx, tokens);
            } catch (NameFormatException e2) {
                // throw unknown exception
            }
            throw e;
        }
    }

    private void parseFullText(String text, ArrayList<Token> tokens) throws NameFormatException {
        StructureLexer.addStructures(text, tokens);
    }

    private String parseBeforeSpace(String text, int spaceIdx, ArrayList<Token> tokens) throws NameFormatException {
        // parse prefix
        String prefix = text.substring(0, spaceIdx);
        return parseText(prefix, tokens);
    }

    /**
     * Lexes the text before the space whole and the text after it with fallback, joined by a space
     * Separator. Tokens are added only if both parts succeed.
     */
    private String parseSplitAtSpace(String text, int spaceIdx, ArrayList<Token> tokens) throws NameFormatException {
        ArrayList<Token> newlyLexed = new ArrayList<Token>();
        String prefix = text.substring(0, spaceIdx);
        String suffix = text.substring(spaceIdx + 1);
        parseFullText(prefix, newlyLexed);
        newlyLexed.add(new Separator(' '));
        parseText(suffix, newlyLexed);
        tokens.addAll(newlyLexed);
        return text;
    }

    /**
     * Joins the words around the space. The identity test is true when parseText accepted the
     * whole merged string, in which case the full original text counts as consumed.
     */
    private String parseRemovingSpace(String text, int spaceIdx, ArrayList<Token> tokens) throws NameFormatException {
        String merged = text.substring(0, spaceIdx) + text.substring(spaceIdx + 1);
        String parsed = parseText(merged, tokens);
        if (parsed == merged) {
            return text;
        }
        return parsed;
    }

    /**
     * Gives the closer for an opening bracket, or 0 when the character is not one; '~' closes
     * itself.
     */
    private char closingBracket(char bracket) {
        switch (bracket) {
            case '(':
                return ')';
            case '[':
                return ']';
            case '{':
                return '}';
            case '~':
                return '~';
            default:
                return 0;
        }
    }
}
