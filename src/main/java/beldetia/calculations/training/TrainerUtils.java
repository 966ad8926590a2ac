package beldetia.calculations.training;

import beldetia.util.ConfigUtils;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for the trainers.
 * This class provides functionality related to storing and retrieving the training tools result from the internal configuration.
 */
public class TrainerUtils {

    /**
     * The base parameter file base folder name. Relative to the dot file directory.
     */
    public static final String BASE_PARAMETER_FOLDER_NAME = "calculations/training/";

    public static final String CONFIG_FOLDER_NAME = "config/";

    /**
     * The base suffix of the parameter fiels.
     */
    public static final String BASE_PARAMETER_FILE_SUFFIX = "data";

    /**
     * Default Contructor.
     */
    private TrainerUtils() {
        super();
    }

    /**
     * Retreives any trained methods id, types.
     *
     * @return An array of trained methods id, types.
     */
    public static final String[] getTrainingIds() {
        // Collects ids from every parameter folder in order; an id present in both folders appears
        // twice.
        List l = new ArrayList();
        File[] folders = getParameterFileFolders();
        for (int i = 0; i < folders.length; i++) {
            l.addAll(getTrainingIds(folders[i], null));
        }
        return (String[]) l.toArray(new String[l.size()]);
    }

    /**
     * Get the folders from which the parameter files can be read.
     * @return the folder names
     */
    private static File[] getParameterFileFolders() {
        // The packaged config folder is optional; when it is not found, only the dot file folder
        // is searched.
        String parentDirName = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME+BASE_PARAMETER_FOLDER_NAME); 
        // The dot file folder is always listed first, so its entries come before those from the
        // packaged folder.
        return parentDirName == null ? 
                new File[] { 
                    DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME) 
                }: 
                new File[] {
                    DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME), 
                    new File(parentDirName) 
                };
    }

    /*
     * Retrieves a list of trained methods id, type pairs.
     */
    private static final List<String> getTrainingIds(File folder, final String type) {
        List l = new ArrayList();
        // A missing or non-directory folder yields an empty list rather than an error, so callers
        // may pass folders that do not exist.
        if (folder == null || !folder.isDirectory()) {
            return l;
        }
        File[] files = folder.listFiles(new FileFilter() {
            public boolean accept(File file) {
                // A file counts only if its name has a dot and ends with the suffix; a name
                // without a dot would make the later substring at the last dot fail.
                return !file.isDirectory() && file.getName().contains(".") && file.getName().endsWith(BASE_PARAMETER_FILE_SUFFIX);
            }
        });
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                int splitIdx = files[i].getName().lastIndexOf(".");
                String id = files[i].getName().substring(0, splitIdx);
                // The id is the name up to the last dot and the type is the text between that dot
                // and the trailing suffix; for "abc.logpdata" this gives id "abc" and type "logp",
                // so the entry reads "logp:abc".
                String td = files[i].getName().replaceFirst(BASE_PARAMETER_FILE_SUFFIX + "$", "").substring(splitIdx + 1);
                // The type prefix is dropped when it is empty, and the subfolder path, when
                // present, is placed before the id; a file "abc.logpdata" in subfolder "p1" yields
                // "logp:p1/abc".
                td = (td.equals("") ? "" : td + ":") + (type == null ? "" : type + "/") + id;
                l.add(td);
            }
        }
        files = folder.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (files != null) for (int i = 0; i < files.length; i++) {
            // Recurses into every subfolder, building the type path from folder names so that
            // nested entries keep their full relative path.
            l.addAll(getTrainingIds(files[i], (type == null ? "" : type + "/") + files[i].getName()));
        }
        return l;
    }

    /**
     * Retrieves the list of available parameter files.
     * @param extension the file extension
     * @return an array containing the files
     *
     */
    public static final File[] getParameterFiles(String extension) {
        File[] ijcFiles = getIJCParameterFiles(extension);
        File[] nonIJCFiles = getNonIJCParameterFiles(extension);
        // The result lists the project subfolder files first, followed by the top-level files.
        File[] allFiles = new File[ijcFiles.length + nonIJCFiles.length];
        System.arraycopy(ijcFiles, 0, allFiles, 0, ijcFiles.length);
        System.arraycopy(nonIJCFiles, 0, allFiles, ijcFiles.length, nonIJCFiles.length);
        return allFiles;
    }

    /**
     * Retrieves the list of available IJC parameter files with no extension separation, but with project separation. 
     *
     * The project separation means that files are in project subfolders of the parameter folder.
     * The projects can be created by the IJC editors.
     * @param extension the file extension
     * @return an array containing the files
     *
     */
    public static final File[] getIJCParameterFiles(String extension) {
        return getIJCParameterFiles(extension, null);
    }

    /**
     * Retrieves the list of available IJC parameter files with extension and project separation.
     *
     * The project separation means that files are in project subfolders of the parameter folder.
     * The projects can be created by the IJC editors.
     * @param extension the file extension
     * @param projectName the name of the project whose parameter files are requested 
     * @return an array containing the files
     *
     */
    public static final File[] getIJCParameterFiles(String extension, final String projectName) {
        // Lower-cases the extension so that it matches the lower-cased names written by
        // saveParameters.
        final String ext = extension == null ? null : extension.toLowerCase();
        List l = new ArrayList();
        File[] files = DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).listFiles(new FilenameFilter() {
            public boolean accept(File d, String n) {
                // With no project name every entry passes; otherwise the entry name must end with
                // the lower-cased project name.
                return projectName == null || n.endsWith(projectName.toLowerCase());
            }
        });
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Only subfolders are scanned, so files sitting directly in the parameter folder
                // are skipped here and returned by getNonIJCParameterFiles.
                if (files[i].isDirectory()) {
                    File[] projectFiles = files[i].listFiles(new FilenameFilter() {
                        public boolean accept(File d, String n) {
                            // With a null extension any name ending in the suffix matches;
                            // otherwise it must end in "." + extension + suffix, for example
                            // ".logpdata".
                            return n.endsWith(
                                    (ext == null ? BASE_PARAMETER_FILE_SUFFIX : "." + ext + BASE_PARAMETER_FILE_SUFFIX));
                        }
                    });
                    for (int j = 0; j < projectFiles.length; j++) {
                        l.add(projectFiles[j]);
                    }
                }
            }
        }
        return (File[]) l.toArray(new File[l.size()]);
    }

    /**
     * Retrieves files from the base parameter file folders.
     *
     * @param extension the file extension
     * @return an array containing the files
     */
    public static final File[] getNonIJCParameterFiles(String extension) {
        String ext = extension == null ? null : extension.toLowerCase();
        List l = new ArrayList();
        final File[] folders = getParameterFileFolders();
        for (int i = 0; i < folders.length; i++) {
            File[] files = folders[i].listFiles();
            if (files != null) {
                for (int j = 0; j < files.length; j++) {
                    // Scans only the top level of each folder; project subfolders are handled by
                    // getIJCParameterFiles.
                    if (!files[j].isDirectory()
                            && files[j].getName().endsWith(
                                    (ext == null ? BASE_PARAMETER_FILE_SUFFIX
                                            : "." + ext + BASE_PARAMETER_FILE_SUFFIX))) {
                        l.add(files[j]);
                    }
                }
            }
        }
        return (File[]) l.toArray(new File[l.size()]);
    }

    /**
     * Loads a trained methods parameter values.
     *
     * @param id The id:type of the required parameters. The type corresponds to the extension of the parameter file.
     * @return The parameters as a double vector.
     * @throws IOException if the parameter file can not be read
     */
    public static final double[] loadParameters(String id) throws IOException {
        // A project name between the last "[" and the last "]" is extracted; when there is none,
        // the project part is empty and the path begins with the separator.
        String project = id.lastIndexOf("[") != -1 && id.lastIndexOf("]") != -1 ?
                id.substring(id.lastIndexOf("[") + 1, id.lastIndexOf("]")) : "";
        if (id.lastIndexOf("[") != -1 && id.lastIndexOf("]") != -1) {
            id = id.substring(0, id.lastIndexOf("[")) + id.substring(id.lastIndexOf("]") + 1);
        }
        String[] splittedId = id.split(":");
        // Only an id with exactly one colon is read as "type:name"; otherwise the whole id becomes
        // the name and the extension is empty.
        String extension = splittedId.length == 2 ? splittedId[0] : "";
        String projIdString = splittedId.length == 2 ? splittedId[1] : splittedId[0];
        return loadParameters(extension, project + File.separator + projIdString);
    }

    /**
     * Loads a trained methods parameter values.
     *
     * @param extension The type of the required parameters. The type corresponds to the extension of the parameter file.
     * @param ijcProjectFolder The IJC project folder name where the parameter file resides
     * @param parameterfileName The name of the parameter file
     * @return The parameters as a double vector.
     * @throws IOException if the parameter file can not be read
     */
    public static final double[] loadParameters(String extension, String ijcProjectFolder, String parameterfileName) throws IOException {
        return loadParameters(extension, ijcProjectFolder + File.separator + parameterfileName);
    }

    /**
     * Loads a trained methods parameter values.
     *
     * @param extension The type of the required parameters. The type corresponds to the extension of the parameter file.
     * @param projIdString The IJC project folder and the name of the parameter file
     * @return The parameters as a double vector.
     * @throws IOException if the parameter file can not be read
     */
    public static final double[] loadParameters(String extension, String projIdString) throws IOException {
        // The path is built in lower case, matching how saveParameters writes the file.
        extension = extension.toLowerCase();
        File file = new File(DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).getAbsolutePath()
                + File.separator + projIdString.toLowerCase() + "." + extension + BASE_PARAMETER_FILE_SUFFIX);
        // When the file is absent from the dot file folder, each of its immediate subfolders is
        // tried in turn, and the first match wins.
        if (!file.exists()) {
            File[] files = DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    file = new File(DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).getAbsolutePath() + File.separator + files[i].getName() + File.separator + projIdString.toLowerCase() + "." + extension + BASE_PARAMETER_FILE_SUFFIX);
                    if (file.exists()) {
                        break;
                    }
                }
            }
        }
        // The packaged config folder is searched only after the dot file locations fail, so
        // locally saved parameters take precedence.
        if (!file.exists()) {
            String filename = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME+BASE_PARAMETER_FOLDER_NAME+"/"+projIdString.toLowerCase()+"."+extension+BASE_PARAMETER_FILE_SUFFIX);
            if (filename != null) {
                file = new File(filename);
            }
            if (!file.exists()) {
                String parentDirName = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME+BASE_PARAMETER_FOLDER_NAME); 
                if (parentDirName != null) {
                    File parentDir = new File (parentDirName);
                    File[] files = parentDir.listFiles(new FileFilter() {
                        public boolean accept(File file) {
                            return file.isDirectory();
                        }
                    });
                    if (files != null) for (int i = 0; i < files.length; i++) {
                        filename = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME+BASE_PARAMETER_FOLDER_NAME+"/"+files[i].getName()+"/"+projIdString.toLowerCase()+"."+extension+BASE_PARAMETER_FILE_SUFFIX);
                        if (filename != null) {
                            file = new File(filename);
                        }
                        if (file.exists()) {
                            break;
                        }
                    }
                }
            }
        }
        // If no location matched, the last path tried is the one named in the exception.
        if (!file.canRead()) {
            throw new IOException("Can not open parameter file: " + file.getAbsolutePath());
        }
        List columnList = new ArrayList();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = reader.readLine();
        while (line != null) {
            // An unparsable line becomes NaN instead of aborting, so line positions stay aligned
            // with the parameter indices.
            double d = Double.NaN;
            try {
                d = Double.parseDouble(line);
            } catch (NumberFormatException nfe) {
            }
            columnList.add(Double.valueOf(d));
            line = reader.readLine();
        }
        reader.close();
        double[] parameter = new double[columnList.size()];
        for (int i = 0; i < columnList.size(); i++) {
            parameter[i] = ((Double)columnList.get(i)).doubleValue();
        }
        return parameter;
    }

    /**
     * Stores a trained method parameter values.
     *
     * @param extension The type of the parameters to be saved.
     * @param ijcProjectFolder The IJC project folder name where to save the parameter file
     * @param parameterfileName The name of the parameter file
     * @param trainer The training result.
     * @throws IOException
     */
    public static final void saveParameters(String extension, String ijcProjectFolder, String parameterfileName, Trainer<?, double[]> trainer) throws IOException {
        saveParameters(extension, ijcProjectFolder + File.separator + parameterfileName, trainer);
    }

    /**
     * Stores a trained method parameter values.
     *
     * @param extension The type of the parameters to be saved.
     * @param ijcProjectIdFileName The IJC project folder and the name of the parameter file
     * @param trainer The training result.
     * @throws IOException
     */
    public static final void saveParameters(String extension, String ijcProjectIdFileName, Trainer<?, double[]> trainer) throws IOException {
        saveParameters(extension, ijcProjectIdFileName, trainer.getResults());
    }

    /**
     * Stores a trained method parameter values.
     *
     * @param extension The type of the parameters to be saved.
     * @param ijcProjectFolder The IJC project folder name where to save the parameter file
     * @param parameterfileName The name of the parameter file
     * @param results The trained parameter vector.
     * @throws IOException
     */
    public static final void saveParameters(String extension, String ijcProjectFolder, String parameterfileName, double[] results) throws IOException {
        saveParameters(extension, ijcProjectFolder + File.separator + parameterfileName, results);
    }

    /**
     * Stores a trained method parameter values.
     *
     * @param extension The type of the parameters to be saved.
     * @param ijcProjectIdFileName The IJC project folder and the name of the parameter file
     * @param results The trained parameter vector.
     * @throws IOException
     */
    public static final void saveParameters(String extension, String ijcProjectIdFileName, double[] results) throws IOException {
        extension = extension.toLowerCase();
        File file = new File(DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).getAbsolutePath()
                + File.separator + ijcProjectIdFileName.toLowerCase() + "." + extension + BASE_PARAMETER_FILE_SUFFIX);
        // Creates any missing project folder first; an existing file is then overwritten.
        file.getParentFile().mkdirs();
        file.createNewFile();
        // A null result leaves an empty file in place.
        if (results != null) {
            PrintWriter writer = new PrintWriter(file);
            for (int i = 0; i < results.length; i++) {
                writer.println(results[i]);
            }
            writer.close();
        }
    }

}
