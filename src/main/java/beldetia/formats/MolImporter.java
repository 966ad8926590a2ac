package beldetia.formats;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.SeekableInputStream;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Document importer class for reading molecule documents of different
 * formats. MDocuments in beldetia.struc package are used for representing the
 * molecule and additional data.
 * <P>
 * The <I>molecule source</I> can be specified by a <I>file name</I> with the
 * option of appending an {@link MFileFormatUtil importer options string}
 * separated by a '<TT>#</TT>' character.
 * <P>
 * If a URL is specified (beginning with <TT>http:/</TT>,<TT>ftp:/</TT> or
 * <TT>https:/</TT>), it is opened through a URL connection.
 * <P>
 * The class can also read molecules from {@link beldetia.formats.MolInputStream input streams}, or any (binary) input stream.
 * In the latter case the format of the input data and the character encoding of the text
 * elements may have to be given by the user.
 */
public class MolImporter extends MDocSource {

    /**
     * Recognize molmovies.
     * See {@link #isMolMovie}.
     */
    @Deprecated
    public static final int F_MOLMOVIE = 0x1;

    /**
     * Internal instance variable for {@link #MolImporter(String)}
     * constructor.
     */
    private String importOptions = null;

    /**
     * Not null after init until close.
     */
    private MRecordImporter recordImporter = null;

    /**
     * After initMolImport: recordImporter.getFilePointer(), recordImporter.getLineCount().
     */
    private boolean molImportModuleInitialized = false;

    /**
     * File pointer at the first record, after any header, captured on first use.
     */
    private long molInputStreamOffset0;

    /**
     * Line count at the same point as molInputStreamOffset0.
     */
    private int molInputStreamLineCount0;

    private boolean seekSupportInitialized = false;

    private ObjectInputStream objectInputStream = null;

    private File moleculeFile = null;

    private String inputFormat = null;

    private String fileName = null;

    private String encoding = null;

    private int optionFlags = 0;

    /**
     * Bit flags from preprocessFormatAndOptions, tested by isMultiSet and isMolMovie.
     */
    private int importMetaOptions = 0;

    private boolean queryMode = false;

    private boolean grabbingEnabled = false;

    /**
     * Highest record index reached so far, counting skipped records too.
     */
    private int recordCountMax;

    /**
     * Highest record index reached by reads that produced a molecule or document.
     */
    private int recordCountReadMax;

    /**
     * Index of the record the next read returns, zero based.
     */
    private int nextRecordIndex;

    /**
     * File pointer after the furthest record reached, used by estimateNumRecords.
     */
    private long filePositionMax;

    private boolean endReached;

    /**
     * Start offset of each record reached, or null when the input cannot be rewound.
     */
    private long[] positions = null;

    private int[] lineCounts = null;

    /**
     * Default constructor.
     * The input source can be specified later by setFileName().
     */
    @Deprecated
   public MolImporter() { }

    /**
     * Constructor for importing from an input stream.
     *
     * @param stream input stream.
     */
    public MolImporter(InputStream stream)
            throws IOException, MolFormatException {
        init(stream, null, null, null);
    }

    /**
     * Constructor with source input format.
     *
     * @param stream input stream.
     * @param format importer format string.
     */
    public MolImporter(InputStream stream, String format)
            throws IOException, MolFormatException {
        init(stream, format, null, null);
    }

    /**
     * Constructor with source input format and encoding.
     * <p>
     * The format string can contain the format, the encoding information
     * and additional import options. An encoding given in the encoding
     * parameter takes precedence over the one in the format string.
     *
     * @param stream input stream.
     * @param format importer format string. Can also contain the encoding specifier
     *                  and other import options as well.
     * @param encoding charset specifier.
     */
    public MolImporter(InputStream stream, String format, String encoding)
            throws IOException, MolFormatException {
        init(stream, format, null, encoding);
    }

    /**
     * Constructor with source file and options.
     * The file is opened as a {@link SeekableInputStream}.
     *
     * @param file target file.
     * @param options importer options string.
     */
    public MolImporter(File file, String options)
            throws IOException, MolFormatException {
        // The file name serves as a format hint when the options give no format.
        init(new SeekableInputStream(file), options, file.getName(), null);
    }

    /**
     * Constructor with source given by name.
     *
     * @param fileName name of the target file or URL, which may be completed with optional import parameters.
     */
    public MolImporter(String fileName)
            throws IOException, MolFormatException {
        this(fileName, null, null);
    }

    /**
     * Constructor with source given by name and an optional progress monitor.
     * The source input can be specified as documented at the beginning of
     * this document.
     *
     * @param fileName        name of the target file, which may be completed with optional import parameters.
     * @param monitor         the parent component of the progressbar
     * @param progressFormat  a message template string for the reading progress bar dialog e.g. <TT>Loading %p</TT>.
     */
    public MolImporter(String fileName, Object monitor, String progressFormat)
            throws IOException, MolFormatException {
        // Cleared so that init uses no options other than those appended to the name.
        importOptions = null;
        init(fileName, monitor, progressFormat, null);
    }

    /**
     * @return the name of the file (with the URL if the source is URL).
     * @see #getFile
     */
    public String getFileName() {
        return fileName;
    }

    @Deprecated
    public void setFileName(String fileName)
            throws IOException, MolFormatException {
        // The previous source is closed before a new one is opened so its stream is released.
        if (recordImporter != null || objectInputStream != null) {
            close();
            recordImporter = null;
            objectInputStream = null;
        }
        init(fileName, null, null, null);
        // The delayed initialisation flags are reset so offsets and the positions table are
        // rebuilt for the new source.
        molImportModuleInitialized = false;
        seekSupportInitialized = false;
    }

    /**
     *
     * @return File object or null if file is not in local filesystem.
     */
    public File getFile() {
        return moleculeFile;
    }

    /**
     * @return the importer options (or <TT>null</TT>).
     */
    public String getOptions() {
        return importOptions;
    }

    /**
     * Sets the importer options.
     * @param importOptions importer options.
     */
    @Deprecated
    public void setOptions(String importOptions) {
        this.importOptions = importOptions;
    }

    /**
     * @return true if importer-grabbing was enabled by
     *		{@link #setGrabbingEnabled}.
     */
    public boolean isGrabbingEnabled() {
        return grabbingEnabled;
    }

    /**
     * Enable or disable importer-grabbing.
     *
     * @param grabbingEnabled pass true or pass false.
     */
    public void setGrabbingEnabled(boolean grabbingEnabled) {
	this.grabbingEnabled = grabbingEnabled;
    }

    /**
     * @return the source string of the most recently read molecule.
     * @see #setGrabbingEnabled
     */
    public String getGrabbedMoleculeString() {
        // Valid only with a record importer, after a molecule has been read.
        return recordImporter.getMoleculeString();
    }

    /**
     * @return the current option flags
     */
    @Deprecated
    public int getOptionFlags() {
	return optionFlags;
    }

    /**
     * Sets the option flags.
     */
    @Deprecated
    public void setOptionFlags(int opts) {
	optionFlags = opts;
    }

    /**
     * Import document as Set<Molecule>.
     * @return true if multiple molecules in document are a member set of a group molecule.
     */
    public boolean isMultiSet() {
        // Bit value 1 of importMetaOptions selects multi-set reading in readDoc, readMol and
        // read(Molecule).
        return (importMetaOptions & 1) != 0;
    }

    /**
     * Import document as Molecule Movie.
     * @return true if multiple molecules in document are a molecule movie.
     */
    public boolean isMolMovie() {
        // Bit values 2 and 4 of importMetaOptions force movie mode on or off. When neither is set,
        // xyz input is read as a movie by default.
        int mode = importMetaOptions & 6;
        return mode == 2 || 
                (mode != 4 && inputFormat.equals("xyz"));
    }

    // creates the progress monitor stream by reflection
    private InputStream createProgressMonitorInputStream
            (String fileName , Object monitor, String progressFormat, InputStream stream) {
        // Only the first "%p" in the template is replaced with the file name.
        int ix = progressFormat.indexOf("%p");
        if (ix >=0)
            progressFormat =
                    (progressFormat.substring(0,ix) +
                            fileName + progressFormat.substring(ix+2));
        // A SeekableInputStream is returned unwrapped so the record importer can still seek and
        // the input stays rewindable.
        if (stream instanceof SeekableInputStream) {
            return stream;
        } else {
            // The Swing monitor is created by reflection so there is no compile-time dependency on
            // Swing or AWT. Any failure, such as missing classes or a monitor that is not a
            // Component, falls back to the plain stream.
            try {
                Class proMonSt =
                        Class.forName("javax.swing.ProgressMonitorInputStream");
                Class javaAWTComponentClass = Class.forName("java.awt.Component");
                Constructor constructor = proMonSt.getConstructor(
                        new Class[] {
                            javaAWTComponentClass,
                            Object.class,
                            InputStream.class
                        });
                return (InputStream) constructor.newInstance(
                        new Object[] {
                            monitor, progressFormat, stream
                        });
            } catch (Exception ex) {
                return stream;
            }
        }
    }

    private void init(String fileNameOptions, Object monitor, String progressFormat, String encoding)
            throws IOException, MolFormatException {
        InputStream stream;

        // Element 0 is the file name or URL and element 1 is the option part, or null when no '#'
        // options were appended.
        String [] options = MFileFormatUtil.splitFileAndOptions(fileNameOptions);
        if (   options[0].startsWith("http:/")
            || options[0].startsWith("ftp:/")
            || options[0].startsWith("https:/")) {
            URLConnection urlConnection = new URL(options[0]).openConnection();
            InputStream is = urlConnection.getInputStream();
            // The content length lets progress be measured. URLConnection reports -1 when the
            // length is unknown.
            stream = new MonitorableInputStream(is ,urlConnection.getContentLength());
        } else {
            File immoleculeFile = new File(options[0]);
            stream = new SeekableInputStream(immoleculeFile);
            this.moleculeFile = immoleculeFile;
        }
        this.fileName = options[0];
        
        if (progressFormat != null) {
            stream = createProgressMonitorInputStream(options[0], monitor, progressFormat, stream);
        }
        
        // Options from the name take precedence. Otherwise options set earlier through setOptions
        // are used.
        if (options[1] == null) {
            options[1] = getOptions();
        }
        init(stream, options[1], fileNameOptions, encoding);
    }

    /**
     * @param fileName name of the source, used for format detection if the
     *		format is not given in the options.
     * @param encoding the encoding of the textual segments of the
     *		stream; if null, the one in the options string is used.
     */
    private void init(InputStream stream, String options, String fileName, String encoding)
	    throws IOException, MolFormatException {
        // All counters are reset here so that re-initialising through setFileName starts again at
        // record 0.
        molInputStreamOffset0 = 0L;
        molInputStreamLineCount0 = 0;
        recordCountMax = 0;
        recordCountReadMax = 0;
        nextRecordIndex = 0;
        filePositionMax = 0L;
        endReached = false;
	// The explicit encoding is stored before the options are parsed, so parseEncodingOption keeps
	// it and only fills in the encoding from the options string when none was given.
	this.encoding = encoding;
	options = parseEncodingOption(options);
	importOptions = options;
	String[] importFormat = MFileFormatUtil.splitFormatAndOptions(options);
        importMetaOptions = MFileFormatUtil.preprocessFormatAndOptions(importFormat);
        String format = importFormat[0];
	// With no format in the options, the file name is used for a format hint. It may still be
	// null, which leaves detection to MolInputStream.
	if (format == null) {
            format = MFileFormatUtil.getUnguessableFormat(fileName);
        }
	MolInputStream ms;
        if (stream instanceof MolInputStream) {
            ms = (MolInputStream)stream;
        } else {
            ms = new MolInputStream(stream, format, this.encoding, fileName);
        }
        this.fileName = fileName;

        String format2 = ms.getFormat();
        // Serialized objects bypass the record importer entirely. recordImporter stays null, and
        // every reader checks objectInputStream first.
        if (format2.equals("beldetia.struc.Molecule")) {
            // stream of serialized Molecule objects
            objectInputStream = new ObjectInputStream(ms);
            recordImporter = null;
        } else {
            // Anything after a ':' in the detected format is dropped before looking up format
            // handlers.
            int ix = format2.indexOf(':');
            if (ix >= 0) {
                format2 = format2.substring(0,ix);
            }
            // Charset and format errors are passed on unchanged. Any other failure to create the
            // importer is reported as a MolFormatException that names the format.
            try {
                recordImporter = new MRecordImporter(ms, importFormat[1]);
            } catch (IllegalCharsetNameException e) {
                throw e;
            } catch (UnsupportedCharsetException e) {
                throw e;
            } catch (MolFormatException e) {
                throw e;
            } catch (Exception e) {
                throw new MolFormatException("Internal error: cannot create new instance for the "+
                                             format2+" importer module", e);
            }
            // The first handler that names an associated query format is itself a non-query
            // format, and one that names a non-query format is a query format. If no handler names
            // either, queryMode keeps its previous value.
            MFileFormat[] formatHandlers = MFileFormatUtil.findFormats(format2, 0, 0);
            for (int i=0; i<formatHandlers.length; i++) {
                MFileFormat formatHandler = formatHandlers[i];
                if (formatHandler.getAssociatedQueryFormat() != null) {
                    queryMode = false;
                    break;
                }
                if (formatHandler.getAssociatedNonQueryFormat() != null) {
                    queryMode = true;
                    break;
                }
            }
            recordImporter.setQueryMode(queryMode);
            inputFormat = recordImporter.getFormat();
        }
    }

    private String parseEncodingOption(String options) {
        if (options == null) {
            return null;
        }
	String[] parsedOptions = MFileFormatUtil.getEncodingFromOptions(options);
	if (encoding == null) {
            encoding = parsedOptions[0];
        }
	options = parsedOptions[1];
	return options;
    }

    /**
     * Perform delayed internal initialization.
     */
    private void initMolImportIfNeeded() {
        // Captures where the first record starts, after any header, before anything is read. Seek
        // support and slot 0 of positions rely on these values.
        if (!molImportModuleInitialized) {
	    molImportModuleInitialized = true;
            molInputStreamOffset0 = recordImporter.getFilePointer();
            molInputStreamLineCount0 = recordImporter.getLineCount();
        }
    }

    /**
     * Initializes the <TT>positions</TT> and <TT>lineCounts</TT> arrays if the
     * record importer is seekable; otherwise leaves them null.
     */
    private void initSeekSupportIfNeeded() {
        if (seekSupportInitialized)
            return;
        // Seek support reads the start offset, so the delayed initialisation must run first.
        if (recordImporter != null) {
            initMolImportIfNeeded();
        }
        // The object stream and non-seekable sources get null arrays, which makes isRewindable
        // return false.
        if ((recordImporter == null) || !recordImporter.isSeekable()) {
            positions = null;
            lineCounts = null;
        } else {
            positions = new long[1];
            positions[0] = molInputStreamOffset0;
            lineCounts = new int[1];
            lineCounts[0] = molInputStreamLineCount0;
        }
        seekSupportInitialized = true;
    }

    /**
     * Sets number of threads.
     * @param threadCount the number of threads
     * @throws IllegalStateException when called on an importer with object input stream
     */
    public void setThreadCount(int threadCount) throws IllegalStateException {
        if (recordImporter == null) {
            throw new IllegalStateException("Concurrent processing is not available for import with object input stream.");
        }
        // The count is passed on to the record importer unchanged.
        recordImporter.setThreadCount(threadCount);
    }

    /**
     * Return the query mode.
     * @return by default false
     */
    public boolean getQueryMode() {
        return queryMode;
    }

    /**
     * Set Query mode.
     * @param mode flag for the Query mode
     */
    public void setQueryMode(boolean mode) {
        queryMode = mode;
        if (recordImporter != null) {
            recordImporter.setQueryMode(mode);
            inputFormat = recordImporter.getFormat();
        }
    }

    /**
     * Reads the current molecule.
     * @return the current molecule or <TT>null</TT> in case of end of stream.
     * @see #readDoc
     * @see #readMol
     */
    public Molecule read()
            throws IOException {
        Molecule result = null;
        if (objectInputStream != null) {
            if ((result = readMolFromObjectInputStream()) != null) {
                incNextRecordIndex(true/*visitRecord*/);
            }
        } else {
            result = this.read(this);
        }
        return result;
    }

    /**
     * Reads the next molecule for the iterator of {@link #getMoleculeIterator()}.
     * @return the molecule, or null at the end of the input
     */
    @Override
    protected Molecule nextMolecule() throws IOException {
        return read();
    }

    public Molecule createMol() throws IOException {
        initMolImportIfNeeded();
        return recordImporter.createMolIfNeeded();
    }

    private static Molecule read(MolImporter mi)
            throws IOException {
        Molecule molecule = null;
        if ((molecule = mi.readMol(mi.createMol())) != null) {
            // The start and end positions are copied to the simplified molecule so callers can
            // still locate its source record.
            Molecule sMol = molecule.getSimplifiedMolecule();
            sMol.setStartPosition(molecule.getStartPosition());
            sMol.setEndPosition(molecule.getEndPosition());
            return sMol;
        }
        return null;
    }

    @Override
    public MDocument nextDoc() throws IOException{
        return this.readDoc(null,null);
    }

    /**
     * Reads the current record as a molecule document.
     *
     * @param doc the MDocument to read to, or null
     * @param molecule used to create the document if <TT>doc</TT> is null, or null
     * @return the current molecule document or <TT>null</TT> in case of end of stream.
     */
    public MDocument readDoc(MDocument doc, Molecule molecule)
            throws MolFormatException, IOException {
        if (objectInputStream != null) {
            try {
                Object obj = objectInputStream.readObject();
                if (obj != null) {
                    incNextRecordIndex(true/*visitRecord*/);
                    if (obj instanceof MDocument) {
                        return (MDocument) obj;
                    } else if (obj instanceof MoleculeGraph) {
                        return new MDocument((MoleculeGraph) obj);
                    }
                }
                // A null or non-molecule object ends the import and is reported as an error. An
                // EOFException marks a normal end and returns null.
                endReached = true;
                throw new IOException("Serialized object "+obj+" is not a molecule");
            } catch (EOFException eof) {
                endReached = true;
                return null;
            } catch (ClassNotFoundException ex) {
                endReached = true;
                throw new IOException("Serialized object is of unknown class");
            }
        }

        initMolImportIfNeeded();
        if (doc == null && molecule != null) {
            doc = new MDocument(molecule);
        }

        if (isMultiSet()) {
            MoleculeGraph result = null;
            // When a document is given, the multi-set is read into its main molecule, and the
            // document itself is returned unchanged.
            Molecule tmpMol = doc != null ? (Molecule) doc.getMainMoleculeGraph() : null;
            try {
                result = recordImporter.readMultiSet(tmpMol);
            } catch (MRecordParseException ex) {
                throw new MolFormatException(ex);
            }
            if (result != null) {
                if (doc == null) {
                    doc = new MDocument(result);
                }
            } else {
                doc = null;
            }
        } else if (isMolMovie()) {
            doc = recordImporter.readMolMovie(doc);
        } else {
            try {
                doc = recordImporter.readDoc();
            } catch (MRecordParseException ex) {
                throw new MolFormatException(ex);
            }
        }
        // A null result at any branch marks the end of input. A record is counted only on success.
        if (doc != null) {
            incNextRecordIndex(true/*visitRecord*/);
        } else {
            endReached = true;
        }
        return doc;
    }

    /**
     * Reads the current record as a molecule.
     * Once the molecule is read, it cannot be accessed again.
     */
    public Molecule readMol(Molecule molecule)
            throws MolFormatException, IOException {
        if (objectInputStream != null) {
            if ((molecule = readMolFromObjectInputStream()) != null) {
                incNextRecordIndex(true/*visitRecord*/);
            }
            return molecule;
        }

        initMolImportIfNeeded();
        try {
            if (isMultiSet()) {
                molecule = recordImporter.readMultiSet(molecule);
            } else {
                molecule = recordImporter.readMol(molecule);
            }
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
        if (molecule != null) {
            incNextRecordIndex(true/*visitRecord*/);
        } else {
            endReached = true;
        }
        return molecule;
    }

    /**
     * Fill up the molecule reference with the current record as a molecule.
     * @param molecule the reference to the Molecule to load
     * @return true if a molecule was read, false in case of end of stream.
     */
    public boolean read(Molecule molecule)
            throws IOException {
        if (objectInputStream != null) {
            Molecule readMolecule = readMolFromObjectInputStream();
            if (readMolecule != null) {
                incNextRecordIndex(true/*visitRecord*/);
                // The deserialized molecule is copied into the caller's object, because the
                // reference itself cannot be replaced.
                readMolecule.clonecopy(molecule);
                return true;
            }
            return false;
        }

        initMolImportIfNeeded();
        try {
            if (isMultiSet()) {
                molecule = recordImporter.readMultiSet(molecule);
            } else {
                // A null result from readMol means end of input. The molecule passed in is filled
                // in place.
                if (recordImporter.readMol(molecule) == null) {
                    endReached = true;
                    return false;
                }
            }
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
        if (molecule != null) {
            incNextRecordIndex(true/*visitRecord*/);
            return true;
        } else {
            endReached = true;
            return false;
        }
    }

    private Molecule readMolFromObjectInputStream()
            throws IOException {
        try {
            Object obj = objectInputStream.readObject();
            if (obj != null) {
                if (obj instanceof MDocument) {
                    return (Molecule) ((MDocument) obj).getMainMoleculeGraph();
                } else if (obj instanceof Molecule) {
                    return (Molecule) obj;
                }
            }
            throw new IOException("Serialized object "+obj+" is not a molecule");
        } catch (EOFException eof) {
            return null;
        } catch (ClassNotFoundException ex) {
            throw new IOException("Serialized object is of unknown class");
        }
    }

    @Override
    public boolean skipRecord()
            throws MolFormatException, IOException {
        if (objectInputStream != null) {
            try {
                // An EOFException from readObject is not caught here and reaches the caller.
                objectInputStream.readObject();
                incNextRecordIndex(false/*visitRecord*/);
                return true;
            } catch (ClassNotFoundException ex) {
                endReached = true;
                throw new IOException("Cannot skip serialized molecule", ex);
            }
        }

        initMolImportIfNeeded();
        MRecord record = null;
        try {
            record = recordImporter.skipRecord();
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
        if (record != null) {
            incNextRecordIndex(false/*visitRecord*/);
            return true;
        } else {
            endReached = true;
            return false;
        }
    }

    @Deprecated
    public boolean skipToNext() {
        try {
            return skipRecord();
        } catch (MolFormatException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Reads the current record as text.
     * Serialized Molecule and MDocument objects are exported as MRV,
     * other serialized objects by their string form.
     * In case of other formats, the raw record string will be returned.
     */
    public String readRecordAsText()
            throws MRecordParseException, MolExportException, IOException {
        if (objectInputStream != null) {
            try {
                String recordString = null;
                Object object = objectInputStream.readObject();
                // Text reads advance the index but are not counted as visited records.
                incNextRecordIndex(false/*visitRecord*/);
                if (object instanceof Molecule) {
                    recordString = ((Molecule)object).exportToFormat("mrv");
                } else if (object instanceof MDocument) {
                    recordString = ((MDocument)object).exportToFormat("mrv");
                } else {
                    recordString = object.toString();
                }
                return recordString;
            } catch (ClassNotFoundException ex) {
                // An object of unknown class yields null instead of an exception.
                return null;
            }
        }

        initMolImportIfNeeded();
        return recordImporter.readRecordAsText();
    }

    /**
     * @return true if this importer can seek back to already visited records.
     */
    @Override
    public boolean isRewindable() {
	initSeekSupportIfNeeded();
	return positions != null;
    }

    /**
     * Repositions this importer to the specified record.
     * Seeking forward reads through the records; seeking backward requires
     * a rewindable importer.
     * @param  requestedIndex record number (zero based)
     * @param  monitor progress monitor (or null)
     * @throws  EOFException  if the requested record is beyond the end of file.
     * @throws  IOException  if an I/O error occurs or the object input stream
     *              cannot seek back.
     */
    @Override
    public void seekRecord(int requestedIndex, MProgressMonitor monitor)
            throws EOFException, IOException {
        // Seeking to the current record does nothing.
        if (requestedIndex == nextRecordIndex)
            return;
        if (requestedIndex > nextRecordIndex) {
            // seekForward reads through records and returns the index it reached. A smaller index
            // means the input ended first.
            if (seekForward(requestedIndex, monitor, 0, null) != requestedIndex)
                throw new EOFException("Cannot seek beyond end of file.");
            return;
        }
        if (objectInputStream != null) {
            throw new IOException("Cannot seek back in object input stream.");
        }
        if (isRewindable()) {
            initSeekSupportIfNeeded();
            // requestedIndex is below nextRecordIndex here, so its start position has already been
            // stored.
            recordImporter.seek(positions[requestedIndex],
                    lineCounts[requestedIndex],
                    requestedIndex);
            nextRecordIndex = requestedIndex;
            // Stepping back means records lie ahead again, so the end flag is cleared.
            if (nextRecordIndex <= recordCountMax && endReached) {
                endReached = false;
            }
        } else {
            throw new IOException("Cannot seek back in non-rewindable input.");
        }
    }

    /**
     * Jumps to a record whose position has already been stored.
     */
    @Override
    protected void seekVisitedRecord(int requestedIndex)
            throws IOException {
        // No rewindability check is made here. The caller must pass an index whose position has
        // already been stored.
        recordImporter.seek(positions[requestedIndex],
                lineCounts[requestedIndex],
                requestedIndex);
        nextRecordIndex = requestedIndex;
        if (nextRecordIndex <= recordCountMax && endReached) {
            endReached = false;
        }
    }

    /**
     * @return true - no more MRecord/Mol is expected from this importer, false otherwise.
     */
    @Override
    public boolean isEndReached() {
	return endReached;
    }

    /**
     * Returns the estimated number of records in the import source.
     * @return estimated number of records, at least record count. 
     * If the end is reached the exact record count is returned.
     * If no estimate can be made, -1 is returned.
     */
    @Override
    public int estimateNumRecords() {
        int count;
        long filePos;
        long len;
        count = getRecordCountMax();
        if (isEndReached()) {
            // end of file reached, record count is the exact number of records
            return count;
        }
        filePos = filePositionMax;
        try {
            len = recordImporter.length();
        } catch (IOException ex) {
            // Without a source length, twice the number of records actually read serves as a rough
            // guess.
            return 2*recordCountReadMax;
        }
        // A zero length, position or count would make the ratio undefined or meaningless, so -1
        // means no estimate.
        if (len == 0 || filePos == 0 || count == 0) {
            return -1;
        }
        // Scales the records seen so far by file length over the bytes consumed. For example, 10
        // records ending at byte 2000 of a 10000 byte source give round(10*5) = 50.
        count = (int)Math.round(count*((double)len/filePos));
        // The end has not been reached, so at least one more record exists. An estimate equal to
        // the count seen is raised by one.
        if (count == recordCountMax) {
            ++count;
        }
        count = Math.max(count, recordCountMax);
        return count;
    }

    /**
     * Returns the current offset in this importer.
     */
    public long tell()
            throws IOException {
	// Reports the current position, which may differ from the furthest position stored.
	return recordImporter.getFilePointer();
    }

    /**
     * Counts the lines loaded, to be used for error reporting.
     * @return the line counter.
     */
    public int getLineCount() {
        initSeekSupportIfNeeded();
        // When positions are kept, this returns the line count at the furthest record reached, not
        // at the current one.
        return (lineCounts != null) ? lineCounts[recordCountMax] :
            (recordImporter != null ? recordImporter.getLineCount() : 0);
    }

    /**
     * @return the record counter zero based.
     */
    @Override
    public int getRecordCount() {
        return nextRecordIndex;
    }

    /**
     * @return the largest record counter reached.
     */
    @Override
    public int getRecordCountMax() {
	return recordCountMax;
    }

    /**
     * Advances nextRecordIndex.
     * Updates recordCountMax and, if seekable, stores the file pointer
     * and line count of the record.
     */
    private void incNextRecordIndex(boolean visitRecord) {
        // The pre-incremented value is the index of the next record, which equals the number of
        // records passed so far.
        int ix = ++nextRecordIndex;
	if (objectInputStream == null) {
            initSeekSupportIfNeeded();
            long fileOffset = recordImporter.getFilePointer();
            if (positions == null) {
                recordCountMax = ix;
                filePositionMax = fileOffset;
            } else {
                if (ix >= positions.length) {
                    // The new length is about one and a half times ix+1, so appends cost amortized
                    // constant time. For example, ix=1 with a one-slot array gives (3*2+1)/2 = 3
                    // slots, and ix=3 gives (3*4+1)/2 = 6. Only the first ix entries are copied
                    // because slot ix is written just below.
                    int newlen = (3*(ix+1) + 1) / 2;
                    long[] newpositions = new long[newlen];
                    int[] newlineCounts = new int[newlen];
                    System.arraycopy(positions, 0, newpositions, 0, ix);
                    System.arraycopy(lineCounts, 0, newlineCounts, 0, ix);
                    positions = newpositions;
                    lineCounts = newlineCounts;
                }
                int lineCount = recordImporter.getLineCount();
                // After seeking back, records are read again at lower indices. The maximum and its
                // file position only move forward, so the estimate keeps using the furthest point
                // reached.
                if (ix >= recordCountMax) {
                    recordCountMax = ix;
                    filePositionMax = fileOffset;
                }
                // positions[k] and lineCounts[k] hold the file pointer and line count at the start
                // of record k, so seekRecord(k) can jump straight back to it. Slot 0 is filled by
                // initSeekSupportIfNeeded.
                positions[ix] = fileOffset;
                lineCounts[ix] = lineCount;
            }
        } else if (ix > recordCountMax) {
            recordCountMax = ix;
        }
        // Only reads count as visits. Skips and text reads still advance recordCountMax but not
        // recordCountReadMax.
        if (visitRecord && ix > recordCountReadMax) {
            recordCountReadMax = ix;
        }
    }

    /**
     * Closes this importer and its underlying stream.
     */
    @Override
    public void close()
        throws IOException {
        // The base class is closed first, then whichever of the two sources is in use.
        super.close();
        if (objectInputStream != null) {
            objectInputStream.close();
        } else if (recordImporter != null) {
            recordImporter.close();
        }
    }

    public String getFormat() {
        if (objectInputStream != null) {
            // The serialized-object format has no record importer, so its name is reported
            // directly.
            return "beldetia.struc.Molecule";
        }
        if (recordImporter != null) {
            return recordImporter.getFormat();
        }
        return null;
    }

    /**
     * Imports a molecule from a byte array.
     * @param data map entry data
     * @return Molecule
     * @throws MolFormatException
     */
    public static Molecule importMol(byte[] data)
            throws MolFormatException {
        return MolImporter.importMol(data,null,null);
    }

    public static Molecule importMol(byte[] data, String options, String encoding)
            throws MolFormatException {
        MolImporter mi = null;
        if (data == null) {
            return null;
        }
        // Only input with an explicit format may be empty.
        if (data.length == 0 && MFileFormatUtil.splitFormatAndOptions(options)[0] == null) {
            // an empty string is no molecule; only an empty file or stream reads as no molecules
            throw new MolFormatException("Cannot recognize the format of the input");
        }
        try {
            mi = new MolImporter(new ByteArrayInputStream(data), options, encoding);
            if (mi.recordImporter != null) {
                // A single in-memory record is imported, so one thread is enough.
                mi.recordImporter.setThreadCount(1);
            }
            try {
                return read(mi);
            } finally {
                mi.close();
            }
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            // The line reached so far is included in the message to help locate the error.
            throw toMolFormatException(e,mi!=null ? mi.getLineCount() : 0);
        }
    }

    /** Imports a molecule from a byte array.
    * @param data map entry data
    * @param mol destination for loading molecule
    * @return true if the molecule has been read
    */
    public static boolean importMol(byte[] data,Molecule mol) throws MolFormatException {
        return importMol(data,null,null,mol);
    }

    public static boolean importMol(byte[] data,String options, String encoding,Molecule mol)
            throws MolFormatException {
        MolImporter mi = null;
        if (data == null) {
            return false;
        }
        try {
            mi = new MolImporter(new ByteArrayInputStream(data), options, encoding);
            if (mi.recordImporter != null) {
                mi.recordImporter.setThreadCount(1);
            }
            try {
                return mi.read(mol);
            } finally {
                mi.close();
            }
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw toMolFormatException(e,
                mi==null||mi.recordImporter==null ? 0 : mi.recordImporter.getLineCount());
        }
    }

    public static MDocument importDoc(byte[] data)
            throws MolFormatException {
        return importDoc(data,null,null);
    }

    public static MDocument importDoc(byte[] data, String options, String encoding)
            throws MolFormatException {
        MolImporter mi = null;
        if (data == null) {
            return null;
        }
        try {
            mi = new MolImporter(new ByteArrayInputStream(data), options, encoding);
            if (mi.recordImporter != null) {
                mi.recordImporter.setThreadCount(1);
            }
            try {
                return mi.readDoc(null,null);
            } finally {
                mi.close();
            }
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw toMolFormatException(e,
                mi==null||mi.recordImporter==null ? 0 : mi.recordImporter.getLineCount());
        }
    }

    private static MolFormatException toMolFormatException(Exception e,int lineCount) {
        StringBuffer msg = new StringBuffer();
        if (lineCount > 0) {
            msg.append("Line "+lineCount).append(": ");
        }
        msg.append(e.getMessage());
        return new MolFormatException(msg.toString(),e);
    }

    public static Molecule importMol(String data)
            throws MolFormatException {
        return importMol(data,(String)null);
    }

    public static Molecule importMol(String data,String options)
            throws MolFormatException {
        if (data == null) {
            return null;
        }
        // The text is encoded and then decoded as UTF-8, so every character survives the round
        // trip whatever the platform default is.
        String encoding = "UTF-8";
        try {
            return importMol(data.getBytes(encoding), options, encoding);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("This should not happen, UTF-8 is a standard encoding",ex);
        }
    }

    /** Imports a molecule from a string.
     * @param options import options
     * @param data molecule data (SMILES, MDL MOLFILE, etc.)
     * @return Molecule
     * @deprecated Please use importMol(String data,String options).
     */
    @Deprecated
    public static Molecule importMol(String data,String options,String encoding)
            throws MolFormatException {
        // getBytes() uses the platform default charset. Non-ASCII text reads correctly only if the
        // given encoding matches it.
        return (data == null) ? null : importMol(data.getBytes(),options,encoding);
    }

    /**
    * Imports a molecule from a string.
    * @param data molecule data
    * @param mol destination for loading molecule
    * @return true if the molecule has been read
    */
    public static boolean importMol(String data,Molecule mol)
            throws MolFormatException {
        // Encoded with the platform default charset, and no encoding is passed on.
        return (data == null) ? false : importMol(data.getBytes(),null,null,mol);
    }

    /**
     * Imports a molecule from a string.
     * @param data molecule data
     * @param options import options
     * @param mol destination for loading molecule
     * @return true if the molecule has been read
     */
    @Deprecated
    public static boolean importMol(String data,String options,String encoding,Molecule mol)
            throws MolFormatException {
        return (data == null) ? false : importMol(data.getBytes(),
            options,encoding,mol);
    }

    /** @return Returns global file properties
     */
    public MPropertyContainer getGlobalProperties() {
        // Serialized input carries no global properties.
        return recordImporter != null ? recordImporter.getGlobalProperties() :
                null;
    }
    
}
