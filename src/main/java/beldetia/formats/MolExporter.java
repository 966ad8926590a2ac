package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;
import beldetia.util.ErrorProcessor;
import beldetia.util.MolFilter;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Molecule export class. This class can write molecules into a stream using
 * a {@link MolExportModule MolExportModule} implementation. The output stream
 * may be written in a parallel mode.
 * <p>By default the input molecules are not copied, and are not modified.
 * The {@link #setClean(int,String) setClean()} method however causes chemical
 * cleaning be done which modifies the input molecules (as well).</p>
 * <p>Note that MolExporter can write molecules also to stream in native Java
 * serialization format.</p>
 * @see #write(Molecule)
 * @see MolExportModule
 * @see beldetia.util.ErrorProcessor
 * @see beldetia.util.concurrent.WorkUnit
 * @see beldetia.util.concurrent.InputProducer
 */
public class MolExporter {

    /** Line ends of the written text are converted to the system line separator.*/
    public static final int TEXT = 1;

    /** Each record is written into a separate output file.*/
    public static final int MULTIPLE = 2;

    /** Flag for the {@link #close(int)} -- close the {@link OutputStream OutputStream}.*/
    public static final int C_CLOSE_STREAM = 1;

    /** Flag for the {@link #close(int)} -- only flush the {@link OutputStream OutputStream}.*/
    public static final int C_FLUSH_STREAM = 2;

    /** Filter accepting only 0 dimensional molecules.*/
    public static final MolFilter FILTER_DIM0 = new MolFilter() {
        // Accepts only molecules whose dimension is 0; passed to setClean it limits cleaning to
        // such molecules.
        public boolean accept(Molecule mol) {
            return mol.getDim() == 0;
        }
    };

    private ObjectOutputStream objectOutputStream;
    private MolExportModule exportModule;
    private OutputStream outputStream;
    private OutputStreamWriter printWriter;
    private String format;
    private String outputFilename;
    private int outputFlags;
    private long writeCount;
    private long outputStreamCount;
    private int threadCount = 1;
    private int cleanDim = 0;
    private String cleanOpts = null;
    private MolFilter cleanFilter = null;
    private ErrorProcessor errorProcessor = null;
    private volatile MolExportException error = null;

    /** The default line separator string.*/
    private static String NL = System.getProperty("line.separator");

    /**
     * Default queue capacity for {@link #write(Molecule) write()}.
     * @see #write(Molecule)
     */
    private static final int QUEUE_CAPACITY = 100;
    private static final Object POISON = new Object();
    private static final Object VOID = new Object();

    private ConcurrentProcessor concurrentProcessor = null;

    private MInputProducer inputProducer = null;
    private MWorkUnitFactory workUnitFactory = null;
    private FutureTask writerTask = null;
    private Thread writerThread = null;

    private String fmtopts1 = null;
    private String fmtopts2 = null;
    private String encoding = null;

    /**
     * Initializes the molecular batch writer with a file name.
     * @param filename name of the file to write molecules into.
     * @param fmtopts format options specifier string.
     * @param flags output flags
     * @param args additional SMILES/SMARTS options
     * @param charset character encoding
     *
     * @throws MolExportException
     * @throws IllegalArgumentException
     */
    public MolExporter(String filename, String fmtopts, int flags, String[] args,
                       String charset) throws MolExportException,
            IOException, IllegalArgumentException {
        init(null, filename, fmtopts, flags, args, charset);
    }

    public MolExporter(String filename, String fmtopts)
            throws MolExportException, IOException, IllegalArgumentException {
        init(null, filename, fmtopts, TEXT, null, null);
    }

    public MolExporter(OutputStream outputStream, String fmtopts, boolean isText,
                       String[] args, String charset) throws MolExportException,
            IOException, IllegalArgumentException {
        init(outputStream, null, fmtopts, isText ? TEXT : 0, args, charset);
    }

    public MolExporter(OutputStream outputStream, String fmtopts)
            throws MolExportException, IOException, IllegalArgumentException {
        init(outputStream, null, fmtopts, 0, null, null);
    }

    public MolExporter(OutputStream outputStream, String fmtopts, boolean isText,
                       String[] args)
            throws MolExportException, IOException, IllegalArgumentException {
        init(outputStream, null, fmtopts, isText ? TEXT : 0, args, null);
    }

    public MolExporter(OutputStream outputStream, String fmtopts,
                       String charset) throws MolExportException,
            IOException, IllegalArgumentException {
        init(outputStream, null, fmtopts, 0, null, charset);
    }

    private void init(OutputStream outputStream, String filename, String fmtopts,
                      int flags, String[] args, String charset)
            throws MolExportException, IOException, IllegalArgumentException {
        this.outputStream = outputStream;
        this.outputFilename = filename;
        this.outputFlags = flags;

        int i = 0;
        // The format name is the part of fmtopts before the first ':', or the whole string if it
        // has none.
        while (i < fmtopts.length() && fmtopts.charAt(i) != ':') {
            i++;
        }
        format = fmtopts.substring(0, i);
        // "beldetia.struc.Molecule" selects Java serialization and "null" discards output; neither
        // uses an export module.
        if (format.equals("beldetia.struc.Molecule")) {
            exportModule = null;
        } else if (format.equals("null")) {
            exportModule = null;
        } else {
            exportModule = MFileFormatUtil.createExportModule(fmtopts);
            if (exportModule == null) {
                throw new MolExportException("Cannot export in \"" + format +
                                                     "\" format.");
            }
        }
        if (exportModule != null) {
            fmtopts1 = fmtopts;
            encoding = charset;

            String s = null;
            s = exportModule.setEncoding(fmtopts, charset);
            // The module may choose its own encoding; when it reports one it replaces the
            // requested charset.
            charset = exportModule.getEncoding();
            if (charset != null) {
                encoding = charset;
            }
            if (args != null && (
                    s.startsWith("smiles") ||
                            s.startsWith("smarts") ||
                            s.startsWith("cxsmiles") ||
                            s.startsWith("cxsmarts"))) {

                StringBuffer sb = new StringBuffer();
                // The extra SMILES/SMARTS arguments are appended after a T option, joined with ':'
                // and starting with ',' if options already exist or ':' if none do.
                sb.append(s.indexOf(':') >= 0 ? ",T" : ":T");
                for (int j = 0; j < args.length; j++) {
                    sb.append(":").append(args[j]);
                }
                s += sb.toString();
            }
            fmtopts2 = s;
        }
        writeCount = 0;
        // -1 means no stream opened yet, so ensureOpen() opens one for writeCount 0.
        outputStreamCount = -1;

        // In MULTIPLE mode the first file is opened lazily on the first write instead of here.
        if ((outputFlags & MULTIPLE) == 0) {
            ensureOpen();
        }
    }

    /**
     * Opens output stream.
     * @throws MolExportException if format error occurred
     * @throws IOException if I/O error occurred
     */
    private void ensureOpen() throws MolExportException, IOException {
        // Returns early if a stream was already opened for the current record count, so repeated
        // calls between records open nothing new.
        if (outputStreamCount == writeCount) {
            return;
        }
        // In single-file mode the stream is opened once, before the first record; later calls do
        // nothing.
        if (writeCount != 0 && (outputFlags & MULTIPLE) == 0) {
            return;
        }

        if (outputFilename != null) {
            String s = outputFilename;
            if ((outputFlags & MULTIPLE) != 0) {
                // In MULTIPLE mode the file number goes before a known extension, else it is
                // appended. For example, with outputFilename "out.sdf", known extension ".sdf" and
                // outputStreamCount -1, p is 4 and the first file is "out1.sdf", then "out2.sdf".
                String ext =
                        MFileFormatUtil.getKnownExtension(outputFilename);
                if (ext != null) {
                    int p =
                            outputFilename.length() - ext.length() + 1;
                    s = outputFilename.substring(0, p - 1) +
                            String.valueOf(outputStreamCount + 2) +
                            outputFilename.substring(p - 1);
                } else {
                    s += String.valueOf(outputStreamCount + 2);
                }
            }
            FileOutputStream os = new FileOutputStream(s);
            outputStream = new BufferedOutputStream(os);
        }

        if (format.equals("beldetia.struc.Molecule")) {
            objectOutputStream = new ObjectOutputStream(outputStream);
        } else if (format.equals("null")) {
            objectOutputStream = null;
        } else if (exportModule != null) {
            if (encoding == null) {
                printWriter = new OutputStreamWriter(outputStream);
            } else {
                printWriter = new OutputStreamWriter(outputStream, encoding);
            }
            // The header text returned by open() is written before any record.
            writeObject(exportModule.open(fmtopts2));
        } else {
            printWriter = null;
        }
        // Marks the stream as opened for this record count; together with closeIfNeeded this opens
        // one file per record in MULTIPLE mode.
        outputStreamCount = writeCount;
    }

    private void closeIfNeeded() throws IOException {
        // In MULTIPLE mode each record ends its own file: the trailer is written and the writer
        // closed after every record.
        if (writeCount != 0 && (outputFlags & MULTIPLE) != 0) {
            if (exportModule != null) {
                writeObject(exportModule.close());
            }
            if (objectOutputStream != null) {
                objectOutputStream.close();
                objectOutputStream = null;
            } else if (printWriter != null) {
                printWriter.close();
                printWriter = null;
            }
            outputStream = null;
        }
    }

    /**
     * Sets the number of threads used for parallel output stream writing.
     * This method must be called before first {@link #write(Molecule) write()}.
     * @param n number of threads,
     * 1 writes on the calling thread,
     * values below 1 use the default worker thread count
     * @throws IllegalStateException
     */
    public void setThreadCount(int n) throws IllegalStateException {
        if (concurrentProcessor != null) {
            throw new IllegalStateException(
                    "setThreadCount() should be called before write()."
            );
        }
        threadCount = n;
    }

    /**
     * Sets the chemical cleaning method.
     * The molecule to write is cleaned if the dimension is positive.
     * The setting is ignored if the output format is not cleanable.
     * This method must be called before first {@link #write(Molecule) write()}.
     * @param dim cleaning dimension, values below 1 disable cleaning
     * @param clean3D cleaning options
     * @throws IllegalStateException
     */
    public void setClean(int dim, String clean3D)
            throws IllegalStateException {
        setClean(dim, clean3D, null);
    }

    /**
     * Sets the chemical cleaning method.
     * The molecule to write is cleaned if the dimension is positive and the
     * filter (if any) accepts the molecule.
     * The setting is ignored if the output format is not cleanable.
     * This method must be called before first {@link #write(Molecule) write()}.
     * @param dim cleaning dimension, values below 1 disable cleaning
     * @param clean3D cleaning options
     * @param filter molecule filter, cleanup is done on molecules accepted by
     * it
     * @throws IllegalStateException
     */
    public void setClean(int dim, String clean3D, MolFilter filter) throws IllegalStateException {
        if (concurrentProcessor != null) {
            throw new IllegalStateException(
                    "setClean() should be called before write()."
            );
        }
        // For a non-cleanable format the settings are ignored, so cleanDim stays 0 and no cleaning
        // happens.
        if (isCleanable()) {
            cleanDim = dim;
            cleanOpts = clean3D;
            cleanFilter = filter;
        }
    }

    /**
     * Sets the worker thread error processor.
     * @param errorProcessor error processor
     * @throws IllegalStateException
     */
    public void setErrorProcessor(ErrorProcessor errorProcessor) throws IllegalStateException {
        if (concurrentProcessor != null) {
            throw new IllegalStateException(
                    "setErrorHandler() should be called before write()."
            );
        }
        this.errorProcessor = errorProcessor;
    }

    /**
     * Builds the producer, worker factory and writer thread. If starting fails, the processor is
     * cleaned up and cleared so a later write() tries again.
     */
    private void startConcurrentProcessor() throws ExecutionException {
        int threadMode = 1;

        inputProducer = new MInputProducer();
        workUnitFactory = new MWorkUnitFactory(
                cleanDim, cleanOpts, cleanFilter, fmtopts1, fmtopts2, encoding);

        if (errorProcessor == null) {
            errorProcessor = new InterruptingErrorProcessor();
        }

        writerTask = new FutureTask(new Writer());
        writerThread = new Thread(writerTask);
        // Daemon thread, so an exporter that is never closed does not keep the JVM alive.
        writerThread.setDaemon(true);

        try {
            concurrentProcessor =
                    ConcurrentProcessors.create(
                            threadMode, inputProducer, workUnitFactory);
            // Values below 1 keep the processor's default worker count.
            if (threadCount > 0) {
                concurrentProcessor.setWorkerThreadCount(threadCount);
            }
            concurrentProcessor.start();
            writerThread.start();
        } catch (ExecutionException ex) {
            if (concurrentProcessor != null) {
                try {
                    concurrentProcessor.cleanup();
                } catch (Exception e) {
                    // swallowed
                }
            }
            concurrentProcessor = null;
            throw ex;
        }
    }

    /**
     * Writes one molecule in a format to a string: the module's header, the
     * molecule and the trailer. A result of one line is returned without its
     * line feed (e.g. a SMILES string).
     * @param mol the molecule
     * @param fmtopts format and options, e.g. "smiles:u" or "mol"
     * @return the text
     * @throws MolExportException if the format is unknown, binary or the molecule
     *         cannot be written in it
     */
    public static String exportToFormat(Molecule mol, String fmtopts) throws MolExportException {
        MolExportModule em = MFileFormatUtil.createExportModule(fmtopts);
        if (em == null) {
            throw new MolExportException("Cannot export in \"" + fmtopts + "\" format.");
        }
        StringBuilder sb = new StringBuilder();
        Object[] parts = {em.open(em.setEncoding(fmtopts, null)), em.convert(mol), em.close()};
        for (Object o : parts) {
            if (o instanceof byte[]) {
                throw new MolExportException("\"" + fmtopts + "\" is a binary format");
            } else if (o != null) {
                sb.append(o);
            }
        }
        int n = sb.length();
        if (n > 0 && sb.charAt(n - 1) == '\n' && sb.indexOf("\n") == n - 1) {
            sb.setLength(n - 1);
        }
        return sb.toString();
    }

    /**
     * Gets the format of this exporter.
     * @return format token
     */
    public String getFormat() {
        return format;
    }

    /**
     * Determines whether the molecules can be cleaned before writing.
     * Without an export module (native serialization or null output)
     * it is always cleanable.
     * @return cleanable boolean
     * @see #setClean(int,String)
     */
    public boolean isCleanable() {
        return exportModule != null ? exportModule.isCleanable() : true;
    }

    /**
     * Writes a molecule to the stream.
     * This method also cleans the molecule according to the
     * {@link #setClean(int,String) cleaning method}.
     * <p>You <em>must</em> call the {@link #close() close()} method
     * to ensure the outstanding molecules are written if the
     * {@link #setThreadCount(int) thread count}
     * is not one.</p>
     * @param mol molecule to write
     * @return <code>false</code> if an earlier error stopped the parallel
     * writing, <code>true</code> otherwise
     * @throws MolExportException if format error occurred
     * @throws IOException if I/O error occurred
     * @see #close()
     * @see #setClean(int,String)
     * @see #setClean(int,String,MolFilter)
     * @see #setThreadCount(int)
     * @see beldetia.util.MolFilter
     */
    public boolean write(Molecule mol) throws MolExportException, IOException {
        if (exportModule != null) {
            // The parallel pipeline starts on the first write when threadCount is not one; if it
            // fails to start, writing falls back to the calling thread.
            if (concurrentProcessor == null && threadCount != 1) {
                try {
                    startConcurrentProcessor();
                } catch (ExecutionException ex) {
                    System.err.println(
                            "MolExporter could not start concurrent processor: " +
                                    ex);
                }
            }
            if (concurrentProcessor != null) {
                // After an unhandled error further molecules are not queued; close() rethrows the
                // stored error.
                if (error != null) {
                    // an earlier error stopped the writing
                    return false;
                }
                try {
                    // Blocks while the queue is full; the molecule is cleaned and converted later
                    // on a worker thread.
                    inputProducer.put(mol);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (cleanDim > 0 &&
                        (cleanFilter == null || cleanFilter.accept(mol))) {
                    mol.clean(cleanDim, cleanOpts);
                }
                ensureOpen();
                writeRecordObject(exportModule.convert(mol));
            }
        } else if (objectOutputStream != null) {
            // In serialization mode the molecule is cloned first, so cleaning changes only the
            // written copy and not the caller's molecule.
            mol = mol.cloneMolecule();
            if (cleanDim > 0 &&
                    (cleanFilter == null || cleanFilter.accept(mol))) {
                mol.clean(cleanDim, cleanOpts);
            }
            ensureOpen();
            objectOutputStream.writeObject(mol);
            ++writeCount;
            closeIfNeeded();
        } else if (!format.equals("null")) {
            // Reached after close(), when both the export module and object stream are null; the
            // "null" format silently discards molecules instead.
            throw new IOException("MolExporter cannot write into closed file");
        }
        return true;
    }

    /**
     * Finishes writing and closes the stream.
     * Equivalent to {@link #close(int) close(C_CLOSE_STREAM)}.
     * @throws MolExportException if format error occurred
     * @throws IOException if I/O error occurred
     * @see #close(int)
     */
    public void close() throws MolExportException, IOException {
        close(1);
    }

    /**
     * Finishes writing the outstanding molecules.
     * This method also flushes or closes the stream as specified.
     *
     * @param flags flags
     *              {@link #C_CLOSE_STREAM}, {@link #C_FLUSH_STREAM}
     * @throws MolExportException if format error occurred
     * @throws IOException if I/O error occurred
     * @see #close()
     */
    public void close(int flags)
            throws MolExportException, IOException {
        if (concurrentProcessor != null) {
            // Pending molecules must be written before the trailer, so the parallel pipeline is
            // drained first.
            flushConcurrentProcessor();
        }
        if (exportModule != null) {
            // In MULTIPLE mode each file already received its trailer in closeIfNeeded.
            if ((outputFlags & MULTIPLE) == 0) {
                writeObject(exportModule.close());
            }
            // Clearing the module makes later write() calls fail and stops a second close or
            // finalize from writing the trailer again.
            exportModule = null;
        }
        if (objectOutputStream != null) {
            if ((flags & C_CLOSE_STREAM) != 0) {
                objectOutputStream.close();
            } else if ((flags & C_FLUSH_STREAM) != 0) {
                objectOutputStream.flush();
            }
        } else if (printWriter != null) {
            if ((flags & C_CLOSE_STREAM) != 0) {
                printWriter.close();
            } else if ((flags & C_FLUSH_STREAM) != 0) {
                printWriter.flush();
            }
        }
        if ((flags & C_CLOSE_STREAM) != 0) {
            objectOutputStream = null;
            printWriter = null;
            outputStream = null;
        }
        // An error stored by the writer thread is rethrown here so parallel failures are reported
        // to the caller.
        if (error != null) {
            throw error;
        }
    }

    /**
     * Flushes this <code>MolExporter</code>.
     *
     * @throws IOException if an I/O error occurs
     */
    public void flush()
            throws MolExportException, IOException {
        if (concurrentProcessor != null) {
            flushConcurrentProcessor();
        }
        if (objectOutputStream != null) {
            objectOutputStream.flush();
        } else if (printWriter != null) {
            printWriter.flush();
        }
    }

    private void flushConcurrentProcessor() throws MolExportException {
        // Order matters: the end marker lets the processor finish, then the writer task is awaited
        // so all records are written before the processor and worker modules are cleaned up.
        inputProducer.close();
        try {
            writerTask.get();
            writerThread.join();
        } catch (Exception e) {
            e.printStackTrace();
            if (error == null) {
                error = new MolExportException("Parallel writing failed: " + e);
            }
        }
        try {
            concurrentProcessor.cleanup();
        } catch (Exception e) {
            e.printStackTrace();
        }
        workUnitFactory.close();

        inputProducer = null;
        workUnitFactory = null;
        writerTask = null;
        writerThread = null;
        // With the pipeline cleared, a later write() starts a new one.
        concurrentProcessor = null;
    }

    /**
     * Called by the garbage collector on an object when garbage collection
     * determines that there are no more references to the object.
     * Finishes the outstanding output and flushes the stream.
     *
     * @throws IOException if an I/O error occurs
     */
    protected void finalize() throws MolExportException, IOException {
        // Same steps as close() but the stream is only flushed, never closed, and a stored error
        // is not rethrown.
        if (concurrentProcessor != null) {
            flushConcurrentProcessor();
        }
        if (exportModule != null) {
            if ((outputFlags & MULTIPLE) == 0) {
                writeObject(exportModule.close());
            }
            exportModule = null;
        }
        if (objectOutputStream != null) {
            objectOutputStream.flush();
        } else if (printWriter != null) {
            printWriter.flush();
        }
    }

    private void writeRecordObject(Object obj) throws IOException {
        writeObject(obj);
        ++writeCount;
        closeIfNeeded();
    }

    private void writeObject(Object obj) throws IOException {
        // A module may return null from open, convert or close, meaning nothing to write.
        if (obj == null) {
            return;
        }
        if (obj instanceof String) {
            String msg = (String) obj;
            if ((outputFlags & TEXT) != 0) {
                // In TEXT mode each '\n' is replaced by the system line separator; text after the
                // last newline is written unchanged. For example "a\nb" becomes "a" + NL + "b".
                for (int m, k = 0; k < msg.length(); k = m + 1) {
                    m = msg.indexOf('\n', k);
                    if (m >= 0) {
                        printWriter.write(msg, k, m - k);
                        printWriter.write(NL, 0, NL.length());
                    } else {
                        printWriter.write(msg, k, msg.length() - k);
                        m = msg.length();
                    }
                }
                printWriter.flush();
            } else {
                printWriter.write(msg, 0, msg.length());
                // Outside TEXT mode every text block is ended with '\n' if it lacks one.
                if (!msg.endsWith("\n")) {
                    printWriter.write('\n');
                }
                printWriter.flush();
            }
        } else if (obj instanceof byte[]) {
            byte[] bytes = (byte[]) obj;
            // Binary output goes straight to the byte stream, not through the writer.
            outputStream.write(bytes);
            outputStream.flush();
        }
    }

    static class InterruptingErrorProcessor implements ErrorProcessor {
        public boolean processError(Throwable ex) {
            return false;
        }
    }

    private class MInputProducer implements InputProducer {
        /**
         * Bounded queue: once QUEUE_CAPACITY molecules are waiting, write() blocks until the
         * workers catch up, which limits memory use when the caller produces faster than
         * conversion runs.
         */
        private ArrayBlockingQueue<Object> molQueue = new ArrayBlockingQueue(QUEUE_CAPACITY);
        private Object next = VOID;

        public boolean hasNext() throws InterruptedException, ExecutionException {
            // VOID means no element is buffered; hasNext() takes one from the queue and keeps it
            // in next, so repeated hasNext() calls never consume more than one element.
            if (next == VOID) {
                next = molQueue.take();
            }
            // POISON is the end marker put by close(); once seen it stays in next, so every later
            // hasNext() also returns false.
            return next != POISON;
        }

        public Object getNext() throws InterruptedException, ExecutionException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Object result = next;
            next = VOID;
            return result;
        }

        public void put(Molecule mol) throws InterruptedException {
            molQueue.put(mol);
        }

        public void close() {
            boolean interrupted = false;
            for (; ; ) {
                try {
                    // The end marker must reach the queue, so an interrupt during put is recorded
                    // and retried rather than abandoning the close; the interrupt status is
                    // restored afterwards.
                    molQueue.put(POISON);
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private class Writer implements Callable {
        public Object call() throws Exception {
            int index = -1;
            while (concurrentProcessor.hasNext()) {
                Object output = concurrentProcessor.getNext();
                // A work unit returns null for a null input molecule; such entries produce no
                // record and do not advance the index.
                if (output == null) {
                    continue;
                }
                // After the first unhandled error, remaining outputs are still drained from the
                // processor so the workers can finish, but nothing more is written.
                if (error == null) {
                    // The index counts every non-null output in arrival order, including failed
                    // ones, so it gives the position of the failing molecule among those
                    // converted.
                    ++index;
                    if (output instanceof MolExportException) {
                        MolExportException ex = (MolExportException) output;
                        ex.setMolIndex(index);
                        // The default InterruptingErrorProcessor returns false, so without a
                        // custom processor the first conversion error stops writing and is
                        // rethrown by close().
                        if (!errorProcessor.processError(ex)) {
                            error = ex;
                            continue;
                        }
                        // When the error processor accepts the error, an empty molecule is written
                        // in place of the failed record so later records keep their positions.
                        output = exportModule.convert(new Molecule());
                    }
                    if (output != null) {
                        ensureOpen();
                        writeRecordObject(output);
                    }
                }
            }
            return null;
        }
    }

    private static class MWorkUnit implements WorkUnit {
        private MolExportModule exportMod = null;
        private int cleanDim = 0;
        private String cleanOpts = null;
        private MolFilter cleanFilter = null;
        private Molecule mol = null;

        public MWorkUnit(int dim, String opts, MolFilter filter,
                         MolExportModule em) throws MolExportException {
            cleanDim = dim;
            cleanOpts = opts;
            cleanFilter = filter;
            exportMod = em;
        }

        public void setInput(Object molToWrite) throws ExecutionException {
            mol = (Molecule) molToWrite;
        }

        public Object call() throws Exception {
            if (cleanDim > 0 && mol != null &&
                    (cleanFilter == null || cleanFilter.accept(mol))) {
                mol.clean(cleanDim, cleanOpts);
            }
            try {
                // Conversion errors are returned as values instead of thrown, so the writer thread
                // can attach the molecule index and consult the error processor.
                return mol == null ? null : exportMod.convert(mol);
            } catch (MolExportException ex) {
                return ex;
            }
        }

        public void close() throws MolExportException {
            exportMod.close();
        }
    }

    private static class MWorkUnitFactory implements WorkUnitFactory {
        private int cleanDim = 0;
        private String cleanOpts = null;
        private MolFilter cleanFilter = null;
        private String fmtopts1 = null;
        private String fmtopts2 = null;
        private String encoding = null;
        private ArrayList workUnits = new ArrayList();

        public MWorkUnitFactory(int cleanDim, String cleanOpts,
                                MolFilter cleanFilter, String fmtopts1, String fmtopts2,
                                String encoding) {
            this.cleanDim = cleanDim;
            this.cleanOpts = cleanOpts;
            this.cleanFilter = cleanFilter;
            this.fmtopts1 = fmtopts1;
            this.fmtopts2 = fmtopts2;
            this.encoding = encoding;
        }

        public WorkUnit createWorkUnit() throws Exception {
            // Each worker gets its own export module, opened with the same options as the main
            // one, so conversions can run in parallel without sharing module state.
            MolExportModule em = MFileFormatUtil.createExportModule(fmtopts1);
            em.setEncoding(fmtopts1, encoding);
            em.open(fmtopts2);
            MWorkUnit wu =
                    new MWorkUnit(cleanDim, cleanOpts, cleanFilter, em);
            workUnits.add(wu);
            return wu;
        }

        public void close() throws MolExportException {
            // Closes the modules in reverse creation order; the values returned by close() are
            // discarded because only the main module writes the header and trailer.
            for (int i = workUnits.size(); --i >= 0;) {
                ((MWorkUnit) workUnits.get(i)).close();
            }
            workUnits.clear();
        }
    }
}
