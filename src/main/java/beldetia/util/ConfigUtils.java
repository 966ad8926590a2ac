package beldetia.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds configuration files and reads molecules given on a command line.
 */
public class ConfigUtils {

    /**
     * Holds static methods only; no instances.
     */
    private ConfigUtils() {
    }

    /**
     * Reads all lines of a reader.
     * @param reader the reader
     * @return the text, each line ended by a new line
     * @throws IOException on a read error
     */
    public static String getContent(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Every line, including the last, ends with '\n', whatever line end the source used.
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * Looks for a file in the user's settings directory ({@link DotfileUtil#getDotDir()}).
     * @param path path relative to the settings directory
     * @return the absolute path if the file exists, else null
     */
    public static String getFilePathFromUserHomeDir(String path) {
        File f = DotfileUtil.getDotFile(path);
        // The file is looked up but never created.
        return f.exists() ? f.getAbsolutePath() : null;
    }

    /**
     * Looks for a file in the program's folder: the code base folder and its parents, then the
     * current folder.
     * @param path path relative to the program's folder
     * @return the absolute path if the file exists, else null
     */
    public static String searchFileInMarvinPackageDir(String path) {
        String base = FindCodeBase.getCodeBaseDir();
        // A code base given as a URL has no folders to walk.
        if (base != null && !FindCodeBase.isURL(base)) {
            // Walks up to the file system root; the folder closest to the code base wins.
            for (File dir = new File(base); dir != null; dir = dir.getParentFile()) {
                File f = new File(dir, path);
                if (f.exists()) {
                    return f.getAbsolutePath();
                }
            }
        }
        // The working folder is tried last.
        File f = new File(path);
        return f.exists() ? f.getAbsolutePath() : null;
    }

    /**
     * Reads a query molecule: the first molecule of a file, or the argument itself as a
     * molecule string (e.g. SMILES or SMARTS) if no such file exists.
     * @param arg file name or molecule string
     * @return the molecule
     * @throws IOException if it cannot be read
     */
    public static Molecule getQueryMolecule(String arg) throws IOException {
        MolImporter mi = open(arg, true);
        // When no regular file has this name, the argument itself is parsed in the "smarts"
        // format.
        if (mi == null) {
            return MolImporter.importMol(arg, "smarts");
        }
        try {
            Molecule mol = mi.read();
            // An empty file is an error for a query rather than a null result.
            if (mol == null) {
                throw new IOException("No molecule in " + arg);
            }
            return mol;
        } finally {
            mi.close();
        }
    }

    /**
     * Reads target molecules: all molecules of a file, or the argument itself as a molecule
     * string if no such file exists.
     * @param arg file name or molecule string
     * @return the molecules
     * @throws IOException if they cannot be read
     */
    public static Molecule[] getTargetMolecules(String arg) throws IOException {
        MolImporter mi = open(arg, false);
        if (mi == null) {
            // A molecule string always gives exactly one molecule. A file may give none, which
            // returns an empty array.
            return new Molecule[] {MolImporter.importMol(arg)};
        }
        ArrayList<Molecule> list = new ArrayList<Molecule>();
        try {
            Molecule mol;
            while ((mol = mi.read()) != null) {
                list.add(mol);
            }
        } finally {
            mi.close();
        }
        return list.toArray(new Molecule[list.size()]);
    }

    private static MolImporter open(String arg, boolean query) throws IOException {
        // A directory or a missing path makes the caller parse the argument as a molecule string.
        if (!new File(arg).isFile()) {
            return null;
        }
        MolImporter mi = new MolImporter(arg);
        // Query mode is on for query files only.
        mi.setQueryMode(query);
        return mi;
    }
}
