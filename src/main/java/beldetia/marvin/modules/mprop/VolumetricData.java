/*
 * Stores a 3D grid of values with its origin and axis vectors as a molecule property, in the
 * Gaussian Cube text layout. The string constructors run the inner Parser, which writes straight
 * into this object's fields. They then scale origin, steps and axes by the bohr-to-angstrom
 * factor, and convertToString scales them back while writing. The grid is indexed grid[x][y][z],
 * with size holding the three counts in that order.
 */
package beldetia.marvin.modules.mprop;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MProp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class VolumetricData extends MProp {
    private static final String SEP = "\t";
    private static final String COMMENT1 = "Gaussian Cube file with atom data.";
    private static final String COMMENT2 = "No surface data provided.";
    
    // Conversion factors between bohr and angstroms
    private static final float BOHR_TO_ANGSTROMS_FACTOR = 0.5291772f;
    /**
     * Roughly the reciprocal of the factor above: 0.5291772 × 1.889726 is about 1, so an import
     * followed by an export gives back nearly the original bohr values.
     */
    private static final float ANGSTROMS_TO_BOHR_FACTOR = 1.889726f;

    public String comment1 = COMMENT1;
    public String comment2 = COMMENT2;
    public float[] origo = new float[3];
    public float[][] axes = new float[3][3];
    public float[] step = new float[3];
    public float[][][] grid = null;
    public int[] size = new int[3];

    public VolumetricData() {
        setDummyData();
    }

    public VolumetricData(String str) throws MolFormatException {
        this(str, null);
    }

    /**
     * Constructor using an input String in Gaussian Cube file format
     */
    public VolumetricData(String str, MProgressMonitor pmon) throws MolFormatException {
        // The parser fills the fields in place. Only origo, step and axes are then converted; grid
        // values and sizes stay as read.
        new Parser(str, pmon).parseVolumetricData();
        convertAfterImport();
    }
    
    /**
     * Constructor with data
     */
    public VolumetricData(float[][] axes, float[] step, float[] origo,
                          float[][][] grid) {
        comment1 = COMMENT1;
        comment2 = COMMENT2;
        // The arrays are kept by reference, so later changes by the caller show through. Size is
        // taken from the grid's dimensions, so grid[0][0] must exist.
        this.axes = axes;
        this.step = step;
        this.origo = origo;
        this.grid = grid;
        this.size = new int[3];
        this.size[0] = grid.length;
        this.size[1] = grid[0].length;
        this.size[2] = grid[0][0].length;
    }
    
    private void setDummyData() {
        comment1 = COMMENT1;
        comment2 = COMMENT2;
        size[0] = 1;
        size[1] = 1;
        size[2] = 1;
        axes[0][0] = 1;
        axes[1][1] = 1;
        axes[2][2] = 1;
        step[0] = 1;
        step[1] = 1;
        step[2] = 1;
        grid = new float[1][1][1];
        grid[0][0][0] = 0;
    }

    private static float convertBeforeExport(float value) {
        return value * ANGSTROMS_TO_BOHR_FACTOR;
    }
    
    private void convertAfterImport() {
        convert(BOHR_TO_ANGSTROMS_FACTOR);
    }

    private void convert(float factor) {
        // With factor 0.5291772, an origin coordinate of 2.0 bohr becomes 1.0583544 angstroms.
        for (int i = 0; i < 3; i++) {
            origo[i] *= factor;
            step[i] *= factor;
            for (int j = 0; j < 3; j++) {
                axes[i][j] *= factor;
            }
        }
    }

    /**
     * Writes two comment lines, the origin, one line per axis with its point count and vector, and
     * then the grid lines, with all lengths in bohr. The fields keep their angstrom values.
     */
    public String convertToString(String format, int dummy) throws MolExportException {
        StringBuffer sb = new StringBuffer();
        sb.append(comment1 + "\n" + comment2);
        sb.append("\n" + convertBeforeExport(origo[0]) + SEP +
                  convertBeforeExport(origo[1]) + SEP + convertBeforeExport(origo[2]));
        // Axis row 0 is paired with size[2], mirroring parseAxes, so a parsed file is written back
        // with the same counts.
        sb.append("\n" + (size[2]) + SEP + convertBeforeExport(axes[0][0]) + SEP +
                  convertBeforeExport(axes[0][1]) + SEP + convertBeforeExport(axes[0][2]));
        sb.append("\n" + (size[1]) + SEP + convertBeforeExport(axes[1][0]) + SEP +
                  convertBeforeExport(axes[1][1]) + SEP + convertBeforeExport(axes[1][2]));
        sb.append("\n" + (size[0]) + SEP + convertBeforeExport(axes[2][0]) + SEP +
                  convertBeforeExport(axes[2][1]) + SEP + convertBeforeExport(axes[2][2]));
        sb.append("\n");
        sb.append(convertGridToString());
        return new String(sb);
    }

    /**
     * Converts grid data to String (6 numbers per line)
     */
    public String convertGridToString() {
        int count = 0;
        // The US locale fixes the decimal point whatever the default locale is, giving text such
        // as 1.25000E-03 for 0.00125.
        DecimalFormat nf = new DecimalFormat("0.00000E00", new DecimalFormatSymbols(Locale.US));
        StringBuffer sb = new StringBuffer();
        for (int z = 0; z < size[2]; z++) {
            for (int y = 0; y < size[1]; y++) {
                for (int x = 0; x < size[0]; x++) {
                    // Values above zero get an extra space in the place where negatives show their
                    // minus sign, which keeps the columns aligned.
                    sb.append((grid[x][y][z] > 0.0f) ? "  " : " ");
                    sb.append(nf.format(grid[x][y][z]));
                    count++;
                    if (count == 6) {
                        sb.append("\n");
                        count = 0;
                    }
                }
            }
        }
        // With 7 values the loop leaves one value after the last newline, so a closing newline is
        // added here; with 12 values the output already ends on one.
        if (sb.charAt(sb.length() - 1) != '\n') {
            sb.append("\n");
        }
        return sb.toString();
    }

    public Object getPropValue() {
        return this;
    }

    public String getPropType() {
        return "VolumetricData";
    }

    public String getPropXSDType() {
        return "ENTITY";
    }

    public MProp cloneProp() {
        VolumetricData vd = new VolumetricData();
        vd.comment1 = this.comment1;
        vd.comment2 = this.comment2;
        for (int i = 0; i < this.origo.length; i++) {
            vd.origo[i] = origo[i];
        }
        for (int i = 0; i < this.axes.length; i++) {
            for (int j = 0; j < this.axes[i].length; j++) {
                vd.axes[i][j] = axes[i][j];
            }
        }
        for (int i = 0; i < this.step.length; i++) {
            vd.step[i] = step[i];
        }
        for (int i = 0; i < this.size.length; i++) {
            vd.size[i] = size[i];
        }
        // A fresh grid is allocated and filled row by row, so the clone shares no grid arrays with
        // this object.
        vd.grid = new float[size[0]][size[1]][size[2]];
        for (int i = 0; i < this.grid.length; i++) {
            for (int j = 0; j < this.grid[i].length; j++) {
                // arraycopy implements a high-speed copy operation for arrays
                System.arraycopy(this.grid[i][j], 0, vd.grid[i][j], 0, this.grid[i][j].length);
            }
        }
        return vd;
    }

    class Parser {
        /**
         * Cursor into sval. After each token is read it rests on the start of the next token or at
         * len.
         */
        int pos = 0;
        String sval = null;
        int len = 0;
        MProgressMonitor pmon = null;

        Parser(String sval, MProgressMonitor pmon) {
            this.sval = sval;
            len = sval.length();
            this.pmon = pmon;
        }

        void parseVolumetricData() throws MolFormatException {
            initProgress();
            parseComments();
            // Comments are taken line by line, but from here on tokens are split on any
            // whitespace, so line breaks in the numeric part do not matter.
            pos = findWordStart();
            parseOrigo();
            setProgress(5);
            parseAxes();
            setProgress(10);
            parseGrid();
            setProgress(100);
        }

        void parseComments() throws MolFormatException {
            comment1 = readLine();
            comment2 = readLine();
        }

        void parseOrigo() throws MolFormatException {
            origo[0] = readFloat();
            origo[1] = readFloat();
            origo[2] = readFloat();
        }

        void parseAxes() throws MolFormatException {
            for (int i = 0; i < 3; i++) {
                // Axis line i fills size[2 - i], so the first axis line gives the z count and the
                // last gives the x count. A negative count loses its sign.
                size[2 - i] = Math.abs(readInteger());
                axes[i][0] = readFloat();
                axes[i][1] = readFloat();
                axes[i][2] = readFloat();

                //currently step is equal with Axes
                step[i] = axes[i][i];
            }
        }

        void parseGrid() throws MolFormatException {
            // The check runs before allocation, so counts that the remaining text could never fill
            // are rejected without building the array.
            checkGridSize();
            grid = new float[size[0]][size[1]][size[2]];
            // the grid takes the remaining 90% of the progress
            int slices = 90 / size[2];
            for (int z = 0; z < size[2]; z++) {
                for (int y = 0; y < size[1]; y++) {
                    for (int x = 0; x < size[0]; x++) {
                        grid[x][y][z] = readFloat();
                    }
                }
                // With size[2] = 30 each slice adds 3, so progress goes 10, 13, … up to 97 before
                // the closing 100.
                setProgress(10 + z * slices);
            }
        }

        private void checkGridSize() throws MolFormatException {
            // each grid value takes at least one character and a separator
            long available = ((long) (len - pos) + 1) / 2;
            if (size[0] <= 0 || size[1] <= 0 || size[2] <= 0
                    || size[0] > available / size[1] / size[2]) {
                throw new MolFormatException("invalid grid size: " + size[0]
                        + " x " + size[1] + " x " + size[2]);
            }
        }

        private int findWordEnd() {
            int p = pos;
            while (p < len && !Character.isWhitespace(sval.charAt(p))) {
                p++;
            }
            return p;
        }

        private int findWordStart() {
            int p = pos;
            while (p < len && Character.isWhitespace(sval.charAt(p))) {
                p++;
            }
            return p;
        }

        private int findLineEnd() {
            int p = pos;
            while (p < len && (sval.charAt(p) != '\n')) {
                p++;
            }
            return p;
        }

        private int readInteger() throws MolFormatException {
            // Expects pos at the start of a token, which ends at the next whitespace. An empty or
            // non-numeric token, including one at the end of input, raises MolFormatException with
            // its start offset.
            int pp = pos;
            pos = findWordEnd();
            int result = 0;
            try {
                result = Integer.parseInt(sval.substring(pp, pos));
            } catch (NumberFormatException e) {
                throw new MolFormatException(sval.substring(pp, pos) +
                            " - integer expected at position: " + pp);
            }
            // Skipping the whitespace leaves pos on the next token, which the following read
            // expects.
            pos = findWordStart();
            return result;
        }

        private float readFloat() throws MolFormatException {
            int pp = pos;
            pos = findWordEnd();
            float result = 0.0f;
            try {
                result = Float.parseFloat(sval.substring(pp, pos));
            } catch (NumberFormatException e) {
                throw new MolFormatException(sval.substring(pp, pos) +
                            " - float expected at position: " + pp);
            }
            pos = findWordStart();
            return result;
        }

        private String readLine() throws MolFormatException {
            int pp = pos;
            pos = findLineEnd();
            String result = sval.substring(pp, pos);
            // The newline is consumed so the next read starts on the following line; the returned
            // text does not include it.
            if (pos < len) {
                pos++;
            }
            return result;
        }

        private void initProgress() {
            if (pmon != null) {
                pmon.initProgressMonitor("Reading volumetric data", 0, 100);
            }
        }

        private void setProgress(int val) {
            if (pmon != null) {
                pmon.setProgressValue(val);
            }
        }
    }
}
