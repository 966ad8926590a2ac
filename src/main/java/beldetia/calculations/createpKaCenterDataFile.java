package beldetia.calculations;

import beldetia.calculations.training.FullMatrix;
import beldetia.calculations.training.FutureTrainer;
import beldetia.calculations.training.SVDFitting;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Describes the ionization centers of a molecule for the pKa correction library: the
 * parameters of each center ({@link pKaParameters}) and where its corrections stand in the
 * library, a folder per ionization type ({@link #PKA_TYPES}) with an entry per center type code.
 * <p>
 * For the pKa training ({@link pKaTeaching}) it also builds the library: each center with an
 * experimental pKa gives a row of its center type (file {@code CODE.rows} of the work directory):
 * the difference of the predicted and the experimental pKa and the parameters of the center;
 * {@link #setUnknownpKaParameters()} fits the parameter values of each type by least squares
 * (the ionizer subtracts the sum of the values of a center's parameters from its pKa) and writes them as
 * {@code CODE.par} ("PARAMETER tab value" lines), the form {@link Ionizer} reads from the zipped
 * library; {@link #setReducedUnknownpKaParameters(int)} fits without one molecule
 * ({@code CODE.parcv}) for the leave-one-out cross validation, whose predictions
 * {@link #calcPredictedpKa(Molecule, int, boolean)} writes to the model file.
 */
public class createpKaCenterDataFile {

    /** Library folders, by ionization type: acidic, basic. */
    public static final String[] PKA_TYPES = {"acidic", "basic"};

    /** Parameters of the centers of the last molecule. */
    pKaParameters pKapara;
    /** Library folder of the last center asked by {@link #getCenterIndex(int)}. */
    int mainDirIndex;
    /** Ionization type of the last center asked by {@link #getCenterIndex(int)}. */
    int pKaType;
    private int ionizableAtomCount;
    private int[] ionizableAtoms;

    private String workDir;
    private String modelFileName;
    private double[][] couples;
    private int molIndex;
    private boolean loocv = false;

    /** Sets the molecule whose centers are described. */
    public void setMolecule(Molecule mol) {
        pKapara = new pKaParameters(mol);
    }

    /** Limits the described centers to the given atoms (all centers if the count is 0). */
    public void setIonizableAtoms(int count, int[] atoms) {
        ionizableAtomCount = count;
        ionizableAtoms = atoms;
    }

    /** Finds the centers and their parameters. */
    public void calcpKaCenterDataFile() {
        pKapara.setIonizableAtoms(ionizableAtomCount, ionizableAtoms);
        pKapara.createpKaParamters();
    }

    /**
     * The library entry of a center: its type code; sets {@link #pKaType} and
     * {@link #mainDirIndex}.
     * @param i center index
     */
    public int getCenterIndex(int i) {
        int atom = pKapara.centerIndex[i];
        pKaType = pKapara.centerType[i];
        // Any type other than ACIDIC goes to folder 1, which is "basic" in PKA_TYPES order.
        mainDirIndex = pKaType == Ionizer.ACIDIC ? 0 : 1;
        // The type code is element 0 of the center atom's acidic or basic type row.
        return pKaType == Ionizer.ACIDIC ? pKapara.pkalc.pkaAcidType[atom][0] : pKapara.pkalc.pkaBasicType[atom][0];
    }

    /** Sets the work directory of the training (the library folders go into it). */
    public void setWorkdirectoryPath(String path) {
        workDir = path;
    }

    /** Sets the file the predicted pKa values of the training set are written to (null: none). */
    public void setpKaModelFileName(String name) {
        modelFileName = name;
    }

    /** Creates the work directory with a folder for each ionization type. */
    public void initCenterDirectories() {
        for (String type : PKA_TYPES) {
            // Also creates the work directory itself; folders that already exist are kept with
            // their files.
            new File(workDir, type).mkdirs();
        }
    }

    /**
     * Sets the experimental pKa values of the current molecule: row 0 the values, row 1 the
     * indexes of their atoms.
     */
    public void setpKaExpAtomIdCouples(double[][] couples) {
        this.couples = couples;
    }

    /** Sets the index of the current molecule in the training set. */
    public void setActMolIndex(int index) {
        molIndex = index;
    }

    /** Sets whether the predictions use the parameters fitted without the predicted molecule. */
    public void setLOOCVFlag(boolean flag) {
        loocv = flag;
    }

    /**
     * Adds a row for each center of the molecule that has an experimental pKa: the difference of
     * the uncorrected predicted and the experimental pKa and the parameters of the center.
     */
    public void createpKaCenterDataFile(Molecule mol) throws IOException {
        Ionizer ion = new Ionizer();
        ion.setMolecule(mol);
        // The library is off, so the row holds the uncorrected error that the fit has to learn.
        ion.useCorrectionLibrary(false);
        ion.calculatepKa();
        setMolecule(mol);
        setIonizableAtoms(0, null);
        calcpKaCenterDataFile();
        // Row 1 holds atom indexes as doubles, so they are cast to int.
        for (int c = 0; c < couples[0].length; c++) {
            int center = center((int) couples[1][c], couples[0][c], ion);
            // Atoms that are no center, or whose centers have no prediction, give no row.
            if (center < 0) {
                continue;
            }
            int code = getCenterIndex(center);
            double predicted = ion.getpKa(pKapara.centerIndex[center], pKaType);
            StringBuilder row = new StringBuilder();
            // Row: molecule index, predicted minus experimental, then the parameter names. For
            // example, predicted 4.8 and experimental 4.2 give about 0.6.
            row.append(molIndex).append('\t').append(predicted - couples[0][c]);
            for (int k = 0; k < pKapara.pTypeCount[center]; k++) {
                row.append('\t').append(pKapara.pType[center][k]);
            }
            // Append mode, so the rows of all molecules and all calls collect in one file per
            // center type.
            try (PrintWriter w = new PrintWriter(new FileWriter(new File(new File(workDir, PKA_TYPES[mainDirIndex]), code + ".rows"), true))) {
                w.println(row);
            }
        }
    }

    /**
     * The center of an atom with an experimental pKa: of its acidic and basic centers the one
     * whose predicted pKa is nearer; -1 if the atom is no center or has no prediction.
     */
    private int center(int atom, double exp, Ionizer ion) {
        int best = -1;
        double dist = Double.POSITIVE_INFINITY;
        for (int i = 0; i < pKapara.cc; i++) {
            if (pKapara.centerIndex[i] != atom) {
                continue;
            }
            double p = ion.getpKa(atom, pKapara.centerType[i]);
            // Strict comparison: on equal distance the first center keeps the atom.
            if (!Double.isNaN(p) && Math.abs(p - exp) < dist) {
                dist = Math.abs(p - exp);
                best = i;
            }
        }
        return best;
    }

    /** Fits the parameters of every center type on all rows and writes them ({@code CODE.par}). */
    public void setUnknownpKaParameters() throws IOException {
        fitParameters(-1, ".par");
    }

    /** Fits the parameters without the rows of a molecule and writes them ({@code CODE.parcv}). */
    public void setReducedUnknownpKaParameters(int excludedMolecule) throws IOException {
        fitParameters(excludedMolecule, ".parcv");
    }

    private void fitParameters(int excluded, String suffix) throws IOException {
        for (String type : PKA_TYPES) {
            File[] files = new File(workDir, type).listFiles();
            for (int f = 0; files != null && f < files.length; f++) {
                String name = files[f].getName();
                if (!name.endsWith(".rows")) {
                    continue;
                }
                List<String[]> rows = new ArrayList<String[]>();
                Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
                try (BufferedReader r = new BufferedReader(new FileReader(files[f]))) {
                    for (String line = r.readLine(); line != null; line = r.readLine()) {
                        String[] row = line.split("\t");
                        // Rows of the excluded molecule and rows with a NaN difference stay out of
                        // the fit.
                        if (Integer.parseInt(row[0]) == excluded || Double.isNaN(Double.parseDouble(row[1]))) {
                            continue;
                        }
                        rows.add(row);
                        for (int k = 2; k < row.length; k++) {
                            // Columns are numbered by first appearance; the linked map keeps that
                            // order for the output lines.
                            if (!columns.containsKey(row[k])) {
                                columns.put(row[k], columns.size());
                            }
                        }
                    }
                }
                // A type with no usable rows or parameters gets no new file, and any earlier file
                // of that name is left as it is.
                if (rows.isEmpty() || columns.isEmpty()) {
                    continue;
                }
                FutureTrainer<Object, double[]> fit = new FutureTrainer<Object, double[]>(new SVDFitting(), null,
                        new FullMatrix(columns.size()));
                for (String[] row : rows) {
                    double[] x = new double[columns.size()];
                    for (int k = 2; k < row.length; k++) {
                        // An indicator column per parameter, so the fit makes the sum of a
                        // center's values match its difference. For example, a row "A B" with 0.6
                        // asks for vA + vB ≈ 0.6. A name listed twice in a row still counts once.
                        x[columns.get(row[k])] = 1;
                    }
                    fit.add(x, Double.parseDouble(row[1]));
                }
                double[] values = fit.getResults();
                String code = name.substring(0, name.length() - ".rows".length());
                // Overwrites the earlier file of the same code and suffix.
                try (PrintWriter w = new PrintWriter(new File(files[f].getParentFile(), code + suffix))) {
                    for (Map.Entry<String, Integer> e : columns.entrySet()) {
                        w.println(e.getKey() + "\t" + values[e.getValue()]);
                    }
                }
            }
        }
    }

    /**
     * Predicts the pKa of the centers of a molecule that have an experimental value with the
     * fitted parameters (without the molecule's own rows in the cross validation) and writes
     * "molecule, atom, experimental, predicted" lines to the model file.
     * @param mol the molecule
     * @param index its index in the training set
     * @param append false to start the model file (or, in the cross validation, its section)
     */
    public void calcPredictedpKa(Molecule mol, int index, boolean append) throws IOException {
        // Without a model file nothing is predicted and no library is built.
        if (modelFileName == null || modelFileName.length() == 0) {
            return;
        }
        // The library is zipped fresh on every call from the current .par and .parcv files and is
        // deleted afterwards even on failure.
        File library = File.createTempFile("pka", ".pkadata");
        try {
            zipLibrary(library);
            Ionizer ion = new Ionizer();
            ion.setMolecule(mol);
            ion.setCorrectionLibraryAbsolutePath(library.getAbsolutePath());
            ion.setLoocvFlag(loocv);
            ion.calculatepKa();
            File model = new File(modelFileName);
            // In the cross validation the file is always appended, so the sections of several
            // calls stay. Here append false only writes the header.
            boolean keep = append || loocv;
            try (PrintWriter w = new PrintWriter(new FileWriter(model, keep))) {
                if (!append) {
                    w.println(loocv ? "# leave-one-out cross validation" : "# molecule\tatom\texperimental\tpredicted");
                }
                for (int c = 0; c < couples[0].length; c++) {
                    int atom = (int) couples[1][c];
                    double p = ion.getpKa(atom, Ionizer.ACIDIC), b = ion.getpKa(atom, Ionizer.BASIC);
                    // Acidic, unless it is NaN or the basic value is nearer the experiment. If
                    // both are NaN the result is NaN.
                    double predicted = Double.isNaN(p) || (!Double.isNaN(b) && Math.abs(b - couples[0][c]) < Math.abs(p - couples[0][c])) ? b : p;
                    // Atoms are written 1-based.
                    w.println(index + "\t" + (atom + 1) + "\t" + couples[0][c] + "\t" + predicted);
                }
            }
        } finally {
            library.delete();
        }
    }

    /** Zips the parameter files of the work directory as the library that {@link Ionizer} reads. */
    private void zipLibrary(File zip) throws IOException {
        String root = new File(workDir).getName();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String type : PKA_TYPES) {
                File[] files = new File(workDir, type).listFiles();
                for (int f = 0; files != null && f < files.length; f++) {
                    String name = files[f].getName();
                    if (!name.endsWith(".par") && !name.endsWith(".parcv")) {
                        continue;
                    }
                    // Entry names are the work directory's own name, the type folder and the file
                    // name, joined with the platform separator.
                    out.putNextEntry(new ZipEntry(root + File.separator + type + File.separator + name));
                    try (FileInputStream in = new FileInputStream(files[f])) {
                        byte[] buf = new byte[4096];
                        // Reading stops when read returns -1 at the end of the file.
                        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                            out.write(buf, 0, n);
                        }
                    }
                    out.closeEntry();
                }
            }
        }
    }
}
