/*
 * Builds gnuplot scripts that plot the distance histograms held by a DistanceRangeStore, writes
 * them to disk and can launch gnuplot on them. The constructor scans every histogram of every
 * selected node to set the shared bin range minmin..maxmax and the peak count maxValue. The script
 * builders reuse and only widen these fields, so one instance gives every plot the same x range
 * and y scale. Data is passed inline: each block follows a '-' source and is ended by a line "e".
 * createGNUPlotScript2 stacks one panel per histogram and runs gnuplot when an output name is
 * given.
 */
package beldetia.marvin.alignment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * helper class for histogram plotting
 */
class HistogramPlotter {
    /**
     * Used as the command prefix in callGnuPlot, with the script file name appended after one
     * space.
     */
    public static final String GNUPLOT_LOCATION
            = "C:\\cygwin\\bin\\gnuplot.exe";

    /**
     * Pixel size written into the "set terminal" line of createGNUPlotScript when an output file
     * is given.
     */
    private int sizeX = 1600;
    private int sizeY = 500;


    private boolean nonZeroOnly = false;

    /**
     * Read while HEADER is initialised, so a later change does not reach HEADER;
     * createGNUPlotScript2 reads it on every call.
     */
    private int fontSize = 20;

    /**
     * Preamble for createGNUPlotScript. Lines starting with # are gnuplot comments, so the tics
     * font line has no effect.
     */
    private final String HEADER =
            "set key under nobox\n" +
                    "set auto x\n" +
                    "#set tics font \"Arial," + fontSize + "\"\n" +
                    "set grid y\n" +
                    "set boxwidth 2 relative\n" +
                    "set style data histograms\n" +
                    "set style fill solid noborder\n" +
                    "set xlabel \"Distance range bins \"\n" +
                    "set ylabel \"Frequency\"\n";
    private AtomicHistogram[] histograms;
    private DistanceRangeStore ds;

    /**
     * -1 means not yet set: each scan takes the first value it meets and then keeps the minimum or
     * maximum.
     */
    private int maxValue = -1;
    private int minmin = -1;
    private int maxmax = -1;


    HistogramPlotter(DistanceRangeStore ds) {
        this.ds = ds;

        Node[] selectedNodes = ds.getSelected();

        for (int i = 0; i < selectedNodes.length; i++) {
            AtomicHistogram[] h = ds.getHistogram(i);

            //find max and minmin for all histograms
            for (int k = 0; k < h.length; k++) {
                AtomicHistogram ah = h[k];

                // minmin and maxmax become the union of the bin ranges of all histograms, so every
                // plotted series covers the same bins.
                if (minmin == -1 || ah.getMinBin() < minmin) {
                    minmin = ah.getMinBin();
                }
                if (maxmax == -1 || ah.getMaxBin() > maxmax) {
                    maxmax = ah.getMaxBin();
                }

                // The upper bound is exclusive, as in every later loop that runs up to maxmax.
                for (int i1 = ah.getMinBin(); i1 < ah.getMaxBin(); i1++) {
                    int v = h[k].getValue(i1);
                    if (maxValue == -1 || maxValue < v) {
                        maxValue = v;
                    }
                }

            }
        }


        // Leaves headroom above the tallest bar: a peak count of 7 gives maxValue 8.
        ++maxValue;

    }


    private boolean isNonZeroOnly() {
        return nonZeroOnly;
    }

    private void setNonZeroOnly(boolean nonZeroOnly) {
        this.nonZeroOnly = nonZeroOnly;
    }


    private String createGNUPlotScript() {
        return createGNUPlotScript(null);

    }

    /**
     * Plots every histogram of the first selected node as grouped histogram columns, with all data
     * read from stdin. When outfile is given, the script is also saved beside it.
     */
    private String createGNUPlotScript(String outfile) {

        StringBuilder outstring = new StringBuilder(HEADER);


        AtomicHistogram[] h = ds.getHistogram(0);

        if (outfile != null) {

            // The terminal name is the file extension, so "plot.png" gives "set terminal png".
            String[] split = outfile.split("[.]");

            String outformat = split[split.length-1];

            String outformat2 = "postscript";

            outstring.append("set terminal " + outformat + " transparent size " + sizeX + "," + sizeY + "\n");
            outstring.append("set output '" + outfile + "'\n");


        }

        for (int i = 0; i < h.length; i++) {
            //find max and minmin for all histograms
            AtomicHistogram ah = h[i];

            if (minmin == -1 || ah.getMinBin() < minmin) {
                minmin = ah.getMinBin();
            }
            if (maxmax == -1 || ah.getMaxBin() > maxmax) {
                maxmax = ah.getMaxBin();
            }

        }


        for (int i = 0; i < h.length; i++) {

            int i1 = minmin;

            DecimalFormat format = new DecimalFormat("0.0");
            for (; i1 < maxmax; i1++) {
                int v = h[i].getValue(i1);
                if (this.maxValue == -1 || this.maxValue < v) {
                    this.maxValue = v;
                }
                format.format(h[i].getBinsize() * i1);


                if ((i == (h.length - 1)) && (i1 == (h[i].getMaxBin() - 1))) {
                }

            }

        }

        // Adds one on top of the constructor's increment; maxValue is a field, so each call on the
        // same instance adds one more.
        maxValue += 1;

        outstring.append("set yrange [0:" + maxValue + "]\n");

        //prepare outstring for data import from STDIN
        outstring.append("plot \\\n");
        for (int i = 0; i < h.length; i++) {
            String label = ds.getColor().typeLabel(h[i].getType());
            // Each histogram gets a newhistogram clause reading '-'. A trailing backslash
            // continues the plot command until the last clause, which ends the line. gnuplot
            // consumes the data blocks below in the same order as these clauses.
            outstring.append("newhistogram \"\", " + "'-' ti " + "\"" + label + "\"" + (i < h.length - 1 ? ",\\\n" : "\n"));
        }

        //output data
        for (int i = 0; i < h.length; i++) {

            AtomicHistogram ah = h[i];
            // Writes one count per line over minmin..maxmax-1, so every series has the same number
            // of rows.
            for (int jj = minmin; jj < maxmax; ++jj) {
                outstring.append(h[i].getValue(jj) + "\n");
            }
            outstring.append("e\n");
        }

        if (outfile != null) {

            // The name is the text before the first dot, so "out.v2.png" is saved as "out.gp".
            String scriptFileName = outfile.split("[.]")[0];
            scriptFileName = scriptFileName + ".gp";
            write(scriptFileName, outstring.toString());


        }

        return outstring.toString();


    }


    //use 2D importing
    public String createGNUPlotScript2(int selectedNodeIndex, String outfile) {

        // Each histogram of the chosen node becomes one boxes panel in a vertical multiplot.
        // outfile is a base name: ".emf" is appended for the image and ".gp" for the script.
        AtomicHistogram[] h = ds.getHistogram(selectedNodeIndex);


        StringBuilder outstring = new StringBuilder();
        String outformat = "emf";

        if (outfile != null) {

            outstring.append("set term " + outformat + " font \"Arial," + fontSize + "\"\n");
            outstring.append("set output '" + outfile + "." + outformat + "'\n");

        }

        outstring.append("set tmargin 0\n");
        outstring.append("set bmargin 0\n");
        outstring.append("set lmargin 8\n");
        outstring.append("set rmargin 1\n");
        outstring.append("unset xtics\n");
        outstring.append("set ytics nomirror\n");

        outstring.append("set key autotitle column nobox samplen 1\n");
        outstring.append("set style data boxes\n");
        outstring.append("set style fill solid\n");
        outstring.append("set ytics font \"Arial," + fontSize + "\"\n");


        Node selectedNode = ds.getSelected()[selectedNodeIndex];
        String title = "Atom: " + selectedNode.getFirstAtomSeq()  + " type: " + ds.getColor().typeLabel(selectedNode.getType());
        System.err.println(title);


        // Widens, never narrows, the range and peak found by the constructor.
        for (int i = 0; i < h.length; i++) {
            //find max and minmin for all histograms
            AtomicHistogram ah = h[i];


            if (minmin == -1 || ah.getMinBin() < minmin) {
                minmin = ah.getMinBin();
            }
            if (maxmax == -1 || ah.getMaxBin() > maxmax) {
                maxmax = ah.getMaxBin();
            }


            for (int jj = ah.getMinBin(); jj < ah.getMaxBin(); ++jj) {
                int v = h[i].getValue(jj);
                if (maxValue == -1 || maxValue < v) {
                    maxValue = v;
                }

            }

        }


        // With maxValue 8, integer ticks run from 0 to 7 and the y range is [0:8].
        outstring.append("set ytics 0, 1, " + (maxValue - 1) + "\n");
        outstring.append("set yrange [0:" + (maxValue) + "]\n");
        // The layout reserves two more rows than there are panels.
        outstring.append("set multiplot layout " + (h.length + 2) + ", 1 title \"" + title + "\"\n");

        for (int i = 0; i < h.length; i++) {

            // Only the middle panel carries the y label. For 5 histograms, (5-1)/2.0 = 2 selects
            // panel 2; for 4 histograms, 1.5 truncates to 1.
            if (i == (int) (((h.length - 1) / 2.0))) {
                outstring.append("set ylabel \"Frequency\"\n");
            } else {
                outstring.append("unset ylabel \n");

            }

            // x tics were unset at the top, so only the last panel shows distance tics and the x
            // label.
            if (i == (h.length - 1)) {
                outstring.append("set xtics font \"Arial," + fontSize + "\"\n");
                outstring.append("set xtics nomirror out\n");
                outstring.append("set xlabel \"Distance ranges (Angstrom) \"\n");
            }


            AtomicHistogram ah = h[i];

            outstring.append("set style fill solid " + ah.getType() + " \n");

            String label = ds.getColor().typeLabel(ah.getType());


            // The line type is the histogram type minus one, so the colour follows the atom type.
            outstring.append("plot '-' lt " + (ah.getType() - 1) + "  \n");
            outstring.append("key " + label + "\n");

            for (int jj = minmin; jj < maxmax; ++jj) {
                // Each row is the bin start position (bin index times bin size) followed by the
                // count.
                outstring.append(jj * ah.getBinsize() + " " + h[i].getValue(jj) + "\n");
            }
            outstring.append("e\n");


        }

        // The script is written and run before "unset multiplot" is appended, so that line appears
        // only in the returned string.
        if (outfile != null) {

            String scriptFileName = outfile;
            scriptFileName = scriptFileName + ".gp";
            write(scriptFileName, outstring.toString());


            try {
                callGnuPlot(scriptFileName);
            } catch (Exception e) {
                // Wraps any IOException or interruption from the gnuplot run as an unchecked
                // exception.
                throw new IllegalStateException(e);
            }

        }

        outstring.append("unset multiplot\n");
        return outstring.toString();
    }


    /**
     * Runs gnuplot on the given script file and prints its error output.
     *
     * @throws java.io.IOException
     * @throws InterruptedException
     */
    public static void callGnuPlot(String scriptFileName) throws IOException, InterruptedException {


        // Runtime.exec(String) splits the command on whitespace, so a path or script name
        // containing spaces becomes separate arguments.
        Process p = Runtime.getRuntime().exec(GNUPLOT_LOCATION + " " + scriptFileName);

        p.getOutputStream();
        InputStream es = p.getErrorStream();
        p.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(es));
        String line = null;
        // Blocks until gnuplot closes stderr, echoing each line to standard output with a
        // "[Stderr]" prefix.
        while ((line = bufferedReader.readLine()) != null) {
            System.out.println("[Stderr] " + line);
        }
        bufferedReader.close();

        // stderr is drained before waiting, so a large error output cannot fill the pipe and
        // block gnuplot.
        p.waitFor();

    } // callGnuPlot


    /**
     * Window that shows an image file at its natural size. Closing it disposes only this frame.
     */
    private static class ShowPNG extends JFrame {
        ShowPNG(String fileName) {
            JPanel jpanel = new JPanel();
            jpanel.setSize(500, 640);
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            ImageIcon icon = new ImageIcon(fileName);
            JLabel label = new JLabel();
            label.setIcon(icon);
            jpanel.add(label);
            getContentPane().add(jpanel);
            pack();
            setVisible(true);
        }
    } // ShowPNG


    // Write Strings into files
    public static void write(String filename, String data) {
        // Overwrites any existing file. I/O errors are printed rather than thrown, so the caller
        // carries on without knowing the write failed.
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(filename));
            out.write(data);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
