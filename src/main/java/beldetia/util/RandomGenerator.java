package beldetia.util;

import java.util.Random;

/**
 * <p>Generate random <code>integer</code>s according to given distribution.<br>
 * For a distribution <code>p</code> array of cumulated probabilities
 * <code>c</code> is generated. Then the random <code>real</code>
 * number <code>r</code> falls into the <code>i</code>th interval if:<br>
 * <code>c[i-1] &lt; r &lt;= c[i]</code><br>
 * Thus it does not matter if the <code>double[]</code> denoting the
 * given distribution is normalized or not.<br>
 * Example:
 * <code><pre>
 * double[] weights = {274.0, 342.0, 405.0, 267.0, 324.0};
 * RandomGenerator generator = new RandomGenerator();
 * int r = generator.generate(weights);
 * assert(0 &lt;= r &amp;&amp; r &lt; weights.length);
 * </pre></code>
 * Values other than the indexes can be drawn with
 * {@link #generate(double[], int[])}.
 */
public class RandomGenerator {
    
    private Random random = null;
    
    /**
     * Constructs a random generator.
     */
    public RandomGenerator() {
        random = new Random();
    }
    
    /**
     * Constructs a random generator with the given seed.
     */
    public RandomGenerator(long seed) {
        this();
        random.setSeed(seed);
    }
    
    /**
     * <p>Set random seed.</p>
     * <p>For any given value of <code>seed</code> the state is modified exactly
     * as if it were created by using <code>new Random(seed)</code>.
     */
    public void setRandomSeed(long seed) {
        random.setSeed(seed);
    }
    
    /**
     * <p>Generates a random <code>integer</code> <code>r</code>:<ul>
     * <li><code>r &lt; weights.length</code></li>
     * <li><code>r &gt;= 0</code></li></ul></p>
     */
    public int generate(double[] weights) {
        double sum = 0;
        for (double w: weights) {
            sum += w;
        }
        double seed = random.nextDouble() * sum;
        int i = 0;
        sum = weights[i];
        while(sum < seed) {
            sum += weights[++i];
        }
        return i;
    }
    
    /**
     * Generates a random value of a given set:<br>
     * <code><pre>
     * int[] ints = {2, 6, 4, 1, 3, 5, 0, 7};
     * double[] weights = new double[ints.length];
     * Arrays.fill(weights, 1.0);
     * RandomGenerator generator = new RandomGenerator();
     * int r = generator.generate(weights, ints);
     * </pre></code>
     * The value is <code>values[generate(weights)]</code>.
     */
    public int generate(double[] weights, int[] values) {
        return values[generate(weights)];
    }
}
