package beldetia.calculations.training.solubility;

/**
 * simple helper class for the {@link Histogram} class 
 * <br>
 * stores a histogram bin's x,y values <br>
 */
public class HistogramValue implements Comparable
{
    /**
     * bins correspond for interval (x-binsize)-x
     */
    private double x = 0;
    /**
     * Y is the bin content. X is the upper edge of the bin, and it has no setter.
     */
    private double y = 0;

    /**
     * constructor
     * @param x
     * @param y
     */
    public HistogramValue(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * @return x value 
     */
    public double X()
    {
        return x;
    }

    /**
     * @return y value
     */
    public double Y()
    {
        return y;
    }

    /**
     * sets the y value of the object
     * @param y
     */
    public void setY(double y)
    {
        this.y = y;
    }

    /**
     * adds b to y
     * @param b
     */
    public void add(double b)
    {
        // Only Y changes, so a value's position in a PriorityQueue is not affected.
        y += b;
    }

    /**
     * compares two points with respect to their x values <br>
     * needed for {@link java.util.PriorityQueue}
     * @param o
     * @return -1 if x is smaller, 0 if equal, else 1 
     */
    @Override
    public int compareTo(Object o)
    {
        // The cast throws ClassCastException for objects of other types. Ordering uses X only, so
        // values with equal X compare as 0 whatever their Y.
        HistogramValue tmp = (HistogramValue) o;
        if (this.X() < tmp.X())
        {
            return -1;
        }
        if (this.X() == tmp.X())
        {
            return 0;
        }
        return 1;
    }

    /**
     * @return the string: "X: x Y: y" 
     */
    @Override
    public String toString()
    {
        return "X: " + x + " Y: " + y;
    }
}
