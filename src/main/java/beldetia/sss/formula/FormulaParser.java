package beldetia.sss.formula;

import beldetia.struc.PeriodicSystem;

/**
 * Parse a formula query string.<br>
 * The following is allowed:<br>
 * <br>
 * <table border=1 cols=3 cellpadding="3">
 * <tr><td><b>Syntax</b></td><td><b>Description</b></td></tr>
 * <tr><td>C</td><td>exactly 1 carbon atom</td></tr>
 * <tr><td>C2</td><td>exactly 2 carbon atoms</td></tr>
 * <tr><td>C2-4</td><td>2, 3 or 4 carbon atoms</td></tr>
 * <tr><td>C-4</td><td>0, 1, 2, 3, 4 carbon atoms</td></tr>
 * <tr><td>C2-</td><td>2 or more carbon atoms</td></tr>
 * <tr><td>[13C]</td><td>a carbon isotope</td></tr>
 * <tr><td>(CH2)3</td><td>atoms of CH2 multiplied by 3</td></tr>
 * </table>
 */
class FormulaParser {

    /**
     * The range bounds are stored as int[2] arrays of low and high values throughout this class.
     */
    private static final int BOUNDS = 2;

    /** Error message format. */
    private static final String PARSE_ERROR_MESSAGE = "Formula syntax error in %s at character %s!";

    /** The original formula string. */
    private String formula;

    /** Formula as char array. */
    private char[] formulaChars;

    /** Keeps track of the string parsing process. */
    private int formulaIndex;

    /** The formula's length. */
    private int formulaLength;

    /**
     * Parse a formula query.
     * 
     * @param formula
     *            the formula string
     * @return the parsed formula
     * @throws java.lang.IllegalArgumentException
     *             if the formula is invalid
     */
    public FormulaDescriptor parseQuery(String formula) throws IllegalArgumentException {
        // This parser keeps its cursor in instance fields, so one instance must not parse two
        // strings at the same time. Each call resets all four fields before parsing.
        this.formula = formula;
        formulaChars = formula.toCharArray();
        formulaLength = formulaChars.length;
        formulaIndex = 0;
        return parseQueryFormula(0);
    }

    /**
     * Parse a formula query.
     * 
     * @param level
     *            level of the formula. A formula within a pair of parentheses is
     *            +1 level deeper.
     * @return the FormulaDescriptor object.
     * @throws java.lang.IllegalArgumentException
     *             if the formula is not valid
     */
    private FormulaDescriptor parseQueryFormula(int level) throws IllegalArgumentException {
        // Only the top level and one level of parentheses can occur. A deeper call cannot be
        // reached through '(' handling, so this only guards direct misuse.
        if (level > 1) {
            throw new IllegalArgumentException(
                    String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
        }
        // An empty string gives a descriptor with no components rather than an error.
        if (formulaChars.length == 0) {
            return new FormulaDescriptor();
        }
        // descriptor -> component -> (atom -> limits) | (polymer -> descriptor) | (group -> limits)
        // or descriptor -> component -> ratio
        FormulaDescriptor fd = new FormulaDescriptor();
        FormulaComponent fc = new FormulaComponent();
        boolean isGroup = false;
        int groupMemberCount = 0;

        // A component may start with a ratio such as "2", "1/2", "1-3" or "x" before its atoms. If
        // no ratio is written, it stays NaN.
        fc.ratio = getRatio();

        // The cursor is shared with nested calls. After a '(' the recursive call returns with the
        // index already past the matching ')' and any spaces after it.
        while (formulaIndex < formulaLength) {
            if (formulaChars[formulaIndex] == '.') {
                if (!fc.isValid()) {
                    // no atom, polymer or ratio when . occurs
                    throw new IllegalArgumentException(
                            String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                }
                // A '.' closes the current component. The next one starts with its own optional
                // ratio.
                fd.addComponent(fc);
                fc = new FormulaComponent();
                formulaIndex++;
                skipSpaces();
                fc.ratio = getRatio();
            } else if (formulaChars[formulaIndex] == '(') {
                // nested parentheses are not allowed
                if (level != 0) {
                    throw new IllegalArgumentException(
                            String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                }
                formulaIndex++;
                FormulaDescriptor subFd = parseQueryFormula(level + 1);
                // something must follow the closing parenthesis
                if (formulaIndex >= formulaLength) {
                    throw new IllegalArgumentException(
                            String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                }
                // single component and no letter (CH3OH)2
                if ((subFd.getComponentCount() == 1) && !Character.isLetter(formulaChars[formulaIndex])) {
                    FormulaComponent subFc = subFd.getComponent(0);
                    // With no digits after ')', the limits are 1-1, so the contents are copied
                    // unchanged.
                    int[] limits = getLimits();
                    if (subFc.isAtoms()) {
                        // Both the low and the high bound are scaled. For example, (CH2)2-3 gives
                        // C 2-3 and H 4-6.
                        for (Integer atNo : subFc.atoms.keySet()) {
                            int[] subLimits = subFc.atoms.get(atNo);
                            subLimits[0] *= limits[0];
                            subLimits[1] *= limits[1];
                            fc.addAtom(atNo, subLimits);
                        }
                        subFc.atoms = null;
                        subFc = null;
                    } else if (subFc.isGroup()) {
                        // Every group inside the parentheses takes the outer limits as they are.
                        // Here they are replaced, not multiplied.
                        for (int[] group : subFc.groups.keySet()) {
                            fc.groups.put(group, limits);
                        }
                        subFc.groups = null;
                        subFc = null;
                    } else {
                        // component is not atom|group
                        throw new IllegalArgumentException(
                                String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                    }
                } else {
                    // more than one component or component followed by element name
                    // so it is a polymer
                    formulaIndex++;
                    if (!subFd.isValid()) {
                        // () formula, syntax error, empty braces
                        throw new IllegalArgumentException(
                                String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                    }
                    // A polymer may hold only atom components. Groups, ratios-only and nested
                    // polymers are rejected.
                    for (int compIndex = subFd.getComponentCount() - 1; compIndex >= 0; compIndex--) {
                        FormulaComponent subFc = subFd.getComponent(compIndex);
                        if (!subFc.isAtoms()) {
                            // polymer components must contain atoms only
                            throw new IllegalArgumentException(
                                    String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                        }
                    }
                    fc.polymers.add(subFd);
                }
            } else if (formulaChars[formulaIndex] == ')') {
                formulaIndex++;
                skipSpaces();
                // close a group built with '+'
                if (isGroup) {
                    // A '+' list inside parentheses becomes one group whose members are atom keys.
                    // Each member must have been written without a count, so its limits are
                    // exactly 1-1.
                    int[] groupMembers = new int[fc.atoms.size()];
                    int index = 0;
                    for (Integer atNo : fc.atoms.keySet()) {
                        int[] limits = fc.atoms.get(atNo);
                        if (limits[0] == 1 && limits[1] == 1) {
                            groupMembers[index++] = atNo;
                        } else {
                            // limits must be 1-1
                            throw new IllegalArgumentException(
                                    String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                        }
                    }
                    // The group as a whole is required once. Outer limits are applied when the
                    // caller multiplies it.
                    int[] limits = {1, 1};
                    fc.groups.put(groupMembers, limits);
                    // Atoms are moved into the group, so they must not also count as separate
                    // atoms.
                    fc.atoms.clear();
                    isGroup = false;
                }
                if (!fc.isValid()) {
                    // the component inside the parentheses is not valid
                    throw new IllegalArgumentException(
                            String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                }
                fd.addComponent(fc);
                fc = null;
                return fd;
            } else if (formulaChars[formulaIndex] == '[') {
                parseIsotope(fc);
            } else if (((formulaIndex < formulaLength) && (formulaChars[formulaIndex] == '+'))
                    && (level == 1)) {
                // '+' is accepted only inside parentheses. The member counter must stay in step
                // with the atoms read so far.
                if (!fc.isAtoms() && fc.atoms.size() != ++groupMemberCount) {
                    // invalid group member
                    throw new IllegalArgumentException(
                            String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                }
                isGroup = true;
                formulaIndex++;
            } else if (Character.isLetter(formulaChars[formulaIndex])) {
                parseAtom(fc);
            } else if (formulaChars[formulaIndex] == ' ') {
                // ignore spaces
                formulaIndex++;
            } else {
                throw new IllegalArgumentException(
                        String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
            }
        }

        // parsing was ok
        if (!fc.isValid()) {
            // the formula ends with '.' for example C2.
            throw new IllegalArgumentException(
                    String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
        }
        fd.addComponent(fc);
        return fd;
    }

    /**
     * Reads the ratio of the current component.
     * @return ratio as float[2] values, [Float.MIN_VALUE, Float.MAX_VALUE] for 'x',
     * or [NaN, NaN] if no ratio was found.
     */
    private float[] getRatio() {
        // NaN in both slots means no ratio was given.
        float[] ratio = {Float.NaN, Float.NaN};
        boolean isInterval = false;
        skipSpaces();
        ratio[0] = getFloat();
        skipSpaces();
        // A ratio range may be open on either end. "-3" gives [Float.MIN_VALUE, 3] and "2-" gives
        // [2, Float.MAX_VALUE]. A lone '-' is an error.
        if ((formulaIndex < formulaLength) && (formulaChars[formulaIndex] == '-')) {
            isInterval = true;
            formulaIndex++;
            skipSpaces();
            ratio[1] = getFloat();
            if (Float.isNaN(ratio[0]) && Float.isNaN(ratio[1])) {
                // no floating number around the minus sign
                throw new IllegalArgumentException(
                        String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
            }
            if (Float.isNaN(ratio[0])) {
                ratio[0] = Float.MIN_VALUE;
            } else if (Float.isNaN(ratio[1])) {
                ratio[1] = Float.MAX_VALUE;
            }
        } else {
            ratio[1] = ratio[0];
        }
        // 'x' is only a wildcard ratio when no number was read. It then means any ratio.
        if (Float.isNaN(ratio[0]) && Float.isNaN(ratio[1]) && !isInterval) {
            if ((formulaIndex < formulaLength) && (formulaChars[formulaIndex] == 'x')) {
                formulaIndex++;
                ratio[0] = Float.MIN_VALUE;
                ratio[1] = Float.MAX_VALUE;
            }
        }
        return ratio;
    }

    /**
     * Skips spaces.
     */
    private void skipSpaces() {
        while ((formulaIndex < formulaLength) && (formulaChars[formulaIndex] == ' ')) {
            formulaIndex++;
        }
    }

    /**
     * Parse an isotope. Parsing starts on the next character after '['.
     * 
     * @param fc current component
     */
    private void parseIsotope(FormulaComponent fc) {
        // Skips the '['. The mass number is read next.
        formulaIndex++;
        int atNo = getIsotope();
        skipSpaces();
        int[] bounds = getLimits();
        fc.addAtom(atNo, bounds);
    }

    /**
     * Parse an atom.
     * 
     * @param fc current component
     */
    private void parseAtom(FormulaComponent fc) {
        int atNo = getElement();
        skipSpaces();
        int[] bounds = getLimits();
        fc.addAtom(atNo, bounds);
    }

    /**
     * Get an isotope atom.
     * @return atomic number of an isotope
     */
    private int getIsotope() {
        // The digits must come directly after '['. Without them, parseInt fails and an error is
        // raised.
        StringBuffer sb = new StringBuffer();
        while ((formulaIndex < formulaLength) && Character.isDigit(formulaChars[formulaIndex])) {
            sb.append(formulaChars[formulaIndex++]);
        }

        int atNo = 0;
        int isotopeNumber = 0;
        try {
            isotopeNumber = Integer.parseInt(sb.toString());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
        }

        atNo = getElement();
        // Atom keys are atomic number * 1000 plus a mass number, with 0 meaning no isotope given.
        // D and T already carry a mass here, so "[2D]" is rejected.
        if ((atNo % 1000) != 0) {
            throw new IllegalArgumentException(
                    String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
        }
        if ((formulaIndex < formulaLength) && (formulaChars[formulaIndex] == ']')) {
            formulaIndex++;
        } else {
            // no closing square brace
            throw new IllegalArgumentException("Formula syntax error");
        }
        // For example, [13C] gives 6 * 1000 + 13 = 6013.
        return atNo + isotopeNumber;
    }

    /**
     * Get an element.
     * @return the atomic number of the element
     */
    private int getElement() {
        // read current element
        StringBuffer sb = new StringBuffer();
        int atNo = 0;
        if (formulaIndex < formulaLength) {
            // The first character is taken as is. A symbol is one upper-case letter optionally
            // followed by one lower-case letter.
            sb.append(formulaChars[formulaIndex++]);

            if ((formulaIndex < formulaLength) && Character.isLetter(formulaChars[formulaIndex])
                    && Character.isLowerCase(formulaChars[formulaIndex])) {
                sb.append(formulaChars[formulaIndex++]);
                // check if it is a element
                if ((sb.length() == 2) && (PeriodicSystem.getAtomicNumber(sb.toString()) == -1)) {
                    sb.deleteCharAt(1);
                    formulaIndex--;
                }
            }
        }

        String el = sb.toString();
        atNo = PeriodicSystem.getAtomicNumber(el);
        // Scaling by 1000 leaves room for the isotope mass in the low digits. An unknown symbol
        // gives -1, which becomes negative and fails the check below.
        atNo *= 1000;
        if (atNo <= 0) {
            throw new IllegalArgumentException(
                    String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
        }
        // add 2 for deuterium and 3 for tritium
        if (el.equals("D")) {
            // Deuterium and tritium are encoded as hydrogen with mass 2 or 3. This assumes the
            // periodic table lookup maps them to hydrogen.
            atNo += 2;
        } else if (el.equals("T")) {
            atNo += 3;
        }
        return atNo;
    }

    /**
     * Get the limits of an atom.
     * @return 2-length int array of the low, high limits. If no number follows, both limits are 1.
     */
    private int[] getLimits() {
        // Digits must follow without spaces before the '-'. Spaces are only skipped by callers.
        int[] limits = new int[BOUNDS];
        boolean hasFirst = false;
        boolean hasSecond = false;
        boolean isInterval = false;
        StringBuffer sb = new StringBuffer();
        hasFirst = getInteger(sb);
        if (hasFirst) {
            try {
                limits[0] = Integer.parseInt(sb.toString());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
            }
        }
        if ((formulaIndex < formulaLength) && (formulaChars[formulaIndex] == '-')) {
            formulaIndex++;
            isInterval = true;
        }
        sb = new StringBuffer();
        hasSecond = getInteger(sb);
        if (hasSecond) {
            try {
                limits[1] = Integer.parseInt(sb.toString());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
            }
        }
        if (!hasFirst && !hasSecond) {
            if (isInterval) {
                // a minus sign without any bound
                throw new IllegalArgumentException(
                        String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
            } else {
                // no limit set X => X1-1
                limits[1] = 1;
            }
            limits[0] = 1;
        } else if (hasFirst) {
            if (!hasSecond) {
                // [1]- or [1]
                limits[1] = isInterval ? Integer.MAX_VALUE : limits[0];
            }
        } else {
            // -[2]
            limits[0] = 0;
        }
        // Bounds written in reverse order, such as "C4-2", are rejected instead of swapped.
        if (limits[0] > limits[1]) {
            // [2]-[1]
            throw new IllegalArgumentException(
                    String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
        }
        return limits;
    }

    /**
     * Get an integer number. Integer is positive. Negative numbers are not taken into
     * account.
     * 
     * @param sb string buffer to read
     * @return true if an integer number was read. sb may be empty
     */
    private boolean getInteger(StringBuffer sb) {
        // Only ASCII-style digit runs are collected. A sign is never part of the number, so '-'
        // stays for the range parser.
        while ((formulaIndex < formulaLength) && Character.isDigit(formulaChars[formulaIndex])) {
            sb.append(formulaChars[formulaIndex++]);
        }
        return sb.length() > 0;
    }

    /**
     * Get a floating number. It is in the form of integer, integer/integer, and
     * integer / integer.
     * @return float number or NAN if it is not a float
     */
    private float getFloat() {
        float first = 1.0f;
        float second = 1.0f;
        StringBuffer sb = new StringBuffer();
        boolean isInteger = getInteger(sb);
        if (!isInteger) {
            return Float.NaN;
        }
        // The caller already holds digits only, so parsing cannot fail here. A very long run may
        // still give Infinity.
        first = Float.parseFloat(sb.toString());
        skipSpaces();
        if ((formulaIndex < formulaLength) && (formulaChars[formulaIndex] == '/')) {
            formulaIndex++;
            skipSpaces();
            sb = new StringBuffer();
            isInteger = getInteger(sb);
            if (!isInteger) {
                // no integer after / character
                throw new IllegalArgumentException(
                        String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
            }
            second = Float.parseFloat(sb.toString());
        }
        // For example, "1/4" gives 0.25. A zero divisor gives Infinity or NaN rather than an
        // exception.
        return first / second;
    }

    // target part 
    /**
     * Parse a formula target.
     * 
     * @param formula
     *            the formula string
     * @return the parsed formula
     * @throws java.lang.IllegalArgumentException
     *             if the formula is invalid
     */
    public FormulaDescriptor parseTarget(String formula) throws IllegalArgumentException {
        this.formula = formula;
        formulaChars = formula.toCharArray();
        formulaLength = formulaChars.length;
        formulaIndex = 0;
        return parseTargetFormula(0);
    }

    /**
     * Parse a formula target.
     * 
     * @param level
     *            level of the formula. A formula within a pair of parentheses is
     *            +1 level deeper.
     * @return the FormulaDescriptor object.
     * @throws java.lang.IllegalArgumentException
     *             if the formula is not valid
     */
    private FormulaDescriptor parseTargetFormula(int level) throws IllegalArgumentException {
        // Target parsing follows the query grammar, but it has no '+' groups and no multiplier
        // after ')'.
        FormulaDescriptor fd = new FormulaDescriptor();

        // The empty check applies only at the top level. An empty tail inside parentheses falls
        // through to the validity checks.
        if ((formulaChars.length == 0) && (level == 0)) {
            return fd;
        }

        FormulaComponent fc = new FormulaComponent();
        fc.ratio = getRatio();
        while (formulaIndex < formulaLength) {
            if (formulaChars[formulaIndex] == '.') {
                if (!fc.isValid()) {
                    // no atom, polymer or ratio when . occurs
                    throw new IllegalArgumentException(
                            String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                }
                fd.addComponent(fc);
                fc = new FormulaComponent();
                formulaIndex++;
                // Unlike in query parsing, spaces after '.' are skipped only inside getRatio.
                fc.ratio = getRatio();
            } else if (formulaChars[formulaIndex] == '(') {
                // nested parentheses are not allowed
                if (level != 0) {
                    throw new IllegalArgumentException(
                            String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                }
                formulaIndex++;
                // The contents of parentheses are read with the query grammar at level 1, so '+'
                // is accepted there as well.
                FormulaDescriptor subFd = parseQueryFormula(level + 1);
                // something must follow the closing parenthesis
                if (formulaIndex >= formulaLength) {
                    throw new IllegalArgumentException(
                            String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                }
                // single component and no letter (CH3OH)2
                if ((subFd.getComponentCount() == 1) && !Character.isLetter(formulaChars[formulaIndex])) {
                    throw new IllegalArgumentException(
                            String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                } else {
                    // Steps over the character that follows the closing parenthesis.
                    formulaIndex++;
                    if (!subFd.isValid()) {
                        // () formula, syntax error, empty braces
                        throw new IllegalArgumentException(
                                String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                    }
                    for (int compIndex = subFd.getComponentCount() - 1; compIndex >= 0; compIndex--) {
                        FormulaComponent subFc = subFd.getComponent(compIndex);
                        if (!subFc.isAtoms()) {
                            // polymer components must contain atoms only
                            throw new IllegalArgumentException(
                                    String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                        }
                    }
                    fc.polymers.add(subFd);
                }
            } else if (formulaChars[formulaIndex] == ')') {
                formulaIndex++;
                skipSpaces();
                if (!fc.isValid()) {
                    // the component inside the parentheses is not valid
                    throw new IllegalArgumentException(
                            String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                }
                fd.addComponent(fc);
                fc = null;
                return fd;
            } else if (formulaChars[formulaIndex] == '[') {
                parseIsotope(fc);
            } else {
                if (Character.isLetter(formulaChars[formulaIndex])) {
                    parseAtom(fc);
                } else if (formulaChars[formulaIndex] == ' ') {
                    // ignore spaces
                    formulaIndex++;
                } else {
                    throw new IllegalArgumentException(
                            String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
                }
            }
        }

        // parsing was ok
        if (!fc.isValid()) {
            // the formula ends with '.' for example C2.
            throw new IllegalArgumentException(
                    String.format(PARSE_ERROR_MESSAGE, formula, formulaIndex));
        }
        fd.addComponent(fc);
        return fd;
    }
}
