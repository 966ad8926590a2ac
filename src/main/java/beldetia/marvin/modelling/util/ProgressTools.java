package beldetia.marvin.modelling.util;

import beldetia.marvin.util.MProgressMonitor;

public class ProgressTools {

    /** Forks a ProgressMonitorRoot by weights array. Asigned normalized part of
     * gained progressvalues of the root benn reported when child's max progress aren't
     * equal to each other.
     * @param pm rootProgressMonitor
     * @param weights Relative weights of log calcs.
     * @param skips Weights of skip [0..0..1]
     * @return ProgressMonitors
     */
    public static ProgressMonitor[] forkPM(ProgressMonitor pm, double weights[], double skips[]) {
        // Weights scaled so the smallest becomes 1; with {2, 4} this gives {1, 2}, and a zero
        // minimum leaves them unscaled.
        double weightsn[] = new double[weights.length];
        double min = weights[0];
        for (int i=0; i<weights.length; i++)
            if (weights[i]<min)
                min = weights[i];
        if (min == 0)
            min = 1;
        for (int i=0; i<weights.length; i++) {
            weightsn[i] = weights[i]/min;
        }
        final ForkProgressMonitorRoot froot = new ForkProgressMonitorRoot(pm, weightsn.length, weights, skips);
        IntegerBuffer ibuf = new IntegerBuffer();
        ProgressMonitor retval[] = new ProgressMonitor[froot.forks];
        // selfIndex copies ibuf.v when each monitor is built, so each child keeps its own fork
        // index.
        for (ibuf.v = 0; ibuf.v<retval.length; ibuf.v++) {
            retval[ibuf.v] = new ProgressMonitor() {
                final int selfIndex = ibuf.v;
                public void init(int max) {
                    froot.initCallback(selfIndex, max);
                }
                public void set(int progress) {
                    froot.setCallback(selfIndex, progress);
                }
                public void close() {
                    froot.closeCallback(selfIndex);
                }
            };
        }
        return retval;
    }

     public static ProgressMonitor encapsulateResetablePM(ProgressMonitor pm) {
        // Single fork with full weight whose first init takes half of the root range, so a later
        // re-init still has room to progress.
        return forkPM(pm, new double[]{1}, new double[]{0.5})[0];
    }

    /*__________________________________________________________________________________
    Class for merging info
     */

    /**
     * The algorhythm of distribution of the progress values is the following:
     * Max of the root is always calculated.
     * Every leaf have an allocPart value which is a [0..1] value. It's default value is 0.5
     * In the init of a leaf, first it divides the root's max value into three parts.
     * The following part are: zeroPart, reservedCalcPart, reservedSetPart
     * it calculates an "allocatedCalcPart" value by:
     * 0 - allocPart(allocatedCalcPart) .. 1 - allocPart(reservedCalcPart)
     * [0..1] linear transformation, and assigns this value to the root as meet value.
     *
     * As the child progresses it sends to the root. The weights which in the min value
     * is 1,  it calculates by taking current/max, in result it comes a [0..1] value.
     * This value is transformed according to:
     * 0 - allocatedCalcPart .. 1 -> reservedSetPart
     * according to the lastMax value of the child. And the root's max value.
     * Notice: In the init of subunits their lastMax should be 0.
     */

    static class ForkProgressMonitorRoot {
        /** The maximal value of root, which will be divided into parts. */
        public static final int MAXFORROOT = 10000000;

        int forks = 0;
        ProgressMonitor rootm = null;
        double weights[];
        double allocPart[];
        int state[];
        int maxInit[];
        int lastZero[];
        int lastMax[];
        int lastCalc[];
        int lastInit[];
        int lastSet[];
        int rootstate = 0;
        int rootinitvalue = 0;

        boolean rootinited = false;
        boolean printDebug = false;

        void printoutState(int index){
            System.err.println("          index="+index+"   state="+state[index]+" wights="+weights[index]+" allocPart="+allocPart[index]);
            System.err.println("              last0="+lastZero[index]+" lastC="+lastCalc[index] + " lastMax="+lastMax[index]);
            System.err.println("              lastSet="+lastSet[index]+" lastInit="+lastInit[index]);
        }

        /**
         * Constructs a progressmonitor root. Expects child to know the weights
         * of the simultaneously executed calculations in the same order as the children.
         *
         * A forks with zero weight is equivalent with a forkes which wasn't used.
         *
         * @param rootm rootProgressMonitor
         * @param frk no. of forks
         * @param weights allocation weights of the forks ( relative allocated parts of progress)
         * @param allocationValues skipped weight percentage in [0..1 ] per forks.
         */
        public ForkProgressMonitorRoot(ProgressMonitor rootm, int frk, double weights[], double allocationValues[]){
            this.forks = frk;
            this.rootm = rootm;
            // Defaults are only filled when allocationValues is null; a given array's weights and
            // parts are used as they stand.
            if (allocationValues == null){
                allocationValues = new double[frk];
                for (int i=0; i<frk; i++){
                    if (weights[i]<=0) weights[i] = 1;
                    if (allocationValues[i]<=0 || allocationValues[i]>1) allocationValues[i] = 0.5;
                }
            }
            this.weights = weights == null ? new double[frk] : weights;
            this.allocPart = allocationValues == null ? new double[frk] : allocationValues;
            state = new int[frk];
            maxInit = new int[frk];
            lastInit = new int[frk];
            lastSet = new int[frk];
            lastZero = new int[frk];
            lastMax = new int[frk];
            lastCalc = new int[frk];
        }

        void initCallback(int index, int max){
            if (printDebug){
                System.err.println("Init["+index+"] with max="+max);
                printoutState(index);
            }
            switch (rootstate){
            case 0: // Root no init has received yet
                switch (state[index]){
                case 0: // item not inited
                    //Root should get no events!!, the progress should not be reported !!!
                    lastInit[index] = max;
                    state[index] = 1;  // 1 - inited 2- max reached 0 - not inited
                    // Initing the relative distribution of the progress for the item.
                    double sum = 0;
                    for (int i=0; i<forks; i++)
                        sum += weights[i];
                    int sum2 = 0;
                    //Calculating max init and true zero for every component.
                    for (int i=0; i<forks; i++){
                        // Each fork gets a share of MAXFORROOT in proportion to its weight;
                        // weights {1, 3} give 2500000 and 7500000.
                        maxInit[i] = (int) (MAXFORROOT * weights[i]/sum);
                        sum2 += maxInit[i];
                    }
                    lastZero[index] = 0;
                    lastSet[index] = 0;
                    lastCalc[index] = 0;
                    // The first run of a fork may move only allocPart of its share; with 0.5 and
                    // 2500000, lastMax is 1250000.
                    lastMax[index] = (int) ((maxInit[index] - lastZero[index]) * allocPart[index] + lastZero[index]);
                    // I the other side init the root with the modified progress value.
                    rootinitvalue = sum2;
                    // Only the first child init reaches the root; later inits only reshape that
                    // child's range.
                    rootm.init(rootinitvalue);
                    rootstate = 1;
                    break;
                case 1: // item is inited
                    lastInit[index] = max;  // This should change in this state but doesnt matter.
                    // Notice: In ths case the progressvalue is not reported to root !!!
                    break;
                }
                break;
            case 1:
                switch (state[index]){
                case 1:
                    // A re-init starts where the last run stopped and again claims allocPart of
                    // the remaining share, so progress never moves backwards.
                    lastZero[index] = lastCalc[index];
                    lastSet[index] = 0;
                    lastMax[index] = (int) ((maxInit[index] - lastZero[index]) * allocPart[index] + lastZero[index]);
                    lastInit[index] = max;
                    //Notice: In ths case the progressvalue is not reported to root !!!
                    break;
                case 0:
                    lastInit[index] = max;
                    state[index] = 1;
                    lastMax[index] = (int) ((maxInit[index] - lastZero[index]) * allocPart[index] + lastZero[index]);
                    break;
                default: ;
                }
            }
        }
        void closeCallback(int index){
            if (printDebug){
                System.err.println("Close["+index+"]");
                printoutState(index);
            }
            // Closing reports the child's own max, which marks it complete.
            setCallback(index, lastInit[index]);
        }
        void setCallback(int index, int calc){
            if (printDebug){
                System.err.println("Set["+index+"] to="+calc);
                printoutState(index);
            }
            switch (rootstate){
            case 0:
                if (printDebug) System.err.println("    root not inited");
                return;
            case 1:
                break;
            case 2:
                if (printDebug) System.err.println("    root reached max");
                return;
            default: return;
            }
            if (state[index]==2){
                if (printDebug) System.err.println("    item reached max");
                return;
            }
            // Values below the last set are dropped, yet lastSet is never raised here, so this
            // only filters negatives.
            if (calc<lastSet[index]){
                if (printDebug) System.err.println("    try to set smaller");
                return;
            }
            // Valid calc reported.
            if (calc>=lastInit[index]){
                // Reached max.
                state[index] = 2;
                // A finished fork counts its full share; the root stops taking values once every
                // fork has finished.
                lastCalc[index] = maxInit[index];
                // Check if the root is finished high.
                boolean allom = true;
                for (int i=0; i<forks; i++){
                    if (state[i] != 2){
                        allom = false;
                        break;
                    }
                }
                if (allom) // if finished highered the root state.
                    rootstate=2;
            }
            else{
                double lastInt = lastInit[index];
                if (lastInt == 0)lastInt = 1;   // Prevent / 0 .
                // Maps calc/lastInit onto lastZero..lastMax; calc 50 of 100 over 0..1250000 gives
                // 625000.
                int calcxact = lastZero[index] + (int)(((double) lastMax[index] - lastZero[index])*calc/lastInt);
                // Out-of-range or decreasing values leave lastCalc as it was.
                if (calcxact>=lastCalc[index] && calcxact<=lastMax[index])
                    lastCalc[index] = calcxact;
            }
            // Now the last calc is right.
            int sum = 0;
            for (int i=0; i<forks; i++){
                sum += lastCalc[i];
            }
            rootm.set(sum);
        }
    }
    /*__________________________________________________________________________________
    Helpers
     */
    /** Encapsulates a MProgressMonitor so, that it can be error in the init() statement.
     *
     */
    public static class MProgressMonitorHolder implements ProgressMonitor {
        private MProgressMonitor pmon;
        private String initString;
        private int initvalue;
        private boolean inited = false;
        private int lastSetValue;
        private Canceller canceller;
        private boolean printDebugs = false;

        public MProgressMonitorHolder(MProgressMonitor pm, String initString, Canceller canceller){
            this.pmon = pm;
            this.initString = initString;
            this.canceller = canceller;
        }

        public void printDebugs(){
            printDebugs = true;
        }

        public void close() {
            if (inited){
                set(this.initvalue);
            }
        }

        public void init(int max) {
            // Only the first init reaches the wrapped monitor; later ones are ignored.
            if (inited == false) {
                if (printDebugs)
                    System.err.println("MProgressMonitor inited with max="+max);
                inited = true;
                this.initvalue = max;
                pmon.initProgressMonitor(initString, 0, max);
            }
            else {
                if (printDebugs)
                    System.err.println("MProgressMonitor reinit atempted.");
            }
        }

        public void set(int value) {
            if (value >= lastSetValue) {
                 // Values are capped at the init max, and smaller values than the last one are
                 // rejected.
                 if (value > initvalue) {
                    value = initvalue;
                }
                boolean ret = pmon.setProgressValue(value);
                this.lastSetValue = value;
                if (printDebugs)
                    System.err.println("MProgressMonitor set to "+value);
                
                // A false return from the monitor is taken as a cancel request and forwarded to
                // the canceller.
                if (ret == false && canceller != null){
                    canceller.set();
                    if (printDebugs)
                        System.err.println("MProgressMonitor cancel signed");
                }
            } else {
                if (printDebugs)
                    System.err.println("MProgressMonitor invalid set attempted.");
            }
        }
    }

}
