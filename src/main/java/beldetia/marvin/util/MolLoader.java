package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Loads a molecule or script from a file, URL, stream or String in the
 * background and notifies the specified Handler when done.
 */
public class MolLoader implements Runnable {

    /**
     * The molecule cache index described by the URL.
     */
    public static final long MOL_ID = -1;


    /**
     * The "add molecule cache" index described by the URL.
     */
    public static final long ADD_ID = -2;


    /**
     * The first template cache index described by the URL.
     */
    public static final int TTMPL_MIN = 0x00010000;


    /**
     * The last template cache index described by the URL.
     */
    public static final int TTMPL_MAX = 0x000100FF;


    /**
     * The last template of normal size with cache index described by the URL.
     */
    public static final int TTMPL_NORMAX = 0x000100FE;


    /**
     * The cache index described by the URL to specify the large template.
     */
    public static final int TTMPL_X = 0x000100FF;


    /**
     * The first template cache index described by the URL.
     */
    public static final int TMPL_MIN = 0x00010100;


    public static final int USRTMPL_MIN_INDEX = 0x80;


    public static final int USRTMPL_MAX_INDEX = 0xFF;


    /**
     * The last template cache index described by the URL.
     */
    public static final int TMPL_MAX = 0x000101FF;


    /**
     * The cache index pointing to the list of abbreviation groups.
     */
    public static final int ABBREVGROUPS = 0x00010200;
    /** number of live MolLoader instances. */
    private static int numberOfInstances = 0;
    /** Thread started by this MolLoader, if any. */
    private Thread myThread = null;
    /** This loader is reused? */
    private boolean secondRun = false;
    /** Base URL used to expand relative references. */
    private URL baseURL = null;
    /** Contents of molecule file stored in an InputStream. */
    private InputStream inputStream = null;
    /** File containing the molecule to be loaded. */
    private File molfileFile = null;
    /** URL of molecule or script. */
    private URL molfileURL = null;
    /** Contents of molecule file. */
    private String molfileContents = null;
    /** Path (local file name or URL) of the molecule file. */
    private String molfilePath = null;
    /** If specified, preferred molecule format; otherwise null. */
    private String molfileFormat = null;
    /** Result of the loading process. */
    private Molecule[] loadedMolecules = null;
    /** Result of the loading process. */
    private String loadedAbbrevGroups = null;
    /** Result of the loading process. */
    private Vector scriptCode;
    /** The monitor who should be notified when loading has finished. */
    private Handler theHandler;
    /** Displays loading errors. */
    private final ErrorDisplay errorDisplay;
    /** Used to control the hourglass dialog while loading the molecule. */
    private HourglassHandler hourglassHandler;
    /** Molecule specific identifier, used when notifying the Handler. */
    private final long myIdentifier;
    /** list of options for MRecordImporter */
    private String importOptions;
    /** this MolLoader was terminated? */
    private volatile boolean iamDead = false;
    /** debug messaging level */
    private int debugLevel = 0;


    /**
     * Creates a loader reading from the given input stream.
     *
     * @param myIdentifier molecule specific identifier.
     * @param theHandler the monitor who should be notified when loading
     *                   has finished.
     * @param script true if script and not molecule expected.
     */
    public MolLoader(InputStream inputStream,
                     String importOptions,
                     long myIdentifier,
                     Handler theHandler,
                     ErrorDisplay errorDisplay,
                     HourglassHandler hourglassHandler,
                     boolean script,
                     int debugLevel) {
        this.myIdentifier = myIdentifier;
        this.theHandler = theHandler;
        this.errorDisplay = errorDisplay;
        this.hourglassHandler = hourglassHandler;
        this.debugLevel = debugLevel;
        // The format part of the options is kept on its own; loadMol falls back to it when the
        // options, with the encoding split off, name no format.
        molfileFormat = MFileFormatUtil.splitFormatAndOptions(importOptions)[0];
        this.importOptions = importOptions;
        // A non-null scriptCode is what marks this loader as a script loader in run and loadMol.
        scriptCode = script ? (new Vector()) : null;
        this.inputStream = inputStream;

        // Decremented only in finalize, so getNumInstances also counts loaders that are finished
        // but not yet collected.
        numberOfInstances++;
    }


    /**
     * Creates a new instance.
     *
     * @param baseURL used to expand relative references.
     * @param molfilePath string which lists a MDL molfile or gives URL
     *                    where the molecule may be found.
     * @param myIdentifier molecule specific identifier.
     * @param theHandler the monitor who should be notified when loading
     *                   has finished.
     * @param script if script and not molecule expected.
     */
    public MolLoader(URL baseURL,
                     String molfilePath,
                     long myIdentifier,
                     Handler theHandler,
                     ErrorDisplay errorDisplay,
                     HourglassHandler hourglassHandler,
                     String importOptions,
                     boolean script,
                     int debugLevel) throws MalformedURLException {
        this.myIdentifier = myIdentifier;
        this.theHandler = theHandler;
        this.errorDisplay = errorDisplay;
        this.hourglassHandler = hourglassHandler;
        this.debugLevel = debugLevel;
        // The fields above must be set first. With an empty path, init notifies theHandler right
        // away, before this constructor returns.
        init(baseURL, molfilePath, importOptions, script);

        numberOfInstances++;
    }


    /**
     * Creates a new thread to read the molecule.

     * @see #run
     */
    synchronized public void startThread() {
        // Only the first call starts a thread; later calls do nothing while myThread is set.
        if (myThread == null) {
            Thread result = new Thread(this, "MRV-MolLoader("+ myIdentifier +")");
            myThread = result;
            result.start();
        }
    }


    /**
     * If the running threads corresponding to this MolLoader exists, and
     * is alive then true, otherwise false.
     *
     * @see #startThread
     */
    public boolean isAlive() {
        // Copied to a local first because die() may set the field to null from another thread
        // between the check and the call.
        Thread thread = myThread;
        return thread != null && thread.isAlive();
    }


    /**
     * Initializes the embedded variables.
     *
     * @param molfileName string which lists a MDL molfile or gives URL
     *                    where the molecule may be found.
     * @param script if script and not molecule expected.
     */
    private void init(URL baseURL,
                      String molfileName,
                      String importOptions,
                      boolean script) throws MalformedURLException {
        this.importOptions = importOptions;
        this.baseURL = baseURL;
        scriptCode = script ? (new Vector()) : null;

        // A null or empty path ends loading at once. The loader is marked dead so run does
        // nothing, and a molecule load yields one empty RgMolecule.
        if (molfileName == null || molfileName.equals("")) {
            iamDead = true;
            if (!script) {
                loadedMolecules = new Molecule[1];
                loadedMolecules[0] = new RgMolecule();
            }
            theHandler.molLoaderFinished(this);
        } else {
            // With no base URL, an existing local file is tried before the URL and contents
            // readings. Exceptions from File, such as a SecurityException, fall through to those
            // readings.
            if (baseURL == null) {
                try {
                    File tmp = new File(molfileName);
                    if (tmp.exists()) {
                        molfileFile = tmp;
                        this.molfilePath = molfileName;
                        return;
                    }
                } catch (Exception ex) {
                    // continue trying interpreting molfileName as file contents
                }
            }
            // Scripts are never fetched from a URL; a script string is taken as the script text
            // itself.
            if (!script && MFileFormatUtil.isURLOrFileName(molfileName)) {
                // Relative names are resolved against baseURL when one is given.
                molfileURL = baseURL == null ? new URL(molfileName)
                                             : new URL(baseURL, molfileName);
                this.molfilePath = molfileName;
            } else {
                if (!script) {
                    /* Backslashes become line breaks if the contents have no
                       line breaks of their own; otherwise they are dropped. */
                    boolean enter = molfileName.indexOf('\r') == -1 &&
                                    molfileName.indexOf('\n') == -1;
                    int meIdx = molfileName.indexOf("M  END");
                    // Backslashes are rewritten only when one of the three characters before "M
                    // END" is a backslash. meIdx > 2 keeps charAt(meIdx - 3) in range. Example:
                    // "abc\M  END" with no line breaks becomes "abc" + '\n' + "M  END"; if the
                    // text already has '\n', the backslash is just removed.
                    if (meIdx > 2 &&
                        (
                          (molfileName.charAt(meIdx - 1) == '\\') ||
                          (molfileName.charAt(meIdx - 2) == '\\') ||
                          (molfileName.charAt(meIdx - 3) == '\\')
                        )
                    ) {
                        final StringBuffer buff = new StringBuffer();
                        char ch;
                        for (int i = 0; i < molfileName.length(); i++) {
                            ch = molfileName.charAt(i);
                            if (ch != '\\') {
                                buff.append(ch);
                            } else {
                                if (enter) {
                                    buff.append('\n');
                                }
                            }
                        }
                        molfileName = buff.toString();
                    }
                }
                molfileContents = molfileName;
            }
        }
    }


    /**
     * A reused (second run) MolLoader instance has the same
     * Handler which is notified only.
     */
    public boolean isSecondRun() {
        return secondRun;
    }


    /**
     * Initializes and reuses this MolLoader instance.
     */
    public void initSecondRun(Handler theHandler,
                          HourglassHandler hourglassHandler) {
        // A reused loader's run only notifies the new handler with the results it already has;
        // nothing is read again.
        this.secondRun = true;
        this.theHandler = theHandler;
        this.hourglassHandler = hourglassHandler;
    }


    /**
     * True if the molecule contents were given as a string.
     */
    public boolean contentsSpecified() {
        return molfileContents != null;
    }


    /**
     * The number of MolLoader instances.
     */
    public static int getNumInstances() {
        return numberOfInstances;
    }


    /**
     * Creates a MRecordImporter.
     *
     * @throws IOException if an I/O error occured when reading the rec stream.
     */
    public static MRecordImporter createImporter(MolInputStream recStream, String options)
            throws IOException, SecurityException {
        return createImporter(recStream, options, 0, false);
    }


    public static MRecordImporter createImporter(MolInputStream recStream, String options, int debugLevel)
            throws IOException, SecurityException {
        return createImporter(recStream, options, debugLevel, false);
    }


    private static MRecordImporter createImporter(MolInputStream recStream, String options, int debugLevel,
            boolean script) throws IOException, SecurityException {
        String format = recStream.getFormat();
        try {
            // Everything from the first colon on is dropped, so only the bare format name is
            // compared.
            int delpos = format.indexOf((int) ':');
            if (delpos >= 0) {
                format = format.substring(0, delpos);
            }

            // For template loads (script is true) in these formats, "Xsg" is put in front of any
            // given options.
            if (script && (format.equals("csmol") ||
                                format.equals("sdf") ||
                                format.equals("cssdf") ||
                                format.equals("rgf") ||
                                format.equals("csrgf") ||
                                format.equals("rxn") ||
                                format.equals("csrxn") ||
                                format.equals("rdf") ||
                                format.equals("csrdf")
                           )) {
                options = options == null ? "Xsg"
                                          : "Xsg,".concat(options);
            }
            return new MRecordImporter(recStream, options);
        } catch (SecurityException ex) {
            // SecurityException is passed on without logging. IncompatibleClassChangeError and
            // IOException are logged and rethrown unchanged. Anything else becomes an IOException
            // that names the format.
            throw ex;
        } catch (IncompatibleClassChangeError ex) {
            logError(debugLevel, ex);
            throw ex;
        } catch (IOException ex) {
            logError(debugLevel, ex);
            throw ex;
        } catch (Throwable ex) {
            logError(debugLevel, ex);
            throw new IOException("Cannot import file in format "+ format, ex);
        }
    }


    private static void logError(int debugLevel, Throwable ex) {
        // Prints only when debugLevel is above 1.
        if (debugLevel > 1) {
            System.err.println("Could not create importer module: " + ex);
            ex.printStackTrace();
        }
    }


    /**
     * Runs the thread's job.
     */
    public void run() {
        // Before we start up, we make sure that ourselves, the handler, and
        // the hourglass handler are all garbage collectable. The variables
        // themselves are still visible.
        Handler theHandler = this.theHandler;
        this.theHandler = null;
        // for GC assistance
        hourglassHandler = null;

        // We let the instance to be one-time only.
        // Later further activations would be possible via re-init only.
        if (secondRun) {
            // Reports the stored results without reading again. The local handler is used because
            // the field was just cleared.
            theHandler.molLoaderFinished(this);
            return;
        } else if (iamDead) {
            // A loader stopped by die(), or one whose empty path init already reported, returns
            // without notifying.
            return;
        }
        // Only molecule loads from a path consult the cache. The abbreviation-group id skips the
        // cache and clears the previous result.
        if (scriptCode == null && molfilePath != null) {
            if (getId() == ABBREVGROUPS) {
                loadedAbbrevGroups = null;
            } else {
                // A cache hit finishes the load without opening any stream.
                loadedMolecules = theHandler.getFromMolCache(molfilePath);
                if (loadedMolecules != null) {
                    theHandler.molLoaderFinished(this);
                    return;
                }
            }
        }

        try {
            // A stream given to the constructor takes precedence over file, URL and contents.
            if (inputStream == null) {
                if (molfileFile != null) {
                    inputStream = new FileInputStream(molfileFile);
                } else if (molfileURL != null) {
                    try {
                        inputStream = molfileURL.openConnection().getInputStream();
                    } catch (SecurityException ex) {
                        // The stream stays null after this, so nothing is read, but the handler is
                        // still notified below.
                        errorDisplay.firewallError(ex, null);
                    }
                } else if (molfileContents != null) {
                    inputStream = new StringBufferInputStream(molfileContents);
                } else {
                    // Reported through the catch below like any other load failure.
                    throw new IOException("argument is not recognized as a URL or"+
                                          " a string of molfile contents");
                }
            }
            // die() may have been called while the stream was being opened.
            if (iamDead) {
                return;
            }
            if (inputStream != null) {
                // Starting to read.
                if (scriptCode == null) {
                    // The abbreviation-group id reads plain text, other ids parse molecules, and a
                    // non-null scriptCode runs a script.
                    if (getId() == ABBREVGROUPS)
                        loadAbbrevGroups();
                    else
                        loadMol();
                } else {
                    loadScript();
                }
            }
        } catch (Throwable ex) {
            if (debugLevel > 1) {
                System.err.println("Could not run molecule loader: " + ex);
                ex.printStackTrace();
            }
            // Failures after die() are not reported. IncompatibleClassChangeError is passed to
            // errorDisplay as it is; other errors get a message built below.
            if (iamDead) {
                return;
            }
            if (ex instanceof IncompatibleClassChangeError) {
                errorDisplay.error(ex);
            } else {
                StringBuffer errorMsg = new StringBuffer();
                errorMsg.append(scriptCode == null ? "Molfile" : "Script");

                if (ex instanceof java.io.FileNotFoundException){
                    errorMsg.append(" not found.\n");
                } else {
                    errorMsg.append(" cannot be loaded because an error occured:\n");
                    errorMsg.append(ex.toString());
                    errorMsg.append('\n');
                }

                errorMsg.append("\n#");
                // location and identification info
                errorMsg.append(Long.toHexString(myIdentifier));
                if (molfileURL != null) {
                    errorMsg.append(" = ");
                    errorMsg.append(molfileURL.toString());
                }
                errorDisplay.error(errorMsg.toString(), ex);
            }
        } finally {
            // The stream is always closed and the field cleared, including a stream given to the
            // constructor. Errors on close are ignored.
            if (inputStream != null) {
                InputStream is = inputStream;
                inputStream = null;
                try {
                    is.close();
                } catch (Exception ex) {}
            }
        }

        if (iamDead) {
            return;
        }
        // The handler is also notified after a failure, so it must allow getMols or getScript to
        // return null.
        theHandler.molLoaderFinished(this);
    }


    /**
     * Reads a multimolecule: the first molecule is read into loadedSet and
     * every further one is fused into it as a separate atom set.
     *
     * @return loadedSet, or null if the first molecule could not be read into it.
     */
    public static Molecule readMultiSet(MRecordImporter importer,
                                        Molecule loadedSet)
                                throws MRecordParseException,
                                       MolFormatException,
                                       IOException {
        // Parts after the first get atom set sequence 1, 2, 3, … in read order.
        int setCount = 1;
        Molecule newPart = (Molecule)loadedSet.newInstance();
        // readMol must return the same instance it was given. Anything else, including null on
        // empty input, counts as failure.
        if (importer.readMol(loadedSet) == loadedSet) {
            Molecule newMol;
            while (importer.readMol(newPart) != null) {
                newMol = newPart;
                // For a MultiSet call setAtomSetSeqs of each part
                // and set the appropriate endPosition.
                newMol.setAtomSetSeqs(setCount++);
                loadedSet.fuse(newMol);
                // The set's end position is that of the last part fused.
                loadedSet.setEndPosition(newMol.getEndPosition());
                // A fresh instance is needed for each part because newMol now belongs to
                // loadedSet.
                newPart = (Molecule)loadedSet.newInstance();
            }
            return loadedSet;
        } else {
            return null;
        }
    }


    /**
     * Stops this loader and sets its references to null for GC assistance.
     */
    public void die() {
        // Does not interrupt the thread. run checks this flag at each stage and then stops without
        // reporting or notifying. Results are kept; clear() drops them too.
        iamDead = true;
        baseURL = null;
        molfileFile = null;
        molfileURL = null;
        molfileContents = null;
        molfilePath = null;
        importOptions = null;
        theHandler = null;
        hourglassHandler = null;
        myThread = null;
    }


    /**
     * Clear for GC assistance.
     */
    public void clear() {
        die();

        loadedMolecules = null;
        loadedAbbrevGroups = null;
        scriptCode = null;
    }


    /**
     * Molecule specific identifier, used when notifying the Handler.
     */
    public long getId() {
        return myIdentifier;
    }


    /**
     * Valid, if this MolLoader is <i>not</i> loading as a scripter.
     *
     * @see #getScript
     */
    public Molecule[] getMols() {
        return loadedMolecules;
    }

    
    /**
     * Valid, if this MolLoader is loading the abbreviation groups.
     */
    public String getAbbrevGroups() {
        return loadedAbbrevGroups;
    }

    /**
     * Valid, if this MolLoader <i>is</i> loading as a scripter.
     * @see #getMols
     */
    public Vector getScript() {
        return scriptCode;
    }

    
    /**
     * @return the specified <code>File</code> instance or null.
     * @see #getPath
     */
    public File getFile() {
        return molfileFile;
    }
    
    
    /**
     * @return <code>File</code> path (local file name or URL).
     */
    public String getPath() {
        return molfilePath;
    }


    /**
     * <code>true</code> if this MolLoader's molecule list holds more than
     * one molecule read from the XYZ format.
     */
    public boolean isAnimated() {
        final Molecule[] mols = loadedMolecules;
        // Only results with more than one molecule qualify, and only the first molecule's input
        // format is checked.
        if (mols != null && mols.length > 1) {
            if (mols[0] != null) {
                final String format = mols[0].getInputFormat();
                if (format != null) {
                    return format.equals("xyz");
                }

            }
        }
        return false;
    }


    /**
     * Reads all documents from the input stream into loadedMolecules,
     * either as separate molecules or fused into one.
     */
    private void loadMol() throws Exception {
        // Index [0] holds the encoding and [1] the rest. That rest is then split into the format
        // [0] and the options [1].
        String[]  encodingVec = MFileFormatUtil.getEncodingFromOptions(importOptions);

        String[] formatAndOptionsVec = MFileFormatUtil.splitFormatAndOptions(encodingVec[1]);
        int preOpFlags = MFileFormatUtil.preprocessFormatAndOptions(formatAndOptionsVec);
        // The format comes from the options, then from the constructor's format, then from the
        // path. If all of these are missing, MolInputStream gets a null format.
        if (formatAndOptionsVec[0] == null) {
            if (molfileFormat != null) {
                formatAndOptionsVec[0] = molfileFormat;
            } else if (molfilePath != null) {
                formatAndOptionsVec[0] = MFileFormatUtil
                                .getUnguessableFormat(molfilePath);
            }
        }

        MolInputStream recStream = new MolInputStream(inputStream,
                                             formatAndOptionsVec[0], encodingVec[0], molfilePath);

        // Ids from TMPL_MIN to TMPL_MAX (0x10100 to 0x101FF) load templates, and createImporter
        // gets script set to true for them.
        boolean script = getId() >= TMPL_MIN && getId() <= TMPL_MAX;
        MRecordImporter theImporter =
                createImporter(recStream,
                               formatAndOptionsVec[1], debugLevel, script);
        // When bit 1 of the preprocessing flags is set, all documents are fused into one
        // RgMolecule instead of being kept as a list.
        Vector loadedMolSetsVec = (preOpFlags & 1) != 0 ?
                                        null : new Vector();
        RgMolecule MolSetList = new RgMolecule();
        int setCount = 0;

        Molecule loadedMol = null;
        MDocument theDoc;

        if (iamDead) {
            return;
        }

        while ((theDoc = theImporter.readDoc()) != null) {
            loadedMol = (Molecule)theDoc.getMainMoleculeGraph();
            if (loadedMolSetsVec != null) {
                loadedMolSetsVec.addElement(loadedMol);
                MolSetList = new RgMolecule();
                theDoc = new MDocument(MolSetList);
            } else {
                // in a set add many molecules
                loadedMol.setAtomSetSeqs(setCount);
                MolSetList.fuse(loadedMol);
                MolSetList.setEndPosition(loadedMol.getEndPosition());
            }
            // Yields between documents so other threads get to run, then checks whether die() was
            // called.
            Thread.yield();
            if (iamDead) {
                return;
            }
            setCount++;
        }

        if (loadedMolSetsVec != null) {
            // With no documents, list mode gives an empty array, while fused mode gives one empty
            // RgMolecule.
            loadedMolecules = new Molecule[loadedMolSetsVec.size()];
            loadedMolSetsVec.copyInto((Object[])loadedMolecules);
        } else {
            theDoc = new MDocument(MolSetList);
            loadedMolecules = new Molecule[1];
            loadedMolecules[0] = MolSetList;
        }
    }


    private void loadAbbrevGroups() throws Exception {
        StringBuffer abbrevSb = new StringBuffer();
        // Uses the platform default charset. Every line in the result ends with '\n', including
        // the last; empty input gives "".
        InputStreamReader inStR = new InputStreamReader(inputStream);
        LineNumberReader abbrevLNR = new LineNumberReader(inStR);
        String abbrevLine;
        do {
            if ((abbrevLine = abbrevLNR.readLine()) != null) {
                abbrevSb.append(abbrevLine);
                abbrevSb.append('\n');
            }
        } while (abbrevLine != null);
        loadedAbbrevGroups = abbrevSb.toString();
    }


    /**
     * Starts is as a script.
     */
    private void loadScript() throws Exception {
        MarvinModule sc;
        try {
            // The scripter is loaded by name at run time. A SecurityException is reported as a
            // firewall error, unless the loader is already dead.
            sc = (MarvinModule) MarvinModule.load("view.RasMolScripter", hourglassHandler);
        } catch (SecurityException ex) {
            if (iamDead) {
                return;
            }
            errorDisplay.firewallError(ex, null);
            return;
        }
        sc.modfunc(baseURL);
        sc.modfunc(scriptCode);
        // This call returns a failure as an Exception object instead of throwing it; it is thrown
        // here so run reports it.
        Object result = sc.modfunc(inputStream);
        if (result == null || !(result instanceof Exception)) {
            return;
        }
        throw (Exception)result;
    }


    protected void finalize() throws Throwable {
        super.finalize();
        // Pairs with the increments in both constructors.
        numberOfInstances--;
    }


    // INNER CLASS(ES)


    /**
     * Interface, that is to be implemented by the 'owner' of MolLoader.
     */
    public static interface Handler {
        /**
         * Notifies this Handler that loading of a molecule is done.
         */
        boolean molLoaderFinished(MolLoader r);


        /**
         * Method for retrieving cached molecules for the given path.
         */
        Molecule[] getFromMolCache(String cacheIndex);
    }

}
