package beldetia.marvin.modelling.newmd;

import java.io.PrintStream;

/**
 * The debug output of molecular dynamics: a bit mask of what is printed (1 input and steps,
 * 2 temperatures, 4 B matrix, 8 settings and atoms) and where.
 */
public class Debug {

    /**
     * Bits combine: 3 prints input, steps and temperatures; 0 prints nothing.
     */
    public static int debuglevel = 0;

    public static PrintStream debugstream = System.err;
}
