/*
 * Writes nested HTML debug pages. Each incLevel that stays below the debug level opens a child
 * debugPrintout with its own file, and these children form a chain. Print, table and matrix calls
 * walk down that chain, so only the innermost open object writes. decLevel closes the innermost
 * child, which appends stack traces of where its level was opened and closed; the parent then
 * writes a link to the child's frame page, in red with an error count if reportError was called
 * inside it. Output depends on debugLevel being greater than currentLevel, cached in willPrint,
 * and may be echoed to System.err; init must run first, since out stays null until then.
 */
package beldetia.marvin.modelling.debug;

import beldetia.core.util.BondTable;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This class is to generate a set of HTML pages containing
 * debugging information
 */
public class debugPrintout {

    /**
     * Nesting depth of this object in the chain: 0 for the top object, parent's value plus 1 for
     * each child; it also names the frames in the generated frame pages.
     */
    int myLevel;                   // level number of this object
    /**
     * Output happens only while debugLevel is greater than currentLevel, so a debugLevel of 0 (the
     * default) silences everything.
     */
    int debugLevel;
    /**
     * Base name of this object's HTML and frame files; children append "_" and a counter, e.g.
     * "debug" gives "debug_0", whose first child is "debug_0_0".
     */
    public String fPrefix;         // prefix to file names, if any

    // HTML printout
    debugPrintHTML out;

    // echo to System.err?
    boolean echo = false;

    /**
     * Indentation put before echoed lines; each child gets its parent's tab plus two spaces.
     */
    String debugTab = "";

    /**
     * HTML stack trace captured in init, printed when this level is closed so the page shows where
     * it was opened.
     */
    String open_invocation_stacktrace = "N/A";

    /**
     * Counter for naming child files; incremented after each child is created, so siblings get
     * distinct names.
     */
    int nextChildNo;
    /**
     * Currently open child, or null when this object is the innermost one and writes output
     * itself.
     */
    debugPrintout child = null;
    /**
     * Set once any child has been created; close then writes a two-column frameset with a target
     * frame for the child links.
     */
    boolean wasChild = false;

    /**
     * Depth counted within this object; a new child starts at 0 while the parent keeps counting,
     * so each object gates output on its own depth.
     */
    int currentLevel = 0;
    /**
     * Threshold read by doCheck; it does not affect printing.
     */
    private int backCheckLevel = 0;

    /**
     * Number of errors reported while the current child was open; reset when a new child is
     * created and read when that child is closed.
     */
    private int reportedErrors = 0;
    private String firstErrorMessage;

    /**
     * Link text, URL and frame target for the open child, kept so closeChild can write the link
     * after the child's file is finished.
     */
    private String childName;
    private String childURL;
    private String childTarget;

    /**
     * Cached result of debugLevel > currentLevel, recomputed whenever either value changes.
     */
    boolean willPrint = false;


    /**
     * Pausing works by lowering debugLevel to currentLevel, which makes every debugLevel >
     * currentLevel test false; the old debugLevel is returned so the caller can pass it to
     * startDebug.
     */
    public int stopDebug() {
        println("Debug Stopped at level " + currentLevel);
        willPrint = false;
        int DL = debugLevel;
        debugLevel = currentLevel; // This way, debugLevel goes down to current,
        // and still the same level to restart.
        return DL;
    }

    /**
     * Sets the threshold again and refreshes willPrint before printing, so the restart message
     * appears only if output is now enabled.
     */
    public void startDebug(int restartAtLevel) {

        debugLevel = restartAtLevel;
        willPrint = (debugLevel > currentLevel);
        println("Debug restarted.");
    }


    /**
     * Uses "debug" as the file prefix, so the top page is DEBUG/htmls/debug.html.
     */
    public debugPrintout() {

        fPrefix = "debug";

    }

    public debugPrintout(String filePrefix) {
        fPrefix = filePrefix;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    /**
     * Sets the depth directly without opening or closing children; compare setLevel, which also
     * realigns the chain.
     */
    public void setCurrentLevel(int c) {
        currentLevel = c;
        willPrint = (debugLevel > currentLevel);
    }

    /* Opens a table to put functions in in the catching print().
     */
    public int beginGroup() {
        // Returns 0, and endGroup ignores its argument, so groups are matched only by call order.
        print("<BR><TABLE BORDER=1  BGCOLOR=\"#F0F0D0\" WIDTH=100%><TR><TD>");
        return 0;
    }

    public void endGroup(int gID) {
        print("</TABLE><BR>");
    }

    /**
     * Builds an HTML table of the calling frames, skipping element 0 (this method itself) and
     * looking at no more than 19 further frames.
     */
    public static String getHTMLStackTrace() {

        Throwable t = new Throwable();
        t.fillInStackTrace();

        String retString = "<TABLE>";

        StackTraceElement e[] = t.getStackTrace();

        for (int i = 1; i < 20 && i < e.length; i++) {

            String className = e[i].getClassName();

            // Frames from classes whose names contain "Tracer" or "debugPrint", or that match the
            // listed nested class, are left out so the table starts at the code that called the
            // debugger.
            if (!className.equalsIgnoreCase("beldetia.marvin.modules.Clean3D$debugPrintout") &&
                    className.indexOf("Tracer") < 0 &&
                    className.indexOf("debugPrint") < 0) {

                // Each kept frame gives three lines: line number with method name, then class
                // name, then source file name.
                retString += "<TR><TD><TT><B>" + e[i].getLineNumber() + "</B></TD><TD><TT>" + e[i].getMethodName() + "</TT></TD></TR>";
                retString += "<TD></TD><TD><TT>" + e[i].getClassName() + "</TT></TD></TR>";
                retString += "<TD></TD><TD><TT>" + e[i].getFileName() + "</TT></TD></TR>";
            }
        }

        return retString + "</TABLE>";
    }


    /**
     * Create the output files, initialized with top-level information
     */
    public void init() {

        // Calling init again closes the previous HTML stream before the same file name is opened
        // anew.
        if (out != null) out.close();

        // The page goes under DEBUG/htmls; the matching frame page is written under DEBUG/frames
        // by close, and child links point to that frame page.
        out = new debugPrintHTML("DEBUG" + File.separator + "htmls" + File.separator + fPrefix + ".html");

        currentLevel = 0;
        willPrint = (debugLevel > currentLevel);

        // Starts each page with its nesting depth.
        out.println("LEVEL: " + myLevel);

        open_invocation_stacktrace = getHTMLStackTrace();
    }

    /**
     * Closes the open child and writes a link to its frame page in this object's file; a
     * closingLabel replaces the link text that incLevel stored.
     */
    private void closeChild(String closingLabel) {

        willPrint = (debugLevel > currentLevel);

        if (closingLabel != null) childName = closingLabel;

        if (child != null) {
            child.close();
            child = null;

            // If errors were reported while the child was open, the link sits in a red box with
            // the count and the first message; otherwise a plain link is written.
            if (reportedErrors > 0) {
                out.print("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
                out.printLink(childURL, childTarget, childName);
                out.print("</TD></TR><TR><TD bgcolor=\"#ff6666\">");
                out.print("<B>" + reportedErrors + " ERROR(s).<B> first:<BR>");
                out.print(firstErrorMessage);
                out.println("</TD></TR></TABLE>");
            } else
                out.printLink(childURL, childTarget, childName);
        }

    }

    public boolean getWillPrint() {
        return willPrint;
    }


    /**
     * New level - new file
     */
    public void incLevel(String name) {

        currentLevel++;
        willPrint = (debugLevel > currentLevel);

        if (debugLevel > currentLevel) {

            if (child != null)
                child.incLevel(name);
            else {
                // The child's link points to its frame page, and childTarget names the right-hand
                // frame that this object's own frameset defines when wasChild is set.
                String childFN = fPrefix + "_" + nextChildNo;

                childName = name;
                childURL = "../frames/" + childFN + "_frame.html";
                childTarget = "frame" + (myLevel + 1);
                // The error count starts over for each child, so a red box reflects only that
                // child's errors.
                reportedErrors = 0;

                if (echo) System.err.println(debugTab + name);

                // propagate settings to child as well:
                child = new debugPrintout(childFN);
                // Echo, indentation and depth are set before init, since init writes the depth
                // into the new page.
                child.setEcho(echo);
                child.setDebugTab(debugTab + "  ");
                child.setMyLevel(myLevel + 1);
                child.init();

                child.println("<CENTER><B>" + name + "</CENTER></B>");

                // The child gets the same debugLevel but starts its own depth at 0.
                child.setDebugLevel(debugLevel);
                child.setCurrentLevel(0);

                nextChildNo++;
                wasChild = true;

            }
        }

        // At exactly the debug level no child is opened; the name is underlined in this page
        // instead, marking the section.
        if (debugLevel == currentLevel && out != null) out.println("<U>" + name + "</U>");

    }

    /**
     * Decrease variable level. The innermost non-top-level object closes
     * itself and returns true.
     */
    public boolean decLevel() {
        // Same as decLevel(null): the link keeps the name given to incLevel.
        return decLevel(null);
    }

    /**
     * Decrease variable level. The innermost non-top-level object closes
     * itself and returns true.
     *
     * @param label is overriding info to be displayed instead of the name of the
     *              opened level (the name info displayed same as for incLevel)
     */
    public boolean decLevel(String label) { // optional label...)

        // The call is passed down to the innermost object. A child that returns true has closed
        // itself, so its parent writes the link; the top object (myLevel 0) refuses to close and
        // prints an error with a stack trace instead.
        willPrint = (debugLevel > currentLevel);

        if (debugLevel > currentLevel) {

            if (child != null) {
                if (child.decLevel(label)) closeChild(label);
            } else {
                if (myLevel != 0) {

                    // A given label is noted in the child page and, through closeChild, also
                    // replaces the link text in the parent page.
                    if (label != null) println("<B>Overriden label: " + label + "</B>");

                    println("<BR>\n<BR>\n<HR>\nLEVEL OPEN INVOCATION:");
                    println(open_invocation_stacktrace);

                    println("LEVEL CLOSE INVOCATION:");
                    println(getHTMLStackTrace());

                    close();

                    // Returns before the depth is decremented, since the closed child is discarded
                    // by its parent.
                    return true;
                } else {
                    println("ERROR! Tried to close top level!");
                    println(getHTMLStackTrace());
                }
            }
        }

        // The depth never drops below 0, so extra decLevel calls leave it at 0.
        if (currentLevel > 0) currentLevel--;
        return false;
    }


    /**
     * Closes any open child first so its link lands in this page, then closes this page and writes
     * its frame page.
     */
    public void close() {

        willPrint = (debugLevel > currentLevel);

        // in a generic way only one level will be closed here, as
        // closing of higher levels is transferred to decLevel()
        if (child != null) closeChild(null);

        if (out != null) {

            out.close();

            PrintWriter frameOut;

            try {
                // If the frame file cannot be opened, the frame HTML and the error message go to
                // System.err instead.
                FileWriter fw = new FileWriter("DEBUG" + File.separator + "frames" + File.separator + fPrefix + "_frame.html");
                frameOut = new PrintWriter(fw, true);
            } catch (Exception e) {
                frameOut = new PrintWriter(System.err);
                frameOut.println("ERROR! exception: " + e.getMessage());
            }

            // With children, the frameset has a 200px left column for this page and a right frame
            // named frame(myLevel+1), which the child links target.
            if (wasChild) {
                frameOut.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");

                frameOut.println("<FRAMESET cols= \"200px, *\" >");
                frameOut.println("<FRAME src=\"../htmls/" + fPrefix + ".html\" name=\"frameTop" + myLevel + "\" >");
                frameOut.println("<FRAME src=\"\" name=\"frame" + (myLevel + 1) + "\" >");
                frameOut.println("</FRAMESET>");
                frameOut.println("<NOFRAMES>");
                frameOut.println("<P>This frameset document contains:");
                frameOut.println("</NOFRAMES>");

                frameOut.println("</FRAMESET>");
                frameOut.println("</HTML>");
            } else {
                frameOut.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
                frameOut.println("<FRAMESET cols= \"*\" >");
                frameOut.println("<FRAME src=\"../htmls/" + fPrefix + ".html\" name=\"frameTop" + myLevel + "\" >");
                frameOut.println("</FRAMESET>");
                frameOut.println("<NOFRAMES>");
                frameOut.println("<P>This frameset document contains:");
                frameOut.println("</NOFRAMES>");

                frameOut.println("</FRAMESET>");
                frameOut.println("</HTML>");
            }

            frameOut.flush();
        }
    }

    /**
     * Aligns the traces after possible missed calls to decLevel()
     */
    public void setLevel(int newCL) {
        currentLevel = newCL;
        willPrint = (debugLevel > currentLevel);

        if (newCL < debugLevel) {

            if (myLevel == newCL) {
                if (child != null) closeChild(null);
            } else {
                if (child != null) child.setLevel(newCL);
            }
        }
    }


    public void setMyLevel(int levelNo) {
        myLevel = levelNo;

    }

    public void setDebugTab(String s) {
        debugTab = s;
    }

    public void setDebugLevel(int level) {
        debugLevel = level;
        willPrint = (debugLevel > currentLevel);
    }

    public int getDebugLevel() {
        return debugLevel;
    }

    public void setEcho(boolean newEcho) {
        echo = newEcho;
    }

    /**
     * Each object with an open child counts the error and keeps the first message, then forwards
     * it; only the innermost object writes the red error box and echoes it.
     */
    public void reportError(String s) {

        if (child == null) {
            if (out != null) {
                out.print("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
                out.print("<B>ERROR: " + s + "</B>");
                out.println("</TD></TR></TABLE>");
            }
            if (echo) System.err.println(debugTab + "ERROR: " + s);
        } else {
            reportedErrors++;

            if (reportedErrors == 1) firstErrorMessage = s;
            child.reportError(s);
        }
    }

    /**
     * Returns the raw stream of the innermost page, or null before init; text written to it is not
     * checked against willPrint.
     */
    public PrintWriter getPrintWriter() {
        if (child == null) {
            if (out != null)
                return out.outS;
            else
                return null;
        } else
            return child.getPrintWriter();
    }


    /**
     * Like the print methods: checks the level, passes the call down the chain, and the innermost
     * object writes to its page and echoes.
     */
    public void printHR() {
        if (debugLevel > currentLevel) {
            if (child == null) {
                if (out != null && willPrint) out.printHR();
                if (echo) System.err.println(debugTab + "-----------------------------------------------------------------------------------------");
            } else
                child.printHR();
        }
    }

    public void println(String s, boolean border) {
        println(s, border, null);
    }

    public void println(String s, boolean border, String bgcolor) {
        if (debugLevel > currentLevel) {
            if (child == null) {
                // The page write also needs willPrint, but the echo only needs the level check, so
                // echo can go on after stopDebug has cleared willPrint.
                if (out != null && willPrint) out.println(s, border, bgcolor);
                if (echo) System.err.println(debugTab + s + "-" + bgcolor);
            } else
                child.println(s, border, bgcolor);
        }
    }


    public void println(String s) {
        println(s, false);
    }


    public void startPrint() {
        if (debugLevel > currentLevel) {
            if (child == null) {
                if (echo) System.err.print(debugTab);
            } else
                child.startPrint();
        }
    }


    /**
     * The tab is echoed at the innermost object, then print sends the text down the chain again.
     */
    public void startPrint(String s) {
        if (debugLevel > currentLevel) {
            if (child == null) {
                if (echo) System.err.print(debugTab);
            } else
                child.startPrint();
        }
        print(s);
    }


    public void print(String s) {
        if (debugLevel > currentLevel) {
            if (child == null) {
                if (out != null && willPrint) out.print(s);
                if (echo) System.err.print(s);
            } else
                child.print(s);
        }
    }


    public void printBC(String s) {
        print("<CENTER><B>" + s + "</B></CENTER>\n");
    }


    public void printB(String s) {
        print("<B>" + s + "</B><BR>\n");
    }


    public void Tstart() {
        print("<TABLE border=1>");
    }


    public void Tstop() {
        print("</TABLE>");
    }


    public void Trow() {
        print("<TR>");
    }


    /**
     * rows and cols of 0 leave out the span attributes; first makes the cell bold and last centres
     * it, e.g. Tprint(2, 0, true, false, "x") gives <TD rowspan=2><b>x</b></TD>.
     */
    public void Tprint(int rows, int cols, boolean first, boolean last, String s) {
        print("<TD");
        if (rows != 0) print(" rowspan=" + rows);
        if (cols != 0) print(" colspan=" + cols);
        print(">");
        if (first) print("<b>");
        if (last) print("<center>");
        print(s);
        if (last) print("</center>");
        if (first) print("</b>");
        print("</TD>");
    }


    public void Tprint(int cols, String s) {
        Tprint(0, cols, false, false, s);
    }


    public void Tprint(String s) {
        Tprint(0, 0, false, false, s);
    }


    public void TprintB(String s) {
        Tprint(0, 0, true, false, s);
    }


    public void TprintC(String s) {
        Tprint(0, 0, false, true, s);
    }


    public void TprintC(int cols, String s) {
        Tprint(0, cols, false, true, s);
    }


    public void TprintBC(int s) {
        Tprint(0, 0, true, true, Integer.toString(s));
    }


    public void TprintBC(String s) {
        Tprint(0, 0, true, true, s);
    }


    public void TprintBC(int cols, String s) {
        Tprint(0, cols, true, true, s);
    }


    public void TprintBC(int rows, int cols, String s) {
        Tprint(rows, cols, true, true, s);
    }


    public void println() {
        if (debugLevel > currentLevel) {
            if (child == null) {
                if (out != null && willPrint) out.println("");
                if (echo) System.err.println();
            } else
                child.println();
        }
    }

    public static String formatNumber(double number) {
        return formatNumber(7, 3, number);
    }

    /**
     * Returns a fixed-width string: NaN and the infinities get fixed text; other values use a
     * DecimalFormat pattern made of zeros, with leading zeros then replaced by spaces.
     */
    public static String formatNumber(int length, int decimalNumber, double number) {
        if (Double.isNaN(number)) {
            return " NaN ";
        } else if (number == Double.POSITIVE_INFINITY) {
            return "+INF";
        } else if (number == Double.NEGATIVE_INFINITY) {
            return "-INF";
        } else {

            char[] temp;
            // The pattern has length-1 characters (at least 3), leaving one place for a sign or a
            // space.
            int maxInt = length - 1;
            if (length < 4) {
                maxInt = 3;
            }

            temp = new char[maxInt];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = '0';
            }
            if (decimalNumber < 0) {
                decimalNumber = 0;
            }
            // Decimals are kept between 0 and length-3; e.g. length 7 with 3 decimals gives
            // pattern "00.000", the point going at index 6-3-1=2.
            if (decimalNumber > length - 3) {
                decimalNumber = length - 3;
            }
            if (decimalNumber != 0) {
                temp[temp.length - decimalNumber - 1] = '.';
            }
            String simiplePattern = String.valueOf(temp);
            NumberFormat formatter;
            formatter = new DecimalFormat(simiplePattern);

            String answer = formatter.format(number);
            // Non-negative values get a leading space so they line up with negative values; e.g.
            // 3.14159 formats as "03.142", then becomes " 03.142".
            if (number < 0) {
                answer = "" + answer;
            } else {
                answer = " " + answer;
            }
            temp = answer.toCharArray();
            if (temp != null) {

                // replace leading zeros by spaces and keep the minus sign next to the digits
                int i = 1;
                // Zeros after the first character become spaces while the next character is not
                // the point, so " 03.142" becomes "  3.142" and a zero before the point is kept.
                while (i < temp.length - 2 && temp[i] == '0' && temp[i + 1] != '.') {
                    temp[i++] = ' ';
                }
                int j = 0;
                // Moves a minus sign right past the spaces: -3.14159 gives "-03.142", then "-
                // 3.142", then " -3.142".
                while (j < temp.length - 1 && temp[j] == '-' && temp[j + 1] == ' ') {
                    temp[j] = ' ';
                    j++;
                    temp[j] = '-';
                }
                answer = String.valueOf(temp);
            }

            return answer;
        }
    }

    /**
     * The table's cols attribute is the longest row length; shorter rows just get fewer cells.
     * Values use formatNumber with width 7 and 3 decimals.
     */
    public void printMatrix(double[][] matrix) {
        if (debugLevel > currentLevel) {
            if (child == null) {
                int rows = matrix.length;
                int cols = 0;
                for (int i = 0; i < rows; i++) {
                    if (cols < matrix[i].length) {
                        cols = matrix[i].length;
                    }
                }

                if (out != null) {
                    out.println("<TABLE cols=" + cols + ">");

                    for (int i = 0; i < rows; i++) {
                        out.print("  <TR>");
                        for (int j = 0; j < matrix[i].length; j++) {
                            out.print("<TD align=\"right\">" + formatNumber(matrix[i][j]) + "</TD>");
                        }
                        out.print("</TR>\n");
                    }
                    out.println("</TABLE>");
                }

                if (echo) {
                    for (int i = 0; i < rows; i++) {
                        System.err.print(debugTab);
                        for (int j = 0; j < matrix[i].length; ++j) {
                            System.err.print(formatNumber(matrix[i][j]) + " ");
                        }
                        System.err.println();
                    }
                }

            } else {
                child.printMatrix(matrix);
            }
        }
    }

    public void printMatrix(int[][] matrix) {
        if (debugLevel > currentLevel) {
            if (child == null) {
                int rows = matrix.length;
                int cols = 0;
                for (int i = 0; i < rows; i++) {
                    if (cols < matrix[i].length) {
                        cols = matrix[i].length;
                    }
                }

                if (out != null) {

                    out.println("<TABLE cols=" + cols + ">");

                    for (int i = 0; i < rows; i++) {
                        out.print("  <TR>");
                        for (int j = 0; j < matrix[i].length; j++) {
                            out.print("<TD align=\"right\">" + matrix[i][j] + "</TD>");
                        }
                        out.print("</TR>\n");
                    }

                    out.println("</TABLE>");
                }
                if (echo) {
                    for (int i = 0; i < rows; i++) {
                        System.err.print(debugTab);
                        for (int j = 0; j < matrix[i].length; ++j) {
                            System.err.print(matrix[i][j] + " ");
                        }
                        System.err.println();
                    }

                }
            } else {
                child.printMatrix(matrix);
            }
        }
    }


    /**
     * Prints the bond index for every pair of atoms as a square table with getAtomCount rows and
     * columns.
     */
    public void printMatrix(BondTable bondTable) {
        if (debugLevel > currentLevel) {
            if (child == null) {
                int rows = bondTable.getAtomCount();
                int cols = 0;
                for (int i = 0; i < rows; i++) {
                    if (cols < bondTable.getAtomCount()) {
                        cols = bondTable.getAtomCount();
                    }
                }

                if (out != null) {

                    out.println("<TABLE cols=" + cols + ">");

                    for (int i = 0; i < rows; i++) {
                        out.print("  <TR>");
                        for (int j = 0; j < bondTable.getAtomCount(); j++) {
                            out.print("<TD align=\"right\">" + bondTable.getBondIndex(i, j) + "</TD>");
                        }
                        out.print("</TR>\n");
                    }

                    out.println("</TABLE>");
                }
                if (echo) {
                    for (int i = 0; i < rows; i++) {
                        System.err.print(debugTab);
                        for (int j = 0; j < bondTable.getAtomCount(); ++j) {
                            System.err.print(bondTable.getBondIndex(i, j) + " ");
                        }
                        System.err.println();
                    }

                }
            } else {
                child.printMatrix(bondTable);
            }
        }
    }

    /**
     * Wraps the array as a one-row matrix so it prints like printMatrix; a null array prints
     * "NULL".
     */
    public void printVector(int[] v) {
        if (debugLevel > currentLevel) {
            if (v == null) {
                println("NULL");
            } else {
                int[][] matrix = new int[1][0];
                matrix[0] = v;
                printMatrix(matrix);
            }
        }
    }


    public void printVector(double[] v) {
        if (debugLevel > currentLevel) {
            double[][] matrix = new double[1][0];
            matrix[0] = v;
            printMatrix(matrix);
        }
    }


    /**
     * Row 0 holds initC, row 1 stays a zero-length array and so shows as an empty row, and the
     * coordinate rows follow from row 2.
     */
    public void printCoord(double[][] coord, double[] initC) {
        if (debugLevel > currentLevel) {
            double[][] coord1 = new double[coord.length + 2][0];
            coord1[0] = initC;
            for (int i = 0; i < coord.length; i++) {
                coord1[i + 2] = coord[i];
            }
            printMatrix(coord1);
        }
    }


    /**
     * Prints initC as a header row, then a blank spacer row, then coordinate rows in the order
     * given by idx, labelled with their index; rows whose order entry is -1 are left out.
     */
    public void printCoordEnchanced(double[][] coord, double[] initC, int[] idx, int[] order) {
        if (debugLevel > currentLevel) {
            if (child == null) {
                int rows = coord.length;
                // The row count is the smallest of the lengths of coord, idx and order, so none of
                // the three arrays is read past its end.
                if (rows > idx.length) rows = idx.length;
                if (rows > order.length) rows = order.length;

                int cols = 0;
                if (initC.length > cols) cols = initC.length;


                for (int i = 0; i < rows; i++) {
                    if (cols < coord[i].length) {
                        cols = coord[i].length;
                    }
                }
                if (out != null) {
                    // One extra column is added for the index labels, so the header and spacer
                    // rows start with an empty cell or span cols+1.
                    out.print("<TABLE cols=" + (cols + 1) + ">");

                    out.print("  <TR><TD></TD>");
                    for (int j = 0; j < initC.length; j++) {
                        out.print("<TD align=\"right\">" + formatNumber(initC[j]) + "</TD>");
                    }
                    out.print("</TR>\n");
                    out.print("  <TR><TD colspan=" + (cols + 1) + ">" + "&nbsp;" + "</TD></TR>\n");

                    for (int i = 0; i < rows; i++) {
                        if (order[idx[i]] != -1) {
                            out.print("  <TR>");
                            out.print("<TD align=\"right\">" + idx[i] + ":</TD>");
                            for (int j = 0; j < coord[idx[i]].length; j++) {
                                out.print("<TD align=\"right\">" + formatNumber(coord[idx[i]][j]) + "</TD>");
                            }
                            out.print("</TR>\n");
                        }
                    }

                    out.println("</TABLE>");
                }

                if (echo) {
                    for (int j = 0; j < initC.length; j++)
                        System.err.print(formatNumber(initC[j]) + " ");

                    System.err.println();
                    System.err.println();

                    for (int i = 0; i < rows; i++) {
                        if (order[idx[i]] != -1) {
                            System.err.print(debugTab + idx[i] + ": ");
                            for (int j = 0; j < coord[idx[i]].length; j++) {
                                System.err.print(formatNumber(coord[idx[i]][j]) + " ");
                            }
                            System.err.println();
                        }
                    }

                }

            } else {
                child.printCoordEnchanced(coord, initC, idx, order);
            }
        }
    }

    public void setBackCheckLevel(int s) {
        backCheckLevel = s;
    }

    public int getBackCheckLevel() {
        return backCheckLevel;
    }

    /**
     * True when n is at most backCheckLevel; with the default of 0, doCheck(0) is true and
     * doCheck(1) is false.
     */
    public boolean doCheck(int n) {
        return (n <= backCheckLevel);
    }

}
