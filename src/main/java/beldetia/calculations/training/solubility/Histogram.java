package beldetia.calculations.training.solubility;

import beldetia.marvin.plugin.PluginException;

import java.util.PriorityQueue;

/**
 *
 * Histogram class
 * contains functions for processing histograms
 *
 */
public class Histogram
{
    /**
     * ready : true if histogram values have been sorted and put into <br>
     * separate bins, else false <br>
     * vals : queue/list contains the basic data {{x1,y1},{x2,y2},..} <br>
     * hist : histogram values: amount and x value in one bin <br>
     * increment :  number of bins in the histogram <br>
     * incSize : width of bins (in x units) <br>
     * minC : minimum value of x (based on all added values) <br>
     * maxC : maximum value of x (based on all added values) <br>
     * allAmount : integral of all (y) values in histogram <br>
     * SMALL : small number used for comparisons (x= x+SMALL) <br>
     */
    private boolean ready;
    /**
     * Ordered by X through HistogramValue.compareTo, so poll() yields ascending X. calcHist
     * depends on this to fill the bins in a single pass over the queue.
     */
    private PriorityQueue<HistogramValue> vals = null; //queue/list contains the basic data {{x1,y1},{x2,y2},..}
    private HistogramValue[] hist = null; //histogram values
    private int increment;
    private double incSize;
    /**
     * Starting at the opposite extremes lets the first added value set both minC and maxC.
     */
    private double minC = Double.MAX_VALUE;
    private double maxC = -Double.MAX_VALUE;
    private double allAmount;
    private final double SMALL = 0.00000001;

    /**
     * default constructor values, start processing<br>
     */
    private void init()
    {
        vals = new PriorityQueue<HistogramValue>();
        ready = false;
        increment = 0;//resolution, number of bins
        incSize = 0.01;
        allAmount = 0;

    }

    /**
     * default constructor
     */
    public Histogram()
    {
        this.init();
    }

    /**
     * constructor,<br>
     * creates empty histogram with bin size = incSize
     * @param incSize increment size on x axis
     */
    public Histogram(double incSize)
    {

        this.init();
        this.incSize = incSize;
    }

    /**
     *
     * constructor, <br>
     * creates new filled histogram, with bin size = incSize
     * @param y values of the new data
     * @param incSize increment size on x axis
     */
    public Histogram(double[] y, double incSize)
    {

        // Each raw value counts with weight 1.0, so a bin's Y is the number of values that fall in
        // it.
        this.init();
        this.incSize = incSize;
        for (int i = 0; i < y.length; i++)
        {
            this.add(new HistogramValue(y[i], 1.0));
        }
        this.ready();
    }

    /**
     *
     * constructor, <br>
     * creates readt-to-use histogram from given paramaters
     * @param hist
     * @param incSize
     * @param allAmount
     * @param minC
     * @param maxC
     */
    Histogram(HistogramValue[] hist, double incSize, double allAmount,
              double minC, double maxC)
    {
        // The array is used as given and is not copied. Bins from this constructor are whatever
        // the caller passes in.
        this.init();
        this.increment = hist.length;
        this.incSize = incSize;
        this.allAmount = allAmount;
        this.hist = hist;
        this.ready = true;
        this.minC = minC;
        this.maxC = maxC;
    }

    /**
     *
     * constructor, <br>
     * creates a histogram from a {@link PriorityQueue} with bin size = incSize
     * @param vals
     * @param incSize
     * @param minC
     * @param maxC
     */
    public Histogram(PriorityQueue<HistogramValue> vals, double incSize,
                     double minC, double maxC)
    {
        // ready is set before calcHist, so add() on this object is refused from the start. The
        // given queue is drained into the bins, and minC and maxC are then snapped to bin edges.
        this.init();
        this.vals = vals;
        this.incSize = incSize;
        this.ready = true;
        this.minC = minC;
        this.maxC = maxC;
        calcHist();
    }

    /**
     * adds a value to the histogram
     * @param j  value to add
     * @return true if add was successful, else false
     */
    public boolean add(HistogramValue j)
    {
        // Values are accepted only before ready(). Once the bins are built, add ignores its
        // argument and returns false.
        if (!ready)
        {
            if (j.X() < minC)
            {
                minC = j.X();
            }
            if (j.X() > maxC)
            {
                maxC = j.X();
            }
            vals.add(j);
        }
        return !ready;
    }

    /**
     * setup a histogram when filling is finished<br>
     * if histogram is already ready nothing happens
     */
    public void ready()
    {
        if (!ready)
        {
            ready = true;
            calcHist();
        }
    }

    /**
     * private function <br>
     * generates histogram values from the basic data values, using the queue
     */
    private void calcHist()
    {
        // Both edges are snapped outward to multiples of incSize, counted from 0. For example,
        // with incSize 0.01, minC 0.023 and maxC 0.023, sP steps 0.01, 0.02, 0.03 and backs off to
        // 0.02, and eP ends at 0.03, which gives one bin. A negative minC of -0.023 gives sP
        // -0.03.
        double sP = 0.0;
        double eP = 0.0; //start and end position of bins in x units
        if (minC > maxC)
        {
            //no values were added
            minC = 0;
            maxC = 0;
        }
        //generate start and endpoint: sP, eP
        //start and end position determined by the largest and lowest position that appeared among the initial values
        if (minC < 0)
        {
            while (minC <= sP)
            {
                sP -= incSize;
            }
        }
        else
        {
            // When minC lies exactly on an edge such as 0.02, the loop passes it to 0.03 and then
            // steps back, so sP stays 0.02.
            while (minC >= sP)
            {
                sP += incSize;
            }
            sP -= incSize;
        }
        if (maxC > 0)
        {
            while (maxC >= eP)
            {
                eP += incSize;
            }
        }
        else
        {
            while (maxC <= eP)
            {
                eP -= incSize;
            }
            eP += incSize;
        }
        // From here on, minC and maxC hold the snapped edges rather than the extreme data values.
        minC = sP;
        maxC = eP;

        if (equals(sP, eP))
        {
            eP = sP + increment;
        }
        // The cast truncates, and the edges come from repeated float additions, so the quotient
        // can fall just short of a whole number. The check below guarantees at least one bin.
        increment = (int) ((eP - sP) / incSize);//integer part of number
        if (increment == 0)
        {
            increment++;
            //at least one bin belongs to histogram
        }
        hist = new HistogramValue[increment];
        //sorting values into bins (iterating through the bins and running the queue once ensures that the queue runs only once)
        for (int i = 0; i < increment; i++)
        {
            // Each bin is labelled by its upper edge. A value goes into the first bin whose edge
            // is not below it by more than SMALL, so a value within SMALL of an edge stays in that
            // bin.
            double currEP = sP + (i + 1) * incSize;
            hist[i] = new HistogramValue(currEP, 0);
            //all the values belonging to the current bin are added to it,
            //if value belongs to next bin the current bin closes
            //and value put back to Priority list
            //supposing that queue is ordered!
            HistogramValue tmp = vals.poll();
            while (tmp != null && smallerEqual(tmp.X(), currEP))
            {
                hist[i].add(tmp.Y());
                // allAmount starts at 0 from init(), so it ends up as the total Y of all the
                // binned values.
                allAmount += tmp.Y();
                tmp = vals.poll();
            }
            if (tmp != null)
            {
                vals.add(tmp);
            }
        }
    }

    /**
     *
     * mirrors the histogram so that max=min and min=max, <br>
     * useful to calulate autocorrelation function
     * @return true if mirroring was successful, else false
     */
    public boolean mirror()
    {
        if (!ready)
        {
            return false;
        }
        // Negating X and reversing the order keeps the bins in ascending X, which scalar and di
        // rely on.
        HistogramValue[] newhist = new HistogramValue[hist.length];
        for (int i = 0; i < hist.length; i++)
        {
            newhist[i] = new HistogramValue(-hist[hist.length - i - 1].X(),
                                            hist[hist.length - i - 1].Y());
        }
        // The swap is needed because negation turns the old maximum into the new minimum. For
        // example, edges [0.02, 0.05] become [-0.05, -0.02].
        double tmp = minC;
        minC = -maxC;
        maxC = -tmp;
        hist = newhist;
        return true;
    }

    /**
     *
     * normalizes histogram<br>
     * sets allAmount to 1
     * @return true if normalization was successful, else false
     */
    public boolean normalize()
    {
        if (!ready)
        {
            return false;
        }
        for (int i = 0; i < hist.length; i++)
        {
            // If allAmount is 0, every Y becomes NaN or infinite.
            hist[i].setY(hist[i].Y() / allAmount);
        }
        allAmount = 1;
        return true;
    }

    /**
     *
     * normalizes histogram (by dividing by the euclidean length of the y values vector)
     * @return true if normalization was successful, else false
     */
    public boolean euklNorm()
    {
        if (!ready)
        {
            return false;
        }
        double sum = 0.0;
        for (HistogramValue hist1 : hist)
        {
            sum += Math.pow(hist1.Y(), 2);
        }
        // If all Y are 0, length is 0 and the division gives NaN.
        double length = Math.sqrt(sum);
        // allAmount is recomputed as the sum of the scaled Y, not the Euclidean length, so it is
        // generally not 1.
        allAmount = 0;
        for (HistogramValue hist1 : hist)
        {
            double newY = hist1.Y() / length;
            hist1.setY(newY);
            allAmount += newY;
        }
        return true;
    }

    /**
     * calculates scalar product of this histogram and hist
     * if x values of bins are different it means that histograms should not be used together,
     * an error message appears then
     * @param hist second histogram
     * @return scalar product
     */
    public double scalar(Histogram hist)
    {
        // NaN rather than 0 signals that a histogram was not yet binned.
        if (!ready || !hist.ready)
        {
            return Double.NaN;
        }
        double sum = 0;
        PriorityQueue<HistogramValue> nVals = new PriorityQueue<HistogramValue>();
        int i = 0;
        int k = 0;
        // The histogram that starts lower skips its leading bins until both indices reach the same
        // X. After that, bins are paired by position until either array ends.
        if (smallerEqual(this.hist[0].X(), hist.hist[0].X()))
        {
            while (i < this.hist.length && smaller(this.hist[i].X(), hist.hist[k].X()))
            {
                i++;
            } //the iteration starts from matching hist values
        }
        else
        {
            while (k < hist.hist.length && smaller(hist.hist[k].X(), this.hist[i].X()))
            {
                k++;
            } //the iteration starts from matching hist values
        }

        while (k < hist.hist.length && i < this.hist.length)
        {
            // A mismatch is only printed. The product is still added, so the result is meaningless
            // if the bin grids differ.
            if (!equals(hist.hist[k].X(), this.hist[i].X()))
            {
                //histograms with different bins were used
                System.err.println("X error in scalar!");
            }
            sum += hist.hist[k].Y() * this.hist[i].Y();
            i++;
            k++;
        }
        return sum;
    }

    /**
     * multiplies the histogram by a constant
     * (used for normalization)
     * @param value
     * @return true if multiplying was successful else false;
     */
    public boolean multiply(double value)
    {
        if (!ready)
        {
            return false;
        }
        for (HistogramValue hist1 : hist)
        {
            hist1.setY(hist1.Y() * value);
        }
        allAmount *= value;
        return true;
    }

    /**
     * smoothing method (11 point weighted moving average, the first and last 5 bins are kept)
     * @return true if smoothing was done, false if the histogram is not ready or has fewer than 11 bins
     */
    public boolean smooth()
    {
        if (!ready)
        {
            return false;
        }
        HistogramValue[] newhist = new HistogramValue[increment];
        // These are the 11-point quadratic Savitzky–Golay smoothing weights. They sum to 429, the
        // divisor below, so a constant run of bins keeps its value.
        double[] f = new double[]{-36, 9, 44, 69, 84, 89, 84, 69, 44, 9, -36};
        // The check needs 11 bins because the window reaches 5 bins on each side of the centre.
        if (hist.length < 11)
        {
            System.err.println(this);
            return false;
        }
        allAmount = 0;

        // The first and last 5 bins have no full window, so they are copied unchanged. allAmount
        // is rebuilt from the new Y.
        for (int i = 0; i < 5; i++)
        {
            newhist[i] = new HistogramValue(hist[i].X(), hist[i].Y());
            allAmount += hist[i].Y();
        }
        for (int i = increment - 5; i < increment; i++)
        {
            newhist[i] = new HistogramValue(hist[i].X(), hist[i].Y());
            allAmount += hist[i].Y();
        }
        for (int i = 5; i < increment - 5; i++)
        {
            newhist[i] = new HistogramValue(hist[i].X(),
                                            (f[0] * hist[i - 5].Y() + f[1] * hist[i - 4].Y()
                                            + f[2] * hist[i - 3].Y() + f[3] * hist[i - 2].Y()
                                            + f[4] * hist[i - 1].Y() + f[5] * hist[i].Y()
                                            + f[6] * hist[i + 1].Y() + f[7] * hist[i + 2].Y()
                                            + f[8] * hist[i + 3].Y() + f[9] * hist[i + 4].Y()
                                            + f[10] * hist[i + 5].Y())
                                            / 429.0);
            allAmount += newhist[i].Y();
        }
        hist = newhist;
        return true;
    }

    /**
     *
     * outputs the histogram values in a string
     * @return the string containing the histogram
     */
    @Override
    public String toString()
    {
        if (!ready)
        {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (HistogramValue hist1 : hist)
        {
            sb.append(hist1.X() + " " + hist1.Y() + "\n");
        }

        return sb.toString();
    }

    /**
     *
     * di :(this)-(hist)
     * (there's no sign change!)
     * @param hist to substract
     * @return histogram object
     * @throws PluginException
     */
    public Histogram di(Histogram hist) throws PluginException
    {
        // Exact double comparison. Only histograms built with the same incSize value produce a
        // result.
        if (incSize != hist.incSize)
        {
            return null;
            //both histograms must have the same incSize,
            //with the same incSize the bins implicitly have the same x values
        }
        if (!ready || !hist.ready)
        {
            return null;
        }
        double nminC = Math.min(minC, hist.minC);
        double nmaxC = Math.max(maxC, hist.maxC);
        double nallAmount = 0;
        PriorityQueue<HistogramValue> nvals = new PriorityQueue<HistogramValue>();
        int i = 0;
        int k = 0;
        int c = 0;
        // Bins of the histogram that starts lower, below the other's first X, are copied
        // unchanged. As noted above, these are not negated.
        if (smaller(this.minC, hist.minC))
        {
            while (i < this.hist.length && smaller(this.hist[i].X(),hist.hist[0].X()))
            {
                nvals.add(new HistogramValue(this.hist[i].X(), this.hist[i].Y()));
                nallAmount += this.hist[i].Y();
                i++;
                c++;
            }
        }
        else
        {
            while (k < hist.hist.length && smaller(hist.hist[k].X(), this.hist[0].X()))
            {
                nvals.add(new HistogramValue(hist.hist[k].X(),
                                             hist.hist[k].Y()));
                nallAmount += hist.hist[k].Y();
                k++;
                c++;
            }
        }

        // The index is advanced here so that the overlap loop starts on equal X values.
        if (i<this.hist.length && k < hist.hist.length && smaller(this.hist[i].X(), hist.hist[k].X()))
        {
            i++;
        } //i is increased if necessary to avoid different X values

        while (i < this.hist.length && k < hist.hist.length)
        {
            // The overlap is paired by position. Any X mismatch aborts the whole difference with
            // an exception.
            if (!equals(this.hist[i].X(), hist.hist[k].X()))
            {
                //histograms with different bins were used
                System.err.println("ERROR: " + this.hist[i].X() + " " + hist.hist[k].X());
                throw new PluginException("Error in histogram X values.");
            }
            double di = (this.hist[i].Y() - hist.hist[k].Y());
            if (di == 0)
            {
                System.err.println("NULLDIFF " + i + " " + k);
                System.err.println(this.hist[i].Y() + " " +
                                   hist.hist[k].Y() + " " + di);
            }
            nvals.add(new HistogramValue(this.hist[i].X(), di));
            nallAmount += di;
            i++;
            k++;
            c++;
        }

        // Only one of these tail loops can run, since the overlap loop ends when either array is
        // exhausted. Its bins are copied with their original sign.
        while (i < this.hist.length)
        {
            nvals.add(new HistogramValue(this.hist[i].X(), this.hist[i].Y()));
            nallAmount += this.hist[i].Y();
            i++;
            c++;
        }
        while (k < hist.hist.length)
        {
            nvals.add(new HistogramValue(hist.hist[k].X(), hist.hist[k].Y()));
            nallAmount += hist.hist[k].Y();
            k++;
            c++;
        }
        // The values are re-binned through calcHist. The new allAmount is the sum of the copied
        // and subtracted Y.
        return new Histogram(nvals, hist.incSize, nminC, nmaxC);
    }

    /**
     *
     * clones histogram object
     * @return clone object
     */
    @Override
    public Histogram clone()
    {
        // The bins are copied, so setY on the clone's bins does not change this histogram's bins.
        HistogramValue[] newhist = new HistogramValue[hist.length];
        for (int i = 0; i < hist.length; i++)
        {
            newhist[i] = new HistogramValue(hist[i].X(), hist[i].Y());
        }
        return new Histogram(newhist, incSize, allAmount, minC, maxC);
    }

    /**
     *
     * sums the squares of Y values
     * @return the square integral of the histogram
     */
    public double squareInt()
    {
        // No ready check. On an unbinned histogram, hist is null and the loop throws a
        // NullPointerException.
        double sum = 0.0;
        for (HistogramValue hist1 : hist)
        {
            sum += hist1.Y() * hist1.Y();
        }
        return sum;
    }

    /**
     * calculates sum of Y values<br>
     * ( Y*incSize = integral of histogram )
     * @return the histogram integral
     */
    public double integral()
    {
        double sum = 0.0;
        for (HistogramValue hist1 : hist)
        {
            sum += hist1.Y();
        }
        return sum;
    }

    /**
     * tells if smaller, taking the SMALL variable into consideration
     * @param value1
     * @param value2
     * @return true if first value is smaller
     */
    private boolean smaller(double value1, double value2)
    {
        // SMALL is 1e-8. value1 counts as smaller only if it is below value2 by more than that.
        if (value1 + SMALL < value2)
        {
            return true;
        }
        return false;
    }

    /**
     * tells if smaller, taking the SMALL variable into consideration
     * (values equal within SMALL are counted)
     * @param value1
     * @param value2
     * @return true if first value is smaller
     */
    private boolean smallerEqual(double value1, double value2)
    {
        if (value1 < value2 + SMALL)
        {

            return true;
        }
        return false;
    }

    /**
     * tells if two values are the same (within error)
     * @param value1
     * @param value2
     * @return true if similar
     */
    private boolean equals(double value1, double value2)
    {
        // A tolerance is needed because bin edges are built by repeated float addition, so equal
        // edges are rarely bit-identical.
        if (Math.abs(value1 - value2) < SMALL)
        {
            return true;
        }
        return false;
    }
}
