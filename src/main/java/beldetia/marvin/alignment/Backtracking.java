package beldetia.marvin.alignment;

/**
 *  Backtracking algorithm for solving optimization problems. Uses for this
 *  a State vector which contains the simultions at the current step.
 */
public abstract class Backtracking {

    //~ Static fields/initializers ---------------------------------------------

    /** Default step limit - indicates no limit. */
    public static final long DEFAULT_STEP_LIMIT = Long.MAX_VALUE;

    //~ Instance fields --------------------------------------------------------

    /** No of max. steps before stopping. */
    private long stepCountLimit = DEFAULT_STEP_LIMIT;

    /** Number of performed steps. */
    private long stepCount = 0;
    /** Set if stepcount limit alreadyreached */
    private boolean stepCountLimitReached = false;

    /** If true then partial solutions allowed */
    private boolean partialSolutionAllowed = false;
    /** By default min 1 simulation must be alive for valid solution. Partial
     *   solution must have at least partialSolutionLimit simulations generated.
     *  For exact solution every simulation should generate solution
     *   (partialSolutionLowerBound = problemSize)*/

    private int partialSolutionLowerBound = 1;

    private int problemSize = 0;

    /** Number of possible values at each position of the state vector */
    private int[] baseNumber = null;

    private int[] state = null;
    private boolean carry = false;
    private int pos = 0;

    //~ Constructors -----------------------------------------------------------

    public Backtracking(final int problemSize, final int[] baseNumber) {
        this.problemSize = problemSize;
        this.baseNumber = baseNumber;
        state = new int[problemSize];
    }

    public Backtracking(final int problemSize) {
        this(problemSize, null);
        // With no bases given, every position takes problemSize values, so for a size of 3 the
        // search covers 3^3 = 27 states.
        baseNumber = new int[problemSize];
        for (int i = 0; i < baseNumber.length; ++i) {
            baseNumber[i] = problemSize;
        }
    }

    //~ Methods ----------------------------------------------------------------

    public void setAllowPartialSolution(final boolean partialSolutionAllowed) {
        this.partialSolutionAllowed = partialSolutionAllowed;
    }

    public void setPartialSolutionLowerBound(
        final int partialSolutionLowerBound) {
        this.partialSolutionLowerBound = partialSolutionLowerBound;
    }

    /**
     * Called before next Backtracking.next() setting the Backtracking.state
     * vector values
     */
    protected abstract void processBeforeNext();

    /**
     * Called after next Backtracking.next() setting the Backtracking.state
     * vector values
     */
    protected abstract void processAfterNext();

    /**
     * Set a maximum limit for backtracking steps. Set to DEFAULT_STEP_LIMIT to
     * remove limit
     */
    public void setStepCountLimit(final long stepCountLimit) {
        this.stepCountLimit = stepCountLimit;
    }

    /**
     * Returns true if findNext (findFirst) can not continue because step limit
     * is reached
     */
    public boolean isStepCountLimitReached() {
        return stepCountLimitReached;
    }

    /**
     * Find first solution state
     *
     * @return true if solution found
     */
    public boolean findFirst() {
        init();

        carry = false;
        pos = 0;

        while (!carry) {
            if (find()) {
                return true;
            }

            if (stepCountLimitReached) {
                return false;
            }

            next();
        }

        // The loop ends only when carry is set, meaning the whole space is used up, so this always
        // returns false.
        return !carry;
    }

    /**
     * Find next solution state
     *
     * @return true if solution found
     */
    public boolean findNext() {
        // After the step limit has been hit, no further search is possible until reset() clears
        // the flag and counter.
        if (stepCountLimitReached) {
            return false;
        }

        // After a solution, the counter is advanced first so the same state is not returned again;
        // once carry is set, the search space is already exhausted.
        if (!carry) {
            next();
        }

        while (!carry) {
            if (find()) {
                return true;
            }

            // The find() call sets the flag in the same case, so this check mirrors the
            // stepCountLimitReached test used in findFirst.
            if (stepCount > stepCountLimit) {
                return false;
            }

            next();
        }

        return false;
    }

    /**
     * Get state vector position
     *
     * @return state vector position
     */
    public int getPos() {
        return pos;
    }

    /**
     * Get state value. Normally should be called only during findFirst or
     * findNext execution
     *
     * @return state vector currently processed value
     */
    public int getValue() {
        return state[pos];
    }

    public int getValue(final int pos) {
        return state[pos];
    }

    public int[] getValues() {
        return state;
    }

    public int getBaseNumber(final int pos) {
        return baseNumber[pos];
    }

    public boolean isMaxValueAtPos(final int pos) {
        return state[pos] == baseNumber[pos] - 1;
    }

    /**
     * This is a double because the product of the bases can overflow a long; for example, ten
     * positions with base 100 give 1e20 states.
     */
    public double getComplexity() {
        double complexity = 1;

        for (int i = 0; i < problemSize; ++i) {
            complexity *= baseNumber[i];
        }

        return complexity;
    }

    public void dump() {
        System.out.println("--> Backtracking.dump()");
        System.out.println("partialSolutionAllowed =" + partialSolutionAllowed);
        System.out.println(
            "partialSolutionLowerBound =" + partialSolutionLowerBound);
        System.out.println("problemSize =" + problemSize);
        System.out.print("baseNumber=[");

        for (int i = 0; i < baseNumber.length; ++i) {
            System.out.print(baseNumber[i] + ", ");
        }

        System.out.println("]");
        System.out.print("state=[");

        for (int i = 0; i < state.length; ++i) {
            System.out.print(state[i] + ", ");
        }

        System.out.println("]");
        System.out.println("carry =" + carry);
        System.out.println("pos = " + pos);
        System.out.println("<-- Backtracking.dump()");
    }

    private boolean find() {
        while (pos != problemSize) {
            if (!good()) {
                return false;
            }

            if (++stepCount > stepCountLimit) {
                stepCountLimitReached = true;
                return false;
            }

            // With partial solutions allowed, any prefix that passes good() at a position at or
            // beyond the lower bound is accepted at once, without checking later positions.
            if (partialSolutionAllowed && (pos >= partialSolutionLowerBound)) {
                return true;
            }

            ++pos;
        }

        // A full solution leaves pos at problemSize; stepping back keeps pos a valid index so that
        // next() continues from the last position.
        --pos;

        return true;
    }

    private void next() {
        while (true) {
            // This hook runs before every attempt to change state[pos], including each position
            // that is unwound during a carry.
            processBeforeNext();

            if (state[pos] < (baseNumber[pos] - 1)) {
                ++state[pos];
                carry = false;

                return;
            } else {
                if (pos == 0) {
                    carry = true;

                    return;
                } else {
                    // A position that has run out of values is reset to 0 and the search steps
                    // back one position; the after-hook then runs at the new, lower position.
                    state[pos--] = 0;
                    processAfterNext();
                }
            }
        }
    }

    /**
     * State and the limit flag are cleared, but stepCount is not, so the step limit is cumulative
     * across findFirst calls until reset() is called.
     */
    private void init() {
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
        }

        stepCountLimitReached = false;
    }

    /**
     * Refresh Backtracking object's inner state in order to make it applicable
     * during the backtracking process on other data.
     */
    public void reset() {
        init();
        pos = 0;
        stepCount = 0;
    }

    /**
     * Called in every step if subclass implement condition.
     *
     * @return Return false if state is not good and should backtrack
     */
    protected abstract boolean good();
}
